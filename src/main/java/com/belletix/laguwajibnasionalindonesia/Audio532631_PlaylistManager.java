/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file,
 * cancel) on the IntentService worker thread, one queued intent at a time. Each step records a
 * PlaylistStatus in private SharedPreferences, so the static isLoading/isExpanding/isSaving
 * queries can read progress from any component. Results go out as local broadcasts that carry the
 * filename, the playlist id or the status name. Load and expand store their result in the static
 * currentPlaylist, which expand and save later read. Cancel is handled in onStartCommand on the
 * main thread and sets flags that the worker checks after each step.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio532631_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager";
	private static final String ACTION_PREFIX_WITH_DOT = ACTION_PREFIX + ".";
	// extras use a prefix without the activity part
	private static final String EXTRA_PREFIX = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX_WITH_DOT + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX_WITH_DOT + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX_WITH_DOT + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX_WITH_DOT + "action.CANCEL";

	public static final String BROADCAST_ERROR = ACTION_PREFIX_WITH_DOT + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_WITH_DOT + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_WITH_DOT + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_WITH_DOT + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_WITH_DOT + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these workers on the main
	 * thread while onHandleIntent sets them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Shared by every instance of the service: set by a successful load or expand and by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private static final String STATUS = "STATUS";
	/**
	 * The status lives under a preferences file named after the action prefix, under the single
	 * key STATUS.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio532631_PlaylistManager()
	{
		super("Audio532631_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio532631_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
		// accepted whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loads, the loader was neither cancelled nor failed,
	 * and the file is fresh enough. In every other case it returns null and leaves the reason in
	 * status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time the load takes is not counted in the file's
				// age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestamp;
					// A negative age (timestamp in the future) also counts as stale. Example: max
					// age 86,400,000 and a timestamp 90,000,000 ms before now give STALE and a
					// null result.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.getPlaylist(this);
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

	/**
	 * The stored name must match a PlaylistStatus constant, since valueOf throws
	 * IllegalArgumentException otherwise. A missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME,
				contextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(STATUS))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX_WITH_DOT;
	}

	static void setCurrentPlaylist(Playlist currentplaylist)
	{
		currentPlaylist = currentplaylist;
	}

	/**
	 * Any failure, whether a null playlist, a null or empty filename or an IOException, ends in
	 * ERROR_SAVING and an error broadcast. Only a completed save sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean ok = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					ok = true;
					setStatus(PlaylistStatus.SAVED);

					// send broadcast to interested party to notify that
					// saving has finished
					final Intent playlistSaved = new Intent();
					playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					if (filename != null)
						playlistSaved.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(playlistSaved);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a status read by readStatus right after this call already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;

		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the failure status before calling
		// this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		// Expanding is also reported as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		// Expanding is also reported as saving, since an expand can end in a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader in the middle of a save is not cancelled when the service is destroyed. Only a
		// running or pending load is.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& ((loader.isRunning()) || (loader.isPending())))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String action = (intent != null) ? intent.getAction() : null;

		// intent to load playlist
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = (String) intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the max age is 24 hours, 60 * 60 * 24 * 1000 = 86,400,000 ms.
			// createLoadIntent passes 0 instead.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 60 * 60 * 24 * 1000);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				final Playlist result = loadPlaylist(filename, maxAgeMilliSecs);

				// Only report the result if neither this service nor one of
				// its workers was cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
					// send broadcast to interested party to notify that loading
					// has finished
					if (result != null)
					{
						final Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = result;
						if (filename != null)
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
						playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(playlistLoaded);
					}
					else
					{
						final Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						if (filename != null)
							playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(playlistNotLoaded);
					}
			}
		}
		// intent to expand playlist
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			String filename = null;
			Playlist playlist = null;
			boolean save = false;
			// This local copy hides the static field of the same name. Further down,
			// this.currentPlaylist refers to the static field.
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				String playlistId = currentPlaylist.id;
				// Each resource id must name a string array. A missing extra gives 0, which
				// getStringArray rejects with Resources.NotFoundException.
				final int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
					save = true;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else
					if (currentPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null)
							{
								final String currentFiles[] = resources.getStringArray(fileArrayId);
								final String titles[] = resources.getStringArray(titleArrayId);
								final String descriptions[] = resources.getStringArray(descriptionArrayId);
								final String trackTypes[] = resources.getStringArray(trackTypeArrayId);
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								// The expanded playlist keeps the id, title, description, image,
								// author and link of the current one, with the tracks from the
								// four arrays added.
								playlist = expander.addTracks(currentFiles, titles, descriptions, trackTypes).build();
							}
						}
					}

				// Only report the result if the expander was not cancelled.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);

						// send broadcast to interested party to notify that
						// expanding has finished
						if (playlist != null)
						{
							final Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared current playlist with the expanded one before
							// the broadcast goes out.
							this.currentPlaylist = playlist;
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistLoaded);
						}

						if (save)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		// intent to save playlist
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			final String filename = (String) intent.getStringExtra(EXTRA_FILENAME);
			// Saves the shared current playlist. If none has been loaded or expanded yet, the
			// result is ERROR_SAVING and an error broadcast.
			savePlaylist(currentPlaylist, filename);
		}
		// intent to cancel is handled in onStartCommand
		else if (ACTION_CANCEL.equals(action))
		{
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while onHandleIntent is still busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// cancel any running activities
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass. onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
