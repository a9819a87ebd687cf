/*
 * Describes one playlist track and moves it between components, either as a Parcel or as a JSON
 * object. TrackType.fromString picks the kind from a type string and the URL, using the URL
 * helpers hasRemoteScheme and isPlaylistUrl, which also back hasShareableUrl. A track's identity
 * is its kind plus its URL, as checked by isSameAs and areSame; titles and tags are mutable public
 * fields outside that identity. The Parcel and JSON forms write the same ten fields and both
 * rebuild the type from its enum name.
 */
package com.dj.walker.hits;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset file, a remote file, a live stream or a remote
 * playlist still to be expanded), what it is called, and the tags known about it. A song has
 * artist, album and year; a station has location, state and country. Items are Parcelable, so a
 * screen can keep one in its saved instance state and send one to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The track type arrays of the resources name them "asset", "remote",
     * "stream" and "playlist"; see {@link #fromString(String, String)}.
     */
    public enum TrackType {
        /** a file in the app's assets, relative to the playlist's folder */
        ASSET_FILE,
        /** a file on a web server, which can be downloaded into the audio cache */
        REMOTE_FILE,
        /** a live stream (e.g. a radio station): it has no end and is never cached */
        LIVE_STREAM,
        /** a remote M3U or PLS playlist, expanded into its streams by the playlist builder */
        PLAYLIST;

        /**
         * @return true for a live stream
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * @return true for a remote playlist that still has to be expanded
         */
        public boolean isPlaylist() {
            return this == PLAYLIST;
        }

        /**
         * Parses a track type string of the resource arrays. "asset" is an asset file, "stream"
         * a live stream, "playlist" a remote playlist and "remote" a remote file. A remote file
         * or stream whose URL names an M3U or PLS file is a remote playlist too. An unknown or
         * missing type is an asset file when the URL has no scheme, and a remote file otherwise.
         *
         * @param type the type string, case is ignored
         * @param url the track's file name or URL
         * @return the track type, never null
         */
        public static TrackType fromString(String type, String url) {
            // A null type becomes "" and falls through to the URL rule; trimming and lower-casing
            // let " Stream " match "stream".
            String name = (type != null) ? type.trim().toLowerCase(Locale.US) : "";
            TrackType trackType;
            if ("asset".equals(name)) {
                trackType = ASSET_FILE;
            } else if ("stream".equals(name)) {
                trackType = LIVE_STREAM;
            } else if ("playlist".equals(name)) {
                trackType = PLAYLIST;
            } else if ("remote".equals(name)) {
                trackType = REMOTE_FILE;
            } else {
                trackType = hasRemoteScheme(url) ? REMOTE_FILE : ASSET_FILE;
            }
            if ((trackType == REMOTE_FILE || trackType == LIVE_STREAM) && isPlaylistUrl(url))
                trackType = PLAYLIST;
            return trackType;
        }
    }

    /** the asset path (relative to the playlist's folder) or the URL of the track */
    public String url;
    public String title;
    public String description;
    public TrackType trackType;

    public String artist;
    public String album;
    public String year;

    public String location;
    public String state;
    public String country;

    /**
     * @param url the asset path or URL
     * @param title the title shown in the list
     * @param description the description shown in the list and the track info
     * @param trackType the kind of track; null is taken as {@link TrackType#REMOTE_FILE} for a
     *                  URL with a scheme and {@link TrackType#ASSET_FILE} otherwise
     */
    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        // With a null type the URL alone decides: an http(s) URL gives REMOTE_FILE and anything
        // else gives ASSET_FILE, and a remote URL ending in .m3u or .pls gives PLAYLIST.
        this.trackType = (trackType != null) ? trackType : TrackType.fromString(null, url);
    }

    /**
     * Restores an item written by {@link #writeToParcel(Parcel, int)}.
     */
    protected AudioItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, so a new field has to be
        // added at the same position in both places.
        url = in.readString();
        title = in.readString();
        description = in.readString();
        String typeName = in.readString();
        // A null name falls back to the constructor's URL rule; a name that is not a TrackType
        // constant makes valueOf throw IllegalArgumentException.
        trackType = (typeName != null) ? TrackType.valueOf(typeName) : TrackType.fromString(null, url);
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        location = in.readString();
        state = in.readString();
        country = in.readString();
    }

    /**
     * @return a new item without URL or title, e.g. the "current item" when none is playing; it
     * is the same as no real track
     */
    public static AudioItem empty() {
        // A new object is made on each call, so a caller can set its public fields without
        // affecting other empty items.
        return new AudioItem("", "", "", TrackType.REMOTE_FILE);
    }

    /**
     * Null-safe sameness check: two null items are the same, a null item and an item are not.
     *
     * @see #isSameAs(AudioItem)
     */
    public static boolean areSame(AudioItem item1, AudioItem item2) {
        if (item1 == null || item2 == null)
            return item1 == item2;
        return item1.isSameAs(item2);
    }

    /**
     * Two items are the same track when they are of the same kind and have the same URL, even if
     * they are different objects (e.g. after the playlist was loaded again) or their titles and
     * tags differ.
     *
     * @param other the item to compare with, may be null
     * @return true if other is the same track
     */
    public boolean isSameAs(AudioItem other) {
        if (other == this)
            return true;
        // TextUtils.equals treats two null URLs as equal, so two items of the same kind that both
        // lack a URL count as the same track.
        return other != null && trackType == other.trackType && TextUtils.equals(url, other.url);
    }

    /**
     * @return true if the track is a file in the app's assets
     */
    public boolean isAssetFile() {
        return trackType == TrackType.ASSET_FILE;
    }

    /**
     * @return true if the track is fetched over the network: a remote file, a live stream or a
     * remote playlist
     */
    public boolean isRemote() {
        // Every kind except ASSET_FILE counts as remote, so while trackType is not null this is
        // the opposite of isAssetFile.
        return trackType == TrackType.REMOTE_FILE || trackType == TrackType.LIVE_STREAM || trackType == TrackType.PLAYLIST;
    }

    /**
     * @return true if the track has a URL that others can open, i.e. a remote http(s) URL
     */
    public boolean hasShareableUrl() {
        // A remote item whose URL has no http(s) scheme, for example one typed "remote" but given
        // a plain path, is not shareable.
        return isRemote() && hasRemoteScheme(url);
    }

    /**
     * @return true if url starts with http:// or https://
     */
    static boolean hasRemoteScheme(String url) {
        if (url == null)
            return false;
        String lower = url.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * @return true if the path of url (without query or fragment) ends in .m3u or .pls
     */
    static boolean isPlaylistUrl(String url) {
        if (url == null)
            return false;
        String path = url.trim().toLowerCase(Locale.US);
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = path.indexOf('#');
        // A '#' after the '?' is already past the cut, so only a '#' that comes earlier moves the
        // end back.
        if (fragment >= 0 && fragment < end)
            end = fragment;
        path = path.substring(0, end);
        // The check runs on the lower-cased text, so ".M3U" and ".PLS" match as well.
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /**
     * @return the item as a JSON object, read back by {@link #fromJson(JSONObject)}
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key instead of storing JSON null, so null
        // fields are simply missing from the output.
        json.put("url", url);
        json.put("title", title);
        json.put("description", description);
        // Requires a non-null trackType; the stored name is what fromJson passes to valueOf.
        json.put("trackType", trackType.name());
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("location", location);
        json.put("state", state);
        json.put("country", country);
        return json;
    }

    /**
     * @param json an object written by {@link #toJson()}
     * @return the item; absent fields are null
     * @throws JSONException if there is no URL or the track type is unknown
     */
    static AudioItem fromJson(JSONObject json) throws JSONException {
        // getString throws JSONException when "url" is absent, so an object without a URL is
        // rejected.
        String url = json.getString("url");
        TrackType trackType;
        try {
            // A missing type also throws from getString; an unknown name is turned from
            // IllegalArgumentException into JSONException, so callers handle only one exception
            // type.
            trackType = TrackType.valueOf(json.getString("trackType"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("unknown track type: " + json.optString("trackType"));
        }
        // The type is not null here, so the constructor keeps it instead of deriving one from the
        // URL.
        AudioItem item = new AudioItem(url, optString(json, "title"), optString(json, "description"), trackType);
        item.artist = optString(json, "artist");
        item.album = optString(json, "album");
        item.year = optString(json, "year");
        item.location = optString(json, "location");
        item.state = optString(json, "state");
        item.country = optString(json, "country");
        return item;
    }

    /**
     * @return the string stored under name, or null when it is absent or JSON null
     */
    static String optString(JSONObject json, String name) {
        // isNull covers both a missing key and a stored JSON null; without that check optString
        // would return the text "null" for a JSON null.
        return json.isNull(name) ? null : json.optString(name, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor; null strings are written and read back as
        // null.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(trackType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(location);
        dest.writeString(state);
        dest.writeString(country);
    }

    /**
     * The Parcelable mechanism looks up this field to rebuild items from a Parcel, including
     * arrays of them.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
