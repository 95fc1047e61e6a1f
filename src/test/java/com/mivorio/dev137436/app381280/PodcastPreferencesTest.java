/*
 * Robolectric test of the preferences screen. It builds the activity and finds the
 * default-play-mode list preference inside the fragment held in podcast_pref_content. It then
 * checks that the summary shows the chosen entry and that getDefaultPlayMode reads the same mode,
 * first with nothing stored and then after a change.
 */
package com.mivorio.dev137436.app381280;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

  @Test
  public void screenShowsTheChosenPlayModeAndStoresAChange() {
    PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
        activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    ListPreference mode = (ListPreference) fragment.findPreference(PodcastPreferencesFragment.DEFAULT_PLAY_MODE_KEY);
    assertEquals("Stream", mode.getSummary().toString());
    assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

    // The value written is the enum constant's name; the two asserts below show that both the
    // summary and getDefaultPlayMode follow it.
    mode.setValue(PlayMode.DOWNLOAD.name());
    assertEquals("Download", mode.getSummary().toString());
    assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
  }
}
