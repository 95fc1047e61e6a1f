/*
 * Runs queued downloads. onHandleIntent reads the request extras on the service's worker thread.
 * downloadFile then resolves the target file, holds a Wi-Fi lock and streams the response through
 * HttpFetcher, while a ProgressReporter turns HttpFetcher's callbacks into progress broadcasts.
 * Cancels are acted on in onStartCommand on the main thread, which sets the volatile cancelled
 * flags on the service and on the published reporter so the worker sees them. The outcome
 * broadcast is picked after downloadFile returns: a cancel wins over success, and I/O failures are
 * broadcast from inside downloadFile.
 */
package com.mivorio.dev137436.app381280;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This service is used to download files.  It operates off the UI thread.
 * Clients may register for local broadcasts with one of the following actions to receive updates:
 * {@code com.mivorio.dev137436.app381280.FileDownloader.broadcast.DOWNLOADING}
 * {@code com.mivorio.dev137436.app381280.FileDownloader.broadcast.PROGRESS}
 * {@code com.mivorio.dev137436.app381280.FileDownloader.broadcast.CANCELLED}
 * {@code com.mivorio.dev137436.app381280.FileDownloader.broadcast.ERROR}
 * {@code com.mivorio.dev137436.app381280.FileDownloader.broadcast.DOWNLOADED}
 * Note that the extras of the incoming intent are copied into each broadcast.
 * To cancel a download send an intent with the following action:
 * {@code com.mivorio.dev137436.app381280.FileDownloader.action.CANCEL}
 */
public class FileDownloader extends IntentService {
  /**
   * Passed to the IntentService constructor as the worker name, and also used in the Wi-Fi lock
   * tag.
   */
  public static final String TAG = "FileDownloader";

  /* Begin incoming intent actions and parameters that the clients can send to download stuff */
  public static final String ACTION_CANCEL = "com.mivorio.dev137436.app381280.FileDownloader.action.CANCEL";

  /**
   * Also put on every outgoing broadcast, where it carries the URL the broadcast is about.
   */
  public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app381280.extra.FROM_URI";
  public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app381280.extra.TIMESTAMP";
  /**
   * May name a directory, in which case the file name is guessed from the URL.
   */
  public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app381280.extra.TO_PATH";
  public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app381280.extra.ACCEPT_HEADER";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app381280.extra.UNACCEPTABLE_MIME_TYPES";
  /**
   * Read with a default of true, so a request without this extra downloads again over an existing
   * file.
   */
  public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app381280.extra.OVERWRITE";
  /* End incoming intent actions and parameters that the clients can send to manage file transfers */

  /* Begin outgoing broadcast intents and parameters that the clients can receive to be aware of the progress of file transfers */
  public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app381280.FileDownloader.broadcast.DOWNLOADING";
  public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app381280.FileDownloader.broadcast.PROGRESS";
  public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app381280.FileDownloader.broadcast.DOWNLOADED";
  public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app381280.FileDownloader.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app381280.FileDownloader.broadcast.ERROR";

  public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app381280.extra.PROGRESS_BYTES";
  public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app381280.extra.TOTAL_BYTES";
  public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app381280.extra.ERROR_MESSAGE";
  /* End outgoing broadcast intents and parameters that the clients can receive to be aware of the progress of file transfers */

  private volatile String sourceUrl;
  /**
   * Written by the worker for the current request and read by onStartCommand on the main thread.
   * Zero means unknown and turns off the stale-cancel check.
   */
  private volatile long timestamp;
  /**
   * Set from the main thread by a matching cancel or by onDestroy. The worker checks it after
   * downloadFile returns.
   */
  private volatile boolean cancelled;

  /**
   * Assigned in onCreate; every broadcast helper depends on it.
   */
  LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super(TAG);
  }

  /**
   * Returns the file on success or when an existing file is kept. It returns null after an I/O
   * error, which has already been broadcast, or when the URL or path is null. An
   * IllegalArgumentException from the filename guess is not caught here.
   */
  private File downloadFile(@Nullable String sourceUrl, @Nullable String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent clientIntent) {
    if (sourceUrl != null && targetPath != null) {
      File file = new File(targetPath);
      if (file.isDirectory()) {
        // Only the URL is passed, with no content disposition or MIME type, so the name comes from
        // the URL alone.
        String guessFilename = URLUtil.guessFileName(sourceUrl, null, null);
        if (guessFilename == null) {
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
        file = new File(file, guessFilename);
      }
      // An existing file is returned without a DOWNLOADING broadcast, and onHandleIntent then
      // reports it as DOWNLOADED.
      if (!overwrite && file.exists()) {
        return file;  // already downloaded
      }
      @SuppressLint("WifiManagerLeak") WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      // A full-mode lock keeps Wi-Fi up for the length of the transfer.
      WifiManager.WifiLock wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-" + TAG);
      try {
        if (wifiLock != null) {
          // Not reference counted, so the single release in the finally block frees it however
          // many times it was acquired.
          wifiLock.setReferenceCounted(false);
          try {
            wifiLock.acquire();
          } catch (UnsupportedOperationException e) {
            // A failed acquire is only logged, and the download goes ahead without the lock.
            e.printStackTrace();
          }
        }
        String absolutePath = file.getAbsolutePath();
        broadcastDownloading(sourceUrl, absolutePath, clientIntent);
        // The reporter gets its own copy of the client intent, which it uses for the extras of its
        // progress broadcasts.
        ProgressReporter progressReporter = new ProgressReporter(sourceUrl, new Intent(clientIntent));
        reporter = progressReporter;
        // A cancel that came before the reporter was published only set the service's flag.
        progressReporter.cancelled = cancelled;
        if (sourceUrl == null) {
          throw new IllegalArgumentException("spec cannot be null");
        }
        // If no connection is returned, nothing is written, but the file is still returned and
        // later reported as downloaded.
        HttpURLConnection conn = HttpFetcher.openConnection(sourceUrl, acceptHeader, null, 30000, 60000);
        if (conn != null) {
          if (unacceptableMimeTypes != null) {
            if (HttpFetcher.hasContentType(conn, unacceptableMimeTypes)) {
              // FileNotFoundException is an IOException, so the catch below turns this into an
              // ERROR broadcast carrying this message.
              throw new FileNotFoundException("Unacceptable content-type.");
            }
          }
          HttpFetcher.downloadTo(conn, file, progressReporter);
        }
        return file;
      } catch (IOException e) {
        e.printStackTrace();
        broadcastError(sourceUrl, e.getMessage(), clientIntent);
      } finally {
        // Runs on every exit, including the normal return and uncaught runtime exceptions.
        if (wifiLock != null) {
          if (wifiLock.isHeld()) {
            wifiLock.release();  /* Invoke to avoid 'WifiLock finalized while still held' warning in logs */
          }
        }
      }
    }
    return null;
  }

  @Override public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Flags both the service and any running reporter, so the reporter's next onProgress returns
   * true.
   */
  @Override public void onDestroy() {
    cancelled = true;
    ProgressReporter reporter = this.reporter;
    if (reporter != null) {
      reporter.cancelled = true;
    }
    super.onDestroy();
  }

  /**
   * Bridges HttpFetcher's download callbacks to PROGRESS broadcasts. Its cancelled flag is written
   * from the main thread and read on the worker.
   */
  final class ProgressReporter implements HttpFetcher.DownloadListener {
    private String url;
    private Intent intent;
    volatile boolean cancelled;
    private long totalBytes;

    ProgressReporter(String url, Intent intent) {
      this.url = url;
      this.intent = intent;
    }

    // Bytes between progress reports: 5% of the total, but no less than 2 MB
    @Override public final int getProgressInterval() {
      // Example: a 100 MiB total (104857600 bytes) gives 5242880, which beats 2097152. An unknown
      // total of 0 gives the 2097152 floor.
      return Math.max((int)(totalBytes * .05), 2048 * 1024);
    }

    @Override public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    /**
     * Once cancelled, no more progress is broadcast, and the returned flag tells the caller to
     * stop.
     */
    @Override public final boolean onProgress(long progressBytes) {
      if (!cancelled) {
        broadcastProgress(url, progressBytes, totalBytes, intent);  // cue everyone in on the progress
      }
      return cancelled;
    }
  }

  /**
   * The reporter of the current download, published so onStartCommand and onDestroy on the main
   * thread can flag it directly.
   */
  volatile ProgressReporter reporter;

  /**
   * Runs on the worker thread, one intent at a time, in the order the intents were queued.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel is also queued by onStartCommand, but it was handled there.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> mimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    if (sourceUrl != null && targetPath != null) {
      File file = downloadFile(sourceUrl, targetPath, acceptHeader, mimeTypes, overwrite, intent);
      // Checked before the file so that a cancel during or before the transfer is reported as
      // CANCELLED even when a file came back.
      if (cancelled) {
        broadcastCancelled(sourceUrl, intent);
      } else if (file != null) {
        broadcastDownloaded(sourceUrl, file.getAbsolutePath(), intent);
      }
    } else {
      // Sent when the URL or target path is missing. The URL extra in the broadcast may then be
      // null.
      broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
    }
  }

  /**
   * Each broadcast helper first copies all the client's extras, then sets its own. Its own keys
   * therefore replace any same-named client extras, such as EXTRA_FROM_URI.
   */
  private void broadcastDownloading(String url, String path, Intent clientIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (clientIntent != null) {
      intent.putExtras(clientIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, url);
    intent.putExtra(EXTRA_TO_PATH, path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reports bytes so far against the total passed in through setTotalBytes.
   */
  private void broadcastProgress(String url, long progressBytes, long totalBytes, Intent clientIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PROGRESS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (clientIntent != null) {
      intent.putExtras(clientIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, url);
    intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
    intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastCancelled(String url, Intent clientIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (clientIntent != null) {
      intent.putExtras(clientIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, url);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The error text is the exception message or a string resource, depending on the caller.
   */
  private void broadcastError(String url, String error, Intent clientIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (clientIntent != null) {
      intent.putExtras(clientIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, url);
    intent.putExtra(EXTRA_ERROR_MESSAGE, error);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloaded(String url, String path, Intent clientIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (clientIntent != null) {
      intent.putExtras(clientIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, url);
    intent.putExtra(EXTRA_TO_PATH, path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Runs on the main thread before IntentService queues the intent. This lets a cancel act at
   * once, while the download it targets is still running on the worker.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null) {
        if (action.equals(ACTION_CANCEL)) {
          String url = intent.getStringExtra(EXTRA_FROM_URI);
          long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
          boolean ok = true;
          // A cancel older than the running request is ignored. Example: download timestamp 200
          // and cancel timestamp 150 set ok to false, but a zero on either side skips the check.
          if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
            ok = false;
          }
          // A null URL cancels whatever is running. An empty URL cancels nothing. Otherwise the
          // URL must equal the current source URL and pass the timestamp check.
          if (url == null || (url.length() > 0 && url.equals(sourceUrl) && ok)) {
            cancelled = true;
            ProgressReporter reporter = this.reporter;
            if (reporter != null) {
              reporter.cancelled = true;
            }
            broadcastCancelled(sourceUrl, intent);
            // Ends the service. onDestroy then sets the same flags again.
            stopSelf();
          }
        }
      }
    }
    // Cancels are queued too, so onHandleIntent has to skip them.
    return super.onStartCommand(intent, flags, startId);
  }
}
