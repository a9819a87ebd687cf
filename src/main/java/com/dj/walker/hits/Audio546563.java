/*
 * Shows one audio playlist with play, pause, seek, shuffle and repeat controls that drive a bound
 * AudioService. onCreate builds the playlist from resource arrays or, when it is expandable, asks
 * Audio546563_PlaylistManager to load or expand it; PlaylistManagerReceiver then installs the
 * result through syncServicePlaylist and refreshList. onStart binds the player and registers three
 * local receivers, and onStop undoes both and saves. AudioServiceReceiver follows player events
 * only while isPlayingThisPlaylist holds. Shuffle and repeat modes persist through getPlayerPrefs,
 * and track details pass from context menu group 6 through dialog 3, an info task and
 * displayTrackInfo into dialog 2.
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
 * Acts as its own click listener for the control buttons, and as both the selection listener and
 * the context menu listener that refreshList hands to PlaylistAdapter. Taps on rows arrive in
 * onPlaylistItemSelected, and long presses arrive in onCreatePlaylistContextMenu and then
 * onContextItemSelected.
 */
public class Audio546563 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    /**
     * -1 means not yet known. onCreate fills it from AppInfo.getAppId only while it is still -1,
     * and both share actions use it to name the app when no track text is available.
     */
    int appId = -1;
    /**
     * Last toolbar swatch color other than -1; onToolbarSwatchReady applies it as the controls'
     * background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitleText, kept even when the title view is missing. It is saved and
     * restored as "StatusText", and it is compared with the no_track string to decide whether
     * newer text may replace it.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex, records a sound request that waits on a permission. The
     * codes are the context menu groups 1, 2 and 3 (ringtone, notification, alarm). -1 in either
     * field means nothing is pending, and each outcome path sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set by playbackConnection from the service's binder and cleared in onDestroy; almost every
     * player action checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection arrives, while bindRequested turns true as soon
     * as bindService is called. onStart binds only when both are false, which prevents a second
     * bind while the first is still pending, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the entries in onCreatePlaylistContextMenu and the matching cases of
     * onContextItemSelected. With these initial values the ringtone, notification and alarm
     * entries are not added, while share is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and shown as an action, or
     * removed from the menu.
     */
    private boolean shareInOptions = true;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, changing only its text for each new
     * message.
     */
    private Toast toast = null;
    // Translucent white until the toolbar colors are known
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it
     * when the field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache service state from cacheConnection. When cacheService is null, the download and delete
     * actions fall back to starting AudioCacheService with an intent. Cancelling a download, and
     * resetting the progress of a track that is not playing, then do nothing.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheBinding;
    /**
     * Phase of the blinking current-time label, flipped on each run of the blinker's runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. displayTrackInfo
     * and onPrepareDialog use it to change dialogs on a later turn of the message loop rather than
     * inside the current call.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
     * playbackConnection or by refreshList, whichever first finds both a playlist and a service,
     * and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Fetched in onCreate. onStart and onStop use it without a null check, so it must be set
     * before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; the task's loop checks isCancelled, so cancelling ends it
     * early.
     */
    private AudioCacheSyncTask cacheSyncTask;
    /**
     * View inflated for dialog 2 in onCreateDialog. updateTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll position. It stays null until dialog 2 is first
     * created.
     */
    private View trackInfoView;
    /**
     * Reconciles the activity with the player when the bind completes. It refreshes the controls,
     * restarts the blinker for a paused track of this playlist, and shares a playlist between both
     * sides. It then starts any play request that was waiting for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be a LocalBinder from this app's service. get() may still
            // yield null; updateControls and the checks below then treat the service as absent.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState state = audioService.getPlayerState();

                // A paused track of this playlist makes the current time blink, as
                // AudioServiceReceiver does on a Paused broadcast.
                if (state == AudioService.PlayerState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                // An empty service gets this playlist with start position 0 and resume off. When
                // isSameAs reports the service already holds this playlist, the activity adopts
                // the service's instance and gives it to the adapter, so index and order changes
                // made on either side show on both. A different playlist in the service is left
                // alone.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    boolean sameAs = playlist.isSameAs(p);

                    if (sameAs) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // An explicit AutoPlayTrack wins over refreshOnStart, and both are cleared so the
                // play happens only once. Example: AutoPlayTrack 4 with refreshOnStart true plays
                // track 4, not track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshOnStart = false;
                } else if (refreshOnStart) {
                    playTrack(0);
                    refreshOnStart = false;
                }
            }

            // Indicators are refreshed last because getShuffleMode and getRepeatMode may fall back
            // to the playlist that was just adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared "audio_cache.dat" store is selected before mergeAndDeleteCache is called
            // with this activity's own cache file name.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio546563_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. showCurrentTime stops
     * the blinker and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Looked up in onCreate and used without a null check there and in playTrack, onClick and
     * updateControls, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Present only while needRefreshAction keeps the refresh item in the options menu;
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    /**
     * Set for expandable playlists, and saved as "NeedRefreshAction". onCreateOptionsMenu keeps
     * the refresh item only when it is true.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. displayTrackInfo sets it before showDialog(2),
     * and the dialog's OK and cancel handlers clear it. onPrepareDialog refuses to fill dialog 2
     * while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After playbackConnection or syncServicePlaylist it can be the very
     * object the service holds.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Scroll offset and text of dialog 2. showTrackInfo fills the text fields and
     * updateTrackInfoViews shows each non-empty one. All of them survive recreation through
     * onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved as "GettingTrackInfo"; a restored value makes onCreate treat track info as being
     * restored.
     */
    AudioItem pendingTrackItem; // set while track info is being fetched
    /**
     * Fetch started by onPrepareDialog for dialog 3. It is cancelled by that dialog's cancel
     * handler and by onDestroy, and cleared by displayTrackInfo.
     */
    InfoTask infoTask;
    /**
     * Compared with a track url by isNewHtml, and a live stream whose url equals it skips the
     * metadata fetch. volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Decided in onCreate by Playlist.isExpandable from the track type and file arrays. When true,
     * the playlist goes through Audio546563_PlaylistManager: it is loaded or expanded on start,
     * reloaded or expanded in onRestart, and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available. onCreate
     * sets it false, and it is cleared after use.
     */
    private boolean refreshOnStart;
    private boolean retainedInstance;
    /**
     * Re-posts itself every 1000 ms while the service reports playing, so the seek bar and time
     * label follow playback. Once playback stops, it stops re-posting. A position of -1 shows as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }


                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then whichever of location, state and country
     * exist in parentheses joined by ", ", then a space and the url when hasShareableUrl holds.
     * Without a title only the url is used, and a null item gives an empty name. Example: title
     * "Radio", no location, state "Ohio" and country "USA" give "Radio (Ohio, USA)" inside the
     * listening_to text.
     */
    private String buildListeningText(AudioItem audioItem) {
        String name = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                name = title;

                String location = audioItem.location;
                String state = audioItem.state;
                String country = audioItem.country;
                boolean hasLocation = location != null && location.length() > 0;
                boolean hasState = state != null && state.length() > 0;
                boolean hasCountry = country != null && country.length() > 0;

                if (hasLocation || hasState || hasCountry) {
                    name += " (";

                    if (hasLocation) {
                        name += location;

                        if (hasState) {
                            name += ", " + state;
                        }

                        if (hasCountry) {
                            name += ", " + country;
                        }
                    } else if (hasState) {
                        name += state;

                        if (hasCountry) {
                            name += ", " + country;
                        }
                    } else if (hasCountry) {
                        name += country;
                    }

                    name += ")";
                }

                if (audioItem.hasShareableUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += audioItem.url;
                }
            } else {
                String fileName = audioItem.url;

                if (fileName != null && fileName.length() > 0) {
                    name = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Records the request first, so the dialog handlers and onRequestPermissionsResult can find
     * it. When storage permission is already granted, it applies the sound at once and clears the
     * record. Otherwise it shows a rationale dialog or requests the permission directly, using
     * type as the request code so that onRequestPermissionsResult's cases 1 to 3 match.
     */
    private void setSoundWithPermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener filesClickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored code. Cancel, and the cancel
                        // listener below, drop the pending request so that a later result cannot
                        // act on it.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:    // Yes
                                ActivityCompat.requestPermissions(Audio546563.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:    // No
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener filesCancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        filesClickHandler, filesCancelHandler);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Translates the menu codes to RingtoneManager types. They differ: code 3 becomes
            // TYPE_ALARM, whose value is 4, so the codes cannot be passed through unchanged.
            switch (type) {
                case 0x01:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 0x02:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 0x03:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAge is in milliseconds. onCreate passes 0 while
     * track info is being restored.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // Sends LOAD for "Audio546563_playlist.json" with the given maximum age to the playlist
        // manager service. PlaylistManagerReceiver handles PLAYLIST_LOADED by installing the
        // playlist, and PLAYLIST_NOT_LOADED by expanding it from resources. With the day limit
        // used on start, maxAge is 86,400,000.
        Intent load = new Intent("com.dj.walker.hits.Audio546563.PlaylistManager.action.LOAD", null, this,
                Audio546563_PlaylistManager.class);

        load.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", "Audio546563_playlist.json");
        load.putExtra("com.dj.walker.hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Fills the dialog 2 fields for an item. With real metadata, the title gains two line
     * separators followed by the stream title. The stream text then lists online status, current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always blanked, so dialog 2 hides those rows.
     */
    private void showTrackInfo(final AudioItem item, final MetadataResult metadata) {
        // Compared by reference with MetadataResult.empty(), which displayTrackInfo receives for a
        // stream whose url matched lastBadHtml.
        if (metadata != null && metadata != MetadataResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String metaTitle = "";

            if (metadata.getTitle().length() > 0) {
                metaTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle();
            } else {
                metaTitle = item.title;
            }

            trackInfoTitle = metaTitle;
            // A status of 0 reads as offline, and any other value as online.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a track info request. It clears infoTask and pendingTrackItem at once. Then, on the
     * handler, it removes progress dialog 3, fills the fields, resets the scroll and shows dialog
     * 2. showingTrackInfo must be set before showDialog(2), because onPrepareDialog leaves dialog
     * 2 unfilled while it is false.
     */
    void displayTrackInfo(final AudioItem item, final MetadataResult metadata) {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode restore the plain shuffle icon with the inactive tint. SHUFFLE
     * keeps whatever icon is set and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, refreshes the
     * indicator, persists the mode name under "PLAYLIST_MODE", and shows the message if it is
     * non-empty. Turning shuffle on shuffles the local list. The service list is shuffled too only
     * when there is no local playlist or hasSameOrder reports an order different from the local
     * one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist.ShuffleMode shuffleMode = mode;
        Playlist aPlaylist = playlist;

        if (aPlaylist != null) {
            aPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                aPlaylist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon in the active tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveThemeAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator, stores
     * the mode name under "REPEAT_MODE", and shows the message when it is non-empty. Menu callers
     * pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument.
     * cancelListener covers dismissal by back or an outside touch, so each caller's listeners must
     * clear any pending state themselves.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service plays and
     * isPlayingThisPlaylist holds, so playback of another playlist leaves play visible. Both
     * buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the url to a path through the cache service and tests whether that file exists. A
     * null service or an empty url gives false. AudioCacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCacheFilePresent(String url) {
        boolean isPresent = false;
        AudioCacheService svc = cacheService;

        if (svc != null && url != null && url.length() > 0) {
            String path = svc.getPath(url);
            File checkFile = new File(path);

            if (checkFile.exists()) {
                isPresent = true;
            }
        }

        return isPresent;
    }

    /**
     * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null url counts as new.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Records the pending request, then asks the user to open the system write settings screen for
     * this package with request code 50. onActivityResult case 50 checks canWriteSettings again
     * and, when the grant is present, continues through setSoundWithPermission with the stored
     * values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:    // Yes
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dj.walker.hits"));
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:    // No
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

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the control color of the toolbar theme; if that theme attribute resolves to 0,
     * activeColor keeps its previous value. inactiveColor starts equal to activeColor and is
     * derived from it when the toolbar theme exists. Play, pause, previous, next, title and times
     * take the active color, and the shuffle and repeat indicators are reset to the inactive one.
     */
    private void applyThemeColors(int requestedColor) {
        if (requestedColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                requestedColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = requestedColor;
            }
        } else {
            activeColor = requestedColor;
        }

        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and, for a ringtone only, that the device has telephony. The
     * first failed check shows its own long toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            Playlist aPlaylist = playlist;

            if (aPlaylist != null) {
                AudioItem item = aPlaylist.isValidIndex(index) ? aPlaylist.getItem(index) : null;

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio546563.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.dj.walker.hits.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dj.walker.hits.SetRingtoneService.AUDIO_FOLDER", aPlaylist.folder);
                        intent.putExtra("com.dj.walker.hits.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio546563.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio546563.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio546563.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio546563.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the view on first use and caches it; without the view, the call does nothing.
     */
    private void setTotalTimeText(String text) {
        TextView total = totalTimeView;

        if (total == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local index first, then takes the item through the adapter; with no item or no
     * service nothing else happens. Otherwise the service gets this playlist with start position 0
     * and resume off, and a play intent carries TRACK_INDEX. titleView is dropped so the next
     * setTitleText finds the view again. An unbound service is bound now, and playbackConnection
     * then updates the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());

            playerIntent.putExtra("com.dj.walker.hits.extra.TRACK_INDEX", index);
            startService(playerIntent);
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playerIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        TextView current = currentTimeView;

        if (current == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass only those constants.
     */
    private String getSoundTypeName(int soundType) {
        int whatSound;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                whatSound = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                whatSound = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                whatSound = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(whatSound);
    }

    /**
     * statusText is updated even when no title view exists, so saving and the no_track comparisons
     * still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;

        TextView title = titleView;

        if (title == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stores a playlist built without tracks, using this id, the AUTOMATIC type and the current
     * modes, as the manager's current playlist. It then sends EXPAND with the four resource array
     * ids and the file name, asks for a save afterwards, and starts the refresh spinner.
     * PlaylistManagerReceiver stops the spinner on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.dj.walker.hits.Audio546563.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio546563_PlaylistManager.class);
        Playlist.PlaylistBuilder builder;

        builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio546563/playlist_1";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.sourceClassName = getClass().getName();
        Audio546563_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio546563_track_files);
        expand.putExtra("com.dj.walker.hits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio546563_track_titles);
        expand.putExtra("com.dj.walker.hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio546563_track_descriptions);
        expand.putExtra("com.dj.walker.hits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio546563_track_types);
        expand.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", "Audio546563_playlist.json");
        expand.putExtra("com.dj.walker.hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, passing this activity as context and as both
     * listeners; later calls hand the playlist to the existing adapter. It then restores the saved
     * scroll position. If both playlist and service exist, a pending AutoPlayTrack or
     * refreshOnStart starts playback, but only when the service is stopped or is paused on another
     * playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio546563));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        boolean sameAs = false;
        AudioService svc = audioService;
        Playlist plist = playlist;

        if (plist != null && svc != null) {
            // autoPlayTrack is cleared whether or not it played. Without either request the method
            // returns before clearing anything. When the service is missing, both requests stay
            // set for playbackConnection.
            if (autoPlayTrack >= 0) {
                sameAs = plist.isSameAs(svc.getPlaylist());

                if (svc.isStopped() || (svc.isPaused() && !sameAs)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (refreshOnStart) {
                sameAs = plist.isSameAs(svc.getPlaylist());

                if (svc.isStopped() || (svc.isPaused() && !sameAs)) {
                    playTrack(0);
                }

            } else {
                return;
            }

            refreshOnStart = false;
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.dj.walker.hits.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatPref returns null only when getSharedPreferences does,
     * and otherwise defaults to OFF, so the playlist and service fallbacks apply only in that null
     * case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        AudioService service = audioService;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: preference first, and SEQUENTIAL is the stored default, so the
     * fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        AudioService service = audioService;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Turns the stored name back into the enum. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPlayerPrefs();

        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; an unknown name throws in valueOf.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPlayerPrefs();

        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex" from the activity's own preferences and scrolls there; the value is 0 when
     * it was never saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The central test of whether the service's playlist is this one, decided by isSameAs; it is
     * false with no service or no playlist. Broadcast handling, prev and next, and the play/pause
     * display all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23), changing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(Audio546563.this) : true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present. Only PHONE_TYPE_NONE, a device
     * with no phone radio, returns false. In that case the ringtone entry is hidden and
     * setTrackAsSound refuses a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows a ProgressBar as the refresh item's action view.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        }

        // Remember to start once the menu item exists
        progressRunning = refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressRunning = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The seek bar is looked up
     * on each call because onStop drops it, and nothing happens without one. Durations and
     * positions of -1 show as 0:00. The title is replaced only when no title view is cached or the
     * current text is null or no_track, so a more specific text from a broadcast is kept.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean isPlaying = audioService != null && isPlayingThisPlaylist();

            if (isPlaying) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    int timeSeconds = audioService.getDuration();

                    seekBar.setMax(timeSeconds);

                    TextView title = titleView;

                    if (title == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    timeSeconds = audioService.getDuration();

                    String timeText = "0:00";

                    if (timeSeconds != -1) {
                        timeText = TimeFormatter.format(timeSeconds);
                    }

                    setTotalTimeText(timeText);

                    // Starts the once-per-second progressUpdater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only when this playlist is the service's; the
                // time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int seekPosition, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(seekPosition);
                            }

                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // With no service, or with the service on another playlist, the controls reset to
                // an idle state showing no_track. The blinker stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                showCurrentTime();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places the playlist in the manager's static slot before sending SAVE, so the playlist is in
     * place when the intent is handled.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.dj.walker.hits.Audio546563.PlaylistManager.action.SAVE", null, this,
                Audio546563_PlaylistManager.class);

        save.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", "Audio546563_playlist.json");
        Audio546563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Gives the service a new playlist while keeping its current track. If the service's playlist
     * does not match by isEqualTo but isSameAs says it is the same playlist, the new playlist's
     * index is set to the track the service plays. If isSameAs fails, the method returns and the
     * service keeps its own playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.checkConsistency();

                // Callers assign playlist = newPlaylist before calling, so this compares the
                // service's playlist with the new one.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is reused when its item agrees with the playing
                    // item; otherwise the playing item is searched with indexOf and then
                    // indexOfUrl. Example: index -1 with the playing item found at position 5 sets
                    // 5. When the item is not found, -1 fails isValidIndex and the new playlist's
                    // index stays as loaded.
                    int newTrackIndex = svcPlaylist.getCurrentIndex();

                    // Find the playing track in the new playlist
                    if (newTrackIndex == -1 ||
                            !AudioItem.areSame(svcPlaylist.getItem(newTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            newTrackIndex = newPlaylist.indexOf(currentItem);

                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // Reached both when the playlists match by isEqualTo and after the index search.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // A service that held no playlist also receives the new one here, with start position
            // 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stops the blink and leaves the time visible; this does nothing until the current-time view
     * has been found.
     */
    private void showCurrentTime() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative indexes are ignored; any other index plays that track through playTrack.
     */
    @Override
    public final void onPlaylistItemSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        String event = getEventName();
        String type = getActivityTitleForAnalytics();
    }

    /**
     * Group ids name the action and item ids carry the track index, and onContextItemSelected
     * reads both. Track info (group 6) needs an item, and ringtone (1) also needs telephony.
     * Notification (2), alarm (3) and share (4) follow their flags, and an invalid index adds
     * nothing.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int index) {
        Playlist p = playlist;

        if (p != null) {
            if (p.isValidIndex(index)) {
                AudioItem item = p.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, index, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546563_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only request 50, the return from the write settings screen, is handled here. With the grant,
     * it resumes the stored request, which must have both values set; without it, it clears them.
     * The superclass still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // returned from the write settings screen
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist. Pause and stop only send the service action. Previous and next go to the
        // service while this playlist plays there; otherwise they move the local selection without
        // playback and redraw the list.
        if (v != null) {
            int id = v.getId();
            AudioService service = audioService;

            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;

                    Intent playIntent = new Intent(service.getPlayAction(), null,
                            this, service.getClass());

                    playIntent.putExtra("com.dj.walker.hits.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dj.walker.hits.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String event = getEventName();
                    String type = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent pauseIntent = new Intent(service.getPauseAction(), null,
                            this, service.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(), null,
                            this, service.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist implies audioService is non-null, and service holds the
                // same reference, so service can be used here.
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(service.getPreviousAction(), null,
                            this, service.getClass());

                    startService(prev);
                } else {
                    Playlist aPlaylist = playlist;

                    if (aPlaylist != null) {
                        aPlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(service.getNextAction(), null,
                            this, service.getClass());

                    startService(next);
                } else {
                    Playlist aPlaylist = playlist;
                    if (aPlaylist != null) {
                        aPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                String toast;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
                switch (mode) {
                    case OFF:
                        toast = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
                        break;

                    case ONE_TRACK:
                        toast = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
                        break;

                    case ALL_TRACKS:
                        toast = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toast);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches by menu group, using the item id as the track index. An id of -1 belongs to some
     * other menu and goes to the superclass. Each handled group returns true even when its checks
     * skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        int group = item.getGroupId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (group) {
            // Starts the track info flow: the item is stored and dialog 3 is shown, and that
            // dialog's onPrepareDialog starts the fetch.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            // Without the write settings grant, the request first goes through
            // requestWriteSettingsPermission. The storage permission is checked afterwards, in
            // setSoundWithPermission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else { // Ask for permission first
                        requestWriteSettingsPermission(1, index);
                    }
                }

                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else { // Ask for permission first
                        requestWriteSettingsPermission(2, index);
                    }
                }

                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else { // Ask for permission first
                        requestWriteSettingsPermission(3, index);
                    }
                }

                break;

            // Shares buildListeningText for the chosen row as plain text, falling back to the app
            // name when that text is empty.
            case 4: { // share
                if (shareAllowed) {
                    String listening = "";
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            listening = buildListeningText(audioItem);

                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // The PendingIntent plays the track later through AudioService. It carries the
            // playlist id, the manager prefix, the title when non-empty, and a pending load intent
            // for the saved playlist. Android reuses a PendingIntent with the same request code
            // and an equal intent, so each one gets a fresh code from RequestCodes.nextCode().
            case 11: { // download and play when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        String url = audioItem.url;
                        // Drawn before the load intent's code, so the two PendingIntents get
                        // different request codes.
                        int actionIntentReqCode = RequestCodes.nextCode();
                        PendingIntent autoPlayIntent = null;
                        Playlist aPlaylist = playlist;
                        String name = audioItem.title;
                        Intent actionIntent = new Intent("com.dj.walker.hits.audio.action.PLAY",
                                null, this, AudioService.class);

                        actionIntent.putExtra("com.dj.walker.hits.extra.TRACK_INDEX", index);
                        actionIntent.putExtra("com.dj.walker.hits.extra.PLAYER_TYPE", 0);

                        if (aPlaylist != null) {
                            actionIntent.putExtra("com.dj.walker.hits.extra.PLAYLIST_ID",
                                    aPlaylist.playlistId);
                        }

                        actionIntent.putExtra("com.dj.walker.hits.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio546563_PlaylistManager.getPrefix());

                        // The title is added only when it is non-empty.
                        if (name != null && !name.isEmpty()) {
                            actionIntent.putExtra("com.dj.walker.hits.extra.TITLE", name);
                        }

                        Intent loadIntent = Audio546563_PlaylistManager.createLoadIntent(this,
                                        "Audio546563_playlist.json");

                        actionIntent.putExtra("com.dj.walker.hits.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextCode(),
                                        loadIntent, 0));
                        autoPlayIntent = PendingIntent.getService(this, actionIntentReqCode,
                                actionIntent, 0);

                        // A bound cache service downloads directly with autoPlayIntent. Without
                        // it, AudioCacheService is started with the url, the autoplay flag and the
                        // same PendingIntent.
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(url,
                                        false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dj.walker.hits.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.dj.walker.hits.extra.FROM_URI", url);
                                downloadIntent.putExtra("com.dj.walker.hits.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dj.walker.hits.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);

                                startService(downloadIntent);
                            }

                            String event = getEventName();
                            String type = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Queues a plain download without autoplay for remote tracks that are not live
            // streams, through the bound cache service or, when it is unbound, an intent.
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        String url = audioItem.url;

                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.dj.walker.hits.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.dj.walker.hits.extra.FROM_URI",
                                    url);
                            downloadIntent.putExtra("com.dj.walker.hits.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(url);
                        }
                    }
                }

                break;
            }

            // Needs the bound cache service; without it nothing is cancelled.
            case 13: { // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }

                break;
            }

            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrack(index);
                String event = getEventName();
                String type = getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of this playlist in the
            // service; start position 0 and resume off are set first.
            case 16: { // pause
                AudioService service = audioService;

                if (service != null && playlist != null &&
                        playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    service.startPosition = 0;
                    service.setResumePlayback(false);

                    Intent pauseIntent = new Intent(service.getPauseAction(), null,
                            this, service.getClass());

                    startService(pauseIntent);
                }

                break;
            }

            case 17: { // stop
                AudioService service = audioService;

                if (service != null && playlist != null &&
                        playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    service.startPosition = 0;
                    service.setResumePlayback(false);

                    Intent stopIntent = new Intent(service.getStopAction(), null,
                            this, service.getClass());

                    startService(stopIntent);
                }

                break;
            }

            // For the current track of this playlist, the service seeks to 0 and the stored
            // progress is cleared. For any other track only the stored progress is cleared, which
            // needs the cache service. The list is redrawn when either happened.
            case 18: { // rewind to start
                AudioService service = audioService;

                if (service != null && playlist != null) {
                    boolean handled = false;

                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        service.startPosition = 0;
                        service.setResumePlayback(false);
                        service.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getCacheKey(index), 0);
                        }

                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getCacheKey(index), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached file for the track through the bound cache service, or through an
            // AudioCacheService intent when unbound.
            case 19: { // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        String fromUri = audioItem.url;

                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.dj.walker.hits.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.dj.walker.hits.extra.FROM_URI",
                                    fromUri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteDownload(fromUri);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Wires the control buttons and the list, restores saved state, and then chooses how the
     * playlist arrives, before setting up the banner, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546563_activity_title);

        // The controls come from a ViewStub. NO_ID as the inflated id leaves the inflated root
        // with the id from its own layout instead of the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            int viewResId = R.layout.music_controls;

            stub.setLayoutResource(viewResId);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view is required, since it is configured here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        boolean restoringTrackInfo;

        // Keys must match those in onSaveInstanceState. A pending fetch also counts as restoring
        // track info, which changes the maxAge chosen below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startingIntent = getIntent();

        if (startingIntent != null) {
            // -1 when the intent carries no AutoPlayTrack extra.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        refreshOnStart = false;

        // When no load is already running, the playlist comes from the manager if it is
        // expandable, or straight from the resource arrays otherwise. When a load is running, for
        // example after recreation, the flags are only recomputed on a fresh start, and the
        // spinner resumes if the manager is expanding.
        if (!Audio546563_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio546563_track_types,
                    R.array.Audio546563_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old unless track info is being restored.

                long maxAge = !showingTrackInfo && !restoringTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L;

                // A normal start passes 86,400,000 ms; while track info is being restored, 0 is
                // passed.
                loadPlaylistIfStale(maxAge);
            } else {
                // Built synchronously with the same id, AUTOMATIC type, stored modes and class
                // name that expandPlaylist uses. refreshList runs before onStart binds the
                // service, so any autoplay is left to playbackConnection.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.playlistId = "Audio546563/playlist_1";

                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio546563_track_files,
                        R.array.Audio546563_track_titles,
                        R.array.Audio546563_track_descriptions,
                        R.array.Audio546563_track_types);

                tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.sourceClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // Only on a fresh start; after recreation, the saved values restored above stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio546563_track_types,
                        R.array.Audio546563_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio546563_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // The display rotation is recorded once, at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        int requestedColor = -1;

        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies a tint.
        applyThemeColors(requestedColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        View view;

        // Dialog 2 shows the track info view, cached in trackInfoView for updateTrackInfoViews,
        // and either way of closing it clears showingTrackInfo. Dialog 3 is an indeterminate
        // progress dialog. Cancelling it while a fetch runs cancels the task, clears the request
        // and removes the dialog so that it is built afresh next time.
        switch (id) {
            case 2:
                AlertDialog.Builder builder = null;

                view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = view;

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(view);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                AlertDialog alertDialog = builder.create();

                dialog = alertDialog;
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share stays as an action with its icon only when shareInOptions is true.
        if (shareInOptions) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when needRefreshAction is set. A spinner requested before
        // the menu existed, recorded in progressRunning, starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean createdMenu = super.onCreateOptionsMenu(inflater, menu, false);

        return createdMenu;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * Cancels any running fetch and drops the pending request and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        int id = item.getItemId();
        AudioService service = audioService;

        switch (id) {
            // Saves the list position before expanding, so refreshList can scroll back to it when
            // the expanded playlist arrives.
            case R.id.refresh: {
                success = true;

                saveListPosition();
                expandPlaylist();

                String event = getEventName();
                String type = getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            // Share prefers the service's now-playing text and url when a track is loaded, even
            // one from another playlist. Next it tries the current row of this playlist, and
            // finally falls back to the app name.
            case R.id.share: {
                success = true;

                String listening = "";
                Intent shareIntent = null;
                Playlist aPlaylist = playlist;

                if (service != null && service.isTrackLoaded()) {
                    String title = service.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = service.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }

                        listening += audioItem.url;
                    }
                } else if (aPlaylist != null && aPlaylist.getCurrentIndex() != -1) {
                    listening = buildListeningText(aPlaylist.getCurrentItem());
                }

                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
                success = true;

                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(), null,
                            this, service.getClass());

                    startService(stopIntent);
                }

                break;


            // Repeat items count as handled only with a playlist. The shuffle items never set
            // success, so the superclass also sees them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    success = true;
                    setRepeatMode(mode, null);
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

                    success = true;
                    setRepeatMode(mode, null);
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                    success = true;
                    setRepeatMode(mode, null);
                }

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the activity leaves the front.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    /**
     * Pushes the trackInfo fields into the track info view when it exists, as dialog 2 shows them.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }

        // A missing title falls back to track_has_no_title.
        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (text != null) {
            String artist = "";

            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                artist = trackInfoTitle;
            } else {
                artist = getString(R.string.track_has_no_title);
            }

            text.setText(artist);
        }

        View view;
        TextView tv;

        // Each optional row has a heading, a divider line and a text view. They are shown together
        // when the field is non-empty and hidden together otherwise.
        view = trackInfoView.findViewById(R.id.artist_heading);

        View line = trackInfoView.findViewById(R.id.artist_line);

        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
                tv.setText(trackInfoArtist);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        view = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
                tv.setText(trackInfoAlbum);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        view = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
                tv.setText(trackInfoYear);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
                tv.setText(trackInfoShoutcast);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        view = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
                tv.setText(trackInfoDescription);
                tv.setVisibility(View.VISIBLE);

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    // Posted so the scroll runs after the new text is laid out. trackInfoScrollY
                    // is 0 for a fresh dialog, or the saved offset after recreation.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forgets the finished fetch, so a later save does not restart it, and blanks the trackInfo
     * fields, so none keeps a value from an earlier track.
     */
    void resetTrackInfoState() {
        infoTask = null;
        pendingTrackItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Resets the scroll, so the next dialog 2 starts at the top.
     */
    void prepareTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on each showDialog. Dialog 2 is refilled only while showingTrackInfo is set and its
        // view exists.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;

            // With no pending item, the progress dialog is removed on a later turn of the message
            // loop rather than while it is being prepared.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                return;
            }

            // Live streams fetch stream metadata from the url unless isNewHtml rejects it; dialog
            // 2 then opens at once with empty metadata. Other tracks use AssetInfoTask for bundled
            // assets and FileInfoTask otherwise. Each task reports to a listener bound to this
            // activity and item.
            if (item.trackType.isLiveStream()) {
                if (isNewHtml(item.url)) {
                    String metadataUrl = item.url;

                    pendingTrackItem = item;

                    StreamInfoTask.ResultListener listener = new Audio546563_StreamInfoListener(this, item);

                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    infoTask = streamInfoTask;
                    streamInfoTask.execute(metadataUrl);
                } else {
                    displayTrackInfo(item, MetadataResult.empty());
                }
            } else {
                TrackInfoCallback listener;

                this.pendingTrackItem = item;

                listener = new Audio546563_TrackInfoListener(this, item);

                if (item.isAssetFile()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);

                    infoTask = assetTask;

                    try {
                        String assetFile = item.url;
                        String folder = playlist.folder;
                        String path = null;

                        // An asset path joins the playlist folder and the url. Example: folder
                        // "audio" and url "a.mp3" open "audio/a.mp3", and an empty folder opens
                        // "a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + assetFile;
                        } else {
                            path = assetFile;
                        }

                        AssetFileDescriptor fd = getAssets().openFd(path);
                        assetTask.execute(fd);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Audio546563_BasicTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    FileInfoTask fileTask = new FileInfoTask(listener);

                    infoTask = fileTask;
                    fileTask.execute(item.url);
                }
            }
        }
    }

    /**
     * Runs each time the menu is shown. It checks the submenu entries that match the current
     * modes, so the menu reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ones setSoundWithPermission used. A grant applies the
        // pending track, while an empty result, which a cancelled request gives, applies nothing.
        // Every result, including those passed to the superclass, clears the pending request.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, result arrays will be empty

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, result arrays will be empty

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, result arrays will be empty

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. A playlist the manager reports as EXPANDED is
        // expanded again, and a SAVED one is reloaded when older than a day. Other statuses leave
        // it alone.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio546563_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;

                loadPlaylistIfStale(maxAge);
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys mirror the ones onCreate reads. The dialog's scroll offset is captured only while
        // dialog 2 is shown; otherwise no offset is written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with BIND_AUTO_CREATE creates the service if needed. bindRequested
        // keeps a second onStart from binding again before the first connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.dj.walker.hits.audio.action.START", null,
                    this, AudioService.class);

            bindIntent.putExtra("com.dj.walker.hits.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dj.walker.hits.broadcast.STATE_CHANGED");

            filter.addAction("com.dj.walker.hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dj.walker.hits.broadcast.POSITION_CHANGED");
            filter.addAction("com.dj.walker.hits.broadcast.TRACK_CHANGED");
            filter.addAction("com.dj.walker.hits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                LocalBroadcastManager mgr = broadcastManager;

                mgr.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dj.walker.hits.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.dj.walker.hits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                LocalBroadcastManager mgr = broadcastManager;

                mgr.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                LocalBroadcastManager mgr = broadcastManager;

                mgr.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date from the current service state, even before the bind
        // completes.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio546563_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only the request was made, then resets both flags so that onStart
        // binds afresh.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so updateControls and setTitleText look them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the controls' background alone. The tint goes to applyThemeColors,
     * where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On a background thread, reconciles the cache entry of each playlist track with the files on
     * disk and, when a service is known, with the player state, then reports whether anything
     * changed. activity must be set before execute, since doInBackground reads it at once.
     * onPostExecute redraws the list on the main thread only when something changed and the task
     * was not cancelled.
     */
    final class AudioCacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio546563 activity;

        @Override
        protected final Boolean doInBackground(Void... arg0) {
            Playlist aPlaylist = activity.playlist;
            boolean changed = false;

            // Nothing is done without a playlist and a cache service.
            if (aPlaylist != null && activity.cacheService != null) {
                boolean allowCacheFileOperations = NetworkPolicy.isCacheAccessAllowed();
                boolean allowDownloading = NetworkPolicy.isDownloadAllowed();
                AudioService service = activity.audioService;

                if (service != null) {
                    boolean isPlaying = activity.playlist.isSameAs(service.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a real item. The mirror step below also needs isPlaying.
                    AudioItem currentAudioItem = isPlaying ? service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked on every pass, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.url;
                        boolean isCurrent = audioItem.isSameAs(currentAudioItem);
                        boolean haveCache =
                                activity.cacheService.containsKey(url);

                        if (haveCache) {
                            CacheItem cacheItem =
                                    activity.cacheService.getItem(url);
                            CacheItem.CacheState state;

                            // A downloaded flag is dropped when cache file access is not allowed
                            // or the file is gone. An entry in the DOWNLOADED state without the
                            // flag gains the flag if its file exists, and is reset to NONE
                            // otherwise.
                            if (cacheItem.downloaded) {
                                if (!allowCacheFileOperations || !activity.isCacheFilePresent(url)) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else {
                                state = cacheItem.state;

                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCacheFileOperations && activity.isCacheFilePresent(url)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            state = cacheItem.state;

                            // Queued entries for remote tracks that are not live streams start
                            // downloading when the network policy allows it. PLAYING or STREAMING
                            // entries for rows that are not the service's current track become
                            // STOPPED.
                            if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                    activity.cacheService.download(audioItem.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!isPlaying || !isCurrent) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mirror the player state on the current track
                        if (isPlaying && isCurrent) {
                            // Example: if the service streams the current row, its entry becomes
                            // STREAMING. A player that is neither playing nor paused leaves the
                            // entry unchanged through continue.
                            CacheItem.CacheState state;

                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (service.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.cacheService.setStatus(url, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the downloaded-file checks run. An entry whose file
                    // is present skips via continue without counting as a change.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.url;

                        boolean haveCache =
                                activity.cacheService.containsKey(url);

                        if (haveCache) {
                            CacheItem cacheItem =
                                    activity.cacheService.getItem(url);
                            CacheItem.CacheState state;

                            if (cacheItem.downloaded) {
                                if (allowCacheFileOperations && activity.isCacheFilePresent(url)) {
                                    continue;
                                } else {
                                    activity.cacheService.setDownloaded(url, false);
                                }

                                changed = true;
                            } else {
                                state = cacheItem.state;

                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCacheFileOperations && activity.isCacheFilePresent(url)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean anyChanges) {
            if (!isCancelled() && anyChanges) {
                RecyclerView r = activity.recyclerView;

                if (r != null) {
                    RecyclerView.Adapter adapter = r.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Installs playlists that Audio546563_PlaylistManager delivers through local broadcasts, and
     * stops the refresh spinner when an expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;

                // && binds tighter than ||, so updateService is false when there is no service, or
                // when the service holds a playlist that isSameAs does not match with the current
                // one. An empty service slot keeps it true. It is decided before playlist is
                // replaced.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                // Modes are read before the swap, from preferences or the old playlist, and copied
                // onto the new playlist, so a reload does not change them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio546563_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist needs playlist already set to the new one, and
                    // refreshList may then start an autoplay with it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves the playlist again and refreshes the controls;
                    // the EXPANDED branch below does neither.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState state = audioService.getPlayerState();

                        if (state == AudioService.PlayerState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED falls back to building the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio546563_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dj.walker.hits.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING has an effect, which is to stop the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dj.walker.hits.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dj.walker.hits.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, and ignores every broadcast while the service
     * plays a playlist other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dj.walker.hits.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dj.walker.hits.extra.STATE");
                int type = intent.getIntExtra("com.dj.walker.hits.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                // Preparing shows the new title and the pause button with the time reset. Playing
                // refreshes everything through updateControls. Paused shows play and blinks the
                // time. Stopped resets the position and clears the title unless it already reads
                // no_track. The list is redrawn after any state.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        showCurrentTime();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        showCurrentTime();
                        break;

                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        showCurrentTime();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dj.walker.hits.broadcast.POSITION_CHANGED".equals(action)) {
                SeekBar seek = seekBar;

                if (seek != null) {
                    // A missing extra counts as position 0.
                    int seekPosition =
                            intent.getIntExtra("com.dj.walker.hits.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dj.walker.hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dj.walker.hits.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the player is stopped, the title is blanked
                // instead, matching the Stopped branch, unless it already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTitleText(text);
            } else if ("com.dj.walker.hits.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dj.walker.hits.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title as
                // it is.
                String msg = intent.getStringExtra("com.dj.walker.hits.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

}
