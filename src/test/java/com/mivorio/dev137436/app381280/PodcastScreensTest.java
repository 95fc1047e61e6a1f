/*
 * Robolectric tests that drive the podcast list and episode activities against the served feed.
 * Each screen is built by Robolectric, and then the shared host is asked to run the starts it
 * recorded, so loads, downloads and player commands have happened before assertions. Helpers lay
 * out RecyclerView rows, join their visible texts, build the menu a long press would show, and
 * post local broadcasts. After each broadcast they idle the main looper so receivers have run.
 * tearDown sets the static playlist and both registered cache maps back to null so one test's
 * state never reaches the next.
 */
package com.mivorio.dev137436.app381280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The podcast list and episode screens as the manifest joins them, with the player and the
 * download cache bound through a ServiceHost and the feed served from stubs/www.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
  /**
   * Prefix of every action and extra name the screens use; broadcast and the asserts put it before
   * the short names.
   */
  private static final String P = "com.mivorio.dev137436.app381280.";
  /**
   * Audio URL of row 0, Episode 2, whose cache state the tests change and read back through that
   * row.
   */
  private static final String EP2 = "http://podcasts.example.com/episodes/ep2.mp3";
  /**
   * A URL with no file behind it on the served site, so a download of it ends in the HTTP 404
   * message the last list test asserts.
   */
  private static final String MISSING = "http://podcasts.example.com/episodes/missing.mp3";

  private Application app;
  private StubFileServer server;
  /**
   * Created per test in setUp; its ran list records the actions it ran, in order, and nextStarted
   * hands back the next started intent, or null when none are left.
   */
  private ServiceHost host;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Serves the feed and audio from stubs/www; tests that need a failing fetch stop it, and one
    // starts a new server afterwards.
    server = new StubFileServer(new File("stubs/www")).useAsHttpProxy();
    host = ServiceHost.forScreens(app);
    // The cache instance the screens see, so tests can set its status, progress and saved flag
    // directly and watch the rows follow.
    cache = host.get(AudioCacheService.class);
    // Every file and stream is playable audio of ten seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 10));
  }

  @After
  public void tearDown() {
    server.stop();
    // These are static, so without clearing them a playlist or cache map from one test would still
    // be there in the next.
    Podcast8876_PlaylistManager.setCurrentPlaylist(null);
    AudioCacheService.registerCacheMap("audio_cache.dat", null);
    AudioCacheService.registerCacheMap("Podcast8876_cache.dat", null);
  }

  private Podcast8876 openList() throws Exception {
    Podcast8876 list = Robolectric.buildActivity(Podcast8876.class).setup().get();
    // The screen's starts only take effect once the host runs them; that is when the saved list is
    // loaded or the feed expanded.
    host.runStarted();
    return list;
  }

  private Podcast8876_Episode openEpisode(Podcast8876 list, int index) throws Exception {
    // The click must start the episode activity with the row index as TRACK_INDEX; that same
    // intent builds the episode screen, and the host then runs what the new screen started.
    row(list, index).itemView.performClick();
    Intent intent = shadowOf(list).getNextStartedActivity();
    assertEquals(Podcast8876_Episode.class.getName(), intent.getComponent().getClassName());
    assertEquals(index, intent.getIntExtra("TRACK_INDEX", -1));
    Podcast8876_Episode episode = Robolectric.buildActivity(Podcast8876_Episode.class, intent).setup().get();
    host.runStarted();
    return episode;
  }

  private static RecyclerView.ViewHolder row(Activity list, int index) {
    RecyclerView view = list.findViewById(R.id.recycler);
    // A fixed measure and layout of 480 by 2000 pixels makes sure holders exist for both rows; on
    // an unlaid recycler findViewHolderForAdapterPosition can return null.
    view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
    view.layout(0, 0, 480, 2000);
    return view.findViewHolderForAdapterPosition(index);
  }

  private static int rowCount(Activity list) {
    RecyclerView.Adapter adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    // A recycler with no adapter yet counts as zero rows, as after a failed expansion.
    return adapter == null ? 0 : adapter.getItemCount();
  }

  /** The visible, non-empty texts of a view and its children. */
  private static String texts(View view) {
    List<String> texts = new ArrayList<>();
    collect(view, texts);
    return String.join(" | ", texts);
  }

  private static void collect(View view, List<String> texts) {
    // Skipping a view that is not visible also skips its children, so a hidden status line never
    // reaches the joined string.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // A TextView with text ends the descent; groups recurse in child order, which fixes the order
    // of the result, e.g. "Episode 2 | Jan 2, 2024 | 1:02:03 | Not downloaded".
    if (view instanceof TextView && ((TextView) view).length() > 0) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The context menu a long press on view opens. */
  private Menu contextMenu(View view) {
    // createContextMenu lets the view's listener fill the builder, giving the long-press menu
    // without a real touch.
    ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
    view.createContextMenu(menu);
    return menu;
  }

  private static String titles(Menu menu) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      // Hidden items are left out so the string matches what a long press shows, in menu order,
      // e.g. "[Play, Delete download]".
      if (menu.getItem(i).isVisible()) {
        titles.add(menu.getItem(i).getTitle().toString());
      }
    }
    return titles.toString();
  }

  private static MenuItem entry(Menu menu, String title) {
    for (int i = 0; i < menu.size(); i++) {
      // Hidden items match too; contentEquals compares against the CharSequence title, and an
      // unknown title fails the test with the visible titles in the message.
      if (title.contentEquals(menu.getItem(i).getTitle())) {
        return menu.getItem(i);
      }
    }
    throw new AssertionError(title + " not in " + titles(menu));
  }

  private static boolean refreshing(Activity list) {
    // The expanded action view of the refresh item is what the tests treat as the refresh
    // indicator.
    return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
  }

  private void broadcast(String action, String... extras) {
    Intent intent = new Intent(P + action).addCategory(Intent.CATEGORY_DEFAULT);
    // Extras come as name and value pairs, each name prefixed with P; an odd count runs past the
    // array and throws.
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(P + extras[i], extras[i + 1]);
    }
    LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    // LocalBroadcastManager delivers on the main looper, so idling it runs the receivers before
    // the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void listExpandsTheFeedThenLoadsTheSavedList() throws Exception {
    Podcast8876 list = openList();
    // No saved list yet: the load finds none and the feed is expanded.
    assertTrue(host.ran.indexOf("Podcast8876.PlaylistManager.action.LOAD")
        < host.ran.indexOf("Podcast8876.PlaylistManager.action.EXPAND"));
    assertEquals("Podcast", list.getTitle());
    assertEquals(2, rowCount(list));
    // Rows run newest first; a length of an hour or more shows as h:mm:ss and shorter ones as
    // m:ss, as 1:02:03 and 1:35.
    assertEquals("Episode 2 | Jan 2, 2024 | 1:02:03 | Not downloaded", texts(row(list, 0).itemView));
    assertEquals("Episode 1 | Jan 1, 2024 | 1:35 | Not downloaded", texts(row(list, 1).itemView));
    assertFalse(refreshing(list));

    // The refresh item expands the feed again, with the indicator shown until it is done.
    assertTrue(list.onOptionsItemSelected(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh)));
    assertTrue(refreshing(list));
    // Clearing ran first means the check below sees only this refresh's work.
    host.ran.clear();
    host.runStarted();
    assertTrue(host.ran.contains("Podcast8876.PlaylistManager.action.EXPAND"));
    assertFalse(refreshing(list));

    // A second visit loads the list saved after expanding, without fetching the feed.
    host.ran.clear();
    // With the server stopped a fetch would fail, so rows on the second visit can only come from
    // the saved list.
    server.stop();
    Podcast8876 again = openList();
    assertTrue(host.ran.contains("Podcast8876.PlaylistManager.action.LOAD"));
    assertFalse(host.ran.contains("Podcast8876.PlaylistManager.action.EXPAND"));
    assertEquals("Episode 1 | Jan 1, 2024 | 1:35 | Not downloaded", texts(row(again, 1).itemView));
  }

  @Test
  public void rowsOpenTheEpisodeAndTheirMenusAndButtonsDriveTheServices() throws Exception {
    Podcast8876 list = openList();
    openEpisode(list, 1);
    // Opening an episode leaves the two-track playlist as the manager's current one.
    assertEquals(2, Podcast8876_PlaylistManager.getCurrentPlaylist().size());

    // Download from the context menu, then delete the downloaded file.
    Menu menu = contextMenu(row(list, 0).itemView);
    // A file that is not downloaded offers three entries; once cached, the menu offers only Play
    // and Delete download.
    assertEquals("[Download and play, Download, Stream]", titles(menu));
    assertTrue(list.onContextItemSelected(entry(menu, "Download")));
    // Choosing Download only queues the file; running the host's starts performs the download and
    // marks it cached.
    assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(EP2));
    host.runStarted();
    assertTrue(cache.isCached(EP2));
    assertEquals("Episode 2 | Jan 2, 2024 | 1:02:03 | Downloaded", texts(row(list, 0).itemView));
    menu = contextMenu(row(list, 0).itemView);
    assertEquals("[Play, Delete download]", titles(menu));
    list.onContextItemSelected(entry(menu, "Play"));
    host.runStarted();
    assertTrue(host.get(AudioService.class).isPlayingCached());
    list.onContextItemSelected(entry(menu, "Delete download"));
    host.runStarted();
    assertFalse(cache.isCached(EP2));
    // The deletion is reported to the list, which shows it as a toast.
    assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

    // Stream plays the row through the player.
    list.onContextItemSelected(entry(contextMenu(row(list, 1).itemView), "Stream"));
    // Stream does not play in the activity: it starts the player with a PLAY intent naming the row
    // index, here 1, and the player takes the two-track playlist.
    Intent play = host.nextStarted();
    assertEquals(P + "audio.action.PLAY", play.getAction());
    assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
    AudioService player = host.get(AudioService.class);
    assertEquals(2, player.getPlaylist().size());

    // The player buttons of the layout hand their clicks to onClick.
    list.findViewById(R.id.play).performClick();
    play = host.nextStarted();
    assertEquals(P + "audio.action.PLAY", play.getAction());
    assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
    list.findViewById(R.id.pause).performClick();
    list.findViewById(R.id.stop).performClick();
    list.findViewById(R.id.next).performClick();
    list.findViewById(R.id.prev).performClick();
    String actions = "";
    // nextStarted returns null once no intents are left, so the loop collects exactly the four
    // button actions, in click order.
    for (Intent i; (i = host.nextStarted()) != null; ) {
      actions += i.getAction().replace(P + "audio.action.", "") + " ";
    }
    assertEquals("PAUSE STOP NEXT PREVIOUS ", actions);

    // Options: go to the current track, preferences, repeat mode, stop.
    list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
    // Go to current track opens the episode screen for index 1, the track last sent to the player.
    assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
    assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    // Repeat mode is set on the player's playlist and saved as the enum name under REPEAT_MODE in
    // the SoundBoardActivity preferences.
    list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    assertSame(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE)
        .getString("REPEAT_MODE", null));
    list.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
    assertEquals(P + "audio.action.STOP", host.nextStarted().getAction());
  }

  @Test
  public void episodeScreenShowsAndPlaysTheEpisode() throws Exception {
    Podcast8876 list = openList();
    Podcast8876_Episode episode = openEpisode(list, 0);
    assertEquals("Episode 2", text(episode, R.id.title_text));
    assertEquals("1 of 2", text(episode, R.id.track_text));
    assertTrue(text(episode, R.id.date_text).contains("2024"));
    assertEquals("The second episode.", text(episode, R.id.description_text));
    assertEquals("1:02:03", text(episode, R.id.time_total));
    assertEquals("Not downloaded", text(episode, R.id.status_text));

    // Play in the default mode streams the episode.
    episode.findViewById(R.id.play).performClick();
    Intent play = host.nextStarted();
    assertEquals(P + "audio.action.PLAY", play.getAction());
    assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
    assertEquals("Streaming", text(episode, R.id.status_text));

    // In download mode, play downloads first and shows the progress.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    Podcast8876_Episode downloading = Robolectric.buildActivity(Podcast8876_Episode.class, episode.getIntent()).setup().get();
    downloading.findViewById(R.id.play).performClick();
    // Until external storage is set to mounted, the click only toasts; the second click, with
    // storage mounted, queues the download.
    assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    downloading.findViewById(R.id.play).performClick();
    assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(EP2));
    // Progress is broadcast by hand: 1000 of 4000 bytes shows as "1.0 kB of 4.0 kB" with the bar
    // visible, before the host runs the real download.
    Intent progress = new Intent(P + "FileDownloader.broadcast.PROGRESS").putExtra(P + "extra.FROM_URI", EP2)
        .putExtra(P + "extra.PROGRESS_BYTES", 1000L).putExtra(P + "extra.TOTAL_BYTES", 4000L);
    LocalBroadcastManager.getInstance(app).sendBroadcast(progress);
    idle();
    assertEquals("Downloading 1.0 kB of 4.0 kB", text(downloading, R.id.status_text));
    assertEquals(View.VISIBLE, downloading.findViewById(R.id.download_progress).getVisibility());
    host.runStarted();
    assertEquals("Downloaded", text(downloading, R.id.status_text));
    // Once downloaded, the progress bar is gone and the delete option is visible.
    assertEquals(View.GONE, downloading.findViewById(R.id.download_progress).getVisibility());
    assertTrue(((Toolbar) downloading.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());

    // The options menu deletes the download; the screen follows the player to the next track.
    assertTrue(downloading.onOptionsItemSelected(new RoboMenuItem(R.id.delete)));
    host.runStarted();
    assertEquals("Deleted", text(downloading, R.id.status_text));
    // TRACK_CHANGED with index 1 moves the screen to the second episode, shown as "2 of 2".
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "broadcast.TRACK_CHANGED")
        .putExtra(P + "extra.TRACK_INDEX", 1));
    idle();
    assertEquals("Episode 1 | 2 of 2", text(downloading, R.id.title_text) + " | " + text(downloading, R.id.track_text));
  }

  @Test
  public void aRefreshWhilePlayingKeepsThePlayingEpisode() throws Exception {
    Podcast8876 list = openList();
    list.onContextItemSelected(entry(contextMenu(row(list, 0).itemView), "Stream"));
    host.runStarted();
    AudioService player = host.get(AudioService.class);
    Playlist before = player.getPlaylist();
    list.onOptionsItemSelected(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    host.runStarted();
    // The refresh gives the player a new playlist instance but keeps index 0, so Next from there
    // reaches Episode 1.
    assertNotSame(before, player.getPlaylist());
    assertEquals(0, player.getPlaylist().getCurrentIndex());
    list.findViewById(R.id.next).performClick();
    host.runStarted();
    assertEquals("Episode 1", player.getCurrentItem().title);
  }

  @Test
  public void listContextMenuFollowsCacheAndPlayState() throws Exception {
    Podcast8876 list = openList();
    // Each cache state of row 0 maps to its visible menu entries; the state name also labels a
    // failing assert.
    String[][] cases = {
        {"QUEUED", "[Stream]"},
        {"DOWNLOADING", "[Cancel download]"},
        {"STREAMING", "[Download]"},
        {"ERROR", "[Download and play, Download, Stream]"},
    };
    for (String[] c : cases) {
      cache.setStatus(EP2, CacheItem.CacheState.valueOf(c[0]));
      assertEquals(c[0], c[1], titles(contextMenu(row(list, 0).itemView)));
    }

    // A saved position offers rewind, which clears it.
    cache.setProgress(EP2, 65000);
    idle();
    assertTrue(texts(row(list, 0).itemView).contains("1:05"));
    Menu menu = contextMenu(row(list, 0).itemView);
    assertEquals("[Download and play, Download, Stream, Rewind]", titles(menu));
    list.onContextItemSelected(entry(menu, "Rewind"));
    assertEquals(0, cache.getProgress(EP2));
    assertFalse(texts(row(list, 0).itemView).contains("1:05"));

    // A cached episode: play and delete, or pause and stop while it is the playing track.
    cache.setSaved(EP2, true);
    // Marking the file saved switches the menu to the cached entries.
    assertEquals("[Play, Delete download]", titles(contextMenu(row(list, 0).itemView)));
    list.onContextItemSelected(entry(contextMenu(row(list, 0).itemView), "Play"));
    assertEquals(P + "audio.action.PLAY", host.nextStarted().getAction());
    // The player marks its playlist as it starts playing; this branch reads the playlist's state.
    host.get(AudioService.class).getPlaylist().playbackState = AudioService.PlaybackState.Playing;
    menu = contextMenu(row(list, 0).itemView);
    assertEquals("[Pause, Stop, Delete download]", titles(menu));
    list.onContextItemSelected(entry(menu, "Pause"));
    assertEquals(P + "audio.action.PAUSE", host.nextStarted().getAction());
    list.onContextItemSelected(entry(menu, "Stop"));
    assertEquals(P + "audio.action.STOP", host.nextStarted().getAction());
  }

  @Test
  public void listFollowsPlaylistManagerAndCacheBroadcasts() throws Exception {
    // A feed that cannot be fetched ends the refresh with an empty list.
    server.stop();
    Podcast8876 list = openList();
    // The failed expansion is stored as a status the list can read back; the list stays empty and
    // the indicator is off.
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast8876_PlaylistManager.readStatus(list));
    assertFalse(refreshing(list));
    assertEquals(0, rowCount(list));

    // NOT_LOADED starts an expansion with the indicator shown; EXPANDED draws the list and hides it.
    server = new StubFileServer(new File("stubs/www")).useAsHttpProxy();
    broadcast("Podcast8876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    assertTrue(refreshing(list));
    host.runStarted();
    assertFalse(refreshing(list));
    assertEquals(2, rowCount(list));

    // LOADED replaces the list with the manager's playlist and saves it.
    Playlist one = new Playlist.PlaylistExpander(list).addTracks(new String[] {MISSING}, new String[] {"Only"},
        new String[] {""}, new String[] {"REMOTE"}).build();
    Podcast8876_PlaylistManager.setCurrentPlaylist(one);
    broadcast("Podcast8876.PlaylistManager.broadcast.PLAYLIST_LOADED");
    assertEquals(1, rowCount(list));
    // Loading a playlist also starts the manager's SAVE action.
    assertEquals(P + "Podcast8876.PlaylistManager.action.SAVE", host.nextStarted().getAction());

    // An ERROR_EXPANDING error hides the indicator.
    list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
    assertTrue(refreshing(list));
    broadcast("Podcast8876.PlaylistManager.broadcast.ERROR", "PlaylistManager.extra.STATUS", "ERROR_EXPANDING");
    assertFalse(refreshing(list));

    // Cache broadcasts: a deleted file of this list and a failed download's message are shown.
    broadcast("AudioCache.broadcast.DELETED", "extra.FROM_URI", "http://elsewhere.example.com/x.mp3");
    // A deleted URL that no row of this list has gives no toast.
    assertNull(ShadowToast.getLatestToast());
    broadcast("AudioCache.broadcast.DELETED", "extra.FROM_URI", MISSING);
    assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    list.onContextItemSelected(entry(contextMenu(row(list, 0).itemView), "Download"));
    host.runStarted();
    // The failed download's message, an HTTP 404 for the missing URL, reaches the list as a toast.
    assertEquals("HTTP 404 for " + MISSING, ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void episodeStatusFollowsCacheAndPlayer() throws Exception {
    Podcast8876 list = openList();
    Podcast8876_Episode episode = openEpisode(list, 0);
    String[][] cases = {
        {"QUEUED", "Queued"}, {"DOWNLOADING", "Downloading…"}, {"PAUSED", "Paused"}, {"STOPPED", ""},
        {"CANCELLED", "Download cancelled"}, {"READY", ""}, {"ERROR", "Download failed"},
    };
    for (String[] c : cases) {
      cache.setStatus(EP2, CacheItem.CacheState.valueOf(c[0]));
      idle();
      assertEquals(c[0], c[1], text(episode, R.id.status_text));
    }
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "AudioCache.broadcast.ERROR")
        .putExtra(P + "extra.FILE", EP2).putExtra(P + "extra.ERROR_MESSAGE", "HTTP 404 for " + EP2));
    idle();
    assertEquals("Error: HTTP 404 for " + EP2, text(episode, R.id.status_text));
    // Resets the cache state before the player cases.
    cache.setStatus(EP2, CacheItem.CacheState.NONE);

    // The player's state for the shown track drives the controls and the status line. The screen
    // shows the player's instance of the playlist.
    Playlist playlist = host.get(AudioService.class).getPlaylist();
    playlist.setCurrentIndex(0);
    Intent state = new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", "Playing")
        .putExtra(P + "extra.PLAYER_TYPE", 2).putExtra(P + "extra.CURRENT_ITEM", playlist.getItem(0));
    ServiceHost.settle();
    LocalBroadcastManager.getInstance(app).sendBroadcast(state);
    idle();
    assertEquals("Playing", text(episode, R.id.status_text));
    // Reusing the intent with only STATE changed checks that Paused replaces Playing and that the
    // play button is still visible.
    LocalBroadcastManager.getInstance(app).sendBroadcast(state.putExtra(P + "extra.STATE", "Paused"));
    idle();
    assertEquals("Paused", text(episode, R.id.status_text));
    assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
  }
}
