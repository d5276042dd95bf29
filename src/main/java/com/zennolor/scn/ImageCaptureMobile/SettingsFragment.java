/*
 * Builds the settings screen from R.xml.setting, then narrows its paper size, color and input
 * lists to the options the current ScannerManager settings allow, using a single
 * ScanSettingsHelper.
 */
package com.zennolor.scn.ImageCaptureMobile;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public class SettingsFragment extends PreferenceFragment {
       @Override
       public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

       @Override
       public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting);
            
            ScanSettingsHelper helper = new ScanSettingsHelper();
            
            PreferenceScreen settingsScreen = getPreferenceScreen();
            // Each key must name a ListPreference in the XML, since the result is cast; the lists
            // are filled here, after addPreferencesFromResource has created them.
            ListPreference ps = (ListPreference) settingsScreen.findPreference(getString(R.string.setting_papersize_key));
            helper.setPaperSizeEntries(ps);
            
            ListPreference cs = (ListPreference) settingsScreen.findPreference(getString(R.string.setting_color_key));
            helper.setColorEntries(cs);
            
            ListPreference is = (ListPreference) settingsScreen.findPreference(getString(R.string.setting_input_key));
            helper.setInputEntries(is);
       }

}
