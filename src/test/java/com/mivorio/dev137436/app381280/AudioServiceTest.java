/*
 * Drives AudioService under Robolectric with a shadowed media player and checks, through the local
 * broadcasts it sends, how it plays, pauses, seeks, stops, changes tracks and reports failures.
 * episodes() builds a playlist and registers each episode's URI and length with ShadowMediaPlayer.
 * start() binds the service and hands it that playlist, and listen() records broadcasts as short
 * strings in got. Commands go through send(), which calls onStartCommand directly and then
 * advances the main looper so posted preparation and state changes run. idle() advances simulated
 * time for positions, track ends and scheduled errors. Tests compare whole recorded sequences, so
 * broadcast order matters.
 */
package com.mivorio.dev137436.app381280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Prefix from which every action, broadcast and extra name in these tests is built.
   */
  static final String A = "com.mivorio.dev137436.app381280.";
  final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * Broadcasts recorded by listen(), in arrival order; assertions compare got.toString(), so both
   * content and order count.
   */
  final List<String> got = new ArrayList<>();
  /**
   * Set by start(); send() and the assertions dereference it, so start() must run first.
   */
  AudioService service;

  /** Records the service's broadcasts in short form; positions only when asked. */
  void listen(final boolean positions) {
    // Only broadcasts sent after this registration are recorded, which is why tests that call
    // listen() after their first play expect no Preparing or Playing for it.
    IntentFilter filter = new IntentFilter();
    for (String a : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR", "POSITION_CHANGED"}) {
      filter.addAction(A + "broadcast." + a);
    }
    LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent i) {
        String a = i.getAction();
        if (a.endsWith("STATE_CHANGED")) {
          // Every state broadcast must carry the current item, because its title is read without a
          // null check; the player type appears as the trailing 2 in expectations because start()
          // binds with type 2.
          AudioItem item = i.getParcelableExtra(A + "extra.CURRENT_ITEM");
          got.add(i.getStringExtra(A + "extra.STATE") + " " + item.title + " " + i.getIntExtra(A + "extra.PLAYER_TYPE", 0));
        } else if (a.endsWith("TRACK_CHANGED")) {
          got.add("track " + i.getIntExtra(A + "extra.TRACK_INDEX", -1));
        } else if (a.endsWith("ERROR")) {
          got.add("error " + i.getStringExtra(A + "extra.ERROR_MESSAGE"));
        } else if (positions) {
          got.add("at " + i.getIntExtra(A + "extra.SEEK_POSITION", -1) + " " + i.getStringExtra(A + "extra.FILE"));
        }
      }
    }, filter);
  }

  static String uri(int n) {
    return "http://podcasts.example.com/episodes/ep" + n + ".mp3";
  }

  /** A playlist of episodes 0..n-1 (or the given numbers), each known to the media stack with the given length. */
  static Playlist episodes(int durationMs, int... numbers) {
    String[] files = new String[numbers.length];
    String[] titles = new String[numbers.length];
    String[] types = new String[numbers.length];
    for (int i = 0; i < numbers.length; i++) {
      files[i] = uri(numbers[i]);
      titles[i] = "E" + numbers[i];
      types[i] = "REMOTE";
      // MediaInfo gives the shadow player the episode's duration and a 10 ms preparation delay,
      // which the 20 ms idle in send() covers.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new MediaInfo(durationMs, 10));
    }
    // The titles array is passed twice, so each item's title and the next text field are both "E"
    // plus its number; the recorded strings show only the title.
    return new Playlist.PlaylistExpander("list", "Podcast8876/list").addTracks(files, titles, titles, types).build();
  }

  void start(Playlist playlist) {
    // onBind with the START action and player type 2 attaches the client, and the assertion checks
    // that the returned LocalBinder refers back to this service instance.
    service = Robolectric.buildService(AudioService.class).create().get();
    LocalBinder<?> binder = (LocalBinder<?>) service.onBind(
        new Intent(A + "audio.action.START", null, ctx, AudioService.class).putExtra(A + "extra.PLAYER_TYPE", 2));
    assertSame(service, binder.serviceRef.get());
    service.setPlaylist(playlist);
    // At the end of a track these tests rely on completionAction being 2; the repeat-mode test
    // shows that with 0 the service stops after E0 even though all tracks repeat.
    service.completionAction = 2;
  }

  void send(String action, int index, int seekTo) {
    Intent intent = new Intent(action, null, ctx, AudioService.class);
    // A negative index sends a bare action; otherwise the track index and seek offset travel with
    // it, with seekTo -1 used below to resume without moving.
    if (index >= 0) {
      intent.putExtra(A + "extra.TRACK_INDEX", index).putExtra(A + "extra.SEEK_TO", seekTo);
    }
    service.onStartCommand(intent, 0, 1);
    idle(20);
  }

  static void idle(long ms) {
    // Advances the paused main looper's clock by ms and runs every task that falls due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void playsPausesResumesSeeksAndStops() {
    start(episodes(10000, 0, 1));
    listen(true);
    // Play index 1 from 500 ms: expected output begins with track 1, Preparing, Playing and a
    // first position report; the later 1500 is the 500 ms offset plus the 1000 ms idled.
    send(service.getPlayAction(), 1, 500);
    assertTrue(service.isPlaying() && service.isStreaming() && !service.isPlayingCached());
    idle(1000);
    send(service.getPauseAction(), -1, 0);
    assertEquals(AudioService.PlaybackState.Paused, service.getPlaylist().playbackState);
    // The same index with seekTo -1 resumes the paused track, so only Playing E1 is broadcast,
    // with no track change or Preparing.
    send(service.getPlayAction(), 1, -1);
    // seekTo() sends no broadcast; idle(0) just runs posted tasks, so the position reads exactly
    // 4000.
    service.seekTo(4000);
    idle(0);
    assertEquals(4000, service.getCurrentPosition());
    send(service.getStopAction(), -1, 0);
    // After a stop the service reports position -1.
    assertEquals(-1, service.getCurrentPosition());
    assertEquals("[track 1, Preparing E1 2, Playing E1 2, at 0 " + uri(1) + ", at 1500 " + uri(1)
        + ", Paused E1 2, Playing E1 2, at 1510 " + uri(1) + ", Stopped E1 2]", got.toString());
  }

  @Test
  public void playsTheCachedFileWhenTheCacheHoldsTheEpisode() {
    // The cache service is pointed at a cache map file and told that episode 0 is saved at its
    // computed path; registering its binder makes the audio service's bind to AudioCacheService
    // receive this instance.
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    cache.setActiveFile("audio_cache.dat");
    AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
    map.setPath(uri(0), map.createFilePath(uri(0)));
    map.setSaved(uri(0), true);
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(ctx, AudioCacheService.class), cache.onBind(null));
    // For a cached episode the player opens the cache file path, not the URI, so that path needs
    // its own media info.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCacheFilePath(uri(0))), new MediaInfo(1000, 10));
    start(episodes(1000, 0, 1));
    // Lets the bind connection be delivered before the first play.
    idle(0);
    send(A + "audio.action.PLAY", 0, 0);
    assertTrue(service.isPlaying() && service.isPlayingCached() && !service.isStreaming());
    // Episode 1 is not in the cache, so the next track streams from its URI.
    send(service.getNextAction(), -1, 0);
    assertTrue(service.isPlaying() && !service.isPlayingCached() && service.isStreaming());
  }

  @Test
  public void theEndOfATrackFollowsTheRepeatMode() {
    start(episodes(1000, 0, 1));
    send(service.getPlayAction(), 1, 0);
    listen(false);
    // Both tracks last 1000 ms, so 1100 ms passes the end of E1; with repeat OFF and E1 last, the
    // only broadcast is Stopped.
    idle(1100);
    assertEquals("OFF stops after the last", "[Stopped E1 2]", got.toString());
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(service.getPlayAction(), 1, 0);
    // ONE_TRACK replays E1 with Preparing and Playing but no track broadcast, because the index
    // stays 1.
    idle(1100);
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // ALL_TRACKS wraps from the last track to index 0, announced as track 0 before it prepares.
    idle(1000);
    service.completionAction = 0;
    idle(1000);
    assertEquals("[Stopped E1 2, Preparing E1 2, Playing E1 2, Preparing E1 2, Playing E1 2, "
        + "track 0, Preparing E0 2, Playing E0 2, Stopped E0 2]", got.toString());
  }

  @Test
  public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
    start(episodes(10000, 0, 1));
    send(service.getPlayAction(), 0, 0);
    listen(false);
    // Previous at index 0 and the second next at index 1 broadcast nothing, so only the first next
    // is recorded.
    send(service.getPreviousAction(), -1, 0);
    send(service.getNextAction(), -1, 0);
    send(service.getNextAction(), -1, 0);
    assertEquals("[track 1, Preparing E1 2, Playing E1 2]", got.toString());
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // With ALL_TRACKS, next wraps 1 to 0 and previous wraps 0 back to 1.
    send(service.getNextAction(), -1, 0);
    send(service.getPreviousAction(), -1, 0);
    assertEquals(1, service.trackIndex);
    assertEquals("[track 1, Preparing E1 2, Playing E1 2, track 0, Preparing E0 2, Playing E0 2, "
        + "track 1, Preparing E1 2, Playing E1 2]", got.toString());
  }

  @Test
  public void anItemThatFailsToPrepareOrPlayIsReported() {
    start(episodes(1000, 0, 1));
    // Episode 0 throws while its data source is set, so it gets an immediate Stopped and an error
    // carrying the exception message; episode 1 plays and then fails 100 ms in, with what and
    // extra shown as 1/-1004.
    ShadowMediaPlayer.addException(DataSource.toDataSource(uri(0)), new IOException("unreadable"));
    ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(uri(1))).scheduleErrorAtOffset(100, 1, -1004);
    listen(false);
    send(service.getPlayAction(), 0, 0);
    assertTrue(service.isStopped());
    send(service.getPlayAction(), 1, 0);
    idle(200);
    assertEquals("[track 0, Stopped E0 2, error Unable to play E0 (unreadable), track 1, Preparing E1 2, "
        + "Playing E1 2, Stopped E1 2, error Unable to play E1 (1/-1004)]", got.toString());
  }

  @Test
  public void aPlayBeforeThePlaylistLoadsItAndNewCopiesKeepTheItem() throws Exception {
    // The playlist is saved to the file the load intent names, and start(null) leaves the service
    // with no playlist.
    new Playlist.PlaylistLoader(episodes(10000, 0, 1)).save(ctx, "Podcast8876_playlist.json");
    start(null);
    listen(false);
    Intent load = Podcast8876_PlaylistManager.newLoadIntent(ctx, "Podcast8876_playlist.json");
    // A play for playlist id "list" with no playlist loaded broadcasts nothing; the service fires
    // the supplied PendingIntent instead, which shows up as the last started service.
    send(new Intent(A + "audio.action.PLAY", null, ctx, AudioService.class).putExtra(A + "extra.TRACK_INDEX", 1)
        .putExtra(A + "extra.PLAYLIST_ID", "list")
        .putExtra(A + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 0, load, PendingIntent.FLAG_IMMUTABLE)));
    assertEquals("[]", got.toString());
    List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
    Intent started = all.get(all.size() - 1);
    assertEquals(load.getAction(), started.getAction());
    // handle() runs the load in the manager and delivers its result, after which the pending play
    // starts track 1.
    PlaylistManagerTest.handle(Robolectric.buildService(Podcast8876_PlaylistManager.class).create().get(), started);
    idle(20);
    assertEquals("[track 1, Preparing E1 2, Playing E1 2]", got.toString());

    Playlist refreshed = episodes(10000, 2, 0, 1);
    // An expanded copy holding only E2 and E0 lacks the playing E1 and is not taken.
    AudioService.onPlaylistExpanded(episodes(10000, 2, 0));
    idle(0);
    assertTrue("a copy without the playing item is not taken", service.getPlaylist().size() == 2);
    // A loaded copy that holds E1 replaces the playlist; E1 sits at index 2 there, so the
    // service's trackIndex and the copy's current index both become 2 and the state stays Playing.
    AudioService.onPlaylistLoaded(refreshed);
    idle(0);
    assertSame(refreshed, service.getPlaylist());
    assertEquals("2 2 Playing", service.trackIndex + " " + refreshed.getCurrentIndex() + " " + refreshed.playbackState);
  }

  /**
   * Delivers a fully built intent the same way as send(action, index, seekTo).
   */
  void send(Intent intent) {
    service.onStartCommand(intent, 0, 1);
    idle(20);
  }
}
