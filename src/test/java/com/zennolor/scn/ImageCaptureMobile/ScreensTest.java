package com.zennolor.scn.ImageCaptureMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens that open without a scanner (J1 without a saved scanner, J2, J3, J6, J18).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void mainActivityLaunchesWithScannerButtonsOff() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.EW_APPLICATION_NAME), ((TextView) main.findViewById(R.id.title_textview)).getText().toString());
        for (int id : new int[] { R.id.button_execute_scan, R.id.button_show_setting, R.id.button_save }) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
            assertFalse(main.findViewById(id).isEnabled());
        }
        assertTrue(main.findViewById(R.id.button_show_information).isEnabled());
    }
}
