/*
 * Shows the list of items for one feed URL and keeps that feed's cached items current. onCreate
 * takes the URL from the subclass, and loadFeed then makes sure a channel row exists and records
 * its id in channelId. If the cache is stale, loadFeed starts RssService and waits for its
 * broadcasts. Loader 1 queries the items for that channel id into the list. Shared state ties the
 * steps together: feedUrl must be set before any receiver or loadFeed runs, and channelId must be
 * set before the loader is created. refreshItem and refreshPending carry a refresh that starts
 * before the menu exists. onPause tears down the receivers and the service, and onResume sets them
 * up again.
 */
package com.mivorio.dev137436.app381280;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks,
			FeedItemAdapter.ItemClickListener, FeedItemAdapter.ItemShareListener
{
	/**
	 * Passed to TitleResolver.resolve to build the list title that goes to the detail screen.
	 */
	int listTitleId = -1;

	/**
	 * Each instance compares broadcasts against the URL assigned by its own onCreate.
	 */
	private String feedUrl = null;
	/**
	 * Row id of this feed's channel, parsed from the URI returned by the insert in loadFeed; used
	 * by the item loader and by both last_update writes.
	 */
	private long channelId = -1;
	/**
	 * Null until onCreateOptionsMenu runs; refreshPending holds a start request that arrives
	 * earlier, so the menu can replay it.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	/**
	 * Non-null only while a refresh started by loadFeed is awaited; loadFeed returns at once while
	 * it is set, so two refreshes never overlap from one activity.
	 */
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;

	private void registerStartReceiver()
	{
		// Both onCreate and onResume call this, and the null check makes the second call a no-op.
		if (startReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app381280.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}

	/**
	 * Shows the refresh progress when a FEED_STARTING broadcast carries this activity's URL;
	 * broadcasts for other URLs are ignored.
	 */
	public class RSSStartReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String url = intent.getStringExtra("URL");
			if ((url != null) && (url.equals(feedUrl))) {
				startRefreshing();
			}
		}
	}

	protected abstract ItemAction getItemAction();

	public enum ItemAction
	{
		SHOW_RSS_CONTENT, OPEN_LINK_IN_APP, OPEN_LINK_IN_BROWSER
	}

	/**
	 * A negative position does nothing. The browser action launches nothing further here, while
	 * the other two open the detail class and differ only in the OPEN_LINK_IN_APP extra. POSITION
	 * and CHANNELID let the detail screen query the same channel and open at the tapped row.
	 */
	@Override
	public final void onItemClick(Cursor cursor, int position)
	{
		Intent intent = null;
		if (position >= 0) {
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			switch (getItemAction()) {
				case OPEN_LINK_IN_BROWSER:
					try {
						BrowserLauncher.open(this, link);
					}
					catch (ActivityNotFoundException ex) {
						// No browser can handle the link, so the user gets a short error toast
						// instead of a crash.
						Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
					}
					break;
				case OPEN_LINK_IN_APP:
					intent = new Intent(this, getDetailActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("OPEN_LINK_IN_APP", true);
					break;
				case SHOW_RSS_CONTENT:
					intent = new Intent(this, getDetailActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("OPEN_LINK_IN_APP", false);
					break;
			}

			if (intent != null) {
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
				intent.putExtra("FEED_LIST_ACTIVITY_TITLE", TitleResolver.resolve(this, listTitleId));
				intent.putExtra("SUPPRESS_ADMOB", false);
				intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", getUpIntent());
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
				intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83589);
				// A detail screen that cannot be launched is silently skipped.
				try {
					ActivityLauncher.launch(this, intent);
				}
				catch (ActivityNotFoundException ex) {
					// Ignore
				}
			}
		}
	}

	/**
	 * The insert returns the URI of this URL's channel row. That URI is then read back to get the
	 * id and the last_update time. A cached feed counts as stale five minutes after last_update.
	 * For example, with a last update at 10:00, the cache expires at 10:05: at 10:04 compareTo
	 * gives a positive result and nothing is fetched, while at 10:06 it gives a negative result
	 * and a refresh starts. An empty or unparsable time also forces a refresh. If the query
	 * returns no row, refresh stays false and nothing is fetched.
	 */
	public final void loadFeed(boolean forceRefresh)
	{
		if ((responseReceiver == null) && (feedUrl != null) && !feedUrl.equals("")) {
			ContentResolver resolver = getContentResolver();

			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);
			Uri uri = resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, values);

			String now = DateParser.formatNow();

			boolean refresh = false;
			Cursor cursor = resolver.query(uri, null, null, null, null);
			if ((cursor != null) && cursor.moveToFirst()) {
				channelId = ContentUris.parseId(uri);
				if (forceRefresh) {
					refresh = true;
				}
				else {
					// Refresh when the cached feed is older than five minutes
					String cacheTime = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
					Date lastRefresh = null;
					if ((cacheTime != null) && !cacheTime.equals("")) {
						lastRefresh = DateParser.parse(cacheTime);
						if (lastRefresh != null) {
							final Calendar cal = Calendar.getInstance();
							cal.setTime(lastRefresh);
							cal.add(Calendar.MINUTE, 5);
							Date cacheExpiry = cal.getTime();
							Date nowDate = DateParser.parse(now);
							// If either date fails to parse, comp is -1, which counts as expired.
							int comp = (cacheExpiry != null) && (nowDate != null) ? cacheExpiry.compareTo(nowDate) : -1;
							refresh = comp < 0;
						}
						else {
							refresh = true;
						}
					}
					else {
						refresh = true;
					}
				}
				cursor.close();
			}
			if (refresh) {
				// A forced refresh from the menu skips clearFeedItems; only the automatic path
				// calls it.
				if (!forceRefresh) {
					clearFeedItems();
				}
				IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev137436.app381280.intent.action.FEED_PROCESSED");
				statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

				// Instantiate a new activity BroadcastReceiver
				responseReceiver = new RSSResponseReceiver();
				// The receiver is registered before the service starts, so the completion
				// broadcast cannot arrive unheard.
				registerReceiver(responseReceiver, statusIntentFilter);

				ContentValues cv = new ContentValues();
				// Blanking last_update means that if the completion broadcast is never received,
				// for example because of onPause, the next loadFeed sees an empty time and fetches
				// again.
				cv.put("last_update", "");
				resolver.update(FeedContract.ChannelsTable.CONTENT_URI, cv, "_id=?", new String[] { "" + channelId });

				Intent intent = new Intent(this, RssService.class);
				intent.putExtra("URL", feedUrl);
				intent.putExtra("CHANNEL_ID", channelId);
				intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
				intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
				startService(intent);
			}
			else {
				unregisterResponseReceiver();
			}
		}
	}

	protected abstract String getFeedUrl();

	/**
	 * Negative positions are ignored. The text is "title: link", or just the link when the title
	 * is null or empty; for example, the title Storm with link L gives "Storm: L". The chooser
	 * lets the user pick the target app.
	 */
	@Override
	public final void onItemShare(Cursor cursor, int position)
	{
		if (position >= 0) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			title = title != null ? title : "";
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String shareBody = (!title.equals("") ? title + ": " : title) + link;
			intent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
	}

	protected abstract boolean isMediaSupported();

	protected abstract String getAnalyticsType();

	protected abstract String getAnalyticsTitle();

	protected abstract void onRefreshFinished();

	protected abstract void clearFeedItems();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getAnalyticsTitle();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return getAnalyticsType();
	}

	/**
	 * If the URL matches and STARTING is true, the progress is shown. Any other broadcast for this
	 * URL ends the refresh and drops the receiver, which lets loadFeed run again. It then stamps
	 * last_update with the current time, which the five-minute check reads next time.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String url = intent.getStringExtra("URL");
			boolean started = intent.getBooleanExtra("STARTING", false);
			if (intent.getAction().equals("com.mivorio.dev137436.app381280.intent.action.FEED_STARTING")
					|| ((url != null) && url.equals(feedUrl) && started)) {
				startRefreshing();
			}
			else if ((url != null) && url.equals(feedUrl)) {
				stopRefreshing();
				unregisterResponseReceiver();

				String now = DateParser.formatNow();
				ContentResolver resolver = getContentResolver();
				ContentValues values = new ContentValues();
				values.put("last_update", now);
				resolver.update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[] { "" + channelId });
			}
		}
	}

	protected abstract Class<?> getDetailActivityClass();

	protected abstract Intent getUpIntent();

	protected final void unregisterResponseReceiver()
	{
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			// Clearing the field is what reopens the guard at the top of loadFeed.
			responseReceiver = null;
		}
	}

	/**
	 * Without a menu item yet, the request is only remembered; onCreateOptionsMenu calls this
	 * again once refreshItem exists.
	 */
	protected final void startRefreshing()
	{
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	protected final void stopRefreshing()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		// onRefreshFinished runs even when there is no menu item, and the pending flag is cleared
		// so a later menu creation does not show the progress.
		onRefreshFinished();
		refreshPending = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Read first, because registerStartReceiver, loadFeed and both receivers compare against
		// this value.
		feedUrl = getFeedUrl();

		registerStartReceiver();

		loadFeed(false);

		if ((feedUrl != null) && !feedUrl.equals("")) {
			// Created after loadFeed so that onCreateLoader sees the channelId loadFeed parsed; id
			// 1 matches the check in onLoadFinished.
			getSupportLoaderManager().initLoader(1, null, this);
		}

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		final String[] projection = new String[] {
				"_id",
				"title",
				"summary",
				"description",
				"content",
				"link",
				"media_link",
				"pubdate",
				"_data",
				"thumb"
		};

		String where = "channel_id = ?";
		// Restricts the list to the items of this activity's channel.
		String[] whereArgs = new String[] { Long.toString(channelId) };
		return new CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, projection, where, whereArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		refreshItem = menu.findItem(R.id.refresh);
		// Replays a start that came in before the menu was built.
		if (refreshPending)
			startRefreshing();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object newData)
	{
		Cursor cursor = (Cursor)newData;
		if (loader.getId() == 1) {
			swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Drops the list's reference to the cursor the loader is about to release.
		swapCursor(null);
	}

	/** Refresh feed menu item */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.refresh) {
			// A forced refresh bypasses the five-minute check, but it is still ignored while a
			// refresh is already awaited.
			loadFeed(true);
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Both receivers are dropped and the service is stopped. A fetch in progress therefore
		// ends without stamping last_update, which was blanked earlier, so the next resume fetches
		// again.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		stopRefreshing();
		stopService(new Intent(this, RssService.class));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerStartReceiver();

		// Right after onCreate this call is a no-op if onCreate already started a refresh, because
		// responseReceiver is then set.
		loadFeed(false);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
