/*
 * Checks three independent pieces of feed handling: de-duplicating inserts and change
 * notifications in the provider behind FeedContract, the formats DateParser.parse accepts along
 * with the shape of DateParser.formatNow, and the body fallback in RSSContentActivity.getItemBody.
 */
package com.mivorio.dev137436.app381280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

  @Test
  public void insertingAStoredLinkReturnsItsRowAndChangesNotifyQueries() {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    ContentValues channel = new ContentValues();
    channel.put("title", "http://a.example/feed");
    channel.put("link", "http://a.example/feed");
    // A channel whose link is already stored is not inserted again, so the third insert returns
    // the first row's URI, while a different link gets its own row.
    Uri first = resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, channel);
    channel.put("link", "http://b.example/feed");
    Uri other = resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, channel);
    channel.put("link", "http://a.example/feed");
    assertEquals(first, resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, channel));
    assertTrue(!first.equals(other));

    Cursor items = resolver.query(FeedContract.ItemsTable.CONTENT_URI, null, null, null, null);
    AtomicInteger changes = new AtomicInteger();
    // Counts notifications for the items query; all three inserts below notify, including the one
    // that only matched an existing row.
    items.registerContentObserver(new ContentObserver(null) {
      @Override
      public void onChange(boolean selfChange) {
        changes.incrementAndGet();
      }
    });
    ContentValues item = new ContentValues();
    item.put("channel_id", 1);
    item.put("link", "http://a.example/1");
    item.put("title", "old");
    Uri itemUri = resolver.insert(FeedContract.ItemsTable.CONTENT_URI, item);
    item.put("title", "new");
    // The same channel_id and link return the existing row's URI and overwrite its title, as the
    // final query reading "new" shows; channel 2 with the same link makes a separate row, so
    // channel 1 still has one.
    assertEquals(itemUri, resolver.insert(FeedContract.ItemsTable.CONTENT_URI, item));
    item.put("channel_id", 2);
    resolver.insert(FeedContract.ItemsTable.CONTENT_URI, item);
    // Runs anything posted to the main looper before the count is read.
    ShadowLooper.idleMainLooper();
    assertEquals(3, changes.get());

    Cursor rows = resolver.query(FeedContract.ItemsTable.CONTENT_URI, new String[] { "title" }, "channel_id = ?",
        new String[] { "1" }, null);
    assertEquals(1, rows.getCount());
    rows.moveToFirst();
    assertEquals("new", rows.getString(0));
  }

  @Test
  public void parsesRfc822AndIso8601AndNothingElse() {
    // Date.UTC counts years from 1900 and months from 0, so this is 2024-05-06 09:30:00 UTC; every
    // accepted form below must reach that instant once its zone offset is applied.
    long t = Date.UTC(124, 4, 6, 9, 30, 0);
    assertEquals(t, DateParser.parse("Mon, 06 May 2024 09:30:00 +0000").getTime());
    assertEquals(t, DateParser.parse("Mon, 6 May 2024 09:30:00 GMT").getTime());
    assertEquals(t, DateParser.parse("6 May 2024 11:30 +0200").getTime());
    assertEquals(t, DateParser.parse("2024-05-06T09:30:00Z").getTime());
    assertEquals(t, DateParser.parse("2024-05-06T11:30:00.250+02:00").getTime());
    // 10:00 at +0100 is 09:00 UTC, 30 minutes before t; offsets without a colon and times without
    // seconds are both accepted.
    assertEquals(t - 30 * 60000, DateParser.parse("2024-05-06T10:00+0100").getTime());
    assertEquals(2004, 1900 + DateParser.parse("2004").getYear());
    // Surrounding spaces are ignored, and getMonth is zero-based, so June is 5.
    assertEquals(5, DateParser.parse(" 2024-06-01 ").getMonth());
    assertNull(DateParser.parse("yesterday"));
    // Month 13 and day 45 are rejected rather than rolled over, and trailing text after a valid
    // year also fails.
    assertNull(DateParser.parse("2024-13-45"));
    assertNull(DateParser.parse("2004 remastered"));
    assertNull(DateParser.parse(""));
    assertNull(DateParser.parse(null));

    // formatNow must parse back to within 2 s of the current time and have the same fixed width as
    // the example, so plain string comparison orders such stamps by time.
    String now = DateParser.formatNow();
    assertTrue(Math.abs(DateParser.parse(now).getTime() - System.currentTimeMillis()) < 2000);
    assertTrue("sorts as time", "2024-05-06T09:30:00+0000".compareTo(now) < 0);
    assertEquals(now.length(), "2024-05-06T09:30:00+0000".length());
  }

  @Test
  public void bodyFallsBackFromContentToDescriptionToSummary() {
    MatrixCursor cursor = new MatrixCursor(new String[] { "content", "description", "summary" });
    cursor.addRow(new Object[] { "<p>c</p>", "d", "s" });
    cursor.addRow(new Object[] { "", "d", "s" });
    cursor.addRow(new Object[] { null, "", "s" });
    cursor.addRow(new Object[] { null, null, null });
    // Expected bodies row by row: the first column that is neither null nor empty wins, and a row
    // with all three null yields an empty string, not null.
    String[] bodies = { "<p>c</p>", "d", "s", "" };
    for (String body : bodies) {
      cursor.moveToNext();
      assertEquals(body, RSSContentActivity.getItemBody(cursor));
    }
  }
}
