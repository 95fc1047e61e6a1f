/*
 * Opens a MediaMetadataRetriever on the given path or URL in the background, reads only the title
 * tag and always releases the retriever. If the source cannot be opened or read, the result is the
 * empty metadata rather than an error.
 */
package com.mivorio.dev137436.app381280;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title of a track from a file path or an http(s) URL; a track without one gives
 * StreamMetadata.empty().
 */
public class FileMetadataTask extends MetadataTask<String> {

  public FileMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected StreamMetadata doInBackground(String... uris) {
    uri = uris[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        // http and https sources use the overload that takes request headers, here an empty map.
        // Any other text is treated as a local path.
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(uri);
      }
      return fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
    } catch (RuntimeException e) {
      return StreamMetadata.empty();
    } finally {
      release(retriever);
    }
  }

  /**
   * An IOException from release is swallowed, so cleanup never turns a result into a failure.
   */
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException e) {
      // Only the native resources were still held.
    }
  }

  static StreamMetadata fromTitle(String title) {
    // A null or empty title gives the same empty result as a failed read.
    return title != null && title.length() > 0 ? new StreamMetadata(title) : StreamMetadata.empty();
  }
}
