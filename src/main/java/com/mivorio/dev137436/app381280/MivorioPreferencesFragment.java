/*
 * Preference screen fragment that shows no preferences, because onCreatePreferences loads nothing.
 */
package com.mivorio.dev137436.app381280;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
