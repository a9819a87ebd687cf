/*
 * Plays one Playlist with a single MediaPlayer at a time, driven by start-command intents and by
 * calls from bound screens, and reports every change in local broadcasts. Every track change goes
 * through openTrack, which replaces the player and lets onPrepared start it. onCompletion and
 * onError ignore callbacks from a player that has since been replaced. The current index lives in
 * the playlist and is moved by advance and previous, while setState copies the player state into
 * it. A PLAY request for a list the service does not hold waits in pendingPlaylistId until a
 * playlist manager delivers that list through the static instance and the main-thread handler.
 */
package com.dj.walker.hits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The AudioService plays the tracks of one playlist with a MediaPlayer. The screens bind it to
 * read what it is doing and send it start commands (PLAY with TRACK_INDEX, PAUSE, STOP, PREV,
 * NEXT, START); it reports its state, the track and its errors through local broadcasts.
 *
 * An asset track is opened from the app's assets (under the playlist's folder when it has one),
 * any other track by its URL. When a track ends, the playlist's repeat and shuffle modes decide
 * which track follows, if any. All methods run on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The states of the player. Their names are sent in the STATE extra of STATE_CHANGED.
     */
    public enum PlayerState {
        /** no track is loaded */
        Stopped,
        /** a track is being opened; it plays as soon as it is ready */
        Preparing,
        /** a track is playing */
        Playing,
        /** a track is loaded and paused at its current position */
        Paused
    }

    // STATIC FIELDS

    private static final String ACTION_PLAY = "com.dj.walker.hits.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dj.walker.hits.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dj.walker.hits.audio.action.STOP";
    private static final String ACTION_PREV = "com.dj.walker.hits.audio.action.PREV";
    private static final String ACTION_NEXT = "com.dj.walker.hits.audio.action.NEXT";
    private static final String ACTION_START = "com.dj.walker.hits.audio.action.START";

    private static final String BROADCAST_STATE_CHANGED = "com.dj.walker.hits.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dj.walker.hits.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dj.walker.hits.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dj.walker.hits.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dj.walker.hits.broadcast.ERROR";

    /**
     * Commands are read through TRACK_INDEX, PLAYER_TYPE, PLAYLIST_ID and PLAYLIST_LOAD_INTENT;
     * broadcasts carry TRACK_INDEX, STATE, SEEK_POSITION, NOW_PLAYING_TEXT, ERROR_MESSAGE and
     * PLAYER_TYPE.
     */
    private static final String EXTRA_TRACK_INDEX = "com.dj.walker.hits.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dj.walker.hits.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.dj.walker.hits.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dj.walker.hits.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.dj.walker.hits.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.dj.walker.hits.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.dj.walker.hits.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.dj.walker.hits.extra.ERROR_MESSAGE";

    /**
     * The running service, or null. The playlist managers reach it through
     * {@link #onPlaylistLoaded(Playlist)} and {@link #onPlaylistExpanded(Playlist)}.
     */
    private static volatile AudioService instance;

    // STATIC METHODS

    /**
     * Tells the running service that a playlist manager has loaded a playlist. If a PLAY request
     * is waiting for that playlist (see PLAYLIST_ID), the service takes it and plays the requested
     * track. May be called on any thread.
     *
     * @param playlist the loaded playlist, may be null
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // Both entry points share one path, so a loaded list and an expanded list are matched
        // against a waiting request in the same way.
        deliverPlaylist(playlist);
    }

    /**
     * Tells the running service that a playlist manager has expanded a playlist; handled as
     * {@link #onPlaylistLoaded(Playlist)}. May be called on any thread.
     *
     * @param playlist the playlist, may be null
     */
    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Hands the playlist to the running service on the main thread, where playlists are changed.
     */
    private static void deliverPlaylist(final Playlist playlist) {
        // The volatile field is read once, so the null check and the post use the same service
        // even if onDestroy clears the field in between.
        final AudioService service = instance;
        // With no running service or a null list nothing is posted, and the delivered list is
        // dropped.
        if (service != null && playlist != null) {
            // Posting moves the work onto the main looper, so the pending fields and the playlist
            // are only changed on that thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    // FIELDS

    /**
     * The position, in milliseconds, at which the next track that is opened starts playing. It is
     * reset to 0 once that track is ready; a seek while no track is loaded sets it.
     */
    public int startPosition = 0;

    /**
     * If true, a START command plays the playlist's current track (or resumes it when paused).
     */
    private boolean resumePlayback = false;

    /**
     * Bound to the main looper in onCreate; deliverPlaylist uses it to reach the main thread from
     * other threads.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist holds the current index and the repeat and shuffle modes; the service moves its
     * index and writes its playerState.
     */
    private Playlist playlist;
    /**
     * The single active player, or null. A new one is made for every track opened, and the
     * listener callbacks compare against it to ignore replaced players.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /** true once the player has prepared the current track, until it is released */
    private boolean trackLoaded = false;
    /**
     * Not cleared by stop or releasePlayer, so the last opened track is still reported after
     * playback ends.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Keeps a repeat mode while no playlist is set; setPlaylist overwrites it with the new list's
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** the PLAYER_TYPE of the last command, sent back with every state change */
    private int playerType = 0;
    /** the id of a playlist a PLAY request waits for, or null */
    private String pendingPlaylistId;
    /**
     * The track index to play once the pending playlist arrives, or -1 when no request is waiting.
     */
    private int pendingTrackIndex = -1;

    // OVERRIDDEN SERVICE METHODS

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind from this service, so bound screens call the public
        // methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler targets the main looper, so work posted from any thread runs on the thread
        // of the lifecycle callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published only after handler and broadcastManager are set, so deliverPlaylist never
        // finds a service without a handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, so a newer instance that has already registered
        // itself stays set.
        if (instance == this)
            instance = null;
        releasePlayer();
        // Listeners get a final STATE_CHANGED whenever the service is destroyed in any state other
        // than Stopped.
        if (state != PlayerState.Stopped)
            setState(PlayerState.Stopped);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it; an intent without an action is ignored.
        if (intent == null || intent.getAction() == null)
            return START_NOT_STICKY;

        String action = intent.getAction();
        // A command without PLAYER_TYPE keeps the previous value, and every later STATE_CHANGED
        // carries that value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the playlist's current track is played, or index 0 when no
            // playlist is held yet.
            int defaultIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, defaultIndex);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request without PLAYLIST_ID, or with the id of the list already held, plays right
            // away.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // The request is for a list the service does not hold: it waits until a playlist
                // manager delivers that list, after being asked to load it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request still waits, and it is served whenever a
                // manager next delivers a list with that id.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent can never bring the list, so the wait is
                        // dropped.
                        pendingPlaylistId = null;
                        pendingTrackIndex = -1;
                    }
                }
            } else {
                // A direct play clears any earlier waiting request, so a late delivery cannot
                // override it.
                pendingPlaylistId = null;
                pendingTrackIndex = -1;
                play(index);
            }

        } else if (ACTION_PAUSE.equals(action)) {
            pause();

        } else if (ACTION_STOP.equals(action)) {
            stop();

        } else if (ACTION_PREV.equals(action)) {
            previous();

        } else if (ACTION_NEXT.equals(action)) {
            next();

        } else if (ACTION_START.equals(action)) {
            // START acts only when a bound screen has set resumePlayback and nothing is playing;
            // play then resumes a paused track or opens the current one.
            if (resumePlayback && playlist != null && state != PlayerState.Playing)
                play(playlist.getCurrentIndex());
        }

        return START_NOT_STICKY;
    }

    // MEDIA PLAYER LISTENERS

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player released in the meantime (another track was chosen) is ignored.
        if (mp != player)
            return;

        // From here on isTrackLoaded holds, so seekTo, getCurrentPosition and getDuration go to
        // the player instead of startPosition.
        trackLoaded = true;
        // A position stored by seekTo while nothing was loaded is applied once: seekTo(30000)
        // before PLAY starts the track at 30 s, and the reset makes the next track start at 0.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion of a released player, which no longer matches player, is ignored.
        if (mp != player)
            return;

        // ONE_TRACK keeps the current track, ALL_TRACKS wraps after the last one and OFF ends
        // there; shuffle is followed by the playlist.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_FINISHED)) {
            // advance has already moved the current index, so openTrack opens the track it chose.
            openTrack(playlist.getCurrentIndex());
        } else {
            // When there is no playlist or it does not move on, the service stops and ends its
            // started state.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player)
            return true;

        fail();
        // Handled, so onCompletion does not follow.
        return true;
    }

    // PUBLIC INTERFACE

    /**
     * @return the playlist the service plays, or null
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Sets the playlist whose tracks the next commands play. A track already playing goes on
     * until another one is chosen; when the new list holds it (a reloaded or refreshed copy of
     * the list), it becomes that list's current track, so repeat and shuffle go on from it.
     *
     * @param playlist the playlist, may be null
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The list's repeat mode also becomes the fallback value used after a later
            // setPlaylist(null).
            repeatMode = playlist.repeatMode;
            // This applies only while a player exists and the list's current item differs from the
            // track being played.
            if (player != null && currentItem != null && !AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
                // indexOf is tried first, and the URL-only lookup only when it finds nothing; if
                // neither finds the item, the list's current index is left as it is.
                int index = playlist.indexOf(currentItem);
                if (index == -1)
                    index = playlist.indexOfUrl(currentItem.url);
                if (index != -1)
                    playlist.setCurrentIndex(index);
            }
        }
    }

    /**
     * @param resumePlayback if true, a START command plays the current track of the playlist
     */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    /**
     * @return the repeat mode of the playlist, or the last one set when there is no playlist
     */
    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    /**
     * Sets the repeat mode, which decides what follows a track that ends.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Written to both the fallback and the playlist, so getRepeatMode returns it whether or
        // not a list is held.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * @return the shuffle mode of the playlist, SEQUENTIAL when there is no playlist
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * @return true while a track is ready to play, i.e. playing or paused
     */
    public boolean isTrackLoaded() {
        // Both checks are needed: a player exists while it is still preparing with trackLoaded
        // false, and releasePlayer clears the flag together with the player.
        return trackLoaded && player != null;
    }

    /**
     * @return true if the current track comes over the network rather than from the assets
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * @return the track last opened, or null if none was
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the title of the track last opened, "" if none was
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * @return the position in the loaded track in milliseconds, or -1 if no track is loaded
     */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the length of the loaded track in milliseconds, or -1 if no track is loaded or its
     * length is unknown (a live stream)
     */
    public int getDuration() {
        // For a loaded track the value comes straight from MediaPlayer.getDuration; -1 is produced
        // here only when nothing is loaded.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /**
     * Moves the loaded track to the given position and broadcasts POSITION_CHANGED. Without a
     * loaded track, the next track opened starts there.
     *
     * @param position the position in milliseconds
     */
    public void seekTo(int position) {
        // While a track is preparing isTrackLoaded is false, so the seek is stored in
        // startPosition and applied in onPrepared instead of going to the player.
        if (isTrackLoaded()) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        } else {
            // No broadcast is sent here; the position takes effect only when a track is next
            // prepared.
            startPosition = position;
        }
    }

    /**
     * The action strings are private, so bound screens build their command intents from these
     * getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // PLAYBACK

    /**
     * Plays the track at index. The current track resumes when paused and goes on when already
     * playing or preparing; any other track is opened and plays from startPosition.
     */
    private void play(int index) {
        // A missing playlist or an invalid index is ignored without any state change.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        // The same track at the current index is not reopened; comparing with currentItem also
        // catches a list whose current index now points at another track.
        if (player != null && index == playlist.getCurrentIndex() && AudioItem.areSame(item, currentItem)) {
            // A paused, loaded track resumes from its position without a new TRACK_CHANGED
            // broadcast.
            if (state == PlayerState.Paused && trackLoaded) {
                player.start();
                setState(PlayerState.Playing);
                return;
            }
            // A track that is playing or still preparing is left alone; a Stopped track falls
            // through and is reopened.
            if (state == PlayerState.Playing || state == PlayerState.Preparing)
                return;
        }
        // Any other case makes a new player, and a stored startPosition applies to this track.
        openTrack(index);
    }

    private void pause() {
        // A pause while the track is still preparing is dropped, and the track starts once it is
        // prepared.
        if (state == PlayerState.Playing && isTrackLoaded()) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    /**
     * Releases the player and stops the service; a bound screen keeps it alive until it unbinds.
     */
    private void stop() {
        releasePlayer();
        // The player is released before Stopped is broadcast, so listeners reacting to the
        // broadcast already see isTrackLoaded as false.
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Plays the track before the current one; at the start of the list (repeat off) the current
     * track starts over.
     */
    private void previous() {
        if (playlist == null)
            return;
        // When the playlist does not move back, a loaded track restarts at 0; nothing happens when
        // no track is loaded.
        if (playlist.previous())
            openTrack(playlist.getCurrentIndex());
        else if (isTrackLoaded())
            seekTo(0);
    }

    /**
     * Plays the track after the current one; after the last track (repeat off) playback stops.
     */
    private void next() {
        if (playlist == null)
            return;
        // MANUAL is passed here, unlike TRACK_FINISHED in onCompletion; a false result stops
        // playback just as after the last track.
        if (playlist.advance(Playlist.AdvanceReason.MANUAL))
            openTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    /**
     * Makes the track at index current and opens it in a new player, which starts it once it is
     * prepared. A track that cannot be opened ends in an ERROR broadcast.
     */
    private void openTrack(int index) {
        // The old player is released first, so its late callbacks fail the mp != player checks.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // A null item leaves no player behind and reports Stopped.
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        // The index is made current before the broadcasts go out, so receivers reading the
        // playlist already see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // A missing or empty title is replaced by a resource text, which fail also uses in its
        // error message.
        nowPlayingText = (item.title != null && item.title.length() > 0)
                ? item.title : getString(R.string.track_has_no_title);

        Intent trackIntent = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackIntent);

        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);

        // The same listeners are set on every new player; only the player stored in the field gets
        // its callbacks acted on.
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            if (item.isAssetFile()) {
                // Asset tracks are opened through a descriptor with an offset and a length,
                // because an asset may be stored inside the app package rather than as a separate
                // file.
                AssetFileDescriptor afd = getAssets().openFd(assetPath(item));
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed as soon as setDataSource returns or throws.
                    afd.close();
                }
            } else {
                mp.setDataSource(item.url);
            }
            // Preparing is broadcast before prepareAsync, so listeners always see Preparing before
            // Playing.
            setState(PlayerState.Preparing);
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure to set the source or to start preparing stops playback and names the
            // track through nowPlayingText, which was set above.
            fail();
        }
    }

    /**
     * @return the item's path in the assets: under the playlist's folder when it has one
     */
    private String assetPath(AudioItem item) {
        String folder = (playlist != null) ? playlist.folder : null;
        // Without a folder the url is the whole asset path; with folder "rock" or "rock/" and url
        // "a.mp3" the path is "rock/a.mp3".
        if (folder == null || folder.length() == 0)
            return item.url;
        return folder.endsWith("/") ? folder + item.url : folder + "/" + item.url;
    }

    /**
     * Stops on a track that cannot be played and broadcasts ERROR with a message naming it. The
     * error follows the Stopped state, so the screen shows the message rather than clearing it.
     */
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        // The flag is cleared and the field nulled before release, so isTrackLoaded and the
        // listener checks never reach a released player.
        trackLoaded = false;
        if (player != null) {
            MediaPlayer mp = player;
            player = null;
            mp.release();
        }
    }

    /**
     * Takes a playlist delivered by a playlist manager when a PLAY request waits for it.
     */
    private void playlistArrived(Playlist delivered) {
        // A list that no request is waiting for, or one with a different id, is ignored, even when
        // it has the id of the list already held.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(delivered.playlistId)) {
            int index = pendingTrackIndex;
            // The wait is cleared before play, so a second delivery of the same list does not play
            // it again.
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(delivered);
            play(index);
        }
    }

    /**
     * Records the new state in the service and its playlist and broadcasts STATE_CHANGED.
     */
    private void setState(PlayerState newState) {
        state = newState;
        // The playlist keeps its own copy of the state, so code that reads the playlist sees it
        // without asking the service.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so receivers that filter on that category
        // match them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
