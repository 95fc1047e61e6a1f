/*
 * Copies one audio item to a file in shared storage, registers that file with the media store and
 * makes it the system default for the requested sound type. onHandleIntent reads the item, the
 * optional asset folder and the type from extras. copy then streams the bytes from an asset, an
 * HTTP connection or a local path, and after that the media row is inserted. Every request ends
 * with exactly one local broadcast: RINGTONE_SET only when the insert returned a URI, ERROR for
 * anything else.
 */
package com.mivorio.dev137436.app381280;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies an audio item (an asset under AUDIO_FOLDER, a local file or a remote file) into the
 * public folder for its RINGTONE_TYPE, registers it with the media store and makes it the default
 * ringtone, notification or alarm sound. Broadcasts RINGTONE_SET when done, else ERROR.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.mivorio.dev137436.app381280.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // Without a RINGTONE_TYPE extra the item becomes the phone ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String action = PREFIX + "ERROR";
    try {
      String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
          : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
      // The file keeps the last path segment of the item's URI, so an item "sounds/bell.mp3"
      // becomes bell.mp3 in the chosen folder and overwrites any earlier file of that name. A
      // missing AUDIO_ITEM throws here and ends as ERROR.
      File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
      file.getParentFile().mkdirs();
      copy(item, folder, file);

      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      // A null URI from the insert leaves the default untouched and the action at ERROR.
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      if (uri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        action = PREFIX + "RINGTONE_SET";
      }
    } catch (IOException | RuntimeException e) {
      // Reported as ERROR below.
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
  }

  private void copy(AudioItem item, String folder, File to) throws IOException {
    InputStream in;
    HttpURLConnection conn = null;
    if (item.isAsset()) {
      in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    } else if (item.isRemote()) {
      conn = HttpFetcher.openConnection(item.uri, "audio/*", null, 30000, 60000);
      if (conn == null) {
        throw new IOException("Not an HTTP address: " + item.uri);
      }
      in = conn.getInputStream();
    } else {
      in = new FileInputStream(item.uri);
    }
    // Both streams close even when the copy fails, and if opening the output file throws, the
    // input that is already open is still closed.
    try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
      byte[] buffer = new byte[16 * 1024];
      int n;
      while ((n = input.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
    } finally {
      // The remote connection is released only after its stream has been closed.
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
