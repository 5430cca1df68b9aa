/*
 * Runs playlist loading, expansion and saving as an IntentService, so each queued request runs in
 * order on one worker thread and reports its outcome through local broadcasts. Callers start it
 * with an action intent; onHandleIntent dispatches to loadPlaylist, the expander branch or
 * savePlaylist, and each path records a PlaylistStatus through setStatus. That status is written
 * to private shared preferences so the static helpers can read it without a service instance. The
 * static currentPlaylist is the state shared between requests: loading and expanding replace it,
 * and expanding and saving read it. A CANCEL intent is caught in onStartCommand on the main thread
 * and flags or cancels whatever loader or expander the worker is using.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for managing playlists asynchronously.<br/>
 * A helper method is provided to build the intent that loads a playlist.
 * </p>
 */
public class Audio532670_PlaylistManager extends IntentService {
    /**
     * Action names that onHandleIntent dispatches on; CANCEL is handled only in onStartCommand,
     * and all four begin with the string returned by getActionPrefix.
     */
    private static final String ACTION_LOAD 
            = "com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE
            = "com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND
            = "com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL
            = "com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.action.CANCEL";

    /**
     * Intent and broadcast extra keys; unlike the actions and broadcasts, these share a prefix
     * without the Audio532670 segment.
     */
    private static final String EXTRA_FILENAME
            = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID
            = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS
            = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key under which setStatus stores the enum name that getStatus reads
     * back.
     */
    private static final String PREF_NODE  = "com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app process get them; each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = "com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.ERROR";

    /**
     * Mirrors the last value passed to setStatus for this instance; broadcastError and the
     * NOT_LOADED broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist survives between requests and service instances, and so other classes
     * can reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent;
     * once true it stays true for this instance, so every later load or expand on it is treated as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save on the worker thread, and read by onStartCommand and
     * onDestroy on the main thread to mark it cancelled, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    
    
    
    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio532670_PlaylistManager() {
        super("Audio532670_PlaylistManager");
    }

    
    /**
     * Builds an intent that starts this service to perform action LOAD Playlist,
     * with no maximum age for the playlist file.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio532670_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age is not positive, so loadPlaylist skips the age check for intents built here;
        // the 24-hour default in onHandleIntent applies only when this extra is missing.
        long defaultMsExpiration = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMsExpiration);
        return intent;
    }

    
    /**
     * Called by onHandleIntent to actually load the playlist.
     *
     * @param filename the playlist file to read
     * @param maxAgeMilliSecs is maximum age of a playlist file.
     *                        If not positive then any modification date is OK
     * @return the loaded playlist, or null if not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stays null when the loader is cancelled or has failed, the file is stale or missing, or
        // an IOException occurs.
        Playlist playlist = null;

        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Captured before the load so the age is measured from when the request started;
                // the value is milliseconds from System.currentTimeMillis.
                long currentTimeInMicrosecs = System.currentTimeMillis();
                //  Get the playlist age
                fileHandler.load(this, filename);
                if ((!fileHandler.isCancelled()) && (!fileHandler.hasFailed())) {
                    // Example: with maxAgeMilliSecs 86400000 and a timestamp 1000 ms before now,
                    // elapsed is 1000 and the playlist loads; a file two days old gives elapsed
                    // 172800000, which exceeds the limit, so the status becomes STALE and null is
                    // returned.
                    long elapsed = currentTimeInMicrosecs - fileHandler.timestamp;
                    if ((maxAgeMilliSecs > 0L) && ((elapsed < 0L) || (elapsed > maxAgeMilliSecs))) {
                        // Do not load the playlist file:
                        // - its modification date is in the future, or
                        // - it has been modified too long ago.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    //  Either there is no expiry or the playlist age is OK.
                    //  Read the playlist.
                    playlist = fileHandler.getPlaylist(this);
                    // FRESH is recorded and AudioService notified before onHandleIntent checks for
                    // cancellation, so both happen even if the load is later reported as
                    // cancelled.
                    setStatus(PlaylistStatus.FRESH);
                    // If the loader reports cancelled or failed, neither branch runs, the status
                    // left by onHandleIntent (LOADING) stays, and null is returned.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                //  Record an error opening or loading the playlist file
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    /**
     * Reads preferences rather than the instance field, so any component can query the last
     * recorded status while the service is stopped or running in another request; with nothing
     * stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxt) {
        // Get the last status of this service recorded in the preferences.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctxt.getSharedPreferences(PREF_NODE, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                String statusName = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored string always comes from PlaylistStatus.name() in setStatus, so
                // valueOf maps it back to the same constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
   /**
    * Each path ends in SAVED or ERROR_SAVING; a null or empty filename or null playlist fails at
    * once without touching any file.
    */
   private void savePlaylist(Playlist newPlaylist, String filename) {
        // Synchronously write the playlist to the named file.

        if ((newPlaylist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist and kept in fileHandler; onDestroy skips
            // cancelling it while the status is SAVING.
            fileHandler = new Playlist.PlaylistLoader(newPlaylist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    /**
     * The field is set first so broadcastError sees the new value; commit writes synchronously, so
     * getStatus callers see the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Record the status in the preferences.
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREF_NODE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_STATUS, newStatus.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name plus whichever of the filename and playlist id are non-null,
     * so receivers can tell which request failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status through getStatus, so they reflect the last
     * setStatus call in any instance.
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        return (getStatus(ctxt) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so onCreate must have run
        // before any request is handled, as the service lifecycle ensures.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only a load still pending or running is marked
        // cancelled, by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if ((fileHandler != null)
                    && (fileHandler.isRunning() || fileHandler.isPending())) {
               fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

      @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 hours) is used only when the extra is absent;
                // buildLoadIntent always sets 0, which disables the age check.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeMs);
                    // The load counts as successful only if no cancel flag, cancelled loader or
                    // cancelled expander is seen after loadPlaylist returns; the expander may be
                    // left over from an earlier expand.
                    if ((!cancelled)
                            && ((fileHandler == null) || (!fileHandler.isCancelled()))
                            && ((expander == null) || (!expander.isCancelled()))) {
                        if (newPlaylist != null) {
                            // Generate a broadcast to say the playlist has loaded.
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before sending, so receivers
                                // calling getCurrentPlaylist get the one just loaded.
                                Audio532670_PlaylistManager.currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Reached when loadPlaylist returned null; EXTRA_STATUS then tells
                            // receivers why, for example STALE, NOT_FOUND, ERROR_LOADING or a
                            // still-LOADING status from a failed or cancelled loader.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Have now discovered that this action has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is currently held; with none, the request
                // ends as ERROR_EXPANDING with no ids in the error broadcast.
                Playlist sourcePlaylist = getCurrentPlaylist();
                String sourcePlaylistId = null;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // Missing resource-id extras default to 0 and are still passed to
                    // getStringArray.
                    final int filesArrayResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesArrayResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving may still be
                    // requested, and savePlaylist then records ERROR_SAVING for it.
                    boolean saveAfterExpand
                            = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation before expansion starts is recorded here, and the status check
                    // below then skips the other outcomes.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else
                    if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source playlist's id, title, folder,
                            // expand mode and shuffle mode, then appends the resource arrays.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesArrayResId);
                                String[] titles = res.getStringArray(titlesArrayResId);
                                String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                String[] types = res.getStringArray(typesArrayResId);

                                // These fields are copied from the source playlist before tracks
                                // are added, so the built playlist keeps its folder and modes.
                                expander.key = sourcePlaylist.folder;
                                expander.expandMode = sourcePlaylist.expandMode;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Order matters: an early cancel is checked first, then a cancel raised on the
                    // expander during addTracks or build, and only then success or failure.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been recorded and broadcast.
                    } else
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist here, before currentPlaylist
                        // is replaced by the expanded one below.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        //  Broadcast a notification of the expanded playlist.
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio532670_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs synchronously on this worker thread, so its status replaces
                        // EXPANDED and its own broadcast follows PLAYLIST_EXPANDED.
                        if (saveAfterExpand) {
                            //  Save the playlist to a file.
                            //  If an error occurs record and broadcast an error.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when no cancellation was seen but no playlist was built, for
                        // example when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success and ERROR_SAVING when there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop; onDestroy, when it runs, cancels the loader
                // and expander again.
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService and queued; onHandleIntent later
        // ignores it because no branch matches.
        return super.onStartCommand(intent, flags, startId);
    }
}
