/*
 * Builds the settings screen from the preferences XML; PreferenceActivity writes each edited value
 * to the default shared preferences, which AbstractActivity reads again on resume.
 */
package net.elnevan.lapompe;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: fuel, result limit, radius, range, tank capacity and the credentials used to
 * correct prices. Values are stored as strings in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.preferences);
    }
}
