/*
 * Owns one MediaPlayer at a time and plays the current playlist track. It resolves the source in
 * this order: the bundled asset or raw resource first, then a downloaded copy from
 * AudioCacheService, then the uri itself. A PLAY for a playlist that is not loaded is parked in
 * pendingPlay until a playlist manager reports through onPlaylistLoaded or onPlaylistExpanded.
 * Those reports are posted to the main thread and reach the running service through the static
 * instance. Every state change is mirrored into the playlist and broadcast. While playing, the
 * position is broadcast every second.
 */
package com.mivorio.dev137436.app381280;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it was handed with a MediaPlayer and reports its state, the
 * position while playing, track changes and errors as local broadcasts. Screens bind to it
 * (LocalBinder) and send the play/pause/stop/next/previous actions with startService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The current value is also copied into playlist.playbackState by setState and setPlaylist.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev137436.app381280.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The running service, reached by the playlist managers' static calls. */
    private static AudioService instance;

    /** What happens when a track ends: 0 stops; any other value moves on as the repeat mode says. */
    public int completionAction;
    /** Index of the track in the player, -1 for none. */
    public int trackIndex = -1;

    /**
     * The binder holds this service. Screens and AudioCacheService clients take it from
     * serviceRef.
     */
    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    /**
     * Position updates and playlist hand-overs run on the main thread through this looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer. Calls that need a prepared player
     * check it first.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean playingCached;
    private boolean keepPlaying;
    private boolean active;
    /**
     * Taken from any bind or start intent that carries the extra, otherwise kept. Echoed in each
     * STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Applied in onPrepared only when greater than 0, so 0 and -1 both start from the beginning.
     */
    private int pendingSeek;
    /** A PLAY that waits for its playlist to be loaded. */
    private Intent pendingPlay;
    private AudioCacheService audioCache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a LocalBinder gives access to the cache service object. Until it connects,
            // audioCache stays null and tracks are not played from the cache.
            if (service instanceof LocalBinder) {
                audioCache = ((LocalBinder<AudioCacheService>) service).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once playback is no longer Playing and prepared. It sends
            // the position in ms with the track uri once a second.
            if (state == PlaybackState.Playing && prepared) {
                Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition());
                intent.putExtra(PREFIX + "extra.FILE", currentItem.uri);
                broadcaster.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Bound with BIND_AUTO_CREATE so the cache service exists whenever the player runs. The
        // binding is released in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        // Cleared only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    /** Without keepPlaying, playback ends when the last screen unbinds. */
    @Override
    public boolean onUnbind(Intent intent) {
        if (!keepPlaying) {
            stop();
            stopSelf();
        }
        // Returning false means onRebind is never called for later binds.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Each start intent can update the player type, even when its action is not
            // recognised.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // Pausing a track that is still preparing, or already paused, does nothing.
                if (prepared && state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
                // At the ends the index stays (unless ALL_TRACKS wraps) and nothing changes.
                if (playlist != null && (ACTION_NEXT.equals(action) ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous())) {
                    playTrack(playlist.getCurrentIndex(), 0);
                }
            }
        }
        // After the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Without the requested playlist, the PLAY waits while its load intent reloads the playlist;
     * onPlaylistLoaded then plays it.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null playlist id accepts whatever playlist is loaded. A different id forces a reload,
        // even when a playlist is present.
        if (playlist == null || playlistId != null && !playlistId.equals(playlist.id)) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (loadIntent == null) {
                    // Throwing here sends a missing load intent down the same failure path as a
                    // cancelled one.
                    throw new PendingIntent.CanceledException();
                }
                // Set before sending, so that onPlaylistLoaded can find the request even if the
                // load finishes quickly.
                pendingPlay = intent;
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
                fail(getString(R.string.error_no_playlist_to_play));
            }
            return;
        }
        // A missing index means the playlist's current one. An invalid index falls back to the
        // first track: index 7 in a 5-track list plays track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // -1 means no seek requested.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        if (index == trackIndex && state != PlaybackState.Stopped && currentItem.isSameAs(playlist.getItem(index))) {
            // The track in the player resumes; one still preparing starts at seekTo.
            playlist.setCurrentIndex(index);
            if (!prepared) {
                // The latest request's seekTo replaces any earlier pending seek. A value of -1
                // makes the track start at 0.
                pendingSeek = seekTo;
                return;
            }
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            if (state != PlaybackState.Playing) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            playTrack(index, seekTo);
        }
    }

    private String getCachedPath(AudioItem item) {
        // Only remote tracks are looked up in the cache. A cached entry without a file name gives
        // null, and the track is streamed.
        if (audioCache != null && item.isRemote() && audioCache.isCached(item.uri)) {
            String path = audioCache.getCacheFilePath(item.uri);
            return path != null && path.length() > 0 ? path : null;
        }
        return null;
    }

    private void playTrack(int index, int seekTo) {
        // The old player is released first, so two players never run at once.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            fail(getString(R.string.error_no_playlist_to_play));
            return;
        }
        playlist.setCurrentIndex(index);
        // Restarting the same item at the same index sends no TRACK_CHANGED.
        boolean changed = index != trackIndex || !item.isSameAs(currentItem);
        trackIndex = index;
        currentItem = item;
        if (changed) {
            Intent intent = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcaster.sendBroadcast(intent);
        }
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = getCachedPath(item);
            playingCached = cachedPath != null;
            // A cached copy counts as local. streaming is true only for a remote item with no
            // cached file.
            streaming = !playingCached && item.isRemote();
            // Assets are looked up under the playlist's folder when it has one: folder "music" and
            // uri "a.mp3" give "music/a.mp3".
            String assetName = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
            AssetFileDescriptor fd = item.isAsset() ? getAssets().openFd(assetName) : item.isResource()
                    ? getResources().openRawResourceFd(getResources().getIdentifier(item.uri, "raw", getPackageName())) : null;
            if (fd != null) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(playingCached ? cachedPath : item.uri);
            }
            // Preparing is broadcast before prepareAsync. onPrepared then moves the state to
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null".
            fail(getString(R.string.error_playing_track, item.title, String.valueOf(e.getMessage())));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only positive values seek, so a pending -1 or 0 starts from the beginning.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** completionAction and the playlist's repeat mode decide what follows a track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat mode. When no next track exists, playback
        // stops.
        if (completionAction != 0 && playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        fail(getString(R.string.error_playing_track, currentItem.title, what + "/" + extra));
        return true;
    }

    /**
     * Releases the player and moves to Stopped before reporting, so receivers see the state change
     * first and then the message.
     */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Every player flag is reset, even when no player existed.
        prepared = streaming = playingCached = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step for code that reads the playlist.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The current item may be null before the first track. The extra is then null.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        broadcaster.sendBroadcast(intent);
        // Any earlier update loop is cancelled. Entering Playing runs the updater at once, which
        // sends the first position and schedules the next.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            positionUpdater.run();
        }
    }

    /** A playlist manager loaded a playlist: a waiting PLAY plays it, the same list is adopted. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Both callbacks take the same path. The difference lies only in what takeNewCopy finds
        // pending.
        post(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        post(playlist);
    }

    /** The managers call from their worker threads; the service takes the copy on the main thread. */
    private static void post(final Playlist newCopy) {
        // A new main-looper Handler is created per call, because these calls come from worker
        // threads and do not use the service's handler.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // With no running service, or no playlist, the update is dropped.
                if (service != null && newCopy != null) {
                    service.takeNewCopy(newCopy);
                }
            }
        });
    }

    /** A new copy of the playing list is adopted only when it still holds the current item. */
    private void takeNewCopy(Playlist newCopy) {
        if (pendingPlay != null) {
            Intent play = pendingPlay;
            pendingPlay = null;
            setPlaylist(newCopy);
            // The requested id is removed so that the replayed PLAY accepts the playlist just
            // loaded instead of triggering another load.
            play.removeExtra(EXTRA_PLAYLIST_ID);
            play(play);
        } else if (newCopy != playlist && newCopy.isSameAs(playlist)) {
            // The current track is found again by item, because expansion can move it. For
            // example, an item at index 3 that is now at 5 makes trackIndex 5.
            int index = currentItem != null ? newCopy.indexOf(currentItem) : newCopy.getCurrentIndex();
            // If the current item is no longer in the copy, the copy is ignored and the old list
            // stays.
            if (currentItem == null || index != -1) {
                newCopy.setCurrentIndex(index);
                trackIndex = currentItem != null ? index : trackIndex;
                setPlaylist(newCopy);
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly adopted list starts with the service's current state.
            playlist.playbackState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Position in ms, -1 without a prepared player. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // 0 without a prepared player, otherwise the player's duration in ms.
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            // Stored until the player being prepared is ready. A later playTrack replaces it with
            // its own seekTo.
            pendingSeek = ms;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingCached() {
        return playingCached;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setKeepPlaying(boolean keepPlaying) {
        this.keepPlaying = keepPlaying;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getNowPlayingTitle() {
        // Once stopped, the title is replaced by the "no track" text, even though currentItem is
        // kept.
        return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.PlayOrder getPlayOrder() {
        // SEQUENTIAL is reported when no playlist is loaded.
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist, the requested mode is dropped, not stored for later.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Screens build their start intents from these action getters rather than from the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
