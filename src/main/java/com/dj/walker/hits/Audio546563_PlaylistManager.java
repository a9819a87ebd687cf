package com.dj.walker.hits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * LOAD, EXPAND and SAVE run one at a time on the IntentService worker thread. Each status is also
 * stored under "STATUS" in shared preferences, so other components can read it through getStatus.
 */
public class Audio546563_PlaylistManager
  extends IntentService
{
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  /**
   * Static, so the playlist outlives this service instance. It is replaced only after a successful
   * load or expansion.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private  LocalBroadcastManager broadcastManager;
  
  /**
   * Max age 0 turns off the staleness check, because loadPlaylist applies only a positive max age.
   */
  static Intent createLoadIntent(Context paramContext,  String paramString)
  {
    Intent localIntent = new Intent("com.dj.walker.hits.Audio546563.PlaylistManager.action.LOAD", null, paramContext, Audio546563_PlaylistManager.class);
    localIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  public Audio546563_PlaylistManager()
  {
    super("Audio546563_PlaylistManager");
  }
  
  /**
   * Returns null when the read is cancelled or fails, or the file is stale or missing, or an
   * IOException occurs. On cancel or failure the status stays LOADING.
   */
  private Playlist loadPlaylist( String paramString, long paramLong)
  {
    Playlist localObject = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        long l = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive max age rejects files older than that age (or dated in the future)
          l -= this.loader.timestamp;
          // Example: a read at 10,000 ms of a file stamped 4,000 gives age 6,000; with max age
          // 5,000 that is STALE.
          if ((paramLong > 0L) && ((l < 0L) || (l > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localObject = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent checks for a cancel.
            AudioService.onPlaylistLoaded(localObject);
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
    return localObject;
  }
  
  private void putStatus( String paramString, PlaylistStatus paramPlaylistStatus)
  {
     SharedPreferences localObject = getSharedPreferences("com.dj.walker.hits.Audio546563.PlaylistManager", 0);
    if (localObject != null)
    {
       SharedPreferences.Editor localSharedPreferences = localObject.edit();
      if (localSharedPreferences != null)
      {
        localSharedPreferences.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so a getStatus call right after sees the new value.
        localSharedPreferences.commit();
      }
    }
  }
  
  static PlaylistStatus getStatus( ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localObject = PlaylistStatus.UNKNOWN;
     SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.dj.walker.hits.Audio546563.PlaylistManager", 0);
    // A missing key yields UNKNOWN. A stored name matching no PlaylistStatus constant makes
    // valueOf throw, so renaming a constant affects values already saved.
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localObject = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localObject;
  }
  
  private void setStatus( PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }
  
  public static  String getPrefix()
  {
    return "com.dj.walker.hits.Audio546563.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist( Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  static boolean isExpanding( ContextWrapper paramContextWrapper)
  {
    boolean bool = false;
    if (getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING) {
      bool = true;
    }
    return bool;
  }
  
  static boolean isLoading( ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    boolean bool = false;
    // EXPANDING also counts as loading.
    if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      bool = true;
    }
    return bool;
  }
  
  static boolean isSavingOrExpanding( ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    boolean bool = false;
    if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      bool = true;
    }
    return bool;
  }
  
  private void broadcastError( String paramString1,  String paramString2)
  {
     Intent localIntent = new Intent();
    localIntent.setAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // The status extra comes from the field, so callers call setStatus before this.
    localIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastPlaylistSaved( String paramString)
  {
     Intent localIntent = new Intent();
    localIntent.setAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void savePlaylist( Playlist paramPlaylist,  String paramString)
  {
    // A null playlist, a null or empty filename, or an IOException while writing ends in
    // ERROR_SAVING plus an error broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left to finish; only loading and expanding are cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand( Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is acted on here, on the main thread, because onHandleIntent takes intents in order
    // and would see it only after the current work ends.
    if ((paramIntent != null) && ("com.dj.walker.hits.Audio546563.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // This flag is never cleared, so later LOAD and EXPAND intents in this instance end as
      // cancelled.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // Passing CANCEL on also queues it; onHandleIntent then ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  @Override
  protected void onHandleIntent( Intent paramIntent)
  {
    if (paramIntent != null)
    {
       String str1 = paramIntent.getAction();
      if ("com.dj.walker.hits.Audio546563.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        str1 = paramIntent.getStringExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME");
        // Without the extra the max age is 86,400,000 ms (24 hours); createLoadIntent always sends
        // 0.
        long l = paramIntent.getLongExtra("com.dj.walker.hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str1 != null) && (!"".equals(str1)))
        {
          Playlist localPlaylist = loadPlaylist(str1, l);
          // A cancel from the flag, the loader or the expander wins over a loaded playlist and
          // reports CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent = new Intent();
                localIntent.setAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast, so receivers calling getCurrentPlaylist get the new
                // playlist.
                setCurrentPlaylist( localPlaylist);
                localIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", str1);
                localIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.playlistId);
                this.broadcastManager.sendBroadcast( localIntent);
              }
            }
            else
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
              // the loader reported failure.
              localIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.STATUS", this.status.name());
              localIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", str1);
              this.broadcastManager.sendBroadcast( localIntent);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str1, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str1, null);
        }
      }
      else if ("com.dj.walker.hits.Audio546563.PlaylistManager.action.EXPAND".equals(str1))
      {
        int k = 0;
        Playlist localExpanded = null;
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localCurrent = getCurrentPlaylist();
        if (localCurrent != null)
        {
           String str2 = localCurrent.playlistId;
          // These resource ids are required: the default 0 makes getStringArray throw
          // Resources.NotFoundException.
          int i = paramIntent.getIntExtra("com.dj.walker.hits.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.dj.walker.hits.PlaylistManager.extra.TITLES_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.dj.walker.hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.dj.walker.hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
           str1 = paramIntent.getStringExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME");
          // Saves afterwards only when asked and the filename is not empty. A missing filename
          // passes this test, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str1)) && (paramIntent.getBooleanExtra("com.dj.walker.hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            k = 1;
          }
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localCurrent.playlistId);
          }
          else if (localCurrent != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistBuilder(localCurrent.playlistId, localCurrent.title);
              if (this.expander != null)
              {
                String[] arrayOfFiles = localResources.getStringArray(i);
                String[] arrayOfTitles = localResources.getStringArray(j);
                String[] arrayOfDescriptions = localResources.getStringArray(m);
                String[] arrayOfTrackTypes = localResources.getStringArray(n);
                Playlist.PlaylistBuilder localExpander = this.expander;
                // The expanded playlist keeps the current playlist's description, genre, author
                // and cover art.
                localExpander.description = localCurrent.description;
                localExpander.genre = localCurrent.genre;
                localExpander.author = localCurrent.author;
                localExpander.coverArt = localCurrent.coverArt;
                localExpanded = localExpander.addTracks(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
              }
            }
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
          }
          else if (localExpanded != null)
          {
            // Status goes to EXPANDED, then to SAVING and SAVED when a save follows. The expanded
            // broadcast is sent before the save.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localExpanded);
            if (localExpanded != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.dj.walker.hits.Audio546563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              setCurrentPlaylist( localExpanded);
              localIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.PLAYLIST_ID", localExpanded.playlistId);
              this.broadcastManager.sendBroadcast( localIntent);
            }
            if (k != 0) {
              savePlaylist(localExpanded, str1);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
          }
        }
        else
        {
          // Without a current playlist there is nothing to expand, so no playlist id is sent.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.dj.walker.hits.Audio546563.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever is current, loaded or expanded; with none, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), paramIntent.getStringExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.dj.walker.hits.Audio546563.PlaylistManager.action.CANCEL".equals(str1)) {}
    }
  }
}
