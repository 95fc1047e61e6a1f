/*
 * Robolectric tests for the news list and its item pager, fed from the served RSS file. The list
 * activity starts RssService with the feed URL. The tests run that service's onHandleIntent on the
 * test thread, then poll the main looper until the list shows its three rows, since they do not
 * appear right after the service returns. The tests cover the refresh indicators, sharing, opening
 * an item in the pager, the five-minute rule for fetching a stored feed again, and a failed fetch
 * that must still end the refresh.
 */
package com.mivorio.dev137436.app381280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RssScreensTest {
  /**
   * The URL the list asks the service to fetch; it is also the link of the channel row whose
   * last_update the timing test rewrites.
   */
  private static final String FEED = "http://feeds.example.com/rss83589.xml";
  private static final String LANES = "New bike lanes on Main Street";
  private static final String LANES_LINK = "http://feeds.example.com/news/bike-lanes.html";
  private static final String LIBRARY_LINK = "http://feeds.example.com/news/library-hours.html";

  /**
   * Lets the failed-fetch test serve an empty folder, so every request finds no file.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private StubFileServer server;

  @Before
  public void serve() throws Exception {
    server = new StubFileServer(new File("stubs/www")).useAsHttpProxy();
  }

  @After
  public void stop() {
    server.stop();
  }

  /**
   * Polls up to 250 times, idling the main looper and sleeping 20 ms each time, about five seconds
   * in all, then fails if the condition still does not hold.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** Runs the RssService start the screen asked for, on this thread. */
  private void runService(Intent started) {
    // Fails if the screen started anything but RssService; the service is only created, and
    // onHandleIntent is called directly so its work is done before this returns.
    assertEquals(RssService.class.getName(), started.getComponent().getClassName());
    Robolectric.buildService(RssService.class, started).create().get().onHandleIntent(started);
  }

  private RecyclerView list(Rss83589 activity) {
    return (RecyclerView) activity.findViewById(R.id.recycler);
  }

  private ActivityController<Rss83589> openLoadedList() throws Exception {
    ActivityController<Rss83589> list = Robolectric.buildActivity(Rss83589.class).setup();
    runService(shadowOf(app).getNextStartedService());
    // Three rows, plus a holder at position 1 so a row can be clicked.
    waitFor(() -> list(list.get()).getAdapter().getItemCount() == 3 && list(list.get()).findViewHolderForAdapterPosition(1) != null);
    return list;
  }

  @Test
  public void listLoadsTheServedFeedWithTheRefreshIndicatorWhileTheServiceRuns() throws Exception {
    ActivityController<Rss83589> controller = Robolectric.buildActivity(Rss83589.class).setup();
    Rss83589 activity = controller.get();
    assertEquals("News", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(FEED, started.getStringExtra("URL"));
    SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
    // The swipe indicator is switched on by hand so the test can see the end of the feed switch it
    // off.
    swipe.setRefreshing(true);
    MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

    runService(started);
    // Runs just one queued task so the expanded action view can be seen before the end of the feed
    // collapses it.
    shadowOf(Looper.getMainLooper()).runOneTask(); // FEED_STARTING
    assertTrue(refresh.isActionViewExpanded());
    waitFor(() -> list(activity).getAdapter().getItemCount() == 3 && list(activity).findViewHolderForAdapterPosition(1) != null);
    assertFalse(refresh.isActionViewExpanded());
    assertFalse(swipe.isRefreshing());

    RecyclerView.ViewHolder row = list(activity).findViewHolderForAdapterPosition(1);
    assertEquals(LANES, ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
    assertEquals("Work on the two new lanes starts next month.",
        ((TextView) row.itemView.findViewById(R.id.summary)).getText().toString());
    row.itemView.findViewById(R.id.share).performClick();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // Sharing wraps the send intent in a chooser, so the text is read from EXTRA_INTENT; it is the
    // title, a colon and the link.
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(LANES + ": " + LANES_LINK, share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void pagerOpensAtTheTappedItemAndSharesThePageOnScreen() throws Exception {
    ActivityController<Rss83589> list = openLoadedList();
    list(list.get()).findViewHolderForAdapterPosition(1).itemView.performClick();
    Intent detail = shadowOf(list.get()).getNextStartedActivity();
    assertEquals(RSSClassicContentActivity.class.getName(), detail.getComponent().getClassName());

    RSSClassicContentActivity activity = Robolectric.buildActivity(RSSClassicContentActivity.class, detail).setup().get();
    ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
    // The pager is done once it holds all three items and shows position 1, the tapped row.
    waitFor(() -> pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 1);
    Fragment page = null;
    // The page on screen is the fragment with the user-visible hint; if several had it, the last
    // one found wins.
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (f.getUserVisibleHint()) {
        page = f;
      }
    }
    assertEquals(LANES, ((TextView) page.getView().findViewById(R.id.title)).getText().toString());
    WebView web = (WebView) page.getView().findViewById(R.id.webview);
    // The summary goes into the WebView as data loaded with a base URL.
    assertEquals("Work on the two new lanes starts next month.", shadowOf(web).getLastLoadDataWithBaseURL().data);

    activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    assertEquals(LANES + ": " + LANES_LINK, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    pager.setCurrentItem(2);
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    assertEquals("Library extends opening hours: " + LIBRARY_LINK, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    // the item on screen loses its title; the reload keeps the page and shares the link alone
    CursorPagerAdapter adapter = (CursorPagerAdapter) pager.getAdapter();
    Cursor shown = adapter.getCursor();
    ContentValues untitled = new ContentValues();
    untitled.putNull("title");
    app.getContentResolver().update(FeedContract.ItemsTable.CONTENT_URI, untitled, "link = ?", new String[] { LIBRARY_LINK });
    // The update changes the stored items, so the adapter gets a new cursor; waiting for a
    // different instance means the reload has happened.
    waitFor(() -> adapter.getCursor() != shown);
    // Page 2 is still current after the reload, and with no title the share text is the link
    // alone.
    assertEquals(2, pager.getCurrentItem());
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    assertEquals(LIBRARY_LINK, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    Intent up = shadowOf(activity).getNextStartedActivity();
    assertEquals(Rss83589.class.getName(), up.getComponent().getClassName());
    // Up starts the list again with HomeAsUp set.
    assertTrue(up.getBooleanExtra("HomeAsUp", false));
  }

  @Test
  public void aStoredFeedIsFetchedAgainOnlyAfterFiveMinutesOrWhenItsTimeIsUnreadable() throws Exception {
    // One full load stores the channel, so later visits have a last_update to compare.
    openLoadedList().pause().stop().destroy();
    SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
    long now = System.currentTimeMillis();
    // The stored times are now, 4 minutes ago, 6 minutes ago and unreadable text; per fetches,
    // only the last two must start the service.
    String[] lastUpdates = { DateParser.formatNow(), rfc822.format(new Date(now - 4 * 60000)),
        rfc822.format(new Date(now - 6 * 60000)), "yesterday" };
    boolean[] fetches = { false, false, true, true };
    for (int i = 0; i < lastUpdates.length; i++) {
      ContentValues values = new ContentValues();
      values.put("last_update", lastUpdates[i]);
      app.getContentResolver().update(FeedContract.ChannelsTable.CONTENT_URI, values, "link = ?", new String[] { FEED });
      // Clearing started services makes each visit's check see only its own start.
      shadowOf(app).clearStartedServices();
      ActivityController<Rss83589> list = Robolectric.buildActivity(Rss83589.class).setup();
      assertEquals(lastUpdates[i], fetches[i], shadowOf(app).getNextStartedService() != null);
      // A visit that does not fetch must still show the three stored rows.
      if (!fetches[i]) {
        waitFor(() -> list(list.get()).getAdapter().getItemCount() == 3);
      }
      list.pause().stop().destroy();
    }
  }

  @Test
  public void aFailedFetchStillEndsTheRefresh() throws Exception {
    server.stop();
    server = new StubFileServer(tmp.newFolder()).useAsHttpProxy();
    Rss83589 activity = Robolectric.buildActivity(Rss83589.class).setup().get();
    MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    runService(shadowOf(app).getNextStartedService());
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(refresh.isActionViewExpanded());
    assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
    assertEquals(0, list(activity).getAdapter().getItemCount());

    activity.onOptionsItemSelected(refresh);
    // After the failure, refresh starts exactly one new service run; a second poll finds none.
    assertNotNull("a new refresh can start", shadowOf(app).getNextStartedService());
    assertNull(shadowOf(app).getNextStartedService());
  }
}
