/*
 * Describes one playlist track, and travels between components as a Parcelable. The type decides
 * how the player opens uri: as a raw resource name, an asset path, a local path, or a remote
 * address that may be served from the download cache.
 */
package com.mivorio.dev137436.app381280;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the item's address (and the download cache key); how it is
 * reached depends on type.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. A PODCAST_FEED names an RSS feed that expands into episodes. */
    public enum Type {
        REMOTE, LIVE_STREAM, FILE, ASSET, RESOURCE, PODCAST_FEED;

        /**
         * Only LIVE_STREAM is a live stream. REMOTE tracks are treated as files that can be
         * cached.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Compared by isSameAs to decide whether two items are the same track. The other fields do not
     * take part.
     */
    public String uri;
    public String title;
    public String description;
    public String track;
    public String disc;
    public String year;
    public String date;
    /** Length in seconds. */
    public int duration;
    public String artist;
    public String album;
    /**
     * A new item defaults to REMOTE. The type must never be null, because writeToParcel writes
     * type.name().
     */
    public Type type = Type.REMOTE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no uri, which is the same as no other item. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isRemote() {
        // LIVE_STREAM counts as remote too, so both are eligible for a cached copy.
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == Type.FILE;
    }

    public boolean isResource() {
        return type == Type.RESOURCE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Items are the same when both have the same uri; null and the empty item match nothing. */
    public boolean isSameAs(AudioItem other) {
        // Two items without a uri are not the same. Neither are an item and itself when its uri is
        // null.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Fields are read back in the exact order writeToParcel writes them. The type is restored from
     * its name.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        track = in.readString();
        disc = in.readString();
        year = in.readString();
        date = in.readString();
        duration = in.readInt();
        artist = in.readString();
        album = in.readString();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(track);
        dest.writeString(disc);
        dest.writeString(year);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so there are no special contents to report.
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
