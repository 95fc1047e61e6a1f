/*
 * Loads, expands and saves one playlist on the IntentService worker thread, reports each outcome
 * as a local broadcast, and records a status in private shared preferences that other components
 * poll through readStatus and the is... helpers. onHandleIntent branches on the action: LOAD reads
 * a file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from
 * currentPlaylist plus four string-array resources, and SAVE writes currentPlaylist to a file. The
 * static currentPlaylist is shared across service instances and is replaced when a load or expand
 * succeeds. A CANCEL intent is acted on in onStartCommand on the main thread, so it can flag the
 * job in progress; the volatile fields carry that flag between threads.
 */
package com.mivorio.dev137436.app381280;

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

/**
 * This class is responsible for maintaining persistent access to the playlists, and what state they should be at any one moment
 */
public class Podcast8876_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.action.CANCEL";
    /**
     * Used when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS; a file whose timestamp is more than
     * one day old is then reported STALE. newLoadIntent always passes 0, which turns the limit
     * off.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_BEFORE_STALE = AlarmManager.INTERVAL_DAY;


    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives the service instance, which stops itself once its queue is
     * empty; later instances and other classes reach it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader and expander fields are written on the worker thread and read from the main
     * thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never reset within an instance, so once a CANCEL arrives every later LOAD or EXPAND handled
     * by the same instance reports cancelled.
     */
    private volatile boolean cancelled;

    public Podcast8876_PlaylistManager() {
        super("Podcast8876_PlaylistManager");
    }




    @Override
    public void onDestroy() {
        // During a save, loader holds the playlist being written, so it is left alone; only a
        // pending or running load is marked cancelled. A pending or running expansion is cancelled
        // either way.
        if(status!=PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending()||loader.isRunning())) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if(expander!=null&&(expander.isPending()||expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches a job that
        // onHandleIntent is still working on. The intent is still passed to super and queued, but
        // onHandleIntent has no branch for CANCEL.
        if(intent!=null){
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                cancelled = true;
                if(loader!=null){
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander!=null){
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // expansion; intents still waiting in the queue are not handled.
                this.stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    public static String getKeyPrefix(){
        return "com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.";
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_BEFORE_STALE);
                // A missing or empty filename ends the request; the error broadcast carries
                // ERROR_LOADING and no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after the load returns, so a CANCEL that arrives mid-load wins even if a
                // playlist was built; by then loadPlaylist may already have passed that playlist
                // to AudioService.
                if(cancelled||loader!=null&&loader.isCancelled() || expander!=null&&expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (loadedPlaylist != null) {
                    broadcastSuccess(filename, loadedPlaylist);
                    return;
                }
                // Reached when nothing was loaded and nothing was cancelled; the status extra is
                // then STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reported
                // failure without throwing.
                Intent broadcast = new Intent();

                broadcast.setAction(BROADCAST_NOT_LOADED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
            else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through the expansion.
                Playlist playlist = currentPlaylist;
                if(playlist==null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                Playlist expandedPlaylist = null;
                // All four array ids must be supplied: a missing extra defaults to 0, which names
                // no resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, and the later savePlaylist call then rejects
                // it and reports ERROR_SAVING.
                if(!"".equals(filename)){
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if(playlist!=null){
                    //Load whatever track resources are available for this playlist
                    Resources resources = getResources();
                    if(resources!=null){
                        // Kept in a field so onDestroy and a CANCEL can stop it while addTracks
                        // runs; the header fields are copied from the current playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(expander!=null){
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.info = playlist.info;
                            expander.author = playlist.author;
                            expander.title = playlist.title;
                            expander.description = playlist.description;
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A second check, because a cancel that arrives during addTracks must discard the
                // built playlist.
                if(cancelled||expander!=null&&expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(expandedPlaylist!=null){
                    // Steps run in this order: status EXPANDED, AudioService notified,
                    // broadcastExpanded makes the result the current playlist, then the optional
                    // save moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    if(saveAfterExpanding){
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the current playlist; if none is set, the result is
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Load a playlist, unless it is older than maxAgeMilliSecs (0 or less means no age limit)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if(loader!=null){
                // Age is measured from when the load began. Example: with a limit of 86,400,000 ms
                // and a stored timestamp 90,000,000 ms before now, the age exceeds the limit, so
                // the status is STALE and null is returned. A timestamp in the future gives a
                // negative age, which also counts as stale unless the limit is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled()&&!loader.isFailed()) {
                    long ageMilliSecs = now - loader.timestamp;
                    if (maxAgeMilliSecs <=0 || ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the caller checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }

        } catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so this clause must stay ahead
            // of the general one or NOT_FOUND would never be set.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename){
        if(playlist!=null&&filename!=null&&!"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field for the save, which is why onDestroy checks for SAVING
            // before marking loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader==null){
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;

            } catch (IOException e){
                e.printStackTrace();
            }

        }
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the preference synchronously on the worker thread, so readStatus callers see
     * each step as it happens.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        storeStatus(STATUS, status);
    }


    private void broadcastExpanded(Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_EXPANDED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the null check, so a null argument clears the current playlist without
        // sending a broadcast.
        currentPlaylist = playlist;
        if(playlist!=null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastSuccess(String filename, Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // A successful load becomes the playlist that later EXPAND and SAVE intents act on.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlist!=null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastError(String filename, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus first for the broadcast to carry
        // the right reason.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null){
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId!=null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Intent newLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast8876_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age limit of 0 turns off the staleness check, so a readable file loaded this way is
        // always FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app381280.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*Handled through Intents*/
    //File to load or save
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app381280.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app381280.PlaylistManager.extra.PLAYLIST_ID";
    //Files to expand
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app381280.PlaylistManager.extra.FILES_RES_ID";
    //Titles of tracks to expand
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app381280.PlaylistManager.extra.TITLES_RES_ID";
    //Descriptions of tracks to expand
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app381280.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    //Types of tracks to expand
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app381280.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app381280.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*Broadcasts*/
    public static final String BROADCAST_LOADED_ACTION = "com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_EXPANDED_ACTION = "com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED_ACTION = "com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_NOT_LOADED_ACTION = "com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR_ACTION = "com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app381280.PlaylistManager.extra.STATUS";

    /*Stored attributes in sharedpreferences*/
    static final String STATUS = "STATUS";

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws on a string that is not a
     * PlaylistStatus name; only storeStatus writes this key, and it writes names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        // The file name and mode must match storeStatus.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        if(preferences!=null&&preferences.contains(STATUS)){
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS, playlistStatus.name()));
        }
        return playlistStatus;
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences!=null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor!=null){
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the stored status, not the field, so they report the last status written,
     * even one left by an earlier process.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
}
