/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast plus a status name stored in shared preferences.
 * Callers start it with action intents. onStartCommand handles cancel on the main thread by
 * raising a flag and cancelling the active loader or expander, while onHandleIntent does the
 * actual work. Loaded or expanded playlists go into a static field, so an expand or save acts on
 * whatever the last load, expand or setCurrentPlaylist left there.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio532687_PlaylistManager extends IntentService
{
	public static String getActionPrefix()
	{
		return "com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.";
	}
	
	/**
	 * Action and broadcast names share the prefix from getActionPrefix; the extra keys use their
	 * own fixed prefix instead.
	 */
	public static final String
		ACTION_LOAD							= getActionPrefix() + "action.LOAD",
		ACTION_EXPAND						= getActionPrefix() + "action.EXPAND",
		ACTION_SAVE							= getActionPrefix() + "action.SAVE",
		ACTION_CANCEL						= getActionPrefix() + "action.CANCEL",

		PLAYLIST_LOADED						= getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		PLAYLIST_EXPANDED					= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		PLAYLIST_SAVED						= getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		PLAYLIST_NOT_LOADED					= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		ERROR								= getActionPrefix() + "broadcast.ERROR",

		EXTRA_FILENAME						= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
		EXTRA_FILES_RES_ID					= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID					= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID			= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID			= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING			= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS				= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID					= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS						= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";

	/**
	 * One day, 86,400,000 ms; used as the load age limit only when a load intent carries no
	 * max-age extra.
	 */
	public static final long
		DEFAULT_PLAYLIST_MAX_AGE_MILLISECS	= DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
	 * outlives this service instance.
	 */
	private static Playlist
		currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager
		broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader
		playlistLoader;
	private volatile Playlist.PlaylistExpander
		playlistExpander;
	/**
	 * Set on the main thread by a cancel intent and checked by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean
		cancelled;
	private volatile PlaylistStatus
		status						= PlaylistStatus.UNKNOWN;

	public Audio532687_PlaylistManager()
	{
		super("Audio532687_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent;
		
		intent
			= new Intent();
		intent.setClass(context, Audio532687_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in load, so a playlist from this intent is
		// used however old its file is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Reads the status name that setStatus committed, which lets other components query progress
	 * without binding to the service; UNKNOWN if nothing was stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus
			status;
		SharedPreferences
			preferences;
		
		status
			= PlaylistStatus.UNKNOWN;
		preferences
			= context.getSharedPreferences(
				"com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager", 0);
		if (preferences != null && preferences.contains("STATUS"))
		{
			status
				= PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here and as saving in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus
			status;
		
		status
			= getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus
			status;
		
		status
			= getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed; in the last two cases the status stays LOADING and the caller detects the cancel
	 * itself.
	 */
	private Playlist load(final String filename, final long maxAgeMillisecs)
	{
		Playlist
			playlist;
		
		playlist
			= null;
		playlistLoader
			= new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				final long
					currentTimeMillis;
				
				currentTimeMillis
					= System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long
						timeMillis;
					
					// Age of the stored playlist. Example: with the one-day limit and a timestamp
					// 90,000,000 ms ago, 90,000,000 > 86,400,000 gives STALE; a negative age,
					// meaning a timestamp in the future, is also treated as stale.
					timeMillis
						= currentTimeMillis - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0
						&& (timeMillis < 0
						|| timeMillis > maxAgeMillisecs))
					{
						playlist
							= null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist
							= playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist
			= playlist;
	}
	
	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void save(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader
				= new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent
					intent;
				
				intent
					= new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory field that broadcasts read and commits the name synchronously so
	 * getStatus sees it as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		SharedPreferences.Editor
			editor;
		SharedPreferences
			preferences;
		
		this.status
			= status;
		preferences
			= getSharedPreferences(
				"com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager",
				0/*Context.MODE_PRIVATE*/);
		if (preferences != null)
		{
			editor
				= preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so receivers can tell which step failed or was cancelled;
	 * null ids are omitted from the intent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent
			intent;
		
		intent
			= new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be ready before onHandleIntent runs, since every result is sent through it.
		broadcastManager
			= android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
	/**A save in progress is not cancelled*/
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state
				= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**@see #cancelled*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel can reach work that is
		// already running on the worker thread instead of waiting behind it.
		if (intent != null)
		{
			final String
				action;
			
			action
				= intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled
					= true;
				if (playlistLoader != null)
				{
					playlistLoader.state
						= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued; onHandleIntent matches no branch for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String
				action;
			
			action
				= intent.getAction();
			// The max age defaults to one day only if the extra is absent; intents from
			// createLoadIntent carry 0.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String
					filename;
				final long
					maxAgeMillisecs;
				
				filename
					= intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs
					= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist
						playlist;
					
					playlist
						= load(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// ERROR with CANCELLED_LOADING and not PLAYLIST_NOT_LOADED.
					if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist == null)
					{
						final Intent
							broadcast;
						
						broadcast
							= new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here says why nothing was loaded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
					}
					
					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent
								broadcast;
							
							broadcast
								= new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist
								= playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
			/**Expands the current playlist*/
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist
					basePlaylist;
				Playlist
					expandedPlaylist;
				final String
					sourcePlaylistId;
				String
					filename;
				boolean
					saveAfterExpanding;
				
				// Expansion works from the static current playlist, so a load or
				// setCurrentPlaylist must come first or this ends in ERROR_EXPANDING.
				basePlaylist
					= currentPlaylist;
				expandedPlaylist
					= null;
				if (basePlaylist != null)
				{
					sourcePlaylistId
						= basePlaylist.id;
					final int
						
						filesResId,
						titlesResId,
						
						descriptionsResId,
						trackTypesResId;
					
					// The four resource ids default to 0 when absent; each names a string array
					// read as parallel track data below.
					filesResId
						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename
						= intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A missing filename leaves the flag to the
					// extra, and the later save then reports ERROR_SAVING.
					saveAfterExpanding
						= !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						expandedPlaylist
							= null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, basePlaylist.id);
						return;
					}
					else
					{
						if (basePlaylist != null)
						{
							final Resources
								resources;
							
							resources
								= this.getResources();
							if (resources != null)
							{
								playlistExpander
									= new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if (playlistExpander != null)
								{
									String[]
										media, titles, descriptions, trackTypes;
									
									media
										= resources.getStringArray(filesResId);
									titles
										= resources.getStringArray(titlesResId);
									descriptions
										= resources.getStringArray(descriptionsResId);
									trackTypes
										= resources.getStringArray(trackTypesResId);
								/**Copy the base playlist's attributes to the expander*/
									playlistExpander.description
										= basePlaylist.description;
									playlistExpander.imageUrl
										= basePlaylist.imageUrl;
									playlistExpander.link
										= basePlaylist.link;
									playlistExpander.author
										= basePlaylist.author;
										
									// The expander receives the base id and title plus the copied
									// fields, so the built playlist keeps the base identity with
									// the tracks from the arrays added.
									expandedPlaylist
										= playlistExpander.addTracks(media, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				// Catches a cancel that arrived while tracks were being added or built.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, sourcePlaylistId);
					return;
				}
				// A null result, for example when resources were unavailable, leads to
				// ERROR_EXPANDING with the source id.
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The service is given the base playlist object, not the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);
					
					if (expandedPlaylist != null)
					{
						final Intent
							broadcast;
						
						broadcast
							= new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						currentPlaylist
							= expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
						
					if (saveAfterExpanding)
					{
						// Runs after PLAYLIST_EXPANDED is sent, so a save failure is reported
						// separately and the expanded playlist stays current.
						save(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, sourcePlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if nothing was loaded, save reports
				// ERROR_SAVING.
				save(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
}
