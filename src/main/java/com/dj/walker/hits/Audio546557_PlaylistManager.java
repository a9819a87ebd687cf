/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast whose action starts with getActionPrefix(). LOAD reads a saved file
 * through PlaylistLoader and rejects it when it is older than the allowed age. EXPAND uses
 * PlaylistBuilder to rebuild the current playlist's tracks from four string-array resources. SAVE
 * writes the current playlist to a file. Results are kept in a static field read through
 * getCurrentPlaylist, and every status change is also written to private SharedPreferences so
 * getStatus can poll it. CANCEL is intercepted in onStartCommand, which flags the running loader
 * or builder.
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

public class Audio546557_PlaylistManager extends IntentService
{
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Nothing in this class ever clears this flag, so it affects every later intent handled by the
	 * same instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * This static field is shared across instances; LOAD and EXPAND write it, and EXPAND and SAVE
	 * read it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The prefix builds every action and broadcast name, and its text up to the last dot names the
	 * SharedPreferences file used for status.
	 */
	public static String getActionPrefix()
	{
		return "com.dj.walker.hits.Audio546557.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio546557_PlaylistManager.currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// Naming this class as the component routes the intent to this service.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio546557_PlaylistManager.class);
		intent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check. The one-day default in onHandleIntent
		// applies only when the extra is absent.
		intent.putExtra("com.dj.walker.hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio546557_PlaylistManager()
	{
		super("Audio546557_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.dj.walker.hits.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty name fails at once; with a null name the error broadcast carries
				// no FILENAME extra.
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = null;

					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Don't broadcast success if cancelled
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent playlistIntent = new Intent();
							playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast is sent, so receivers
							// can read it immediately.
							currentPlaylist = playlist;
	
							playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", filename);
							playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
	
							this.broadcaster.sendBroadcast(playlistIntent);
						}
					}
					else // playlist == null)
					{
						final Intent playlistIntent = new Intent();
						playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS explains the failure: STALE, NOT_FOUND or ERROR_LOADING. It stays
						// LOADING when the loader failed or was cancelled without throwing.
						playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.STATUS", status.name());
						playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(playlistIntent);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist rawPlaylist = currentPlaylist;
				if (rawPlaylist != null)
				{
					Playlist playlist = null;
					// Each id defaults to 0, so callers must supply a real string-array id for all
					// four before resources are read.
					final int filesResId = intent.getIntExtra("com.dj.walker.hits.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dj.walker.hits.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dj.walker.hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dj.walker.hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistId = rawPlaylist.playlistId;
					final String filename = intent.getStringExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dj.walker.hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, rawPlaylist.playlistId);
						playlist = null;
					}
					else if (rawPlaylist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							// The builder keeps the raw playlist's id and metadata and builds its
							// tracks from parallel arrays, matched by index.
							this.expander = new Playlist.PlaylistBuilder(rawPlaylist.playlistId, rawPlaylist.title);
							if (this.expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								this.expander.title = rawPlaylist.title;
								this.expander.author = rawPlaylist.author;
								this.expander.description = rawPlaylist.description;
								this.expander.link = rawPlaylist.link;
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after the build finishes, so a cancelled build never
					// becomes the current playlist.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before any receiver hears the
						// broadcast.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							final Intent playlistIntent = new Intent();
							playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;

							playlistIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

							this.broadcaster.sendBroadcast(playlistIntent);
						}
						// Saving then overwrites the stored status EXPANDED with SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							this.savePlaylist(playlist, filename);
					}
					else // playlist == null)
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else // (rawPlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Do nothing -- handled by onStartCommand
			}
		}
	}

	/**
	 * Returns null for any missing, stale, failed or cancelled load, leaving the reason in status;
	 * a fresh playlist is also passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age. Example: with maxAge 500, a timestamp 1000 ms earlier gives age
				// 1000 and STALE; a timestamp in the future gives a negative age and is also
				// STALE.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// a saved playlist older than maxAgeMillisecs is not used
					long ageMillisecs = now - this.loader.timestamp; 
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename)
	{
		boolean failed = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces this.loader with one that wraps the playlist, so a later CANCEL or
			// onDestroy acts on the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
					failed = false;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// failed stays true unless save returns normally, so bad arguments and an IOException both
		// end as ERROR_SAVING.
		if (failed)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name sent is whatever setStatus last set, which is why every caller sets
		// status before broadcasting.
		errorIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			errorIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		this.broadcaster.sendBroadcast(errorIntent);
	}

	private void broadcastSaved(String filename)
	{
		final Intent savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		savedIntent.putExtra("com.dj.walker.hits.PlaylistManager.extra.FILENAME", filename);

		this.broadcaster.sendBroadcast(savedIntent);
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		final SharedPreferences settings = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The in-memory copy serves this instance's broadcasts, while the persisted copy serves
	 * getStatus in other components; commit writes synchronously.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so cancelling here
		// reaches a job the worker thread is still running.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null)
				this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// An ongoing save is left alone; only loading or saving started outside the SAVING status
		// is cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
				this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as saving here and as loading in isLoading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
	    // Lets other components replace the playlist that EXPAND and SAVE will use.
	    Audio546557_PlaylistManager.currentPlaylist = playlist;
	}
}
