/*
 * Runs playlist work on an IntentService worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * action intents. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static query methods can read it from any ContextWrapper, and results
 * go out as local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED, ERROR). The static sharedPlaylist carries a loaded playlist to a later EXPAND or
 * SAVE, so those need a prior LOAD or setSharedPlaylist call, else they end in an error status.
 * CANCEL is handled in onStartCommand on the main thread, which flags the running loader or
 * expander and stops the service.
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

public class Audio532837_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.belletix.laguwajibnasionalindonesia";
	private static final String CLASS = "Audio532837";

	private static final String PACKAGE_DOT_CLASS = PACKAGE + "." + CLASS;
	private static final String MANAGER = CLASS + "_PlaylistManager";

	/**
	 * Extra keys use the package without the class name, while actions, broadcasts and the
	 * preference file include it, so receivers must build keys the same way.
	 */
	private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";
	private static final String ACTION_PREFIX = PACKAGE_DOT_CLASS + ".PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = PACKAGE_DOT_CLASS + ".PlaylistManager.broadcast.";
	private static final String PREFS_NAME = PACKAGE_DOT_CLASS + ".PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// The status of the current or most recent operation. It is also
	// stored in preferences so that it can be read statically.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The most recently loaded or expanded playlist.
	private static Playlist sharedPlaylist = null;

	// The API for the current operations.
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Set only by the EXPAND branch; kept in a field so onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	// Fields for operation notifications and cancellation
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it.
	 */
	private volatile boolean cancelled;

	// Constructors

	public Audio532837_PlaylistManager() {
		// Names the IntentService worker thread.
		super(MANAGER);
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			ACTION_PREFIX + "LOAD",
			null,
			context,
			Audio532837_PlaylistManager.class);

		intent.putExtra(EXTRA_PREFIX + "FILENAME",
			filename);

		// A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so the staleness check
		// is skipped and any readable file is accepted.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
			0L);

		return intent;
	}

	/**
	 * Returns null when the loader was cancelled or failed (status left as the caller's LOADING),
	 * when the file is stale, missing or unreadable; only a fresh load yields a playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {

				// Taken before the load starts, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();

				this.loader.load(this, filename);

				if (this.loader.isCancelled()) {
					return result;

				} else if (this.loader.hasFailed()) {
					return result;

				} else {

					// Example: with maxAgeMillis 86,400,000 and a saved timestamp 90,000,000 ms
					// before now, age exceeds the limit and the result is STALE with null
					// returned; a timestamp in the future gives a negative age, also STALE.
					long age = now - this.loader.timestamp;

					if (maxAgeMillis > 0 &&
						(age < 0 || age > maxAgeMillis)) {

						this.setStatus(PlaylistStatus.STALE);

					} else {

						result = this.loader.getPlaylist(this);

						this.setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}

			} catch (FileNotFoundException ee) {

				this.setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ee) {

				ee.printStackTrace();

				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the enum name last written by
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS_KEY)) {

			result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
				PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix() {

		// The common prefix that both the action and broadcast names begin with.
		return PREFS_NAME + ".";
	}

	static void setSharedPlaylist(Playlist playlist) {

		// Lets other code supply the playlist that EXPAND and SAVE operate on.
		sharedPlaylist = playlist;
	}

	/**
	 * On success sets SAVED, broadcasts PLAYLIST_SAVED and returns early; a null playlist, null or
	 * empty filename, or IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			this.setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader != null) {

				try {

					this.loader.save(this, filename);

					this.setStatus(PlaylistStatus.SAVED);

					// Broadcast a message that the playlist has been saved.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					this.broadcaster.sendBroadcast(intent);

					return;

				} catch (IOException ee) {

					ee.printStackTrace();
				}
			}
		}

		// Reached only on invalid arguments or a failed write, because success returns above.
		this.setStatus(PlaylistStatus.ERROR_SAVING);

		this.broadcastError(filename, null);
	}

	// Keep track of the status before and over detachments by
	// storing it in preferences.
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString(STATUS_KEY, status.name());

				// commit writes synchronously, so a readStatus call right after setStatus sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell a cancellation from a failure;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(
				EXTRA_PREFIX + "STATUS",
				this.status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}

		this.broadcaster.sendBroadcast(intent);
	}

	// --- Query methods

	static Playlist getSharedPlaylist() {

		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {

		// The stored status is overwritten only by the next setStatus, so these report the last
		// recorded state even after the service has stopped.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	// --- Service interface methods

	@Override
	public void onCreate() {

		super.onCreate();

	 	// onHandleIntent and savePlaylist send through this, so it must be set here before any
	 	// intent is handled.
	 	this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

 		// A loader still pending or running is marked cancelled unless a save is under way,
 		// letting a save finish; a live expander is cancelled the same way.
 		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			(this.loader.isPending() ||
			this.loader.isRunning())) {

			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

 		if (this.expander != null &&
			(this.expander.isPending() ||
			this.expander.isRunning())) {

			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ((ACTION_PREFIX + "LOAD").equals(action)) {
				// LOADING is recorded before the filename is checked, so a missing filename moves
				// it straight to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The one-day default (24 × 60 × 60 × 1000 ms) applies only when the extra is
				// absent; buildLoadIntent always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
					86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

					// Checked before the result, so a CANCEL arriving after a successful load
					// discards the playlist and replaces FRESH with CANCELLED_LOADING.
					if (this.cancelled ||
						(this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {

						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);

					} else if (playlist != null) {
						if (playlist != null) {

							Intent loadedIntent = new Intent();

							loadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before broadcasting so receivers can fetch it through
							// getSharedPlaylist.
							sharedPlaylist = playlist;

							loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

							this.broadcaster.sendBroadcast(loadedIntent);

						}

					} else {

						Intent notLoadedIntent = new Intent();

						notLoadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the loader reported failure without an exception.
						notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
						notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

						this.broadcaster.sendBroadcast(notLoadedIntent);
					}

				} else {

					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}

			} else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist result = null;
				Playlist playlist = sharedPlaylist;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;

					// Each resource id defaults to 0, so callers must supply all four for
					// getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));

					// A CANCEL already seen ends the request before any resources are read.
					if (this.cancelled) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;

					} else if (playlist != null) {
						Resources resources = this.getResources();

						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (this.expander != null) {
								String[] playlistFiles = resources.getStringArray(filesResId);
								String[] playlistTitles = resources.getStringArray(titlesResId);
								String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(typesResId);

								// Pass in the variable playlist properties
								this.expander.description = playlist.description;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.link = playlist.link;
								this.expander.author = playlist.author;

								// Pass in the static properties and then expand
								result = this.expander
									.addTracks(playlistFiles, playlistTitles, playlistDescriptions, trackTypes)
									.build();
							}
						}
					}

					// A cancelled expander is reported as cancelled even if build returned a
					// playlist.
					if (this.expander != null && this.expander.isCancelled()) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						this.broadcastError(null, playlistId);

					} else if (result != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the input playlist, while sharedPlaylist is
						// replaced below by the built result.
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast the result

						if (result != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing the shared playlist with the expanded one means a later
							// SAVE writes the expanded tracks.
							sharedPlaylist = result;

							expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);

							this.broadcaster.sendBroadcast(expandedIntent);
						}

						// Saving follows the broadcast; savePlaylist moves the status on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (save) this.savePlaylist(result, filename);

					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}

				} else {
					// No shared playlist exists, so the error carries neither filename nor id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}

			} else if ((ACTION_PREFIX + "SAVE").equals(action)) {

				// savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
				// when they are not.
				this.setStatus(PlaylistStatus.SAVING);

				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

				this.savePlaylist(playlist, filename);

			} else if ((ACTION_PREFIX + "CANCEL").equals(action)) {

				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still busy; the CANCEL intent is still passed to super and
		// reaches onHandleIntent, which does nothing with it.
		if (intent != null && (ACTION_PREFIX + "CANCEL").equals(intent.getAction())) {

			this.cancelled = true;

			if (this.loader != null) {
				// Marking the loader CANCELLED makes loadPlaylist's isCancelled check return null
				// once load finishes.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (this.expander != null) {
				this.expander.cancel();
			}

 			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
