/*
 * Keeps an in-memory audio cache map for the current cache file and coordinates the separate
 * downloader, saver, loader and updater services through local broadcasts. Public calls and
 * onStartCommand start those services with intents, and their result broadcasts return to the four
 * inner receivers. The receivers update item status, the set of downloading keys and the
 * active-download count, then rebroadcast AudioCache events. The receivers and calls share
 * currentFile, cache, the pending save and load names, the change and save timestamps, and a
 * static registry of maps keyed by file name. onCreate must run before anything broadcasts,
 * because it sets broadcastManager.
 */
package com.mivorio.dev137436.app381280;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager
{
	/**
	 * Capacity given to every new AudioCacheMap made by the constructor, onCreate and
	 * switchCurrentFile.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Handles the five downloader broadcasts. An event is acted on only if its key is in the
	 * current map or the download was tagged with the current file name.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			String toCache = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.AUDIO_CACHE_FILENAME");
			// downloadWithOptions writes currentFile into AUDIO_CACHE_FILENAME, so forCurrent is
			// true only while the file that started the download is still current. A null tag
			// gives false.
			boolean forCurrent = toCache != null && toCache.equals(currentFile);
			
			// The action checks are separate ifs, but each action string can match only one of
			// them.
			if("com.mivorio.dev137436.app381280.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
					(forCurrent || cache.contains(fromUri)))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.TO_PATH");
					// addDownloading also runs in downloadWithOptions. The set ignores the second
					// add, so recording the key again here does no harm and lets later end events
					// find it.
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					addDownloading(fromUri);
					
					broadcastDownloading(fromUri, toPath);
				}
			}
			
			if("com.mivorio.dev137436.app381280.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					// The current map is updated only when the key belongs to it or to the current
					// file. Downloads for other files also take the updater branch below.
					if(forCurrent || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.TO_PATH");
						cache.setSaved(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					
						// A cancelled PendingIntent is ignored so that the bookkeeping below still
						// runs.
						if(intent.getBooleanExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try{ autoplayIntent.send(); }
								catch (PendingIntent.CanceledException e) { /* ignore */ }
							}
						}
						
						// This must be computed before the key is removed from downloadingFiles,
						// because isPendingDownload reads that set. Computed afterwards, it would
						// be false for every download not tagged with the current file.
						boolean decrementDownloads = forCurrent || isPendingDownload(fromUri);
						
						// The set is dropped to null once empty. addDownloading and
						// isPendingDownload both handle null.
						if(downloadingFiles != null) {
							downloadingFiles.remove(fromUri);
							if(downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						
						broadcastDownloaded(fromUri, toPath);
					
						// Example: two downloads started leave the count at 2. The first
						// DOWNLOADED brings it to 1 and the notification stays. The second brings
						// it to 0, saves if changes are pending and removes the foreground
						// notification.
						if(decrementDownloads) {
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								// check if there are pending changes and save immediately if so
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					
					// the download belongs to another cache file, let the updater record it there
					if(!forCurrent) {
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.TO_PATH");
						// The updater is started only when the file name, key and path are all
						// non-empty. Copying the downloader's extras passes AUTOPLAY and
						// AUTOPLAY_INTENT through. Its SAVED, CANCELLED or ERROR broadcast comes
						// back to AudioCacheUpdaterReceiver.
						if(toCache != null && !toCache.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent updaterIntent = new Intent("com.mivorio.dev137436.app381280.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.mivorio.dev137436.app381280.extra.AUDIO_CACHE_FILENAME", toCache);
							updaterIntent.putExtra("com.mivorio.dev137436.app381280.extra.KEY", fromUri);
							updaterIntent.putExtra("com.mivorio.dev137436.app381280.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			
			if("com.mivorio.dev137436.app381280.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
					(forCurrent || cache.contains(fromUri)))
				{
					// Both sizes default to 0 when the downloader leaves them out.
					long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app381280.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app381280.extra.TOTAL_BYTES", 0);
					
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.TO_PATH");
					// Only the last path segment is shown. Example: "/x/cache/a.mp3" gives
					// "a.mp3". A backslash is tried only when there is no forward slash, a path
					// with neither is shown whole, and a null path shows empty text.
					String fileName = "";
					if(toPath != null) {
						fileName = toPath;
						int slashPos = fileName.lastIndexOf('/');
						if(slashPos < 0)
							slashPos = fileName.lastIndexOf('\\');
						if(slashPos >= 0) {
							fileName = fileName.substring(slashPos + 1);
						}
					}
					

					// The shared builder is reused, so this overwrites the text and progress set
					// by the previous event. Notifying with the foreground notification's id
					// updates that notification in place.
					Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
				
			if("com.mivorio.dev137436.app381280.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
					(forCurrent || cache.contains(fromUri)))
				{
					// The status changes for any matching key, but the count is lowered only for a
					// pending download or one tagged with the current file.
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					
					boolean pendingDownload = forCurrent || isPendingDownload(fromUri);
					if(pendingDownload) {
						if(downloadingFiles != null) {
							downloadingFiles.remove(fromUri);
							if(downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							// check if there are pending changes and save immediately if so
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			
			if("com.mivorio.dev137436.app381280.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
					(forCurrent || cache.contains(fromUri)))
				{
					// An ERROR ends a download the same way as CANCELLED, and it also reports the
					// failure.
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
						
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						// A non-empty downloader message is forwarded with the episode in FILE;
						// without one, broadcastError sends FILE as "".
						broadcastErrorMessage(errorMessage, fromUri);
					}
					else {
						broadcastError();
					}
					
					// Same release sequence as for CANCELLED: drop the key, lower the count, and
					// at zero save and leave the foreground.
					boolean pendingDownload = forCurrent || isPendingDownload(fromUri);
					if(pendingDownload) {
						if(downloadingFiles != null) {
							downloadingFiles.remove(fromUri);
							if(downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							// check if there are pending changes and save immediately if so
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	private void startForegroundNotification(Notification notification) {
		// Every download that is started raises this count and puts the
		// service in the foreground. The count falls only when a DOWNLOADED, CANCELLED or ERROR
		// event arrives for a pending key or for the current file. It is clamped at zero, and at
		// zero pending changes are saved and the foreground state ends.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Acts only on the save whose file name equals pendingSaveFile and ignores results for any
	 * other name. Each outcome clears pendingSaveFile so startSaver accepts that name again, then
	 * runs a queued load if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if("com.mivorio.dev137436.app381280.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");
				if(fileName != null && fileName.equals(pendingSaveFile))
				{
					// Only a successful save advances lastSaveTime. A cancelled or failed save
					// leaves hasPendingChanges true, so the next saveCurrentCache tries again.
					// Changes stamped before the save started count as saved.
					lastSaveTime = intent.getLongExtra("com.mivorio.dev137436.app381280.extra.TIMESTAMP", 0);

					broadcastSaved(fileName);
					pendingSaveFile = "";
					
					// A load queued behind the save starts only after the save has reported.
					if(queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						// loadCache clears queuedFile only when it actually starts a loader. This
						// assignment also clears it when loadCache skips because the same file is
						// already loading.
						queuedFile = "";
					}
				}
			}
			else if("com.mivorio.dev137436.app381280.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");
				if(fileName != null && fileName.equals(pendingSaveFile))
				{
					broadcastCancelled(fileName);
					pendingSaveFile = "";
					
					if(queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if("com.mivorio.dev137436.app381280.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");
				if(fileName != null && fileName.equals(pendingSaveFile))
				{
					broadcastError();
					pendingSaveFile = "";
					
					if(queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * LOADED has two paths. MERGE_AND_DELETE results come from preloadCache and fold another file
	 * into the current map. Other results adopt the loaded map only when it belongs to
	 * currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if("com.mivorio.dev137436.app381280.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");
				if(fileName != null && fileName.length() > 0)
				{
					boolean merged = false;
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app381280.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFile))
						{
							// If no map is registered under the loaded name, merged stays false
							// and nothing is broadcast.
							AudioCacheMap map = getCacheMap(fileName);
							if(map != null)
							{
								// merge the current cache into the loaded map and make it current
								map.deletionListener = deletionListener;
								map.statusListener = statusListener;
								if(map != cache && cache != null) {
									map.mergeFrom(cache);
								}
								cache = map;
								// The merged map is registered under the current file's name, and
								// the preloaded file's own entry is removed below.
								registerCacheMap(currentFile, cache);
								
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs in the background and its
								// result is not used.
								File file = getFileStreamPath(fileName);
								final String pathToDelete = file.getAbsolutePath();
								if(file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
										@Override
										public void onResult(boolean success) {
										}
									}).execute(pathToDelete);
								}
								// The flag makes preloadCache skip this file next time.
								markNotFound(AudioCacheService.this, fileName);
								if(fileName != null && fileName.length() > 0) {
									if(cacheMaps != null) {
										cacheMaps.remove(fileName);
									}
								}
								merged = true;
							}
						}
						if(merged) {
							// Advancing lastChangeTime makes hasPendingChanges true, so the next
							// saveCurrentCache writes the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if(fileName.equals(currentFile))
					{
						// With merge true, entries already in memory are merged into the
						// registered map. If no map is registered, switchCurrentFile makes a new
						// one and calls loadCache. When pendingLoadFile still holds this name,
						// that call returns without starting another loader.
						switchCurrentFile(fileName, true);
						
						
						if(fileName.equals(queuedFile)) {
							queuedFile = "";
						}
						
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						
						pendingLoadFile = "";
					}
				}
			}
			else if("com.mivorio.dev137436.app381280.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");
				// Only the load this service is waiting for is reported as cancelled.
				if(fileName != null && fileName.equals(pendingLoadFile))
				{
					broadcastCancelled(fileName);
					pendingLoadFile = "";
				}
			}
			else if("com.mivorio.dev137436.app381280.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app381280.extra.MERGE_AND_DELETE", false);
				// A preloaded file that does not exist is only flagged, not reported as an error.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else {
					if(fileName != null && fileName.equals(pendingLoadFile))
					{
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
			else if("com.mivorio.dev137436.app381280.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app381280.extra.MERGE_AND_DELETE", false);
				// A failed preload is not flagged, so a later preloadCache call tries that file
				// again.
				if(mergeAndDelete) {
					// don't broadcast error
				}
				else {
					if(fileName != null && fileName.equals(pendingLoadFile))
					{
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads tagged with a different
	 * cache file. It never touches the current map. It only forwards DOWNLOADED, runs autoplay and
	 * releases pending downloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if("com.mivorio.dev137436.app381280.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.PATH");
					
					// AUTOPLAY and AUTOPLAY_INTENT arrive through the extras copied from the
					// downloader's broadcast.
					if(intent.getBooleanExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try{ autoplayIntent.send(); }
							catch (PendingIntent.CanceledException e) { /* ignore */ }
						}
					}
					
					// DOWNLOADED is broadcast either way. The count is lowered only if this
					// service still holds the key as pending.
					if(isPendingDownload(key))
					{
						if(downloadingFiles != null) {
							downloadingFiles.remove(key);
							if(downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
					
						broadcastDownloaded(key, path);
					
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							// check if there are pending changes and save immediately if so
							saveCurrentCache();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, path);
				}
			}
				
			if("com.mivorio.dev137436.app381280.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.KEY");
				if(key != null && key.length() > 0) {
					// Cancellation by the updater sends no broadcast here. It only releases the
					// pending download.
					if(isPendingDownload(key)) {
						if(downloadingFiles != null) {
							downloadingFiles.remove(key);
							if(downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
					
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							// check if there are pending changes and save immediately if so
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			
			if("com.mivorio.dev137436.app381280.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.KEY");
				if(key != null && key.length() > 0) {
					// Errors from the updater are not rebroadcast. The download is only released
					// so the count can reach zero.
					if(isPendingDownload(key)) {
						if(downloadingFiles != null) {
							downloadingFiles.remove(key);
							if(downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							// check if there are pending changes and save immediately if so
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Name of the file whose map is in cache. It is empty until setActiveFile or a load switches
	 * files.
	 */
	private String currentFile = "";
	/**
	 * Name of the save in flight, or empty when none. onCreate sets it to empty.
	 */
	private String pendingSaveFile;
	/**
	 * File to load once the pending save reports.
	 */
	private String queuedFile = "";
	/**
	 * Name of the load in flight, or empty when none. onCreate sets it to empty.
	 */
	private String pendingLoadFile;

	/**
	 * hasPendingChanges compares these: status changes and merges set lastChangeTime, and a
	 * successful save sets lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	
	/**
	 * Static registry shared by every service instance, mapping cache file names to maps.
	 * registerCacheMap creates it lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Set in onCreate. Every broadcast method needs it.
	 */
	LocalBroadcastManager broadcastManager;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * The current file's map. switchCurrentFile and the merge path replace it, and it is null
	 * after onDestroy, which is why the accessors check for null.
	 */
	private AudioCacheMap cache;
	/**
	 * Every status change advances lastChangeTime so the next save writes it, broadcasts
	 * STATUS_CHANGE, and then goes to externalListener if one is set.
	 */
	private CacheManager.CacheStatusListener statusListener = new CacheManager.CacheStatusListener() {
		@Override
		public final void onStatusChanged(String key, final CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(status, key);
			if(externalListener != null)
				externalListener.onStatusChanged(key, status);
		}
	};
	
	private CacheManager.CacheStatusListener externalListener;

	/**
	 * Turns each deletion result from the map into a DELETED broadcast or an ERROR broadcast with
	 * a message.
	 */
	private AudioCacheMap.DeletionListener deletionListener = new AudioCacheMap.DeletionListener()
	{
		@Override
		public final void onDeleted(String key, String path, boolean success)
		{
			if(success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(getString(R.string.unable_to_delete_file, path), key);
		}
	};
	
	/**
	 * Keys of downloads started or reported as DOWNLOADING and not yet ended. It is null rather
	 * than empty.
	 */
	private Set<String> downloadingFiles;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloads;
	
	/**
	 * Built once and reused by the foreground and progress notifications. Its channel id matches
	 * the channel created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}
	
	private void addDownloading(String fromUri) {
		if(downloadingFiles == null) {
			downloadingFiles = new ArraySet<String>();
		}
		downloadingFiles.add(fromUri);
	}

	/**
	 * A null key or a null set counts as not pending.
	 */
	final boolean isPendingDownload(String key) {
		return downloadingFiles != null && key != null && downloadingFiles.contains(key);
	}
	
	/**
	 * Returns -1 when there is no map, for example after onDestroy.
	 */
	@Override
	public final int getProgress(String key) {
		if(cache != null)
			return cache.getProgress(key);
		return -1;
	}

	public final void setProgress(String key, int progress) {
		if(cache != null)
			cache.setProgress(key, progress);
	}

	public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
		if(cache != null)
			cache.setProgressAndStatus(key, progress, status);
	}

	public final void setStatus(String key, CacheItem.CacheState status) {
		if(cache != null)
			cache.setStatus(key, status);
	}

	public AudioCacheService()
	{
		super();
		// Field initializers run before this body, so deletionListener is already set. The status
		// listener is attached only in onCreate.
		cache = new AudioCacheMap(getDefaultCapacity(), deletionListener);
	}

	/**
	 * With a live instance the save happens directly. Otherwise the service is started with
	 * SAVE_CACHE and ONLY_IF_CHANGED, and onStartCommand saves only if hasPendingChanges is true.
	 */
	static void saveCache(final Context context, AudioCacheService service)
	{
		if(service != null) {
			service.saveCurrentCache();
		}
		else {
			Intent startIntent = new Intent("com.mivorio.dev137436.app381280.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			startIntent.putExtra("com.mivorio.dev137436.app381280.extra.ONLY_IF_CHANGED", true);
			context.startService(startIntent);
		}			
	}

	/**
	 * An empty or null name is ignored, and a null map removes the name's entry.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if(cacheMaps != null) {
				if(map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename); 
			}
		}
	}

	private static final String CACHE_PREFS_NAME = "AudioCacheService";
	private static final String NOT_FOUND_PREFIX = "notfound_";

	/**
	 * Stores the flag "notfound_" plus the file name in private preferences. apply writes
	 * asynchronously, and preloadCache reads the flag.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename == null || filename.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putBoolean(NOT_FOUND_PREFIX.concat(String.valueOf(filename)), true);
				edit.apply();
			}
		}
	}

	/**
	 * Registers the map so the name can be resolved through getCacheMap. A save for the name
	 * already pending is dropped, not queued. Starting a save for "b" while "a" is pending
	 * replaces pendingSaveFile, so the SAVED for "a" is then ignored by the saver receiver.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if(filename != null && filename.length() > 0 && map != null && !filename.equals(pendingSaveFile))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, map);
			saverIntent.putExtra("com.mivorio.dev137436.app381280.extra.FILENAME", filename);
			// The saver hands this back with SAVED; changes after it still count as pending.
			saverIntent.putExtra("com.mivorio.dev137436.app381280.extra.TIMESTAMP", System.currentTimeMillis());
			pendingSaveFile = filename;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}
	/**
	 * With no registered map, an empty one is registered and filled from disk by loadCache.
	 * Otherwise the registered map is adopted, takes the listeners and, if merge is true, absorbs
	 * the entries of the outgoing map. currentFile changes last in both cases.
	 */
	private void switchCurrentFile(String filename, boolean merge) {
		AudioCacheMap existingMap = getCacheMap(filename);
		if(existingMap == null) {
			cache = new AudioCacheMap(getDefaultCapacity(), deletionListener);
			cache.statusListener = statusListener;
			registerCacheMap(filename, cache);

			loadCache(filename);
		}
		else {
			existingMap.deletionListener = deletionListener;
			existingMap.statusListener = statusListener;
			if(merge && cache != null && existingMap != cache)
				existingMap.mergeFrom(cache);
			cache = existingMap;
		}
		currentFile = filename;
	}
	
	public static AudioCacheMap getCacheMap(String filename) {
		if(filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Called when the active-download count reaches zero and from onDestroy.
	 */
	private void saveCurrentCache() {
		if(hasPendingChanges()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * A second request for the file already loading is ignored. The loader is started as an
	 * ordinary service, not a foreground one.
	 */
	final void loadCache(String filename) {
		if(filename != null && filename.length() > 0 && !filename.equals(pendingLoadFile)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.mivorio.dev137436.app381280.extra.FILENAME", filename);
			pendingLoadFile = filename;
			this.startService(loaderIntent);
			if(filename.equals(queuedFile))
				queuedFile = "";
		}
	}

	/**
	 * Each broadcast uses the default category, which every filter registered in onCreate also
	 * requires.
	 */
	final void broadcastCancelled(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The bare ERROR carries an empty FILE extra.
		intent.putExtra("com.mivorio.dev137436.app381280.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String key, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same ERROR action as broadcastError, with a message and the key in FILE.
	 */
	final void broadcastErrorMessage(String message, String key)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev137436.app381280.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastStatusChange(CacheItem.CacheState status, String key)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app381280.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status must not be null, because name() is called on it.
		intent.putExtra("com.mivorio.dev137436.app381280.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev137436.app381280.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a change at 1000 and a save started at 1200 give lastSaveTime 1200, so there is
	 * nothing pending. A change at 1300, made while that save ran, stays pending.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public IBinder onBind(Intent intent) {
	    // Returns a LocalBinder constructed with this service.
	    return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later the channel must exist before a notification on "audio_cache" is
		// shown. It is created quiet, without badge, lights or vibration, and hidden on the lock
		// screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			// Register the channel with the system
			notificationManager.createNotificationChannel(channel);
		}

		// A missing map or the shared EMPTY map is replaced by a fresh one before the status
		// listener is attached.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCapacity(), deletionListener);
		}
		cache.statusListener = statusListener;

		// Each receiver is registered only once. Clearing the pending names here lets the first
		// save or load through.
		if(downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev137436.app381280.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.mivorio.dev137436.app381280.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.mivorio.dev137436.app381280.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.mivorio.dev137436.app381280.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.mivorio.dev137436.app381280.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
		}

		if(saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev137436.app381280.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.mivorio.dev137436.app381280.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.mivorio.dev137436.app381280.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
			pendingSaveFile = "";
		}

		if(loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev137436.app381280.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.mivorio.dev137436.app381280.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.mivorio.dev137436.app381280.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.mivorio.dev137436.app381280.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
			pendingLoadFile = "";
		}
		
		if(updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev137436.app381280.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.mivorio.dev137436.app381280.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.mivorio.dev137436.app381280.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
		}
	}

	/**
	 * Receivers are unregistered first, so results of the final save are not handled by this
	 * instance.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the name before saveCurrentCache stops startSaver from skipping the final
			// save because an earlier save of the same file was still pending.
			pendingSaveFile = "";
		}

		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}
		
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrentCache();

		if(cache != null) {
			// The map can stay in the static registry, so the listeners are detached from it.
			cache.statusListener = null;
			cache.deletionListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind (Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onTaskRemoved (Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The first three actions are checked with separate ifs. Only the chain from SET_ITEM
		// onward is exclusive, and SET_ITEM does nothing.
		String action = intent.getAction();

		if(action.equals("com.mivorio.dev137436.app381280.AudioCache.action.START"))
		{
			// service started
			return Service.START_NOT_STICKY;
		}
		if(action.equals("com.mivorio.dev137436.app381280.AudioCache.action.SAVE_CACHE"))
		{
			// An empty or missing name falls back to currentFile. Without ONLY_IF_CHANGED the save
			// runs even when nothing changed.
			String filename = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				if(currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app381280.extra.ONLY_IF_CHANGED", false);
			
			if(!onlyIfChanged || hasPendingChanges())
				saveFile(filename);
		}
		if(action.equals("com.mivorio.dev137436.app381280.AudioCache.action.LOAD_CACHE"))
		{
			// Same fallback to currentFile before loading.
			String filename = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				if(currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}
			loadCache(filename);
		}
		if(action.equals("com.mivorio.dev137436.app381280.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.mivorio.dev137436.app381280.AudioCache.action.DOWNLOAD"))
		{
			// DOWNLOAD passes the key, overwrite flag, autoplay flag and optional PendingIntent on
			// unchanged.
			String cacheKey = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app381280.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY_INTENT");
			
			downloadWithOptions(cacheKey, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.mivorio.dev137436.app381280.AudioCache.action.DELETE"))
		{
			String cacheKey = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FROM_URI");
			deleteCache(cacheKey);
		}

		return Service.START_NOT_STICKY;
	}
	
	public final boolean download(String cacheKey, boolean autoplay)
	{
		// Never overwrites and supplies no autoplay intent.
		return downloadWithOptions(cacheKey, false, autoplay, null);
	}
	
	/**
	 * Returns true if the key is already pending, if an existing cached file is found, or if a
	 * download starts. Returns false when there is no map, the key is empty, or the device is
	 * offline. Example: a cached key whose file was removed from disk falls through and is
	 * downloaded again when online.
	 */
	public final boolean downloadWithOptions(String cacheKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if(isPendingDownload(cacheKey))
			return true;

		if(cache != null && cacheKey != null && cacheKey.length() > 0) {
			
			// if not overwriting an existing file, then check for pre-existing file location
			if(!overwrite && cache.isCached(cacheKey))
			{
				// A cached entry whose file still exists is marked READY and reported as
				// ALREADY_IN_CACHE without any network use.
				String existingPath = cache.getFilePath(cacheKey);
				{
					File existingFile = new File(existingPath);
					if(existingFile.exists()) {
						cache.setStatus(cacheKey, CacheItem.CacheState.READY);
						
						broadcastAlreadyInCache(cacheKey, existingPath);

						return true;
					}
				}
			}

			// Offline, the method returns false and leaves the item's status unchanged.
			if(NetworkUtils.isOnline())
			{
				cache.setStatus(cacheKey, CacheItem.CacheState.QUEUED);

				// The mkdirs result is ignored, so an existing directory is not a problem.
				File cacheDir = new File(cache.getDirectory());
				cacheDir.mkdirs();

				// The new path is stored first so that TO_PATH below reads it back from the map.
				String newPath = cache.createFilePath(cacheKey);
				cache.setPath(cacheKey, newPath);
	
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", cacheKey);
				downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.TO_PATH",  cache.getFilePath(cacheKey));
				downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY", autoplay);
				// This tag lets DOWNLOADED be matched to the current file even after the key
				// leaves the map, and lets it be routed to the updater if the file has been
				// switched.
				downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader is always told not to overwrite. The overwrite parameter only
				// bypasses the cached-file check above.
				downloadIntent.putExtra("com.mivorio.dev137436.app381280.extra.OVERWRITE", false);
				// Responses of type text/html are listed as unacceptable for the downloader.
				ArrayList<String> ignoreTypes = new ArrayList<String>();
				ignoreTypes.add("text/html");

				downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app381280.extra.UNACCEPTABLE_MIME_TYPES", ignoreTypes);

				// Only a started download raises the count, since only its end lowers it again.
				startForegroundNotification(getNotificationBuilder()
					.setContentText("")
					.build());
				// The count and foreground start come before the downloader starts, so even a
				// quick end event finds a count to lower.
				startService(downloadIntent);
			
				addDownloading(cacheKey);

				return true;
			}
		}
		return false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String key) {
		if(cache != null)
			return cache.getStatus(key);
		return CacheItem.CacheState.NONE;
	}

	
	public final String getCacheDirectory() {
		if(cache != null)
			return cache.getDirectory();
		return "";
	}

	public final String getCacheFilePath(String key) {
		return cache != null ? cache.getFilePath(key) : "";
	}

	public final String getCacheFileName(String key) {
		return cache != null ? cache.getFileName(key) : "";
	}
	
	
	public final boolean containsCache(String key)
	{
		return cache != null ? cache.contains(key) : false;
	}

	public final boolean isCached(String key)
	{
		return cache != null ? cache.isCached(key) : false;
	}
	
	
	/**
	 * Example: with currentFile "a", setActiveFile("b") registers and saves a's map, then switches
	 * to b without merging. With currentFile empty, entries gathered before any file was chosen
	 * are merged into b's map.
	 */
	public final void setActiveFile(String fileName) {
		if(fileName.length() > 0) {
			if(cache == null) {
				switchCurrentFile(fileName, false);
			}
			else if(!fileName.equals(currentFile)) {
				if(currentFile == null || currentFile.length() <= 0) {
					switchCurrentFile(fileName, true);
				}
				else {
					registerCacheMap(currentFile, cache);
					saveFile(currentFile);
					switchCurrentFile(fileName, false);
				}
			}
		}
	}
	

	private void saveFile(String filename) {
		startSaver(filename, cache);
	}

	public final void preloadCache(String filename) {
		// Skips files flagged as not found and the current file. The loader runs with
		// MERGE_AND_DELETE, and its LOADED result folds the file into the current map through the
		// loader receiver.
		if(filename.length() > 0) {
			boolean notFound = false;
			if(filename != null && filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE);
				if(prefs != null) {
					notFound = prefs.getBoolean(NOT_FOUND_PREFIX.concat(String.valueOf(filename)), false);
				}
			}

			if(!notFound && !filename.equals(currentFile))
			{
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.mivorio.dev137436.app381280.extra.FILENAME", filename);
				loaderIntent.putExtra("com.mivorio.dev137436.app381280.extra.MERGE_AND_DELETE", true);
				this.startService(loaderIntent);
			}
		}
	}

	public final void setSaved(String key, boolean saved) {
		if(cache != null)
		{
			cache.setSaved(key, saved);
		}
	}

	public final CacheItem getCacheItem(String key) {
		// Returns CacheItem.empty() when there is no map.
		return cache != null ? cache.get(key) : CacheItem.empty();
	}

	/**
	 * Returns false when offline, when the key is not cached, or when there is no map. It returns
	 * true for a cached key even if its path is empty and nothing is deleted. An existing file is
	 * deleted in the background and the callback updates the item. A missing file is marked
	 * unsaved and READY at once, with no broadcast.
	 */
	public final boolean deleteCache(String key) {
		if(cache != null && key != null && key.length() > 0) {
			if(NetworkUtils.isOnline()) {
				if(cache.isCached(key))
				{
					final String cachedKey = key;
					final String cachedPath = cache.getFilePath(key);
					if(cachedPath != null && cachedPath.length() > 0)
					{
						File file = new File(cachedPath);
						if(file.exists())
						{
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onResult(boolean success) {
									if(success) {
										cache.setSaved(cachedKey, false);
										cache.setStatus(cachedKey, CacheItem.CacheState.READY);
										broadcastDeleted(cachedKey, cachedPath);
									}
									else {
										broadcastErrorMessage(getString(R.string.unable_to_delete_file, cachedPath), cachedKey);
									}
								}
							});
							deleteTask.execute(cachedPath);
						}
						else {
							cache.setSaved(key, false);
							cache.setStatus(key, CacheItem.CacheState.READY);
						}
					}

					return true;
				}
			}
		}
		return false;
	}

	public final void cancelDownload(String key) {
		if(cache != null && key != null && key.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(key);

			// Only queued or downloading items are cancelled. The downloader's CANCELLED broadcast
			// then releases the pending download and lowers the count.
			if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.mivorio.dev137436.app381280.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.mivorio.dev137436.app381280.extra.FROM_URI", key);
				cancelIntent.putExtra("com.mivorio.dev137436.app381280.extra.TIMESTAMP", System.currentTimeMillis());
				// Tagged with currentFile so that the CANCELLED broadcast can be matched to the
				// current file.
				cancelIntent.putExtra("com.mivorio.dev137436.app381280.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(cancelIntent);
			}
		}
	}
}
