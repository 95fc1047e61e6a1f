/*
 * Runs playlist work on one background queue: load intents read a saved playlist and accept it
 * only if it is fresh enough, expand intents rebuild the current playlist with extra tracks taken
 * from resource string arrays, and save intents write the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static getStatus helpers can answer from anywhere in the app. Each step also reports its outcome
 * through in-process local broadcasts. A loaded or expanded result is kept in a static field
 * shared with other classes. Cancel intents are handled on the main thread in onStartCommand so
 * they can reach work already running on the queue.
 */
package com.mivorio.dev137436.app381280;

import static com.mivorio.dev137436.app381280.PlaylistStatus.*;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio84792_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.mivorio.dev137436.app381280.Radio84792.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev137436.app381280.Radio84792.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app381280.Radio84792.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app381280.Radio84792.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app381280.Radio84792.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app381280.Radio84792.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app381280.Radio84792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app381280.Radio84792.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app381280.Radio84792.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app381280.Radio84792.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app381280.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app381280.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app381280.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app381280.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app381280.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app381280.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app381280.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app381280.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app381280.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Held statically, so it outlives any one service instance and is read and replaced by other
     * classes through the getter and setter; load and expand replace it only on success.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last written to preferences; every broadcast reads this field for its
     * status extra, so it must be set before the broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by load and save, since savePlaylist also assigns it; volatile because onStartCommand
     * and onDestroy touch it on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand, and checked by load and expand between their
     * steps.
     */
    private volatile boolean cancelRequested;

    public Radio84792_PlaylistManager() {
        super("Radio84792_PlaylistManager");
    }

    /**
     * Passing 0 as the max age makes loadPlaylist accept a saved playlist of any age; without this
     * extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio84792_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // this is executed on a background thread.
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns the built playlist only when the load neither failed nor was cancelled and the
        // age test passes. Otherwise it returns null and leaves status at STALE, NOT_FOUND or
        // ERROR_LOADING. A failed or cancelled load that threw nothing leaves the LOADING set by
        // the caller.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from when the load began.
                long current = System.currentTimeMillis();
                loader.load(this, filename);
                    // A cancel from onStartCommand can land while load runs; a cancelled loader
                    // skips the read.
                    if (!loader.isCancelled() && !loader.isFailed()) {
                        long age = current - loader.timestamp;
                        // A max age of 0 or less disables the check; otherwise age must lie in
                        // 0..maxAge. With maxAge 86400000, a save from 3600000 ms ago passes,
                        // while a timestamp 5000 ms in the future gives age -5000 and counts as
                        // STALE.
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            result = loader.createPlaylist(this);
                            setStatus(FRESH);
                            // AudioService hears of the new playlist here, before onHandleIntent
                            // stores it as currentPlaylist.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(STALE);
                        }
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }

        }
        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need no running
     * service, and the value outlives the service; it is UNKNOWN only until the first status is
     * written. valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus st = UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            st = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, st.name()));
        }
        return st;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = getStatus(cw);
        return st == SAVING || st == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = getStatus(cw);
        return st == LOADING || st == EXPANDING;
    }

    /**
     * The common prefix of PREFS_NAME and the action and broadcast names; the extra keys use a
     * different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev137436.app381280.Radio84792.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio84792_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this service go through LocalBroadcastManager, so only receivers in the
        // same process see them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also runs through the loader field, so while SAVING the loader is left alone;
        // otherwise an unfinished load is marked cancelled.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService hands intents here one at a time on its worker thread, so a load, an
            // expand and a save never overlap within this service.
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three cancel signals wins over a loaded playlist, which is then
                    // neither stored nor broadcast, though AudioService may already have been told
                    // of it inside loadPlaylist.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notFoundIntent = new Intent();
                            notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing was loaded;
                            // loadPlaylist shows which values it can hold here.
                            notFoundIntent.putExtra(EXTRA_STATUS, status.name());
                            notFoundIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notFoundIntent);
                        }
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                boolean save = false;
                Playlist base = getCurrentPlaylist();
                Playlist expanded = null;
                if (base != null) {
                    String basePlaylistId = base.id;
                    // Each of the four ids must name a string array resource; the default 0 names
                    // none, and getStringArray throws Resources.NotFoundException for an id that
                    // doesn't exist.
                    final int filesArray = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArray = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesArray = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so a save can be requested without one;
                    // savePlaylist then ends in ERROR_SAVING.
                    save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // do the actual work of expanding the playlist
                    if (cancelRequested) {
                        // A cancel that arrived before expansion started ends here, without
                        // reading resources or touching currentPlaylist.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(base.id, base.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesArray);
                                String[] titles = res.getStringArray(titlesArray);
                                String[] descriptions = res.getStringArray(descArray);
                                String[] types = res.getStringArray(typesArray);

                                expander.name = base.name;
                                expander.url = base.url;
                                expander.description = base.description;
                                expander.trackType = base.trackType;
                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during expand takes precedence over any result that was built. The
                    // flag also catches a cancel that came before the expander was assigned.
                    if (cancelRequested || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        // send broadcast
                        if (expanded != null) {
                            setStatus(EXPANDED);
                            // AudioService is told before currentPlaylist is replaced by the
                            // expanded one.
                            AudioService.onPlaylistExpanded(expanded);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the base only on success and before
                            // the broadcast, so receivers that call getCurrentPlaylist get it.
                            setCurrentPlaylist(expanded);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                            // Saving runs after the expanded broadcast, so status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and the persisted copy together; putStatus uses commit, which writes
     * synchronously, so the stored value is current when the caller broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Wraps the playlist in a new loader and stores it in the shared loader field, so cancel and
     * onDestroy see the save as well; status is SAVING during the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sends the current status field, so callers set the error status first; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
}
