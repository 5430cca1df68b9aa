/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * reports each outcome as a local broadcast, and stores a status name in private shared
 * preferences that other components read through the static helpers. A load reads a file through
 * Playlist.PlaylistLoader, checks its age against a limit and, on success, stores the result in
 * the static currentPlaylist. An expand rebuilds that current playlist with tracks taken from
 * string-array resources, then may save it. Cancel intents are handled on the main thread in
 * onStartCommand by setting volatile fields that the worker checks after each step. Expand and
 * save both read currentPlaylist, so they need an earlier successful load or a setCurrentPlaylist
 * call.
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

public class Audio532719_PlaylistManager extends IntentService {
    /**
     * Action and extra names share these prefixes, and the preferences file name below is built
     * from ACTION_PREFIX.
     */
    private static final String ACTION_PREFIX =
            "com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //Broadcast action:
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    //Broadcast intent extras:
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);    //Chop off the trailing, excess period
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static rather than per instance, because an IntentService instance is destroyed once its
     * queue empties; a later load replaces it, and a later expand reads it and replaces it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while
     * onHandleIntent reads it on the worker thread; nothing resets it, so once set it affects
     * every intent still queued in this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it for EXTRA_STATUS, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, whereas an intent without the extra
     * gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio532719_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return loadIntent;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works without a running
     * service; returns UNKNOWN when no status has ever been stored. Nothing clears the stored
     * value, so the last status written stays until the next setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus sts = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                sts = PlaylistStatus.valueOf(name);
            }
        }

        return sts;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio532719_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Both this and the next two checks compare against the persisted status, so they see changes
     * written by the worker thread's synchronous commit.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed load; in the last two
     * cases no status is set here, so the status stays LOADING for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long before = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {

                    // The time is taken before loading, so load time does not count toward the
                    // age. Example: limit 86400000 and a timestamp 7200000 ms before the start
                    // gives age 7200000, which is FRESH; a timestamp later than the start gives a
                    // negative age, which is STALE unless the limit is 0 or less.
                    long age_msecs = before - loader.timestamp;
                    if ((maxAgeMillis <= 0)
                            || ((age_msecs >= 0) && (age_msecs <= maxAgeMillis))) {
                        //The playlist is not too old to use:
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before onHandleIntent stores the playlist in currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        //The playlist is too old to use:
                        setStatus(PlaylistStatus.STALE);
                        newPlaylist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast, as does an IOException; only a successful save returns early after the SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist thePlaylist, String saveFilename) {
        if ((thePlaylist != null) && (saveFilename != null) && (!"".equals(saveFilename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field; onDestroy leaves it running while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(thePlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);

                //Send the broadcast message to the world:
                Intent bCast = new Intent();
                bCast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                bCast.addCategory(Intent.CATEGORY_DEFAULT);
                bCast.putExtra(EXTRA_FILENAME, saveFilename);
                broadcastManager.sendBroadcast(bCast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    /**
     * commit writes synchronously, so once this returns the static status checks on other threads
     * already see the new value; it blocks the worker thread, not the main thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which failure or cancellation happened, since every failure
     * shares ACTION_BROADCAST_ERROR.
     */
    private void broadcastError(String filename, String playlistId) {
        //Send the broadcast message to the world:
        Intent bCast = new Intent();
        bCast.setAction(ACTION_BROADCAST_ERROR);
        bCast.addCategory(Intent.CATEGORY_DEFAULT);
        bCast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bCast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bCast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bCast);
    }

    public Audio532719_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio532719_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before the first onHandleIntent call, which only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader's state field is set directly; loadPlaylist and onHandleIntent
                    // then see it through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        //Stop loading the playlist, if necessary:
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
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

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                //Defaults to one day:
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // A cancelled expander left over from an earlier expand in this instance also
                    // makes this load report CANCELLED_LOADING.
                    if ((cancelled)
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            //Send the broadcast message to the world:
                            if (newPlaylist != null) {
                                Intent bCast = new Intent();
                                bCast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                bCast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = newPlaylist;
                                bCast.putExtra(EXTRA_FILENAME, filename);
                                bCast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(bCast);
                            }
                        } else {
                            //Send the broadcast message to the world:
                            Intent bCast = new Intent();
                            bCast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            bCast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // if the loader failed without throwing.
                            bCast.putExtra(EXTRA_STATUS, status.name());
                            bCast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bCast);
                        }
                    }
                } else {
                    // Reached when the filename extra is missing or empty; no loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once, so a setCurrentPlaylist call during expansion does not change which
                // playlist is expanded.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistID = null;
                if (playlistToExpand != null) {
                    playlistID = playlistToExpand.id;

                    // A missing extra gives 0, which is passed straight to getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename is not caught here, but
                    // savePlaylist rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(savePlaylistFilename))
                            ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    if (!cancelled) {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(
                                        playlistToExpand.id,
                                        playlistToExpand.title);
                                if (expander != null) {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypeStrs =
                                            res.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the current playlist's id, title
                                    // and metadata; only the tracks come from the resource arrays.
                                    expander.description =
                                            playlistToExpand.description;
                                    expander.imageUrl =
                                            playlistToExpand.imageUrl;
                                    expander.link =
                                            playlistToExpand.link;
                                    expander.author =
                                            playlistToExpand.author;

                                    expandedPlaylist =
                                            expander.addTracks(filenames,
                                                    titles, descriptions, trackTypeStrs).build();
                                }
                            }
                        }
                    } else {
                        // A cancel that arrived before expansion started ends the job here without
                        // reading any resources.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }

                    // Catches a cancel that onStartCommand or onDestroy delivered to the expander
                    // while addTracks was running.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the playlist as it was before expansion, while
                            // currentPlaylist is replaced by the expanded one just below.
                            AudioService.onPlaylistExpanded(playlistToExpand);

                            //Send the broadcast message to the world:
                            if (expandedPlaylist != null) {
                                Intent bCast = new Intent();
                                bCast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                bCast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                bCast.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(bCast);
                            }

                            if (saveAfterExpanding) {
                                // Runs after the expanded broadcast, so the status moves from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, savePlaylistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current at this moment; a null current playlist ends
                // in ERROR_SAVING inside savePlaylist.
                final Playlist savePlaylist = currentPlaylist;
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(savePlaylist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand.
            }
        }
    }
}
