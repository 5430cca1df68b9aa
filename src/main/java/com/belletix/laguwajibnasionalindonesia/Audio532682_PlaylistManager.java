/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches by action: loading goes
 * through loadPlaylist, expanding builds a new playlist from four string-array resources, and
 * saving goes through savePlaylist. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll it through the static read helpers. The
 * static currentPlaylist is shared with callers: EXPAND and SAVE act on it, and successful load
 * and expand broadcasts replace it before sending. A CANCEL intent is handled in onStartCommand on
 * the main thread, so it can interrupt work that is already running.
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

public class Audio532682_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_PREFIX = "com.belletix.laguwajibnasionalindonesia.Audio532682.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the last status under PREF_STATUS, written
	 * by setStatus and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.belletix.laguwajibnasionalindonesia.Audio532682.PlaylistManager";
	
	public static final String ACTION_LOAD					= PACKAGE_PREFIX + "action.LOAD"; 
	public static final String ACTION_EXPAND				= PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE					= PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL				= PACKAGE_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED		= PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED	= PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED		= PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED		= PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR					= PACKAGE_PREFIX + "broadcast.ERROR";
	
	public static final String PARAM_FILENAME				= EXTRA_PREFIX + "extra.FILENAME";
	public static final String PARAM_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String PARAM_FILES_RES_ID			= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String PARAM_STATUS					= EXTRA_PREFIX + "extra.STATUS";
	public static final String PARAM_PLAYLIST_ID			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Shared preferences keys
	public static final String PREF_STATUS	= "STATUS";
	
	/**
	 * Used only when a LOAD intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_FRESHNESS_MILLISECS = 86400000L; // one day
	
	/**
	 * The job now running on the worker thread; volatile so a CANCEL handled on the main thread
	 * sees the current instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives a single service instance and is what getCurrentPlaylist returns to
	 * callers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread and read on the worker thread; nothing shown resets it, so it stays
	 * true for the rest of this instance.
	 */
	volatile private boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio532682_PlaylistManager() {
		super("Audio532682_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The broadcast methods use this manager, so it must exist before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks a pending or running load as cancelled; while status is SAVING, loader holds a
		// save job, and that job is left running.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job the
		// worker is busy with; the CANCEL intent is still queued by super, where onHandleIntent
		// matches no action and ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				final long maxAgeMilliseconds = 
					intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_FRESHNESS_MILLISECS);
				
				// A missing or empty filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				
				// Checked after loading, so a cancel that arrives during the load yields
				// CANCELLED_LOADING and an ERROR broadcast instead of a result.
				if (cancelled || 
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result covers NOT_FOUND, STALE, ERROR_LOADING and a failed loader; the
				// not-loaded broadcast carries whichever status was set.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so a later setCurrentPlaylist does not change
				// what this request expands.
				Playlist playlistToExpand = currentPlaylist;
				
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = playlistToExpand.id;
				
				// The default of 0 is not a valid resource id, and Resources.getStringArray throws
				// NotFoundException for it, so callers must supply all four ids.
				final int filesResId = 
					intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				final int titlesResId = 
					intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				final int descriptionsResId = 
					intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
					intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(PARAM_FILENAME);
				boolean saveAfterExpanding = false;
				
				// Only an empty filename turns saving off; with a null filename the flag is still
				// read, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = 
						intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
				}
				
				final Playlist playlist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					playlist = null;
					return;
				} else if (playlistToExpand != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before the build starts, so a CANCEL arriving during
						// addTracks can reach it.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.title = playlistToExpand.title;
							expander.author = playlistToExpand.author;
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				
				// Checked after the build, because a cancel can arrive while tracks are being
				// added.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist that was expanded, while
					// broadcastPlaylistExpanded publishes the newly built one as currentPlaylist.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Saving happens after the EXPANDED broadcast, so listeners get EXPANDED first and
				// then SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current when the request runs; a null playlist or filename
				// ends as ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(PARAM_FILENAME);
				
				savePlaylist(playlistToSave, filename);
				
				return;
			}
		}
	}
	
	/* The following methods run in the caller's thread.
	 * 
	 */
	
	static PlaylistStatus readStatus(ContextWrapper parent) {
		// Returns UNKNOWN when no status has been written yet; Enum.valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = parent.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ((sharedPrefs != null) && sharedPrefs.contains(PREF_STATUS)) {
			String statusStr = 
				sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	/**
	 * Reads the persisted status, so it answers for the service even when no instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper parent) {
		final PlaylistStatus status = readStatus(parent);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper parent) {
		final PlaylistStatus status = readStatus(parent);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper parent) {
		final PlaylistStatus status = readStatus(parent);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio532682_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio532682_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a stored playlist of any age.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/* The following methods run in a separate thread.
	 * 
	 */

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				final long playlistAge = now - loader.timestamp;
				// With the default max age of 86,400,000 ms and a file saved 30 hours earlier,
				// playlistAge is 108,000,000, which is above the limit, so the result is STALE and
				// null. A timestamp later than now gives a negative age, which is also stale
				// unless maxAgeMilliseconds is 0 or below.
				if ((maxAgeMilliseconds <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMilliseconds))) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Reached only for a fresh playlist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field with one that wraps the playlist; onDestroy checks for
			// SAVING so that it does not cancel this job.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached when an argument is missing or the write throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus on any thread sees the new value as
				// soon as this returns.
				editor.commit();
			}
		}
	}
	
	/* The following methods run in a separate thread and broadcast the result.
	 * 
	 */

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intentLoaded = new Intent();
			intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
			intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			// Assigned before sending, so receivers can read the loaded playlist through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			intentLoaded.putExtra(PARAM_FILENAME, filename);
			intentLoaded.putExtra(PARAM_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intentLoaded);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intentNotLoaded = new Intent();
		intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded, such as NOT_FOUND or STALE.
		intentNotLoaded.putExtra(PARAM_STATUS, status.name());
		intentNotLoaded.putExtra(PARAM_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intentNotLoaded);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intentSaved = new Intent();
		intentSaved.setAction(ACTION_PLAYLIST_SAVED);
		intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentSaved.putExtra(PARAM_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intentSaved);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intentExpanded = new Intent();
			intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
			intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intentExpanded.putExtra(PARAM_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intentExpanded);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intentLoadingError = new Intent();
		intentLoadingError.setAction(ACTION_ERROR);
		intentLoadingError.addCategory(Intent.CATEGORY_DEFAULT);
		intentLoadingError.putExtra(PARAM_STATUS, status.name());
		// Filename and playlist id are added only when known, so receivers must allow for either
		// extra to be absent.
		if (filename != null) {
			intentLoadingError.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			intentLoadingError.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intentLoadingError);
	}
}
