/*
 * An IntentService that loads, expands and saves a playlist one intent at a time on its worker
 * thread and reports each outcome through local broadcasts. Each step writes a PlaylistStatus both
 * to a volatile field and to private shared preferences, so the static query methods can read
 * progress from any context. The last loaded or expanded playlist is held in a static field:
 * EXPAND builds on it and SAVE writes it, so a LOAD or setCurrentPlaylist must come first. CANCEL
 * is caught in onStartCommand on the main thread, where it flags cancellation and stops any loader
 * or expander already in progress.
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

public class Audio532650_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value persisted. broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * its name, so the status must be set before either runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced on every load or save. It is volatile because onStartCommand and onDestroy read it
	 * on the main thread while the worker thread writes it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL. Nothing here resets it, so every later intent handled by this instance sees
	 * it as true.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so that the playlist outlives the service instance, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The max age is 0, and loadPlaylist checks age only when it is above zero. A load started
	 * from here therefore skips the staleness check, and any readable file counts as FRESH.
	 */
	static Intent createLoadIntent(Context context, String path) {

		Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager.action.LOAD", null, context, Audio532650_PlaylistManager.class);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", path);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. For example,
	 * with a max age of 86,400,000 ms and a file stamped 90,000,000 ms before now, age exceeds the
	 * max, so the status becomes STALE and null is returned. A loader that fails or is cancelled
	 * without throwing writes no status, which leaves LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is captured before load so that the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// a negative age means the device clock was set back
					long age = now - storage.timestamp;
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						playlist = null;
						persistStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						persistStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent publishes
						// it or broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				persistStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix() {
		return "com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null playlist, a null filename or an empty filename skips straight to the error path. That
	 * path, like an IOException from save, persists ERROR_SAVING and sends an ERROR broadcast.
	 */
	private void savePlaylist(Playlist value, String filename) {

		boolean saved = false;

		if (value != null && filename != null && !"".equals(filename)) {

			persistStatus(PlaylistStatus.SAVING);

			// The loader is stored in the field so that onDestroy can see it, and onDestroy does
			// not cancel it while the status is SAVING.
			storage = new Playlist.PlaylistLoader(value);
			if (storage == null)
				return;
			try {
				storage.save(this, filename);
				persistStatus(PlaylistStatus.SAVED);
				saved = true;
				Intent intent = new Intent();
				intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
		}

		if (!saved) {
			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value.
	 */
	private void persistStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Takes the status from the field, so callers persist the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio532650_PlaylistManager() {
		super("Audio532650_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop any unfinished background work
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			// A save in progress is left to finish. Only a pending or running load is flagged as
			// cancelled.
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is persisted first so that isLoadingOrExpanding reports true for the
				// whole load.
				persistStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
				// The default of 24 × 60 × 60 × 1000 = 86,400,000 ms applies only when the extra
				// is absent.
				final long maxPlaylistAge = intent.getLongExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {

					Playlist value = loadPlaylist(filename, maxPlaylistAge);
					// A result is discarded if a cancel arrived while loading, even when the load
					// itself succeeded.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (value != null) {
							if (value != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = value;
								broadcast.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", value.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is what loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING. It can also still be LOADING when the loader failed
							// without throwing.
							broadcast.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						persistStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager.action.EXPAND".equals(action)) {

				persistStatus(PlaylistStatus.EXPANDING);

				Playlist value = null;
				// Takes a local snapshot so that a concurrent setCurrentPlaylist cannot change the
				// base playlist partway through.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {

					String errorPlaylistId = basePlaylist.id;
					// The intent must carry all four array ids, because getStringArray throws
					// Resources.NotFoundException for an id, such as the default 0, that names no
					// array.
					int filesResId = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if (expander != null) {
									String[] filenames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(typesResId);

									expander.description = basePlaylist.description;
									expander.imageUrl = basePlaylist.imageUrl;
									expander.link = basePlaylist.link;
									expander.author = basePlaylist.author;

									// The four arrays are passed to addTracks side by side. The
									// base playlist's id, title, description, image, link and
									// author carry over to the built playlist.
									value = expander.addTracks(filenames, titles, descriptions, types).build();
								}
							}
						}
					}

					// A cancel during the build is reported with the base playlist's id, because
					// no expanded id exists.
					if (expander != null && expander.isCancelled()) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, errorPlaylistId);
					} else {

						if (value != null) {

							persistStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(basePlaylist);

							if (value != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = value;
								broadcast.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", value.id);
								broadcaster.sendBroadcast(broadcast);
							}

							// The save runs on the same worker thread after the EXPANDED
							// broadcast, so listeners learn of the expansion before the save
							// result.
							if (saveAfterExpanding) {
								savePlaylist(value, filename);
							}
						} else {
							persistStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, errorPlaylistId);
						}
					}
				} else {
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager.action.SAVE".equals(action)) {

				// SAVING is persisted even if the arguments later prove invalid, in which case
				// savePlaylist replaces it with ERROR_SAVING.
				persistStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME"));
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager.action.CANCEL".equals(action)) {

				// handled in onStartCommand
			}
		}

	}

	/**
	 * This runs on the main thread as each intent arrives, so a CANCEL takes effect while the
	 * worker thread is still busy. The CANCEL intent is still queued by the superclass, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if ("com.belletix.laguwajibnasionalindonesia.Audio532650.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels a pending or running
				// loader or expander a second time.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
