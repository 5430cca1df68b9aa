/*
 * Runs playlist loading, expanding and saving as requests queued on an IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD request reads a playlist file
 * through PlaylistLoader and rejects it when it is older than a maximum age. A successful load is
 * kept in the static currentPlaylist. An EXPAND request builds a new playlist from that stored one
 * plus tracks named by four string-array resources, and can then save it; a SAVE request writes
 * currentPlaylist to a file. Progress is written as a PlaylistStatus into shared preferences,
 * where the static helpers read it; a CANCEL request is caught in onStartCommand on the main
 * thread.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.belletix.laguwajibnasionalindonesia.Playlist.PlaylistExpander;
import com.belletix.laguwajibnasionalindonesia.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio532838_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the single STATUS entry, which setStatus writes and getStatus
     * reads.
     */
    private static final String PLAYLIST_MGR_PREFS_NAME = "com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager";
    /**
     * Returned by getActionPrefix; every request and broadcast action below starts with this
     * string, so a receiver can match them by prefix.
     */
    private static final String PLAYLIST_MGR_INTENT_PREFIX = "com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.";
    private static final String STATUS_PREF = "STATUS";

    /**
     * LOAD, EXPAND and SAVE are handled on the worker thread in onHandleIntent; CANCEL is handled
     * earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.action.CANCEL";
    /**
     * Sent only through LocalBroadcastManager, so only receivers in this app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME is read from LOAD, EXPAND and SAVE requests and also attached to outgoing
     * broadcasts.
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

    /**
     * Static, so the playlist outlives each service instance; EXPAND and SAVE read it, and LOAD
     * and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by CANCEL and never cleared on this instance.
     */
    private volatile boolean cancelled;

    public Audio532838_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio532838_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without this extra
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio532838_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or reading
     * throws; only the last three set a status, the first two leave LOADING in place.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFile);
                if (loader.isCancelled()) return null;
                if (loader.hasFailed()) return null;
                long age = now - loader.timestamp;

                // A non-positive maxAge accepts a playlist of any age
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context in the process even while the
     * service is not running; a stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper proxy) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = proxy.getSharedPreferences(PLAYLIST_MGR_PREFS_NAME, 0);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MGR_INTENT_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted on destroy; only a loader doing a load is cancelled,
        // while an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; intents from createLoadIntent
                // always carry 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                } else {
                    playlist = loadPlaylist(playlistFile, maxAge);
                    // Cancellation wins over a result, so a playlist read just before CANCEL
                    // arrived is dropped and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries why nothing was loaded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so a setCurrentPlaylist call during expansion does
                // not change what is expanded.
                final Playlist orig = currentPlaylist;
                if (orig == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String origPlaylistId = orig.id;
                // The four resource ids default to 0, so a caller must supply each of them for
                // getStringArray to find an array.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename; a null filename passes this
                // test but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(savedFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;

                // A cancel seen before any work reports CANCELLED_EXPANDING with the original
                // playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, orig.id);
                    return;
                } else if (orig != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        expander = new PlaylistExpander(orig.id, orig.title);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descs = resources.getStringArray(descsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // These fields are copied so the expanded playlist keeps the
                            // original's image, link, description and author.
                            expander.imageUrl = orig.imageUrl;
                            expander.link = orig.link;
                            expander.description = orig.description;
                            expander.author = orig.author;
                            // The four arrays are passed side by side to addTracks, which takes
                            // them in that order.
                            newPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                        }
                    }
                }

                // As with LOAD, cancellation is checked before the result, so a playlist built
                // after CANCEL is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the original playlist here, not the expanded one.
                    AudioService.onPlaylistExpanded(orig);

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, so a later SAVE request writes the
                        // expanded playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs on the same worker thread after the expanded broadcast, moving the
                    // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, savedFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds; with no playlist or no filename
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Wraps the playlist in a new PlaylistLoader and stores it in the loader field; because status
     * is SAVING meanwhile, onDestroy leaves this write running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input sets ERROR_SAVING and sends an error broadcast instead of writing
        // anything.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with requests still queued,
                // which triggers onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the in-memory field first, since broadcastError and the not-loaded broadcast read
     * it, then commits synchronously so getStatus elsewhere sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MGR_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREF, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so every caller sets the failing status
     * before calling; filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code install a playlist for EXPAND or SAVE without a LOAD request.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, so EXPANDING stays reported until another setStatus call
     * overwrites it.
     */
    static boolean isExpanding(ContextWrapper proxy) {
        PlaylistStatus status = getStatus(proxy);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only for LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper proxy) {
        PlaylistStatus status = getStatus(proxy);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper proxy) {
        PlaylistStatus status = getStatus(proxy);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
}
