package com.eldenia.yasari.PrincessShahrzad;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: a packaged asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named in the track-types resource array in lower case.
     */
    public enum StreamType {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public StreamType streamType;

    /**
     * @param type "asset", "remote" or "live".
     */
    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        // valueOf throws on any word other than asset, remote or live, in any case. Locale.ROOT
        // keeps the upper-casing independent of the device language.
        this.streamType = StreamType.valueOf(type.toUpperCase(Locale.ROOT));
    }

    /**
     * The type word this item was made from.
     */
    String type() {
        // This is the inverse of the constructor's conversion, so writeToParcel can pass the word
        // back through the constructor.
        return streamType.name().toLowerCase(Locale.ROOT);
    }

    /** An item that matches no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", "remote");
    }

    public boolean isRadio() {
        return streamType.isLive();
    }

    /** A packaged track under the playlist's assets folder. */
    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /** A remote file that can be fetched over http or https. */
    public boolean isDownloadable() {
        String u = url == null ? "" : url.toLowerCase(Locale.ROOT);
        return streamType == StreamType.REMOTE && (u.startsWith("http://") || u.startsWith("https://"));
    }

    /** True when both are null or both point at the same URL. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.url != null && b.url != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /** The URL without surrounding blanks and trailing slashes. */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        // Every trailing slash goes, so "/" becomes an empty string.
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSame, this compares every field, not just the URL.
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && streamType == other.streamType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, title, description, album, artist, year, streamType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel. The type goes as its word so the
        // constructor can read it back.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take url, title,
            // description and type in their written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
