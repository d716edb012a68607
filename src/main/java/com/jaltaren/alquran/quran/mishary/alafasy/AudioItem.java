/*
 * Holds one track and carries it between screens and the player service as a Parcelable. The uri,
 * title, description and track type are fixed at construction. The metadata fields are
 * package-visible, so code in this package, such as the metadata reader, can fill them in after
 * the item exists.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The URI is an asset name, a local path or a remote URL, as the track
 * type says. Duration is in seconds; artist, album and year come from the file's metadata.
 */
public class AudioItem implements Parcelable {
    private final String uri;
    private final String title;
    private final String description;
    private final TrackType trackType;
    /**
     * These fields start as empty strings, so their getters return "" rather than null for an item
     * built by the constructor.
     */
    String subtitle = "";
    String date = "";
    String artist = "";
    String album = "";
    String year = "";
    int duration;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDate() {
        return date;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Whether a type counts as remote or as a live stream is left to TrackType.
     */
    public boolean isRemote() {
        return trackType.isRemote();
    }

    public boolean isLocal() {
        return trackType == TrackType.LOCAL;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Gives the same answer as isAsset.
     */
    public boolean isBundled() {
        return isAsset();
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    /**
     * Same URI, title and type: a copy of this item, for example after a playlist was reloaded.
     */
    public boolean isSameItem(AudioItem other) {
        // Description and metadata are not compared, and a null other gives false.
        return other != null && uri.equals(other.uri) && title.equals(other.title) && trackType == other.trackType;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null first item gives false.
        return a != null && a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel exactly; the type travels as its enum name,
        // and a name that TrackType.valueOf does not know throws IllegalArgumentException on
        // reading.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(subtitle);
        out.writeString(date);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.subtitle = in.readString();
            item.date = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
