package jp.selledex.barcodereader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the flash switch that ReaderFragment reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
