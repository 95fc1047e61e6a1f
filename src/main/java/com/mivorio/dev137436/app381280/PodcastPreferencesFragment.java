/*
 * Preference screen inflated from podcast_preferences whose list preferences show their chosen
 * entry as the summary. It listens to the default shared preferences only between onResume and
 * onPause, and refreshes the summary of any ListPreference whose value changes.
 */
package com.mivorio.dev137436.app381280;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String DEFAULT_PLAY_MODE_KEY = "DEFAULT_PLAY_MODE";
    private ListPreference defaultPlayModePref;

    // Inflates the preference screen and attaches it to the preference manager
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The cast requires the XML to declare this key as a ListPreference; if the key is absent
        // the field is null and onResume fails.
        defaultPlayModePref = (ListPreference) findPreference(DEFAULT_PLAY_MODE_KEY);
    }


    @Override
    public void onPause(){
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(preferences!=null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        //Show the selected entry as the summary
        String summary = defaultPlayModePref.getEntry().toString();
        defaultPlayModePref.setSummary(summary);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(preferences!=null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A key that is not on this screen gives null, which fails the instanceof test and is
        // ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {

            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
