/*
 * Exercises the playlist manager services by running their onHandleIntent on the test thread
 * through handle() and recording each broadcast as its action plus the STATUS extra. An expand
 * request names resource arrays of track files, titles, descriptions and types. The manager
 * fetches feeds through StubFileServer acting as HTTP proxy over stubs/www, builds the playlist,
 * saves it to FILE and hands it to a running AudioService. A load request reads FILE back, subject
 * to a maximum age. The current playlist is static in the manager class, so tearDown clears it,
 * and stops any server, before the next test.
 */
package com.mivorio.dev137436.app381280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Prefix of the extras shared by both managers, including STATUS, which every recorded broadcast
   * reads.
   */
  static final String X = "com.mivorio.dev137436.app381280.PlaylistManager.extra.";
  /**
   * Action and broadcast prefix of Podcast8876_PlaylistManager; the radio manager's prefix comes
   * from getPrefix().
   */
  static final String P = "com.mivorio.dev137436.app381280.Podcast8876.PlaylistManager.";
  static final String FILE = "Podcast8876_playlist.json";
  final Context ctx = RuntimeEnvironment.getApplication();
  final List<String> got = new ArrayList<>();
  StubFileServer server;

  @After
  public void tearDown() {
    if (server != null) {
      server.stop();
    }
    Podcast8876_PlaylistManager.setCurrentPlaylist(null);
  }

  /** Records "ACTION STATUS" of every manager broadcast with the given prefix. */
  void listen(String prefix) {
    IntentFilter filter = new IntentFilter();
    // Broadcasts that include the default category still match because the filter lists it too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + a);
    }
    LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent i) {
        // STATUS is null on broadcasts that carry none, which is how success shows in
        // expectations.
        got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + " " + i.getStringExtra(X + "STATUS"));
      }
    }, filter);
  }

  static void handle(IntentService service, Intent intent) throws Exception {
    // onHandleIntent is protected in IntentService, so it is reached by reflection and runs
    // synchronously; idling the main looper afterwards delivers local broadcasts and anything
    // posted to the player. AudioServiceTest uses this as well.
    Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    m.setAccessible(true);
    m.invoke(service, intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Intent expandIntent(Class<?> manager, String prefix) {
    // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED, and FILENAME
    // is where the result is written.
    return new Intent(prefix + "action.EXPAND", null, RuntimeEnvironment.getApplication(), manager)
        .putExtra(X + "FILES_RES_ID", R.array.Podcast8876_track_files)
        .putExtra(X + "TITLES_RES_ID", R.array.Podcast8876_track_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast8876_track_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast8876_track_types)
        .putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
  }

  Intent load(long maxAge) {
    // MAX_AGE_MILLISECS limits how old FILE may be; the age test shows that 0 and -1 apply no
    // limit.
    return new Intent(P + "action.LOAD", null, ctx, Podcast8876_PlaylistManager.class)
        .putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
  }

  static Playlist seed() {
    // An empty playlist whose name later shows up as the loaded list's id; tests give it to both
    // the manager and the player, and the player's copy is replaced by the expanded list.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
    builder.name = "Podcast8876/podcast_playlist_0";
    return builder.build();
  }

  @Test
  public void expandsTheFeedSavesItAndLoadsItBack() throws Exception {
    server = new StubFileServer(new File("stubs/www")).useAsHttpProxy();
    listen(P);
    assertTrue(Playlist.isExpandable(ctx, R.array.Podcast8876_track_types, R.array.Podcast8876_track_files));
    Podcast8876_PlaylistManager manager = Robolectric.buildService(Podcast8876_PlaylistManager.class).create().get();
    Podcast8876_PlaylistManager.setCurrentPlaylist(seed());
    ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    player.get().setPlaylist(seed());
    // Expansion reports EXPANDED and then SAVED, both without status, and the player already holds
    // the two-item result.
    handle(manager, expandIntent(Podcast8876_PlaylistManager.class, P));
    assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", got.toString());
    assertEquals("the player gets the expanded list", 2, player.get().getPlaylist().size());
    player.destroy();
    assertEquals(PlaylistStatus.SAVED, Podcast8876_PlaylistManager.readStatus(manager));
    Playlist p = Podcast8876_PlaylistManager.getCurrentPlaylist();
    // The stub feed has one item without an enclosure; it is skipped, leaving two episodes.
    assertEquals("an item without enclosure is no episode", 2, p.size());
    AudioItem ep2 = p.getItem(0);
    assertEquals("http://podcasts.example.com/episodes/ep2.mp3", ep2.uri);
    assertEquals("Episode 2|The second episode.|Tue, 02 Jan 2024 08:00:00 GMT|3723|Guest Host|Podcast 8876",
        ep2.title + "|" + ep2.description + "|" + ep2.date + "|" + ep2.duration + "|" + ep2.artist + "|" + ep2.album);
    assertEquals("95 Mivorio", p.getItem(1).duration + " " + p.getItem(1).artist);

    // Index and repeat mode are changed before saving so the reload can show they persist.
    p.setCurrentIndex(1);
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    handle(manager, new Intent(P + "action.SAVE", null, ctx, Podcast8876_PlaylistManager.class).putExtra(X + "FILENAME", FILE));
    got.clear();
    // A one-day age limit accepts the file just written, so the load succeeds with FRESH and
    // yields a new object that isSameAs and matches the saved one.
    handle(manager, load(86400000L));
    assertEquals("[PLAYLIST_LOADED null]", got.toString());
    assertEquals(PlaylistStatus.FRESH, Podcast8876_PlaylistManager.readStatus(manager));
    Playlist q = Podcast8876_PlaylistManager.getCurrentPlaylist();
    assertTrue(q != p && q.isSameAs(p) && q.matches(p));
    // Expected: the id from the seed's name, index 1, ALL_TRACKS, the untouched SEQUENTIAL order,
    // and item 1's fields.
    assertEquals("Podcast8876/podcast_playlist_0 1 ALL_TRACKS SEQUENTIAL 95 Mivorio",
        q.id + " " + q.getCurrentIndex() + " " + q.repeatMode + " " + q.playOrder + " " + q.getItem(1).duration + " " + q.getItem(1).artist);
  }

  @Test
  public void radioManagerDoesTheSameThroughItsActions() throws Exception {
    server = new StubFileServer(new File("stubs/www")).useAsHttpProxy();
    // The radio manager is driven through its own prefix and helpers, createLoadIntent and
    // getStatus, and must produce the same broadcasts and list.
    String prefix = Radio84792_PlaylistManager.getPrefix();
    listen(prefix);
    Radio84792_PlaylistManager manager = Robolectric.buildService(Radio84792_PlaylistManager.class).create().get();
    Radio84792_PlaylistManager.setCurrentPlaylist(seed());
    ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    player.get().setPlaylist(seed());
    handle(manager, expandIntent(Radio84792_PlaylistManager.class, prefix));
    Playlist expanded = Radio84792_PlaylistManager.getCurrentPlaylist();
    assertEquals("the player gets the expanded list", 2, player.get().getPlaylist().size());
    player.destroy();
    handle(manager, Radio84792_PlaylistManager.createLoadIntent(ctx, FILE));
    assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null, PLAYLIST_LOADED null]", got.toString());
    assertEquals(PlaylistStatus.FRESH, Radio84792_PlaylistManager.getStatus(manager));
    assertTrue(expanded.size() == 2 && expanded.matches(Radio84792_PlaylistManager.getCurrentPlaylist()));
  }

  @Test
  public void loadKeepsTheAgeLimitAndReportsMissingOrCorruptFiles() throws Exception {
    listen(P);
    Podcast8876_PlaylistManager manager = Robolectric.buildService(Podcast8876_PlaylistManager.class).create().get();
    // No file yet, so the load reports NOT_FOUND.
    handle(manager, load(1000));
    new Playlist.PlaylistLoader(seed()).save(ctx, FILE);
    File file = ctx.getFileStreamPath(FILE);
    long now = System.currentTimeMillis();
    // An hour-old file is STALE under a 1000 ms limit but loads with a limit of 0.
    file.setLastModified(now - 3600000);
    handle(manager, load(1000));
    handle(manager, load(0));
    // A modification time an hour ahead is STALE even under a one-day limit, yet loads with -1.
    file.setLastModified(now + 3600000);
    handle(manager, load(86400000L));
    handle(manager, load(-1));
    // Truncated JSON makes the load fail with PLAYLIST_NOT_LOADED whose status reads LOADING.
    Files.write(file.toPath(), "{\"items\": [".getBytes("UTF-8"));
    handle(manager, load(0));
    assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED null, "
        + "PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED null, PLAYLIST_NOT_LOADED LOADING]", got.toString());
  }

  @Test
  public void aFeedThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
    // An empty server root makes every feed request fail, giving a single ERROR with
    // ERROR_EXPANDING and no save.
    server = new StubFileServer(Files.createTempDirectory("empty").toFile()).useAsHttpProxy();
    listen(P);
    Podcast8876_PlaylistManager manager = Robolectric.buildService(Podcast8876_PlaylistManager.class).create().get();
    Podcast8876_PlaylistManager.setCurrentPlaylist(seed());
    handle(manager, expandIntent(Podcast8876_PlaylistManager.class, P));
    assertEquals("[ERROR ERROR_EXPANDING]", got.toString());
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast8876_PlaylistManager.readStatus(manager));
  }

  @Test
  public void cancelStopsAnExpandInProgressAndLaterLoads() throws Exception {
    listen(P);
    final Podcast8876_PlaylistManager manager = Robolectric.buildService(Podcast8876_PlaylistManager.class).create().get();
    Podcast8876_PlaylistManager.setCurrentPlaylist(seed());
    // A loopback socket serves as proxy; once it accepts, it sends a 200 header and part of an RSS
    // document and then nothing more, keeping the manager's read waiting.
    try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // The proxy system properties are set for this test only and cleared in the finally block,
      // so later tests connect normally.
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", Integer.toString(stalled.getLocalPort()));
      // Holds any exception from the reflective call on the worker thread; null means the expand
      // returned normally after the cancel.
      final Exception[] failure = new Exception[1];
      Thread worker = new Thread(() -> {
        try {
          Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
          m.setAccessible(true);
          m.invoke(manager, expandIntent(Podcast8876_PlaylistManager.class, P));
        } catch (Exception e) {
          failure[0] = e;
        }
      });
      worker.start();
      try (Socket feed = stalled.accept()) {
        OutputStream out = feed.getOutputStream();
        out.write("HTTP/1.0 200 OK\r\n\r\n<rss><channel><title>T</title>".getBytes("UTF-8"));
        out.flush();
        // CANCEL arrives through onStartCommand while the worker is still reading; closing the
        // socket at the end of this block ends that read.
        manager.onStartCommand(new Intent(P + "action.CANCEL", null, ctx, Podcast8876_PlaylistManager.class), 0, 1);
      }
      worker.join(10000);
      assertNull(failure[0]);
    } finally {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
    // The cancel stays in effect: a later load of a valid file and a later expand both report
    // their cancelled status, and the current playlist is still the empty seed.
    new Playlist.PlaylistLoader(seed()).save(ctx, FILE);
    handle(manager, load(0));
    handle(manager, expandIntent(Podcast8876_PlaylistManager.class, P));
    assertEquals("[ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", got.toString());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast8876_PlaylistManager.readStatus(manager));
    assertEquals(0, Podcast8876_PlaylistManager.getCurrentPlaylist().size());
  }
}
