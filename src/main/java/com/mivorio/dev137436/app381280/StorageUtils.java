/*
 * Answers whether shared storage can be written by comparing the platform's storage state with
 * MEDIA_MOUNTED, so a read-only mount counts as unavailable.
 */
package com.mivorio.dev137436.app381280;

import android.os.Environment;

/**
 * State of the shared (external) storage.
 */
public final class StorageUtils {
  private StorageUtils() {
  }

  /** True when the external storage is mounted for reading and writing. */
  public static boolean isExternalStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
