/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reporting
 * each outcome as a local broadcast and saving a status name in private shared preferences so
 * other components can check progress through the static readers. A load reads a named file, keeps
 * it only if it is recent enough, and stores it as the shared current playlist. An expand builds a
 * larger playlist from resource string arrays on top of the current one, and can then save it. A
 * save writes the current playlist to a file. Cancel requests are caught in onStartCommand, which
 * sets a volatile flag and cancels the active loader or expander while the worker is still busy;
 * the worker checks these afterwards.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio532619_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names only; the extras below use a different prefix, so
     * receivers should compare against these constants rather than rebuild the strings.
     */
    private static final String ACTION_PREFIX = "com.belletix.laguwajibnasionalindonesia.Audio532619.PlaylistManager.";
    private static final String PREFS_NAME = "com.belletix.laguwajibnasionalindonesia.Audio532619.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives a single service instance and is shared with callers of the
     * package-level getter and setter; successful loads and expansions replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies its current name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread but cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile; savePlaylist also reuses this field for the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request; once true, later load and expand requests handled by the same
	 * service instance report cancellation instead of a result.
	 */
	private volatile boolean cancelled;

    public Audio532619_PlaylistManager() {
        super("Audio532619_PlaylistManager");
    }

    /**
     * Updates the field and the stored preference together; commit writes synchronously, so a
     * readStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status, ContextWrapper context) {
        this.status = status;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString(PREFS_STATUS, status.name());
            editor.commit();
        }
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of zero makes loadPlaylist accept the file no matter how old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio532619_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Falls back to UNKNOWN when nothing has been stored yet; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING is counted as loading here and as saving in isSaving, since an expand request may
     * finish with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onHandleIntent and the helpers send every result through it and
        // run only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that exists while the status is SAVING is the one created by savePlaylist, so
        // it is left to finish; a reading loader is marked CANCELLED directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is stored before any work starts, so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING, this);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The result is dropped if a cancel request arrived or either the loader or an
                    // expander left from an earlier request reports cancellation.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final String playlistId = playlist.id;
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers can read it through
                                // getCurrentPlaylist at once.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left behind, for example STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed
                            // without throwing.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING, this);
						broadcastError(filename, null);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING, this);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING, this);

                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist != null) {
                    String expandingPlaylistId = expandingPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource ID defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist is
                    // called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Snapshot of the flag, so the result check below uses the same answer as this
                    // branch even if a cancel arrives meanwhile.
                    boolean cancelledBeforeStart = cancelled;
                    if (!cancelledBeforeStart) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's ID and title, then
                            // copies its description, image and author before the resource tracks
                            // are added.
                            expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descrResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);
                                expander.description = expandingPlaylist.description;
                                expander.imageUrl = expandingPlaylist.imageUrl;
                                expander.author = expandingPlaylist.author;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
						}
					} else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING, this);
                        broadcastError(null, expandingPlaylistId);
                    }

                    if (cancelledBeforeStart) {
                        // already reported as CANCELLED_EXPANDING above
                    } else if (expander == null || !expander.isCancelled())  {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED, this);

                            // AudioService gets the playlist as it was before expansion, because
                            // the current playlist is replaced only a few lines below.
                            AudioService.onPlaylistExpanded(expandingPlaylist);
                            
                            if (expandedPlaylist != null) {
                                expandingPlaylistId = expandedPlaylist.id;
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared current playlist becomes the expanded one, and the
                                // broadcast carries the expanded playlist's ID, not the old one's.
                                expandingPlaylist = currentPlaylist = expandedPlaylist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
                                broadcastManager.sendBroadcast(resultIntent);
                            }

                            if (saveAfterExpanding) {
                                // Chained save moves the status through SAVING to SAVED or
                                // ERROR_SAVING, overwriting EXPANDED.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING, this);
                            broadcastError(null, expandingPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING, this);
                        broadcastError(null, expandingPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING, this);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING, this);

                // If nothing has been loaded or expanded yet this is null, and savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // super still queues the cancel intent afterwards; onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates a new loader each time and stores it in the field, so a cancel request can reach it
     * while load blocks.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // Taken before loading, so age is measured from when the request started rather
                // than from when the read finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp two hours old give age 7200000,
                    // which is accepted as FRESH; a timestamp later than now gives a negative age
                    // and is treated as STALE unless maxAge is zero or less.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        result = loader.getPlaylist(this);
                        // Only a fresh, uncancelled, successful load sets a result; cancelled or
                        // failed loads return null and leave the status unchanged.
                        setStatus(PlaylistStatus.FRESH, this);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE, this);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // result will be null
            setStatus(PlaylistStatus.NOT_FOUND, this);
        } catch (IOException e) {
            // result will be null
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING, this);
        }
        return result;
    }

    /**
     * Saves a playlist to the named file. Any path that does not reach the successful return,
     * whether a null playlist, a missing filename or an IOException, falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING, this);
                // Replaces the loader field, which is why onDestroy checks for SAVING before
                // cancelling the loader.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED, this);

                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING, this);
        broadcastError(filename, null);
    }

    /**
     * Extras for filename and playlist ID are added only when given, so receivers must allow for
     * either being absent; the status must be set before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }
}
