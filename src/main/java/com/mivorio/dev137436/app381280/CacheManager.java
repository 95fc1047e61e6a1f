/*
 * A lookup interface for episode cache data, keyed by URI, with a listener type for state changes
 * of a key.
 */
package com.mivorio.dev137436.app381280;

/**
 * Answers the download state and the saved play position of episodes, keyed by episode URI.
 */
public interface CacheManager
{
	interface CacheStatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	int getProgress(String key);

	CacheItem.CacheState getStatus(String key);
}
