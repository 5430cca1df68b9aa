/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each job records its progress in the status field and in private SharedPreferences
 * through setStatus, then reports the result as a local broadcast whose action starts with
 * BROADCAST_PREFIX. Loading and expanding both replace the static current playlist, so a later
 * SAVE writes out whichever of them last succeeded. A CANCEL intent is acted on in onStartCommand
 * on the main thread, so it can stop a job that is already running rather than waiting behind it
 * in the queue.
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

public class Audio532635_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager";
    /**
     * Built from PREFS_NAME, so the actions are PREFS_NAME followed by ".broadcast." and a suffix
     * such as "ERROR". EXTRA_PREFIX below is a separate literal and does not share this base.
     */
    private static final String BROADCAST_PREFIX = Audio532635_PlaylistManager.getPrefix() + "broadcast.";
    private static final String EXTRA_PREFIX = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = Audio532635_PlaylistManager.getPrefix() + "action.";

    private static final String CLASS_NAME = Audio532635_PlaylistManager.class.getSimpleName();

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it. It is reused for both loading and saving, so it always holds
     * the loader of the latest job.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a CANCEL reaches this instance every later LOAD or EXPAND it
     * handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences. It is read by onDestroy and copied into the
     * STATUS extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared with callers through the getter and setter and survives this service
     * being destroyed. It is written on the worker thread without locking.
     */
    private static Playlist currentPlaylist;

    public Audio532635_PlaylistManager() {
        super(CLASS_NAME);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Intents built here therefore
     * accept a file of any age, unlike a LOAD intent without the extra, which defaults to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio532635_PlaylistManager.ACTION_PREFIX + "LOAD", null, context, Audio532635_PlaylistManager.class);
        intent.putExtra(Audio532635_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(Audio532635_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the loader was cancelled or failed, when the file is stale or missing, or
     * when reading it throws. Only the stale, missing and read-error cases change the status.
     * After a cancel or failure the status stays LOADING for onHandleIntent to act on.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // Taken before the load so that the time spent reading the file does not add to
                // the measured age.
                final long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (! this.playlistStore.isCancelled()) {
                    if (! this.playlistStore.hasFailed()) {
                        // a non-positive maximum age disables the staleness check
                        if (maxAgeMillis > 0) {
                            final long ageMillis = now - this.playlistStore.timestamp;
                            // A timestamp later than now gives a negative age, which also counts
                            // as stale. For example, with a max age of 86,400,000 and a file
                            // stamped 90,000,000 ms ago, the age exceeds the limit and null is
                            // returned with status STALE.
                            if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                                setStatus(PlaylistStatus.STALE);
                                return null;
                            }
                        }
                        playlist = this.playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ignore) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
    			e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so components other than the running worker can
     * query it. It falls back to UNKNOWN when nothing is stored. A stored string that is not an
     * enum name would make valueOf throw.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio532635_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return Audio532635_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio532635_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return Audio532635_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio532635_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio532635_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running, so a playlist being written is not abandoned when
        // the service stops. Loads and expansions are flagged as cancelled so their loops can
        // stop.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistStore != null) {
                if (this.playlistStore.isRunning() || this.playlistStore.isPending()) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // 86,400,000 ms is one day. This default applies only when the intent carries no
                // max-age extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can come from the service-wide flag, this load's loader, or an
                    // expander left over from an earlier EXPAND in the same instance. Any of them
                    // turns the result into CANCELLED_LOADING.
                    if (! this.cancelled && (this.playlistStore == null || ! this.playlistStore.isCancelled())) {
                        if (this.expander == null || ! this.expander.isCancelled()) {
                            if (playlist != null) {
                                final Intent broadcast = loadedBroadcast(playlist, filename);
                                if (broadcast != null) {
                                    this.broadcastManager.sendBroadcast(broadcast);
                                }
                            } else {
                                final Intent broadcast = notLoadedBroadcast(filename);
                                if (broadcast != null) {
                                    this.broadcastManager.sendBroadcast(broadcast);
                                }
                            }
                            return;
                        }
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if ((ACTION_PREFIX + "EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio532635_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    // Captured before expansion so that every error broadcast names the source
                    // playlist's id.
                    final String currentPlaylistSpecId = playlist.id;
                    // All four resource-ID extras are expected. A missing one defaults to 0, which
                    // getStringArray below would be asked to resolve.
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // Only an explicitly empty filename turns saving off. With a null filename and
                    // the flag set, this is true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String) null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.link = playlist.link;
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                // The new playlist keeps the source's id, title, image, link,
                                // description and author, and takes its tracks from the four
                                // parallel resource arrays.
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked after the build, because a CANCEL arriving mid-expansion cancels the
                    // expander from the main thread while addTracks is running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String) null, currentPlaylistSpecId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Building this broadcast also stores the expanded playlist as the current
                        // one, so a later SAVE intent writes the expanded version.
                        final Intent broadcast = expandedBroadcast(expandedPlaylist);
                        if (broadcast != null) {
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // save to a file
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast is sent, so receivers hear
                            // PLAYLIST_EXPANDED before any PLAYLIST_SAVED or save error.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError((String) null, currentPlaylistSpecId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError((String) null, (String) null);
                return;
            }
            if ((ACTION_PREFIX + "SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds. If nothing has been loaded,
                // expanded or set, savePlaylist receives null and reports ERROR_SAVING.
                final Playlist playlist = Audio532635_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                this.savePlaylist(playlist, filename);
                return;
            }
            if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Status SAVING is set
     * before the write so that onDestroy leaves this loader running. Only a write without an
     * IOException reaches SAVED and the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier load, so onStartCommand and onDestroy now act on
            // this save.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = savedBroadcast(filename);
                    if (broadcast != null) {
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                } catch (IOException e) {
        			e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the in-memory copy and persists the name under "STATUS". The call to commit writes
     * synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(Audio532635_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The second argument is a playlist id, not a playlist. Either argument may be null, in which
     * case its extra is left out. The STATUS extra carries the current status, so receivers know
     * which operation failed.
     */
    private void broadcastError(final String filename, final String playlist) {
        final Intent intent = new Intent();
        intent.setAction(Audio532635_PlaylistManager.BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio532635_PlaylistManager.EXTRA_PREFIX + "STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra(Audio532635_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlist != null) {
            intent.putExtra(Audio532635_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID", playlist);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Has the side effect of making the given playlist current. Receivers get only its id and are
     * expected to fetch it through getCurrentPlaylist.
     */
    private Intent expandedBroadcast(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Audio532635_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio532635_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(Audio532635_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            return intent;
        }
        return null;
    }

    private Intent savedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio532635_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio532635_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
        return intent;
    }

    /**
     * Like expandedBroadcast, this makes the loaded playlist current before sending its id and the
     * source filename.
     */
    private Intent loadedBroadcast(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Audio532635_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio532635_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(Audio532635_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
            intent.putExtra(Audio532635_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            return intent;
        }
        return null;
    }

    private Intent notLoadedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio532635_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio532635_PlaylistManager.EXTRA_PREFIX + "STATUS", this.status.name());
        intent.putExtra(Audio532635_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
        return intent;
    }
}
