/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, reporting each outcome through local broadcasts. The latest status is kept in a volatile
 * field and also persisted in a private SharedPreferences file, so other components can query it
 * through the static helpers without binding to the service. A loaded or expanded playlist is
 * stored in the static currentPlaylist, which later EXPAND and SAVE intents read. CANCEL intents
 * are handled on the main thread in onStartCommand, which sets the cancelled flag and signals the
 * active loader or builder; onHandleIntent checks these after the work returns.
 */
package com.dj.walker.hits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546563_PlaylistManager
  extends IntentService
{
  /**
   * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
   * main thread while onHandleIntent writes it on the worker thread. Broadcasts copy it into their
   * STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent. Once set, it stays set for this service instance, so a later LOAD
   * or EXPAND handled by the same instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Static so it outlives the service instance, which IntentService destroys once its queue is
   * empty. Later EXPAND and SAVE intents depend on the value left here.
   */
  private static Playlist currentPlaylist;
  /**
   * Holds the loader of the current load or save, so onStartCommand and onDestroy can reach it
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private  LocalBroadcastManager broadcastManager;
  
  /**
   * Sends a max age of 0, and loadPlaylist only applies the age check when the max age is
   * positive, so intents built here accept a file of any age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.dj.walker.hits.Audio546563.PlaylistManager.action.LOAD", null, context, Audio546563_PlaylistManager.class);
    intent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.dj.walker.hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public Audio546563_PlaylistManager()
  {
    super("Audio546563_PlaylistManager");
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, or when the loader was cancelled or
   * failed without throwing; that last case leaves the status at LOADING. For example, with a
   * one-day max age (86,400,000 ms) and a file timestamp two days old, the age is 172,800,000 ms,
   * which exceeds the limit, so the status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        long now = System.currentTimeMillis();
        // The load can be stopped from the main thread through the loader's cancelMode, so
        // cancellation and failure are checked after it returns, not by exception.
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive max age rejects files older than that age (or dated in the future)
          long ageMillisecs = now - this.loader.timestamp;
          if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Only a fresh playlist is converted and handed to AudioService, before the caller
            // broadcasts it.
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * commit writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences settings = getSharedPreferences("com.dj.walker.hits.Audio546563.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if the
   * stored string is not the name of a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences("com.dj.walker.hits.Audio546563.PlaylistManager", Context.MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Keeps the in-memory field and the persisted copy in step: broadcasts read the field, while
   * other components read the preferences.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus("STATUS", status);
  }
  
  /**
   * This prefix is shared by the preferences file name and the action strings. The extra keys use
   * a different prefix without Audio546563.
   */
  public static  String getPrefix()
  {
    return "com.dj.walker.hits.Audio546563.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * An EXPANDING status also counts as loading.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * The STATUS extra is taken from the field, so callers set the status before calling this. The
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      errorIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(errorIntent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(savedIntent);
  }
  
  /**
   * A null playlist, or a null or empty filename, skips writing and ends as ERROR_SAVING with an
   * error broadcast. Success returns early so that the error path is not reached.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so that onDestroy sees the save in progress and, because the status is
      // SAVING, leaves it uncancelled.
      this.loader = new Playlist.PlaylistLoader(playlist);
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent reaches onHandleIntent, which uses it for every broadcast.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running load is flagged as cancelled when the service is destroyed, but a save in progress
    // is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while onHandleIntent may still be busy with an
    // earlier intent, so a CANCEL handled here reaches the running job instead of waiting in the
    // queue. The intent is still passed to super and queued, and onHandleIntent does nothing with
    // it.
    if ((intent != null) && ("com.dj.walker.hits.Audio546563.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.dj.walker.hits.Audio546563.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME");
        // Without the extra the max age is one day; createLoadIntent always sends 0.
        long maxAgeMillisecs = intent.getLongExtra("com.dj.walker.hits.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename ends as ERROR_LOADING without touching the loader.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any of three signals counts as cancellation: the service flag, a cancelled loader, or
          // a builder cancelled during an earlier expand in this instance.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent playlistIntent = new Intent();
                playlistIntent.setAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", filename);
                playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                this.broadcastManager.sendBroadcast(playlistIntent);
              }
            }
            else
            {
              Intent playlistIntent = new Intent();
              playlistIntent.setAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
              // loader failed without throwing.
              playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.STATUS", this.status.name());
              playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", filename);
              this.broadcastManager.sendBroadcast(playlistIntent);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.dj.walker.hits.Audio546563.PlaylistManager.action.EXPAND".equals(action))
      {
        boolean saveAfterExpanding = false;
        Playlist expanded = null;
        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = getCurrentPlaylist();
        if (current != null)
        {
          String playlistId = current.playlistId;
          // Each resource id defaults to 0, which is not a valid resource id, so getStringArray
          // throws unless all four extras are supplied.
          int filesResId = intent.getIntExtra("com.dj.walker.hits.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dj.walker.hits.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dj.walker.hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dj.walker.hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME");
          // A null filename passes this check when the flag is set; savePlaylist then rejects it
          // and reports ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.dj.walker.hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.playlistId);
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder starts from the current playlist's id and title, and its remaining
              // metadata is copied over before the tracks from the four resource arrays are added.
              this.expander = new Playlist.PlaylistBuilder(current.playlistId, current.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.description = current.description;
                this.expander.genre = current.genre;
                this.expander.author = current.author;
                this.expander.coverArt = current.coverArt;
                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The builder can be cancelled from the main thread while build runs, so this is checked
          // before the result is used.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent playlistIntent = new Intent();
              playlistIntent.setAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced before the broadcast, so receivers calling
              // getCurrentPlaylist see the expanded one.
              setCurrentPlaylist(expanded);
              playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
              this.broadcastManager.sendBroadcast(playlistIntent);
            }
            // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // Without a current playlist there is nothing to expand, so the error carries no
          // playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.dj.walker.hits.Audio546563.PlaylistManager.action.SAVE".equals(action))
      {
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.dj.walker.hits.Audio546563.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
}
