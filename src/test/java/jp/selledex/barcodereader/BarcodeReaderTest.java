/*
 * Robolectric tests that run the whole app against the Phone shadow. Each test first adds a back
 * camera. launch builds and resumes BarcodeReaderActivity, and launchWithCamera also grants the
 * camera permission and fires surface creation so that the preview starts. scan uses ZXing to draw
 * a code at the chosen preview size, turns it into one luminance byte per pixel and feeds it to
 * the camera callback, then returns the next activity the app started, or null. Preferences
 * persist across launches within one test, and the review tests rely on that.
 */
package jp.selledex.barcodereader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import jp.selledex.barcodereader.ui.camera.CameraSourcePreview;
import jp.selledex.barcodereader.ui.camera.GraphicOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class BarcodeReaderTest {
    /**
     * These are the parameters shared by every open of the back camera, so the flash test can read
     * the mode that the app set.
     */
    private Camera.Parameters camera;
    /**
     * Reassigned on each launch; the helpers always act on the latest activity.
     */
    private ActivityController<BarcodeReaderActivity> controller;
    private BarcodeReaderActivity activity;

    @Before
    public void addCamera() {
        // Also clears Phone's open camera, so previewing stays false until the app opens one.
        camera = Phone.addBackCamera();
    }

    private void launch() {
        // setup drives the activity through create, start and resume, so the fragment transaction
        // and the start count both happen.
        controller = Robolectric.buildActivity(BarcodeReaderActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        // Runs the tasks queued on the main looper, such as fragment commits, dialogs and snackbar
        // posts, so their effects can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private void launchWithCamera() {
        // Granted before launch so that the fragment finds the permission on its first resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launch();
        // Fires surfaceCreated, which lets CameraSourcePreview start the camera it was given at
        // resume.
        Phone.createSurface(activity);
    }

    /** Shows the camera the code and returns the activity that the app starts. */
    private Intent scan(String contents, BarcodeFormat format) throws Exception {
        // Needs the app to have opened the camera, because the size is whatever CameraSource
        // chose.
        Camera.Size size = Phone.previewSize();
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, size.width, size.height);
        byte[] luminance = new byte[size.width * size.height];
        for (int i = 0; i < luminance.length; i++) {
            // Row-major: with a width of 640, i = 641 gives x = 1 and y = 1. Set modules become
            // black (0) and the rest white (255).
            luminance[i] = matrix.get(i % size.width, i / size.width) ? 0 : (byte) 255;
        }
        Phone.showFrame(luminance);
        idle();
        // Returns null when the app started nothing, which several tests assert.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent scan(String contents) throws Exception {
        return scan(contents, BarcodeFormat.QR_CODE);
    }

    private boolean snackbarShows(int stringId) {
        idle();
        // Looked up by the material library's snackbar text id; missing means no snackbar is
        // showing.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text != null && text.getText().toString().equals(activity.getString(stringId));
    }

    @Test
    public void launchShowsReaderWithPreviewAndOverlay() {
        launchWithCamera();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof ReaderFragment);
        assertTrue(activity.findViewById(R.id.preview) instanceof CameraSourcePreview);
        // The overlay sits inside the preview, whose onLayout stretches it over the surface.
        assertSame(activity.findViewById(R.id.preview), activity.findViewById(R.id.graphicOverlay).getParent());
        assertTrue(activity.findViewById(R.id.graphicOverlay) instanceof GraphicOverlay);
        assertTrue(Phone.previewing());
        // Play services are missing under Robolectric: that is told, and the preview runs all the same.
        assertTrue(snackbarShows(R.string.no_camera_message));
    }

    @Test
    public void cameraStartsOnceThePermissionIsGranted() {
        launch();
        // Without the permission the activity asks for it, and the camera stays closed even once
        // the surface exists.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Phone.createSurface(activity);
        assertFalse(Phone.previewing());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is checked again on resume, so cycling pause and resume starts the
        // camera.
        controller.pause().resume();
        assertTrue(Phone.previewing());
    }

    @Test
    @Config(qualifiers = "ja")
    public void contactFillsInsertFormFamilyNameFirst() throws Exception {
        launchWithCamera();
        Intent intent = scan("BEGIN:VCARD\nVERSION:3.0\nN:Yamada;Taro\nFN:Taro Yamada\nORG:Selledex\n"
                + "EMAIL;TYPE=work:taro@example.com\nEMAIL:t2@example.com\nTEL;TYPE=cell:090-1234-5678\n"
                + "ADR:;;1-1 Chiyoda;Chiyoda-ku;Tokyo;;Japan\nEND:VCARD");
        assertEquals(ContactsContract.Intents.Insert.ACTION, intent.getAction());
        assertEquals("Yamada Taro", intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("taro@example.com", intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("work", intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL_TYPE));
        assertEquals("t2@example.com", intent.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL));
        assertEquals("090-1234-5678", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("cell", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE_TYPE));
        assertEquals("Selledex", intent.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("JapanTokyoChiyoda-ku1-1 Chiyoda", intent.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
    }

    @Test
    public void contactAsMeCardShowsInvalidData() throws Exception {
        launchWithCamera();
        // MECARD is not accepted as a contact, so nothing is started and the invalid-data snackbar
        // shows.
        assertNull(scan("MECARD:N:Yamada,Taro;TEL:0312345678;;"));
        assertTrue(snackbarShows(R.string.invalid_data_message));
    }

    @Test
    public void emailOpensSendChooser() throws Exception {
        launchWithCamera();
        Intent chooser = scan("mailto:taro@example.com");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The address is passed through as scanned, including the mailto: prefix.
        assertArrayEquals(new String[]{"mailto:taro@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void phoneOpensDialChooser() throws Exception {
        launchWithCamera();
        Intent intent = scan("tel:+81312345678").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals(Uri.parse("tel:+81312345678"), intent.getData());
    }

    @Test
    public void smsComposesToNumberWithMessage() throws Exception {
        launchWithCamera();
        // Only the first colon after the number separates it from the message, so colons inside
        // the message survive.
        Intent intent = scan("SMSTO:+81312345678:See you: at 10");
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(Uri.parse("smsto:+81312345678"), intent.getData());
        assertEquals("See you: at 10", intent.getStringExtra("sms_body"));
    }

    @Test
    public void smsWithoutMessageHasEmptyBody() throws Exception {
        launchWithCamera();
        // With no message the body is an empty string, not absent.
        Intent intent = scan("SMSTO:+81312345678");
        assertEquals(Uri.parse("smsto:+81312345678"), intent.getData());
        assertEquals("", intent.getStringExtra("sms_body"));
    }

    @Test
    public void textIsSent() throws Exception {
        launchWithCamera();
        Intent intent = scan("Hello, barcode");
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Hello, barcode", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webLinkOpensBrowser() throws Exception {
        launchWithCamera();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browser);
        Intent intent = scan("www.example.com");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://www.example.com"), intent.getData());
    }

    @Test
    public void webLinkWithoutBrowserShowsDialog() throws Exception {
        launchWithCamera();
        assertNull(scan("http://www.example.com"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_browser_message), shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void placeOpensMap() throws Exception {
        launchWithCamera();
        Intent intent = scan("geo:35.681236,139.767125");
        // The coordinates are moved into a q= query on geo:0,0, and the intent is aimed at the
        // maps package.
        assertEquals(Uri.parse("geo:0,0?q=35.681236,139.767125"), intent.getData());
        assertEquals("com.google.android.apps.maps", intent.getPackage());
    }

    @Test
    public void calendarEventFillsInsertForm() throws Exception {
        launchWithCamera();
        Intent intent = scan("BEGIN:VEVENT\nSUMMARY:Party\nLOCATION:Tokyo\nDESCRIPTION:Bring food\n"
                + "DTSTART:20261224T100000\nDTEND:20261224T120000\nEND:VEVENT");
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals("Party", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Tokyo", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Bring food", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // 10:00 to 12:00 is 7,200,000 ms. Comparing the difference keeps the assertion independent
        // of the time zone.
        assertEquals(2 * 3600 * 1000, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void calendarTimesEndingInZAreUtc() throws Exception {
        // The default zone is global to the JVM, so it is saved and restored in finally to keep it
        // from leaking into other tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            launchWithCamera();
            Intent intent = scan("BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20261224T100000Z\nDTEND:20261224T120000\nEND:VEVENT");
            // 2026-12-24 10:00 UTC, and 12:00 in Tokyo, which is 03:00 UTC.
            assertEquals(1798106400000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
            assertEquals(1798081200000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void calendarWithBadDateShowsInvalidData() throws Exception {
        launchWithCamera();
        // A date without a time part is rejected, and the snackbar reports invalid data.
        scan("BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20261224\nEND:VEVENT");
        assertTrue(snackbarShows(R.string.invalid_data_message));
    }

    @Test
    public void productOpensSelectProduct() throws Exception {
        launchWithCamera();
        // An EAN-13 code is treated as a product rather than as text.
        Intent intent = scan("4901234567894", BarcodeFormat.EAN_13);
        assertEquals(SelectProductActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("4901234567894", intent.getStringExtra("BARCODE_VALUE"));
    }

    @Test
    public void productPlaceOpensItsPageForTheCode() {
        SelectProductActivity select = Robolectric.buildActivity(SelectProductActivity.class,
                new Intent().putExtra("BARCODE_VALUE", "4901234567894")).setup().get();
        assertEquals("4901234567894", ((TextView) select.findViewById(R.id.barcode_value)).getText().toString());
        ListView places = select.findViewById(R.id.product_sites);
        // Clicks the second place, whose URL pattern gets the code substituted into it.
        places.performItemClick(null, 1, 1);
        assertEquals(Uri.parse("https://www.amazon.co.jp/s?k=4901234567894"), shadowOf(select).getNextStartedActivity().getData());
    }

    @Test
    public void flashSwitchFromSettingsTurnsTorchOn() {
        // The app sets a flash mode only where the camera lists it, so torch must be supported
        // first.
        shadowOf(camera).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        launchWithCamera();
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getFlashMode());

        ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(0, 0);
        // Selecting the drawer's menu item should start SettingsActivity.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Flipping the switch on a running settings screen writes flash_switch to the default
        // preferences.
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((SwitchPreference) settingsActivity.findPreference("flash_switch")).setChecked(true);

        // The torch appears only after a pause and resume, so the switch takes effect when the
        // camera next starts, not at once.
        controller.pause().resume();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getFlashMode());
    }

    @Test
    public void cameraFailureShowsNoCamera() {
        // With no camera info, CameraSource.start finds no back camera and throws, so no preview
        // runs and the no-camera snackbar shows.
        ShadowCamera.clearCameraInfo();
        launchWithCamera();
        controller.pause().resume();
        assertFalse(Phone.previewing());
        assertTrue(snackbarShows(R.string.no_camera_message));
    }

    @Test
    public void reviewIsAskedAfterEnoughStartsAndOkStopsIt() {
        // Nine counted starts stay below the threshold of ten.
        for (int i = 0; i < 9; i++) {
            launch();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.please_review_message), shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=jp.selledex.barcodereader"), shadowOf(activity).getNextStartedActivity().getData());
        // OK set the done flag, so ten more starts bring no new dialog and the latest one stays
        // the same.
        for (int i = 0; i < 10; i++) {
            launch();
        }
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void reviewLaterAsksAgainAndCancelStopsIt() {
        for (int i = 0; i < 10; i++) {
            launch();
        }
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Later resets the count to 0, so nine starts bring nothing and the tenth brings a new
        // dialog.
        press(first, AlertDialog.BUTTON_NEUTRAL);
        for (int i = 0; i < 9; i++) {
            launch();
        }
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        launch();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(first, again);
        // Cancel sets the done flag, and the count stops for good.
        press(again, AlertDialog.BUTTON_NEGATIVE);
        for (int i = 0; i < 10; i++) {
            launch();
        }
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fragmentButtonOpensUriInActivity() {
        launchWithCamera();
        ReaderFragment fragment = (ReaderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        // Passes through the fragment's listener to the activity, which opens the URI with
        // ACTION_VIEW.
        fragment.onButtonPressed(Uri.parse("https://www.example.com/"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.example.com/"), intent.getData());
    }
}
