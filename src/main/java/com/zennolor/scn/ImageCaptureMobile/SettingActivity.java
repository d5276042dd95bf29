package com.zennolor.scn.ImageCaptureMobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Displays the app settings
 */
public class SettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Places SettingsFragment as the whole content. commit is asynchronous, so the fragment is
        // not yet attached when onCreate returns.
        super.onCreate(savedInstanceState);
        // Override Title caption
        setTitle(R.string.EW_SETTING);
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
}
