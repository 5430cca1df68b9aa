/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * through in-process broadcasts. Each LOAD, EXPAND or SAVE intent is handled in turn on the
 * IntentService worker thread, while CANCEL acts at once in onStartCommand through a volatile flag
 * and the active loader or expander. Every status change goes through setStatus, which keeps it in
 * a field and persists it in shared preferences, so the static getStatus, isLoading, isExpanding
 * and isSaving helpers can read it from other components. The loaded or expanded playlist sits in
 * a static field that EXPAND and SAVE work on, so they need a prior successful LOAD or a call to
 * setCurrentPlaylist.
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

public class Audio532830_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every result and error goes through it, so only receivers in this process
     * hear them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Raised by CANCEL in onStartCommand on the main thread and read by onHandleIntent on the
     * worker thread, hence volatile; nothing shown resets it.
     */
    private volatile boolean cancelled;
    /**
     * The job objects of the current request are kept in fields so onStartCommand and onDestroy
     * can cancel them from the main thread while the worker runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Last status set; broadcastError and the NOT_LOADED broadcast copy its name, so it must be
     * set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance: written by a successful LOAD or EXPAND or by setCurrentPlaylist,
     * and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    public Audio532830_PlaylistManager() {
        super("Audio532830_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent built without
     * this extra gets one day (86400000 ms) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager.action.LOAD", null, context, Audio532830_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null. The time is taken before loading and compared with the
     * loader's timestamp: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
     * 90000000 exceeds the limit, so the status becomes STALE and null is returned; a timestamp
     * later than now also counts as stale. A cancelled or failed load returns null with the status
     * left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                long age = now - this.loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told before the caller checks for cancellation or publishes
                // the playlist.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers of PLAYLIST_NOT_LOADED can tell
                // it from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets any component with a context poll the persisted status; with no stored value it gives
     * UNKNOWN, and valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper tmpWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = tmpWrapper.getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager", 0);
        return (settings == null || !settings.contains("STATUS")) ? status : PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Action strings start with this prefix; extra keys use a different one without the
     * Audio532830 part, so they cannot be built from it.
     */
    public static String getActionPrefix() {
        return "com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on without loading one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an ERROR
     * broadcast. Otherwise the playlist is wrapped in a new loader, stored in the field so
     * onDestroy sees it, and saved; success sends PLAYLIST_SAVED with the file name, and an
     * IOException sends ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is set here as well because EXPAND calls this method directly; onDestroy checks
        // it to leave a running save uncancelled.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent save_intent = new Intent();
            save_intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            save_intent.addCategory("android.intent.category.DEFAULT");
            save_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(save_intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes synchronously, so getStatus returns the new value as soon as this returns,
     * ahead of the broadcast that usually follows.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences settings = getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR carrying the current status name; file name and playlist ID are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent error_intent = new Intent();
        error_intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager.broadcast.ERROR");
        error_intent.addCategory("android.intent.category.DEFAULT");
        error_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            error_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            error_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.broadcastManager.sendBroadcast(error_intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper tmpWrapper) {
        return getStatus(tmpWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper tmpWrapper) {
        PlaylistStatus playlistStatus = getStatus(tmpWrapper);
        // EXPANDING counts as loading as well.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper tmpWrapper) {
        PlaylistStatus playlistStatus = getStatus(tmpWrapper);
        // EXPANDING also counts as saving here.
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Fetched here, before any intent is handled, because every job path sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // On destruction a loader still pending or running is marked cancelled unless a save is
        // under way; a pending or running expander is cancelled too.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        // Runs on the single worker thread, one queued intent at a time, so a new request waits
        // for the current one to finish.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                // Without the extra, data older than one day is refused as STALE.
                long maxAgeMillis = intent.getLongExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // CANCEL is dropped and reported as CANCELLED_LOADING.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist == null) {
                            return;
                        }
                        Intent success_intent = new Intent();
                        success_intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        success_intent.addCategory("android.intent.category.DEFAULT");
                        // Published before the broadcast is sent so receivers can read it at once
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        success_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", fileName);
                        success_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(success_intent);
                        return;
                    } else {
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // if the loader failed without throwing.
                        Intent error_intent = new Intent();
                        error_intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        error_intent.addCategory("android.intent.category.DEFAULT");
                        error_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", this.status.name());
                        error_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(error_intent);
                        return;
                    }
                } else {
                    // A null or empty file name is reported as ERROR, not NOT_LOADED.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole job uses one playlist even if the static field is
                // replaced meanwhile.
                Playlist tmpPlaylist = currentPlaylist;
                if (tmpPlaylist != null) {
                    String playlistID = tmpPlaylist.id;
                    // All four IDs must be given: the default 0 is no resource, and getStringArray
                    // throws Resources.NotFoundException for it.
                    int filesResID = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResID = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName2 = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                    // doSave needs SAVE_AFTER_EXPANDING true and a name that is not empty; a
                    // missing name still passes this test and then fails in savePlaylist with
                    // ERROR_SAVING.
                    boolean doSave = !"".equals(fileName2) && intent.getBooleanExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tmpPlaylist.id);
                        return;
                    } else if (tmpPlaylist != null && (resources = getResources()) != null) {
                        // The new playlist keeps the current id, title, description, image URL,
                        // author and link, and takes its tracks from the four resource arrays.
                        this.expander = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] types = resources.getStringArray(typesResID);
                            this.expander.description = tmpPlaylist.description;
                            this.expander.imageUrl = tmpPlaylist.imageUrl;
                            this.expander.author = tmpPlaylist.author;
                            this.expander.link = tmpPlaylist.link;
                            newPlaylist = this.expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                    // A CANCEL during addTracks or build is seen here and wins over any result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is notified with the playlist as it was before
                        // expanding.
                        AudioService.onPlaylistExpanded(tmpPlaylist);
                        if (newPlaylist != null) {
                            Intent success_intent2 = new Intent();
                            success_intent2.setAction("com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            success_intent2.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            success_intent2.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(success_intent2);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED before any SAVED or ERROR from the save.
                        if (doSave) {
                            savePlaylist(newPlaylist, fileName2);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                }
                // Reached only when no current playlist exists; the ERROR then carries neither
                // file name nor ID.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static playlist holds; if none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME"));
            } else {
                // CANCEL is acted on in onStartCommand
                "com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while a job
        // is still running instead of waiting its turn.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.belletix.laguwajibnasionalindonesia.Audio532830.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The CANCEL intent is still passed on to the queue below, and the worker does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
