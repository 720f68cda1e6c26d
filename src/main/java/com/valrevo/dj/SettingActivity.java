/*
 * Shows the settings screen from an XML resource and keeps its two checkboxes, ring and vibrate,
 * in step with values stored through AppPreference. Each box is set from the stored value on
 * creation, and each click writes the new checked state back.
 */
package com.valrevo.dj;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.valrevo.dj.utils.AppPreference;

public class SettingActivity extends PreferenceActivity {
    private static final String TAG = "SettingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        CheckBoxPreference cbRing = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
        cbRing.setChecked(AppPreference.getIsRingWP());
        CheckBoxPreference cbVibrate = (CheckBoxPreference)findPreference(getString(R.string.key_cb_vibrate));
        cbVibrate.setChecked(AppPreference.getIsVibrateRing());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        String strKey = preference.getKey();
        // Only the two checkbox keys are acted on; any other preference only goes on to the
        // superclass call. By the time this runs the checkbox has already toggled, so isChecked
        // gives the new value.
        if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))){
            AppPreference.putIsRingWP(((CheckBoxPreference)preference).isChecked());
            Log.i(TAG, "cb_ring");
        } else if (strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
            AppPreference.putIsVibrateRing(((CheckBoxPreference)preference).isChecked());
            Log.i(TAG, "cb_viberate");
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    
}
