/*
 * Serves the channels and items tables through a content provider. The matcher maps a table URI,
 * or a table/id URI, to its table. An id URI adds _id = ? to the caller's selection and passes the
 * id as an extra argument. Inserts act as upserts keyed on link, or on channel_id plus link. Every
 * query watches its whole table's URI and every write notifies that URI, so any change to a table
 * refreshes all cursors on it.
 */
package com.mivorio.dev137436.app381280;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores FeedContract in SQLite. Inserting a row whose key (a channel's link, an item's channel_id
 * and link) is already stored updates that row and returns its URI. Queries are told of changes.
 */
public class FeedProvider extends ContentProvider {

    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int ITEMS = 3;
    private static final int ITEM = 4;
    /**
     * Codes 1 and 2 map to the channels table, and 3 and 4 to the items table. The even codes
     * carry a numeric id segment.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.TABLE, CHANNELS);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.TABLE + "/#", CHANNEL);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsTable.TABLE, ITEMS);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsTable.TABLE + "/#", ITEM);
    }

    private SQLiteOpenHelper helper;

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE constraint on link backs the key that insert uses to find an existing
            // channel.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE,"
                    + " last_update TEXT)");
            // The pair constraint matches the item key used in insert. Under SQLite's rules, rows
            // with a null link never collide with each other.
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT,"
                    + " summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT,"
                    + " thumb TEXT, last_update TEXT, UNIQUE (channel_id, link))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return FeedContract.ChannelsTable.TABLE;
            case ITEMS:
            case ITEM:
                return FeedContract.ItemsTable.TABLE;
            default:
                // An unknown URI throws from every operation, since each one starts by calling
                // this method.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The table's content URI, which every change notifies. */
    private static Uri tableUri(Uri uri) {
        return table(uri).equals(FeedContract.ItemsTable.TABLE) ? FeedContract.ItemsTable.CONTENT_URI
                : FeedContract.ChannelsTable.CONTENT_URI;
    }

    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        // For example, items/7 with the selection channel_id = ? becomes (channel_id = ?) AND (_id
        // = ?).
        return match == CHANNEL || match == ITEM ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        // The id is appended after the caller's arguments, to match the _id = ? that where puts
        // last. For example, ["3"] becomes ["3", "7"].
        return match == CHANNEL || match == ITEM
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }) : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Items are listed newest first: RssService stores a feed's items from its last to its first.
        if (sortOrder == null && table(uri).equals(FeedContract.ItemsTable.TABLE)) {
            sortOrder = "_id DESC";
        }
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor is registered on the table URI, not the row URI, so a cursor for one row also
        // reloads when other rows change.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Channels are keyed by link alone and items by channel and link, matching the UNIQUE
        // constraints.
        String key = table.equals(FeedContract.ChannelsTable.TABLE) ? "link = ?" : "channel_id = ? AND link = ?";
        String[] keyArgs = table.equals(FeedContract.ChannelsTable.TABLE) ? new String[] { values.getAsString("link") }
                : new String[] { values.getAsString("channel_id"), values.getAsString("link") };
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        // A row without a link has no key, so it is always added.
        Cursor cursor = values.getAsString("link") == null ? null : db.query(table, new String[] { "_id" }, key, keyArgs, null, null, null);
        try {
            // When the key is already stored, that row is updated with all the given values and
            // keeps its _id, so the returned URI names the same row as before.
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
                db.update(table, values, "_id = ?", new String[] { Long.toString(id) });
            } else {
                // insertOrThrow throws on a constraint failure instead of returning -1.
                id = db.insertOrThrow(table, null, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
        // The URI is built from the table's URI, not the caller's. For example, an upsert into
        // items returns items/<id>.
        return ContentUris.withAppendedId(tableUri(uri), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        // The change is notified even when count is zero.
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for either URI form.
        return null;
    }
}
