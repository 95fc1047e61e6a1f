/*
 * The constants carry no data or behavior of their own.
 */
package com.mivorio.dev137436.app381280;

/**
 * How an episode is played: streamed from its URL, or downloaded into the cache first.
 */
public enum PlayMode {
  STREAM,
  DOWNLOAD
}
