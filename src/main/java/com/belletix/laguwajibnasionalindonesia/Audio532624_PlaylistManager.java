/*
 * Runs playlist work (load, expand from resource arrays, save) on the IntentService worker thread,
 * one queued action intent at a time. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll progress through the static getStatus and
 * isLoading/isSaving/isExpanding helpers. The playlist that was last loaded or expanded is kept in
 * a static field that EXPAND and SAVE read, so EXPAND and SAVE depend on a LOAD having succeeded
 * first. Results go out as local broadcasts. CANCEL is caught on the main thread in
 * onStartCommand, which flags the loader and expander that the worker is using.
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

public class Audio532624_PlaylistManager extends IntentService {
    /**
     * The prefix ends in a dot so that suffixes such as "action.LOAD" or "broadcast.ERROR" can be
     * appended directly. The preferences file uses the same text with that dot removed.
     */
    public static String getActionPrefix() {
        return "com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.";
    }

    /**
     * The string passed to super names the IntentService worker thread.
     */
    public Audio532624_PlaylistManager() {
        super("Audio532624_PlaylistManager");
    }

    /**
     * This replaces the playlist that the EXPAND and SAVE branches of onHandleIntent read.
     */
    static void setCurrentPlaylist(Playlist playlist){
        Audio532624_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the "STATUS" key has never been written. A stored string that is not an
     * enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Mode 0 is Context.MODE_PRIVATE. The file name must match the one setStatus writes to, or
        // the status is never seen here.
        SharedPreferences settings = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if(null!=settings){
            if(settings.contains("STATUS")) {
                String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return(result);
    }

    /**
     * EXPANDING counts as loading, and isSaving also counts it as saving, so a caller polling
     * either helper waits through an expansion.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return(PlaylistStatus.LOADING==status || PlaylistStatus.EXPANDING==status);
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return(PlaylistStatus.SAVING==status || PlaylistStatus.EXPANDING==status);
    }

    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return(PlaylistStatus.EXPANDING==status);
    }

    /**
     * The field feeds the STATUS extra of later broadcasts. commit() writes synchronously, so a
     * getStatus call made after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus statusArg){
        this.status = statusArg;

        SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if(null!=settings){
            SharedPreferences.Editor editor = settings.edit();
            if(null!=editor){
                editor.putString("STATUS", statusArg.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist(){
        return(currentPlaylist);
    }

    /**
     * The ERROR broadcast carries whatever status was set just before the call. Null file names or
     * ids are left out, so receivers must expect the extras to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", status.name());
        if(null!=fileName) {
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", fileName);
        }
        if(null!=playlistId) {
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist. A LOAD intent without this
     * extra falls back to a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName){
        Intent result = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio532624_PlaylistManager.class);
        result.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", fileName);
        result.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return(result);
    }

    /**
     * Returns null when the load is cancelled or fails, or when the playlist is stale. Example:
     * with maxAge 86400000 and a timestamp 90000000 ms before now, the age exceeds the limit, so
     * the status becomes STALE and the result is null. A negative age, meaning a timestamp in the
     * future, is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long playlistMaxAge){
        Playlist result = null;

        // Kept in the field so that onStartCommand and onDestroy can mark this loader cancelled
        // while it runs.
        loader = new Playlist.PlaylistLoader();
        if(null!=loader) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive max age rejects playlists that are too old or dated in the future
                    long playlistAge = now - loader.timestamp;
                    if (playlistMaxAge > 0 && (playlistAge < 0 || playlistAge > playlistMaxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(result);
    }

    /**
     * A null playlist, or a null or empty file name, is reported as ERROR_SAVING without touching
     * any file. On success the status becomes SAVED and a PLAYLIST_SAVED broadcast names the file.
     */
    private void savePlaylist(Playlist playlist, String fileName){
        if(null==playlist || null==fileName || "".equals(fileName)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else{
            setStatus(PlaylistStatus.SAVING);
            // This loader replaces the one used for loading, so a CANCEL during the save targets
            // this instance.
            loader = new Playlist.PlaylistLoader(playlist);
            if(null!=loader) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast sent from the worker
        // has a manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null!=intent){
            String action = intent.getAction();
            if("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to super, which queues it. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An in-progress save keeps running when the service is destroyed. Only non-saving loader
        // work is marked cancelled.
        if(PlaylistStatus.SAVING!=status) {
            if (null != loader && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(null!=expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent i){
        if(null!=i) {
            String action = i.getAction();

            if("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = i.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                // Without the extra, playlists older than one day (86400000 ms) count as stale.
                long maxAge = i.getLongExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(null!=fileName && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation from any of three sources wins over the load result: the
                    // service flag, the loader state, or a leftover expander. The cancelled flag
                    // is never reset on this instance.
                    if (!cancelled && (null==loader || !loader.isCancelled()) && (null==expander || !expander.isCancelled())) {
                        if (null != playlist) {
                            if (null != playlist) {
                                Intent intent = new Intent();
                                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only after a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", fileName);
                                intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcastManager.sendBroadcast(intent);
                            }
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", status.name());
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", fileName);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if(null!=playlist) {
                    String playlistId = playlist.id;
                    // A missing resource-id extra leaves 0, and getStringArray throws
                    // Resources.NotFoundException for that id.
                    int filesId = i.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = i.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = i.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = i.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = i.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off. A null name does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(fileName) ? false : i.getBooleanExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;

                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(null!=playlist) {
                        Resources res = getResources();
                        if(null!=res) {
                            // The expander builds a new playlist with the same id, title and
                            // metadata, plus tracks taken from four parallel string arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (null != expander) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // expander is null here only when getResources returned null. That case, like
                    // a failed build, ends up as ERROR_EXPANDING.
                    if(null==expander || !expander.isCancelled()) {
                        if(null==expandedPlaylist){
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else{
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if(null!=expandedPlaylist) {
                                Intent intent = new Intent();
                                intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the shared playlist means a later SAVE action writes
                                // the expanded version.
                                currentPlaylist = expandedPlaylist;
                                intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(intent);
                            }
                            // Saving moves the status on from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            if(saveAfterExpanding){
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        }
                    }
                    else{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.action.SAVE".equals(action)){
                // SAVE writes whatever playlist the last load or expand left in the static field.
                // If there is none, it yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = i.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }
            else if("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.action.CANCEL".equals(action)){
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * These fields are volatile because the worker thread writes them while the main thread reads
     * them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * This value starts as UNKNOWN for each service instance, even though the persisted value may
     * say otherwise.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * This is static, so it outlives individual service instances and is shared with
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
}
