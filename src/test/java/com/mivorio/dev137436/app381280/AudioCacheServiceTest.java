/*
 * Robolectric tests of AudioCacheService and the worker services it starts: downloading into the
 * cache, cancelling, deleting, saving, loading and preloading cache files, and which events count
 * for which cache file. setUp serves two generated files from a StubFileServer on loopback,
 * listens to the cache broadcasts and binds a service whose active file is a.dat. Robolectric does
 * not run started services by itself, so runNext and runStarted take them from the started queue
 * and run onHandleIntent on the test thread. Each test therefore chooses when work happens, then
 * idles the main looper to deliver broadcasts.
 */
package com.mivorio.dev137436.app381280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app381280.CacheItem.CacheState;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String P = "com.mivorio.dev137436.app381280.";
  /**
   * (2 << 20) is 2,097,152, so each file holds 2,098,152 zero bytes.
   */
  private static final int SIZE = (2 << 20) + 1000; // past the downloader's first progress report

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Application app;
  private StubFileServer server;
  private String base;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService acs;
  /**
   * Each cache broadcast received, in arrival order, as its last action word, with "=status" added
   * when it carries a status.
   */
  private final List<String> heard = new ArrayList<>();
  private Intent last;
  private final BroadcastReceiver listener = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // An action ending in AudioCache.broadcast.STATUS_CHANGE with status QUEUED is recorded as
      // STATUS_CHANGE=QUEUED.
      String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
      String status = intent.getStringExtra(P + "extra.STATUS");
      heard.add(status != null ? action + "=" + status : action);
      last = intent;
    }
  };

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    File www = tmp.newFolder("www");
    for (String name : new String[] {"ep1.mp3", "ep2.mp3"}) {
      try (FileOutputStream out = new FileOutputStream(new File(www, name))) {
        out.write(new byte[SIZE]);
      }
    }
    server = new StubFileServer(www);
    base = "http://127.0.0.1:" + server.getPort() + "/";
    String[] actions = "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED".split(" ");
    for (int i = 0; i < actions.length; i++) {
      actions[i] = P + "AudioCache.broadcast." + actions[i];
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter(actions));
    // Each test begins bound to a service whose active file is a.dat.
    start("a.dat");
  }

  private static IntentFilter filter(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // Broadcasts that carry CATEGORY_DEFAULT only match a filter that lists it, because every
    // category of an intent must be in the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  @After
  public void tearDown() {
    controller.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    for (String name : new String[] {"a.dat", "b.dat", "copy.dat"}) {
      // Clearing the registered maps of every file the tests use keeps cache state from passing on
      // to the next test.
      AudioCacheService.registerCacheMap(name, null);
    }
    server.stop();
  }

  @SuppressWarnings("unchecked")
  private void start(String file) throws Exception {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    // Binding returns a LocalBinder, and the service instance is taken from it so its methods can
    // be called directly.
    acs = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    acs.setActiveFile(file);
    // Runs whatever setActiveFile started before heard is cleared, so those events never reach a
    // test's assertions.
    runStarted();
    heard.clear();
  }

  /** Runs the next service the app started (a downloader, saver, loader or updater) to its end. */
  @SuppressWarnings("unchecked")
  private void runNext() throws Exception {
    Intent intent = shadowOf(app).getNextStartedService();
    Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
    ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
    // onHandleIntent is protected, so it is called by reflection; the work runs to its end on the
    // test thread instead of a worker thread.
    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    handle.invoke(service.get(), intent);
    service.destroy();
    idle();
  }

  private void runStarted() throws Exception {
    // Loops until the queue is empty, so services started by a finished one also run.
    while (shadowOf(app).peekNextStartedService() != null) {
      runNext();
    }
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls for about ten seconds, 1000 rounds of 10 ms, and idles each round so broadcasts from
    // worker threads arrive. The final assertTrue fails the test if the condition never held.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void downloadFetchesIntoTheCacheAndAutoplays() throws Exception {
    for (Class<?> c : new Class<?>[] {AudioCacheService.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class}) {
      // getServiceInfo throws for a service missing from the manifest, which fails the test.
      app.getPackageManager().getServiceInfo(new ComponentName(app, c), 0); // declared in the manifest
    }
    String url = base + "ep1.mp3";
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    // A one-element array lets the receiver below hand back the notification it saw.
    Notification[] shown = new Notification[1];
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // Read at each progress broadcast; the last one seen is the one checked after the
        // download.
        shown[0] = shadowOf(nm).getNotification(R.id.audio_download_notification);
      }
    }, filter(FileDownloader.BROADCAST_PROGRESS));
    assertTrue(acs.downloadWithOptions(url, false, true, play));
    assertEquals(CacheState.QUEUED, acs.getStatus(url));
    runStarted();

    assertEquals(CacheState.DOWNLOADED, acs.getStatus(url));
    assertTrue(acs.isCached(url));
    File file = new File(acs.getCacheFilePath(url));
    assertEquals(new File(acs.getCacheDirectory()), file.getParentFile());
    assertEquals(SIZE, file.length());
    // The full event order of one download: queued, downloading, done, then the saved cache file.
    assertEquals("[STATUS_CHANGE=QUEUED, STATUS_CHANGE=DOWNLOADING, DOWNLOADING, STATUS_CHANGE=DOWNLOADED, DOWNLOADED, SAVED]",
        heard.toString());
    assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    Notification n = shown[0];
    assertEquals(file.getName(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The progress maximum is the file size in bytes, 2,098,152.
    assertEquals(SIZE, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertTrue(shadowOf(acs).isForegroundStopped());
    // The saver that runStarted ran wrote a.dat to app storage.
    assertTrue(app.getFileStreamPath("a.dat").exists());

    heard.clear();
    // A second request for a cached URL starts no downloader and only reports that the file is
    // already there.
    assertTrue(acs.download(url, false));
    idle();
    assertEquals("[STATUS_CHANGE=READY, ALREADY_IN_CACHE]", heard.toString());
    assertNull(shadowOf(app).peekNextStartedService());
    assertTrue("a cached file needs no foreground", shadowOf(acs).isForegroundStopped());
  }

  @Test
  public void cancelEndsARunningDownload() throws Exception {
    // A loopback socket that never answers keeps the download running until it is cancelled.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      String url = "http://127.0.0.1:" + silent.getLocalPort() + "/ep.mp3";
      assertTrue(acs.download(url, false));
      // Unlike runNext, startCommand lets the downloader work on its own thread, so the test has
      // to wait for its progress.
      ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
          shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
      waitFor(() -> acs.getStatus(url) == CacheState.DOWNLOADING);
      // While a download runs, the cache service stays in the foreground.
      assertFalse(shadowOf(acs).isForegroundStopped());

      acs.cancelDownload(url);
      // cancelDownload started a second intent for the downloader; it goes to the same running
      // instance as command 2.
      downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
      idle();
      assertEquals(CacheState.CANCELLED, acs.getStatus(url));
      assertTrue(shadowOf(acs).isForegroundStopped());

      // the worker, freed by closing the socket, reports CANCELLED again before it ends
      int[] cancels = new int[1];
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
          cancels[0]++;
        }
      }, filter(FileDownloader.BROADCAST_CANCELLED));
      // The worker ends only after both of these, and waitFor then needs one CANCELLED broadcast
      // from it.
      downloader.destroy();
      silent.close();
      waitFor(() -> cancels[0] == 1);
      assertEquals(CacheState.CANCELLED, acs.getStatus(url));
    }
  }

  @Test
  public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
    String url = base + "ep1.mp3";
    String url2 = base + "ep2.mp3";
    acs.download(url, false);
    acs.download(url2, false);
    runStarted();
    File file = new File(acs.getCacheFilePath(url));
    assertTrue(file.exists());
    heard.clear();

    // deleteCache returns at once, and the DELETED broadcast marks the end of the deletion, so the
    // test waits for it.
    assertTrue(acs.deleteCache(url));
    waitFor(() -> heard.contains("DELETED"));
    assertFalse(file.exists());
    assertFalse(acs.isCached(url));
    // A deleted item falls back to READY, and the broadcast names the URI it came from.
    assertEquals(CacheState.READY, acs.getStatus(url));
    assertEquals(url, last.getStringExtra(P + "extra.FROM_URI"));

    // a folder with content in the file's place cannot be deleted
    File file2 = new File(acs.getCacheFilePath(url2));
    assertTrue(file2.delete() && new File(file2, "x").mkdirs());
    assertTrue(acs.deleteCache(url2));
    waitFor(() -> heard.contains("ERROR"));
    assertEquals(app.getString(R.string.unable_to_delete_file, file2.getPath()), last.getStringExtra(P + "extra.ERROR_MESSAGE"));
    // A failed delete keeps the entry cached and DOWNLOADED.
    assertTrue(acs.isCached(url2));
    assertEquals(CacheState.DOWNLOADED, acs.getStatus(url2));
  }

  @Test
  public void cacheSurvivesSaveLoadAndPreload() throws Exception {
    String url = base + "ep1.mp3";
    acs.download(url, false);
    runStarted();
    String path = acs.getCacheFilePath(url);
    // 4321 is a marker value that is checked after reloading.
    acs.setProgress(url, 4321);
    acs.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
    Thread.sleep(5);
    // ep3.mp3 is never downloaded; its entry only has to change the map.
    acs.setStatus(base + "ep3.mp3", CacheState.STOPPED); // while the save runs
    runStarted();
    // ONLY_IF_CHANGED must still start a saver, because the STOPPED entry came after the first
    // save began.
    acs.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
    assertNotNull("a change made during a save is saved later", shadowOf(app).peekNextStartedService());
    runStarted();
    controller.destroy();

    AudioCacheService.registerCacheMap("a.dat", null); // forget the map kept in memory
    start("a.dat"); // a new service loads a.dat
    // All four values come from a.dat, written by the saves above.
    assertEquals(CacheState.DOWNLOADED, acs.getStatus(url));
    assertTrue(acs.isCached(url));
    assertEquals(path, acs.getCacheFilePath(url));
    assertEquals(4321, acs.getProgress(url));

    // preloading an older file merges it into the current map, then deletes and marks it
    acs.setActiveFile("b.dat");
    runStarted();
    // The new active file b.dat knows nothing of the earlier download.
    assertEquals(CacheState.NONE, acs.getStatus(url));
    String other = base + "ep2.mp3";
    acs.setProgress(other, 99);
    acs.preloadCache("a.dat");
    runStarted();
    assertEquals(CacheState.DOWNLOADED, acs.getStatus(url));
    assertEquals(99, acs.getProgress(other));
    // After the merge, a.dat's map is no longer registered and its file is deleted; the deletion
    // runs off the test thread, so the test waits for it.
    assertNull(AudioCacheService.getCacheMap("a.dat"));
    assertTrue(heard.contains("LOADED"));
    waitFor(() -> !app.getFileStreamPath("a.dat").exists());
    acs.preloadCache("a.dat");
    // A second preload of the same file starts no service.
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void downloadForAnEarlierFileIsRecordedByTheUpdater() throws Exception {
    String url = base + "ep1.mp3";
    acs.download(url, false); // tagged with a.dat
    acs.setActiveFile("b.dat");
    // The download finishes after the switch to b.dat, so it does not appear in the current map.
    runStarted();
    assertEquals(CacheState.NONE, acs.getStatus(url));
    assertTrue(heard.contains("DOWNLOADED"));
    assertTrue(shadowOf(acs).isForegroundStopped());
    // The download was written to a.dat, which is read here straight from the file.
    AudioCacheMap map = AudioCacheMap.read(app, "a.dat");
    assertTrue(map.isCached(url));
    assertEquals(CacheState.DOWNLOADED, map.getStatus(url));
    assertEquals(SIZE, new File(map.getFilePath(url)).length());
  }

  @Test
  public void foregroundLastsUntilEveryRequestedDownloadEnds() throws Exception {
    String url = base + "ep1.mp3";
    String missing = base + "missing.mp3";
    assertTrue(acs.download(url, false));
    assertTrue(acs.download(url, false)); // already pending: no second downloader, no second count
    assertTrue(acs.download(missing, false));
    // The first downloader finishes, but the foreground stays on while the missing file is still
    // pending.
    runNext();
    assertEquals(CacheState.DOWNLOADED, acs.getStatus(url));
    assertFalse(shadowOf(acs).isForegroundStopped());

    runNext(); // the server answers 404
    assertEquals(CacheState.ERROR, acs.getStatus(missing));
    assertTrue(last.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    assertEquals(missing, last.getStringExtra(P + "extra.FILE"));
    // The foreground ends only after the last pending download, here a failed one.
    assertTrue(shadowOf(acs).isForegroundStopped());
    runNext(); // the save of the changes
    // After the save, nothing else has been started.
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void downloaderEventsCountForTheCurrentFileOrAKnownKey() throws Exception {
    String url = base + "x.mp3";
    LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
    Intent event = new Intent(FileDownloader.BROADCAST_DOWNLOADING).addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(FileDownloader.EXTRA_FROM_URI, url).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat");
    // An event keyed to a file that is neither active nor known is ignored.
    broadcasts.sendBroadcast(event);
    idle();
    assertFalse(acs.containsCache(url));
    broadcasts.sendBroadcast(new Intent(event).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "a.dat"));
    idle();
    assertEquals(CacheState.DOWNLOADING, acs.getStatus(url));
    // The CANCELLED copy keeps the a.dat key and the URI, so it updates the same entry.
    broadcasts.sendBroadcast(new Intent(event).setAction(FileDownloader.BROADCAST_CANCELLED));
    idle();
    assertEquals(CacheState.CANCELLED, acs.getStatus(url));
  }

  @Test
  public void missingFilesFailLoadsAndAreMarkedOnPreload() throws Exception {
    acs.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "b.dat"), 0, 1);
    runStarted();
    // Loading a file that does not exist reports ERROR.
    assertEquals("[ERROR]", heard.toString());
    heard.clear();
    acs.preloadCache("c.dat");
    runStarted();
    // Preloading a missing file sends nothing, and a second preload of it starts no service.
    assertEquals("[]", heard.toString());
    acs.preloadCache("c.dat");
    assertNull(shadowOf(app).peekNextStartedService());

    acs.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "copy.dat"), 0, 2);
    runStarted();
    // A save given FILENAME writes copy.dat and reports SAVED.
    assertEquals("[SAVED]", heard.toString());
    assertTrue(app.getFileStreamPath("copy.dat").exists());
  }
}
