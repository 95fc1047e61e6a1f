/*
 * Classic detail screen that pages through a channel's items and builds one RSSContentFragment per
 * cursor row. Each page gets the row's title, link, chosen body text and a relative publication
 * date. The options menu is chosen from the link of the page currently shown.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity
{

	@Override
	protected final CursorPagerAdapter createAdapter()
	{
		return new ArticlePagerAdapter(this, getSupportFragmentManager());
	}

	public final class ArticlePagerAdapter extends CursorPagerAdapter
	{

		public ArticlePagerAdapter(Context context, FragmentManager fm)
		{
			super(context, fm);
		}

		@Override
		public final Fragment getFragment(Cursor cursor)
		{
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			// getItemBody falls back from content to description to summary.
			String body = getItemBody(cursor);

			String pubDate = "";
			String dateStr = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			if (dateStr != null && !dateStr.equals("")) {
				Date itemDate = DateParser.parse(dateStr);
				Date nowDate = new Date();
				// The date is shown relative to the current time; it is empty when missing or
				// unparsable.
				pubDate = itemDate != null ? DateParser.formatRelative(itemDate, nowDate) : "";
			}
			return RSSContentFragment.newInstance(title, link, body, pubDate, openLinkInApp);
		}
	}

	@Override
	protected final ViewPager getPager()
	{
		// The pager view in this layout must be a WebViewPager, or this cast throws.
		return (WebViewPager)findViewById(R.id.pager);
	}

	@Override
	protected final int getMenuResource()
	{
		// Moves the adapter's shared cursor to the visible page. The menu with refresh is used
		// only when links open in the app and that page has a non-empty link.
		String link = "";
		Cursor cursor = pagerAdapter.getCursor();
		if ((cursor != null) && (pager != null)) {
			cursor.moveToPosition(pager.getCurrentItem());
			link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		}
		return this.openLinkInApp && link != null && !link.equals("") ? R.menu.rss_content_options_menu
				: R.menu.rss_content_options_menu_no_refresh;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "RSS Content";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return new String[]{};
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.rss_details_main);
	}
}
