/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download or
 * delete it. onStart binds an audio playback service and an audio cache service, and onStop
 * unbinds them. Three local broadcast receivers (playback, file download and cache) keep the
 * status text, seek bar, play/pause buttons and menu items up to date. The playlist and trackIndex
 * fields pick the episode on screen, and getCurrentFile turns them into the URI that every handler
 * compares against, so events for other episodes are ignored. Playback starts with PLAY intents
 * sent to the audio service; downloads call the cache service directly when it is bound and send
 * it an intent when it is not.
 */
package com.mivorio.dev137436.app381280;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode. It relies on its base activity for the toolbar, ads,
 * analytics titles, the parent-class lookup and the three-argument onCreateOptionsMenu it calls at
 * the end.
 */
public class Podcast8876_Episode extends MivorioActivity {
    //
    // Context menu item ids
    //
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Ids for context menu entries. They must stay distinct because onContextItemSelected switches
     * on them, and addMenuItem uses them to avoid adding an entry twice.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    //
    // Member variables
    //
    int activityIndex = -1;

    /**
     * Static, so it is shared by every instance. When false, onCreateContextMenu offers no
     * download entries and onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean cacheEnabled = true;

    /**
     * The playlist the screen reads from. onServiceConnected may swap it for the service's own
     * instance when isSameAs matches, so both sides then share one object and one current index.
     * onStart, onNewIntent and the adopt branch of the audio connection also reassign it.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, or -1 before any showTrack call succeeds.
     * onSaveInstanceState stores it under "Track" and onCreate restores it from there.
     */
    private int trackIndex = -1;
    /**
     * Obtained in onCreate. onStart registers the three receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean showShare = false;

    /**
     * Starts as STREAM and is replaced in onStart by the preferred play mode. In playEpisode it
     * decides whether an uncached remote episode is streamed or downloaded.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Static helper shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Colour used for the control icons and texts. The initial value is white with an alpha of
     * 0xDF; applyTint overwrites it.
     */
    private int toolbarTint = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Polls the bound service once a second. It moves the seek bar only while the service is on
     * this screen's track, and it reposts itself only while isPlaying is true, so pausing or
     * stopping ends the loop. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Needs both the seek bar and the service, and the service must be playing or paused;
            // otherwise the loop ends without reposting.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                if (isPlayingCurrent()) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of zero or below is shown as "0:00" rather than being formatted.
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Keep updating while playing
                if (audioService.isPlaying()) {
                    // Reposted on the seek bar's own message queue, one second later.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //
    // UI items
    //
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;
    private ProgressBar downloadProgress;
    /**
     * Each tick shows or hides the current-time text from timeVisible and then flips the flag,
     * which makes the time flash. startBlink is called for the playing, stopped and preparing
     * states, and stopBlink for paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    //
    // Service connection variables
    //

    private AudioCacheService audioCache;
    /**
     * Set when onStart requests a bind and cleared only in onStop. Together with cacheBound it
     * keeps onStart from binding twice while a connection is still pending.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * Receives the cache service once the bind completes and prepares it for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and get() can return null; the null
            // check below covers that case.
            audioCache = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            if (audioCache != null) {
                // Selects the shared cache file as active and preloads this podcast's own cache
                // file. onStart repeats this when the service is already bound.
                audioCache.setActiveFile("audio_cache.dat");
                audioCache.preloadCache("Podcast8876_cache.dat");
                // Without a playlist there is no item to show a status for, so only the binding
                // flags change.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // If the service is playing this track, its live position wins over the
                        // saved one; restoring the saved position would make the seek bar jump
                        // backwards.
                        if (!isPlayingCurrent()) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set when this activity requests a bind (in onStart or startAndBind) and cleared in onStop,
     * so only one bind request is made at a time.
     */
    private AudioService audioService;
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Works out who owns the playlist once the audio service connects. If the service is busy with
     * another playlist it is left alone; otherwise the service and the screen end up sharing one
     * playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // get() may yield null; in that case the screen stays unbound and nothing else runs.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Runs before the playlists are reconciled, so the seek bar matches the service right
            // away.
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. The service holds an equal playlist: take its instance. It holds a
                // different one and is idle: give it ours. It holds an empty one or none: give it
                // ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means index changes made by the service show
                    // up in this screen's playlist as well.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // The service is idle, so hand it this playlist
                        audioService.setPlaylist(playlist);
                        audioService.completionAction = Podcast8876.COMPLETION_ACTION;
                    }
                } else {
                    // Handing over the playlist also sets what the service does when a track
                    // completes.
                    audioService.setPlaylist(playlist);
                    audioService.completionAction = Podcast8876.COMPLETION_ACTION;
                }
                // The go-to-current-track item depends on the playlists matching, so the menu is
                // rebuilt.
                supportInvalidateOptionsMenu();
                // When the service is paused on the track shown here, blinking stops and the
                // paused time stays steady on screen.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
                return;
            }
            // No playlist yet, adopt the service's playlist if it belongs to this activity
            Playlist servicePlaylist = audioService.getPlaylist();
            // No playlist yet, for example on a first start with nothing from the manager. The
            // service's list is adopted only if it is non-empty, was started by this podcast's
            // player type, and names this activity class or has a tag contained in the class name.
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == Podcast8876.PLAYER_TYPE) {
                String className = getClass().getName();
                // Either the stored class name matches exactly, or the class name contains the
                // stored tag.
                if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.tag)) {
                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null check
     * in onStart prevents a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;

    // Visibility toggled by the blinker
    private boolean timeVisible;

    //
    // Listeners
    //

    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Kept as fields so setControlsPlaying can swap the click handler on the buttons container
     * without creating new objects.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    //
    // Private inner classes
    //

    final class PauseClickListener implements View.OnClickListener
    {
        /**
         * Pauses only when the service is on this track; pausePlayback checks that itself.
         */
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Starts playback with the preferred play mode that onStart loaded.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles broadcasts from the file downloader. Each branch acts only when the broadcast URI
     * equals the current episode's URI. onStart also registers the DOWNLOADED action, but this
     * receiver has no branch for it, so such broadcasts change nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The three branches are PROGRESS, CANCELLED and ERROR, all keyed by the FROM_URI
            // extra.
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app381280.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // getCurrentFile returns "" when no episode is shown, and empty URIs are
                    // rejected above, so nothing matches in that state.
                    if (uri.equals(getCurrentFile())) {
                        long bytesReceived  = intent.getLongExtra("com.mivorio.dev137436.app381280.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.mivorio.dev137436.app381280.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows received of total and the progress
                        // bar is sized to it. Both values go through toProgressValue so they share
                        // the bar's int range. The bar hides itself once progress reaches max.
                        if (totalSize > 0) {
                            String msg = context.getString(R.string.downloading_x_of_y_bytesize);
                            msg = TimeFormatter.formatByteProgress(context, bytesReceived, totalSize, msg);
                            setStatusText(msg);
                            int progress = TimeFormatter.toProgressValue(bytesReceived);
                            int max = TimeFormatter.toProgressValue(totalSize);
                            if (downloadProgress == null) {
                                // Looked up lazily because the bar lives in the controls layout
                                // that was inflated from a stub.
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility((progress < max ? View.VISIBLE : View.GONE));
                            }
                        } else {
                            // With an unknown total (zero or below), only the byte count so far is
                            // shown and the bar is left as it is.
                            String msg = context.getString(R.string.downloading_x_bytesize);
                            msg = TimeFormatter.formatByteCount(context, bytesReceived, msg);
                            setStatusText(msg);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app381280.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download hides the bar and resets the menu, so download becomes
                // available again.
                String uri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        setStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev137436.app381280.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        // A non-empty error message from the downloader is shown verbatim inside
                        // the error template; otherwise the generic ERROR label is used.
                        String error = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }

        }

    }

    /**
     * Handles broadcasts from the audio cache service: file loads, download start and end,
     * deletion, cancellation, errors and status changes. Apart from LOADED, each branch acts only
     * on the current episode's file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app381280.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");
                if (filename != null) {
                    // Reacts only to the two cache files that onServiceConnected selected and
                    // preloaded, since cached flags can change once they are loaded.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast8876_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app381280.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev137436.app381280.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app381280.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finishing a download and finding the file already cached are handled the same
                // way.
                String uri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatus(CacheItem.CacheState.DOWNLOADED);

                        // Stores the DOWNLOADED state in the cache. While the audio service is
                        // bound, the service's current position is saved with it so playback can
                        // resume there; progress stays -1 only when the service is unbound.
                        if (audioCache != null) {
                            if (playlist != null) {
                                int progress = -1;
                                if (audioService != null) {
                                    progress = audioService.getCurrentPosition();
                                }
                                if (progress != -1) {
                                    audioCache.setProgressAndStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    audioCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }

                    }
                }

            } else if("com.mivorio.dev137436.app381280.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        // Shows the "deleted" text first; 4.5 seconds later the real status
                        // replaces it. That status comes from the player when it is playing or
                        // paused, otherwise from the cache's record for the file.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Shared by both branches below that read the cache status.
                                    CacheItem.CacheState state;

                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatus(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCache != null) {
                                                state = audioCache.getStatus(getCurrentFile());
                                                setStatus(state);
                                            }
                                        }
                                    } else {
                                        if (audioCache != null) {
                                            state = audioCache.getStatus(getCurrentFile());
                                            setStatus(state);
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, while the status text reverts only after the
                        // delay.
                        Toast.makeText(Podcast8876_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev137436.app381280.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        setStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev137436.app381280.AudioCache.broadcast.ERROR".equals(action)) {
                // This branch reads the FILE extra, not FROM_URI.
                String uri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev137436.app381280.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Copies the state the cache reports for the current file straight into the status
                // text and menu.
                String file = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.STATUS");
                        if (status != null) {
                            // The STATUS extra must be the exact name of a CacheState constant;
                            // any other string makes valueOf throw IllegalArgumentException.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            setStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the audio service: state changes, position ticks, track changes and
     * errors. Now-playing text changes are received but have no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter set up in onStart decides which actions can reach this method.
            String action = intent.getAction();
            if("com.mivorio.dev137436.app381280.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is passed to PlaybackState.valueOf below, so it must name a
                // constant whenever the broadcast is handled.
                String state = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.STATE");
                CacheItem.CacheState status;

                // Get parameters from the intent
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app381280.extra.PLAYER_TYPE", 0);
                // The item the service is playing; it is compared with this screen's current item
                // to decide whether the state change belongs here.
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app381280.extra.CURRENT_ITEM");

                // handleAction becomes true only when the broadcast comes from this podcast's
                // player type, carries an item, the playlist's current index is the track on
                // screen, and the items match.
                boolean handleAction = false;
                if (playerType == Podcast8876.PLAYER_TYPE && currentItem != null) {
                    if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
                        if (currentItem.isSameAs(playlist.getCurrentItem())) {
                            handleAction = true;
                        }
                    }
                }
                // When the change is for another episode or player, the screen falls back to a
                // not-playing look with a zeroed seek bar.
                if (handleAction) {
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                    // Pause is shown only while playing; preparing, paused and stopped all show
                    // play.
                    setControlsPlaying(newState == AudioService.PlaybackState.Playing);

                    if (newState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        // The cache's own state takes precedence when known (for example
                        // DOWNLOADED); PLAYING is used only when the cache has no record.
                        status = cacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        setStatus(status);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        status = CacheItem.CacheState.PAUSED;
                        setStatus(status);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        // Stopping rewinds the seek bar display to zero but does not clear the
                        // position saved in the cache.
                        resetSeekBar();
                        startBlink();
                        status = cacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        setStatus(status);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        // Preparing shows "buffering" only for remote episodes that are not
                        // cached, since only those are fetched over the network.
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if (audioCache == null || !audioCache.isCached(item.uri)) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // The playing track may now differ from the one shown, so the go-to item is
                    // re-evaluated.
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }

                } else {
                    resetSeekBar();
                    setControlsPlaying(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev137436.app381280.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position ticks are accepted by file URI, not by track index.
                    String file = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILE");
                    if (isCurrentFile(file)) {
                        // Missing extras default to position 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app381280.extra.SEEK_POSITION", 0);
                        if (getSeekBar() != null) {
                            seekBar.setProgress(seekPosition);
                            String newTime = TimeFormatter.formatMillis(seekPosition);
                            setCurrentTime(newTime);
                        }
                        // Saving each tick lets restoreProgress and updateSeekBar show the last
                        // position after the screen is rebuilt.
                        if (audioCache != null) {
                            audioCache.setProgress(file, seekPosition);
                        }
                    }
            } else if("com.mivorio.dev137436.app381280.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen
            } else if("com.mivorio.dev137436.app381280.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track, the screen follows it; a broadcast for
                // the track already shown is ignored.
                int track = intent.getIntExtra("com.mivorio.dev137436.app381280.extra.TRACK_INDEX", -1);
                if (track != trackIndex) {
                    showTrack(track);
                }
            } else if("com.mivorio.dev137436.app381280.broadcast.ERROR".equals(action)) {
                // Shown only while the service is bound; the broadcast carries no file, so it is
                // not checked against the current episode.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    //
    // Private functions
    //

    private SeekBar getSeekBar() {
        // Lazy lookup; onStop clears the field, so the bar is found again after a restart.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A tint of -1 means "derive it from the theme": resolve the toolbar theme attribute, read its
     * colour and take a contrasting colour. If the attribute resolves to 0, toolbarTint keeps its
     * previous value. Any other tint is used as given.
     */
    private void applyTint(int tint) {
        if (tint == -1) {
            int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int color = ThemeUtils.getThemeColor(this, theme);
                tint = ThemeUtils.getContrastColor(color);
                toolbarTint = tint;
            }
        } else {
            toolbarTint = tint;
        }

        // The same tint goes on the play and pause icons and on the five texts drawn over the
        // coloured header, so they stay readable on the toolbar swatch.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }

    /**
     * startService keeps the service running independently of this binding. Bind is requested only
     * when not yet bound; when already bound, onServiceConnected will not run again, so the seek
     * bar is refreshed here.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Looks up the id first, so building the menu more than once never duplicates an entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int textId) {
        MenuItem menuItem = menu.findItem(menuId);
        if (menuItem == null) {
            menu.add(0, menuId, 0, textId);
        }
    }

    /**
     * Updates the status text control with the status text for the given cache status value
     *
     * @param status the new cache status value
     */
    private void setStatus(CacheItem.CacheState status) {

        // The view is looked up lazily because onStop clears the field.
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {

            // STOPPED and READY clear the text; every other state shows its own label.
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Plays the current episode using the specified player type
     *
     * @param playerType the requested player type to use
     */
    private void playEpisode(PlayMode playerType) {
        // Does nothing unless a playlist exists and trackIndex is valid in it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist is handed to a bound service before the PLAY intent is sent, so the
            // intent's TRACK_INDEX refers to this playlist. Marking the service active comes
            // before the intent as well.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.completionAction = Podcast8876.COMPLETION_ACTION;
                audioService.setActive(true);
            }

            Intent intent;

            // Picks a path by item kind: bundled resource or local file, live stream (no action),
            // or remote. Remote items need the cache service and are played from cache, streamed,
            // or downloaded, depending on cache state and play mode.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isResource() || item.isLocalFile()) {
                    // Playing internal resources or local external files, just play locally
                    intent = new Intent("com.mivorio.dev137436.app381280.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    // Each PLAY intent carries the track index, the player type and the seek-bar
                    // position as SEEK_TO, so playback resumes where the bar sits; for example, a
                    // bar at 90000 starts at 1:30.
                    intent.putExtra("com.mivorio.dev137436.app381280.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app381280.extra.PLAYER_TYPE", Podcast8876.PLAYER_TYPE);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev137436.app381280.extra.SEEK_TO", seekPosition);
                    // The same position is written to the cache so the resume point survives even
                    // if the service never reports one.
                    if (audioCache != null) {
                        audioCache.setProgress(item.uri, seekPosition);
                    }
                    setStatus(CacheItem.CacheState.PLAYING);
                    startAndBind(intent);
                } else if (item.type.isLiveStream()) {
                    // Nothing
                } else if (item.isRemote()) {
                    // All remote paths use the cache service; when it is unbound the user only
                    // gets a toast.
                    if (audioCache != null) {
                        if (audioCache.isCached(item.uri)) {
                            // Play file from cache
                            intent = new Intent("com.mivorio.dev137436.app381280.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app381280.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev137436.app381280.extra.PLAYER_TYPE", Podcast8876.PLAYER_TYPE);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev137436.app381280.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress(item.uri, seekPosition);

                            // Update status in UI
                            CacheItem.CacheState status;
                            // If the service is already streaming this same file, the STREAMING
                            // label is kept; otherwise a cached file shows PLAYING.
                            if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                status = CacheItem.CacheState.STREAMING;
                            } else {
                                status = CacheItem.CacheState.PLAYING;
                            }
                            setStatus(status);
                            startAndBind(intent);
                        } else if (playerType == PlayMode.STREAM) {
                            // Stream the file
                            intent = new Intent("com.mivorio.dev137436.app381280.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            // Streaming sends the same PLAY intent as the cached path; which
                            // source is used is left to the service.
                            intent.putExtra("com.mivorio.dev137436.app381280.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev137436.app381280.extra.PLAYER_TYPE", Podcast8876.PLAYER_TYPE);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev137436.app381280.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress(item.uri, seekPosition);

                            // Update status in UI
                            CacheItem.CacheState status;
                            // Mirror of the cached case: if the service already plays this file
                            // from cache, PLAYING is shown; otherwise STREAMING.
                            if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCached()) {
                                status = CacheItem.CacheState.PLAYING;
                            } else {
                                status = CacheItem.CacheState.STREAMING;
                            }
                            setStatus(status);
                            startAndBind(intent);
                        } else if (isDownloadable(item.uri)) {
                            // Download the file
                            String toUri = item.uri;
                            // Download path, taken when the play mode is not STREAM and
                            // isDownloadable allows it. It needs external storage and a non-empty
                            // URI.
                            if (toUri != null && toUri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {

                                    // Saves the current seek position first, so it is remembered
                                    // for when the downloaded file is played.
                                    audioCache.setProgress(item.uri, getSeekPosition());

                                    // A false return means the cache service did not start the
                                    // download, and a toast reports it.
                                    if (!audioCache.download(toUri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Reached for remote items when the cache service is not bound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }

        }
    }

    /**
     * Keeps exactly one of play and pause visible. It also points the buttons container's click
     * handler at the opposite action, so tapping the container pauses while playing and plays
     * otherwise.
     */
    private void setControlsPlaying(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // The container's click handler is switched along with the buttons, which makes the whole
        // control strip act as a toggle.
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False while the cache service is unbound.
     */
    private boolean isDownloadable(String file) {
        if (audioCache == null) {
            return false;
        }
        // Downloading is refused when the file is already QUEUED, DOWNLOADING, DOWNLOADED or
        // PLAYING; any other state, including NONE, ERROR and CANCELLED, allows it.
        CacheItem.CacheState status = audioCache.getStatus(file);

        return !(status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING ||
                status == CacheItem.CacheState.DOWNLOADED ||
                status == CacheItem.CacheState.PLAYING);
    }

    /**
     * Fills the whole screen for the item at index and makes it the current track. Nothing changes
     * if there is no playlist or the index has no item, so trackIndex only ever moves to a real
     * item.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Assigned before anything else, because getCurrentFile and the status and
                // progress helpers called later read trackIndex.
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";


                // A parsable date is shown relative to now; an unparsable one is shown as the raw
                // string; a missing one hides the date row.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        // Minute resolution with abbreviated relative text and month names, so the
                        // result reads like "5 min. ago" or an abbreviated date.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                // Position is 1-based for display: index 2 in a 10-item playlist gives "3 of 10"
                // through the x_of_y format.
                if (this.trackIndex != -1 && this.playlist != null) {
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description is replaced by the "no description" string; an empty one
                    // is shown as empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                TextView headingView = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                TextView contentView = (TextView) findViewById(R.id.artist_text);

                String artist = "";

                if (artist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(artist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }  else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                // Update cache status
                updateStatusFor(item.uri);
                // The download bar stays visible only when this item is currently downloading;
                // otherwise leftovers from another track are hidden.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Shows the saved position before playback state is synced below;
                // syncPlaybackState may then replace it with the service's live position.
                restoreProgress(item.uri);
                // Duration
                if (item.duration > 0) {
                    // Item duration is in seconds while the seek bar works in milliseconds, so
                    // 1800 s becomes a maximum of 1,800,000. A duration of zero or below leaves
                    // the previous total and maximum in place.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Menu state and the play/pause controls depend on the new trackIndex, so they are
                // refreshed last.
                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();

                getActivityTitleForAnalytics();
                String screenName = "Podcast (" + TitleResolver.getActivityTitle(this, activityIndex) + ")";
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Only the DOWNLOADING state counts; QUEUED does not.
     */
    private boolean isDownloading(String file) {
        if (audioCache == null) {
            return false;
        }
        CacheItem.CacheState status = audioCache.getStatus(file);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index (the one the service plays when the lists are shared)
     * with the track on screen.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Used for cancel actions, which apply both before and during a download.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCache == null) {
            return false;
        }
        CacheItem.CacheState status = audioCache.getStatus(file);

        return (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Same playlist and the service's trackIndex equals the one shown. Play state is not checked,
     * so a stopped service on this track also counts.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * Null or empty never matches, even when getCurrentFile itself returns "".
     */
    private boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    /**
     * NONE stands in for "unknown" while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String file) {
        if (audioCache != null) {
            return audioCache.getStatus(file);
        }
        return CacheItem.CacheState.NONE;
    }

    private void pausePlayback() {
        // Pauses only when the service plays this playlist and this track; otherwise the call does
        // nothing.
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.trackIndex != trackIndex) {
            return;
        }
        // Records PAUSED in the cache before the intent goes out, so the cached state is already
        // correct when the service's broadcast arrives.
        if (audioCache != null) {
            audioCache.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
        }

        // Send a pause intent
        Intent intent = new Intent("com.mivorio.dev137436.app381280.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * The seek bar's progress is in milliseconds; without a bar, playback starts from 0.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Lazy view lookup, since onStop clears statusText.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns the cache's state for file, or defValue when the cache is unbound or has no record
     * (NONE). For example, a cached file gives DOWNLOADED instead of PLAYING.
     */
    private CacheItem.CacheState cacheStateOrDefault(String file, CacheItem.CacheState defValue) {
        CacheItem.CacheState state;
        if (audioCache != null) {
            state = audioCache.getStatus(file);
        } else {
            state = CacheItem.CacheState.NONE;
        }
        if (state == CacheItem.CacheState.NONE) {
            state = defValue;
        }
        return state;
    }

    /**
     * Returns "" when there is no playlist or the index has no item; callers treat that as "no
     * current file".
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Without the cache service, the status text is left as it is.
     */
    private void updateStatusFor(String filename) {
        if (audioCache != null) {
            CacheItem.CacheState state = audioCache.getStatus(filename);
            setStatus(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position moves the bar; zero or none leaves the bar and time text
     * untouched.
     */
    private void restoreProgress(String file) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(file);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String newTime = TimeFormatter.formatMillis(progress);
                    setCurrentTime(newTime);
                }
            }
        }
    }
    /**
     * Shows "go to current track" when the service plays this playlist but on a different track
     * than the one shown. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean oldVisible = gotoTrackItem.isVisible();
            boolean visible = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
                visible = true;
            }

            if (oldVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu only when
     * something changed. Without cache or playlist, all three are hidden.
     */
    private void updateMenuItems() {
        if (audioCache != null && playlist != null) {
            String file = getCurrentFile();
            boolean updateMenu = false;

            AudioItem item;
            boolean downloadable = false;
            item = playlist.getItem(trackIndex);
            if (item != null) {
                // Only remote items not yet cached can be downloaded or cancelled.
                downloadable = item.isRemote()  && !audioCache.isCached(file);
            }

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                // The download entry also needs isDownloadable, so it is hidden while the file is
                // queued, downloading or playing.
                boolean visible = downloadable && isDownloadable(file);
                if (oldVisible != visible) {
                    updateMenu = true;
                    downloadItem.setVisible(visible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                // Cancel is shown only in the DOWNLOADING state here; onPrepareOptionsMenu uses
                // QUEUED or DOWNLOADING.
                boolean visible = downloadable && isDownloading(file);
                if (oldVisible != visible) {
                    updateMenu = true;
                    cancelDownloadItem.setVisible(visible);
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                // Delete applies to remote items that are cached, independent of the download
                // checks.
                boolean visible = item != null && item.isRemote() && audioCache.isCached(getCurrentFile());
                if (oldVisible != visible) {
                    updateMenu = true;
                    deleteItem.setVisible(visible);
                }
            }
            if (updateMenu) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean updateMenu = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updateMenu = true;
            }
            if (updateMenu) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Lazy view lookup. This also sets the field startBlink depends on.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Applies the bound service's current state to the controls, blinking and status text, using
     * the same mapping as the STATE_CHANGED branch of the receiver. Without a bound service it
     * does nothing.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            // Pause shows only while the service is actively playing.
            setControlsPlaying(audioService.isPlaying());

            CacheItem.CacheState status;
            AudioService.PlaybackState newState = audioService.getState();

            if (newState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                status = cacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING);
                setStatus(status);
            } else if (newState == AudioService.PlaybackState.Paused) {
                stopBlink();
                status = CacheItem.CacheState.PAUSED;
                setStatus(status);
            } else if (newState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                status = cacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED);
                setStatus(status);
            } else if (newState == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (audioCache == null || !audioCache.isCached(item.uri)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Zeroes the bar and time text; the position saved in the cache is kept.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Syncs the seek bar with the service when the service is prepared on this track, otherwise
     * with the position saved in the cache. It also installs the drag listener and sets the
     * play/pause buttons. Without a seek bar or a bound service it does nothing.
     */
    private void updateSeekBar() {
        // Get seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The view is always looked up again, because onStop clears the field.
        if (seekBar != null && audioService != null) {
            // match means the service plays this playlist and this track; it decides whether live
            // or saved values are shown and whether pause is offered.
            boolean match = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.trackIndex == trackIndex);
            if (audioService.isPrepared() && match) {
                // Sync seek bar to current player state
                int duration = audioService.getDuration();
                // The service reports durations in milliseconds, matching the seek bar's units.
                seekBar.setMax(duration);
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    String newTime = TimeFormatter.formatMillis(seekPosition);
                    setCurrentTime(newTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of zero or below is shown as "0:00".
                duration = audioService.getDuration();
                String endTime = "0:00";
                if (duration > 0) {
                    endTime = TimeFormatter.formatMillis(duration);
                }
                setTotalTime(endTime);

                // Starts the once-a-second progress loop while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                // Sync seek bar to last known position, if any
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // Not playing this track: show the last saved position for the item, or zero if
                // none is known.
                if (audioCache != null && item != null) {
                    int seekPosition = audioCache.getProgress(item.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        String newTime = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTime(newTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Add seek change listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // User drags move the service only when it plays this track, but the time text and
                // saved position update whenever the service is bound. A later play then starts at
                // that point through getSeekPosition.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Changes made in code, such as the progress loop, are ignored here so they
                    // don't feed back into seekTo.
                    if (fromUser) {
                        if (audioService != null) {
                            if ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.trackIndex == trackIndex) {
                                audioService.seekTo(progress);
                            }
                            // Update seek position in UI
                            String newTime = TimeFormatter.formatMillis(progress);
                            setCurrentTime(newTime);

                            if (audioCache != null) {
                                audioCache.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause shows only when the service is playing this very track.
            boolean playing = audioService.isPlaying();
            setControlsPlaying(playing && match);
        }
    }


    /**
     * Stops toggling; visibility stays as it was last set.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Only starts once the current-time view has been found by setCurrentTime. The view is made
     * visible right away so each blink cycle starts from a shown state.
     */
    private void startBlink() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    //
    // Overrides
    //
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast8876_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The base class reads parent activity class names from this resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Reachability is judged by the shared helper for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish runs before the base handling of back.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Runs the chosen context menu action. The cases that fall out of the switch with break
     * (stream, play, download-and-play) reach the lines after it; the others return from inside
     * the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;

        int id = item.getItemId();
        switch (id) {
            case CONTEXT_MENU_STREAM:
                playEpisode(PlayMode.STREAM);
                break;
            case CONTEXT_MENU_PLAY:
                playEpisode(playerType);
                break;
            // Calls the cache service directly when bound; otherwise sends it a DOWNLOAD intent
            // with the URI and autoplay off, so the download still starts.
            case CONTEXT_MENU_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app381280.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY", false);
                    startService(intent);

                }
                return true;
            // Downloads, then plays the episode through a PendingIntent. Without a playlist item
            // nothing happens.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem == null) {
                    return true;
                }
                // A fresh request code per call keeps this PendingIntent distinct from earlier
                // ones, so a pending autoplay for another episode is not replaced.
                int requestCode = IdGenerator.nextId();
                PendingIntent autoplayIntent = Podcast8876.newPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                if (audioCache != null) {
                    audioCache.downloadWithOptions(getCurrentFile(), false, true, autoplayIntent);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app381280.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }
                break;
            }
            // Cancelling needs the bound service; with no binding this does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            case CONTEXT_MENU_DELETE:
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev137436.app381280.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Pauses only when the service is on this track.
            case CONTEXT_MENU_PAUSE:
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            // A STOP intent is sent when the service plays this playlist, whatever track it is on.
            case CONTEXT_MENU_STOP:
                if (isPlaylistActive()) {
                    // Send a stop intent
                    intent = new Intent("com.mivorio.dev137436.app381280.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewinds the service and clears the saved position of the playlist's current item,
            // which is the one the service plays. The bar is zeroed only when this screen shows
            // that same track.
            case CONTEXT_MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCache.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrent()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // Unknown ids go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        // Only reached by the cases that break out of the switch.
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Builds the controls, wires buttons and context menus, works out activityIndex, restores the
     * track, loads an ad and applies the theme tint. Services and receivers are set up later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast8876_activity_title);

        // Initialize playback UI elements
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The playback controls come from a stub inflated with the episode controls layout; if
        // inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated root's own id from its layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long pressing play, pause or the button strip opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looks up this activity's position by comparing the package name plus each array entry
        // with a fixed class name. The visible array is searched before the hidden one, and the
        // index is within whichever array matched; -1 means not listed.
        if (activityIndex == -1) {
            int[] classArrays = { R.array.activity_000_classes, R.array.hidden_activity_classes};
            int id = -1;
            for(int arrayId: classArrays) {
                String[] classList = getResources().getStringArray(arrayId);
                String currentClass = "com.mivorio.dev137436.app381280.Podcast8876";
                for(int i=0, len = classList.length; i<len; i++) {
                    if (currentClass.equals(getPackageName() + "." + classList[i])) {
                        id = i;
                        break;
                    }
                }
                // Stops at the first array that contains a match.
                if (id != -1){
                    break;
                }
            }

            activityIndex = id;
        }


        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing, so a bundle without "Track" selects the
            // first episode.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Load the playlist from the activity's intent parameters
        if (playlist != null && trackIndex == -1) {
            // Used when a playlist exists but no track was restored: the track comes from the
            // intent extra and the playlist is fetched again from the manager.
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast8876_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        // Load ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set stream control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTint for a theme-derived contrast colour; onToolbarSwatchReady may replace
        // it later.
        applyTint(-1);
    }

    /**
     * Builds the context menu from playback and cache state. Without a cache service or a playlist
     * only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        AudioItem item;
        // The menu depends on whether the episode is remote and not yet cached.
        if (audioCache != null && playlist != null) {

            item = playlist.getItem(trackIndex);
            // Remote and uncached: download entries when allowed, cancel while queued or
            // downloading, stream unless already in a playback or download state, plus pause and
            // stop for this track.
            if (item != null && item.isRemote() && !audioCache.isCached(getCurrentFile())) {
                if (cacheEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only from a resting state; STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING and PAUSED suppress it.
                CacheItem.CacheState status = audioCache.getStatus(getCurrentFile());
                if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
                        && status != CacheItem.CacheState.PAUSED) {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // Pause needs active playback of this track; stop also accepts paused.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // Only play if not already playing this episode
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Only play if not already playing this episode
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    // Cached or local items get play unless this track is already playing, plus
                    // pause and stop when they apply.
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete appears for any cached file, whichever branch ran above.
            if (audioCache.isCached(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Item references are kept so updateMenuItems and onPrepareOptionsMenu can toggle them
        // without searching the menu again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is pinned with an icon when showShare is true and removed from the menu otherwise.
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The base class finishes building the menu with its own three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container that onCreate used.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses the existing screen for a new episode request.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replaces the stored intent so later getIntent calls, for example in onStart, see the
            // new extras.
            setIntent(intent);

            // The manager's playlist replaces the current one only when it is not null.
            Playlist tempPlayList = Podcast8876_PlaylistManager.getCurrentPlaylist();
            if (tempPlayList != null) {
                playlist = tempPlayList;
            }

            // Without a TRACK_INDEX extra, the shown episode stays the same.
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    /**
     * Handles toolbar actions: preferences, share, rewind, stop, download, cancel, delete and go
     * to the current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        int id = item.getItemId();
        switch (id) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Shares "listening to" text. With an item it is the title, an optional parenthesised
            // artist, album and date, then the URI. Otherwise it is the screen title.
            case R.id.share: {
                String mediaTitle = "";
                String station = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String headline = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        Date parsedDate;
                        // Example: title H with album B and an unparsable date gives "H (B) " plus
                        // the URI; with no artist, album or date it is just "H " plus the URI.
                        boolean haveArtist = (artist != null && artist.length() > 0);
                        boolean haveAlbum = (album != null && album.length() > 0);
                        boolean haveDate = (date != null && date.length() > 0);

                        // A date that cannot be parsed adds nothing, although the parentheses are
                        // still written.
                        if (haveArtist || haveAlbum || haveDate) {
                            String str = headline + " (";
                            if (haveArtist) {
                                str += artist;
                                if (haveAlbum) {
                                    str += ", " + album;
                                }
                                if (haveDate){
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        str += ", " +  DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                str += album;
                                if (haveDate){
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        str += ", " +  DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate){
                                parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    str += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            str += ")";
                            headline = str;
                        }

                        mediaTitle = headline + " " + audioItem.uri;
                    }
                    // Once a playlist exists, the shared text becomes mediaTitle even when the
                    // item was missing, in which case it is "".
                    station = mediaTitle;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, station));

                startActivity(shareIntent);
                return true;
            }

            // Same rewind as the context menu: the service goes to 0, the saved position of the
            // playlist's current item is cleared, and the bar resets only for the playing track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCache.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrent()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // Stop is sent only when the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev137436.app381280.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Same download path as the context menu: a direct call when bound, otherwise an
            // intent with autoplay off.
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app381280.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY", false);
                    startService(intent);

                }
                return true;

            // Works only while the cache service is bound.
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;

            // Deletes directly when bound, otherwise sends a DELETE intent with the URI to the
            // cache service.
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev137436.app381280.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current index; -1 means no track is current and a toast says
            // so.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets item visibility each time the menu is prepared. The go-to item needs a bound service,
     * the same playlist, and a current index that is valid and differs from the track shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean gotoEnabled = (playing && currentIndex != -1 && currentIndex != trackIndex);
                gotoTrackItem.setVisible(gotoEnabled);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // When cacheEnabled is false, the cache is unbound or there is no playlist, the three
        // cache entries are hidden.
        if (cacheEnabled && audioCache != null && playlist != null) {
            String file = getCurrentFile();
            boolean downloadable = false;

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                downloadable = item.isRemote() && !audioCache.isCached(file);
            }

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                // Cancel here covers both QUEUED and DOWNLOADING.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                // Delete needs a remote item that is already cached.
                deleteItem.setVisible(item != null && item.isRemote() && audioCache.isCached(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate, so the same episode is shown after recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, shows the track, reads the play mode, binds both services, registers the
     * receivers and syncs the seek bar. Binding completes later, so most syncing happens in the
     * two onServiceConnected callbacks.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Load the playlist from the activity's intent parameters
        if (playlist == null) {
            // Only fetched from the manager when no playlist is held yet.
            playlist = Podcast8876_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int track = -1;
            // A track already known, whether restored or shown before, wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                track = trackIndex;
                showTrack(track);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Read on every start, so a change made in preferences applies when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);


        // Bind the audio service
        if (!serviceBound && !serviceBinding) {
            // The audio service is only bound here with a START action, not started; playEpisode
            // starts it when playback begins.
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev137436.app381280.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app381280.extra.PLAYER_TYPE", Podcast8876.PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, the cache files are selected again directly, because onServiceConnected will not
        // run again.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev137436.app381280.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheBound && audioCache != null) {
	        audioCache.setActiveFile("audio_cache.dat");
	        audioCache.preloadCache("Podcast8876_cache.dat");
        }

        // Register AudioService broadcast receiver
        if (audioReceiver == null) {
            // The null-checked fields make sure each receiver is registered once; onStop
            // unregisters it and clears the field.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app381280.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app381280.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app381280.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app381280.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app381280.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
	    }
        // Register FileDownloader broadcast receiver
        if (downloadReceiver == null) {
            // The downloader filter also includes DOWNLOADED, which its receiver does not handle.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app381280.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app381280.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app381280.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app381280.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloadReceiver, intentFilter);
        }
    	// Register AudioCacheService broadcast receiver
	    if (cacheReceiver == null) {
            // Covers every action the cache receiver checks for.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app381280.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
	    }

        // Update seek bar
        updateSeekBar();

    }

    /**
     * Saves cache state, unbinds both services, unregisters receivers and drops view references,
     * so the next onStart sets everything up again from scratch.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Runs before the unbinding below, which sets audioCache to null.
        AudioCacheService.saveCache(this, audioCache);

        // Unbind audio service
        if (serviceBound) {
            // The flags are reset together with the reference so onStart binds again instead of
            // assuming a live connection.
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
            this.audioService = null;
        }

        // Same teardown for the cache connection.
        if (cacheBound) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBinding = false;
            this.audioCache = null;
        }

        // Unregister broadcast recievers
        if (audioReceiver != null) {
            // Each receiver field is cleared after unregistering so onStart registers a new one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clean up references
        statusText = null;
        // Cleared so the next updateSeekBar and status calls find the views again.
        seekBar = null;
    }

    /**
     * -1 means no swatch colour: the backgrounds stay as they are, but the tint is still applied
     * from textPrimary.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textPrimary) {
        if (color != -1) {
            toolbarColor = color;
            // The controls strip and episode header take the toolbar colour so the tinted icons
            // and texts sit on it.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // textPrimary goes straight into applyTint; a -1 there falls back to the theme-derived
        // contrast colour.
        applyTint(textPrimary);
    }

    /**
     * The base class calls this hook to set the episode layout, which includes the controls stub
     * that onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }


}
