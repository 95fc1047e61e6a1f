/*
 * Base for detail screens that page through one channel's feed items. onCreate reads the extras
 * sent by the list screen, builds the pager through the subclass's getPager and createAdapter, and
 * starts loader 1. Each load swaps the cursor into the adapter and jumps to the stored position,
 * which onPageSelected keeps current. The menu adds a share action for the item on the visible
 * page. An up intent, if one was passed, replaces the default home action.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks,
			ViewPager.OnPageChangeListener
{
	String activityTitle = "";
	protected CursorPagerAdapter pagerAdapter;
	protected ViewPager pager;

	private long channelId = 0;
	private int position = -1;
	boolean openLinkInApp = false;
	int selectedPosition = -1;
	private boolean suppressAdmob;
	private boolean suppressAds;
	private Intent upIntent;
	private boolean onlyShowItemsInFeed = false;

	/**
	 * Returns the first non-empty value among content, description and summary, and never null.
	 * For example, if content is empty, description is null and summary is "S", the result is "S";
	 * if all three are null, it is "".
	 */
	protected static String getItemBody(Cursor cursor)
	{
		String body = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		if ((body == null) || body.equals("")) {
			body = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		}
		if ((body == null) || body.equals("")) {
			body = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
			if (body == null) {
				body = "";
			}
		}
		return body;
	}

	protected abstract CursorPagerAdapter createAdapter();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return activityTitle;
	}

	protected abstract int getMenuResource();

	protected abstract ViewPager getPager();

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View view)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing POSITION opens the first page, and a missing CHANNELID becomes -1.
			position = extras.getInt("POSITION", 0);
			channelId = extras.getLong("CHANNELID", -1);
			activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
			openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
			suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
			suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
			upIntent = extras.getParcelable("UP_INTENT");
			onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
		}

		// getString returns null when the title extra is absent, so it is normalized before use.
		if (activityTitle == null)
			activityTitle = "";
		setToolbarTitle(activityTitle);

		pager = getPager();
		// Keeps two pages on each side of the current one alive.
		pager.setOffscreenPageLimit(2);
		// The pager must exist before the adapter is set on it; subclasses read both fields in
		// getMenuResource.
		pagerAdapter = createAdapter();
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		// Id 1 matches the check in onLoadFinished.
		getSupportLoaderManager().initLoader(1, null, this);

		if (!suppressAds)
			AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE, suppressAdmob);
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

		String channelIdStr = Long.toString(channelId);
		String where = "channel_id = ?";
		String[] whereArgs = new String[] { channelIdStr };

		// Only items updated since the last refresh of this channel
		if (onlyShowItemsInFeed) {
			// The last refresh date is stored under the channel id as key. When no date is stored,
			// every item of the channel is shown.
			SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app381280.RssRefreshDates", Context.MODE_PRIVATE);
			String lastRefresh = prefs != null ? prefs.getString(channelIdStr, null) : null;
			if (lastRefresh != null) {
				where = where + " AND last_update >= ?";
				whereArgs = new String[] { channelIdStr, lastRefresh };
			}
		}

		return new CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, projection, where, whereArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(getMenuResource(), menu);

		// Share is added in code after the inflated menu and always shown as an action.
		MenuItem shareItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		if (!suppressAds)
			AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE, suppressAdmob);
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
			if (pagerAdapter != null)
				pagerAdapter.swapCursor(cursor);
			if (pager != null) {
				// Reapplied after every load, so a reload keeps the page recorded by
				// onPageSelected.
				pager.setCurrentItem(position, false);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Releases the adapter's reference to the old cursor.
		pagerAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				// Uses the list screen's up intent when one was passed; otherwise the default home
				// handling applies.
				if (upIntent != null) {
					ActivityLauncher.launch(this, upIntent);
					return true;
				}
				return super.onOptionsItemSelected(item);
			case R.id.share: {
				// Moves the shared cursor to the visible page and sends "title: link", or just the
				// link when there is no title. Unlike the list screen, it starts ACTION_SEND
				// without a chooser. Nothing is sent when the cursor is null or empty, but the
				// item still counts as handled.
				int itemIdx = pager.getCurrentItem();
				Intent intent = null;

				Cursor cursor = pagerAdapter.getCursor();
				if ((itemIdx >= 0) && (cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToPosition(itemIdx);
					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					String titleText = title != null ? title : "";
					String shareBody = !titleText.equals("") ? titleText + ": " : titleText;
					shareBody = shareBody + link;
					intent.putExtra(Intent.EXTRA_TEXT, shareBody);
				}

				if (intent != null) {
					startActivity(intent);
				}
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final void onPageSelected(int page)
	{
		// A reload after the items change keeps the page the user is on.
		position = page;
	}

	@Override
	public final void onPageScrolled(int page, float offset, int offsetPixels)
	{
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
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
