/*
 * Runs FileDownloader against a local StubFileServer rooted in a temp directory and checks the
 * broadcasts it sends for success, refusal and cancellation. setUp writes a 5 MB file and an HTML
 * page, registers one receiver for all five download broadcasts and creates the service. Tests
 * call onHandleIntent directly, so a download has finished when the call returns. actions() then
 * reduces each recorded broadcast to the last segment of its action. The cancel test instead runs
 * the download on its own thread and cancels it through onStartCommand.
 */
package com.mivorio.dev137436.app381280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  private static final int MB = 1024 * 1024;
  /**
   * Every broadcast in delivery order, kept whole so tests can read extras by position.
   */
  private final List<Intent> received = new ArrayList<>();
  private File dir;
  private StubFileServer server;
  private FileDownloader downloader;

  @Before
  public void setUp() throws Exception {
    dir = Files.createTempDirectory("fd").toFile();
    try (OutputStream out = new FileOutputStream(new File(dir, "ep.mp3"))) {
      out.write(new byte[5 * MB]);
    }
    Files.write(new File(dir, "page.html").toPath(), "<html/>".getBytes());
    server = new StubFileServer(dir);
    Context context = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    for (String action : Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
        FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR)) {
      filter.addAction(action);
    }
    // The filter also lists the default category, so broadcasts that include it still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent intent) {
        received.add(intent);
      }
    }, filter);
    downloader = Robolectric.buildService(FileDownloader.class).create().get();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private Intent request(String url, File to) {
    // text/html is always listed as unacceptable, which is what makes page.html fail.
    return new Intent().putExtra(FileDownloader.EXTRA_FROM_URI, url)
        .putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath())
        .putExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
  }

  private List<String> actions() {
    // LocalBroadcastManager delivers on the main looper, so broadcasts sent during onHandleIntent
    // reach the receiver only here.
    ShadowLooper.idleMainLooper();
    List<String> actions = new ArrayList<>();
    for (Intent intent : received) {
      actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
    }
    return actions;
  }

  @Test
  public void downloadsWithProgressAndKeepsClientExtras() {
    String url = "http://127.0.0.1:" + server.getPort() + "/ep.mp3";
    // The out directory does not exist yet and the download still lands there, so missing parent
    // directories are created.
    File target = new File(dir, "out/ep.mp3");
    downloader.onHandleIntent(request(url, target).putExtra("client", "x"));
    // A 5 MB body yields two progress reports; the first must be within 16 KB of 2 MB and carry
    // the full 5 MB total.
    assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
    assertEquals(2048 * 1024, received.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0), 16 * 1024);
    assertEquals(5 * MB, received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    assertEquals(target.getAbsolutePath(), received.get(3).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    // An extra the caller added is carried through to the DOWNLOADED broadcast, along with the
    // target path.
    assertEquals("x", received.get(3).getStringExtra("client"));
    assertEquals(5 * MB, target.length());

    // An existing file is not fetched again unless overwrite is asked for.
    received.clear();
    downloader.onHandleIntent(request(url, target).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
    assertEquals(Arrays.asList("DOWNLOADED"), actions());
  }

  @Test
  public void refusesUnacceptableContentTypeMissingFileAndMissingParameters() {
    File target = new File(dir, "page.out");
    // page.html is refused for its content type and none.mp3 is missing on the server; both send
    // DOWNLOADING before their ERROR.
    downloader.onHandleIntent(request("http://127.0.0.1:" + server.getPort() + "/page.html", target));
    downloader.onHandleIntent(request("http://127.0.0.1:" + server.getPort() + "/none.mp3", target));
    // Without a target path the request fails at once with "Invalid parameters" and no DOWNLOADING
    // broadcast.
    downloader.onHandleIntent(new Intent().putExtra(FileDownloader.EXTRA_FROM_URI, "http://x/"));
    assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions());
    assertEquals("Unacceptable content-type.", received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    assertEquals("Invalid parameters", received.get(4).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    // None of the failed requests leaves a file at the target.
    assertFalse(target.exists());
  }

  @Test
  public void cancelStopsTheRunningDownloadAtItsNextProgress() throws Exception {
    final CountDownLatch firstPart = new CountDownLatch(1);
    final CountDownLatch resume = new CountDownLatch(1);
    HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The handler declares 8 MB, sends 3 MB and then blocks until the test has cancelled, so the
    // cancel arrives mid-stream; writing the rest fails once the client has disconnected, and that
    // exception is dropped.
    slow.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 8 * MB);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[3 * MB]);
        out.flush();
        firstPart.countDown();
        resume.await(10, TimeUnit.SECONDS);
        out.write(new byte[5 * MB]);
      } catch (Exception ignored) {
        // the client hung up
      }
    });
    slow.start();
    final String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/big.mp3";
    final File target = new File(dir, "big.mp3");
    Thread worker = new Thread(() -> downloader.onHandleIntent(request(url, target)));
    worker.start();
    // Waits until the first 3 MB are on the wire before cancelling.
    assertTrue(firstPart.await(10, TimeUnit.SECONDS));

    Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url);
    // The cancel goes through onStartCommand rather than the work queue, so it reaches the
    // download running on the worker thread; releasing the server afterwards lets the download
    // reach the point where it notices.
    downloader.onStartCommand(cancel, 0, 2);
    resume.countDown();
    worker.join(10000);
    downloader.onHandleIntent(cancel); // the cancel also reaches the queue, which has nothing to do
    slow.stop(0);
    List<String> actions = actions();
    assertTrue(actions.toString(), actions.contains("CANCELLED"));
    assertFalse(actions.contains("DOWNLOADED"));
    assertFalse(actions.contains("ERROR"));
    // A cancelled download reports CANCELLED only and leaves no partial file behind.
    assertFalse(target.exists());
  }
}
