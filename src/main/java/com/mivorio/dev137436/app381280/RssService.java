/*
 * An IntentService worker that handles one feed refresh per intent on its background thread.
 * onHandleIntent broadcasts the start, downloads the feed through HttpFetcher, turns it into row
 * values with parse and inserts them under the channel. It then optionally deletes rows of that
 * channel not seen in this fetch and records the refresh time in preferences. Any failure is
 * logged and skips the later steps, while the finally block still sends the end broadcast.
 */
package com.mivorio.dev137436.app381280;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the RSS 2.0 feed at the "URL" extra and stores its items for the "CHANNEL_ID" channel.
 * Sends FEED_STARTING before and FEED_PROCESSED after each fetch, also when the fetch fails.
 */
public class RssService extends IntentService {

    private static final String TAG = "RssService";
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";

    public RssService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 when the extra is missing; rows are then stored under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        // When false, parse ignores thumbnails and enclosures entirely.
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);

        Intent starting = new Intent("com.mivorio.dev137436.app381280.intent.action.FEED_STARTING");
        starting.addCategory(Intent.CATEGORY_DEFAULT);
        starting.putExtra("URL", url);
        sendBroadcast(starting);

        try {
            List<ContentValues> items;
            HttpURLConnection conn = HttpFetcher.openConnection(url, "application/rss+xml, application/xml, text/xml", null,
                    15000, 30000);
            try {
                InputStream in = conn.getInputStream();
                items = parse(in, mediaSupport);
            } finally {
                conn.disconnect();
            }

            // Items found in this fetch get this last_update; the refresh date records it for the
            // screens that show only the items of the last fetch.
            String now = DateParser.formatNow();
            ContentResolver resolver = getContentResolver();
            // Inserts run from the last parsed item to the first, reversing the document order.
            for (int i = items.size() - 1; i >= 0; i--) {
                ContentValues values = items.get(i);
                values.put("channel_id", channelId);
                values.put("last_update", now);
                resolver.insert(FeedContract.ItemsTable.CONTENT_URI, values);
            }
            // Every row written in this pass carries last_update equal to now, so the condition
            // removes only the channel's rows that this fetch did not refresh.
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                resolver.delete(FeedContract.ItemsTable.CONTENT_URI, "channel_id = ? AND last_update < ?",
                        new String[] { Long.toString(channelId), now });
            }
            getSharedPreferences("com.mivorio.dev137436.app381280.RssRefreshDates", Context.MODE_PRIVATE).edit()
                    .putString(Long.toString(channelId), now).apply();
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            Log.w(TAG, "Unable to load " + url, e);
        } finally {
            Intent processed = new Intent("com.mivorio.dev137436.app381280.intent.action.FEED_PROCESSED");
            processed.addCategory(Intent.CATEGORY_DEFAULT);
            processed.putExtra("URL", url);
            processed.putExtra("STARTING", false);
            sendBroadcast(processed);
        }
    }

    /** The items of an RSS 2.0 document, in document order. */
    static List<ContentValues> parse(InputStream in, boolean mediaSupport) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName gives local names, and getNamespace tells plain RSS
        // elements (empty namespace) apart from the MEDIA_NS and CONTENT_NS elements.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        // Elements outside an item, such as the channel's own title, are skipped because item is
        // null there.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String ns = parser.getNamespace();
                if (name.equals("item") && ns.isEmpty()) {
                    item = new ContentValues();
                    items.add(item);
                } else if (item == null) {
                    continue;
                } else if (ns.isEmpty() && (name.equals("title") || name.equals("link") || name.equals("description"))) {
                    // nextText reads the element's text and leaves the parser on its end tag. The
                    // result is trimmed before storing.
                    item.put(name, parser.nextText().trim());
                } else if (ns.isEmpty() && name.equals("pubDate")) {
                    item.put("pubdate", parser.nextText().trim());
                } else if (ns.equals(CONTENT_NS) && name.equals("encoded")) {
                    item.put("content", parser.nextText().trim());
                } else if (mediaSupport && ns.equals(MEDIA_NS) && name.equals("thumbnail")) {
                    item.put("thumb", parser.getAttributeValue(null, "url"));
                } else if (mediaSupport && ns.isEmpty() && name.equals("enclosure")) {
                    String type = parser.getAttributeValue(null, "type");
                    // An image enclosure becomes the thumbnail, and any other type, or a missing
                    // type, becomes media_link. A later thumbnail or enclosure overwrites the
                    // earlier value under the same key.
                    item.put(type != null && type.startsWith("image/") ? "thumb" : "media_link",
                            parser.getAttributeValue(null, "url"));
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item") && parser.getNamespace().isEmpty()) {
                String description = item.getAsString("description");
                // summary is the description's HTML reduced to plain text. Html.fromHtml leaves
                // U+FFFC, the object replacement character, in place of images, so each one
                // becomes a space.
                item.put("summary", description == null ? null : Html.fromHtml(description).toString().replace('\uFFFC', ' ').trim());
                item = null;
            }
        }
        return items;
    }
}
