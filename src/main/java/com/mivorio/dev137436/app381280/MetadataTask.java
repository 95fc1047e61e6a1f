/*
 * Base for metadata lookups whose StreamMetadata is computed in the background; onPostExecute runs
 * on the UI thread and hands the result, together with uri, which subclasses may set, to the
 * listener given at construction.
 */
package com.mivorio.dev137436.app381280;

import android.os.AsyncTask;

/**
 * Reads a track's metadata off the UI thread and hands it to the listener; a cancelled task
 * reports nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

  public interface Listener {
    void onMetadataReady(String uri, StreamMetadata info);
  }

  private final Listener listener;
  /** The uri the result belongs to, when the task has one. */
  protected volatile String uri;

  protected MetadataTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPostExecute(StreamMetadata info) {
    listener.onMetadataReady(uri, info);
  }
}
