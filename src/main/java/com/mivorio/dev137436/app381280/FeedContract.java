package com.mivorio.dev137436.app381280;

import android.net.Uri;

/** The feed store of FeedProvider: channels, and the items of each channel. */
public final class FeedContract {

    /**
     * This must equal the authority the provider is declared under, because its matcher and every
     * URI here are built from it.
     */
    public static final String AUTHORITY = "com.mivorio.dev137436.app381280.feeds";

    private FeedContract() {
    }

    /** Columns _id, title, link (unique), last_update (DateParser.formatNow text, "" while a refresh runs). */
    public static final class ChannelsTable {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    /**
     * Columns _id, channel_id, title, summary, description, content, link (unique per channel),
     * media_link, pubdate, _data, thumb, last_update (when RssService last found the item in the feed).
     */
    public static final class ItemsTable {
        public static final String TABLE = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }
}
