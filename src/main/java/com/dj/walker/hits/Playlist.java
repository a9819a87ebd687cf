/*
 * Holds a fixed, unmodifiable list of AudioItems together with a current index and an optional
 * shuffled permutation, which advance and previous walk through. PlaylistBuilder gathers the
 * items, fetching and parsing remote M3U or PLS files over HTTP when an entry calls for it.
 * PlaylistLoader saves a list as a timestamped JSON file and rebuilds it through a builder without
 * any network access. After rebuilding, the loader restores the saved index and order once they
 * are checked against the items. Both helpers expose volatile state and cancel flags, so another
 * thread can poll them or stop them while they run.
 */
package com.dj.walker.hits;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current index, the state of the player playing it, and the
 * repeat and shuffle modes that decide which track follows which.
 *
 * The items keep the order they were built in; the list shows them in that order and every
 * index (current index, TRACK_INDEX, list positions) refers to it. Shuffling does not move items:
 * it draws a play order, which {@link #advance(AdvanceReason)} and {@link #previous()} follow
 * while the shuffle mode is {@link ShuffleMode#SHUFFLE}.
 *
 * A playlist is shared by a screen and the AudioService and is not synchronized: it is changed on
 * the main thread only (see {@link #checkConsistency()}). The playlist managers build and load
 * playlists on their worker threads and hand them over when done.
 */
public class Playlist {

    /** What happens when a track ends. */
    public enum RepeatMode {
        /** play the list once; playback stops after the last track */
        OFF,
        /** play the current track again when it ends */
        ONE_TRACK,
        /** go back to the first track after the last */
        ALL_TRACKS
    }

    /** The order the tracks are played in. */
    public enum ShuffleMode {
        /** in the list's order */
        SEQUENTIAL,
        /** in the play order drawn by {@link #shuffle()} */
        SHUFFLE
    }

    /** Where a playlist comes from. */
    public enum PlaylistType {
        /** built by the app from a screen's track resource arrays */
        AUTOMATIC
    }

    /** Why the playlist moves to the next track. */
    public enum AdvanceReason {
        /** the user asked for the next track */
        MANUAL,
        /** the current track finished playing */
        TRACK_FINISHED
    }

    /** Draws the shuffled play orders. */
    private static final Random random = new Random();

    /** identifies the playlist, e.g. "Audio546557/playlist_0"; copies of one list share it */
    public String playlistId;
    public String title;
    public String author;
    public String description;
    public String link;
    public String genre;
    public String coverArt;
    /** the assets folder that the asset items' paths are relative to; null or "" for the root */
    public String folder;
    public PlaylistType type;
    /** the class name of the screen the playlist belongs to */
    public String sourceClassName;
    /**
     * These are the defaults; the constructor overwrites them only with non-null builder values.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** the state of the player playing this list, as last reported */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Fixed at construction, so its size never changes, and index checks, positions and the
     * shuffleOrder length check stay valid for the life of the list.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid position: setCurrentIndex refuses other values, and advance and
     * previous assign only entries of a play order.
     */
    private int currentIndex;
    /** the shuffled play order: a permutation of the item indexes, or null until drawn */
    private int[] shuffleOrder;

    /**
     * Only PlaylistBuilder.build and PlaylistLoader.fromJson call this, so every playlist gets its
     * fields through a builder.
     */
    private Playlist(PlaylistBuilder builder) {
        playlistId = builder.playlistId;
        title = builder.title;
        author = builder.author;
        description = builder.description;
        link = builder.link;
        genre = builder.genre;
        coverArt = builder.coverArt;
        folder = builder.folder;
        type = builder.type;
        sourceClassName = builder.sourceClassName;
        if (builder.repeatMode != null)
            repeatMode = builder.repeatMode;
        if (builder.shuffleMode != null)
            shuffleMode = builder.shuffleMode;
        // Copies the builder's items, so tracks added to the builder later do not change this
        // playlist.
        items = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.items));
        // The first track starts as the current one; an empty list has none (-1).
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    // STATIC METHODS

    /**
     * Playlists are shared by the screens and the AudioService without locks, so they must only
     * be changed on the main thread. Call this before changing a shared playlist.
     *
     * @throws IllegalStateException if called on another thread
     */
    public static void checkConsistency() {
        // Compares loopers, so a thread without a looper (myLooper is null) also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Shared playlists must only be changed on the main thread");
    }

    /**
     * Tells whether a screen's track arrays hold an entry that has to be expanded over the
     * network, i.e. a remote M3U or PLS playlist (see {@link AudioItem.TrackType#fromString}).
     * Such a screen gets its playlist from the playlist manager instead of building it itself.
     *
     * @param context for the resources
     * @param typesResId the id of the track types array
     * @param filesResId the id of the track files array
     * @return true if an entry is a remote playlist
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks the longer of the two arrays and passes null for the missing entry of the shorter
        // one, so every entry is still classified by fromString.
        int count = Math.max(types.length, files.length);
        for (int i = 0; i < count; ++i) {
            String type = (i < types.length) ? types[i] : null;
            String file = (i < files.length) ? files[i] : null;
            if (AudioItem.TrackType.fromString(type, file).isPlaylist())
                return true;
        }
        return false;
    }

    // ITEMS AND CURRENT INDEX

    /**
     * @return the number of tracks
     */
    public int size() {
        return items.size();
    }

    /**
     * @param index a list position
     * @return the track at index, or null if index is outside the list
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return true if index is a position in the list
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the position of the current track, or -1 if there is none (an empty list)
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes the track at index the current one. -1 clears the current track; any other index
     * outside the list leaves the current index as it is.
     */
    public void setCurrentIndex(int index) {
        // For a three-track list, -1 and 0 to 2 are stored, while 5 or -2 are ignored.
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    /**
     * @return true if index is the position of the current track
     */
    public boolean isCurrentIndex(int index) {
        // The validity check keeps -1 from counting as current when the list has no current track.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * @return the current track, or null if there is none
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @param item a track object
     * @return the position of that very object in the list, or -1
     */
    public int indexOf(AudioItem item) {
        // Compares references, so an equal but distinct AudioItem is not found; indexOfUrl
        // searches by value.
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    /**
     * @param url a track's asset path or URL
     * @return the position of the first track with that URL, or -1
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); ++i) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first item whose
            // url is null.
            if (TextUtils.equals(items.get(i).url, url))
                return i;
        }
        return -1;
    }

    /**
     * @param index a list position
     * @return the key of the track's record in the audio cache (its URL), or null if index is
     * outside the list
     */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    // SAMENESS

    /**
     * Two playlists are the same list when they have the same id, even if they are different
     * objects or one was loaded or expanded again and holds other tracks.
     *
     * @param other the playlist to compare with, may be null
     */
    public boolean isSameAs(Playlist other) {
        if (other == this)
            return true;
        // A null id matches nothing, so a playlist without an id is only the same as itself.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * A playlist is equal to another when it is the same list ({@link #isSameAs(Playlist)}) and
     * holds the same tracks ({@link AudioItem#isSameAs(AudioItem)}) at the same positions.
     *
     * @param other the object to compare with, may be null
     */
    public boolean isEqualTo(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Playlist))
            return false;
        Playlist playlist = (Playlist) other;
        // The cheap checks come first: a different id or length ends the comparison before any
        // track is compared.
        if (!isSameAs(playlist) || playlist.size() != size())
            return false;
        for (int i = 0; i < items.size(); ++i) {
            // Tracks are compared position by position, so the same tracks in another order make
            // the lists unequal.
            if (!items.get(i).isSameAs(playlist.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Tells whether both lists would play the same tracks in the same order: each one's order is
     * its shuffled order when its shuffle mode is SHUFFLE and one was drawn, else the list order.
     *
     * @param other the playlist to compare with, may be null
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this)
            return true;
        // Only the sizes are checked, not the ids, so two different playlists holding the same
        // tracks in the same play order match.
        if (other == null || other.size() != size())
            return false;
        // Each list uses its own order. For example, a SEQUENTIAL list A,B,C matches a SHUFFLE
        // list C,A,B whose shuffleOrder is {1,2,0}.
        int[] order = currentOrder();
        int[] otherOrder = other.currentOrder();
        for (int i = 0; i < order.length; ++i) {
            // Each position in the play order is mapped through the order to an item index, and
            // those items are compared.
            if (!items.get(order[i]).isSameAs(other.items.get(otherOrder[i])))
                return false;
        }
        return true;
    }

    // PLAY ORDER

    /**
     * Draws a new shuffled play order. The current track comes first, so it plays through all
     * the others before the list ends; the others follow in random order. With three tracks or
     * more, the new order always differs from the one played before.
     */
    public void shuffle() {
        // Kept so that a draw identical to the present play order can be rejected; in SEQUENTIAL
        // mode, or before any draw, this is the list order.
        int[] previousOrder = currentOrder();
        int count = items.size();
        int[] order = new int[count];
        int n = 0;
        // The current track, if any, is pinned at position 0 and left out of the shuffle, so first
        // is 1, or 0 when there is no current track.
        if (isValidIndex(currentIndex))
            order[n++] = currentIndex;
        int first = n;
        // Fills the remaining positions with the other indexes in list order. For example, current
        // track 2 of 4 gives {2,0,1,3} before shuffling.
        for (int i = 0; i < count; ++i) {
            if (i != currentIndex)
                order[n++] = i;
        }
        // rest counts the positions that get shuffled.
        int rest = count - first;
        // A Fisher-Yates pass over positions first to count-1: each step swaps position i with a
        // random j between first and i, so every arrangement of the rest is equally likely.
        for (int i = count - 1; i > first; --i) {
            int j = first + random.nextInt(i - first + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // A draw is changed only when it equals the previous order; with fewer than two shuffled
        // positions there is no other order to pick.
        if (rest >= 2 && Arrays.equals(order, previousOrder)) {
            // swapping two tracks always gives another order
            int i = first + random.nextInt(rest);
            // j is chosen among the other rest-1 positions by an offset of 1 to rest-1, taken
            // modulo rest, so j never equals i. For example, rest 3, first 1, i 2 and nextInt
            // giving 1 yield j = 1 + (1+1+1)%3 = 1.
            int j = first + (i - first + 1 + random.nextInt(rest - 1)) % rest;
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The order is stored in either mode, so a SEQUENTIAL list keeps it for when SHUFFLE is
        // switched on.
        shuffleOrder = order;
    }

    /**
     * Moves to the track to play next, following the shuffled order in SHUFFLE mode.
     *
     * When a track finished and the repeat mode is ONE_TRACK, the current track stays (it plays
     * again). Otherwise the next track in the play order becomes current; after the last one the
     * list starts over with ALL_TRACKS (and with ONE_TRACK, when the user asks for the next
     * track), while with OFF nothing follows.
     *
     * @param reason a finished track or the user's request
     * @return true if there is a track to play, false if playback should stop (the current index
     * then stays on the last track)
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list has nothing to play and keeps currentIndex at -1.
        if (items.isEmpty())
            return false;
        // A finished track repeats only with ONE_TRACK and a current track; a manual next falls
        // through and moves on even in ONE_TRACK.
        if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // In SHUFFLE mode this draws an order when none fits yet, so the first advance after
        // switching shuffle on begins from the current track.
        int[] order = playOrder();
        // positionOf gives -1 when there is no current track, so next becomes 0 and the first
        // track of the order plays.
        int next = positionOf(order, currentIndex) + 1;
        // Example: with order {2,0,1} and current track 1, next is 3. OFF then returns false and
        // leaves currentIndex at 1, while the other modes wrap to order[0], which is 2.
        if (next >= order.length) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            next = 0;
        }
        currentIndex = order[next];
        return true;
    }

    /**
     * Moves to the track played before the current one, following the shuffled order in SHUFFLE
     * mode. Before the first track comes the last one, unless the repeat mode is OFF. Without a
     * current track, the first track of the play order becomes current.
     *
     * @return true if the current track changed
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int[] order = playOrder();
        // Position -1 means there is no current track, and the first track of the order is chosen.
        int position = positionOf(order, currentIndex);
        int previous;
        if (position < 0) {
            previous = 0;
        } else if (position == 0) {
            // At the start of the order, OFF stops here. The other modes wrap to the last entry:
            // with order {2,0,1} and current track 2, the new current track is 1.
            if (repeatMode == RepeatMode.OFF)
                return false;
            previous = order.length - 1;
        } else {
            previous = position - 1;
        }
        currentIndex = order[previous];
        return true;
    }

    /**
     * @return the order the tracks are played in; in SHUFFLE mode a shuffled order is drawn
     * first if there is none for this list yet
     */
    private int[] playOrder() {
        // Draws lazily, so SHUFFLE works without an explicit shuffle() call, and also after a
        // saved order was rejected on load.
        if (shuffleMode == ShuffleMode.SHUFFLE && !hasShuffleOrder())
            shuffle();
        return currentOrder();
    }

    /**
     * @return the shuffled order in SHUFFLE mode when one was drawn, else the list order
     */
    private int[] currentOrder() {
        // Unlike playOrder this never draws, so hasSameOrder and shuffle's own check leave the
        // state as it is; it returns the stored array itself.
        if (shuffleMode == ShuffleMode.SHUFFLE && hasShuffleOrder())
            return shuffleOrder;
        // The list order {0,1,...,n-1} is built fresh on every call.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; ++i)
            order[i] = i;
        return order;
    }

    private boolean hasShuffleOrder() {
        // The length check makes an order that does not fit the item count count as none, so it
        // gets drawn again.
        return shuffleOrder != null && shuffleOrder.length == items.size();
    }

    /**
     * A linear search that returns -1 when index is not in the order, which always happens for -1.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; ++i) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    // JSON

    /**
     * @return the playlist as a JSON object, read back by {@link PlaylistLoader}; the player
     * state is not saved, since no player plays a list just loaded
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put removes a name whose value is null, so unset string fields are left out
        // of the file.
        json.put("id", playlistId);
        json.put("title", title);
        json.put("author", author);
        json.put("description", description);
        json.put("link", link);
        json.put("genre", genre);
        json.put("coverArt", coverArt);
        json.put("folder", folder);
        // type may be null, so its name is written only when it is set.
        if (type != null)
            json.put("type", type.name());
        json.put("sourceClassName", sourceClassName);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        // The index is saved as it is, including -1; restoreOrder checks it on load.
        json.put("currentIndex", currentIndex);
        // An order is saved only when it fits the item count, and it is saved even in SEQUENTIAL
        // mode.
        if (hasShuffleOrder()) {
            JSONArray order = new JSONArray();
            for (int index : shuffleOrder)
                order.put(index);
            json.put("shuffleOrder", order);
        }
        JSONArray array = new JSONArray();
        // Items are written in list order, and fromJson reads them back in the same order with
        // AudioItem.fromJson.
        for (AudioItem item : items)
            array.put(item.toJson());
        json.put("items", array);
        return json;
    }

    /**
     * Sets the current index and shuffled order read from a saved playlist, if they fit it.
     */
    private void restoreOrder(int index, int[] order) {
        // setCurrentIndex ignores a saved index outside the list and keeps the constructor's 0 or
        // -1.
        setCurrentIndex(index);
        // A saved order is accepted only as a full permutation: the right length, every entry a
        // valid index, and no entry repeated. For three tracks, {0,0,2} or {0,1} leaves
        // shuffleOrder null, so playOrder draws a new one.
        if (order != null && order.length == items.size()) {
            boolean[] seen = new boolean[order.length];
            for (int position : order) {
                if (!isValidIndex(position) || seen[position])
                    return;
                seen[position] = true;
            }
            shuffleOrder = order;
        }
    }

    /**
     * Builds playlists: from a screen's track arrays, or as an expansion in the playlist manager,
     * where a remote M3U or PLS entry is fetched over HTTP and replaced by the live streams it
     * lists. An expansion runs on a worker thread and can be cancelled from another.
     */
    public static class PlaylistBuilder {

        private static final int CONNECT_TIMEOUT_MILLISECS = 15000;
        private static final int READ_TIMEOUT_MILLISECS = 15000;
        /** remote playlists larger than this are not read */
        private static final int MAX_PLAYLIST_BYTES = 1024 * 1024;

        /**
         * PENDING before addTracks, RUNNING during it and DONE after it; a builder filled only
         * through its fields stays PENDING.
         */
        private enum State { PENDING, RUNNING, DONE }

        public String playlistId;
        public String title;
        public String author;
        public String description;
        public String link;
        public String genre;
        public String coverArt;
        public String folder;
        public PlaylistType type;
        public String sourceClassName;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Collects items across addTracks calls. The Playlist constructor copies it, and
         * PlaylistLoader.fromJson fills it directly.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The volatile fields are written by the thread running addTracks and read by other
         * threads, which may also set cancelled.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The connection of the fetch in progress, published so that cancel on another thread can
         * disconnect it; null between fetches.
         */
        private volatile HttpURLConnection connection;

        /**
         * Starts an empty playlist titled with the app's name.
         */
        public PlaylistBuilder(Context context) {
            // The app's label serves as the default title.
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            title = (label != null) ? label.toString() : null;
        }

        /**
         * Starts an empty playlist with the given id and title, e.g. to expand a playlist again.
         */
        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Adds the tracks of a screen's track resource arrays.
         *
         * @see #addTracks(String[], String[], String[], String[])
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per file, with the title, description and type at the same position
         * (missing ones are null; see {@link AudioItem.TrackType#fromString}). A remote playlist
         * entry is fetched and replaced by the streams it lists, so this blocks on the network
         * when there is one: call it on a worker thread then. If a remote playlist cannot be
         * fetched or lists nothing, the builder has failed and {@link #build()} gives null. A
         * {@link #cancel()} stops adding tracks.
         *
         * @return this builder
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The state turns RUNNING even if the builder was cancelled before this call; the loop
            // then adds nothing.
            state = State.RUNNING;
            try {
                // The loop stops at the first entry after a cancel or a failed expansion, so later
                // entries are never fetched once build would return null anyway.
                for (int i = 0; i < files.length && !cancelled && !failed; ++i) {
                    String file = files[i];
                    String trackTitle = (titles != null && i < titles.length) ? titles[i] : null;
                    String trackDescription = (descriptions != null && i < descriptions.length) ? descriptions[i] : null;
                    String trackType = (types != null && i < types.length) ? types[i] : null;
                    // fromString uses the type name and the file to decide whether the entry is a
                    // remote playlist to expand.
                    AudioItem.TrackType kind = AudioItem.TrackType.fromString(trackType, file);
                    if (kind.isPlaylist()) {
                        try {
                            // A remote playlist entry becomes its list of live streams at the same
                            // place, so the order of entries is kept.
                            items.addAll(expandRemotePlaylist(file, trackTitle, trackDescription));
                        } catch (IOException e) {
                            // a cancel disconnects the download, which ends it with an exception
                            if (!cancelled) {
                                e.printStackTrace();
                                failed = true;
                            }
                        }
                    } else {
                        items.add(new AudioItem(file, trackTitle, trackDescription, kind));
                    }
                }
            } finally {
                // Runs even when an unchecked exception escapes, so isRunning turns false on every
                // path.
                state = State.DONE;
            }
            return this;
        }

        /**
         * @return the playlist, or null if adding tracks failed or was cancelled
         */
        public Playlist build() {
            // A cancel that arrives after addTracks has finished still makes build return null.
            if (failed || cancelled)
                return null;
            return new Playlist(this);
        }

        /**
         * Stops adding tracks: a remote playlist being fetched is disconnected and no further
         * entries are added. May be called from any thread.
         */
        public void cancel() {
            // The flag is set before the disconnect, so a fetch that breaks because of the
            // disconnect sees cancelled and is not counted as a failure.
            cancelled = true;
            // The volatile field is read once, because fetch may reset it to null at any moment.
            HttpURLConnection current = connection;
            if (current != null)
                current.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * @return true until tracks are being added
         */
        public boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * @return true while tracks are being added
         */
        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Fetches a remote M3U or PLS playlist and makes one live stream item per entry. An entry
         * is titled as the playlist lists it, else with the entry's title (numbered when there
         * are several), and gets the entry's description.
         *
         * @throws IOException if the playlist cannot be fetched or lists no streams
         */
        private List<AudioItem> expandRemotePlaylist(String url, String entryTitle, String entryDescription) throws IOException {
            String text = fetch(url);
            // PLS is recognized by its content or by the url's extension; everything else is
            // parsed as M3U.
            List<String[]> entries = isPls(url, text) ? parsePls(text) : parseM3u(text);
            if (entries.isEmpty())
                throw new IOException("No streams in playlist " + url);
            List<AudioItem> streams = new ArrayList<AudioItem>();
            for (int i = 0; i < entries.size(); ++i) {
                // Entry urls may be relative to the playlist's url.
                String streamUrl = resolve(url, entries.get(i)[0]);
                String streamTitle = entries.get(i)[1];
                if (streamTitle == null || streamTitle.length() == 0) {
                    // With the entry title Radio, a single untitled stream is titled Radio, and
                    // three untitled streams become Radio 1, Radio 2 and Radio 3. Without an entry
                    // title, the stream url becomes the title.
                    if (entries.size() == 1 || entryTitle == null || entryTitle.length() == 0)
                        streamTitle = (entryTitle != null && entryTitle.length() > 0) ? entryTitle : streamUrl;
                    else
                        streamTitle = entryTitle + " " + (i + 1);
                }
                // Every stream of an expansion is typed LIVE_STREAM, whatever the entry pointed
                // to.
                streams.add(new AudioItem(streamUrl, streamTitle, entryDescription, AudioItem.TrackType.LIVE_STREAM));
            }
            return streams;
        }

        /**
         * @return the body of the HTTP response to a GET of url
         * @throws IOException on a network error, a status other than 200, or a cancel
         */
        private String fetch(String url) throws IOException {
            // A malformed url throws MalformedURLException, which is an IOException, so addTracks
            // marks the builder as failed.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(CONNECT_TIMEOUT_MILLISECS);
                conn.setReadTimeout(READ_TIMEOUT_MILLISECS);
                conn.setInstanceFollowRedirects(true);
                // cancel() sees the connection only once it is connected: a disconnect while
                // connecting is lost, and the request would run on until its read timeout
                conn.connect();
                connection = conn;
                // Checked right after the connection is published, to catch a cancel that came
                // while connecting.
                if (cancelled)
                    throw new IOException("Cancelled");
                int code;
                try {
                    code = conn.getResponseCode();
                } catch (RuntimeException e) {
                    // a disconnect between sending the request and reading the answer breaks
                    // the connection's state this way
                    if (cancelled)
                        throw new IOException("Cancelled", e);
                    throw e;
                }
                // Any status other than 200, including other 2xx codes, makes the fetch fail.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + url);
                // The bytes are decoded with the charset from the Content-Type header.
                Charset charset = charsetOf(conn.getContentType());
                InputStream in = conn.getInputStream();
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after every chunk, so a cancel stops even a download whose
                        // connection keeps delivering data.
                        if (cancelled)
                            throw new IOException("Cancelled");
                        bytes.write(buffer, 0, n);
                        // The size is checked after each write, so up to one buffer beyond the
                        // limit is read before the fetch fails.
                        if (bytes.size() > MAX_PLAYLIST_BYTES)
                            throw new IOException("Playlist too large: " + url);
                    }
                    String text = new String(bytes.toByteArray(), charset);
                    // drop a byte order mark
                    if (text.length() > 0 && text.charAt(0) == '\uFEFF')
                        text = text.substring(1);
                    return text;
                } finally {
                    in.close();
                }
            } finally {
                // The connection is unpublished before it is disconnected, and the disconnect runs
                // on every path, a cancel included.
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * @return the charset named in a Content-Type header, else UTF-8
         */
        private static Charset charsetOf(String contentType) {
            if (contentType != null) {
                // Example: text/plain; charset="ISO-8859-1" gives the parameter
                // charset="ISO-8859-1", which becomes ISO-8859-1 once the quotes are removed.
                for (String part : contentType.split(";")) {
                    String param = part.trim();
                    if (param.toLowerCase(Locale.US).startsWith("charset=")) {
                        String name = param.substring("charset=".length()).trim().replace("\"", "");
                        try {
                            return Charset.forName(name);
                        } catch (RuntimeException e) {
                            // An illegal or unsupported charset name ends the search and falls
                            // back to UTF-8, without checking later parameters.
                            break;
                        }
                    }
                }
            }
            return Charset.forName("UTF-8");
        }

        private static boolean isPls(String url, String text) {
            // The [playlist] header is tested first, so a PLS body is recognized whatever url it
            // came from.
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]"))
                return true;
            String path = url.toLowerCase(Locale.US);
            int query = path.indexOf('?');
            // The query is stripped before the extension check, so list.PLS?id=7 lowercases to
            // list.pls and counts as PLS.
            if (query >= 0)
                path = path.substring(0, query);
            return path.endsWith(".pls");
        }

        /**
         * Reads an M3U playlist: every line that is not empty or a comment is an entry; an
         * "#EXTINF:length,title" line before it gives its title.
         *
         * @return the entries as {url, title} pairs, title may be null
         */
        private static List<String[]> parseM3u(String text) {
            List<String[]> entries = new ArrayList<String[]>();
            String pendingTitle = null;
            // Splits on all three line-ending styles, so files written on any platform read the
            // same.
            for (String rawLine : text.split("\r\n|\r|\n")) {
                String line = rawLine.trim();
                if (line.length() == 0)
                    continue;
                if (line.startsWith("#")) {
                    // An EXTINF title is held for the next entry line only; empty lines and other
                    // comment lines leave it in place.
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // An EXTINF line without a comma clears the pending title.
                        pendingTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    }
                    continue;
                }
                // Every other non-empty line is taken as a location, relative or absolute, and
                // resolve later turns it into a url.
                entries.add(new String[] { line, pendingTitle });
                pendingTitle = null;
            }
            return entries;
        }

        /**
         * Reads a PLS playlist: "FileN=url" entries with optional "TitleN=title", in the order of
         * their numbers.
         *
         * @return the entries as {url, title} pairs, title may be null
         */
        private static List<String[]> parsePls(String text) {
            // The TreeMap keeps entries sorted by number, so File2 comes before File10 whatever
            // the line order.
            Map<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
            for (String rawLine : text.split("\r\n|\r|\n")) {
                String line = rawLine.trim();
                int equals = line.indexOf('=');
                // Skips lines without a key, such as the [playlist] header or a line that starts
                // with =.
                if (equals <= 0)
                    continue;
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                // Keys such as NumberOfEntries or Length1 match neither prefix and are skipped.
                boolean isFile = key.startsWith("file");
                boolean isTitle = key.startsWith("title");
                if (!isFile && !isTitle)
                    continue;
                int number;
                try {
                    // The rest of the key must be an integer: file3 gives 3, while a bare file or
                    // fileX does not parse and the line is skipped.
                    number = Integer.parseInt(key.substring(isFile ? 4 : 5));
                } catch (NumberFormatException e) {
                    continue;
                }
                String[] entry = numbered.get(number);
                if (entry == null) {
                    entry = new String[2];
                    numbered.put(number, entry);
                }
                // A later line with the same key and number overwrites the earlier value.
                entry[isFile ? 0 : 1] = value;
            }
            List<String[]> entries = new ArrayList<String[]>();
            for (String[] entry : numbered.values()) {
                // Entries with only a title, or with an empty file value, are dropped.
                if (entry[0] != null && entry[0].length() > 0)
                    entries.add(entry);
            }
            return entries;
        }

        /**
         * @return location resolved against the playlist's URL, so relative entries work
         */
        private static String resolve(String base, String location) {
            try {
                // A relative entry such as stream.mp3 under a playlist at .../radio/list.m3u
                // resolves to .../radio/stream.mp3, while an absolute entry comes back as it is.
                return new URL(new URL(base), location).toString();
            } catch (MalformedURLException e) {
                // If the base or the entry is not a valid URL, the entry text is used unchanged.
                return location;
            }
        }
    }

    /**
     * Loads a playlist from, and saves one to, a JSON file in the app's files directory. The
     * file records when it was saved, so a loaded playlist can be judged stale. A load can be
     * cancelled from another thread by setting {@link #cancelMode}.
     */
    public static class PlaylistLoader {

        /** Whether the loader has been told to stop. */
        public enum CancelMode {
            NONE,
            CANCELLED
        }

        private enum State { PENDING, LOADING, SAVING, DONE }

        /** set to CANCELLED (from any thread) to stop a load; a save is not stopped */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** when the loaded file was saved, in milliseconds since the epoch */
        public long timestamp;

        /**
         * Volatile so that threads polling isRunning see the worker's state changes.
         */
        private volatile State state = State.PENDING;
        private volatile boolean failed;
        /**
         * Set by the constructor for a save, or by a successful load.
         */
        private Playlist playlist;

        /**
         * Makes a loader for {@link #load(Context, String)}.
         */
        public PlaylistLoader() {
        }

        /**
         * Makes a loader that saves the given playlist with {@link #save(Context, String)}.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the playlist file. Afterwards, unless the loader was cancelled or has
         * failed (the file is not a saved playlist), {@link #timestamp} is the save time and
         * {@link #toPlaylist(Context)} gives the playlist.
         *
         * @param context for the app's files directory
         * @param filename the file's name in that directory
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file cannot be read
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                // Results of an earlier load are cleared first, so a cancelled or failed load
                // leaves no playlist behind.
                failed = false;
                playlist = null;
                File file = new File(context.getFilesDir(), filename);
                // A missing file throws FileNotFoundException here, leaving playlist null; the
                // outer finally still sets DONE.
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // A cancel during the read returns at once; the finally blocks close the
                        // file and set DONE, and no playlist is set.
                        if (isCancelled())
                            return;
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled())
                    return;
                try {
                    // The file is always written and read as UTF-8.
                    JSONObject root = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
                    long savedAt = root.getLong("timestamp");
                    Playlist loaded = fromJson(root.getJSONObject("playlist"));
                    // timestamp and playlist are assigned only after the whole file has parsed, so
                    // a malformed file leaves timestamp as it was.
                    timestamp = savedAt;
                    playlist = loaded;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // failed marks only malformed content; read errors propagate as IOException
                    // instead.
                    failed = true;
                }
            } finally {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist to the file, stamped with the current time. The file is written
         * under a temporary name first, so a failed save leaves any earlier file whole.
         *
         * @param context for the app's files directory
         * @param filename the file's name in that directory
         * @throws IOException if there is no playlist or the file cannot be written
         */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                // A loader made for loading has no playlist until a load succeeds, so saving
                // before that throws.
                if (playlist == null)
                    throw new IOException("No playlist to save");
                // The same time goes into the file and into timestamp, so loading the saved file
                // reports the same timestamp.
                long now = System.currentTimeMillis();
                byte[] bytes;
                try {
                    JSONObject root = new JSONObject();
                    root.put("timestamp", now);
                    root.put("playlist", playlist.toJson());
                    bytes = root.toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    throw new IOException("Cannot write playlist as JSON", e);
                }
                File dir = context.getFilesDir();
                File file = new File(dir, filename);
                // The .tmp file sits in the same directory as the target, so the rename stays
                // within one directory.
                File temp = new File(dir, filename + ".tmp");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // The target is replaced only when the rename succeeds; on failure the temp file
                // is removed and the earlier file is left untouched.
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("Cannot rename " + temp + " to " + file);
                }
                // timestamp changes only after the save has fully succeeded.
                timestamp = now;
            } finally {
                state = State.DONE;
            }
        }

        /**
         * @param context for the app's name, which titles a playlist saved without a title
         * @return the loaded playlist, or null if none was loaded
         */
        public Playlist toPlaylist(Context context) {
            // Sets the app's label as the title of a playlist saved without one. This changes the
            // loaded object itself, so later calls return it with that title.
            if (playlist != null && playlist.title == null) {
                CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
                playlist.title = (label != null) ? label.toString() : null;
            }
            return playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /**
         * @return true if the last load found a file that is not a saved playlist
         */
        public boolean hasFailed() {
            return failed;
        }

        /**
         * @return true until loading or saving starts
         */
        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        /**
         * @return true while loading or saving
         */
        public boolean isRunning() {
            // The volatile state is read once, so both comparisons see the same value.
            State current = state;
            return current == State.LOADING || current == State.SAVING;
        }

        /**
         * @return the playlist written by {@link Playlist#toJson()}
         * @throws JSONException if a field is missing or of the wrong kind
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Reads back the fields that toJson wrote; a field missing because it was null goes
            // through AudioItem.optString.
            PlaylistBuilder builder = new PlaylistBuilder(AudioItem.optString(json, "id"), AudioItem.optString(json, "title"));
            builder.author = AudioItem.optString(json, "author");
            builder.description = AudioItem.optString(json, "description");
            builder.link = AudioItem.optString(json, "link");
            builder.genre = AudioItem.optString(json, "genre");
            builder.coverArt = AudioItem.optString(json, "coverArt");
            builder.folder = AudioItem.optString(json, "folder");
            builder.sourceClassName = AudioItem.optString(json, "sourceClassName");
            // valueOf throws IllegalArgumentException for an unknown name; it is rethrown as
            // JSONException so that load marks the file as failed.
            try {
                String typeName = AudioItem.optString(json, "type");
                builder.type = (typeName != null) ? PlaylistType.valueOf(typeName) : null;
                // repeatMode and shuffleMode are required: getString throws JSONException when
                // either one is missing.
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown mode or type: " + e.getMessage());
            }
            JSONArray array = json.getJSONArray("items");
            // Items go straight into the builder's list and skip addTracks, so loading never
            // fetches remote playlists again.
            for (int i = 0; i < array.length(); ++i)
                builder.items.add(AudioItem.fromJson(array.getJSONObject(i)));
            // The playlist is built before the order is restored, because restoreOrder checks the
            // saved values against its items.
            Playlist loaded = new Playlist(builder);
            int[] order = null;
            JSONArray orderArray = json.optJSONArray("shuffleOrder");
            if (orderArray != null) {
                order = new int[orderArray.length()];
                for (int i = 0; i < order.length; ++i)
                    order[i] = orderArray.getInt(i);
            }
            // Without a saved currentIndex, the constructor's default is kept.
            loaded.restoreOrder(json.optInt("currentIndex", loaded.getCurrentIndex()), order);
            return loaded;
        }
    }
}
