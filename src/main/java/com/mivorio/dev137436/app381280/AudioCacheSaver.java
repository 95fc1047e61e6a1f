/*
 * A foreground IntentService that saves a registered cache map to disk, one request at a time on
 * its worker thread. Its static helpers are shared: AudioCacheUpdater uses startForeground, and
 * AudioCacheLoader and AudioCacheUpdater send their results through broadcast. A request handled
 * after onDestroy writes nothing and reports CANCELLED.
 */
package com.mivorio.dev137436.app381280;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that app-private
 * file and broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED or ERROR with FILENAME. It is
 * started as a foreground service, so it calls startForeground when created.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	static void startForeground(Service service) {
		// Every service using this helper posts under channel "audio_cache" and notification id
		// R.id.audio_cache_notification, so they share one notification.
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.build();
		service.startForeground(R.id.audio_cache_notification, notification);
	}

	/** Broadcasts action with all extras of the request. */
	static void broadcast(Context context, String action, Intent request) {
		Intent intent = new Intent(action);
		// An intent's categories must all appear in a receiver's IntentFilter, so receivers have
		// to list CATEGORY_DEFAULT to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra of the request lets receivers tell which file, and which key if any,
		// the result belongs to.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called at creation, before any request is handled.
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "CANCELLED";
		if(!cancelled) {
			result = "SAVED";
			try {
				// With no registered map, the request takes the ERROR path instead of writing an
				// empty file.
				if(map == null)
					throw new IOException("No cache map registered for " + fileName);
				map.write(this, fileName);
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		broadcast(this, "com.mivorio.dev137436.app381280.AudioCacheSaver.broadcast." + result, intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
