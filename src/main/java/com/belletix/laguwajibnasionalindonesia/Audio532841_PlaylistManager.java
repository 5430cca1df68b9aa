/*
 * Background service that loads a saved playlist file, builds an expanded playlist from
 * string-array resources, and saves playlists, reporting each outcome as a local broadcast.
 * Callers send an intent with an action and extras to startService; onHandleIntent runs these
 * requests one at a time on the worker thread, while onStartCommand catches cancel requests on the
 * main thread and flags the active loader or expander. Progress is kept as a status, held in a
 * field and also persisted to shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. The loaded or expanded playlist is kept in a
 * static field, which the expand and save actions read as their input.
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

/**
 * A {@link android.app.IntentService} subclass for loading/saving
 * playlists in the background.
 */
public class Audio532841_PlaylistManager extends IntentService {
	static final String BROADCAST_PREFIX = "com.belletix.laguwajibnasionalindonesia.Audio532841.PlaylistManager.";
	static final String PREF_FILE_NAME = "com.belletix.laguwajibnasionalindonesia.Audio532841.PlaylistManager";
	static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 hours; a load intent uses it as its maximum age only when it carries no
	 * max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	static final String ACTION_LOAD = "com.belletix.laguwajibnasionalindonesia.Audio532841.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.belletix.laguwajibnasionalindonesia.Audio532841.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.belletix.laguwajibnasionalindonesia.Audio532841.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.belletix.laguwajibnasionalindonesia.Audio532841.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = "com.belletix.laguwajibnasionalindonesia.Audio532841.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.belletix.laguwajibnasionalindonesia.Audio532841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.belletix.laguwajibnasionalindonesia.Audio532841.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.belletix.laguwajibnasionalindonesia.Audio532841.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_ERROR = "com.belletix.laguwajibnasionalindonesia.Audio532841.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance and carries the playlist from one request
	 * to the next; expand and save find nothing here unless a load, an expand or
	 * setCurrentPlaylist has stored a playlist first.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio532841_PlaylistManager() {
		super("Audio532841_PlaylistManager");
	}

	/**
	 * Creates an intent, with the appropriate action and extras, for loading
	 * a playlist file into a Playlist object.  The intent can be passed
	 * directly to the startService() call.
	 *
	 * @param context
	 * @param filepath the previously saved file containing the playlist
	 */
	static Intent createLoadIntent(Context context, String filepath) {
		Intent i = new Intent(Audio532841_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio532841_PlaylistManager.class);
		i.putExtra(Audio532841_PlaylistManager.EXTRA_FILENAME, filepath);
		// Passing 0 turns the age check off, because loadPlaylist checks age only for positive
		// values; the one-day default applies only when the extra is absent.
		i.putExtra(Audio532841_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	// Returns null when the file is missing, cannot be read, or is older than
	// maxAgeMillis (only checked when maxAgeMillis is positive).
	private Playlist loadPlaylist(String filepath, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filepath);
			// If the loader was cancelled or failed, p stays null and the status is left at
			// whatever the caller set, which is LOADING in onHandleIntent.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: timestamp = now - 90000000 with maxAgeMillis = 86400000 gives fileAge
				// 90000000, which is over the limit, so the result is STALE; a negative age,
				// meaning a timestamp in the future, is also STALE.
				long fileAge = now - loader.timestamp;
				if (maxAgeMillis > 0
						&& (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					p = null;
				} else {
					p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh playlists; stale or failed loads never
					// reach it.
					AudioService.onPlaylistLoaded(p);
				}
			}
		} catch (FileNotFoundException fnfex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when nothing is stored; a stored string that
	 * names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(
				Audio532841_PlaylistManager.PREF_FILE_NAME,
				Context.MODE_PRIVATE
		);
		if (sp != null && sp.contains(Audio532841_PlaylistManager.PREF_KEY_STATUS)) {
			String stat = sp.getString(
					Audio532841_PlaylistManager.PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()
			);
			s = PlaylistStatus.valueOf(stat);
		}
		return s;
	}

	/**
	 * Getter that allows helpers to access the string that can be used to
	 * prefix intent actions and other names that were defined in this file.
	 */
	public static String getPrefix() {
		return Audio532841_PlaylistManager.BROADCAST_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String filepath) {
		boolean success = false;
		// A null playlist or a null or empty path skips the save and falls through to the
		// ERROR_SAVING branch below.
		if (p != null && filepath != null && !"".equals(filepath)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field so onDestroy can see it; onDestroy leaves the
			// loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) return;
			try {
				loader.save(this, filepath);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(Audio532841_PlaylistManager.ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(Audio532841_PlaylistManager.EXTRA_FILENAME, filepath);
				broadcastManager.sendBroadcast(i);
				success = true;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		// Both failure paths, invalid input and an IOException from save, end here with
		// ERROR_SAVING and an error broadcast.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sp = this.getSharedPreferences(
				Audio532841_PlaylistManager.PREF_FILE_NAME,
				Context.MODE_PRIVATE
		);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(Audio532841_PlaylistManager.PREF_KEY_STATUS, s.name());
				// commit writes synchronously, so the new status is in preferences before the next
				// step or any broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filepath, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio532841_PlaylistManager.ACTION_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever setStatus last stored, so callers must set the failure
		// status before calling this.
		i.putExtra(Audio532841_PlaylistManager.EXTRA_STATUS, status.name());
		if (filepath != null) {
			i.putExtra(Audio532841_PlaylistManager.EXTRA_FILENAME, filepath);
		}
		if (playlistId != null) {
			i.putExtra(Audio532841_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return PlaylistStatus.EXPANDING == getStatus(c);
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (PlaylistStatus.LOADING == s
				|| PlaylistStatus.EXPANDING == s);
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (PlaylistStatus.SAVING == s
				|| PlaylistStatus.EXPANDING == s);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled on shutdown, except during a
		// save; a busy expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning()
				|| loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * An IntentService must implement the onHandleIntent() method, which IntentService
	 * receives on a worker thread and launches on submission.  onHandleIntent()
	 * may do its work without regard for thread-safety concerns, because it
	 * runs on only the one worker thread.  It must accept null intent values,
	 * so it is important to verify them.
	 *
	 * @param intent the same intent that is passed to the startService() call
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio532841_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is set before reading the extras, so isLoading reports true for the
				// whole request, including the empty-path error case.
				setStatus(PlaylistStatus.LOADING);
				String filepath = intent.getStringExtra(Audio532841_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(Audio532841_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Audio532841_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if (filepath != null && !"".equals(filepath)) {
					Playlist p = loadPlaylist(filepath, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that did load is
					// discarded and reported as CANCELLED_LOADING if a cancel arrived meanwhile.
					if (cancelled
							|| (loader != null
							&& loader.isCancelled())
							|| (expander != null
							&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filepath, null);
					} else if (p != null) {
						Intent i = new Intent();
						i.setAction(Audio532841_PlaylistManager.ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						i.putExtra(Audio532841_PlaylistManager.EXTRA_FILENAME, filepath);
						i.putExtra(Audio532841_PlaylistManager.EXTRA_PLAYLIST_ID,
								p.id);
						broadcastManager.sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(Audio532841_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Audio532841_PlaylistManager.EXTRA_STATUS, status.name());
						i.putExtra(Audio532841_PlaylistManager.EXTRA_FILENAME, filepath);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
				}
			} else if (Audio532841_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The base is the static current playlist; resource IDs default to 0 when the
				// intent lacks them.
				Playlist basePlaylist = currentPlaylist;
				String basePlaylistId = null;
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int trackTypesId = 0;
				String filepath = null;
				boolean save = false;
				Playlist p = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					filesId = intent.getIntExtra(Audio532841_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(Audio532841_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(Audio532841_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(Audio532841_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filepath = intent.getStringExtra(Audio532841_PlaylistManager.EXTRA_FILENAME);
					// Saving happens only when the flag is set and the path is not empty; a null
					// path passes this test, but savePlaylist then rejects it with ERROR_SAVING.
					save = (!"".equals(filepath) && intent.getBooleanExtra(Audio532841_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false));
				}
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The cancelled flag is never reset, so once a cancel has arrived, every later
				// expand handled by this instance stops here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources r = this.getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							// Each ID must name a string-array resource; the four arrays are
							// handed together to addTracks.
							final String[] files = r.getStringArray(filesId);
							final String[] titles = r.getStringArray(titlesId);
							final String[] descriptions = r.getStringArray(descriptionsId);
							final String[] trackTypes = r.getStringArray(trackTypesId);
							// Metadata is copied from the base so the built playlist keeps its
							// description, link, author and image.
							expander.description = basePlaylist.description;
							expander.link = basePlaylist.link;
							expander.author = basePlaylist.author;
							expander.imageUrl = basePlaylist.imageUrl;
							p = expander.addTracks(
									files, titles, descriptions, trackTypes
							)
									.build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the base playlist, and it gets it before currentPlaylist
					// is replaced by the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);
					if (p != null) {
						Intent i = new Intent();
						i.setAction(Audio532841_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						i.putExtra(Audio532841_PlaylistManager.EXTRA_PLAYLIST_ID,
								p.id);
						broadcastManager.sendBroadcast(i);
					}
					// The save runs after the EXPANDED broadcast, so listeners see the expansion
					// before the SAVED or error broadcast.
					if (save) {
						savePlaylist(p, filepath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if (Audio532841_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again for valid input; for invalid input it moves
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				String filepath = intent.getStringExtra(Audio532841_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(p, filepath);
			} else if (Audio532841_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,
	                          int flags,
	                          int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy; the cancel intent itself is still queued by the super call and
		// does nothing in onHandleIntent.
		if (intent != null && Audio532841_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its own cancellation pass.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
