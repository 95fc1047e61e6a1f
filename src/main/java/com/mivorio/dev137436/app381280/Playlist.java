/*
 * Holds one playable list and the logic around it: index navigation that obeys RepeatMode, JSON
 * persistence through PlaylistLoader, and construction from resource arrays and podcast feeds
 * through PlaylistExpander. A typical path is loadTracks or addTracks on an expander, then build,
 * then save; later, load reads the file back and createPlaylist returns the result. Both helpers
 * keep a LoadState that another thread may set to CANCELLED, and their finishing steps leave
 * CANCELLED in place. currentIndex is -1 until set, and the getters return null for any invalid
 * index rather than throwing.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An ordered list of audio items with a current index and the modes that decide what plays next.
 * Playlists with the same id are the same list, even as separate instances.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * next and previous never read the play order; it is only stored, copied by build and saved
     * with the list.
     */
    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum SortOrder { MANUAL }

    /** MANUAL is a user's next/previous; AUTOMATIC is the end of a track, where ONE_TRACK repeats it. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Identity used by isSameAs; build falls back to the name when no id was given.
     */
    public String id;
    public String name;
    public String info;
    public String author;
    public String title;
    public String description;
    public String url;
    public String trackType;
    /** Asset folder that asset items' uris are relative to. */
    public String folder;
    public String activityClassName;
    /** A screen whose class name contains the tag may show this list; taken from the name up to its '/'. */
    public String tag = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    /** Kept up to date by the AudioService playing this list. */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Filled only by fromJson and PlaylistExpander.build; no public method adds or removes items.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. setCurrentIndex accepts any value, so callers should check
     * isValidIndex before relying on the index.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isSameAs(Playlist other) {
        // Two lists with null ids are never the same, not even a list compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Orders playlists by their items' uris; 0 means the same tracks in the same order. */
    public static Comparator<Playlist> compareByContent() {
        return new Comparator<Playlist>() {
            @Override
            public int compare(Playlist a, Playlist b) {
                // Length decides first, so a shorter list orders before a longer one. Lists of
                // equal length compare uris pair by pair until one differs, and a null uri
                // compares as the text "null". For example, uris [a, b] against [a, c] give
                // "b".compareTo("c") = -1.
                int d = a.size() - b.size();
                for (int i = 0; d == 0 && i < a.size(); i++) {
                    d = String.valueOf(a.getUri(i)).compareTo(String.valueOf(b.getUri(i)));
                }
                return d;
            }
        };
    }

    /** Same tracks in the same order with the same current index: nothing to carry over. */
    public boolean matches(Playlist other) {
        // Only content and position are compared; ids, names and modes play no part.
        return other != null && compareByContent().compare(this, other) == 0 && currentIndex == other.currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Matching follows AudioItem.isSameAs and returns the first hit, or -1 when there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses exact uri equality and returns the first match; a null uri finds nothing.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one track; before the first only ALL_TRACKS wraps. False when the index stays. */
    public boolean previous() {
        // With 3 items, index 0 under ALL_TRACKS wraps to 2, while under OFF or ONE_TRACK it stays
        // 0 and the method returns false. An index of -1 also moves to the last track under
        // ALL_TRACKS.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Moves on one track; after the last only ALL_TRACKS wraps. At the end of a track (AUTOMATIC)
     * ONE_TRACK stays on it. False when there is nothing more to play.
     */
    public boolean next(AdvanceMode mode) {
        // The ONE_TRACK check comes first so that an automatic advance replays the track even at
        // the end of the list. A manual next ignores ONE_TRACK and moves on as usual.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** True when a track type needs expanding, i.e. a podcast feed is among the tracks. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        // The arrays are paired by position and the shorter one bounds the loop. A feed entry with
        // an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.PODCAST_FEED.name().equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static String text(JSONObject o, String key) {
        // A missing key or a JSON null gives null. toJson's put leaves out null fields, so they
        // read back as null rather than as the text "null".
        return o.isNull(key) ? null : o.optString(key);
    }

    private JSONObject toJson() throws JSONException {
        // The enums are stored by name. currentIndex is saved too, so a reload restores the
        // position.
        JSONObject o = new JSONObject().put("id", id).put("name", name).put("info", info).put("author", author)
                .put("title", title).put("description", description).put("url", url).put("trackType", trackType)
                .put("folder", folder).put("activityClassName", activityClassName).put("tag", tag)
                .put("repeatMode", repeatMode.name()).put("playOrder", playOrder.name()).put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            // The item fields written here are exactly the ones fromJson reads back.
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("track", item.track).put("disc", item.disc).put("year", item.year).put("date", item.date)
                    .put("duration", item.duration).put("artist", item.artist).put("album", item.album)
                    .put("type", item.type.name()));
        }
        return o.put("items", array);
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.id = text(o, "id");
        p.name = text(o, "name");
        p.info = text(o, "info");
        p.author = text(o, "author");
        p.title = text(o, "title");
        p.description = text(o, "description");
        p.url = text(o, "url");
        p.trackType = text(o, "trackType");
        p.folder = text(o, "folder");
        p.activityClassName = text(o, "activityClassName");
        // Unlike the text fields, tag, the modes, currentIndex, items and each item's type and
        // duration are required. A missing one throws JSONException and an unknown enum name
        // throws IllegalArgumentException; load turns both into FAILED.
        p.tag = o.getString("tag");
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        p.playOrder = PlayOrder.valueOf(o.getString("playOrder"));
        p.currentIndex = o.getInt("currentIndex");
        JSONArray array = o.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject j = array.getJSONObject(i);
            AudioItem item = new AudioItem(text(j, "uri"), text(j, "title"), text(j, "description"),
                    AudioItem.Type.valueOf(j.getString("type")));
            item.track = text(j, "track");
            item.disc = text(j, "disc");
            item.year = text(j, "year");
            item.date = text(j, "date");
            item.duration = j.getInt("duration");
            item.artist = text(j, "artist");
            item.album = text(j, "album");
            p.items.add(item);
        }
        return p;
    }

    /**
     * Reads (load, then createPlaylist) or writes (save) a playlist as JSON in an app-private file.
     * The file's modification time is the playlist's timestamp.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState loadState = LoadState.PENDING;
        /** When the loaded file was written, in epoch ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        public boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return loadState == LoadState.FAILED;
        }

        /**
         * A cancel that lands while work is running is never overwritten by the outcome, so
         * callers still see CANCELLED.
         */
        private void finish(LoadState state) {
            if (!isCancelled()) {
                loadState = state;
            }
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, other read errors
         * IOException; content that is not a playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            loadState = LoadState.RUNNING;
            File file = context.getFileStreamPath(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file makes FileInputStream throw FileNotFoundException, which is an
            // IOException. The loader then becomes FAILED and the exception still reaches the
            // caller.
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel check runs between 8 KB reads, so a cancel stops reading early and
                // the partial bytes are never parsed.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            // File.lastModified gives 0 when the time cannot be read.
            timestamp = file.lastModified();
            if (isCancelled()) {
                return;
            }
            try {
                // The whole file is decoded as UTF-8, matching the encoding save writes.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                finish(LoadState.COMPLETED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
            }
        }

        /** The playlist that load read, or null when it read none. */
        public Playlist createPlaylist(Context context) {
            // The context is not used. For a loader built around a playlist, this returns that
            // playlist until a successful load replaces it.
            return playlist;
        }

        /**
         * The loader must have been built with a playlist. MODE_PRIVATE replaces any existing
         * file, and the whole JSON text is written in a single call.
         */
        public void save(Context context, String filename) throws IOException {
            loadState = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
                finish(LoadState.COMPLETED);
            } catch (JSONException | IOException e) {
                finish(LoadState.FAILED);
                // JSONException is wrapped so that callers only have to handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from track arrays: a podcast-feed track is fetched and each RSS item with
     * an enclosure becomes an episode; other tracks are taken as they are. build() gives null when
     * a feed could not be read or the expander was cancelled.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String info;
        public String author;
        public String title;
        public String description;
        public String url;
        public String trackType;
        public String activityClassName;
        /**
         * MANUAL is the only sort order, and build does not copy this field.
         */
        public SortOrder sortOrder = SortOrder.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Read and written by cancel, which may run on another thread.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * Non-null only while addFeed reads a feed, so that cancel can disconnect it mid-read.
         */
        private volatile HttpURLConnection connection;

        /** A builder for the calling screen; the context is not kept. build() takes the name as id unless one is set. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /** Stops the expansion, also a feed fetch in progress. */
        public void cancel() {
            // The state is set before disconnecting, so an IOException the disconnect causes in
            // addFeed is treated as a cancel and not as a failure.
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public PlaylistExpander loadTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        private static String at(String[] values, int i) {
            // titles and descriptions may be null or shorter than files; missing entries become
            // null.
            return values != null && i < values.length ? values[i] : null;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays cancelled, and the loop below then adds nothing.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // types must be at least as long as files, and each entry must be a Type name, or
            // valueOf throws IllegalArgumentException. A failed feed ends the loop because the
            // state has left RUNNING.
            for (int i = 0; i < files.length && isRunning(); i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type == AudioItem.Type.PODCAST_FEED) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // Only a running expander is marked failed, so an error caused by cancel
                        // keeps CANCELLED.
                        if (isRunning()) {
                            state = PlaylistLoader.LoadState.FAILED;
                        }
                    }
                } else {
                    tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            if (isRunning()) {
                state = PlaylistLoader.LoadState.COMPLETED;
            }
            return this;
        }

        /**
         * Accepts s, m:s or h:m:s. For example, "1:02:03" gives (1*60+2)*60+3 = 3723. An empty
         * string or any non-numeric part gives 0.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = HttpFetcher.openConnection(feedUrl, "application/rss+xml, application/xml, text/xml",
                    null, 15000, 30000);
            // HttpFetcher gives null here for an address it cannot open as http; turning that into
            // an IOException lets addTracks record the failure.
            if (conn == null) {
                throw new IOException("Not an http address: " + feedUrl);
            }
            connection = conn;
            try (InputStream in = conn.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // Namespaces are off, so prefixed names such as itunes:author arrive as written
                // and are matched as plain strings.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                String album = null;
                String channelAuthor = null;
                AudioItem item = null;
                // The loop stops early on cancel. Items already added stay in tracks, but build
                // returns null.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && isRunning(); event = parser.next()) {
                    String tag = parser.getName();
                    // At an item's end, the item is kept only if an enclosure gave it a uri. Its
                    // artist falls back to the channel author, and its album is the channel title.
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (item.uri != null) {
                            item.artist = item.artist != null ? item.artist : channelAuthor;
                            item.album = album;
                            tracks.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        // Feed episodes are REMOTE items whose uri stays null until an enclosure
                        // is found.
                        item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                    } else if (item == null) {
                        // Outside any item, the first title is taken as the channel title and
                        // later titles are ignored; itunes:author sets the fallback artist.
                        if ("title".equals(tag) && album == null) {
                            album = parser.nextText();
                        } else if ("itunes:author".equals(tag)) {
                            channelAuthor = parser.nextText();
                        }
                    } else if ("enclosure".equals(tag)) {
                        // Only the url attribute is used, and a second enclosure replaces the
                        // first.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        item.title = parser.nextText();
                    } else if ("description".equals(tag)) {
                        item.description = parser.nextText();
                    } else if ("pubDate".equals(tag)) {
                        item.date = parser.nextText();
                    } else if ("itunes:duration".equals(tag)) {
                        item.duration = parseDuration(parser.nextText());
                    } else if ("itunes:author".equals(tag)) {
                        item.artist = parser.nextText();
                    }
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        public Playlist build() {
            if (isCancelled() || state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            Playlist p = new Playlist();
            // Without an id the name serves as the id, which isSameAs then compares.
            p.id = id != null ? id : name;
            p.name = name;
            p.info = info;
            p.author = author;
            p.title = title;
            p.description = description;
            p.url = url;
            p.trackType = trackType;
            p.activityClassName = activityClassName;
            p.playOrder = playOrder;
            p.repeatMode = repeatMode;
            // For example, the name "news/daily" gives the tag "news", and a name without '/'
            // becomes the whole tag.
            p.tag = name != null ? name.split("/")[0] : "";
            // The list is a new one, but the AudioItem objects in it are shared with this
            // expander.
            p.items.addAll(tracks);
            return p;
        }
    }
}
