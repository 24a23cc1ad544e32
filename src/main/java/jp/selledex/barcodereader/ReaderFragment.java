/*
 * Scans barcodes with the back camera and turns each decoded value into an action: adding a
 * contact, composing an email or SMS, dialing, opening a web page or map, inserting a calendar
 * event, or passing a product code to SelectProductActivity. onCreateView inflates the preview and
 * overlay and, when camera permission is held, calls createCameraSource. That method connects a
 * BarcodeDetector to detectorProcessor and keeps a CameraSource.Builder in the builder field.
 * onResume then calls startCameraSource, which rebuilds the CameraSource from that builder and
 * starts the preview; onPause stops the preview and onDestroy releases it. Decoded barcodes reach
 * detectorProcessor.receiveDetections, which picks the action from each barcode's value format.
 */
package jp.selledex.barcodereader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import jp.selledex.barcodereader.ui.camera.CameraSource;
import jp.selledex.barcodereader.ui.camera.CameraSourcePreview;
import jp.selledex.barcodereader.ui.camera.GraphicOverlay;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link Fragment} subclass that reads barcodes.
 * Use the {@link ReaderFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReaderFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "ReaderFragment";
    /**
     * Set by createCameraSource and kept so that startCameraSource can build the source again with
     * a fresh flash mode; onResume takes null here to mean no source has been set up yet.
     */
    private CameraSource.Builder builder = null;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private CameraSourcePreview mPreview;
    /**
     * Built again on each startCameraSource call, and set back to null when the preview fails to
     * start.
     */
    private CameraSource mCameraSource;

    /**
     * Set in onAttach from the host context and cleared in onDetach, so it is null while the
     * fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Receives the results of the detector built in createCameraSource; release has nothing to
     * free here.
     */
    private Detector.Processor<Barcode> detectorProcessor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {

        }

        // Runs for each batch of detection results and handles every barcode in it in turn, so one
        // batch holding two codes can start two activities.
        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            // Snackbars about bad data are anchored to the host activity's drawer layout, so the
            // host layout must contain R.id.drawer_layout.
            DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);

            // Detected items sit in a sparse array keyed by id, so the loop walks positions and
            // reads each key before it fetches the barcode.
            for (int i = 0; i < detections.getDetectedItems().size(); i++) {
                int key = detections.getDetectedItems().keyAt(i);
                Barcode barcode = detections.getDetectedItems().get(key);
                Intent intent;
                String barcodeValue = barcode.rawValue;
                // The raw value and its format are logged to Crashlytics before handling, so a
                // crash report shows which barcode was being processed.
                FirebaseCrashlytics.getInstance().log(TAG + "[detect barcode]" + barcodeValue + "[valueFormat]" + barcode.valueFormat);

                // A value format with no case here falls through the switch and triggers no
                // action.
                switch(barcode.valueFormat) {
                    case Barcode.CONTACT_INFO:
                        // Builds an insert intent for the contacts app and fills it from the first
                        // vCard found in the value.
                        intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        // first() gives null when the value holds no vCard; that case shows the
                        // snackbar below and starts no activity.
                        VCard vCard = Ezvcard.parse(barcodeValue).first();
                        if (vCard == null) {
                            // A value that is no vCard, such as a MeCard, is told as invalid data.
                            Snackbar.make(drawerLayout, R.string.invalid_data_message, Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Action", null).show();
                            break;
                        }

                        // The contacts insert intent has three email slots: index 0 fills the
                        // primary slot, 1 the secondary and every later index the tertiary.
                        // Because putExtra replaces an existing key, with four emails the fourth
                        // one ends up as tertiary. Each slot's type is the first TYPE parameter of
                        // that email, when it has one.
                        for (int j = 0; j < vCard.getEmails().size(); j++) {
                            if (j == 0) {
                                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, vCard.getEmails().get(j).getValue());
                                if (vCard.getEmails().get(j).getTypes().size() != 0) {
                                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, vCard.getEmails().get(j).getTypes().get(0).getValue());
                                }
                            } else if (j == 1) {
                                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, vCard.getEmails().get(j).getValue());
                                if (vCard.getEmails().get(j).getTypes().size() != 0) {
                                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, vCard.getEmails().get(j).getTypes().get(0).getValue());
                                }
                            } else {
                                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, vCard.getEmails().get(j).getValue());
                                if (vCard.getEmails().get(j).getTypes().size() != 0) {
                                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, vCard.getEmails().get(j).getTypes().get(0).getValue());
                                }
                            }
                        }
                        // With a structured name, family-name-first languages (ja, zh, ko, hu) get
                        // "family given" and the rest "given family". stripToEmpty turns a missing
                        // part into "", so a vCard holding only a given name yields " given" in
                        // those locales and "given " elsewhere.
                        if (vCard.getStructuredName() != null) {
                            if (Locale.getDefault().getLanguage().equals("ja") || Locale.getDefault().getLanguage().equals("zh") ||
                                    Locale.getDefault().getLanguage().equals("ko") || Locale.getDefault().getLanguage().equals("hu")) {
                                intent.putExtra(ContactsContract.Intents.Insert.NAME, StringUtils.stripToEmpty(vCard.getStructuredName().getFamily()) + " " + StringUtils.stripToEmpty(vCard.getStructuredName().getGiven()));
                            } else {
                                intent.putExtra(ContactsContract.Intents.Insert.NAME, StringUtils.stripToEmpty(vCard.getStructuredName().getGiven()) + " " + StringUtils.stripToEmpty(vCard.getStructuredName().getFamily()));
                            }
                        } else {
                            // Without a structured name, the formatted name property is used as
                            // the contact name.
                            intent.putExtra(ContactsContract.Intents.Insert.NAME, vCard.getFormattedName().getValue());
                        }
                        if (vCard.getOrganization() != null) {
                            // The organization's values form a list whose toString looks like
                            // "[Sales, East]"; stripping the brackets leaves "Sales, East" as the
                            // company.
                            intent.putExtra(ContactsContract.Intents.Insert.COMPANY,vCard.getOrganization().getValues().toString().replaceAll("]","").replace("[",""));
                        }
                        // Only the first address is used. A PO box, when present, becomes the
                        // whole postal value.
                        if (vCard.getAddresses().size() != 0) {
                            if (vCard.getAddresses().get(0).getPoBox() != null) {
                                intent.putExtra(ContactsContract.Intents.Insert.POSTAL, vCard.getAddresses().get(0).getPoBox());
                            } else {
                                // Otherwise country, region, localities and street are joined with
                                // no separator: country "C", region "R", localities [L] and street
                                // "S" give "CRLS".
                                intent.putExtra(ContactsContract.Intents.Insert.POSTAL,
                                        StringUtils.stripToEmpty(vCard.getAddresses().get(0).getCountry())
                                                + StringUtils.stripToEmpty(vCard.getAddresses().get(0).getRegion())
                                                + vCard.getAddresses().get(0).getLocalities().toString().replaceAll("]", "").replace("[", "")
                                                + StringUtils.stripToEmpty(vCard.getAddresses().get(0).getStreetAddress()));
                            }
                        }
                        // Phone numbers fill three slots the same way as the emails, with the last
                        // number past the second kept in the tertiary slot. The type is the text
                        // of the first TYPE parameter, e.g. "cell".
                        for (int j = 0; j < vCard.getTelephoneNumbers().size(); j++) {
                            if (j == 0) {
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, vCard.getTelephoneNumbers().get(j).getText());
                                if (vCard.getTelephoneNumbers().get(j).getTypes().size() != 0) {
                                    intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, vCard.getTelephoneNumbers().get(j).getTypes().get(0).getValue());
                                }
                            } else if (j == 1) {
                                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, vCard.getTelephoneNumbers().get(j).getText());
                                if (vCard.getTelephoneNumbers().get(j).getTypes().size() != 0) {
                                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, vCard.getTelephoneNumbers().get(j).getTypes().get(0).getValue());
                                }
                            } else {
                                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, vCard.getTelephoneNumbers().get(j).getText());
                                if (vCard.getTelephoneNumbers().get(j).getTypes().size() != 0) {
                                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, vCard.getTelephoneNumbers().get(j).getTypes().get(0).getValue());
                                }
                            }
                        }
                        // Reached only when a vCard was parsed, because the null case breaks out
                        // of the switch first.
                        startActivity(intent);
                        break;
                    case Barcode.EMAIL:
                        // The whole value is the single recipient of a plain-text send, and the
                        // chooser lets the user pick the mail app each time.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{barcodeValue});
                        startActivity(Intent.createChooser(intent, "Send Email"));
                        break;
                    case Barcode.PHONE:
                        intent = new Intent(Intent.ACTION_DIAL);
                        // The raw value is used unchanged as the data URI of the dial intent.
                        intent.setData(Uri.parse(barcodeValue));
                        startActivity(Intent.createChooser(intent, "Call Phone"));
                        break;
                    case Barcode.SMS:
                        // Value has the form "SMSTO:<number>:<message>"
                        String[] smsParts = barcodeValue.split(":", 3);
                        // The split keeps at most three parts, so colons inside the message stay
                        // in the last part, the body. Without a message the body is empty.
                        if (smsParts.length > 1) {
                            // Example: "SMSTO:123:Hi: there" splits into "SMSTO", "123" and "Hi:
                            // there", so "smsto:123" becomes the target URI and "Hi: there" the
                            // body.
                            Uri uri = Uri.parse("smsto:" + smsParts[1]);
                            intent = new Intent(Intent.ACTION_SENDTO, uri);
                            String message = smsParts.length > 2 ? smsParts[2] : "";
                            FirebaseCrashlytics.getInstance().log(TAG + "[barcodeValue]" + barcodeValue + "[phoneNumber]" + smsParts[1]);
                            FirebaseCrashlytics.getInstance().log(TAG + "[message]" + message);
                            intent.putExtra("sms_body", message);
                            startActivity(intent);
                        } else {
                            // A value with no colon gives a single part, so the SMS app opens with
                            // no recipient and an empty body.
                            Uri uri = Uri.parse("smsto:");
                            intent = new Intent(Intent.ACTION_SENDTO, uri);
                            intent.putExtra("sms_body", "");
                            startActivity(intent);
                        }
                        break;
                    case Barcode.TEXT:
                        // Free text goes out as a plain-text send to whichever app accepts it.
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, barcodeValue);
                        startActivity(intent);
                        break;
                    case Barcode.URL:
                        if (!barcodeValue.startsWith("http")) {
                            barcodeValue = "http://" + barcodeValue;
                        }
                        Uri webpage = Uri.parse(barcodeValue);
                        intent = new Intent(Intent.ACTION_VIEW, webpage);
                        // intentに該当するActivityが存在するかの判定
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            // 存在する場合はブラウザを開く
                            startActivity(intent);
                        } else {
                            // 存在しない場合はダイアログを表示する
                            DialogFragment noBrowserDialog = NoBrowserFragment.newInstance();
                            // The dialog is shown through the parent fragment manager under the
                            // tag "dialog_fragment".
                            noBrowserDialog.show(getParentFragmentManager(), "dialog_fragment");
                        }
                        break;
                    case Barcode.GEO:
                        // Example: "geo:35.1,139.2" splits into "geo:35.1" and "139.2".
                        // substring(4) drops the "geo:" prefix, which gives
                        // "geo:0,0?q=35.1,139.2". A third part, such as an altitude, is dropped.
                        String[] geoArray = barcodeValue.split(",", 3);
                        Uri geo = Uri.parse("geo:0,0?q=" + geoArray[0].substring(4) + "," + geoArray[1]);
                        intent = new Intent(Intent.ACTION_VIEW, geo);
                        // The view intent is tied to the Google Maps package instead of letting
                        // the system pick a map app.
                        intent.setPackage("com.google.android.apps.maps");
                        startActivity(intent);
                        break;
                    case Barcode.CALENDAR_EVENT:
                        // Selects ical4j's map-based time zone cache through a system property. It
                        // is set before the CalendarBuilder is created, so the builder already
                        // sees it.
                        System.setProperty("net.fortuna.ical4j.timezone.cache.impl", "net.fortuna.ical4j.util.MapTimeZoneCache");
                        CalendarBuilder builder = new CalendarBuilder();
                        Calendar calendar;

                        try {
                            // The value is wrapped between BEGIN:VCALENDAR and END:VCALENDAR so
                            // the builder gets a whole calendar; any failure while building lands
                            // in the catch below.
                            String vcalendar = "BEGIN:VCALENDAR" + "\n" + barcodeValue + "\n" + "END:VCALENDAR";
                            FirebaseCrashlytics.getInstance().log(TAG + "[vCalendar]" + vcalendar);
                            calendar = builder.build(new StringReader(vcalendar));
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log(TAG + "[データが不正です]" + e.getMessage());
                            Snackbar.make(drawerLayout, R.string.invalid_data_message, Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Action", null).show();
                            // Leaves the calendar case, so no insert screen opens for data that
                            // fails to parse.
                            break;
                        }

                        // This parses basic date-times such as "yyyyMMdd'T'HHmmss", in UTC where
                        // the value ends in "Z" and else in the default time zone. Date-only
                        // values fail.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                        // One insert intent collects extras from every property of every
                        // component, so a later DTSTART or SUMMARY replaces an earlier one.
                        intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);

                        for (Component component : calendar.getComponents()) {
                            FirebaseCrashlytics.getInstance().log(TAG + "[Component]" + component.getName());
                            for (Property property : component.getProperties()) {
                                FirebaseCrashlytics.getInstance().log(TAG + "[Property]" + property.getName()
                                                                + "[value]" + property.getValue());
                                // The zone is picked for each property before the switch, so each
                                // date is read in the zone its own value implies. The zone is also
                                // set for properties that are not dates, where it has no effect.
                                sdf.setTimeZone(property.getValue().endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
                                switch (property.getName()) {
                                    case Property.DTSTART:
                                        try {
                                            // A failed parse shows a snackbar but does not stop
                                            // the loop; the insert screen still opens, only
                                            // without a begin time.
                                            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, sdf.parse(property.getValue()).getTime());
                                        } catch (ParseException e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                            Snackbar.make(drawerLayout, R.string.invalid_data_message, Snackbar.LENGTH_INDEFINITE)
                                                    .setAction("Action", null).show();
                                        }
                                        break;
                                    case Property.DTEND:
                                        try {
                                            // Handled like DTSTART: on failure the event gets no
                                            // end time, but the remaining properties are still
                                            // read.
                                            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, sdf.parse(property.getValue()).getTime());
                                        } catch (ParseException e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                            Snackbar.make(drawerLayout, R.string.invalid_data_message, Snackbar.LENGTH_INDEFINITE)
                                                    .setAction("Action", null).show();
                                        }
                                        break;
                                    case Property.SUMMARY:
                                        intent.putExtra(CalendarContract.Events.TITLE, property.getValue());
                                        break;
                                    case Property.LOCATION:
                                        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, property.getValue());
                                        break;
                                    case Property.DESCRIPTION:
                                        intent.putExtra(CalendarContract.Events.DESCRIPTION, property.getValue());
                                        break;
                                }
                            }
                        }

                        // Opens the calendar insert screen with whatever extras were set, even
                        // when some dates failed to parse.
                        startActivity(intent);
                        break;
                    case Barcode.PRODUCT:
                        // The product code is handed to SelectProductActivity under the extra
                        // "BARCODE_VALUE".
                        intent = new Intent(getActivity(), SelectProductActivity.class);
                        intent.putExtra("BARCODE_VALUE", barcodeValue);
                        startActivity(intent);
                        break;
                }
            }
        }
    };


    public ReaderFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ReaderFragment.
     */
    public static ReaderFragment newInstance(String param1, String param2) {
        // Both strings go into the arguments bundle, which the framework keeps when it re-creates
        // the fragment.
        ReaderFragment fragment = new ReaderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log(TAG + "###onCreate###");

        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().log(TAG + "######" + "onCreateView Start!");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reader, container, false);
        mPreview = view.findViewById(R.id.preview);
        mGraphicOverlay = view.findViewById(R.id.graphicOverlay);

        // Check for the camera permission before accessing the camera. If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.CAMERA);
        // With permission, the flash setting comes from the "flash_switch" preference (off by
        // default) and autofocus is always on. Without it, the host, which must be a
        // BarcodeReaderActivity, is asked to request permission, and no source is built until
        // onResume finds permission granted.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            boolean autoFocus = true;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(view.getContext());
            boolean useFlash = sp.getBoolean("flash_switch", false);
            createCameraSource(autoFocus, useFlash);
        } else {
            ((BarcodeReaderActivity)getActivity()).requestCameraPermission();
        }

        return view;
    }

    /**
     * Passes the URI to the host listener while attached; while detached it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener, or this cast throws
        // ClassCastException when the fragment attaches.
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onResume() {
        FirebaseCrashlytics.getInstance().log(TAG + "######onResume start");
        super.onResume();

        int rc = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        // Without permission nothing starts. With permission, a missing builder (permission
        // granted after onCreateView) is first created with autofocus on, then startCameraSource
        // builds the source with the stored flash preference.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            if (builder == null) {
                createCameraSource(true, false);
            }
            startCameraSource();
        }
    }

    @Override
    public void onPause() {
        FirebaseCrashlytics.getInstance().log(TAG + "######onPause start");
        super.onPause();
        if (mPreview != null) {
            // Only stops the preview, so onResume can start it again; the full release happens in
            // onDestroy.
            mPreview.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    /**
     * Creates the camera source. Note that this uses a higher resolution in comparison
     * to other detection examples to enable the barcode detector to detect small barcodes
     * at long distances.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        FirebaseCrashlytics.getInstance().log(TAG + "######createCameraSource start");
        Context context = getActivity().getApplicationContext();
        // A barcode detector is created to detect barcodes. Its processor receives the
        // detection results and opens a matching activity for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        // Detections from this detector go to detectorProcessor, which opens an activity for each
        // barcode.
        barcodeDetector.setProcessor(detectorProcessor);


        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            FirebaseCrashlytics.getInstance().log(TAG + "[Detector dependencies are not yet available.]");


            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver only returns the current sticky broadcast for
            // the filter, so a non-null result means the low-storage broadcast is active.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            // Low storage is only reported with a toast and a log; camera setup goes on either
            // way.
            if (hasLowStorage) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.low_storage_error,
                        Toast.LENGTH_LONG).show();
                FirebaseCrashlytics.getInstance().log(TAG + this.getString(R.string.low_storage_error));
            }
        }

        // Creates the camera source.  Note that this uses a higher resolution in comparison
        // to other detection examples to enable the barcode detector to detect small barcodes
        // at long distances.

        builder = new CameraSource.Builder(getActivity().getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Asks for continuous-picture focus when autoFocus is true, and passes null otherwise.
            builder = builder.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // This first build is replaced in startCameraSource, which builds again from the same
        // builder with the flash preference read at that time.
        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Builds the camera source with the current flash setting and starts the preview.
     */
    @SuppressLint("MissingPermission")
    private void startCameraSource() throws SecurityException {
        FirebaseCrashlytics.getInstance().log(TAG + "######startCameraSource start");
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);

        // Missing Play Services only shows a snackbar; the method still builds and starts the
        // camera source.
        if (code != ConnectionResult.SUCCESS) {
            FirebaseCrashlytics.getInstance().log(TAG + this.getString(R.string.no_camera_message));
            Snackbar.make(drawerLayout, R.string.no_camera_message, Snackbar.LENGTH_INDEFINITE)
                    .setAction("Action", null).show();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean useFlash = sp.getBoolean("flash_switch", false);
        // Flash is read fresh from the "flash_switch" preference on each start, so a changed
        // setting takes effect at the next resume.
        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();

        if (mCameraSource != null) {
            try {
                // If the preview fails to start, the source is released and cleared, so no open
                // camera is left behind and the next start builds a new one.
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Snackbar.make(drawerLayout, R.string.no_camera_message, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Action", null).show();
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }
}
