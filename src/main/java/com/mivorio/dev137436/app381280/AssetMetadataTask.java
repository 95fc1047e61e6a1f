/*
 * In the MetadataTask background step, opens the asset's byte range with MediaMetadataRetriever
 * and reads its title tag. FileMetadataTask.fromTitle turns that title into StreamMetadata, and
 * any runtime failure of the retriever gives an empty result.
 */
package com.mivorio.dev137436.app381280;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of a track packed in the app's assets; a track without one gives
 * StreamMetadata.empty().
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

  public AssetMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The start offset and length are passed because an asset descriptor can point into a larger
      // packed file.
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return FileMetadataTask.fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
    } catch (RuntimeException e) {
      return StreamMetadata.empty();
    } finally {
      FileMetadataTask.release(retriever);
      try {
        file.close();
      } catch (IOException e) {
        // Nothing was written, so there is nothing to lose.
      }
    }
  }
}
