/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up arrow. It also
 * offers a static helper that reads the default play mode from the default shared preferences the
 * fragment edits.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    static public PlayMode getDefaultPlayMode(Context context){
        // STREAM is used when no value is stored; valueOf throws if the stored string is not a
        // PlayMode name, so the list's entry values must match the enum names.
        PlayMode playModeValue = PlayMode.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(preferences!=null){
            playModeValue = PlayMode.valueOf(preferences.getString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE_KEY, PlayMode.STREAM.name()));
        }
        return playModeValue;
    }
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Using replace rather than add keeps a single settings fragment in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen instead of navigating to a parent; the event is still
        // passed to super.
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();

    }



    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // AdLoader is told each time this screen stops.
        AdLoader.onActivityStopped(this);
    }


}
