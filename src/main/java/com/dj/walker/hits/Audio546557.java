/*
 * Shows one audio playlist with player controls and keeps them in step with a bound playback
 * service. The playlist is either built straight from resource arrays or, when expandable, loaded
 * and expanded by a separate playlist manager service that answers through local broadcasts. Once
 * a playlist arrives, the activity hands it to the audio service, and the service's state,
 * position and title broadcasts then drive the seek bar, time labels, play and pause buttons and
 * title line. `playlist`, `audioService` and the lazily looked-up view fields are shared by every
 * handler, and `statusText` mirrors the title line so the placeholder test works. onStart must
 * bind the service and register the receivers before broadcasts arrive, and onStop saves an
 * expandable playlist, unbinds and unregisters. Context menus add a track info dialog, sharing,
 * cache downloads and setting a track as a phone sound behind a chain of permission prompts.
 */
package com.dj.walker.hits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and refreshPlaylistView passes
 * it to the PlaylistAdapter both as the row selection listener and as the row context menu
 * listener.
 */
public class Audio546557 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper, which isParentReachable asks
     * with the "material" argument.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    // Inner classes
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives the audio service's playback broadcasts through the LocalBroadcastManager.
         * onStart registers it for the state, now-playing text, position, track-changed and error
         * actions, and onStop unregisters it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The service can hold some other playlist, and ignoring its broadcasts here stops
            // them from overwriting this screen's seek bar, buttons and title.
            if (!isPlaylistPlaying())
                return;
            if ("com.dj.walker.hits.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.dj.walker.hits.extra.STATE");

                intent.getIntExtra("com.dj.walker.hits.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws if the state extra is missing or is not the exact
                // name of a constant, so the sender must put the enum name in it.
                switch (AudioService.PlayerState.valueOf(stateText)) {
                case Stopped:
                    // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                    // refreshPlaybackUi runs again has to look the view up once more.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    showCurrentTime();
                    // When playback stops, the title is blanked unless it already shows the
                    // no-track placeholder, so the placeholder stays and a track title does not.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;

                case Preparing:
                    // Preparing shows the service's now-playing text right away and resets
                    // progress to 0:00 before any audio arrives. The pause button shows because
                    // the track is about to play.
                    if (audioService != null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    // refreshPlaybackUi sets the seek bar maximum from the track duration, fills
                    // both time labels and starts the one-second progressUpdater polling while the
                    // service reports playing.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    break;

                // Paused starts the blinking current time. The other states stop it through
                // `showCurrentTime`.
                case Paused:
                    // The play button comes back on pause, and the blinker starts flashing the
                    // current-time label until a later state calls showCurrentTime.
                    updatePlayPauseButtons(false);
                    if (statusBlinker != null)
                        statusBlinker.start();
                    break;

                default:
                    break;
                }

                // Every state change redraws all rows so the adapter can show each item's new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dj.walker.hits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives 0. The value is on the same scale as the seek bar
                    // maximum, which refreshPlaybackUi takes from getDuration, and TimeFormatter
                    // turns it into the label text.
                    final int position = intent.getIntExtra("com.dj.walker.hits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.dj.walker.hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dj.walker.hits.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track placeholder. If the service is
                // stopped and the title already shows a track name, the text is blanked instead.
                // For example, "Song A" on screen with the service Stopped gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitleText(text);

            } else if (!"com.dj.walker.hits.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dj.walker.hits.broadcast.ERROR".equals(action)) {
                final String errorMsg = intent.getStringExtra("com.dj.walker.hits.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitleText(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dj.walker.hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dj.walker.hits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's results. LOADED and EXPANDED install the new playlist,
         * NOT_LOADED falls back to expanding, and ERROR with ERROR_EXPANDING stops the refresh
         * spinner. SAVED matches no branch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dj.walker.hits.Audio546557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, because isSameAs has to compare the
                // service's playlist with the old one. It is true when the service exists and
                // holds no playlist or the same one. If the service is playing another playlist,
                // it is false and the service keeps that playlist.
                boolean bAssignToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // The repeat and shuffle modes are read before the swap and copied onto the loaded
                // playlist, so the user's choices survive a reload instead of taking the values
                // stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio546557_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current index over to the matching
                    // item in the new playlist before the service receives it. The list view and
                    // indicators are then redrawn from the new object.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager, which also makes it
                    // the manager's current playlist.
                    savePlaylist();
                    if (bAssignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start blinking for a paused track, so the blinker
                    // is restarted here when the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (statusBlinker != null)
                            statusBlinker.start();
                    }
                }
                return;
            }
            if ("com.dj.walker.hits.Audio546557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that the saved playlist could not be loaded, the
                // playlist is rebuilt by expanding the track resources, and the answer returns as
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
                return;
            }
            if ("com.dj.walker.hits.Audio546557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the LOADED path except that nothing is saved here, since
                // expandPlaylist asks the manager to save after expanding. It also ends the
                // spinner that expandPlaylist started.
                boolean bAssignToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio546557_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (bAssignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.dj.walker.hits.Audio546557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dj.walker.hits.Audio546557.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reads the status extra, and valueOf throws on a name that
                // is not a PlaylistStatus constant. An expansion failure has to hide the spinner,
                // or it would keep turning.
                String statusName = intent.getStringExtra("com.dj.walker.hits.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs in the background and brings each playlist item's cache entry into line with the files
     * on disk, the network policy and what the service is playing. It returns true when any entry
     * changed, and onPostExecute then redraws the list. It reads everything through `owner`.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {
        Audio546557 owner;

        @Override
        protected Boolean doInBackground(Void... errorInfo) {
            boolean bChanged = false;

            Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                // Both policy flags are read once per run. Without cache access, downloaded
                // entries lose their flag, and without download permission, queued items are not
                // started.
                boolean bCanUseNetwork = NetworkPolicy.isCacheAccessAllowed();
                boolean bAutoDownload = NetworkPolicy.isDownloadAllowed();

                if (owner.audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // so no item of this playlist counts as the current one.
                    boolean bPlaylistIsPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = (bPlaylistIsPlaying) ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel stops it
                    // between items and not partway through one.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;
                        boolean bIsCurrentItem = item.isSameAs(currentItem);

                        // Check to see if the URL is in the cache...
                        if (owner.audioCacheService.containsKey(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            // An entry marked as downloaded loses the mark when network use is not
                            // allowed, when it has no file name, or when its file no longer exists
                            // on disk.
                            if (cacheItem.downloaded) {

                                // If the item to be kept in the cache doesn't have a cache file,
                                // or if the file doesn't exist anymore, update the cache status
                                // to no longer keep in the cache.
                                if (!bCanUseNetwork || (owner.audioCacheService == null || cacheItem.filename == null || cacheItem.filename.length() <= 0 || !new File(owner.audioCacheService.getPath(url)).exists())) {
                                    owner.audioCacheService.setDownloaded(url, false);
                                    bChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // If the cache file exists, update the cache status to keep in
                                // cache.  Otherwise, set the cache status to none.
                                if (bCanUseNetwork && owner.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(owner.audioCacheService.getPath(url)).exists()) {
                                    owner.audioCacheService.setDownloaded(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                bChanged = true;
                            }

                            // Start queued downloads, or stop items that are no longer playing.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download allowed, a queued entry starts downloading if its
                            // item is remote and not a live stream. Entries still marked PLAYING
                            // or STREAMING for a track that is not the current one are set to
                            // STOPPED.
                            if (bAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.trackType.isLiveStream())
                                    owner.audioCacheService.download(item.url);

                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!bPlaylistIsPlaying || !bIsCurrentItem)) {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                bChanged = true;
                            }

                        }

                        // If the playlist is currently playing, then check to make sure the
                        // current item cache state is correct.
                        if (!bPlaylistIsPlaying || !bIsCurrentItem)
                            continue;

                        CacheItem.CacheState cacheState;
                        // The current item's state is taken from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other player state the entry
                        // is left as it is.
                        if (owner.audioService.isPlaying()) {
                            cacheState = (owner.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                        } else if (owner.audioService.isPaused()) {
                            cacheState = CacheItem.CacheState.PAUSED;

                        } else continue;

                        owner.audioCacheService.setStatus(url, cacheState);
                        bChanged = true;
                    }

                } else {
                    // Without an audio service, only the file checks run: no downloads are started
                    // and no playback states are written.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;

                        // Check to see if the URL is in the cache...
                        if (!owner.audioCacheService.containsKey(url))
                            continue;

                        // Next check to see if the file is marked to be kept in the cache.
                        CacheItem cacheItem = owner.audioCacheService.getItem(url);
                        if (cacheItem.downloaded) {

                            // If the item to be kept in the cache doesn't have a cache file,
                            // or if the file doesn't exist anymore, update the cache status
                            // to no longer keep in the cache.
                            if (!bCanUseNetwork || owner.audioCacheService == null || cacheItem.filename == null || cacheItem.filename.length() <= 0 || !new File(owner.audioCacheService.getPath(url)).exists()) {
                                owner.audioCacheService.setDownloaded(url, false);
                                bChanged = true;
                            }
                            continue;
                        }

                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            continue;

                        // If the cache file exists, update the cache status to keep in cache.
                        // Otherwise, set the cache status to none since the file does not exist.
                        if (bCanUseNetwork && owner.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0  &&  new File(owner.audioCacheService.getPath(url)).exists()) {
                            owner.audioCacheService.setDownloaded(url, true);

                        } else {
                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        }
                        bChanged = true;
                    }
                }
            }

            return bChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // Did the operation get cancelled?
            if (isCancelled() || !changed) return;

            if (owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keys in the player preferences that hold the shuffle and repeat enum names, written by
     * setShuffleMode and setRepeatMode and read back by getSavedShuffleMode and
     * getSavedRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  Activity States
    //
    // Track info dialog state
    int trackInfoScrollY;
    /**
     * The track info fields hold what dialog 2 shows. showTrackInfo fills them,
     * updateTrackInfoViews copies them into the views, and onSaveInstanceState with onCreate
     * carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Async task states
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata fetch in flight. Cancelling dialog 3 cancels it, onDestroy cancels it, and
     * showTrackInfo clears it when results arrive.
     */
    InfoTask trackInfoTask;
    /**
     * hasStatusChanged compares a URL with this value. It is saved under "LastBad7Html" and
     * restored from that key. Being volatile, a write from another thread is visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    // State attributes
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both a playlist and a service exist. refreshPlaylistView
     * and onServiceConnected clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * refreshPlaylistView gives it a PlaylistAdapter on first use and after that only swaps the
     * playlist inside that adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh action
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu then shows it.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 should be on screen. It is saved with the instance state, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    private int toolbarColor;

    // Playlist and player management
    private Playlist playlist;
    private AudioCacheApi cacheBinding;

    /**
     * -1 means the id has not been looked up yet. onCreate fills it once, and the share text uses
     * it for the app name.
     */
    int appId = -1;
    /**
     * Mirrors the title line. setTrackTitleText writes it even when the view is missing, and
     * several places compare it with the no-track string to decide whether to overwrite the title.
     */
    private String statusText;

    /**
     * These views are looked up lazily. onStop sets seekBar and trackTitleView to null so the next
     * lookup happens after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Player controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Pending permission request
    private int permissionRequestCode = -1;
    /**
     * `permissionRequestCode` holds the sound type (1 to 3) and this field holds the list
     * position. -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    // Misc state variables
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created the first time and reused, so a new message replaces the one on
     * screen instead of waiting behind it.
     */
    private Toast toast = null;

    // Color variables
    private int activeTint = 0xdfffffff;
    /**
     * applyThemeColors replaces both defaults: the active tint colours the play, pause, previous
     * and next controls and the text, and the inactive tint colours a mode indicator that is off.
     */
    private int inactiveTint = 0xdfffffff;

    // Context menu and share options
    private boolean showRingtoneOption = false;
    /**
     * These flags decide which entries the row context menu adds, and onContextItemSelected checks
     * them again. With these values, only the share entries appear.
     */
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareActionOption = true;

    // Status Blinker variables
    private boolean statusBlinkVisible = false;

    // Used in async calls to post back to the UI thread
    private final Handler mainHandler = new Handler();

    /**
     * The display rotation recorded in onCreate, or -1 if no display was available.
     */
    private int lastRotation = -1;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Service Management
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A receiver field is non-null exactly while that receiver is registered. onStart registers
     * the ones that are null and onStop unregisters them and sets them back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheSyncTask playlistSyncTask;
    private View trackInfoView;
    /**
     * bindRequested covers the time between bindService and onServiceConnected, so onStart does
     * not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra, or -1. It waits until
     * both playlist and service exist and is then played once.
     */
    private int autoPlayTrackIndex = -1;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // Takes the cache service from the LocalBinder's reference. It selects the shared
        // "audio_cache.dat" cache first, then calls mergeAndDeleteCache with this activity's own
        // cache file name.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio546557_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The service now exists, so the controls are redrawn from its state first. The two
        // playlists are then reconciled, and any pending autoplay runs because playTrack needs the
        // service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Update UI
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (statusBlinker != null)
                        statusBlinker.start();
                }
            }

            // If the service has no playlist or an empty one, it is given ours. If it holds the
            // same playlist, the activity takes over the service's object so both share one
            // current index and state. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                } else if (playlist.isSameAs(servicePlaylist)) {
                    // From here on, changes to `playlist` change the service's own object. The
                    // adapter gets the same object so its rows follow the service.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(servicePlaylist);
                }

                // If we are playing a different track from an autoplay intent, play this track now.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Update shuffle and repeat indicators...
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared. `audioService` keeps its reference until onDestroy sets
        // it to null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Each tick of the blinker flips the current-time label's visibility. With statusBlinkVisible
     * starting false, the first tick hides the label and the second shows it. The Paused state
     * starts it and showCurrentTime stops it.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((statusBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Runnable progressUpdater = new Runnable() {
        // Each run sets the seek bar and label from the service's position and, while the service
        // reports playing, posts itself again 1000 ms later. A null service or seek bar ends the
        // chain. A position of -1 shows "0:00".
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                final int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
            } else {
                return;
            }

            // If the current track is still playing, update the progress bar...
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text as title, then the non-empty artist, album and year in brackets
     * separated by commas, then the URL if it is shareable. Title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". With no title, the URL alone is used. The result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {

        String itemDescription = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);
                itemDescription = itemTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription = itemTitle + " (";
                    if (hasArtist) {
                        itemDescription += itemArtist;
                        if (hasAlbum)
                            itemDescription += ", " + itemAlbum;
                        if (hasYear)
                            itemDescription += ", " + itemYear;
                    } else if (hasAlbum) {
                        itemDescription += itemAlbum;
                        if (hasYear)
                            itemDescription += ", " + itemYear;
                    } else if (hasYear) {
                        itemDescription += itemYear;
                    }
                    itemDescription += ")";
                }
                if (item.hasShareableUrl()) {
                    if (itemDescription.length() > 0)
                        itemDescription += " ";
                    itemDescription += item.url;
                }
            } else {
                String itemPath = item.url;
                if (itemPath != null && itemPath.length() > 0)
                    itemDescription = item.url;
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * `type` picks the sound (1 ringtone, 2 notification, 3 alarm) and `position` is the list
     * index. `permissionRequestCode` keeps the type and `pendingTrackIndex` keeps the
     * position until the permission result arrives. The type doubles as the request code.
     */
    private void requestRingtonePermission(int type, int position) {
        // The type is both the request code and the sound choice, so onRequestPermissionsResult
        // cases 1 to 3 match types 1 to 3. Type and position are stored before any prompt, because
        // the result callbacks read them back.
        String permissionContext = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        permissionRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, permissionContext) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains first.
            // OK requests storage access with the stored code. Cancel, any other button or
            // dismissing the dialog clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionContext)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio546557.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            // With storage access already granted, the sound is set immediately. Each type maps to
            // its RingtoneManager constant, and a type outside 1 to 3 does nothing. The pending
            // values are cleared either way.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending status...
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is passed in
     * milliseconds, and the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {

        Intent playlistIntent = new Intent("com.dj.walker.hits.Audio546557.PlaylistManager.action.LOAD", null, this, Audio546557_PlaylistManager.class);
        playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", "Audio546557_playlist.json");
        playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Clears the task fields right away, then posts the view work to the main thread so a
     * background listener can call it. The posted code removes progress dialog 3, fills the info
     * fields, blanks artist, album and year, and shows dialog 2, whose onPrepareDialog pushes the
     * fields into its views.
     */
    void showTrackInfo(final AudioItem item, final MetadataResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // Stream statistics are built only for a non-null result that is not the
                    // MetadataResult.empty() instance, compared by reference. A result with an
                    // empty stream title keeps the plain item title.
                    if (info != null && info != MetadataResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With a stream title, the title becomes the item title, a blank line, then
                        // the stream title, joined with the platform line separator.
                        trackInfoTitle = info.getTitle().length() > 0 ? item.title + sep + sep + info.getTitle() : item.title;

                        // The stream lines are joined by line separators in this order: online
                        // status, current and unique listeners, peak, maximum, bitrate.
                        String status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status;
                        shoutcast = shoutcast  +  sep  +  getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast = shoutcast  +  sep  +  getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast = shoutcast  +  sep  +  getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast = shoutcast  +  sep  +  getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasStatusChanged(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and uses the active tint. Every other mode resets the
     * shuffle icon and uses the inactive tint. Nothing happens if the controls were not inflated.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton == null)
            return;

        int tint;
        switch (mode) {
        case SEQUENTIAL:
            indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            tint = inactiveTint;
            break;

        case SHUFFLE:
            tint = activeTint;
            break;

        default:
            indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            tint = inactiveTint;
            break;
        }
        indicatorButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Our playlist is reshuffled on every switch to SHUFFLE. The service's playlist is reshuffled
     * only if its order differs from ours, so when both fields point to one object, as after
     * onServiceConnected adopts it, that object is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Save the shuffle mode to the audio service's playlist as well as our own.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator(newMode);

        // commit writes the mode synchronously, so a getShuffleMode right after this sees the new
        // value. An empty or null message shows no toast, which is how the options menu switches
        // mode silently.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK gets the repeat-one icon, and OFF and ALL_TRACKS get the plain repeat icon. OFF
     * and any other value use the inactive tint, and the two repeat modes use the active tint,
     * applied last with SRC_IN.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorButton == null)
            return;

        int tint;
        switch (mode) {
        case OFF:
            indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            tint = inactiveTint;
            break;

        case ONE_TRACK:
            indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            tint = activeTint;
            break;

        case ALL_TRACKS:
            indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicatorButton.setColorFilter(ThemeUtils.resolveThemeAttr(this, R.attr.colorPrimary));
            tint = activeTint;
            break;

        default:
            indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            tint = inactiveTint;
            break;
        }
        indicatorButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is told first so playback follows the new mode at once. The mode is then copied
     * to our playlist, shown on the indicator and stored in the player preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons report to the same click handler, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. The cancel handler covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * The pause button shows only when the caller says a track is playing and the service holds
     * this playlist. In every other case the play button shows, so exactly one of the two is
     * visible once both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean bServiceIsPlayingOurPlaylist = isPlaying && isPlaylistPlaying();

        // Only display the pause button if the track is playing.  Otherwise, display the play button...
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (bServiceIsPlayingOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (bServiceIsPlayingOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null path and true for any other path that differs from lastBadHtml.
     * onPrepareDialog uses it to decide whether to fetch live stream info.
     */
    private boolean hasStatusChanged(String path) {
        return (path != null  &&  !path.equals(lastBadHtml));
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult picks up the stored type and position there. Any other answer or a cancel
     * clears them.
     */
    private void requestWriteSettingsPermission(final int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dj.walker.hits"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the service playlist in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist differs from the `playlist` field, which callers have already
        // set to newPlaylist, and is not the same playlist, the method returns without handing
        // anything over. Otherwise the service's current item is found in the new playlist by
        // item, then by URL. For example, item X at service index 3 and new index 5 makes 5
        // current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied only when the service already had a playlist. In
                // every case that is not returned early, the service ends up with the new
                // playlist, starting at position 0.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created with empty text once, and after
     * that only its text changes before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 takes the active tint from the toolbar theme's control colour. If the theme
     * attribute does not resolve, the previous activeTint stays. The inactive tint is derived from
     * the active one when the theme resolves and is equal to it otherwise.
     */
    private void applyThemeColors(int color) {

        // If the color is -1, the active color is built from the toolbar theme.
        if (color == -1) {
            int idx = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (idx != 0) {
                activeTint = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, idx));
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;

        // Build the inactive tint from the toolbar theme
        int idx = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (idx != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, idx), activeTint);
        }

        // Apply the active tint color to the active indicators
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        // Apply the inactive tint color to the mode indicators
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }

    /**
     * Checks run in order: external storage mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and a ringtone needs a phone radio. The first failure
     * shows a toast and stops. On success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the playlist and item...
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony()  &&  type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dj.walker.hits.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dj.walker.hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dj.walker.hits.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks the view up lazily and does nothing while the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    // Plays the specified track
    private void playTrack(int track) {

        // The current index is set before the item lookup, so an index the adapter cannot resolve
        // still moves the playlist's current index even though the method then returns.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(track) : null;
        if (item == null)
            return;

        if (audioService != null) {
            // The service gets our playlist with a start position of 0 and resume turned off. The
            // track index goes in the intent, and the service's own play action and class are used
            // so the service handles it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // Prepare the player to start playing at the specified track index
            Context context = this;
            Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
            intent.putExtra("com.dj.walker.hits.extra.TRACK_INDEX", track);

            startService(intent);
            // The cached title view is dropped so the next title update finds the view again. A
            // service that is not yet bound is bound with the same intent. Otherwise the controls
            // are redrawn now.
            trackTitleView = null;

            // If the service is unbound, then bind it...
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);

            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks the current-time view up lazily. The blinker and showCurrentTime use the same field,
     * so it must be filled before they can act.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event". The analytics-style calls in this class discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        default:
            break;
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is updated before the view lookup, so the saved state and placeholder checks see
     * the new text even when the view does not exist yet.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Puts an empty automatic playlist carrying the current modes into the manager as its current
     * playlist, then sends the resource array ids so the manager can fill it. The manager is asked
     * to save after expanding. The spinner shows until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.dj.walker.hits.Audio546557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546557_PlaylistManager.class);

        // Build a new automatic playlist and store it in the manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio546557/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.sourceClassName = getClass().getName();
        Audio546557_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546557_track_files);
        expandIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546557_track_titles);
        expandIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546557_track_descriptions);
        expandIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546557_track_types);
        expandIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", "Audio546557_playlist.json");
        expandIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * On first use an adapter is created with this activity as the three listeners. Later calls
     * only swap its playlist. The saved scroll position is restored each time.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546557));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // If we have a pending track index, we should start playing it...
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean bServiceIsPlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !bServiceIsPlayingOurPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;

            } else if (pendingAutoPlay) {
                boolean bServiceIsPlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !bServiceIsPlayingOurPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The player preferences file holds the shuffle and repeat modes. The list position lives
     * apart from it in the activity's own getPreferences file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.dj.walker.hits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Since getSavedRepeatMode gives OFF when the key is missing, the
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode newMode = getSavedRepeatMode();
        if (newMode == null) {
            if (playlist != null)
                newMode = playlist.repeatMode;
            else if (audioService != null)
                newMode = audioService.getRepeatMode();
            else
                newMode = Playlist.RepeatMode.OFF;
        }
        return newMode;
    }

    /**
     * Same order as getRepeatMode: saved preference first, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode newMode = getSavedShuffleMode();
        if (newMode == null) {
            if (playlist != null)
                newMode = playlist.shuffleMode;
            else if (audioService != null)
                newMode = audioService.getShuffleMode();
            else
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return newMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string is not the name of a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode newMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string is not the name of a ShuffleMode constant.
            newMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return newMode;
    }

    /**
     * Scrolls to the index saveListPosition stored, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedListIndex);
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, as with an empty list, is stored as 0. With
     * a playlist, its player state name and current index are written too. commit writes
     * synchronously while the activity pauses.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds this same playlist, whatever the player state, so a stopped
     * service on our playlist still counts.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no write-settings permission is needed, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean bIsSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bIsSet = Settings.System.canWrite(this);
        }
        return bIsSet;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null)
            return true;

        int phoneType = telephony.getPhoneType();
        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the options menu exists, the request is only recorded in progressRunning and
     * onCreateOptionsMenu calls back here. Once the item exists, a ProgressBar replaces its icon
     * and the flag clears.
     */
    private void showRefreshAction() {
        if (refreshMenuItem == null) {
            progressRunning = true;
            return;
        }

        MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        progressRunning = false;
    }

    /**
     * Restores the refresh icon by removing the action view, and also cancels a spinner that was
     * still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressRunning = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop drops it. If the service is not on
     * this playlist, the controls are reset to disabled, 0:00 and the no-track title, the rows are
     * redrawn, and the method returns before installing the seek listener.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // If our playlist is playing, then show the current position, otherwise
        // disable the seekbar and reset the position to 0...
        if (audioService != null && isPlaylistPlaying()) {
            seekBar.setEnabled(true);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            showCurrentTime();

            // Notify the list view that the playback state has changed...
            RecyclerView.Adapter listView = recyclerView.getAdapter();
            if (listView != null) {
                listView.notifyDataSetChanged();
            }
            return;
        }

        // For a loaded track, the seek maximum is the duration. The title is filled from the
        // service only when it is missing or still shows the placeholder, so a title already set
        // from broadcasts is kept.
        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());

            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            final int currentTime = audioService.getCurrentPosition();
            int position;
            String time;
            // A position or duration of -1 shows as "0:00". A playing track starts the one-second
            // progressUpdater chain.
            if (currentTime != -1) {
                position = currentTime;
                time = TimeFormatter.format(position);
            } else {
                position = 0;
                time = "0:00";
            }
            seekBar.setProgress(position);
            setCurrentTimeText(time);

            final int totalDuration = audioService.getDuration();
            setTotalTimeText((totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00");

            // If the current track is still playing, update the progress bar...
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Add event handler for seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // If this is from the user dragging the slider, update the current time...
                if (fromUser && (audioService != null)) {
                    if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Update play/pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        // The manager reads its static current playlist, so setCurrentPlaylist must run before the
        // SAVE intent is started.
        Intent playlistIntent = new Intent("com.dj.walker.hits.Audio546557.PlaylistManager.action.SAVE", null, this, Audio546557_PlaylistManager.class);
        playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", "Audio546557_playlist.json");
        Audio546557_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    // Stops the blinking and leaves the current time visible
    private void showCurrentTime() {
        // Stops the blink and makes the label visible, but only once currentTimeView has been
        // looked up. Before that the blinker is left as it is.
        if (statusBlinker != null  &&  currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity Event Handlers
    @Override
    public void onPlaylistItemSelected(int index) {
        // If the selection was out of bounds, just return...
        if (index < 0)
            return;

        // Tell the service to play the selected track...
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreatePlaylistContextMenu(ContextMenu menu, int index) {

        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id encodes the row index. Share on row 7, for example, is group 4 with id
        // 7, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (showRingtoneOption && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationOption)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmOption)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareOption)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546557_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the parent screen can be reached, passing
        // "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one requestWriteSettingsPermission uses. If writing settings is now
        // allowed and a type and position are both pending, the storage permission step runs next.
        // Otherwise the pending values are cleared.
        if (requestCode == 50) {

            // If we now have write settings permission, process any pending request;
            // otherwise clear the pending request.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(permissionRequestCode, pendingTrackIndex);

            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Call the default parent handler.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        final int viewId = v.getId();
        Context context;

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play gives the service our playlist at position 0 and starts at the playlist's
                // current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                context = this;
                Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
                intent.putExtra("com.dj.walker.hits.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dj.walker.hits.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                context = this;
                startService(new Intent(audioService.getPauseAction(), null, context, audioService.getClass()));
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                context = this;
                startService(new Intent(audioService.getStopAction(), null, context, audioService.getClass()));
            }

        } else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                context = this;
                startService(new Intent(audioService.getPreviousAction(), null, context, audioService.getClass()));

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                context = this;
                startService(new Intent(audioService.getNextAction(), null, context, audioService.getClass()));

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then ONE_TRACK,
            // then ALL_TRACKS, then OFF. Each change shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the row index and the group id the action. An id of -1, and any
        // group not listed below, is left to the superclass. Every listed group returns true.
        if (item.getItemId() != -1) {
            final int position = item.getItemId();
            final int groupID = item.getGroupId();
            Intent shareIntent = null;
            int errorResID;

            switch (groupID) {
            // Remembers the item and shows progress dialog 3, and onPrepareDialog starts the
            // metadata fetch for it.
            case 6:     // track info
                if (playlist == null)
                    break;

                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem == null) {
                    break;
                }

                pendingTrackInfoItem = selectedItem;
                showDialog(3);
                break;

            case 1:     // set as ringtone
                // The sound entries first check the write-settings permission. If it is missing,
                // the settings screen runs first and onActivityResult continues. If it is present,
                // the flow goes straight to the storage permission.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:     // set as notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:     // set as alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:     // share
                // Shares the item description as plain text through a chooser-less ACTION_SEND. If
                // the description is empty, the listening text with the app name is used. A
                // missing playlist or item shows an error toast and nothing is sent.
                if (showShareOption) {
                    String description;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(position);
                        if (sharedItem != null) {
                            description = describeItem(sharedItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                        } else {
                            errorResID = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorResID, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        errorResID = R.string.error_no_playlist;
                        Toast.makeText(this, errorResID, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Download then play, for remote items that are not live streams. A play intent for
            // the audio service is wrapped in a PendingIntent and passed to the cache service,
            // which can fire it when the download finishes.
            case 11:    // download and play
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isRemote() && !item1.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.nextCode.
                        // The system matches PendingIntents by request code and intent, so
                        // distinct codes keep the two intents apart.
                        final int pendingPlayTrackIntentReqId = RequestCodes.nextCode();
                        Playlist itemPlaylist = playlist;
                        String itemPlaylistTitle = item1.title;

                        // Get an intent to request the given audio item be played via the audio service.
                        Intent playTrackIntent = new Intent("com.dj.walker.hits.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.dj.walker.hits.extra.TRACK_INDEX", position);
                        playTrackIntent.putExtra("com.dj.walker.hits.extra.PLAYER_TYPE", 0);

                        if (itemPlaylist != null)
                            playTrackIntent.putExtra("com.dj.walker.hits.extra.PLAYLIST_ID", itemPlaylist.playlistId);
                        playTrackIntent.putExtra("com.dj.walker.hits.extra.PLAYLIST_MANAGER_PREFIX", Audio546557_PlaylistManager.getActionPrefix());
                        if (itemPlaylistTitle != null && !itemPlaylistTitle.isEmpty())
                            playTrackIntent.putExtra("com.dj.walker.hits.extra.TITLE", itemPlaylistTitle);

                        // Get an intent to request the playlist be loaded...
                        Intent loadPlaylistIntent = Audio546557_PlaylistManager.createLoadIntent(this, "Audio546557_playlist.json");
                        // The play intent also carries a PendingIntent for loading the saved
                        // playlist file, along with the playlist id, manager prefix and title.
                        playTrackIntent.putExtra("com.dj.walker.hits.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextCode(), loadPlaylistIntent, 0));

                        // Send the play track intent to the audio cache service so that
                        // it can be processed upon completion of the download task.
                        PendingIntent pendingPlayTrackIntent = PendingIntent.getService(this, pendingPlayTrackIntentReqId, playTrackIntent, 0);
                        // With the cache service bound, download is called on it directly.
                        // Otherwise the request goes as a DOWNLOAD intent with the autoplay flag
                        // and the same PendingIntent.
                        if (pendingPlayTrackIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.url, false, true, pendingPlayTrackIntent);

                            } else {
                                Intent intent = new Intent("com.dj.walker.hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dj.walker.hits.extra.FROM_URI", item1.url);
                                intent.putExtra("com.dj.walker.hits.extra.AUTOPLAY", true);
                                intent.putExtra("com.dj.walker.hits.extra.AUTOPLAY_INTENT", pendingPlayTrackIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // A plain download of a remote item that is not a live stream, sent directly or by
            // intent depending on whether the cache service is bound.
            case 12:    // download
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isRemote() && !item1.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.url);

                        } else {
                            Intent intent = new Intent("com.dj.walker.hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dj.walker.hits.extra.FROM_URI", item1.url);
                            intent.putExtra("com.dj.walker.hits.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service. There is no intent fallback.
            case 13:    // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.url);
                    }
                }
                break;

            case 14:    // play track
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current index. Tapping another row does nothing.
            case 16:    // pause
                // If the specified selection is the current track, then pause the playback...
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:    // stop
                // If the specified selection is the current track, then stop the playback...
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // On the current track of the playing playlist, the player seeks to 0 and, with a
            // bound cache service, the stored progress resets too. For any other row only the
            // stored progress resets, which needs the cache service. Rows redraw when something
            // was reset.
            case 18:    // rewind to start
                if (audioService != null && playlist != null) {
                    boolean bPlayFromHead = false;

                    // If this item is the current item, set the audio track position to zero. Otherwise just update the cache position.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getCacheKey(position), 0);
                        bPlayFromHead = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getCacheKey(position), 0);
                        bPlayFromHead = true;
                    }
                    if (bPlayFromHead) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the item's cached file directly, or through a DELETE intent when the cache
            // service is not bound.
            case 19:    // delete from cache
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item1.url);

                        } else {
                            Intent intent = new Intent("com.dj.walker.hits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dj.walker.hits.extra.FROM_URI", item1.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved state, starts or reuses the playlist, then
     * loads the banner, records rotation and applies colours. Binding and receiver registration
     * wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        int titleId = R.string.Audio546557_activity_title;
        setToolbarTitle(titleId);

        // Inflate the player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout
            // instead of taking a new one.
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden so no empty control area is left.
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control button that exists reports to onClick. Controls missing from the layout
        // are skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imgBtn = (ImageButton)findViewById(R.id.prev);
        if (imgBtn != null)
            imgBtn.setOnClickListener(this);
        imgBtn = (ImageButton)findViewById(R.id.next);
        if (imgBtn != null)
            imgBtn.setOnClickListener(this);
        imgBtn = (ImageButton)findViewById(R.id.stop);
        if (imgBtn != null)
            imgBtn.setOnClickListener(this);

        imgBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgBtn != null)
            imgBtn.setOnClickListener(this);
        imgBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imgBtn != null)
            imgBtn.setOnClickListener(this);

        // The layout must contain the recycler view, since its methods are called without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
            appId = AppInfo.getAppId(this);

        // Set when dialog 2 was showing or a metadata fetch was in progress before recreation.
        // Either case changes the file age passed to loadPlaylist below.
        boolean bRestoringTrackInfo;
        if (savedInstanceState != null) {
            bRestoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = bRestoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                bRestoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back so the placeholder checks and the title view match what
            // was on screen.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            bRestoringTrackInfo = false;
        }

        // A track to play may be passed in the launching intent.
        Intent notifyIntent = getIntent();
        // A missing extra gives -1, which means no autoplay.
        if (notifyIntent != null) {
            autoPlayTrackIndex = notifyIntent.getIntExtra("AutoPlayTrack", -1);
            notifyIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Unless the playlist is already loading, either load the saved playlist (if it is
        // expandable) or build a new automatic playlist from the track list.
        if (!Audio546557_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded from its saved file, with a one-day maximum age
            // normally and 0 while track info is being restored. A plain playlist is built here
            // straight from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio546557_track_types, R.array.Audio546557_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long fileCacheMaxAge;
                if (!showingTrackInfo && !bRestoringTrackInfo) {
                    fileCacheMaxAge = DateUtils.DAY_IN_MILLIS;  // get a new file every 24 hours
                } else {
                    fileCacheMaxAge = 0L;
                }
                loadPlaylist(fileCacheMaxAge);

            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio546557/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio546557_track_files, R.array.Audio546557_track_titles, R.array.Audio546557_track_descriptions, R.array.Audio546557_track_types);
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.sourceClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load already in progress, as after recreation, is not started again. Its result
            // reaches the receiver registered in onStart. The expandable flag is recomputed only
            // when no saved state supplied it.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio546557_track_types, R.array.Audio546557_track_files);

            if (Audio546557_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys control the audio track volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad view.
        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored only when the window manager returns a display.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set the color scheme
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dlg = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dlg = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareActionOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // Refresh saves the list position so the rebuilt list can return to it, then re-expands
        // the playlist from resources.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        // The shuffle choices change the mode silently and leave handled false, so the superclass
        // also sees them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // Stop goes to the service's stop action, whichever playlist it is playing.
        case R.id.stop:
            if (audioService != null) {
                Context context = this;
                Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
                context.startService(intent);
            }
            handled = true;
            break;

        case R.id.share:
            String shareText = "";
            // While the service has a track loaded, its now-playing text and shareable URL are
            // shared, even if it is playing another playlist. Otherwise the current item of this
            // playlist is described, and empty text falls back to the app name.
            if (audioService != null && audioService.isTrackLoaded()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUrl()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }

            // If there is nothing to share yet, share the default listening text
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        // Only a toast is shown for this item.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the index of the first visible item in the list view...
        saveListPosition();

        // Pausing clears the retain flag, and saveListPosition runs first so the stored position
        // matches the list at that moment.
        retainingInstance = false;
    }

    /**
     * Forgets the finished fetch, so a later save does not restart it, and blanks the `trackInfo`
     * fields, so none keeps a value from an earlier track.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Sets the saved scroll offset back to 0, so the next updateTrackInfoViews scrolls the
     * description to the top.
     */
    void prepareTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Pushes the `trackInfo` fields into the track info view when it exists, as dialog 2 shows
     * them.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView textView;
            TextView titleText;
            View artistHeading;
            View artistLine;
            View albumHeading;
            View albumLine;
            View yearHeading;
            View yearLine;
            View shoutcastHeading;
            View shoutcastLine;
            View descriptionHeading;
            View descriptionLine;
            TextView descriptionText;

            // An empty or null title shows the track_has_no_title string.
            titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

            artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section shows or hides its heading, divider and text together, so an empty
            // field leaves no stray heading. Missing views are skipped.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            albumHeading = trackInfoView.findViewById(R.id.album_heading);
            albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            // Album follows the same rule. showTrackInfo blanks it, so it shows only when restored
            // state carries a value.
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            yearHeading = trackInfoView.findViewById(R.id.year_heading);
            yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // The stream section shows the online status and listener and bitrate lines that
            // showTrackInfo joins for live streams.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = trackInfoView.findViewById(R.id.description_line);
            descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the text has been laid out. Run at
                    // once, it would be clamped to the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        // For dialog 2 the fields are pushed into the views only while the dialog is meant to
        // show.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                updateTrackInfoViews();
            }

        } else if (id == 3) {
            // For dialog 3 the pending item decides the fetch. With no pending item, the removal
            // is posted so it runs after the dialog framework finishes preparing and showing.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask only when hasStatusChanged passes.
                // Otherwise dialog 2 opens at once with the empty metadata result.
                if (item.trackType.isLiveStream()) {
                    if (hasStatusChanged(item.url)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio546557_StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.url);
                        return;
                    }
                    showTrackInfo(item, MetadataResult.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoCallback listener = new Audio546557_TrackInfoListener(this, item);
                // Asset files are opened by descriptor. Other items are read by FileInfoTask from
                // their URL.
                if (item.isAssetFile()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        // A non-empty playlist folder is prepended, so folder "audio" and URL
                        // "a.mp3" open "audio/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                        task.execute(assetFileDescriptor);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened, the task is dropped and a runnable
                        // posted on the main thread shows basic info for the item.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio546557_BasicTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    FileInfoTask task = new FileInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.url);
                }

            } else if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestRingtonePermission, applied to
        // pendingTrackIndex when access was granted. The pending values are cleared after every
        // result, including codes passed to the superclass.
        switch (requestCode) {
        // If request is cancelled, the result arrays are empty.
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand or reload an expandable playlist depending on the manager status
        if (playlistExpandable) {
            // With an expandable playlist, the banner is refreshed and the manager status decides
            // the next step: EXPANDED re-expands, SAVED reloads a file up to one day old, and any
            // other status does nothing.
            AdHelper.refresh();
            PlaylistStatus status = Audio546557_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // 24 hours max file age
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saves whether a spinner request is waiting for the menu, so it reappears after
        // recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restore our player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // If we are not bound yet to the audio service, then bind it...
        if (!serviceBound && !bindRequested) {
            // Binding uses the START action with player type 0. bindRequested is set before the
            // call so a later onStart does not bind again before the connection arrives.
            bindRequested = true;
            Context context = this;
            Intent intent = new Intent("com.dj.walker.hits.audio.action.START", null, context, AudioService.class).putExtra("com.dj.walker.hits.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Ensure the broadcast receivers are registered...
        if (audioServiceReceiver == null) {
            // The audio service receiver listens for the five playback actions, the ringtone
            // receiver for the result and error actions, and the manager receiver for the five
            // playlist actions.
            IntentFilter filter = new IntentFilter("com.dj.walker.hits.broadcast.STATE_CHANGED");
            filter.addAction("com.dj.walker.hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dj.walker.hits.broadcast.POSITION_CHANGED");
            filter.addAction("com.dj.walker.hits.broadcast.TRACK_CHANGED");
            filter.addAction("com.dj.walker.hits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dj.walker.hits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dj.walker.hits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register the receiver for the playlist manager...
        if (playlistManagerReceiver == null) {
            // Registered from onStart, so a load started in onCreate delivers its result once the
            // activity is visible.
            IntentFilter filter = new IntentFilter("com.dj.walker.hits.Audio546557.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dj.walker.hits.Audio546557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dj.walker.hits.Audio546557.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dj.walker.hits.Audio546557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dj.walker.hits.Audio546557.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Initialize the player controls
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on the way out unless a save is already running.
        if (playlistExpandable && !Audio546557_PlaylistManager.isSaving(this))
            savePlaylist();

        // The cache sync task is cancelled, and its loop stops at the next item.
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after restart, and any spinner is cleared with the
        // menu's action view.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {

        // Save the color and apply it to the player controls background
        if (color != -1) {
            // A colour of -1 leaves the controls background unchanged. The tint goes to
            // applyThemeColors, where -1 means derive the tint from the toolbar theme.
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Set the view layout...
        setContentView(R.layout.audio_main);
    }
}
