/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and through a status name kept in shared
 * preferences. A load reads a file through Playlist.PlaylistLoader and, unless the file is older
 * than the allowed age, stores the result in a static slot. An expand builds a larger playlist
 * from that slot plus string-array resources and may then save it. A save writes the slot to a
 * file, so the slot must be filled first, by a load or by setLoadedPlaylist. Cancel requests are
 * caught in onStartCommand on the main thread and flagged through volatile fields that the worker
 * checks.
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

public class Audio532693_PlaylistManager extends IntentService {
	/**
	 * Status of the latest step in this instance, sent as EXTRA_STATUS in error and not-loaded
	 * broadcasts. It is volatile because onDestroy reads it on the main thread while the worker
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save. It is kept in a field so that onStartCommand and
	 * onDestroy, running on the main thread, can mark it cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set in onCreate, and every broadcast goes through it, so results reach only receivers in
	 * this app.
	 */
	private LocalBroadcastManager broadcastManager;
	private static final String PREFS_NAME = "com.belletix.laguwajibnasionalindonesia.Audio532693.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name and getStatus parses it back with valueOf.
	 */
	private static final String STATUS_PERSISTENCE_KEY = "STATUS";
	private static final String ACTION_BROADCAST_PREFIX = "com.belletix.laguwajibnasionalindonesia.Audio532693.PlaylistManager.broadcast";
	/**
	 * PLAYLIST_LOADED carries the filename and playlist id, EXPANDED the id, SAVED the filename,
	 * and ERROR or NOT_LOADED the status name.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + ".ERROR";
	private static final String ACTION_PREFIX = "com.belletix.laguwajibnasionalindonesia.Audio532693.PlaylistManager.";
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_PREFIX = "com.belletix.laguwajibnasionalindonesia.PlaylistManager";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set only by a cancel intent in onStartCommand and never cleared in this instance, so later
	 * load or expand requests handled before the service is destroyed take their cancelled branch.
	 */
	private volatile boolean cancelled;
	
	// Playlist shared between requests instead of being passed through the intents
	private static Playlist loadedPlaylist;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The name given to IntentService labels its worker thread.
	 */
	public Audio532693_PlaylistManager() {
		super(Audio532693_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which runs only for a positive
	 * limit, unlike the one-day default that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio532693_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, 
				filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
		return intent;
	}
	
	/**
	 * Returns null with STALE, NOT_FOUND or ERROR_LOADING for a stale, missing or unreadable file.
	 * It also returns null when the loader is cancelled or has failed, leaving the caller's
	 * LOADING status in place. On success it sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader == null) {
			return(playlist);
		}
		
		try {
			// Taken before the load, so the age is measured from when the request started.
			long startTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return(playlist);
			}
			long lastLoadTime = playlistLoader.timestamp;
			// Example: a start at 10000 and a file stamped 4000 give an age of 6000, which with a
			// limit of 5000 is STALE and returns null. A stamp later than the start gives a
			// negative age, which is also treated as stale.
			long age = startTime - lastLoadTime;
			if((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return(null);
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return(playlist);
	}
	
	/**
	 * Reads the status stored by any instance, so code outside the service can query it with only
	 * a ContextWrapper. It returns UNKNOWN when nothing was stored, and valueOf throws
	 * IllegalArgumentException for a stored string that matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains(STATUS_PERSISTENCE_KEY)) {
				String statusStr = preferences.getString(STATUS_PERSISTENCE_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return(status);
	}
	
	/**
	 * Fills the shared slot that EXPAND and SAVE read, without running a load.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		Audio532693_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so the static query methods see the new status as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(STATUS_PERSISTENCE_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name lets receivers tell which step failed. The filename and id are
	 * attached only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Requires a non-null playlist and a non-empty filename. Otherwise, or when save throws
	 * IOException, it ends in ERROR_SAVING with an error broadcast. Success returns early, after
	 * SAVED and its broadcast, so the failure tail is skipped.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		if((null != playlist) && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field, so cancel requests and onDestroy see this loader
			// rather than a previous load's.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(null==playlistLoader) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	static Playlist getLoadedPlaylist() {
		return(loadedPlaylist);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as loading. isSaving below does the same, so during an expand both report
	 * true.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any request, since every broadcast path uses broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we are saving, let that operation finish
		if(status != PlaylistStatus.SAVING) {
			// Only a pending or running loader is marked, by setting its state directly, the same
			// way onStartCommand does.
			if((null != playlistLoader) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled even while the status is SAVING.
		if((null != playlistExpander) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can hand over a null intent when the service is restarted.
		if(null == intent) {
			return;
		}
		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			// Stored before validation, so isLoading reports true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An absent extra defaults to 86400000 ms, which is one day.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if((null == filename) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Only broadcast the results if we weren't cancelled
			if(cancelled || (null != playlistLoader) && playlistLoader.isCancelled() || (null != playlistExpander) && playlistExpander.isCancelled()) {
				// Cancellation is checked after the load returns, so a cancelled request reports
				// CANCELLED_LOADING and leaves the shared slot unchanged even if a playlist was
				// read.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				if(null != playlist) {
					if(null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful, uncancelled load replaces the shared slot.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
					// when the loader was cancelled or failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on the playlist left by the last load or setLoadedPlaylist. With none, the
			// expand fails at once.
			Playlist inPlaylist = loadedPlaylist;
			if(null == inPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured before expansion, so cancel and error broadcasts name the input playlist.
			String inPlaylistId = inPlaylist.id;

			// Absent ids default to 0. getStringArray throws Resources.NotFoundException for an id
			// that does not exist, so callers supply all four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// An empty filename turns saving off. A null filename does not, and savePlaylist then
			// reports ERROR_SAVING.
			if("".equals(filename)) {
				saveAfterExpanding = false;
			} else {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist playlist = null;
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inPlaylist.id);
				return;
			} else {
				if(null != inPlaylist) {
					Resources res = getResources();
					if(null != res) {
						playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
						if(null != playlistExpander) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the input's description, link, author
							// and image.
							playlistExpander.description = inPlaylist.description;
							playlistExpander.link = inPlaylist.link;
							playlistExpander.author = inPlaylist.author;
							playlistExpander.imageUrl = inPlaylist.imageUrl;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// Did we get cancelled during the time we were expanding?
			if((null != playlistExpander) && (playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inPlaylistId);
				return;
			} else {
				if((null != playlist)) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(inPlaylist);
					if(null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the slot, so a later SAVE writes the
						// expanded version.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs on this same worker thread before the next request starts, and
					// moves the status through SAVING to SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inPlaylistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again only when its inputs are valid, so this covers the
			// failing case as well.
			setStatus(PlaylistStatus.SAVING);
			Playlist inPlaylist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(inPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intercept ACTION_CANCEL on start, cancel any running loader or expander, and stop ourselves
		// so that this condition is immediately noticed
		if((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread while onHandleIntent may be busy, and the
			// volatile field makes the flag visible to the worker.
			cancelled = true;
			if(null != playlistLoader) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(null != playlistExpander) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent still goes to super, so it is queued and then ignored by
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
