/*
 * Holds cache entries in an access-ordered LinkedHashMap, so its iteration order runs from least
 * to most recently used. Setters create missing entries through item(), while getters return
 * defaults and never add one. A put past capacity evicts the head entry and, when it was saved,
 * deletes its file. read and write share a flat binary format, so a map written by write can be
 * read back by read.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by episode URI. Downloaded files go to the "audio"
 * folder of the app's cache directory. Past capacity the least recently used entry is dropped and
 * its saved file deleted, which deletionListener hears of. statusListener hears of every change of
 * an entry's state. Methods are synchronized because the saver writes maps on its own thread.
 */
public class AudioCacheMap
{
	public interface DeletionListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, every entry added is evicted by the same put that adds it, so this map
	 * stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeletionListener deletionListener;
	public CacheManager.CacheStatusListener statusListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeletionListener deletionListener)
	{
		this.deletionListener = deletionListener;
		// The third argument true makes get and put move an entry to the end. For example, with
		// capacity 2, keys A and B, then get(A) and put(C), B is the entry evicted.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// This runs after every insertion. With capacity 2, the third distinct key makes
				// the size 3, and the eldest entry is removed.
				if(size() <= capacity)
					return false;
				// Only saved entries own a file on disk. Unsaved ones are dropped without touching
				// the file system, and the listener is not told.
				if(eldest.getValue().saved) {
					String path = new File(getDirectory(), eldest.getValue().fileName).getPath();
					boolean success = new File(path).delete();
					if(AudioCacheMap.this.deletionListener != null)
						AudioCacheMap.this.deletionListener.onDeleted(eldest.getKey(), path, success);
				}
				return true;
			}
		};
	}

	/**
	 * This is the only path that creates entries, and its put can evict another entry. Callers
	 * hold the map's lock, except read, which fills a map before it is shared.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** True when the key's file has been downloaded and not deleted since. */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.saved;
	}

	public synchronized CacheItem get(String key) {
		CacheItem item = items.get(key);
		// An unknown key gives CacheItem.empty() rather than null, and the key is not added.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setStatus(String key, CacheItem.CacheState status) {
		CacheItem item = item(key);
		if(item.state != status) {
			item.state = status;
			if(statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setSaved(String key, boolean saved) {
		item(key).saved = saved;
	}

	public synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		// -1 means no entry exists for the key. Stored progress values come from setProgress or
		// from the file.
		return item != null ? item.progress : -1;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public String getDirectory() {
		Context context = MivorioApplication.getAppContext();
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when shared storage is unavailable, and the app's
		// internal cache directory is used then.
		return new File(dir != null ? dir : context.getCacheDir(), "audio").getPath();
	}

	/** A path in the cache directory named after the key's hash and its last path segment. */
	public String createFilePath(String key) {
		String segment = Uri.parse(key).getLastPathSegment();
		// For a key whose last segment is "ep.mp3", the name is the hex of key.hashCode() plus
		// "_ep.mp3". The hash keeps different URIs with the same last segment apart. A URI without
		// path segments gets only the hex part.
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + (segment != null ? "_" + segment : "")).getPath();
	}

	/** Only the file name is kept; files are always looked up in the cache directory. */
	public synchronized void setPath(String key, String path) {
		item(key).fileName = new File(path).getName();
	}

	/**
	 * The path of the key's file, or "" when none is recorded. A name that is not a key, such as a
	 * CacheItem's fileName, is looked up in the cache directory.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// For an unknown key, the argument itself is treated as a file name in the cache
		// directory.
		String name = item != null ? item.fileName : key;
		return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	/** Entries of other replace entries of this map under the same key. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// Both locks are held, this map's first, so the other map cannot change during the copy.
		// putAll goes through put, so entries past capacity are evicted and their saved files
		// deleted.
		synchronized(other) {
			items.putAll(other.items);
		}
	}

	/** Reads a map written by write from the app-private file fileName. */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		// The map gets the default capacity and no deletion listener. If the file holds more
		// entries than that, the earliest entries read are evicted as later ones are added.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			// The format is an entry count, then for each entry: key, state name, saved flag, file
			// name and progress. It must stay in the same order as write.
			for(int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item(in.readUTF());
				// A state name that CacheState does not contain makes valueOf throw
				// IllegalArgumentException, which is not an IOException.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.saved = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
			}
		}
		return map;
	}

	synchronized void write(Context context, String fileName) throws IOException {
		// MODE_PRIVATE replaces any earlier contents of the file.
		try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			// Entries are written in iteration order, least recently used first, so read rebuilds
			// the same recency order. Iterating does not count as access.
			out.writeInt(items.size());
			for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.saved);
				out.writeUTF(item.fileName);
				out.writeInt(item.progress);
			}
		}
	}
}
