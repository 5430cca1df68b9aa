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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving the
 * application's playlist data.
 */
@SuppressWarnings({
        "FieldCanBeLocal",
        "UnusedDeclaration"
        })
public class Audio532629_PlaylistManager extends IntentService {
    /**
     * Current status, also persisted in the shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The local broadcast manager is used to send any local messages to the activity.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * This variable is used for reading and saving playlists.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * This variable is used for expanding playlists.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Set once a cancel action has been received.
     */
    private volatile boolean cancelled;

    /**
     * Reference to the current playlist, so that other components can read it.
     */
    private static Playlist currentPlaylist;

    /**
     * The name given to the super class is used for the worker thread.
     */
    public Audio532629_PlaylistManager() {
        // IntentService hands intents to this one worker thread one at a time, so a load, an
        // expand and a save never run at the same time.
        super(Audio532629_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before any intent is delivered, and every broadcast and sendError relies on
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the store is left alone, so a write in progress is not cancelled.
        // Otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        // The superclass stops the worker thread, so it is called last, after both tasks have been
        // flagged.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist from the given local file
                updateStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // We allow the caller to specify a maximum age for a cached version of the
                // playlist, and also provide a default maximum age
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename ends the load with ERROR_LOADING. sendError leaves
                // out the filename when it is null.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(playlistFilename, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation wins over a result that was read. The flag, the store or any
                    // expander still held from an earlier expand reports CANCELLED_LOADING.
                    // Nothing in this class clears the flag once it is set.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Notify the receiver that the playlist was loaded
                            final Intent loadedIntent = new Intent();
                            // These broadcasts go through LocalBroadcastManager, so only receivers
                            // in this process get them.
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Send a broadcast informing the activity that the playlist was not loaded
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status was left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        // It stays LOADING when the store reported cancelled or failed without
                        // throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // "Expand" the currently loaded playlist with the tracks from the given resource
                // arrays
                updateStatus(PlaylistStatus.EXPANDING);
                // This local hides the static field, which is why the expanded result is stored
                // below through the class name.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    // The current playlist is null, so we cannot expand it
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null /*String playlistFilename*/, null /* String playlistId*/);
                } else {
                    final String playlistId = currentPlaylist == null ? null :
                            currentPlaylist.id;
                    // All four resource ids must be supplied. An absent one defaults to 0, and no
                    // resource has that id, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(playlistFilename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null /*String playlistFilename*/, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] fileArray = resources.getStringArray(filesResId);
                                final String[] titleArray = resources.getStringArray(titlesResId);
                                final String[] descriptionArray =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypeArray =
                                        resources.getStringArray(trackTypesResId);
                                playlist = playlistExpander.addTracks(fileArray, titleArray, descriptionArray,
                                        trackTypeArray).build();
                            }
                        }
                    }
                    // Cancellation is tested before the null result, so a cancel reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above, before building.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null /*String playlistFilename*/, playlistId);
                    } else if (playlist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null /*String playlistFilename*/, playlistId);
                    } else {
                        // Notify the receiver that the playlist was expanded
                        updateStatus(PlaylistStatus.EXPANDED);
                        // This receives the playlist as it was before expansion. The expanded one
                        // becomes current just below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio532629_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                updateStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // This saves the static playlist. If none is loaded, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // We do nothing here -- all the work is done in the onStartCommand() method
            }
        }
    }

    /**
     * Handles the "cancel" intent as soon as it arrives, rather than queueing it behind the
     * running work.
     */
    @SuppressWarnings("null")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so a cancel takes effect at
        // once instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent is still queued, including a cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the playlist data using the given playlist filename.
     * Sends a <code>BROADCAST_PLAYLIST_SAVED</code> intent action upon success, and a
     * <code>BROADCAST_ERROR</code> intent action upon failure.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, a null filename or an empty filename sends an error and writes nothing.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(playlistFileName, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // The store is kept in the field so onDestroy and a cancel can reach it during the
            // write.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    // SAVED is set only after write returns. FileNotFoundException is an
                    // IOException, so it also ends in ERROR_SAVING.
                    playlistStore.save(this, playlistFileName);
                    updateStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(playlistFileName, null);
                }
            }
        }
    }

    /**
     * Loads the playlist data from the given local file. Returns <code>null</code> if the load
     * was cancelled or failed, or if the file is older than the maximum age.
     * @param maxAgeMillisecs the maximum age of the saved local file; not checked if not positive.
     */
    @SuppressWarnings("null")
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The store is assigned before reading so a cancel from onStartCommand can reach this
        // read.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so time spent reading does not count toward
                // the file's age.
                final long nowTimestamp = System.currentTimeMillis();
                playlistStore.load(this, playlistFileName);
                if (playlistStore.isCancelled()) {
                    // Cancelled, so return "null"
                } else if (playlistStore.hasFailed()) {
                    // Failed, so return "null"
                } else {
                    final long fileAge = nowTimestamp - playlistStore.timestamp;
                    // Example: with the default 86,400,000 ms, a file saved 25 hours ago is
                    // 90,000,000 ms old, which makes it STALE. A timestamp in the future gives a
                    // negative age, and that is STALE too.
                    if (maxAgeMillisecs > 0L && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // This is called on the worker thread, with a playlist that has just been
                        // built.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is an expected case, so no stack trace is printed.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends an error intent with the current status. If the playlist
     * filename is present, it will send that, and if the playlist ID is present it will send that.
     */
    private void sendError(String playlistFilename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when sending, so callers must call updateStatus first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Persists the status variable in the shared preferences.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        // This name must match the one in readStatus, or the status written here will not be found
        // there.
        final SharedPreferences prefs = getSharedPreferences(
                "com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status variable.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is no longer a constant,
            // for example after renaming one.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.";
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Expanding also counts as loading. The status survives process death, so an interrupted
        // load stays LOADING until the next update.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Expanding counts as saving as well, since it may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        // This is valid only in this process. It is null until a load or expand succeeds or
        // setCurrentPlaylist is called.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio532629_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Broadcast action Indicates the current playlist was loaded and is available in
     * <code>currentPlaylist</code>. Contains the <code>EXTRA_FILENAME</code> and the
     * <code>EXTRA_PLAYLIST_ID</code>.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action Indicates that the playlist was not loaded.  Contains both the
     * <code>EXTRA_STATUS</code> and <code>EXTRA_FILENAME</code>.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action Indicates that the current playlist was saved to the specified file
     * <code>EXTRA_FILENAME</code>.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action Indicates that the current playlist was expanded. Contains the
     * <code>EXTRA_PLAYLIST_ID</code>.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent action Indicates that there was an error while loading, saving or expanding the
     * current playlist. Contains the <code>EXTRA_STATUS</code>, and the
     * <code>EXTRA_FILENAME</code> and <code>EXTRA_PLAYLIST_ID</code> when known.
     */
    private static final String BROADCAST_ERROR =
            "com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.ERROR";



    // PRIVATE CONSTANT ACTIONS AND EXTRAS //

    /**
     * Action indicates that the playlist should be loaded. Contains the <code>EXTRA_FILENAME</code>
     * and optionally the <code>EXTRA_MAX_AGE_MILLISECS</code> extras.
     */
    private static final String ACTION_LOAD =
            "com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.action.LOAD";

    /**
     * Action indicates that the playlist should be expanded. Contains the
     * <code>EXTRA_FILES_RES_ID</code>, <code>EXTRA_TITLES_RES_ID</code>,
     * <code>EXTRA_DESCRIPTIONS_RES_ID</code>, <code>EXTRA_TRACK_TYPES_RES_ID</code>,
     * <code>EXTRA_FILENAME</code> and <code>EXTRA_SAVE_AFTER_EXPANDING</code> extras.
     */
    private static final String ACTION_EXPAND =
            "com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.action.EXPAND";

    /**
     * Action indicates that the current playlist should be saved. Contains the
     * <code>EXTRA_FILENAME</code> extra only, since the playlist is a static field.
     */
    private static final String ACTION_SAVE =
            "com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.action.SAVE";

    /**
     * Action indicates that the running load or expand should be cancelled.
     */
    private static final String ACTION_CANCEL =
            "com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS =
            "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID =
            "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID =
            "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // 1000 × 24 × 60 × 60 = 86,400,000 ms, which is one day. It applies only when the intent
    // carries no max-age extra.
    private static final long DEFAULT_MAX_AGE_MILLISECS = (1000L * 24L * 60L * 60L);

    // LOCAL PUBLIC UTILITY METHODS //

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent localIntent = new Intent(ACTION_LOAD, null, context,
                Audio532629_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // 0 turns off the age check, so loads started from here never come back STALE.
        localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return localIntent;
    }
}
