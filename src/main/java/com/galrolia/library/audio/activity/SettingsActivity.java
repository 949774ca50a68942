package com.galrolia.library.audio.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galrolia.library.audio.R;

/**
 * Lets the user set the default preferences that FileManager ("pref_storage_type") and
 * CrossbarFragment ("pref_show_crossbar") read.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
