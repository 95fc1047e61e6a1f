/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and hands it
 * to AudioCacheService. If the service was destroyed while reading, the map is not handed over and
 * the result is reported as cancelled.
 */
package com.mivorio.dev137436.app381280;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME, registers the map with
 * AudioCacheService.registerCacheMap and broadcasts AudioCacheLoader.broadcast.LOADED, or
 * FILE_NOT_FOUND, CANCELLED or ERROR, with FILENAME and MERGE_AND_DELETE echoed back.
 */
public class AudioCacheLoader extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev137436.app381280.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheMap map = AudioCacheMap.read(this, fileName);
			// A map read after onDestroy is dropped, and the check below then reports CANCELLED
			// even though the read succeeded.
			if(!cancelled)
				AudioCacheService.registerCacheMap(fileName, map);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		if(cancelled)
			result = "CANCELLED";
		AudioCacheSaver.broadcast(this, "com.mivorio.dev137436.app381280.AudioCacheLoader.broadcast." + result, intent);
	}

	@Override
	public void onDestroy() {
		// Written on the main thread and read on the worker thread, which is why the field is
		// volatile.
		cancelled = true;
		super.onDestroy();
	}
}
