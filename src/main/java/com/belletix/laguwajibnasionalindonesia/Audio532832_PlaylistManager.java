/*
 * Runs playlist loading, expansion and saving as an IntentService, one request at a time on its
 * worker thread, and reports each result through local broadcasts. Callers send LOAD, EXPAND, SAVE
 * or CANCEL actions. LOAD and EXPAND replace the static current playlist that EXPAND and SAVE
 * read, so a LOAD or setCurrentPlaylist must come first. Each step writes a PlaylistStatus both to
 * a field and to shared preferences, so other components can poll it through the static getStatus
 * helpers. CANCEL is caught in onStartCommand on the main thread, where it flags and cancels the
 * running loader or expander through volatile fields.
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

public class Audio532832_PlaylistManager
    extends IntentService
{
    /**
     * Shared by every instance of the service and by static callers. It is set on a successful
     * LOAD or EXPAND and through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast below can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile. The same field also holds the loader used for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value setStatus last wrote to shared preferences; broadcasts take their STATUS
     * extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand. It is checked after a load and before an expansion,
     * and a recreated service starts with it false.
     */
    private volatile boolean cancelled;
    
    public Audio532832_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio532832_PlaylistManager");
    }
    
    /**
     * Builds a LOAD request with a max age of 0, which turns off the age check in load; an intent
     * without that extra gets the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager.action.LOAD", null, context, Audio532832_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Reads playlist file s through a fresh PlaylistLoader and returns it, or null on cancel,
     * failure, staleness or an exception; the last three set STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled or failed loader returns null without touching the status, so it stays at the
     * caller's LOADING. On success the status becomes FRESH and AudioService is notified before
     * onHandleIntent stores the result as current.
     */
    private Playlist load(final String s, final long n) {
        this.loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = this.loader;
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus status;
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, s);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // A positive max age rejects files that are too old or dated in the future
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // With n = 86400000 and a file stamped 90000000 ms before now, age exceeds n
                    // and the result is STALE; with n = 0 the check is skipped entirely.
                    if (n > 0L && (age < 0L || age > n)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(status);
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus, so any component can query it without binding to
     * the service; an absent key gives UNKNOWN. The stored text goes through valueOf, so it must
     * be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Prefix shared by the action and broadcast names; the extra keys use a prefix without the
     * Audio532832 part.
     */
    public static String getActionPrefix() {
        return "com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio532832_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Saves playlist to file s and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
     * null or empty name, or an IOException ends in ERROR_SAVING and an ERROR broadcast carrying
     * s.
     */
    private void save(final Playlist playlist, final String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", s);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }
    
    /**
     * Updates the field and the preferences together. commit writes synchronously, so a getStatus
     * call made right after sees the new value. Mode 0 is Context.MODE_PRIVATE.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Sends ERROR with the current status name, so each caller sets the failure status first. s is
     * the filename and s2 the playlist ID, and each is added only when non-null.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio532832_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Both LOADING and EXPANDING count as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled when the service is destroyed, but while
        // the status is SAVING the loader is left to finish writing; an active expander is
        // cancelled as well.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread for queued intents, handling them one at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                final long longExtra = intent.getLongExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and an ERROR
                // broadcast.
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                final Playlist load = this.load(stringExtra, longExtra);
                // Cancellation from any of the three sources wins over the load result, so even a
                // playlist that did load is reported as CANCELLED_LOADING and is not stored.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                }
                else {
                    if (load != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The loaded playlist becomes current before the broadcast, so receivers
                        // that call getCurrentPlaylist see it.
                        Audio532832_PlaylistManager.currentPlaylist = load;
                        intent2.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", stringExtra);
                        intent2.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", load.id);
                        this.broadcastManager.sendBroadcast(intent2);
                        return;
                    }
                    // A null result without cancellation sends PLAYLIST_NOT_LOADED with the status
                    // load left. That is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader failed without an exception.
                    final Intent intent3 = new Intent();
                    intent3.setAction("com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent3);
                }
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND builds on the current playlist; with none, it ends in ERROR_EXPANDING
                // with neither a filename nor an ID.
                final Playlist playlist2 = Audio532832_PlaylistManager.currentPlaylist;
                if (playlist2 != null) {
                    final String playlistId = playlist2.id;
                    // String-array resource IDs passed to Resources.getStringArray below; an
                    // absent extra gives 0.
                    final int intExtra = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int intExtra2 = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int intExtra3 = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int intExtra4 = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                    boolean booleanExtra;
                    // Saving after expansion is requested only when the filename is not empty. A
                    // null filename still reads the flag, and save then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(stringExtra2)) {
                        booleanExtra = intent.getBooleanExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    else {
                        booleanExtra = false;
                    }
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist2.id);
                        return;
                    }
                    else if (playlist2 != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's ID and title and
                            // copies its author, link, description and image URL, then builds a
                            // new playlist with the tracks from the four arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
                            if (this.expander != null) {
                                final String[] stringArray = resources.getStringArray(intExtra);
                                final String[] stringArray2 = resources.getStringArray(intExtra2);
                                final String[] stringArray3 = resources.getStringArray(intExtra3);
                                final String[] stringArray4 = resources.getStringArray(intExtra4);
                                this.expander.author = playlist2.author;
                                this.expander.link = playlist2.link;
                                this.expander.description = playlist2.description;
                                this.expander.imageUrl = playlist2.imageUrl;
                                playlist = this.expander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                    else {
                        playlist = null;
                    }
                    // An expander cancelled in the meantime reports CANCELLED_EXPANDING with the
                    // ID captured before expanding.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist that was current before expansion;
                        // the expanded one replaces it just below, before the broadcast.
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            Audio532832_PlaylistManager.currentPlaylist = playlist;
                            intent2.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent2);
                        }
                        // With the flag set, the expanded playlist is written to the filename,
                        // moving the status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (booleanExtra) {
                            this.save(playlist, stringExtra2);
                        }
                    }
                    else {
                        // A null build result, or no resources, ends in ERROR_EXPANDING.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current playlist; a null current playlist or filename makes save
                // report ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.save(Audio532832_PlaylistManager.currentPlaylist, intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME"));
            }
            else {
                // Cancelling is handled in onStartCommand
                "com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // load or expansion already running on the worker thread.
        if (intent != null && "com.belletix.laguwajibnasionalindonesia.Audio532832.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels the loader and expander again
            // if they are still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
