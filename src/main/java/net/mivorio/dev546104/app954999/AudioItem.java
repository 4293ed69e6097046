package net.mivorio.dev546104.app954999;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track: where it is, what it is called, and what kind of track it is.
 */
public class AudioItem implements Parcelable {
    /** The kinds named by the track types arrays, in lower case there. */
    public enum Type {
        /** A file shipped in the app's assets, under its playlist's folder. */
        ASSET,
        /** A file on a server, which may be downloaded to the cache. */
        REMOTE,
        /** A live stream. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Type.REMOTE);

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Type type;

    public AudioItem(String uri, String title, String description, String album, String artist, String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type;
    }

    /** A placeholder that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** A track on the web, whose address is worth passing on with its title. */
    public boolean hasWebUrl() {
        return type != Type.ASSET;
    }

    /** The same track: the same uri. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
