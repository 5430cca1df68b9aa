/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a process-wide static playlist and reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can poll getStatus without binding to the service. A LOAD reads
 * a file through a PlaylistLoader and may reject it as stale. An EXPAND builds a new playlist from
 * the shared one plus four string-array resources and can then save it, while a SAVE writes the
 * shared playlist to a file. CANCEL is acted on in onStartCommand as soon as it arrives, rather
 * than when the queue reaches it.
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

public class Audio532700_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; getSharedPlaylist reads it, and it is replaced
     * only after a successful load or expansion, or by setSharedPlaylist.
     */
    private static Playlist sharedPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Mirrors the value last written by setStatus; volatile because onDestroy and onStartCommand
     * read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand; the worker thread checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled = false;
    /**
     * The loader for the current load or save, held in a field so that onStartCommand and
     * onDestroy can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader  = null;
    /**
     * The last expander created by an EXPAND; the cancellation check after a LOAD also consults
     * it.
     */
    private volatile Playlist.PlaylistExpander     expander    = null;
    
    /**
     * Get the prefix of the action and broadcast names used by this class.
     */
    public static String getActionPrefix() {
        return "com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.";
    }
    
    /**
     * Create an Intent to load a playlist.
     * @param ctxt  The Context that is creating the Intent.
     * @param filename  The name of the playlist file to load.
     */
    static Intent createLoadIntent(Context ctxt, String filename) {
        // The explicit component means only this service receives the intent, and the action
        // selects the LOAD branch of onHandleIntent.
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.action.LOAD", 
                null, ctxt, Audio532700_PlaylistManager.class);

        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file requested this
        // way is accepted however old it is; without this extra the default of 86400000 ms (24
        // hours) would apply.
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }
    
    /**
     * Get the current status of the PlaylistManager.
     * @param ctxt The Context used to read the stored status.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxt) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctxt.getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager", 0);
        
        // With no stored value, for example before the first setStatus, the result stays UNKNOWN.
        if (settings != null && settings.contains("STATUS")) {
            String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a constant name;
            // setStatus only writes name() values, so those round-trip.
            result = PlaylistStatus.valueOf(statusStr);
        }
        
        return result;
    }
    
    /**
     * Get the currently loaded playlist.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    
    /**
     * Get whether or not a Playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        return getStatus(ctxt) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Get whether or not a Playlist is currently being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper ctxt) {
        PlaylistStatus    status  = getStatus(ctxt);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Get whether or not a Playlist is currently being saved or expanded.
     */
    static boolean isSaving(ContextWrapper ctxt) {
        PlaylistStatus    status  = getStatus(ctxt);
        
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Set the currently loaded playlist.
     * @param playlist  The loaded Playlist, or null if the currently loaded playlist should be removed.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio532700_PlaylistManager() {
        super("Audio532700_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast sent from onHandleIntent and its helpers goes through this manager, so
        // receivers must be registered locally in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Handle the LOAD, EXPAND and SAVE actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING remains the status if the loader reports failure or cancellation without
                // throwing, so PLAYLIST_NOT_LOADED can then carry LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                final String    filename    = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
                // always sends 0.
                final long      maxAge      = intent.getLongExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist        playlist    = null;

                // An empty or missing name is rejected before any loader is created, with
                // ERROR_LOADING and no filename extra in the broadcast.
                if (filename == null || "".equals(filename)) {
                    // no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                playlist = loadPlaylist(filename, maxAge);
                
                // The expander test can see an expander left by an earlier EXPAND handled by this
                // same service instance.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // don't do anything else if the thread was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Sent for stale, missing or unreadable files with the status loadPlaylist set;
                // for example STALE when the file is older than maxAge.
                if (playlist == null) {
                    final Intent    broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
                    
                    return;
                }
                
                if (playlist != null) {
                    // there's a loaded playlist to share and broadcast
                    final Intent    broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Published before the broadcast so that a receiver calling getSharedPlaylist
                    // sees the new playlist.
                    sharedPlaylist = playlist;
                    
                    broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // A local copy, so a setSharedPlaylist call on another thread cannot swap the
                // playlist during the expansion.
                Playlist            libPl               = sharedPlaylist;
                String              filename            = null;
                int                 filesId             = 0;
                int                 titlesId            = 0;
                int                 descriptionsId      = 0;
                int                 typesId             = 0;
                boolean             saveAfterExpanding  = false;
                Resources           resources           = null;
                String[]            urls                = null;
                String[]            titles              = null;
                String[]            descriptions        = null;
                String[]            trackTypes          = null;
                Playlist            expandedPlaylist    = null;
                
                if (libPl == null) {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    // Each id must name a string-array resource; a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it, which this method
                    // does not catch.
                    filesId             = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesId            = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsId      = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesId             = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename            = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    saveAfterExpanding  = (!"".equals(filename) && intent.getBooleanExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    if (cancelled) {
                        // cancelled before expanding; nothing else is done
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, libPl.id);
                        return;
                    } else if (libPl != null) {
                        resources           = this.getResources();
                        
                        if (resources != null) {
                            // The expander takes id and title from the shared playlist, and
                            // author, link, description and image are copied below; the tracks
                            // come only from the resource arrays.
                            expander = new Playlist.PlaylistExpander(libPl.id, libPl.title);
                            
                            if (expander != null) {
                                urls        = resources.getStringArray(filesId);
                                titles      = resources.getStringArray(titlesId);
                                descriptions= resources.getStringArray(descriptionsId);
                                trackTypes  = resources.getStringArray(typesId);
                                
                                expander.author      = libPl.author;
                                expander.link        = libPl.link;
                                expander.description = libPl.description;
                                expander.imageUrl    = libPl.imageUrl;
                                
                                // build yields the new playlist, or null, which the checks below
                                // treat as an expansion error.
                                expandedPlaylist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked after building because a CANCEL can call expander.cancel() from the
                    // main thread while addTracks runs.
                    if (expander != null && expander.isCancelled()) {
                        // don't do anything else if the thread was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, libPl.id);
                        return;
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, libPl.id);
                        return;
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the playlist as it was before expansion, before
                        // the shared reference is replaced.
                        AudioService.onPlaylistExpanded(libPl);
                        
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        sharedPlaylist = expandedPlaylist;
                        
                        broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                        
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                Playlist    playlist    = sharedPlaylist;
                String      filename    = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                
                // No null check here: if nothing is shared, savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Private method to load a playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns the loaded playlist or null, leaving the reason in status: NOT_FOUND,
        // ERROR_LOADING or STALE, or LOADING unchanged when the loader failed or was cancelled.
        final String    fileToLoad  = filename;
        Playlist        playlist    = null;

        fileLoader = new Playlist.PlaylistLoader();
        
        if (fileLoader != null) {
            
            try {
                // Captured before loading, so time spent reading the file does not count toward
                // the playlist's age.
                final long startTime = System.currentTimeMillis();

                fileLoader.load(this, fileToLoad);

                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    return playlist; // null
                }
                
                // check the age of the loaded playlist
                final long age = startTime - fileLoader.timestamp;
                
                // Age is startTime minus the loader's timestamp, and a negative age (a timestamp
                // in the future) also counts as expired. Example: startTime 10000 and timestamp
                // 4000 give age 6000, which is stale when maxAge is 5000 and accepted when maxAge
                // is 0.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // The playlist has expired
                    setStatus(PlaylistStatus.STALE);
                    return playlist; // null
                }
                
                playlist = fileLoader.getPlaylist(this);
                
                setStatus(PlaylistStatus.FRESH);
                
                // AudioService is notified on the worker thread before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                
                return playlist;
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist; // null
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist; // null
            }
        }
        
        return playlist; // null
    }
    
    /**
     * Private method to save a playlist.
     */
    private void savePlaylist(final Playlist savePl, final String filename) {
        
        // Needs a playlist and a non-empty name; otherwise it fails at once with ERROR_SAVING and
        // an ERROR broadcast carrying the filename.
        if (savePl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that CANCEL and onDestroy see the save loader; onDestroy does
            // not cancel it while status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(savePl);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        if (fileLoader == null) {
            return;
        }
        
        try {
            // Only a normal return leads to SAVED and PLAYLIST_SAVED; any IOException is reported
            // as ERROR_SAVING.
            fileLoader.save(this, filename);
            
            setStatus(PlaylistStatus.SAVED);
            
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
            
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Private method to set the current status of the PlaylistManager.
     * @param newStatus The new status, also stored in the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, then the preferences; commit writes synchronously, so getStatus
        // from another component reads the new value once this returns.
        status = newStatus;
        
        final SharedPreferences settings = getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager", 0);
        
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Private method to broadcast a general error.
     * @param filename  The name of the file involved in the error
     * @param playlistId  The ID of the playlist involved in the error
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        
        intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Carries the status current at the time of the call, which is why every caller sets the
        // failure status first.
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", status.name());

        // Filename and playlist id are optional, and receivers get only the ones that were known.
        if (filename != null) {
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancel any running load or expansion and stop the service when a CANCEL action arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Runs on the main thread when the intent arrives, so it can reach a load or
                // expansion already running on the worker thread, which reads these flags.
                cancelled = true;
                
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // ignores it there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Cancel any ongoing process when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // a save that has started is left to finish
            if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // An expansion is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
}
