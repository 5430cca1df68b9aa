/*
 * Runs playlist load, expand and save requests one queued intent at a time on a background worker
 * thread, and reports each outcome as a local broadcast. A load reads a named file through a
 * loader and checks the playlist's age against a maximum. Successful loads and expansions become
 * the current playlist, which is held in a static field that later expand and save requests read.
 * Each status change is kept in a volatile field and also committed to shared preferences, so the
 * static query helpers can read progress from any context. Cancel requests are intercepted in
 * onStartCommand on the main thread, and the worker checks the resulting flags after its work
 * returns.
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

public class Audio532674_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD_PLAYLIST
    public static final String ACTION_LOAD_PLAYLIST = "com.belletix.laguwajibnasionalindonesia.Audio532674.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.belletix.laguwajibnasionalindonesia.Audio532674.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.belletix.laguwajibnasionalindonesia.Audio532674.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST_LOADING = "com.belletix.laguwajibnasionalindonesia.Audio532674.PlaylistManager.action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT; the error and
     * not-loaded broadcasts also carry the status name under EXTRA_STATUS.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.belletix.laguwajibnasionalindonesia.Audio532674.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.belletix.laguwajibnasionalindonesia.Audio532674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.belletix.laguwajibnasionalindonesia.Audio532674.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.belletix.laguwajibnasionalindonesia.Audio532674.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.belletix.laguwajibnasionalindonesia.Audio532674.PlaylistManager.broadcast.ERROR";

    /**
     * These are resource ids of string arrays read during expansion; callers must supply all four,
     * because a missing extra reads as 0, which is never a valid resource id.
     */
    public static final String EXTRA_FILES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the staleness check; when this extra is absent, a load uses
     * one day (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME";

    /**
     * STATUS is the preference key holding the status name, inside the preferences file named by
     * PREFERENCES.
     */
    private static final String STATUS = "STATUS";
    private static final String PREFERENCES = "com.belletix.laguwajibnasionalindonesia.Audio532674.PlaylistManager";

    /**
     * Static, so it outlives each service instance and is shared with callers; load, expand and
     * setCurrentPlaylist write it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; it holds whichever loader was created last, for a load or a save.
     */
    private volatile Playlist.PlaylistLoader mPlaylistStore;

    /**
     * Set only by a cancel request and never cleared within an instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
    private LocalBroadcastManager localBroadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets max age to 0, so a stored playlist counts as fresh whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio532674_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service and returns the last status written even after the service stops; it gives UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings!=null && settings.contains(STATUS)) {
            result = PlaylistStatus.valueOf(
                    settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Matches the prefix of the action and broadcast constants only; the extra keys use a shorter
     * prefix without Audio532674.
     */
    public static String getActionPrefix() {
        return "com.belletix.laguwajibnasionalindonesia.Audio532674.PlaylistManager.";
    }

    /**
     * Lets callers choose the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio532674_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio532674_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent is handled, and every broadcast
        // path uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches a load or
     * expansion already running on the worker thread; the loader is cancelled by setting its state
     * directly, and the expander through cancel().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL_PLAYLIST_LOADING.equals(intent.getAction())) {
            cancelled = true;
            if (mPlaylistStore != null) {
                mPlaylistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (mPlaylistExpander != null) {
                mPlaylistExpander.cancel();
            }
            stopSelf();
        }
        // Passing the intent to super queues it, so cancel intents also reach onHandleIntent,
        // which ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set before the filename check so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename!=null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns and wins over a
                    // result, so a playlist loaded just before a cancel is discarded.
                    if (cancelled ||
                            (mPlaylistStore != null && mPlaylistStore.isCancelled()) ||
                            (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p == null) { // Not loaded
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, this.status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(outIntent);
                    } else { // Loaded
                        broadcastPlaylistLoaded(filename, p);
                    }
                } else {
                    // A null or empty filename never starts a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist p = currentPlaylist;
                if (p != null) {
                    // Captured up front so the error broadcasts below can name the playlist.
                    final String playlistId = p.id;
                    Playlist result = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts returns at once and skips the
                    // checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
                        result = null;
                        return;
                    } else if (p != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while tracks are being added; the current playlist's metadata is
                            // copied onto it before the build.
                            mPlaylistExpander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (mPlaylistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                mPlaylistExpander.description = p.description;
                                mPlaylistExpander.imageUrl = p.imageUrl;
                                mPlaylistExpander.author = p.author;
                                mPlaylistExpander.link = p.link;
                                result = mPlaylistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence even if build produced a result.
                    if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
                    } else if (result != null) { // Expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        // Notify of expanded playlist
                        broadcastPlaylistExpanded(result);
                        // The save reuses the expansion's filename and moves the status on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // If the current playlist is null or the filename is empty, savePlaylist reports
                // ERROR_SAVING instead.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST_LOADING.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        mPlaylistStore = new Playlist.PlaylistLoader();
        if (mPlaylistStore != null) {
            try {
                // Taken before the load, so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                mPlaylistStore.load(this, filename);
                if (!mPlaylistStore.isCancelled() && !mPlaylistStore.hasFailed()) {
                    long age = now - mPlaylistStore.timestamp;
                    // Example: with maxAge 86400000 and a timestamp two days old, age is
                    // 172800000, which exceeds maxAge, so the status is STALE and null is
                    // returned; a timestamp in the future gives a negative age and is treated as
                    // stale too.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist p = mPlaylistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                        result = p;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * commit() writes synchronously, so getStatus in other components sees the new value as soon
     * as this returns; blocking is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save
        SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, which lets onDestroy see the save; onDestroy leaves
            // the store alone while the status is SAVING.
            mPlaylistStore = new Playlist.PlaylistLoader(p);
            if (mPlaylistStore != null) {
                try {
                    mPlaylistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(i);
                    // Returning here skips the shared error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the playlist or filename is invalid or when the save throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status sent is read from the field at send time, so callers call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ACTION_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        // Extras
        if (filename != null) {
            outIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(outIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent outIntent = new Intent();
            outIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist see the loaded
            // playlist.
            currentPlaylist = loadedPlaylist;
            // Extras
            outIntent.putExtra(EXTRA_FILENAME, filename);
            outIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id); // optional extra
            localBroadcastManager.sendBroadcast(outIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent outIntent = new Intent();
            outIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist replaces the current one before receivers are
            // notified.
            currentPlaylist = expandedPlaylist;
            // Extras
            outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id); // optional extra
            localBroadcastManager.sendBroadcast(outIntent);
        }
    }

    @Override
    public void onDestroy() {
        // Cancel the store unless it is saving a playlist
        if (this.status != PlaylistStatus.SAVING) {
            if (mPlaylistStore!=null) {
                if (mPlaylistStore.isRunning() || mPlaylistStore.isPending()) {
                    mPlaylistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (mPlaylistExpander!=null) {
            if (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending()) {
                mPlaylistExpander.cancel();
            }
        }
        super.onDestroy();
    }
}
