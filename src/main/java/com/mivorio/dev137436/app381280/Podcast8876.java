package com.mivorio.dev137436.app381280;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

//----------------------------------------------------------------------------------------------------------------------------------------------
public class Podcast8876 extends MivorioActivity
	implements View.OnClickListener,
	EpisodeAdapter.OnEpisodeClickListener, EpisodeAdapter.OnEpisodeMenuClickListener {

	// Private constants
	//------------------------------------------------------------------------------------------------------------------------------------------
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	/**
	 * These two are the managed dialog ids handled by onCreateDialog and onPrepareDialog. Showing
	 * PROGRESS_DIALOG is what starts the metadata fetch, because onPrepareDialog launches the task
	 * for pendingTrackItem.
	 */
	private static final int PROGRESS_DIALOG		= 3;

	/**
	 * Request code for startActivityForResult on the system write-settings screen.
	 * onActivityResult reacts only to this code, so it must stay distinct from the permission
	 * codes below.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Permission request codes for the ringtone actions
	private static final int REQUEST_RINGTONE		= 1;
	/**
	 * Each code is stored in pendingRequestType and also passed as the requestPermissions request
	 * code. onRequestPermissionsResult and the already-granted path in requestStoragePermission
	 * map it back to a RingtoneManager type, for example REQUEST_ALARM (3) to TYPE_ALARM.
	 */
	private static final int REQUEST_NOTIFICATION	= 2;
	private static final int REQUEST_ALARM			= 3;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE			= 1;
	private static final int MENU_GROUP_NOTIFICATION		= 2;
	private static final int MENU_GROUP_ALARM				= 3;
	private static final int MENU_GROUP_SHARE				= 4;
	private static final int MENU_GROUP_TRACK_INFO			= 6;
	/**
	 * Items in every group are added with the clicked list position as their item id, so
	 * onContextItemSelected reads the action from getGroupId and the row from getItemId.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY	= 11;
	private static final int MENU_GROUP_DOWNLOAD			= 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD		= 13;
	private static final int MENU_GROUP_STREAM				= 14;
	private static final int MENU_GROUP_PLAY				= 15;
	private static final int MENU_GROUP_PAUSE				= 16;
	private static final int MENU_GROUP_STOP				= 17;
	private static final int MENU_GROUP_REWIND				= 18;
	private static final int MENU_GROUP_DELETE				= 19;

	// Value passed to the audio service as player type and as completion action
	static final int PLAYER_TYPE		= 2;
	/**
	 * Assigned to audioService.completionAction each time this screen hands a playlist to the
	 * service, and before its pause, stop and rewind commands. PLAYER_TYPE travels as an intent
	 * extra on play and start intents instead.
	 */
	static final int COMPLETION_ACTION	= 2;

	/**
	 * Set as the service's active cache file on every connect or restart. The LOADED broadcast
	 * handler restarts the sync task when the loaded file is this name or this screen's own cache
	 * file name.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";

	// Keys for shared preferences
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	// True if download cache option is available
	private static boolean downloadEnabled = true;

	// Private data
	//------------------------------------------------------------------------------------------------------------------------------------------
	private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

	// Services
	private AudioService			audioService;
	/**
	 * Set from the binder when the cache service connects, then cleared in onStop after unbinding.
	 * While it is null, the download and delete actions fall back to starting the cache service
	 * with an intent.
	 */
	private AudioCacheService	audioCacheService;

	/**
	 * Each receiver is created and registered with the local broadcast manager in onStart only
	 * when its field is null. onStop unregisters it and nulls the field, so null means not
	 * registered.
	 */
	private AudioServiceReceiver		audioServiceReceiver;
	private AudioCacheServiceReceiver	audioCacheServiceReceiver;
	private SetRingtoneReceiver		setRingtoneReceiver;
	private PlaylistManagerReceiver	playlistManagerReceiver;

	/**
	 * Obtained in onCreate; it must exist before onStart registers the receivers and before onStop
	 * unregisters them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Services status flags
	private boolean	audioServiceBound			= false; // True if AudioService is bound
	/**
	 * Blocks a second bindService while a bind is pending. playTrack and onStart set it; it stays
	 * true after the connection arrives and is only reset in onStop together with
	 * audioServiceBound.
	 */
	private boolean	audioServiceStarting		= false; // True if AudioService is starting up
	private boolean	audioCacheServiceBound;				// True if AudioCacheService is bound
	/**
	 * Both cache flags follow the same pattern as the audio flags. onStart starts and binds only
	 * when neither is set, and onStop clears both after unbinding.
	 */
	private boolean	audioCacheServiceStarting;			// True if AudioCacheService is starting up

	// List
	protected RecyclerView 				recyclerView;
	/**
	 * The layout manager is kept in a field so saveScrollAndPlayerState can read the first fully
	 * visible row and restoreScrollPosition can scroll back to it.
	 */
	protected LinearLayoutManager 		layoutManager;

	// Current track info
	private Playlist		playlist;

	// Track info dialog
	private View trackInfoView;
	/**
	 * The trackInfo fields are filled by onTrackInfoReady, restored from the saved Bundle in
	 * onCreate, read by onPrepareDialog to fill the info views, and written back in
	 * onSaveInstanceState. This lets the dialog's content survive recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Captured from the dialog's scroll view in onSaveInstanceState and applied through a posted
	 * scrollTo in onPrepareDialog. onTrackInfoReady resets it to 0 for each new result.
	 */
	int trackInfoScrollY;

	// Get track info by background task
	AudioItem				pendingTrackItem;
	/**
	 * The running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it,
	 * and onTrackInfoReady clears it once a result arrives.
	 */
	MetadataTask			metadataTask;
	/**
	 * Compared against a live stream's uri by isNewHtml. When they are equal, no fetch is started
	 * and empty metadata is shown instead. The value is saved and restored under the
	 * "LastBad7Html" key.
	 */
	volatile String			lastBadHtml;

	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise. A null
	 * value makes showRefreshAction defer the spinner through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	private boolean	playlistExpandable;		// True if playlist can be refreshed
	private boolean	autoPlayFirstTrack;		// True if the first track should start playing once the list is ready
	private boolean	retainingInstance;		// True if activity is being retained
	/**
	 * Set when the refresh spinner is requested before the options menu exists.
	 * onCreateOptionsMenu then calls showRefreshAction. It is saved across recreation along with
	 * needRefreshAction.
	 */
	private boolean startProgressWhenReady;	// True if refresh action should display progress
	private boolean needRefreshAction;		// True if refresh action should be shown

	/**
	 * Saved in instance state. In onCreate a true value makes the playlist load use a maximum age
	 * of 0 instead of one day, and onPrepareDialog fills the info views only while it is true.
	 */
	boolean 	showingTrackInfo;			// True while the track info dialog is showing

	private CacheManager pendingMetadataTask;

	/**
	 * Only the most recently started sync task is held here, and that is the one onStop cancels.
	 */
	private CacheSyncTask cacheSyncTask;

	// Playback progress bar
	private SeekBar		seekBar;
	private TextView		timeCurrentView;
	/**
	 * Both views are looked up lazily by setTimeCurrentText and showStatusText. playTrack and
	 * onStop null trackTitleView, so the next status update looks it up again.
	 */
	private TextView		trackTitleView;

	private int				toolbarColor;
	/**
	 * The last status text shown. It is saved in instance state and shown again in onCreate.
	 */
	private String			statusText;

	/**
	 * -1 means not yet looked up. onCreate fills it from AppInfo, and the share actions use it to
	 * name the app in the fallback message.
	 */
	int appNameId = -1;

	// Permission requests
	private int pendingRequestType = -1;
	/**
	 * -1 in both fields means no ringtone request is waiting. They are set before any permission
	 * prompt and cleared when the request completes, is declined, or is carried out at once.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart; STREAM is only the value before the first
	 * start.
	 */
	private PlayMode		playMode	= PlayMode.STREAM;

	// Toast messages
	private Toast toast = null;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	// Context menu options
	private boolean ringtoneEnabled = false;
	/**
	 * With ringtoneEnabled above, these flags gate actions. The ringtone, notification and alarm
	 * handlers in onContextItemSelected act only when their flag is true, the share context item
	 * needs shareEnabled, and the toolbar share icon needs shareActionEnabled. Each flag starts
	 * false.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareActionEnabled = false;

	// Blinking state of the elapsed time view
	private boolean timeVisible = false;

	/**
	 * Created with the activity on the main thread. It posts onTrackInfoReady's UI work and dialog
	 * removal there when the request comes from a metadata callback or from inside
	 * onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	// Rotation
	private int	rotation		= -1;
	// Autoplay settings
	private int autoPlayTrack	= -1;

	/**
	 * Handles three cases when the service connects. If the service has no playlist, it is given
	 * ours. If it holds the same playlist, we adopt the service's instance so indexes and playback
	 * state agree. If it holds a different playlist, the service is left alone. In every case this
	 * then starts a cache sync and performs any pending auto play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Save service reference
			LocalBinder binder = (LocalBinder) service;
			// The service object comes from the binder's stored reference; it is checked for null
			// below before any playlist work.
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;
			updatePlayerControls();

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service playlist counts the same as none; for example, a service
				// holding zero items receives this screen's playlist.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// Set playlist
					audioService.setPlaylist(playlist);

					// Set stop action
					audioService.completionAction = COMPLETION_ACTION;

					// Keep playing in background even if activity finishes
					audioService.setKeepPlaying(keepPlayingInBackground());
				} else if (playlist.isSameAs(currentPlaylist)) {
					// Replace original playlist object with new instance from service
					playlist = currentPlaylist;

					// Set stop action
					audioService.completionAction = COMPLETION_ACTION;

					// Keep playing in background even if activity finishes
					audioService.setKeepPlaying(keepPlayingInBackground());
					keepPlayingInBackground();

					// Set current playlist
					EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
					// The adapter switches to the service's instance so its rows reflect the
					// service's current index and state, not the copy this screen loaded.
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				keepPlayingInBackground();

				// Start cache sync task
				startCacheSyncTask();

				// Check for auto play
				if (autoPlayTrack >= 0) {
					// An explicit index from the launching intent takes priority over
					// autoPlayFirstTrack. Both are cleared afterwards, so a later reconnect does
					// not start playback again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}

			// The options menu is rebuilt so onPrepareOptionsMenu can show or hide the
			// go-to-current-track item now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here; the audioService reference stays until
			// onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Binds the cache service, points it at its cache files, attaches it to the list adapter, and
	 * starts a cache sync. On an unexpected disconnect the adapter and flags are cleared.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// Because we have bound to an explicit service that is running in our own process, we can cast
			// its IBinder to a concrete class and directly access it.
			LocalBinder binder = (LocalBinder) rawBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheServiceBound = true;

			// Selects the shared cache file, then preloads this screen's own cache file. onStart
			// repeats the same pair when the service is already bound.
			audioCacheService.setActiveFile(CACHE_FILE_NAME);
			audioCacheService.preloadCache("Podcast8876_cache.dat");
			keepPlayingInBackground();

			// When the service is playing this playlist, it is told to keep playing after the
			// screen goes away.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setKeepPlaying(true);
			}

			// The adapter is given the cache service so rows can show download state and saved
			// positions.
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheManager(audioCacheService);
			}

			// Start cache refresh task
			startCacheSyncTask();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheServiceBound = false;
			// The adapter's cache manager is cleared below so rows stop querying a service that
			// has gone away.
			pendingMetadataTask = null;
			keepPlayingInBackground();

			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheManager(null);
			}
		}
	};

	// Toggles the visibility of the elapsed time view
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the visibility. timeVisible starts false, so the first run hides the
			// time, the second shows it, and so on.
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs on the main thread through seekBar.postDelayed. It re-posts itself every 1000
			// ms only while the service reports playing, so the loop stops by itself when playback
			// pauses or stops.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position. The bar still receives -1, and the
					// text shows "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(formatPosition(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					// Posting on the seek bar ties the loop to that view; a bar cleared in onStop
					// gets no new posts from here.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast8876.this.progressUpdater, 1000L);
					}
					return;
				}
				updatePlayerControls();
			}
		}
	};

	/**
	 * Wraps newPlayIntent in a service PendingIntent. PendingIntent matching ignores extras, so
	 * callers pass a fresh IdGenerator id as requestCode to keep intents for different tracks from
	 * replacing each other.
	 */
	static PendingIntent newPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle,
										  int requestCode) {
		return PendingIntent.getService(context, requestCode, newPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	/**
	 * Builds the PLAY intent for the audio service. It carries the track index, player type,
	 * playlist id when known, the manager's key prefix, an optional title, and a nested
	 * PendingIntent that starts the playlist manager's load of the saved playlist file.
	 */
	private static Intent newPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("com.mivorio.dev137436.app381280.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.PLAYER_TYPE", PLAYER_TYPE);

		// Check for existing playlist
		if (playlist != null) {
			// With no playlist, the id extra is simply left out; the track index and the load
			// intent are still sent.
			intent.putExtra("com.mivorio.dev137436.app381280.extra.PLAYLIST_ID", playlist.id);
		}

		// Set playlist manager key prefix
		intent.putExtra("com.mivorio.dev137436.app381280.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast8876_PlaylistManager.getKeyPrefix());

		// Check for title
		if (trackTitle != null && !trackTitle.isEmpty()) {
			// A null or empty title leaves the extra unset rather than sending an empty string.
			intent.putExtra("com.mivorio.dev137436.app381280.extra.TITLE", trackTitle);
		}

		// Set playlist file name and playlist loaded callback intent
		Intent loadIntent = Podcast8876_PlaylistManager
				.newLoadIntent(context, "Podcast8876_playlist.json");
		// Each call takes a new IdGenerator id, so the nested load PendingIntent is not merged
		// with one created for an earlier play intent.
		intent.putExtra("com.mivorio.dev137436.app381280.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

		return intent;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast8876_activity_title);
	}

	/**
	 * Applies the mode to the bound service and to the playlist field, then persists its enum name
	 * under KEY_REPEAT_MODE in a named private preferences file. When a non-empty description is
	 * given, it is shown in a toast; menu callers pass null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
		// If not null, set audio service repeat mode to selected mode
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// If not null, set current playlist's repeat mode to selected mode
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save selected repeat mode in shared preferences key
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev137436.app381280.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				// commit writes to disk synchronously on the calling thread.
				editor.commit();
			}
		}

		// If description provided, display toast indicating that selected mode is active
		if (description != null && description.length() > 0) {
			// One toast is created lazily and reused, so quick repeated taps replace its text
			// instead of queueing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(description);
			toast.show();
		}
	}

	private static boolean updatePlayerControls() {
		return false;
	}

	private static boolean updateNowPlayingText() {
		return false;
	}

	private static boolean updateModeIndicators() {
		return false;
	}

	/**
	 * Always returns true. Where the result is passed to setKeepPlaying, the service is told to
	 * continue after this screen goes away.
	 */
	private static boolean keepPlayingInBackground() {
		return true;
	}

	/**
	 * Returns OFF without reading preferences, so playlists arriving through
	 * PlaylistManagerReceiver start with repeat off.
	 */
	private static Playlist.RepeatMode getSavedRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Passes the position to TimeFormatter.formatMillis, so the service position is treated as
	 * milliseconds.
	 */
	private static String formatPosition(int position) {
		return TimeFormatter.formatMillis(position);
	}

	// True if the cached content file exists
	private boolean fileExists(String fileName) {
		// Returns false with no cache service or with a null or empty name. Otherwise the name is
		// resolved through getCacheFilePath and checked on disk. CacheSyncTask calls this from its
		// background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * The view is looked up on first use and kept, so later calls skip findViewById unless the
	 * field has been cleared.
	 */
	private void setTimeCurrentText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Each call creates and executes a new task. Callers are both connection callbacks and the
	 * LOADED broadcast, so the field may be replaced while an earlier task is still running.
	 */
	private void startCacheSyncTask() {
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.execute();
	}

	/**
	 * Hands newPlaylist to the service while keeping playback on the track the service is already
	 * on. When the service's list is a different version of the same playlist, the playing track's
	 * index is carried over. The service's state is always copied onto the new list before it is
	 * installed.
	 */
	private void expandAndSetPlaylist(Playlist newPlaylist) {
		// Check audio service
		if ((audioService != null) && (newPlaylist != null)) {
			// Check for current audio service playlist
			Playlist currentPlaylist = audioService.getPlaylist();
			// With no current service playlist, none of the index remapping applies and the new
			// list is installed as is.
			if (currentPlaylist != null) {
				Playlist.compareByContent();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Check for playlist item that matches playing track
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The old index is trusted only if its item is still the one the service is
					// playing. Otherwise the playing item is searched in the new list, first by
					// item and then by uri. For example, if the service is on index 3 but that
					// item moved to 5 in the refreshed list, the lookup yields 5.
					if (currentIndex == -1 || currentPlaylist.getItem(currentIndex) == null || !currentPlaylist.getItem(currentIndex).isSameAs(audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// If old playlist index is valid, set new playlist index
					if (newPlaylist.isValidIndex(currentIndex)) {
						// An index of -1, or one isValidIndex rejects, leaves the new playlist's
						// own current index unchanged.
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Get old playlist state
				newPlaylist.playbackState = audioService.getState();
			}

			// Set audio service playlist and stop action
			audioService.setPlaylist(newPlaylist);
			audioService.completionAction = COMPLETION_ACTION;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is the age
	 * limit onCreate and onRestart pass: one day normally, or 0 while track info is showing or
	 * pending. PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers and expands the
	 * playlist on NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.action.LOAD",
				null, this, Podcast8876_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev137436.app381280.PlaylistManager.extra.FILENAME",
				"Podcast8876_playlist.json");
		loadIntent.putExtra("com.mivorio.dev137436.app381280.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Can be called from a metadata task callback. The task fields are cleared at once so a new
	 * request can start, while all dialog and view work is posted to the main-thread handler.
	 */
	private void onTrackInfoReady(final AudioItem item, final StreamMetadata info) {
		metadataTask = null;
		pendingTrackItem = null;

		// The info fields are filled before showDialog, because onPrepareDialog reads them when it
		// binds the views.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove progress dialog
					removeDialog(PROGRESS_DIALOG);

					String title = "";
					String albumName = "";
					String artistName = "";
					String yearName = "";
					String shoutcastName = "";
					// empty() is compared by reference. A result equal to it, or null, gets only
					// the item title and no stats block.
					if (info != null && info != StreamMetadata.empty()) {
						String lineFeed = System.getProperty("line.separator");
						// When the stream reports a song, the title is the item title, a blank
						// line, then the song. For example, "Morning Show" and "Track A" give
						// "Morning Show", two line separators, "Track A".
						if (info.getSongTitle().length() > 0) {
							title = item.title + lineFeed +
									lineFeed + info.getSongTitle();
						} else {
							title = item.title;
						}

						int shoutcastCurrentListeners = info.currentListeners;
						int shoutcastPeakListeners = info.peakListeners;
						int shoutcastMaximumListeners = info.maxListeners;
						int shoutcastUniqueListeners = info.uniqueListeners;
						int shoutcastBitrate = info.bitrate;
						int shoutcastStatus = info.status;

						StringBuilder shoutcastBuilder = new StringBuilder();

						// Status 0 maps to the offline string and any other value to online.
						String statusText = getString((shoutcastStatus != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcastBuilder.append(statusText).
								append(lineFeed);

						// The current-listeners string takes two arguments, current and unique
						// listeners; the peak, max and bitrate lines take one each.
						String currentListenersText = getString(R.string.metadata_current_listeners,
								shoutcastCurrentListeners, shoutcastUniqueListeners);
						shoutcastBuilder.append(currentListenersText).
								append(lineFeed);

						String peakListenersText = getString(R.string.metadata_peak_listeners,
								shoutcastPeakListeners);
						shoutcastBuilder.append(peakListenersText).
								append(lineFeed);

						String maxListenersText = getString(R.string.metadata_max_listeners,
								shoutcastMaximumListeners);
						shoutcastBuilder.append(maxListenersText).
								append(lineFeed);

						String bitrateText = getString(R.string.metadata_bitrate, shoutcastBitrate);
						// The bitrate is the last line, so it gets no trailing separator.
						shoutcastBuilder.append(bitrateText);

						shoutcastName = shoutcastBuilder.toString();
					} else {
						title = item.title;
						shoutcastName = "";
					}

					// Album, artist and year are always empty here, so onPrepareDialog hides those
					// three sections.
					trackInfoTitle = title;
					trackInfoAlbum = albumName;
					trackInfoArtist = artistName;
					trackInfoYear = yearName;
					trackInfoShoutcast = shoutcastName;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Display track info message
					showingTrackInfo = true;
					// Setting showingTrackInfo before showDialog matters, because onPrepareDialog
					// fills the views only while the flag is true.
					showDialog(SHOW_TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml. A null uri returns false, which
	 * sends onPrepareDialog straight to empty metadata.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Writes the first fully visible row, and when a playlist exists, its state name and current
	 * index, to this activity's preferences. onPause and the refresh action call it;
	 * restoreScrollPosition reads "listIndex" back.
	 */
	private void saveScrollAndPlayerState() {
		if (layoutManager != null) {
			// Save top item index
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, such as in an empty list, and
			// is stored as 0.
			if (topIndex == RecyclerView.NO_POSITION) {
				topIndex = 0;
			}

			// Save index of top visible item in app preferences
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);

					// Save player state
					if (playlist != null) {
						String playerState = playlist.playbackState.name();
						editor.putString("playerState", playerState);
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the playlist index first, then plays only if the adapter has an item at that index and
	 * the service is bound. The service receives the playlist and a PLAY intent with the index,
	 * plus a resume position when the cache has one. Without a service, only the index changes.
	 */
	private void playTrack(int index) {
		// Set playlist index
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get selected item
		AudioItem selectedItem = null;
		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			selectedItem = adapter.getItem(index);
		}

		// Both must be present; otherwise the method returns after updating the index, and nothing
		// is started or bound.
		if (selectedItem != null && audioService != null) {
			// Set playlist and stop action
			audioService.setPlaylist(playlist);
			audioService.completionAction = COMPLETION_ACTION;

			// Keep playing in background even if activity finishes
			audioService.setKeepPlaying(true);

			// Prepare and play selected item
			Intent newIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			newIntent.putExtra("com.mivorio.dev137436.app381280.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// Check for resume position
				int currentPos = audioCacheService.getProgress(selectedItem.uri);
				// A negative progress means no saved position, so no SEEK_TO extra is sent. A
				// saved 0 is still sent.
				if (currentPos >= 0) {
					newIntent.putExtra("com.mivorio.dev137436.app381280.extra.SEEK_TO", currentPos);
				}
			}
			startService(newIntent);

			// Cleared so the next status update looks up the title view again.
			trackTitleView = null;
			// When the service is not bound yet, the same play intent is used to bind.
			// onServiceConnected then runs the connect logic once the service is up.
			if (!audioServiceBound) {
				audioServiceStarting = true;	// Starting
				bindService(newIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Returns true when no TelephonyManager is available. Only a device that reports
	 * PHONE_TYPE_NONE counts as having no phone.
	 */
	private boolean hasTelephony() {
		// Get reference to telephone manager
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// For example, a tablet that reports PHONE_TYPE_NONE returns false here, and setRingtone
		// then refuses the ringtone type.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only the fully mounted state passes; read-only or removed storage counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// On API 23 and later, the system write-settings grant is required; earlier versions need
		// no grant and return true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * If the menu already has the refresh item, its action view is expanded at once. Otherwise the
	 * request is remembered and onCreateOptionsMenu repeats it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any deferred request, so a menu built later does not show the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * The SAVE intent names only the file. The playlist itself is passed through the manager's
	 * static current playlist, which is set just before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.action.SAVE",
				null, this, Podcast8876_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev137436.app381280.PlaylistManager.extra.FILENAME",
				"Podcast8876_playlist.json");
		// This must come before startService; otherwise the manager could run with whatever
		// playlist was set last.
		Podcast8876_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Creates the adapter the first time and updates it afterwards, restores the scroll position,
	 * then handles a pending auto play. When playlist or service is still null, the auto-play
	 * flags are kept so onServiceConnected can use them.
	 */
	private void redrawList() {
		if (recyclerView == null) {
			return;
		}

		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		// A new adapter receives the cache service as it stands, possibly null; the cache
		// connection callback attaches it later.
		if (adapter == null) {
			adapter = new EpisodeAdapter(this, this, this, playlist, audioCacheService);
			recyclerView.setAdapter(adapter);
		} else {
			adapter.setPlaylist(playlist);
			if (audioCacheService != null) {
				adapter.setCacheManager(audioCacheService);
			}
		}

		// Restore scroll position
		restoreScrollPosition();

		// Auto play runs only when the service is stopped, or paused on a different playlist. The
		// condition groups as isStopped() || (isPaused() && !isCurrentList).
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				// For example, a service paused on this same playlist fails both parts, so nothing
				// plays. The request is still cleared below.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
					playTrack(autoPlayTrack);
				}
				// The index request is cleared whether or not it played, so a later redraw does
				// not start it.
				autoPlayTrack = -1;
			} else if (autoPlayFirstTrack) {
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
					playTrack(0);
				}
			} else {
				// With no pending auto play, the method returns early, and autoPlayFirstTrack
				// keeps its value.
				return;
			}

			autoPlayFirstTrack = false;
		}
	}

	/**
	 * One listener serves both buttons, so callers switch on which. Dismissing with back or a
	 * touch outside goes to onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
										   DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message).
				setPositiveButton(android.R.string.ok, onClickListener).
				setNegativeButton(android.R.string.cancel, onClickListener).
						setOnCancelListener(onCancelListener);
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/**
	 * Validates storage, playlist, index and item type, refuses the ringtone type on devices
	 * without telephony, then starts SetRingtoneService with the item, the playlist folder and the
	 * type. Each failed check shows a long toast and starts nothing.
	 */
	private void setRingtone(final int index, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					// Check for stream
					if (audioItem.type.isLiveStream()) {
						// Live streams cannot be used; the message names the requested type
						// through getRingtoneTypeName.
						String message =
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// Check for phone availability
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
								// Only the ringtone type is refused without telephony;
								// notification and alarm sounds continue.
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
						} else {
							// Create and use service to set the ringtone
							Intent getRingtoneFileIntent = new Intent(this,
									SetRingtoneService.class);
							// The audio item is passed in the intent along with the playlist
							// folder, which the service needs to locate the file.
							getRingtoneFileIntent.putExtra("com.mivorio.dev137436.app381280.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							getRingtoneFileIntent.putExtra("com.mivorio.dev137436.app381280.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							getRingtoneFileIntent.putExtra("com.mivorio.dev137436.app381280.SetRingtoneService.RINGTONE_TYPE",
									type);
							this.startService(getRingtoneFileIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Display message about lack of external storage
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; callers in this class pass
	 * only these three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				// Any other type throws instead of returning a string.
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(resId);
	}

	/**
	 * True only when both objects exist and the service's playlist is the same list as this
	 * screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Prefers the playlist's own order, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.PlayOrder getPlayOrderMode() {
		Playlist.PlayOrder playOrderMode;

		if (playlist != null) {
			playOrderMode = playlist.playOrder;
		} else if (audioService != null) {
			playOrderMode = audioService.getPlayOrder();
		} else {
			playOrderMode = Playlist.PlayOrder.SEQUENTIAL;
		}
		return playOrderMode;
	}

	/**
	 * Scrolls to the saved "listIndex", defaulting to 0 when nothing has been saved yet.
	 */
	private void restoreScrollPosition() {
		// Restore saved position of top list item
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Retrieve index of saved item
			int topItemIndex = sharedPreferences.getInt("listIndex", 0);

			// Scroll to saved index
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topItemIndex);
			}
		}
	}

	/**
	 * The text is stored first so it can be saved and shown again after recreation, even if the
	 * view is not found now.
	 */
	private void showStatusText(String text) {
		statusText = text;
		// Display status message
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Records the request, then runs it immediately when storage permission is already held.
	 * Otherwise it either shows a rationale dialog that leads to the system prompt, or prompts
	 * directly. The prompt's answer comes to onRequestPermissionsResult with requestType as its
	 * code.
	 */
	private void requestStoragePermission(int requestType, int selectedItemIndex) {
		// Save request type and selected item index
		pendingRequestType = requestType;
		pendingItemIndex = selectedItemIndex;

		// Check and request storage permission if not yet granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Android asks for a rationale after an earlier denial; the system prompt is then
			// deferred until the user accepts the dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block this thread waiting
				// for the user's response! After the user sees the explanation, try again to request
				// the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestType holds the requestType just stored, so
										// the prompt uses the same code as the direct path.
										ActivityCompat.requestPermissions(Podcast8876.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;

									default:
										// Any other button clears the pending request, so no later
										// result acts on it.
										pendingRequestType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission has already been granted
			// Carry out pending action
			switch (requestType) {
				// Permission already held: the code maps directly to a RingtoneManager type and
				// runs at once. The pending fields are then cleared, because no prompt result will
				// arrive.
				case REQUEST_RINGTONE:
					setRingtone(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION:
					setRingtone(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM:
					setRingtone(selectedItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear saved context menu parameters
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Shows a confirmation that leads to the system write-settings screen for this app. The return
	 * comes to onActivityResult with REQUEST_WRITE_SETTINGS, which checks the grant again and
	 * continues with requestStoragePermission for the stored request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int selectedItemIndex) {
		// Save request type and selected item index
		pendingRequestType = requestType;
		pendingItemIndex = selectedItemIndex;

		// Display confirmation dialog
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen for this single permission; it cannot be
								// requested through requestPermissions.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: scheme points the settings screen at this app's own
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev137436.app381280"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Builds the event name by lowercasing and adding a suffix: "Podcast" becomes "podcast" and
	 * then "podcast_event".
	 */
	private static String logPodcastEvent() {
		String eventName = "Podcast";
		eventName = eventName.toLowerCase() + "_event";

		return eventName;
	}

	/**
	 * Builds "title (track, disc, date) uri" from the item, placing the parenthesised part only
	 * when at least one of track, disc or year is non-empty. Without a title, it uses only the
	 * uri. The result is then wrapped in the listening_to format string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text = "";

		if (audioItem != null) {
			// Read track data
			String trackTitle = audioItem.title;
			String track = audioItem.track;
			String disc = audioItem.disc;
			String year = audioItem.year;
			// Get optional metadata
			boolean haveTrack =
					track != null && track.length() > 0;
			boolean haveDisc =
					disc != null && disc.length() > 0;
			boolean haveYear =
					year != null && year.length() > 0;

			// Display track title
			if (trackTitle != null && trackTitle.length() > 0) {
				// Title present - begin with title
				text += trackTitle;
				// Check for metadata
				if (haveTrack || haveDisc || haveYear) {
					// Parts inside the parentheses are joined with ", ". For example, track "4"
					// with no disc but a year gives "Ep 1 (4, <date>) <uri>".
					text += " (";
					if (haveTrack) {
						text += track;
						if (haveDisc) {
							text += ", " + disc;
						}
						if (haveYear) {
							// The year text goes through DateParser and is shown as an abbreviated
							// date, not as the raw string.
							Date date = DateParser.parse(year);
							text += ", " + DateUtils.
									formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveDisc) {
						text += disc;
						if (haveYear) {
							Date date = DateParser.parse(year);
							text += ", " + DateUtils.
									formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						Date date = DateParser.parse(year);
						text += DateUtils.
								formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
					}
					text += ")";
				}
				// Add file name
				text += " "+audioItem.uri;
			} else {
				// No title present - use file names
				String fileName = audioItem.uri;
				// With no title and an empty or null uri, the inner text stays empty and only the
				// format string remains.
				if (fileName != null && fileName.length() > 0) {
					text += audioItem.uri;
				}
			}
		}

		// The format string is always applied, including to an empty inner text.
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Opens the episode screen for the tapped row. Negative indexes are ignored.
	 */
	@Override
	public final void onEpisodeClick(int clickIndex) {
		// Check pending playlist index
		if (clickIndex < 0) {
			return;
		}

		// CLEAR_TOP reuses an existing episode screen in the task instead of stacking another one.
		Intent editIntent = new Intent(this, Podcast8876_Episode.class);
		editIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		editIntent.putExtra("TRACK_INDEX", clickIndex);

		// Start intent with optional ad
		Podcast8876_PlaylistManager.setCurrentPlaylist(playlist);

		// The intent carries only the index, so the playlist itself goes through the manager's
		// static current playlist. The launch goes through AdLoader wrapped in a
		// StartActivityAction.
		AdLoader.launch(this, new StartActivityAction(this, editIntent));
	}

	/**
	 * Builds the row's context menu from the item's cache and playback state. Without a cache
	 * service, only the share option can appear. Remote items not yet cached get download, cancel,
	 * stream, pause, stop and rewind choices; local or cached items get play, pause, stop, rewind
	 * and delete.
	 */
	@Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, int clickIndex) {
		// Check for valid playlist index
		if (playlist != null && playlist.isValidIndex(clickIndex)) {
			// The header falls back to a generic title when the index is valid but returns no
			// item.
			AudioItem item = playlist.getItem(clickIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Every download, play and delete option depends on the cache service, so without it
			// only share can appear.
			if (audioCacheService != null) {
				// Remote, not a local file, and not cached: the streaming and download branch.
				// Anything else, including a null item, takes the playback branch below.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
					// If download option is enabled and item isn't already downloaded, display download
					// option
					if (downloadEnabled) {
						String uri = item.uri;
						boolean canDownload = false;
						if (audioCacheService != null) {
							CacheItem.CacheState state = audioCacheService.getStatus(uri);
							// Download is offered only when the state is none of QUEUED,
							// DOWNLOADING, DOWNLOADED or PLAYING. For example, NONE or STOPPED
							// allow it, and STREAMING allows download but not download-and-play.
							canDownload = (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING) ||
									(state == CacheItem.CacheState.DOWNLOADED) || (state == CacheItem.CacheState.PLAYING);
							canDownload = !canDownload;
						}
						if (canDownload) {
							CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
							if (cacheState != CacheItem.CacheState.STREAMING) {
								// Display download and play option
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, clickIndex, Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}
							// Display download option
							menu.add(MENU_GROUP_DOWNLOAD, clickIndex, Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}

					// Check if item has an active download
					String uri = item.uri;
					// Cancel appears only while the entry is actually DOWNLOADING, not while it is
					// just QUEUED.
					boolean hasPendingDownload = false;
					if (audioCacheService != null) {
						CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
						hasPendingDownload = (cacheState == CacheItem.CacheState.DOWNLOADING);
					}
					if (hasPendingDownload) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, clickIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					// Display stream option
					String streamUri = item.uri;
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getStatus(streamUri);
						// Stream is hidden while the item is already streaming, downloading,
						// downloaded or playing.
						canStream = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) &&
								(state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
					}
					if (canStream) {
						menu.add(MENU_GROUP_STREAM, clickIndex, Menu.NONE, R.string.audio_context_menu_stream);
					}

					boolean isActive = false;
					// Check if the selected item is playing or paused
					boolean isCurrentList = false;
					if (audioService != null) {
						isCurrentList = playlist.isSameAs(audioService.getPlaylist());
					}
					// A row is active only when the service holds this playlist and the row is its
					// current index.
					if (isCurrentList && playlist.isCurrentIndex(clickIndex)) {
						isActive = true;
					}

					// If currently playing, display pause option
					if (isActive && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE, clickIndex, Menu.NONE, R.string.audio_context_menu_pause);
					}

					// Stop appears while the active row is playing or paused, and rewind only once
					// it has moved past 0. For an inactive row, rewind appears when the cache
					// holds a saved position above 0.
					if (isActive && (audioService.isPlaying() || (audioService.isPaused()))) {
						// If currently playing or paused, display stop option
						menu.add(MENU_GROUP_STOP, clickIndex, Menu.NONE, R.string.audio_context_menu_stop);

						// Check for playback position
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, clickIndex, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						// Saved position found - display rewind option
						menu.add(MENU_GROUP_REWIND, clickIndex, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				} else {
					// The local or cached branch reads the state from playlist.playbackState, not
					// from the service, when deciding play and pause.
					boolean isActive = false;
					// Check if the selected item is playing or paused
					boolean isCurrentList = false;
					if (audioService != null) {
						isCurrentList = playlist.isSameAs(audioService.getPlaylist());
					}
					if (isCurrentList && playlist.isCurrentIndex(clickIndex)) {
						isActive = true;
					}
					AudioService.PlaybackState playState = playlist.playbackState;

					// If not currently playing, display play option
					if (!isActive || (playState != AudioService.PlaybackState.Playing)) {
						menu.add(MENU_GROUP_PLAY, clickIndex, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (isActive) {
						// Pause is also shown while Preparing, so a track that is still loading
						// can be paused.
						if ((playState == AudioService.PlaybackState.Playing) ||
								(playState == AudioService.PlaybackState.Preparing)) {
							menu.add(MENU_GROUP_PAUSE, clickIndex, Menu.NONE, R.string.audio_context_menu_pause);
						}

						// If not stopped, display stop option
						if (playState != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP, clickIndex, Menu.NONE, R.string.audio_context_menu_stop);
						}

						// Check for playback position
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, clickIndex, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else {
						// Check for position saved in cache
						if (audioCacheService.getProgress(item.uri) > 0) {
							// Saved position found - display rewind option
							menu.add(MENU_GROUP_REWIND, clickIndex, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					}

					// Check if item is cached
					if (item != null && audioCacheService.isCached(item.uri)) {
						// Display delete cache option
						menu.add(MENU_GROUP_DELETE, clickIndex, Menu.NONE,
								R.string.audio_context_menu_delete);
					}
				}
			}

			// If enabled, display share link option
			if (shareEnabled) {
				// Share is added for any valid row, independent of the cache service.
				menu.add(MENU_GROUP_SHARE, clickIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the list row and the group id the action. An id of -1 or an unknown
	 * group goes to the base class; every handled group returns true, even when its checks stop it
	 * from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get selected playlist item
		int selectedItemPosition = item.getItemId();

		if (selectedItemPosition != -1) {
			// Check selected menu item id
			switch (item.getGroupId()) {
				case MENU_GROUP_TRACK_INFO: {
					// Show track info
					if (playlist != null) {
						// Showing the progress dialog starts the work: onPrepareDialog reads
						// pendingTrackItem and launches the matching metadata task.
						AudioItem tmpTrackItem = playlist.getItem(selectedItemPosition);
						if (tmpTrackItem != null) {
							pendingTrackItem = tmpTrackItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				}

				case MENU_GROUP_RINGTONE: {
					// Set ringtone request
					if (ringtoneEnabled) {
						// Without the write-settings grant, the flow first visits the settings
						// screen. onActivityResult then continues with the storage permission,
						// using the same pending request.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_RINGTONE, selectedItemPosition);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE, selectedItemPosition);
						}
					}
					break;
				}

				case MENU_GROUP_NOTIFICATION: {
					// Set notification sound request
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_NOTIFICATION, selectedItemPosition);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION, selectedItemPosition);
						}
					}
					break;
				}

				case MENU_GROUP_ALARM: {
					// Set alarm sound request
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_ALARM, selectedItemPosition);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM, selectedItemPosition);
						}
					}
					break;
				}

				case MENU_GROUP_SHARE: {
					// Display share link option
					if (shareEnabled) {
						Intent intent = null;
						String message = null;

						if (playlist != null) {
							// Get selected item
							AudioItem selectedItem = playlist.getItem(selectedItemPosition);

							// Check selected item
							if (selectedItem != null) {
								// The share text is the track line built by buildListeningText,
								// sent as plain text through ACTION_SEND.
								message = buildListeningText(selectedItem);

								// Default message if unable to build desired message
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameId));
								}

								// The chooser target is any app that accepts text/plain; nothing
								// is started when no item was found.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");

								// Add body text
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}

						// Start intent with required data
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				case MENU_GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						// Get selected track info
						AudioItem audioItem = playlist.getItem(selectedItemPosition);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Queue download with auto-play
							int requestCode = IdGenerator.nextId();
							PendingIntent playIntent = newPlayPendingIntent(this, playlist, selectedItemPosition,
									audioItem.title, requestCode);
							if (playIntent != null) {
								if (audioCacheService != null) {
									// When the cache service is bound, the call goes to it
									// directly. Otherwise a DOWNLOAD intent carrying the source
									// uri, the autoplay flag and the play PendingIntent starts the
									// service.
									audioCacheService.downloadWithOptions(audioItem.uri, false, true, playIntent);
								} else {
									Intent downloadIntent = new Intent(
											"com.mivorio.dev137436.app381280.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}

								logPodcastEvent();
								getActivityTitleForAnalytics();
							} else {
								// Reached only if newPlayPendingIntent returned null; the download
								// is then not queued at all.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case MENU_GROUP_DOWNLOAD: {
					if (playlist != null) {
						// Get selected track info
						AudioItem audioItem = playlist.getItem(selectedItemPosition);
						// Live streams and local items cannot be queued; the action silently does
						// nothing for them.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Queue download without auto-play
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev137436.app381280.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								// The bound service queues the download directly; the intent above
								// is the route used while unbound.
								audioCacheService.download(audioItem.uri, false);
							}
						}
					}
					break;
				}

				case MENU_GROUP_CANCEL_DOWNLOAD: {
					// Cancel active download
					if ((playlist != null) && (audioCacheService != null)) {
						// Cancelling needs the bound service; without one, this action does
						// nothing.
						AudioItem audioItem = playlist.getItem(selectedItemPosition);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				case MENU_GROUP_STREAM:
				// Stream and play share one path: playTrack, which resumes from any saved cache
				// position.
				case MENU_GROUP_PLAY: {
					// Play selected track
					playTrack(selectedItemPosition);

					logPodcastEvent();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_GROUP_PAUSE: {
					// Pause selected item if playing
					if (audioService != null && playlist != null) {
						boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
						// Pause acts only on the row the service is currently on; other rows are
						// ignored.
						if (isCurrentList && playlist.isCurrentIndex(selectedItemPosition)) {
							audioService.completionAction = COMPLETION_ACTION;

							// Keep playing in background even if activity finishes
							audioService.setKeepPlaying(true);

							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}

				case MENU_GROUP_STOP: {
					// Stop selected item if playing
					if (audioService != null && playlist != null) {
						boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentList && playlist.isCurrentIndex(selectedItemPosition)) {
							audioService.completionAction = COMPLETION_ACTION;

							// Keep playing in background even if activity finishes
							audioService.setKeepPlaying(true);

							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}

				// For the active row, this seeks the service to 0 and resets the saved position.
				// For other rows, only the saved position is reset. The list is redrawn in both
				// cases. Without a bound audio service, nothing changes.
				case MENU_GROUP_REWIND: {
					// Rewind selected item
					boolean needsRefresh = false;
					if (audioService != null && playlist != null) {
						boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentList && playlist.isCurrentIndex(selectedItemPosition)) {
							audioService.completionAction = COMPLETION_ACTION;

							// Keep playing in background even if activity finishes
							audioService.setKeepPlaying(true);

							// Seeking alone would leave the old saved position in the cache, so it
							// is reset as well.
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(selectedItemPosition),
										0);
							}

							needsRefresh = true;
						} else if (audioCacheService != null) {
							// An inactive row has no live position, so only the cache entry is
							// reset to 0.
							audioCacheService.setProgress(playlist.getUri(selectedItemPosition), 0);
							needsRefresh = true;
						}

						// Redraw list if position changed in cache
						if (needsRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes the cached copy, through the bound service or a DELETE intent. The
				// DELETED broadcast later triggers a toast if the item is in this playlist.
				case MENU_GROUP_DELETE: {
					if (playlist != null) {
						// Get selected track info
						AudioItem audioItem = playlist.getItem(selectedItemPosition);
						if (audioItem != null) {
							if (audioCacheService == null) {
								// Delete cache item from file
								Intent deleteIntent = new Intent(
										"com.mivorio.dev137436.app381280.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteCache(audioItem.uri);
							}
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the list, restores saved state, reads an auto-play request, then picks the playlist
	 * source. If the manager is idle, it either starts a load of the saved file or builds the list
	 * from resources right away. If the manager is busy, only the flags and spinner are prepared.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast8876_activity_title);

		// Set up list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that content changes do not resize the list view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once; a later onCreate on the same instance keeps the value.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// Restore saved state
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// A saved pending track item also counts as pending, so a recreated screen does not
			// force an early reload while metadata is still being fetched.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// These keys must match those written in onSaveInstanceState, including the
			// "LastBad7Html" spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Check for auto play request
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested; otherwise onServiceConnected or redrawList starts
			// that index once both service and list are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstTrack = false;

		// If the manager is already loading or expanding, no new load starts here; only the flags
		// and the refresh spinner are set.
		if (!Podcast8876_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast8876_track_types,
					R.array.Podcast8876_track_files);
			// An expandable playlist keeps the refresh action in the menu and arrives later
			// through PlaylistManagerReceiver. A non-expandable one is built here synchronously
			// from the track resource arrays.
			if (playlistExpandable) {
				// Load saved playlist, reloading if older than 1 day unless track info is pending
				needRefreshAction = true;
				// While track info is showing or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build playlist from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Uses the same name and settings as the builder in expandPlaylist, so both
				// sources describe the same playlist.
				builder.name = "Podcast8876/podcast_playlist_0";
				Playlist.PlaylistExpander trackBuilder = builder.loadTracks(this, R.array.Podcast8876_track_files,
						R.array.Podcast8876_track_titles,
						R.array.Podcast8876_track_descriptions,
						R.array.Podcast8876_track_types);
				trackBuilder.sortOrder = Playlist.SortOrder.MANUAL;
				trackBuilder.playOrder = getPlayOrderMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.activityClassName = "com.mivorio.dev137436.app381280.Podcast8876_Episode";
				// redrawList runs before the service is bound, so any auto play waits for
				// onServiceConnected.
				playlist = trackBuilder.build();
				redrawList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes expandability; a recreated screen keeps the values
				// restored from its Bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast8876_track_types,
						R.array.Podcast8876_track_files);
			}
			// The spinner is shown only while expanding, not while only loading.
			if (Podcast8876_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save current rotation
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			// The rotation is recorded only when the window manager returns a display.
			rotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * Creates each managed dialog once. removeDialog discards the progress dialog, so every
	 * track-info request gets a fresh one with fresh listeners.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				// The inflated view is kept so onPrepareDialog can fill its sections and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancel metadata task
						if (metadataTask != null) {
							// Cancelling the task and clearing the fields makes sure a late
							// callback finds nothing pending.
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, then shows or removes the share and refresh items according to
	 * the flags. This is also where the refresh item reference is captured.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Show or remove share action
		if (shareActionEnabled) {
			// With shareActionEnabled, share is forced into the toolbar with its own icon instead
			// of staying in the overflow menu.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Show or remove refresh action
		if (needRefreshAction) {
			// The item is captured here so showRefreshAction and hideRefreshAction can reach it. A
			// spinner requested earlier is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Ends with the base class's three-argument overload rather than the standard
		// onCreateOptionsMenu.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Cancels the metadata task and drops the pending item and the service reference before the
	 * base class tears down.
	 */
	@Override
	public void onDestroy() {
		// Cancel metadata task
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so returning to the screen restores it
		// through restoreScrollPosition.
		saveScrollAndPlayerState();
		retainingInstance = false;
	}

	/**
	 * Brings cache entries in line with reality, off the main thread. Saved and downloaded flags
	 * are checked against files on disk, queued downloads start on Wi-Fi, and PLAYING, STREAMING
	 * or PAUSED marks follow the service's current track. It returns Boolean true when any entry
	 * changed.
	 */
	class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			// Read once, since onStop and onDestroy null the fields on the UI thread while this runs.
			final AudioCacheService audioCacheService = Podcast8876.this.audioCacheService;
			final AudioService audioService = Podcast8876.this.audioService;
			boolean fileCacheRefreshed = false;
			// Without a playlist or a cache service, nothing is checked and the result is false.
			if (playlist != null && audioCacheService != null) {
				// Network availability is part of the file checks below. While offline, every
				// saved entry has its saved flag cleared, and downloaded entries are reset to
				// NONE.
				boolean isNetworkAvailable = NetworkUtils.isOnline();
				boolean wifiAvailable = NetworkUtils.isWifiAvailable();

				// Sync cache with audio service state if available
				if (audioService != null) {
					// Get current item
					boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem;
					// When the service plays another list, AudioItem.empty() stands in so no row
					// here counts as current.
					if (isCurrentList) {
						currentItem = audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					// Check playlist items in cache
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (audioCacheService.containsCache(fileName)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fileName);
								// Check for downloaded files that no longer exist
								if (cacheItem.saved) {
									if (!(isNetworkAvailable && fileExists(cacheItem.fileName))) {
										// Set saved flag to false
										audioCacheService.setSaved(fileName, false);
										fileCacheRefreshed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isNetworkAvailable && fileExists(cacheItem.fileName)) {
										// Downloaded file exists - set saved flag to true
										audioCacheService.setSaved(fileName, true);
									} else {
										audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									fileCacheRefreshed = true;
								}

								// Get item cache status
								CacheItem.CacheState cacheItemState = cacheItem.state;

								// Check for queued download
								if (wifiAvailable && cacheItemState == CacheItem.CacheState.QUEUED) {
									// Start queued download of a remote file that isn't a live stream
									if (item.isRemote() && !item.type.isLiveStream()) {
										// Queued entries start downloading only over Wi-Fi, and
										// only for remote items that are not live streams.
										audioCacheService.download(item.uri, false);
									}
								} else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
										cacheItemState == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem)) {
									// Item is no longer the current one
									audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
									// A PLAYING or STREAMING mark left on an item that is no
									// longer the service's current one is changed to STOPPED.
									fileCacheRefreshed = true;
								}
							}

							// Check for current item, regardless of cache status
							if (isCurrentList && isCurrentItem) {
								// Set item state to playing, streaming or paused
								CacheItem.CacheState cacheState;
								// The current item gets STREAMING when playing from a stream,
								// PLAYING when playing otherwise, and PAUSED when paused.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									// Any other service state leaves the entry untouched and moves
									// on to the next item.
									continue;
								}

								// Set item state in the cache
								audioCacheService.setStatus(fileName, cacheState);
								fileCacheRefreshed = true;
							}
						}
					}
				} else {
					// Without an audio service, only the saved and downloaded checks run; no
					// play-state marks are changed.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (audioCacheService.containsCache(fileName)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fileName);
								// Check for downloaded files that no longer exist
								if (cacheItem.saved) {
									if (isNetworkAvailable && fileExists(cacheItem.fileName)) {
										// An intact saved file skips this item without marking a
										// change.
										continue;
									}
									// Set saved flag to false
									audioCacheService.setSaved(fileName, false);
								} else {
									// Entries that are neither saved nor DOWNLOADED need no check
									// and are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isNetworkAvailable && fileExists(cacheItem.fileName)) {
										// Downloaded file exists - set saved flag to true
										audioCacheService.setSaved(fileName, true);
									} else {
										audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
								}
								fileCacheRefreshed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean; onPostExecute casts it back.
			return fileCacheRefreshed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Refresh list if cache state changed
			Boolean fileCacheRefreshed = (Boolean)result;
			// Runs on the main thread. The list is redrawn only when something changed and the
			// task was not cancelled, for example by onStop.
			if (!isCancelled() && fileCacheRefreshed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts. On a loaded or expanded playlist, it replaces
	 * the playlist field, applies repeat and play order, installs the list in the service, and
	 * redraws. When no saved list exists, it starts an expand; on an expand error, it hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionCode = intent.getAction();
			if ("com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionCode)) {
				// Check if audio service is playing current playlist
				boolean isCurrentList = false;
				// Computed before the field is replaced. It is true when the service has no
				// playlist or holds the previous version of this screen's list.
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null) {
						isCurrentList = true;
					} else {
						isCurrentList = currentPlaylist.isSameAs(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder playOrderMode = Podcast8876.this.getPlayOrderMode();

				// Retrieve restored playlist
				Playlist newPlaylist = Podcast8876_PlaylistManager.getCurrentPlaylist();
				// A null result leaves the old playlist and the views untouched.
				if (newPlaylist != null) {
					// Replace active playlist with restored playlist
					Podcast8876.this.playlist = newPlaylist;

					// Set playlist properties
					Podcast8876.this.playlist.repeatMode = repeatMode;
					Podcast8876.this.playlist.playOrder = playOrderMode;

					// Passes the field itself, which carries the service's current track over into
					// the new list.
					Podcast8876.this.expandAndSetPlaylist(Podcast8876.this.playlist);

					// Redraw list using loaded items
					Podcast8876.this.redrawList();

					// Save playlist in background
					Podcast8876.this.savePlaylist();

					// isCurrentList can be true only when audioService was non-null, so the
					// service call here is reached only with a service.
					if (isCurrentList) {
						Podcast8876.this.audioService.setPlaylist(Podcast8876.this.playlist);
						Podcast8876.this.audioService.completionAction = COMPLETION_ACTION;
					}

					updateModeIndicators();
					updatePlayerControls();
					keepPlayingInBackground();
					Podcast8876.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionCode)) {
				// Expand playlist
				Podcast8876.this.expandPlaylist();
			} else if ("com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionCode)) {
				// Check if audio service is playing current playlist
				boolean isCurrentList = false;
				// For an expanded list, the same replacement runs as for a loaded one.
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null) {
						isCurrentList = true;
					} else {
						isCurrentList = currentPlaylist.isSameAs(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder playOrderMode = Podcast8876.this.getPlayOrderMode();

				// Retrieve expanded playlist
				Playlist newPlaylist = Podcast8876_PlaylistManager.getCurrentPlaylist();
				// Unlike the loaded case, savePlaylist is not called here: expandPlaylist already
				// asks the manager to save after expanding.
				if (newPlaylist != null) {
					// Replace active playlist with expanded playlist
					Podcast8876.this.playlist = newPlaylist;

					// Set playlist properties
					Podcast8876.this.playlist.repeatMode = repeatMode;
					Podcast8876.this.playlist.playOrder = playOrderMode;

					Podcast8876.this.expandAndSetPlaylist(Podcast8876.this.playlist);

					// Redraw list using loaded items
					Podcast8876.this.redrawList();

					if (isCurrentList) {
						Podcast8876.this.audioService.setPlaylist(Podcast8876.this.playlist);
						Podcast8876.this.audioService.completionAction = COMPLETION_ACTION;
					}

					keepPlayingInBackground();
					Podcast8876.this.supportInvalidateOptionsMenu();
				}
				// The spinner is hidden even when no expanded playlist was available.
				Podcast8876.this.hideRefreshAction();
			} else if (!"com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionCode)
					&& "com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.ERROR".equals(actionCode)) {
				// Check for error status
				String statusText = intent.getStringExtra("com.mivorio.dev137436.app381280.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for any status name PlaylistStatus
					// does not declare. Only ERROR_EXPANDING is acted on.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Hide refresh progress
							Podcast8876.this.hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying the name, order, repeat mode and episode
	 * activity. It then starts EXPAND with the resource array ids for files, titles, descriptions
	 * and types, asks for a save afterwards, and shows the refresh spinner. The finished list
	 * comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		// Create intent and builder to expand playlist
		Intent expandIntent = new Intent("com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast8876_PlaylistManager.class);
		// Uses the same builder settings as the resource-built playlist in onCreate, so both
		// sources give matching playlists.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast8876/podcast_playlist_0";
		builder.sortOrder = Playlist.SortOrder.MANUAL;
		builder.playOrder = getPlayOrderMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev137436.app381280.Podcast8876_Episode";

		// Save builder values
		Podcast8876_PlaylistManager.setCurrentPlaylist(builder.build());

		// Resource ids, not the arrays themselves, go in the intent, so the manager reads the
		// track data itself.
		expandIntent.putExtra("com.mivorio.dev137436.app381280.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast8876_track_files);

		expandIntent.putExtra("com.mivorio.dev137436.app381280.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast8876_track_titles);

		expandIntent.putExtra("com.mivorio.dev137436.app381280.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast8876_track_descriptions);

		expandIntent.putExtra("com.mivorio.dev137436.app381280.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast8876_track_types);

		expandIntent.putExtra("com.mivorio.dev137436.app381280.PlaylistManager.extra.FILENAME",
				"Podcast8876_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED handler does not call
		// savePlaylist.
		expandIntent.putExtra("com.mivorio.dev137436.app381280.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		// The spinner is shown after the start request; if the menu does not exist yet, it is
		// deferred.
		startService(expandIntent);

		// Show refresh indicator in action bar
		showRefreshAction();
	}

	/**
	 * Returning from the write-settings screen, canWriteSettings is checked again; resultCode is
	 * not consulted. A grant continues to the storage permission step, and a refusal drops the
	 * pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// Start storage permission request now that write settings permission has been granted
			if (canWriteSettings()) {
				// Both pending values must still be set; a cleared request does not start a
				// permission flow.
				if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
					requestStoragePermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				// Without the grant, the request is dropped, so a later storage result cannot act
				// on it.
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons and the shuffle and repeat indicators. Prev and next move the
	 * service only when it is playing this list; otherwise they move just the local index and
	 * redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play needs the bound service; the playlist is installed first so the index below
			// refers to it.
			if (id == R.id.play) {
				// Play
				if (audioService != null) {
					// Set playlist and stop action
					audioService.setPlaylist(playlist);
					audioService.completionAction = COMPLETION_ACTION;

					// Start playing now
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					// Check for selected track
					int selectedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					// With no playlist the index is 0. A playlist with no current track passes its
					// getCurrentIndex value unchanged.
					intent.putExtra("com.mivorio.dev137436.app381280.extra.TRACK_INDEX", selectedTrack);

					// The player type is sent the same way as in newPlayIntent.
					intent.putExtra("com.mivorio.dev137436.app381280.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(intent);

					logPodcastEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// If playing, pause
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// If playing, stop
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Determine if this playlist is the one being played
				boolean isCurrentList = isPlayingThisPlaylist();
				// When another list is playing, only this screen's index moves, so the highlighted
				// row changes without touching playback.
				if (isCurrentList) {
					// Go to the previous track
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Update display for new playlist index
					playlist.previous();
					// Redrawn so the row marking the current index moves with it.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				// Determine if this playlist is the one being played
				boolean isCurrentList = isPlayingThisPlaylist();
				if (isCurrentList) {
					// Go to the next track
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Update display for new playlist index
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Flips between SEQUENTIAL and SHUFFLE based on getPlayOrderMode. Only the
				// playlist field changes, so with no playlist nothing changes.
				if (getPlayOrderMode() == Playlist.PlayOrder.SEQUENTIAL) {
					if (playlist != null) {
						playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
					}
					getString(R.string.audio_shuffle_is_on);
				} else {
					if (playlist != null) {
						playlist.playOrder = Playlist.PlayOrder.SEQUENTIAL;
					}
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Get selected repeat mode
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String description;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode. Without a playlist, the current mode counts as OFF, so the first tap
				// selects ONE_TRACK.
				switch (repeatMode) {
					case OFF:
						// Change repeat to single
						description = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, description);
						break;
					case ONE_TRACK:
						// Change repeat to all
						description = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, description);
						break;
					case ALL_TRACKS:
						// Change repeat to off
						description = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, description);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handles the options menu. The return value is itemSelected or the base class's answer, so
	 * items left as false still reach super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Initialize selected flag
		boolean itemSelected = true;

		// Take action based on selected item
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Open episode screen at current index
				if (playlist != null && audioService != null) {
					// Going to the current track needs the service to be playing this list with a
					// real index; otherwise a toast explains there is no current track.
					boolean isCurrentState = playlist.isSameAs(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (isCurrentState && currentTrackIndex != -1) {
						Intent nextItemIntent = new Intent(this, Podcast8876_Episode.class);
						nextItemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						nextItemIntent.putExtra("TRACK_INDEX", currentTrackIndex);

						Podcast8876_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(nextItemIntent);
						// The break skips the no-track toast below when the screen opens.
						break;
					}
				}

				// Reached whenever the service, the playlist, or a valid current index is missing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.preferences: {
				// Edit user preferences
				Intent prefIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefIntent);
				break;
			}

			case R.id.refresh: {
				// Save list state
				saveScrollAndPlayerState();

				// Refresh playlist
				expandPlaylist();

				logPodcastEvent();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					// Without a playlist, the repeat items are not handled here and go to the base
					// class.
					itemSelected = false;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					itemSelected = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					itemSelected = false;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				if (playlist != null) {
					playlist.playOrder = Playlist.PlayOrder.SEQUENTIAL;
				}
				// The shuffle items set the order but still report unhandled, so the base class
				// also sees them.
				itemSelected = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				if (playlist != null) {
					playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
				}
				itemSelected = false;
				break;
			}

			case R.id.share: {
				// Share current track
				String message = "";
				// While the service is active, the message is built from its now-playing title and
				// current item uri. Otherwise it comes from this playlist's current item; with
				// nothing at all, a default naming the app is used.
				if (audioService != null && audioService.isActive()) {
					// Append current player title to message if present
					String currentTitle = audioService.getNowPlayingTitle();
					// The no_track placeholder title is treated the same as no title.
					if (currentTitle != null && currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// With both parts, they are joined by one space: "<listening to title> <uri>".
					if (currentItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Build text containing info about current item
					AudioItem audioItem = playlist.getCurrentItem();
					message = buildListeningText(audioItem);
				}

				// If no listening text, display boilerplate text
				if (message.length() == 0) {
					// The fallback uses the app name resolved from appNameId.
					message = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				// Add body text
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			}

			case R.id.stop: {
				// Stop playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			default:
				itemSelected = false;
				break;
		}

		return itemSelected || super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on every showDialog. For track info, each section (artist, album, year, stream stats,
	 * description) is shown with its heading and divider when its text is non-empty, and hidden
	 * with GONE otherwise. For progress, the metadata task is picked by item type and started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG: {
				// Check for track info view
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						// Get UI element references
						TextView titleView;
						View artistHeading;
						View artistLine;
						TextView artistView;
						View albumHeading;
						View albumLine;
						TextView albumView;
						View yearHeading;
						View yearLine;
						TextView yearView;
						View shoutcastHeading;
						View shoutcastLine;
						TextView shoutcastView;
						View descriptionHeading;
						View descriptionLine;
						TextView descriptionView;
						// The views are found again on each prepare, because the dialog view is
						// the same object across shows.
						titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							// An empty or null title shows a placeholder string instead of a blank
							// line.
							titleView.setText((trackInfoTitle != null &&
									trackInfoTitle.length() > 0) ? trackInfoTitle : getString(
									R.string.track_has_no_title));
						}
						artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						artistLine = trackInfoView.findViewById(R.id.artist_line);
						artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// GONE, not INVISIBLE, removes the empty section's space; onTrackInfoReady
						// always leaves album, artist and year empty.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						}
						albumHeading = trackInfoView.findViewById(R.id.album_heading);
						albumLine = trackInfoView.findViewById(R.id.album_line);
						albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						}
						yearHeading = trackInfoView.findViewById(R.id.year_heading);
						yearLine = trackInfoView.findViewById(R.id.year_line);
						yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						}
						shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						}
						descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						descriptionLine = trackInfoView.findViewById(R.id.description_line);
						descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null) {
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);

								// Scroll to saved position once laid out
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								// The scroll position is restored only when a description is
								// shown, because that is the section that scrolls.
								if (scrollView != null) {
									// Posted so scrollTo runs after the view is laid out; done
									// immediately, it would act on a view with no height yet.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}

			case PROGRESS_DIALOG: {
				// Initiate background task if requested
				final AudioItem item = pendingTrackItem;
				// With no pending item, for example after a cancel, the dialog is removed instead
				// of starting a task.
				if (item != null) {
					// Live streams use the stream metadata task unless isNewHtml rejects the uri,
					// in which case empty metadata is shown immediately.
					if (item.type.isLiveStream()) {
						// Check for empty or different HTML
						if (isNewHtml(item.uri)) {
							// Prepare task to extract stream metadata
							pendingTrackItem = item;
							// The callback captures the item, so the result is matched to the
							// request even after pendingTrackItem changes.
							MetadataTask.Listener metadataCallback = new MetadataTask.Listener() {
								@Override
								public void onMetadataReady(String uri, StreamMetadata info) {
									onTrackInfoReady(item, info);
								}
							};
							// The task is stored before execute so the progress dialog's cancel
							// listener can stop it.
							ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(metadataCallback);
							metadataTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							// Here onTrackInfoReady posts its UI work, so the progress dialog is
							// removed after this prepare call returns.
							onTrackInfoReady(item, StreamMetadata.empty());
						}
					} else {
						// Prepare task to extract metadata
						pendingTrackItem = item;
						MetadataTask.Listener metadataCallback = new MetadataTask.Listener() {
							@Override
							public void onMetadataReady(String uri, StreamMetadata info) {
								onTrackInfoReady(item, info);
							}
						};
						// Assets are read through a file descriptor opened from the APK; other
						// items pass their uri to the file metadata task.
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
							metadataTask = assetTask;
							try {
								// Prepend folder to item name
								String fileName = item.uri;
								String folderName = playlist.folder;
								// The playlist folder is prepended when set. For example, folder
								// "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
								if (folderName != null && !"".equals(folderName)) {
									fileName = folderName + "/" + fileName;
								}

								// openFd throws IOException when the asset is missing or cannot be
								// opened as a descriptor.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								// On failure, the pending state is cleared and the dialog falls
								// back to showing the item's own title and description.
								e.printStackTrace();

								// Clear pending information and display default info
								metadataTask = null;
								pendingTrackItem = null;
								// Posted so that the empty info is shown after this prepare
								// returns, the same as a normal callback.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											onTrackInfoReady(item, StreamMetadata.empty());
										}
									});
								}
							}
						} else {
							// Non-asset items pass their uri to the file metadata task.
							FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
							metadataTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Removal is posted, so the dialog is not torn down inside its own prepare
					// call.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Cancel dialog
								removeDialog(PROGRESS_DIALOG);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Shows go-to-current-track only while the service plays this playlist and it has a current
	 * index, mirroring the check in onOptionsItemSelected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show goto current track menu item only while this playlist has a current track
		MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackMenuItem != null) {
			boolean visible = false;

			if (playlist != null && audioService != null) {
				boolean isCurrentState = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (isCurrentState && currentTrackIndex != -1) {
					visible = true;
				}
			}
			gotoCurrentTrackMenuItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps each ringtone request code to its RingtoneManager type and acts only when the first
	 * result is a grant. It uses the row index stored before the prompt, and clears the pending
	 * pair afterwards in every case, including unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// A grant runs setRingtone with pendingItemIndex, so this depends on
			// requestStoragePermission having stored it.
			case REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear saved context menu parameters
		pendingRequestType = -1;
		// Cleared after every result, granted or not, so a later prompt starts from an empty
		// request.
		pendingItemIndex = -1;
	}

	/**
	 * Only an expandable playlist is refreshed on return to the screen. An EXPANDED status
	 * triggers a full re-expand, SAVED reloads the file with a one-day age limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Check playlist status and if saved, load playlist
		if (playlistExpandable) {
			AdLoader.onRestart();

			PlaylistStatus playlistStatus = Podcast8876_PlaylistManager
					.readStatus(this);
			// readStatus reports the manager's last stored result for this playlist.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Rebuild playlist
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload expanded playlist from file if less than 1 day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is keeping the instance; onPause resets the flag to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		// Delegate to base class
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back: the pending metadata item, lastBadHtml, the track-info
	 * fields and scroll, the refresh flags, expandability, and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Save metadata state
		if (pendingTrackItem != null) {
			// A null pending item is not written, so getParcelable in onCreate returns null.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live dialog only while it is showing.
		if (showingTrackInfo && trackInfoView != null) {
			// Get reference to scroll view
			View firstView = trackInfoView.findViewById(R.id.scrollview);
			if (firstView != null) {
				// If found, save scroll position
				trackInfoScrollY = firstView.getScrollY();
				// The key is written only when the scroll view was found; otherwise onCreate falls
				// back to 0.
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Both refresh flags are saved so the menu built after recreation shows the same refresh
		// item and spinner state.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	/**
	 * Reloads the play mode, binds the audio service, starts and binds the cache service, and
	 * registers the four local receivers. Every step is guarded so that a repeat onStart without
	 * an onStop does not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get player type
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to AudioService if it is not already bound
		if (!audioServiceBound) {
			// If a bind from playTrack is still pending, a second bind is not issued.
			if (!audioServiceStarting) {
				audioServiceStarting = true;	// Starting
				Intent intent = new Intent("com.mivorio.dev137436.app381280.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev137436.app381280.extra.PLAYER_TYPE",
						PLAYER_TYPE);
				// Binding without startService keeps the service alive only while bound. It
				// outlives the unbind in onStop only if something, such as playTrack, has started
				// it.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Start and bind to AudioCacheService if it is not already running
		if (!audioCacheServiceBound) {
			// Same guard for the cache service: started and bound at most once between onStop
			// calls.
			if (!audioCacheServiceStarting) {
				audioCacheServiceStarting = true;	// Starting
				Intent intent = new Intent("com.mivorio.dev137436.app381280.AudioCache.action.START",
						null, getApplicationContext(), AudioCacheService.class);
				startService(intent);
				// Starting as well as binding lets the cache service run past this screen's
				// unbind. BIND_IMPORTANT raises its priority while bound.
				bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else if (audioCacheService != null) {
			// Reload cache data
			audioCacheService.setActiveFile(CACHE_FILE_NAME);
			audioCacheService.preloadCache("Podcast8876_cache.dat");
		}

		// If not already registered, register to receive cache broadcasts
		if (audioCacheServiceReceiver == null) {
			// The cache receiver listens for download, status, cache-hit, delete, load, cancel and
			// error broadcasts.
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev137436.app381280.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction(
					"com.mivorio.dev137436.app381280.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction(
					"com.mivorio.dev137436.app381280.AudioCache.broadcast.DELETED");
			intentFilter.addAction(
					"com.mivorio.dev137436.app381280.AudioCache.broadcast.LOADED");
			intentFilter.addAction(
					"com.mivorio.dev137436.app381280.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction(
					"com.mivorio.dev137436.app381280.AudioCache.broadcast.ERROR");
			// The default category is added to each filter alongside the actions.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			// LocalBroadcastManager delivers only broadcasts sent within this process.
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// If not already registered, register to receive service state change broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter(
					"com.mivorio.dev137436.app381280.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev137436.app381280.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev137436.app381280.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev137436.app381280.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev137436.app381280.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
		}

		// If not already registered, register to receive ringtone set broadcasts
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev137436.app381280.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app381280.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// If not already registered, register to receive playlist manager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

	/**
	 * Undoes onStart in order. It saves the playlist when allowed, cancels the sync task, unbinds
	 * the audio service, detaches the cache from the adapter, saves the cache, unbinds the cache
	 * service, unregisters the receivers, clears view references and hides the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save playlist if expandable and not busy saving or expanding
		if (playlistExpandable && !Podcast8876_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding, so two saves of the same
			// file do not overlap.
			savePlaylist();
		}

		// Cancel cache refresh if necessary
		if (cacheSyncTask != null) {
			// Cancelling makes the task's onPostExecute skip its redraw; the loop also checks
			// isCancelled between items.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from AudioService if it is active
		if (audioServiceBound) {
			// Only the bound flag is reset; audioService keeps its reference until onDestroy.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;	// Not starting
		}

		// Clear cache manager from adapter
		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		// The adapter is detached before the cache service is unbound, so no row queries it
		// afterwards.
		if (adapter != null) {
			adapter.setCacheManager(null);
		}

		// This runs before the unbind below, so it receives the live service when one is bound.
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbind from AudioCacheService if it is active
		if (audioCacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheServiceBound = false;
			audioCacheServiceStarting = false;	// Not starting
			// Nulling the field sends later download and delete actions to the intent-based path.
			audioCacheService = null;
		}

		// If registered, unregister cache broadcast receiver
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// If registered, unregister service state change broadcast receiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// If registered, unregister ringtone set broadcast receiver
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// If registered, unregister playlist manager broadcast receiver
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear view references
		trackTitleView = null;
		// Clearing the seek bar also stops progressUpdater from posting new runs.
		seekBar = null;

		// Cancel refresh progress
		hideRefreshAction();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;	// This is a main page within the app
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int darkColor, int lightColor) {
		// A darkColor of -1 keeps the previous toolbar color.
		if (darkColor != -1) {
			toolbarColor = darkColor;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// The ad container is reloaded after the base class finishes its own delayed-load step.
		super.onDelayedAdLoad();

		// Reload ads
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Updates the screen from audio service broadcasts, ignoring all of them unless the service is
	 * playing this screen's playlist. State changes redraw the list, position changes move the
	 * seek bar and time, and error messages go to the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the message
			String actionCode = intent.getAction();

			// Check if current playlist is playing
			if (!isPlayingThisPlaylist()) {
				// This guard also drops error broadcasts for other playlists.
				return;
			}

			if ("com.mivorio.dev137436.app381280.broadcast.STATE_CHANGED".equals(actionCode)) {
				// Get relevant state from message
				String newPlayerState = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app381280.extra.PLAYER_TYPE", 0);

				// Update list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// The whole list is redrawn so every row's play, pause and stop marks are
					// refreshed.
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app381280.broadcast.POSITION_CHANGED".equals(actionCode)) {
				// Check for current seek position
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, so the bar and time reset to the
					// start.
					int currentPosition = intent.getIntExtra("com.mivorio.dev137436.app381280.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);

					// Display elapsed time
					setTimeCurrentText(formatPosition(currentPosition));
				} else {
					updatePlayerControls();
				}
			} else if ("com.mivorio.dev137436.app381280.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionCode)) {
				updateNowPlayingText();
			} else if (!"com.mivorio.dev137436.app381280.broadcast.TRACK_CHANGED".equals(actionCode)
					&& "com.mivorio.dev137436.app381280.broadcast.ERROR".equals(actionCode)) {
				// Check for error message
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.ERROR_MESSAGE");
				// An error without a message changes nothing on screen.
				if (errorMessage != null) {
					// Show the message on the status text line
					showStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. Status changes redraw the list; a deletion shows a toast
	 * if the item is in this playlist; a loaded cache file restarts the sync; errors with text are
	 * shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			keepPlayingInBackground();

			// Get the message
			String actionCode = intent.getAction();
			// Download progress arrives as STATUS_CHANGE, so each one redraws the list.
			if ("com.mivorio.dev137436.app381280.AudioCache.broadcast.STATUS_CHANGE".equals(actionCode)) {
				// Redraw list to update progress
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app381280.AudioCache.broadcast.DOWNLOADED".equals(actionCode) ||
					"com.mivorio.dev137436.app381280.AudioCache.broadcast.ALREADY_IN_CACHE".equals(actionCode)) {
				// Get the download's source
				String sourceUri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");

				// Check source Uri
				if (sourceUri != null && sourceUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(sourceUri);
					}
				}
			} else if ("com.mivorio.dev137436.app381280.AudioCache.broadcast.DELETED".equals(actionCode)) {
				// Get the download's source
				String sourceUri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");

				// Check source Uri
				if (sourceUri != null && sourceUri.length() > 0) {
					// Show message if item is part of current playlist
					boolean itemFound = false;
					if (playlist != null) {
						// The toast appears only when the deleted uri belongs to this screen's
						// playlist, not for deletions made elsewhere.
						itemFound = playlist.indexOfUri(sourceUri) != -1;
					}
					if (itemFound) {
						Toast.makeText(Podcast8876.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev137436.app381280.AudioCache.broadcast.LOADED".equals(actionCode)) {
				// Get loaded cache file name
				String cacheFileName = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");

				// Restart cache sync task if a cache file was just loaded
				if (cacheFileName != null) {
					// Either file name counts: the shared file set with setActiveFile and this
					// screen's own preloaded file. Loading either one restarts the sync and
					// redraws the list.
					if (cacheFileName.equals(CACHE_FILE_NAME) ||
							cacheFileName.equals("Podcast8876_cache.dat")) {
						startCacheSyncTask();

						// Redraw list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (!"com.mivorio.dev137436.app381280.AudioCache.broadcast.CANCELLED".equals(actionCode)
					&& "com.mivorio.dev137436.app381280.AudioCache.broadcast.ERROR".equals(actionCode)) {
				// Check for error message
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.ERROR_MESSAGE");
				// Empty messages are ignored as well as null ones.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast8876.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the message
			String actionCode = intent.getAction();
			if (!"com.mivorio.dev137436.app381280.SetRingtoneService.RINGTONE_SET".equals(actionCode)) {
				"com.mivorio.dev137436.app381280.SetRingtoneService.ERROR".equals(actionCode);
			}
		}
	}
}
