/*
 * Hosts the barcode reader: on a fresh creation it adds ReaderFragment into the drawer layout,
 * wires the drawer's menu to open SettingsActivity, and counts the start in the default
 * SharedPreferences. From the tenth counted start on, each start shows the review dialog until an
 * answer is stored. The three doReview methods store that answer: OK and cancel set a done flag
 * that ends counting for good, while later resets the count so the dialog returns ten starts on.
 * Links that the fragment passes to onFragmentInteraction are opened with a VIEW intent.
 */
package jp.selledex.barcodereader;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.navigation.NavigationView;

/**
 * The app's start: holds the ReaderFragment in a drawer layout whose drawer opens the settings,
 * asks for the camera permission and, after enough starts, for a review.
 */
public class BarcodeReaderActivity extends AppCompatActivity implements ReaderFragment.OnFragmentInteractionListener {

    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Number of counted starts at which the review dialog first appears; the tests confirm that
     * nine starts show nothing and the tenth shows it.
     */
    private static final int REVIEW_START_COUNT = 10;
    /**
     * Both keys live in the default SharedPreferences, so the count and the answer survive
     * restarts of the app.
     */
    private static final String KEY_START_COUNT = "start_count";
    private static final String KEY_REVIEW_DONE = "review_done";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_reader);
        // The drawer's menu has one item, Settings.
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        startActivity(new Intent(BarcodeReaderActivity.this, SettingsActivity.class));
                        return true;
                    }
                });
        // On recreation after a rotation or similar, the fragment manager restores the fragment
        // itself, so adding it again would stack a second reader, and the start would be counted
        // twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.drawer_layout, ReaderFragment.newInstance(null, null))
                    .commit();
            countStart();
        }
    }

    /**
     * Counts this start and asks for a review once there were enough, unless the user answered
     * OK or cancel before.
     */
    private void countStart() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Once the user has answered OK or cancel, the count is no longer read or written and
        // stays where it was.
        if (sp.getBoolean(KEY_REVIEW_DONE, false)) {
            return;
        }
        // The first start reads 0 and stores 1, and the tenth stores 10 and shows the dialog.
        // While no answer is stored the count keeps rising past 10, so every later start shows the
        // dialog again.
        int count = sp.getInt(KEY_START_COUNT, 0) + 1;
        sp.edit().putInt(KEY_START_COUNT, count).apply();
        if (count >= REVIEW_START_COUNT) {
            ReviewDialogFragment.newInstance().show(getSupportFragmentManager(), "review_dialog");
        }
    }

    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
    }

    public void doReviewPositiveClick() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KEY_REVIEW_DONE, true).apply();
        // The market: URI asks the app store to open the details page for this app's own package
        // name.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    public void doReviewNeutralClick() {
        // The done flag stays false, so counting resumes from 0 and the dialog comes back on the
        // tenth start after this one.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(KEY_START_COUNT, 0).apply();
    }

    public void doReviewNegativeClick() {
        // Same as OK, except that no store page is opened.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KEY_REVIEW_DONE, true).apply();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
