/*
 * Holds the mutable cache record of one episode and the enum of states that record can be in. Each
 * state carries a string resource that getLabel resolves against a context.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the state of an episode, whether its file is saved in the cache
 * directory, the name of that file and the saved play position in ms (-1 = none).
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE(R.string.cache_state_none),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.cache_state_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		PLAYING(R.string.cache_state_playing),
		STREAMING(R.string.cache_state_streaming),
		PAUSED(R.string.cache_state_paused),
		STOPPED(R.string.cache_state_stopped),
		CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error),
		READY(R.string.cache_state_ready);

		private final int labelId;

		CacheState(int labelId) {
			this.labelId = labelId;
		}

		/**
		 * The label is resolved on every call, so it follows the resources of the context passed
		 * in.
		 */
		public CharSequence getLabel(Context context) {
			return context.getText(labelId);
		}
	}

	public CacheState state = CacheState.NONE;
	public boolean saved;
	public String fileName = "";
	public int progress = -1;

	/**
	 * Each call gives a new instance, so a caller can change its public fields without affecting
	 * anyone else.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
