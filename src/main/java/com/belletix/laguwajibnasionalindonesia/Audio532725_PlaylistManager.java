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
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Audio532725_PlaylistManager extends IntentService {

	/**
	 * Preferences file that keeps the last status under the key "STATUS", so the static accessors
	 * can read it without a service instance.
	 */
	private static final String PREFS_NAME = "com.belletix.laguwajibnasionalindonesia.Audio532725.PlaylistManager";

	/**
	 * Actions handled by this service. CANCEL is acted on in onStartCommand, not in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.belletix.laguwajibnasionalindonesia.Audio532725.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belletix.laguwajibnasionalindonesia.Audio532725.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belletix.laguwajibnasionalindonesia.Audio532725.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.belletix.laguwajibnasionalindonesia.Audio532725.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	private static final String PLAYLIST_LOADED = "com.belletix.laguwajibnasionalindonesia.Audio532725.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.belletix.laguwajibnasionalindonesia.Audio532725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.belletix.laguwajibnasionalindonesia.Audio532725.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.belletix.laguwajibnasionalindonesia.Audio532725.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = "com.belletix.laguwajibnasionalindonesia.Audio532725.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so getPrefix does not match
	 * them.
	 */
	private static final String EXTRA_FILENAME = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Default max age (one day) used when a load request carries no max age extra. */
	private static final long MANAGER_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Returns the common prefix of this playlist manager's action and broadcast names.
	 * @return The playlist manager common prefix.
	 */
	public static String getPrefix() {
		// Must stay equal to the prefix of the ACTION_ and broadcast constants above, not the
		// EXTRA_ keys.
		return "com.belletix.laguwajibnasionalindonesia.Audio532725.PlaylistManager.";
	}

	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only a CANCEL intent sets this, and nothing in this class resets it.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the static accessors work without an instance. It is shared by every instance in
	 * the process.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor.
	 */
	public Audio532725_PlaylistManager() {
		// Name of the worker thread that runs onHandleIntent.
		super("Audio532725_PlaylistManager");
	}

    /**
     * Creates an intent for starting playlist loading.
     *
     * @param context The context.
     * @param filename The filename with the source of the playlist data to load.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio532725_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 means the playlist never expires
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Loads up the Playlist and returns it or null and sets the appropriate status
	 * depending on the various results.
	 * @param filename The name of the file with the playlist data to load.
	 * @param maxAgeMillisecs The maximum age of the playlist: 0 or less = no limit.
	 * @return The Playlist or null and the status will be set according to:
	 * 1. If the loader is cancelled or failed after loading return null and unchanged status.
	 * 2. If the file is not found return null and status = NOT_FOUND.
	 * 3. If other unexpected error return null and status = ERROR_LOADING.
	 * 4. If the playlist age is more than expected return null and status STALE.
	 * 5. Otherwise return the playlist and status FRESH.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return pl;
		}
		try {
			// The time is taken before load, so the time spent loading does not count toward the
			// age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return pl;
			}
			// only a positive max age is checked; a timestamp in the future also counts as stale
			final long pl_age = now - loader.timestamp;
			// With the one-day default, a playlist stamped 25 hours ago (90000000 ms) is stale.
			// One stamped 1 hour ago (3600000 ms) is built.
			if (maxAgeMillisecs > 0 && (pl_age < 0 || pl_age > maxAgeMillisecs)) { // by time must be fresh enough
				setStatus(PlaylistStatus.STALE);
				return pl;
			}
			pl = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the caller sends PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(pl);
			return pl;
		} catch (final FileNotFoundException ignored) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	/**
	 * Reads current status.
     * We need a static method to get status, so we keep it in preferences.
     * @param context The context.
     * @return The status (unknown if not set in preferences).
     */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist Playlist currently loaded and ready to be used.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// cancel unfinished loading (unless saving) and expanding
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// A pending expander is cancelled as well as a running one.
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
     * Handle playlist actions in a background thread on a service.
     */
    @Override
	protected void onHandleIntent(final Intent intent) {
    	if (null == intent) {
    		return;
    	}
        final String action = intent.getAction();
        
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Intents from buildLoadIntent carry 0, so the one-day default applies only when the
			// extra is absent.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MANAGER_MAX_AGE_MILLISECS);
			// A missing or empty filename fails before any loader is made. A null filename is left
			// out of the error broadcast.
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over a loaded playlist. A cancelled loader, or an expander
			// cancelled earlier, also counts as cancelled.
			if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (null != playlist) {
				if (null != playlist) {
					final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before sending, so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				final Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is NOT_FOUND, STALE or ERROR_LOADING. It stays LOADING when the
				// loader failed without an exception.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
    	} else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// The static playlist is read once so a concurrent setCurrentPlaylist cannot change
    		// the source during the expand.
    		final Playlist sourcePlaylist = currentPlaylist;
    		if (sourcePlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
    			return;
    		}
    		final String plist_id = sourcePlaylist.id;

    		// Each id defaults to 0, and getStringArray(0) throws Resources.NotFoundException, so
    		// all four extras are needed.
    		final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filenameStr = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test when the flag is set. savePlaylist then ends
			// with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filenameStr) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				final Resources res = getResources();
				if (null != res) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (null != expander) {
		    			final String[] files = res.getStringArray(filesId);
		    			final String[] titles = res.getStringArray(titlesId);
		    			final String[] descriptions = res.getStringArray(descriptionsId);
		    			final String[] trackTypes = res.getStringArray(trackTypesId);
		    			
		    			// copy description, image, link and author from the current playlist
		    			expander.description = sourcePlaylist.description;
		    			expander.imageUrl = sourcePlaylist.imageUrl;
		    			expander.link = sourcePlaylist.link;
		    			expander.author = sourcePlaylist.author;
		    			// The arrays are passed in the order files, titles, descriptions, track
		    			// types.
		    			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// This is checked after expanding because onStartCommand can cancel the expander on
			// the main thread while expand runs.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plist_id);
				return; // playlist expanding was stopped
			}
			if (null != playlist) { // expanded ok
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, not the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);
				
				if (null != playlist) {
					final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast and
					// before any save.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					// Status then moves from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
					savePlaylist(playlist, filenameStr);
				}
    		} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, plist_id);
    		}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If nothing has been loaded or expanded, the playlist is null and this ends with
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
    }

	/**
	 * Writes through a new loader that wraps the playlist. The loader field is replaced, and
	 * onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preferences copy in step. commit writes before returning, so
	 * readStatus sees the new value at once.
	 */
	private void setStatus(final PlaylistStatus st) {
		status = st;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status. The filename and id extras appear only when they are non-null,
	 * so receivers must handle their absence.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != id) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Gets the current playlist.
	 *
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return (null != currentPlaylist)? (Playlist) currentPlaylist : null;
	}

	/**
	 * A convenience accessor.
	 *
	 * @return True if now expanding else false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A convenience accessor.
	 *
	 * @return True if now loading or expanding else false.
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading here.
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while the status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling happens here on the main thread because onHandleIntent runs queued intents
        // one at a time and would reach CANCEL only after the running job ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (null != loader) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (null != expander) {
        		expander.cancel();
        	}
            stopSelf();
        }
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
