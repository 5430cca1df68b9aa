package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class handles loading (deserializing) of a playlist from a file, and expanding
 * the contents of the playlist with track info from resource arrays.
 * It also handles saving (serializing) a playlist to a file
 * and handles broadcasting messages about the loading/expansion/saving status of a Playlist
 * to components who register to receive messages about those events.
 */

public class Audio532681_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty.
     * It stays set as long as the process lives, and a new process starts with it null. Load and
     * expand replace it, and expand reads it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Constructor
     */
    public Audio532681_PlaylistManager() {
        // The name goes to the single worker thread. Intents reach onHandleIntent one at a time,
        // in the order they arrived.
        super("Audio532681_PlaylistManager");
    }

    /** Current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Current playlist loader */
    private volatile Playlist.PlaylistLoader loader;

    /** Current playlist expander */
    private volatile Playlist.PlaylistExpander expander;

    /** Cancelled flag */
    private volatile boolean cancelled;

    /** Local broadcaster for the status messages */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Name of the preferences file that holds the last status under the key "STATUS". readStatus
     * lets other components read it without the service running.
     */
    private static final String PREFS_TAG = "com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager";

    /**
     * Get the prefix for intent actions for this class
     *
     * @return The prefix
     */
    public static String getActionPrefix() {
        return "com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.";
    }

    /**
     * The action prefix for intent actions for this class
     */
    private static final String ACTION_PREFIX
            = Audio532681_PlaylistManager.getActionPrefix();

    /**
     * The prefix for the names of the Intent extras of this class
     */
    private static final String EXTRA_PREFIX
            = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.";

    /**
     * The action of the Intent to kick off the loading of a playlist
     */
    static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";

    /**
     * The name of the Intent extra holding the filename of the playlist
     */
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * The action of the Intent to kick off the expansion of the current playlist
     */
    static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";

    /**
     * The name of the Intent extra holding the resource id of the array of filenames for expansion
     */
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * The name of the Intent extra holding the resource id of the array of titles for expansion
     */
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * The name of the Intent extra holding the resource id of the array of descriptions
     * for expansion
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * The name of the Intent extra holding the resource id of the array of track types
     * for expansion
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * The name of the Intent extra holding the maximum age in millisecs of a loaded playlist
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The name of the Intent extra holding the flag indicating that we should save the playlist
     * after expansion
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The action of the Intent to kick off the saving of the current playlist
     */
    static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";

    /**
     * The action of the Intent to cancel a currently running task
     */
    static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";

    /**
     * The prefix for the actions of the intents to broadcast messages about state changes
     */
    static final String BROADCAST_ACTION_PREFIX
            = ACTION_PREFIX + "broadcast.";

    /**
     * The action of the Intent to broadcast that the playlist has been loaded
     */
    static final String BROADCAST_ACTION_PLAYLIST_LOADED
            = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * The action of the Intent to broadcast that the playlist has NOT been loaded
     */
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
            = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * The action of the Intent to broadcast that the playlist has been expanded
     */
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
            = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * The action of the Intent to broadcast an error or a cancellation
     */
    static final String BROADCAST_ACTION_ERROR_EXPANDING_PLAYLIST
            = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * The action of the Intent to broadcast that the playlist has been saved
     */
    static final String BROADCAST_ACTION_PLAYLIST_SAVED
            = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * The name of the Intent extra holding the playlist status
     */
    static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The name of the Intent extra holding the playlist id
     */
    static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Creates an intent to load the playlist whose filename the caller supplies
     *
     * @param context  The context to add to the intent
     * @param filename The filename
     * @return The intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio532681_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, since only a positive max
        // age is compared. Without this extra, onHandleIntent would fall back to one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Needs the service as a context, so it is set here and not in the constructor.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while work may still be running on the worker thread. It marks the
     * loader cancelled and cancels the expander so that thread sees the cancellation when it
     * checks.
     */
    @Override
    public void onDestroy() {

        // A playlist that is being saved isn't cancelled
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.isRunning()) || (loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * newStatus must not be null, since name() is called on it. The in-memory status and the
     * stored copy are kept in step.
     */
    private void setStatus(final PlaylistStatus newStatus) {

        status = newStatus;

        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_TAG, Context
                .MODE_PRIVATE);

        SharedPreferences.Editor sharedPreferencesEditor;

        if (sharedPreferences != null) {

            sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null) {

                try {
                    sharedPreferencesEditor.putString("STATUS",
                            newStatus.name());

                } finally {
                    // commit() runs in the finally block and writes synchronously. A readStatus
                    // call right after setStatus returns therefore sees the new value. The write
                    // blocks the worker thread, not the main thread.
                    sharedPreferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Errors and cancellations share one action, and receivers tell them apart by EXTRA_STATUS.
     * That extra carries the current status, so callers must call setStatus first. Null filename
     * or id extras are left out.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ACTION_ERROR_EXPANDING_PLAYLIST);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Cancel any currently running task
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
        // A cancel intent is still passed on and queued. It reaches onHandleIntent, matches no
        // action there, and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle loading, expanding and saving of a playlist
     *
     * @param intent Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

        Playlist playlist = null;
        if (intent != null) {

            final String action = intent.getAction();

            // Handle request to load a playlist serialized in a file
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils
                        .DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename))) {

                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // A loaded playlist is discarded if any of the three cancel signals fired.
                    // currentPlaylist then keeps its previous value.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
                            ((expander == null) || (!expander.isCancelled()))) {

                        // Broadcast that the playlist was loaded/not loaded
                        if (playlist != null) {

                            if (playlist != null) {
                                Intent statusIntent = new Intent();
                                statusIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast so receivers calling getCurrentPlaylist
                                // get the new playlist.
                                currentPlaylist = playlist;

                                statusIntent.putExtra(EXTRA_FILENAME, filename);
                                statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(statusIntent);
                            }
                        }

                        // Not loaded
                        else {

                            // Broadcast info that playlist wasn't loaded
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING. It stays LOADING if the loader reported cancel or
                            // failure without an exception.
                            statusIntent.putExtra(EXTRA_STATUS, status.name());
                            statusIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(statusIntent);
                        }

                    }

                    // Cancelled during loading/parsing
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

                // Missing filename is an error
                else {
                    // Reached for a null or empty filename.
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(errorStatus);
                    broadcastError(filename, null);
                }

            }

            // Handle request to expand a previously loaded playlist
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist newPlaylist;

                // Get the current, previously loaded/imported playlist
                final Playlist alreadyLoadedPlaylist = currentPlaylist;

                if (alreadyLoadedPlaylist != null) {

                    final String playlistId = alreadyLoadedPlaylist.id;

                    // Get the additional info
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. In that case savePlaylist
                    // later reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, alreadyLoadedPlaylist.id);
                        newPlaylist = null;
                        return;
                    } else {

                        // Expand the playlist
                        if (alreadyLoadedPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {

                                // Stored in the field before building so that onDestroy or a
                                // cancel intent can reach it from the main thread.
                                expander = new Playlist.PlaylistExpander(alreadyLoadedPlaylist.id,
                                        alreadyLoadedPlaylist.title);

                                if (expander != null) {

                                    String[] fileNames = resources.getStringArray
                                            (filesResId);

                                    String[] titles = resources.getStringArray(titlesResId);

                                    String[] descriptions = resources.getStringArray
                                            (descriptionsResId);

                                    String[] trackTypes = resources.getStringArray
                                            (trackTypesResId);

                                    // Provide info for expanded playlist
                                    expander.description = alreadyLoadedPlaylist.description;
                                    expander.imageUrl = alreadyLoadedPlaylist.imageUrl;
                                    expander.link = alreadyLoadedPlaylist.link;
                                    expander.author = alreadyLoadedPlaylist.author;

                                    // Expand
                                    newPlaylist = expander.addTracks(fileNames, titles,
                                            descriptions, trackTypes).build();
                                } else {
                                    newPlaylist = null;
                                }
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    }

                    // Check to see if task was cancelled
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    // Task completed
                    else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(alreadyLoadedPlaylist);

                            // Broadcast info that the playlist has been expanded
                            if (newPlaylist != null) {
                                Intent statusIntent = new Intent();
                                statusIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast, as in the load branch.
                                currentPlaylist = newPlaylist;

                                statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(statusIntent);
                            }

                            if (saveAfterExpanding) {
                                // Runs after the expanded broadcast, so the status moves on from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(newPlaylist, filename);
                            }
                        }

                        // Expansion error
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }

                // Error expanding, playlist hasn't been loaded yet
                else {
                    // Also reached after a process restart, when the static playlist is null
                    // again.
                    errorStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(errorStatus);
                    broadcastError(null, null);
                }
            }

            // Handle request to save a previously loaded playlist
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Save the playlist
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they work from any component whether or not the
     * service is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a string
     * that is not a constant name. setStatus stores name(), which valueOf reverses.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);

        if ((sharedPreferences != null) &&
                (sharedPreferences.contains("STATUS"))) {

            String defaultValue = PlaylistStatus.UNKNOWN.name();

            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", defaultValue));
        }

        return status;
    }

    /**
     * The next expand works on the playlist set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio532681_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns null when the file is stale, not found, unreadable, cancelled or failed. Cancel and
     * failure leave the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        PlaylistStatus errorStatus;

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Taken before the load so that the time spent loading doesn't add to the age.
                final long now = System.currentTimeMillis();

                // Load
                loader.load(this, filename);

                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    final long age = now - loader.timestamp;
                    // Example: max age 86,400,000 ms, saved 90,000,000 ms ago, so the file is
                    // stale. A negative age, from a timestamp later than now, is also stale.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Convert the deserialized playlist info to a Playlist object
                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // Called only for a fresh, complete load.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        PlaylistStatus errorStatus;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

            // Set before the loader field is replaced, so onDestroy sees SAVING and leaves this
            // loader alone.
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {
                    loader.save(this, filename);
                    // SAVED is set before the broadcast so receivers calling readStatus see it.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast info that the playlist has been saved
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    errorStatus = PlaylistStatus.ERROR_SAVING;
                    setStatus(errorStatus);
                    broadcastError(filename, null);
                }
            }
        }

        // Error
        else {
            errorStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(errorStatus);
            broadcastError(filename, null);
        }
    }

}
