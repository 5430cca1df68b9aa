/*
 * A background service that loads, expands, saves and cancels playlists, handling one request
 * intent at a time on IntentService's worker thread. Each request moves a PlaylistStatus through
 * setStatus, which mirrors it into a private shared-preferences file so other components can poll
 * it with readStatus and the is... helpers. The outcome is then reported as a local broadcast. A
 * loaded or expanded playlist is kept in the static currentPlaylist, and later expand and save
 * requests act on whatever it holds (set by a load, an expand or setCurrentPlaylist). Cancel
 * intents are caught in onStartCommand on the main thread, where they flag the running loader and
 * expander.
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

public class Audio532620_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread; the worker checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio532620_PlaylistManager() {
		super("Audio532620_PlaylistManager");
	}

	/**
	 * Builds a load request with max age 0, so loadPlaylist accepts the file however old it is;
	 * the one-day default applies only when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		String action = ACTION_LOAD;
		Intent i = new Intent(action, null, context, Audio532620_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
	}

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when the preferences hold no STATUS key, as before the service has ever
        // written one; otherwise it maps the stored enum name back with valueOf.
        SharedPreferences sharedPref = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
        return (sharedPref != null) && sharedPref.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : result;
    }

    /**
     * Gives the preferences file name with a trailing dot, i.e.
     * "com.belletix.laguwajibnasionalindonesia.Audio532620.PlaylistManager.".
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * fresh enough; otherwise it returns null and the status tells why, with a cancelled or failed
     * loader leaving the LOADING status set by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
                    // 90,000,000 > maxAge, so STALE and null; a timestamp in the future makes age
                    // negative and also counts as stale.
                    long age = now - loader.timestamp;
                    // a non-positive maxAge disables the staleness check
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes p to filename through a PlaylistLoader and broadcasts PLAYLIST_SAVED with the
     * filename; a null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((p != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returns early so the success path skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // PlaylistManager is the SINGLE WRITER of the persistent "status" shared
    // preference, and sets it only via setStatus() so that it will always be
    // in sync with the in-memory "status" variable.
    private void setStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences sharedPref = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast path needs it and onHandleIntent runs only after
        // creation.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader as cancelled unless a save is under way, so a save is
        // left to finish; an active expander is cancelled regardless of status.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status becomes LOADING before the filename is checked, so even an invalid request
            // passes through LOADING on its way to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: a playlist loaded just before a cancel is
                    // neither stored in currentPlaylist nor broadcast as loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent intentCopy = new Intent();
                            intentCopy.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentCopy.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sendBroadcast so receivers that call
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = result;
                            intentCopy.putExtra(EXTRA_FILENAME, filename);
                            intentCopy.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(intentCopy);
                        }
                    } else {
                        // Carries the status name so receivers can tell STALE, NOT_FOUND,
                        // ERROR_LOADING, or a LOADING left by a failed loader, apart.
                        Intent intentCopy = new Intent();
                        intentCopy.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentCopy.addCategory(Intent.CATEGORY_DEFAULT);
                        intentCopy.putExtra(EXTRA_STATUS, status.name());
                        intentCopy.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentCopy);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the static currentPlaylist, not on data in the intent; with
                // none present it fails at once with ERROR_EXPANDING and no playlist id.
                Playlist collapsedPlaylist = currentPlaylist;
                String playlistId = null;
                if (collapsedPlaylist != null) {
                    playlistId = collapsedPlaylist.id;
                    // Each of the four array resource ids defaults to 0 when absent, so callers
                    // must supply all of them.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test and
                    // then makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.id);
                        return;
                    } else if (collapsedPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Copies the collapsed playlist's id, title and metadata, then builds
                            // the expanded playlist from four parallel string arrays describing
                            // the tracks.
                            expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
                            if (expander != null) {
                                String[] filesArray = r.getStringArray(filesId);
                                String[] titlesArray = r.getStringArray(titlesId);
                                String[] descriptionsArray = r.getStringArray(descriptionsId);
                                String[] trackTypesArray = r.getStringArray(trackTypesId);
                                expander.description = collapsedPlaylist.description;
                                expander.imageUrl = collapsedPlaylist.imageUrl;
                                expander.author = collapsedPlaylist.author;
                                expander.link = collapsedPlaylist.link;
                                expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Checked after building because a cancel intent can arrive while addTracks
                    // runs.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(collapsedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentCopy = new Intent();
                            intentCopy.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentCopy.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the collapsed playlist before broadcasting, so receivers
                            // and any later save see the expanded one.
                            currentPlaylist = expandedPlaylist;
                            intentCopy.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentCopy);
                        }
                        // Runs after the expanded broadcast, moving status from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it for the
     * worker; catching cancel here lets it reach a load or expansion already running instead of
     * waiting behind it.
     */
    @Override
	public int onStartCommand(Intent intent,
            int flags,
            int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still handed to super below, and onHandleIntent does
                // nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Reports the current status field, so callers set the status first; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static final String PREFIX_SUFFIX = "Audio532620.PlaylistManager"; 
	/**
	 * Serves both as the shared-preferences file name and as the prefix of actions and broadcasts,
	 * e.g. ACTION_LOAD is PREFIX + ".action.LOAD".
	 */
	private static final String PREFIX = "com.belletix.laguwajibnasionalindonesia." + PREFIX_SUFFIX;
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.";

	/**
	 * 86,400,000 ms; used only for a load intent that lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 1 day

	private static final String ACTION_LOAD_SUFFIX = "LOAD";
	private static final String ACTION_LOAD = PREFIX + ".action." + ACTION_LOAD_SUFFIX;
    private static final String EXTRA_FILENAME_SUFFIX = "FILENAME";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + EXTRA_FILENAME_SUFFIX;
    private static final String EXTRA_MAX_AGE_MILLISECS_SUFFIX = "MAX_AGE_MILLISECS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS_SUFFIX;

	private static final String ACTION_SAVE_SUFFIX = "SAVE";
	private static final String ACTION_SAVE = PREFIX + ".action." + ACTION_SAVE_SUFFIX;

	private static final String ACTION_EXPAND_SUFFIX = "EXPAND";
	private static final String ACTION_EXPAND = PREFIX + ".action." + ACTION_EXPAND_SUFFIX;
	private static final String EXTRA_FILES_RES_ID_SUFFIX = "FILES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + EXTRA_FILES_RES_ID_SUFFIX;
	private static final String EXTRA_TITLES_RES_ID_SUFFIX = "TITLES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + EXTRA_TITLES_RES_ID_SUFFIX;
	private static final String EXTRA_DESCRIPTIONS_RES_ID_SUFFIX = "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID_SUFFIX;
	private static final String EXTRA_TRACK_TYPES_RES_ID_SUFFIX = "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID_SUFFIX;
    private static final String EXTRA_SAVE_AFTER_EXPANDING_SUFFIX = "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING_SUFFIX;

    private static final String ACTION_CANCEL_SUFFIX = "CANCEL";
	private static final String ACTION_CANCEL = PREFIX + ".action." + ACTION_CANCEL_SUFFIX;

    private static final String BROADCAST_PLAYLIST_LOADED_SUFFIX = "PLAYLIST_LOADED";
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them; each
	 * intent adds CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast." + BROADCAST_PLAYLIST_LOADED_SUFFIX;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX = "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast." + BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX;
    private static final String BROADCAST_ERROR_SUFFIX = "ERROR";
	private static final String BROADCAST_ERROR = PREFIX + ".broadcast." + BROADCAST_ERROR_SUFFIX;
    private static final String BROADCAST_PLAYLIST_SAVED_SUFFIX = "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast." + BROADCAST_PLAYLIST_SAVED_SUFFIX;
	private static final String BROADCAST_PLAYLIST_EXPANDED_SUFFIX = "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast." + BROADCAST_PLAYLIST_EXPANDED_SUFFIX;

	private static final String EXTRA_STATUS_SUFFIX = "STATUS";
	/**
	 * The status name goes on error and not-loaded broadcasts, the playlist id on loaded, expanded
	 * and some error broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + EXTRA_STATUS_SUFFIX;
	private static final String EXTRA_PLAYLIST_ID_SUFFIX = "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + EXTRA_PLAYLIST_ID_SUFFIX;
}
