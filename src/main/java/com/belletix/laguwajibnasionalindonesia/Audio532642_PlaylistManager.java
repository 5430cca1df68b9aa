/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Each step also records a PlaylistStatus in private SharedPreferences,
 * so other components can poll progress through readStatus and the is* helpers. A successful load
 * or expansion becomes the static current playlist, and later EXPAND and SAVE requests act on it.
 * Expansion builds a full playlist from four resource string arrays and can save it straight away.
 * A CANCEL intent is handled in onStartCommand before it is queued: it flags and cancels the
 * running loader or expander, then stops the service.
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

public class Audio532642_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.action.CANCEL";

	private static final String BASE = "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = BASE + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_ERROR = BASE + "broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = BASE + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BASE + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String PREFS_NAME = "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager";

	private static final String EXTRA_BASE = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

	/**
	 * Returns the broadcast action prefix, so receivers can match the actions built from it.
	 */
	public static String getPrefix() {
		return BASE;
	}
	
	public static final String PREF_STATUS_NAME = "STATUS";

	/**
	 * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it is shared by every instance and by callers of the accessors below, and it
	 * outlives any single run of the service.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these workers.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true in this class, so once a CANCEL arrives every later request handled by
	 * this instance also sees it.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio532642_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio532642_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Only setStatus writes this key, always
	 * with an enum name, so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS_NAME)) {
			statusName = sp.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving below, because an expansion can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String canonicalName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio532642_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, canonicalName);
		// A max age of 0 turns off the staleness check in load, so any stored copy is accepted
		// whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio532642_PlaylistManager() {
		super("Audio532642_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String canonicalName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (24*60*60*1000 = 86,400,000 ms) when the extra is absent.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (canonicalName != null && !"".equals(canonicalName)) {
				Playlist playlist = load(canonicalName, maxAgeMillisecs);
				// The playlist is discarded if either the service flag or the worker's own state
				// shows a cancel that arrived during load. In that case CANCELLED_LOADING is
				// reported even if loading succeeded.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							bcIntent.putExtra(EXTRA_FILENAME, canonicalName);
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcIntent);
						}
					} else {
						// EXTRA_STATUS carries the reason load recorded, such as NOT_FOUND or
						// STALE. If the loader failed or was cancelled without an exception,
						// status is still LOADING.
						Intent bcIntent = new Intent();
						bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(EXTRA_STATUS, this.status.name());
						bcIntent.putExtra(EXTRA_FILENAME, canonicalName);
						broadcastManager.sendBroadcast(bcIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(canonicalName, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(canonicalName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist shallowPlaylist = getCurrentPlaylist();
			if (shallowPlaylist != null) {
				String sourcePlaylistId = shallowPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String canonicalName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name disables saving. A null name passes this check, but save then
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(canonicalName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// Cancellation is read once, so the two checks below agree even if a CANCEL lands
				// while the expansion is running.
				boolean cancelledBeforeExpanding = cancelled;
				if (cancelledBeforeExpanding) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, shallowPlaylist.id);
				} else if (shallowPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(shallowPlaylist.id, shallowPlaylist.title);
						if (expander != null) {
							// The four ids default to 0 when absent, and getStringArray throws
							// Resources.NotFoundException for an id that does not exist.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the shallow playlist's description, image,
							// link and author.
							expander.description = shallowPlaylist.description;
							expander.imageUrl = shallowPlaylist.imageUrl;
							expander.link = shallowPlaylist.link;
							expander.author = shallowPlaylist.author;
							// The expander is built with the shallow playlist's id and title, so
							// the expanded playlist keeps that identity.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (cancelledBeforeExpanding) {
					// CANCELLED_EXPANDING has already been set and broadcast above.
				} else if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the shallow playlist before the current playlist
					// is replaced with the expanded one.
					AudioService.onPlaylistExpanded(shallowPlaylist);
					if (expandedPlaylist != null) {
						Intent bcIntent = new Intent();
						bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcIntent);
					}
					if (saveAfterExpanding) {
						// Runs on the same worker thread and moves status on to SAVING and then
						// SAVED or ERROR_SAVING, so EXPANDED stays in the preferences only
						// briefly.
						save(expandedPlaylist, canonicalName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current. With none, save reports ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String canonicalName = intent.getStringExtra(EXTRA_FILENAME);
			save(playlist, canonicalName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
			; 
		}
	}
	
	// A non-positive maxAgeMillisecs disables the staleness check.
	private Playlist load(String canonicalName, long maxAgeMillisecs) {
		PlaylistStatus loadErr = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can mark it cancelled while load is
		// blocked inside it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the request. For
				// example, a timestamp 3,600,000 ms earlier passes the one-day default. A
				// timestamp later than the request gives a negative age, which counts as stale
				// unless the check is off.
				long requestTime = System.currentTimeMillis();
				loader.load(this, canonicalName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = requestTime - loader.timestamp;
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						loadErr = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException e) {
				loadErr = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadErr = PlaylistStatus.ERROR_LOADING;
			}
		}
		// Status is overwritten only when a specific error was recorded. A cancelled or failed
		// loader with no exception leaves LOADING in place.
		if (playlist == null && loadErr != PlaylistStatus.UNKNOWN) {
			setStatus(loadErr);
		}
		return playlist;
	}
	
	private void save(Playlist playlist, String canonicalName) {
		// Stays true unless loader.save returns normally, which covers a null playlist, a null or
		// empty name, and an IOException.
		boolean fail = true;
		if (playlist != null && canonicalName != null && !"".equals(canonicalName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL during the write marks this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, canonicalName);
				fail = false;
				setStatus(PlaylistStatus.SAVED);
				Intent bcIntent = new Intent();
				bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra(EXTRA_FILENAME, canonicalName);
				broadcastManager.sendBroadcast(bcIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (fail) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(canonicalName, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first so broadcasts read the new value. commit writes
		// synchronously, so readStatus from another component sees it as soon as this returns.
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_NAME, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String canonicalName, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, which is why every caller sets the status before
		// broadcasting. The filename and id are added only when non-null.
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (canonicalName != null) {
			bcIntent.putExtra(EXTRA_FILENAME, canonicalName);
		}
		if (playlistId != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcIntent);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING so an in-progress write is not cut short. A
		// pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy. The CANCEL intent still goes to super and is queued, where
		// onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// With no start id, this asks the service to stop whatever other start requests are
			// outstanding, and onDestroy then cancels any remaining worker.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
