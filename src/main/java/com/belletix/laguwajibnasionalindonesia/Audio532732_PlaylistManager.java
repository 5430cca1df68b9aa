/*
 * Runs playlist work on the background queue of an IntentService: it loads a playlist from a file,
 * expands the current playlist with tracks taken from string-array resources, and saves a playlist
 * back to a file. Results go out as local broadcasts carrying the filename, the playlist id or a
 * status name. Each call to setStatus also commits the status to shared preferences, so other
 * components can poll progress through the static readStatus helpers without binding. The loaded
 * or expanded playlist sits in a static field that EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come before them. A CANCEL intent is acted on in onStartCommand, ahead
 * of the queue, so it can flag work that is already running.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio532732_PlaylistManager extends IntentService
{
	static final String PREFERENCES_NAME = "com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager";
	static final String STATUS_SETTING = "STATUS";

	static final String LOAD_ACTION = "com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.action.LOAD";
	static final String EXPAND_ACTION = "com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.action.EXPAND";
	static final String SAVE_ACTION = "com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.action.SAVE";
	static final String CANCEL_ACTION = "com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.action.CANCEL";

	static final String PLAYLIST_LOADED_BROADCAST = "com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST = "com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST = "com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR_BROADCAST = "com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.ERROR";

	static final String FILENAME_EXTRA = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE_MILLISECS_EXTRA = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS_EXTRA = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID_EXTRA = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID";
	static final String FILES_RES_ID_EXTRA = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Builds an explicit LOAD intent for this service. Callers that build their own LOAD intent
	 * and leave out the max-age extra get the one-day default from onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio532732_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// 0 disables the age check
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load was cancelled, failed, found the file stale or missing, or hit an
	 * I/O error. The status left behind tells those cases apart; a cancelled or failed loader
	 * leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Storing the loader in the volatile field lets a CANCEL handled on the main thread, or
		// onDestroy, mark this loader cancelled while it is still loading.
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before the load, so the time spent loading never adds to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long ageMillisecs = now - playlistFile.timestamp;
					// With a max age of 86400000 and a timestamp 90000000 ms before now, the age
					// exceeds the limit and the result is STALE. A timestamp in the future gives a
					// negative age and is also stale. A max age of 0 accepts any age.
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.getPlaylist(this);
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
	 * Returns UNKNOWN until a status has been stored. The stored string must be an enum constant
	 * name, which setStatus guarantees by writing status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null && preferences.contains(STATUS_SETTING))
		{
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_SETTING, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The returned name ends with an extra dot, so it is not the same string as the preferences
	 * file that readStatus and setStatus open.
	 */
	public static String getPreferencesName()
	{
		return (PREFERENCES_NAME + ".");
	}

	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE intents work on, without
	 * going through a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING at once. Otherwise the
	 * status moves from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING if the
	 * write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader wrapping this playlist goes into the shared field. onDestroy skips
			// cancelling that field while the status is SAVING, so destroying the service does not
			// interrupt a save in progress.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the in-memory status, which broadcastError and the NOT_LOADED broadcast send as
	 * STATUS_EXTRA, and commits it synchronously so readStatus in another component sees it right
	 * away.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(STATUS_SETTING, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers must call setStatus first, because the broadcast carries the current status name so
	 * receivers can tell a cancellation from an error. The filename and playlist id extras are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			broadcast.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by CANCEL and read on the worker thread. Nothing in this class resets
	 * it, so every later LOAD or EXPAND handled by the same instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio532732_PlaylistManager()
	{
		super("Audio532732_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a loader that is still pending or running, unless a save is under way, and cancels
	 * any unfinished expander.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && playlistFile != null)
		{
			if (playlistFile.isPending() || playlistFile.isRunning())
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (CANCEL_ACTION.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				// LOADING is stored first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes priority over any result. The expander check can also
					// match an expander left cancelled by an earlier EXPAND, because that field is
					// never cleared.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The NOT_LOADED broadcast carries the status that explains why: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
						// throwing.
						if (playlist == null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(STATUS_EXTRA, status.name());
							broadcast.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(FILENAME_EXTRA, filename);
								broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				// EXPAND works on whatever currentPlaylist holds. Without an earlier LOAD or
				// setCurrentPlaylist, it ends in ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename disables the save. A missing (null) filename passes this
					// test, so with the extra set, savePlaylist later reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null)
								{
									// Each resource ID must name a string array, and the four
									// arrays are passed together to addTracks.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander takes the current playlist's attributes and is
									// given the resource arrays.
									playlistExpander.description = playlist.description;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.link = playlist.link;
									playlistExpander.author = playlist.author;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancelled expander is reported before the result is checked, even when
					// build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, because
						// currentPlaylist is replaced only after this call.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after EXPANDED is stored and broadcast, so the status
						// moves on to SAVING, and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				// Saves whatever currentPlaylist holds. savePlaylist sets SAVING again, or
				// replaces it with ERROR_SAVING if the playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
}
