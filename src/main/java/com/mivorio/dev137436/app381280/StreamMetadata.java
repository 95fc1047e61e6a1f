/*
 * Plain value holder that the metadata tasks fill in field by field.
 */
package com.mivorio.dev137436.app381280;

/**
 * What a metadata task found out about a track or stream: its song title and, for a Shoutcast
 * stream, the server's listener statistics. empty() is the one shared instance for "nothing found".
 */
public final class StreamMetadata {
  /**
   * Every caller of empty() gets this same object, so its public fields must stay unset.
   */
  private static final StreamMetadata EMPTY = new StreamMetadata("");

  public int currentListeners;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  /** Nonzero while the stream is online. */
  public int status;

  private final String songTitle;

  StreamMetadata(String songTitle) {
    // A null title is stored as an empty string, so getSongTitle never returns null.
    this.songTitle = songTitle != null ? songTitle : "";
  }

  public static StreamMetadata empty() {
    return EMPTY;
  }

  public String getSongTitle() {
    return songTitle;
  }
}
