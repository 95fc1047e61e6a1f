/*
 * Marks one episode as downloaded in a named cache file, on the worker thread of a foreground
 * IntentService. It prefers the map AudioCacheService has registered, so in-memory state stays
 * consistent. Otherwise it reads the file or starts a new map. After updating the item, it
 * rewrites the whole file and echoes the request's extras in a result broadcast.
 */
package com.mivorio.dev137436.app381280;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: the item KEY
 * of the map of AUDIO_CACHE_FILENAME (the registered one, else the one on disk, else a new one)
 * becomes saved and DOWNLOADED with PATH, and the file is written. Broadcasts
 * AudioCacheUpdater.broadcast.SAVED, CANCELLED or ERROR with all extras of the request (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored without a broadcast.
		if(!"com.mivorio.dev137436.app381280.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String fileName = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.KEY");
		String result = "CANCELLED";
		if(!cancelled) {
			result = "SAVED";
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
				if(map == null) {
					try {
						map = AudioCacheMap.read(this, fileName);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
					}
				}
				// Only the file name part of PATH is stored. getFilePath later resolves it against
				// the cache directory.
				map.setPath(key, intent.getStringExtra("com.mivorio.dev137436.app381280.extra.PATH"));
				map.setSaved(key, true);
				// When the map is the registered one, its statusListener, if one is set, hears the
				// change to DOWNLOADED.
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				// The whole map is rewritten, not just this entry.
				map.write(this, fileName);
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		AudioCacheSaver.broadcast(this, "com.mivorio.dev137436.app381280.AudioCacheUpdater.broadcast." + result, intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
