/*
 * Shows the preferences from R.xml.preferences and reschedules the widget updates through
 * WidgetProvider whenever a value in the default shared preferences changes.
 */
package cz.quabevel.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import cz.quabevel.R;
import cz.quabevel.widgets.WidgetProvider;

/**
 * The widget update period. Once a new value is stored, the widget alarm is set again with it.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Paired with the unregister in onDestroy, so only changes made while this screen exists
        // reach onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every changed key reschedules, whichever preference it belongs to.
        WidgetProvider.scheduleUpdates(this);
    }

}
