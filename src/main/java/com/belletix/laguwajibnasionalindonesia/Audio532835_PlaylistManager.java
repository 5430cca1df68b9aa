/*
 * Runs playlist loading, expansion, saving and cancelling as a background service that handles one
 * queued intent at a time on a worker thread and reports each outcome as a local broadcast. Every
 * step records a status in a field and in shared preferences, so other components can query
 * progress through the static getters without binding. Load reads a file through a loader, checks
 * its age and stores the result in a static current-playlist slot. Expand rebuilds that current
 * playlist from string-array resources and can save it afterwards, and save writes the current
 * playlist to a file. Cancel is handled on the main thread in onStartCommand, which flags the live
 * loader and expander while the worker may still be busy.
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
 * Actions arrive through createLoadIntent or intents built with the ACTION_ and EXTRA_ keys below.
 */
public class Audio532835_PlaylistManager extends IntentService {

    /**
     * The same prefix starts the preference name, actions and broadcasts, but not the EXTRA_ keys,
     * which lack the Audio532835 segment.
     */
    public static String getPrefix() { return "com.belletix.laguwajibnasionalindonesia.Audio532835.PlaylistManager."; }

    /** Name of the shared preferences that hold the last status */
    static final String PREFS_NAME = "com.belletix.laguwajibnasionalindonesia.Audio532835.PlaylistManager";

    /**
     * Extras carried by each broadcast: LOADED carries file name and playlist id, NOT_LOADED
     * carries status and file name, SAVED carries file name, EXPANDED carries playlist id, ERROR
     * carries status plus file name and id when known.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.belletix.laguwajibnasionalindonesia.Audio532835.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belletix.laguwajibnasionalindonesia.Audio532835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.belletix.laguwajibnasionalindonesia.Audio532835.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.belletix.laguwajibnasionalindonesia.Audio532835.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.belletix.laguwajibnasionalindonesia.Audio532835.PlaylistManager.broadcast.ERROR";

    /**
     * Assigned in onCreate, and every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
     * the worker thread uses them; each load or save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /** Keeps track of what the PlaylistManager is doing and what it did last */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* the most recently loaded or expanded playlist */
    private static Playlist currentPlaylist = null;

    static final String ACTION_LOAD = "com.belletix.laguwajibnasionalindonesia.Audio532835.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.belletix.laguwajibnasionalindonesia.Audio532835.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.belletix.laguwajibnasionalindonesia.Audio532835.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.belletix.laguwajibnasionalindonesia.Audio532835.PlaylistManager.action.EXPAND";

    /**
     * MAX_AGE_MILLISECS of 0 turns off the freshness check; when the extra is absent, load uses
     * one day.
     */
    static final String EXTRA_FILENAME = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Set only by a cancel request and never cleared in this class, so it holds for the rest of this
   * service instance.
   */
  private volatile boolean cancelled;

    /**
     * The name is handed to the IntentService superclass.
     */
    public Audio532835_PlaylistManager() {
        super("Audio532835_PlaylistManager");
    }

    /**
     * A max age of 0 skips the staleness test, so any file that loads counts as FRESH.
     */
    static Intent createLoadIntent (Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio532835_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, finds a stale or missing file, or hits an I/O
     * error; only a fresh result goes to AudioService.
     */
    private Playlist loadPlaylist (String fileName, long playlistMaxAgeMillisecs) {

        Playlist playlist = null;
        // Stored in the field before loading starts so a cancel arriving on the main thread can
        // flag this very loader.
        loader = new Playlist.PlaylistLoader();
        if (loader!= null) {
            PlaylistStatus ps;
            try
            {
                long millisecsLoader = System.currentTimeMillis();  // time when we started loading
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Measured in milliseconds despite the name: started at 1,000,000 with
                    // timestamp 900,000 gives 100,000, well under a one-day limit of 86,400,000,
                    // so FRESH. A negative age, meaning a timestamp in the future, counts as
                    // stale.
                    long playlistAgeSecs = millisecsLoader - loader.timestamp;
                    if (playlistMaxAgeMillisecs > 0l && (playlistAgeSecs < 0l || playlistAgeSecs > playlistMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    return playlist;
                }
                // A cancelled or failed load leaves the status unchanged, so it stays LOADING as
                // set by onHandleIntent.
                return playlist;
          } catch (FileNotFoundException noFile) {
                ps = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                ps = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(ps);
        }
        return playlist;
    }

    /**
     * Empty or null input is rejected with ERROR_SAVING before any loader is made.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so setStatus must run first or the broadcast
            // would report the previous state.
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

             /* send the broadcast */
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
           broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException saveError) {
            saveError.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The status travels as the enum name, which receivers can turn back with valueOf; null file
     * name or id are simply left out.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
      /* send the broadcast */
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void setStatus(PlaylistStatus ps) {
        status = ps;
        // commit writes synchronously on the calling thread, so a getStatus that follows from any
        // component sees the new value.
        SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor pe = p.edit();
            if (pe != null) {
                pe.putString("STATUS", ps.name());
                pe.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the stored
     * string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences p = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (p != null) {
            if(p.contains("STATUS")) {
                ps = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ps;
    }

    /**
     * Static, so one slot is shared across service instances; load and expand replace it, expand
     * and save read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, so it reflects the last status written, even by an earlier
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = getStatus(contextWrapper);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = getStatus(contextWrapper);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A save in progress is not cancelled on destroy; any other pending or running loader is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // A null intent is ignored.
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is missing.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (playlistFileName == null || "".equals(playlistFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);
            // Checked after loading returns, so a cancel wins over a playlist that did load and
            // the result is dropped.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }
            // The status extra says why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
            // loader was cancelled or failed.
            if (loadedPlaylist == null) {
                    /* send the broadcast */
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(broadcast);
                return;
            }

            /* send the broadcast */
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // The shared slot changes only on a successful load.
               currentPlaylist = loadedPlaylist;
            broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a snapshot, so a later change to the static slot does not affect this run.
            final Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            // Each id defaults to 0 when missing, so the sender must supply all four arrays.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a non-empty name; a null name passes this test and is then
            // rejected by savePlaylist with ERROR_SAVING.
            final boolean bSaveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Resources r;
            Playlist expandedPlaylist = null;

            // if we've been interrupted
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null && (r = getResources()) != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    // The four arrays are passed by position to addTracks, which decides how
                    // entries pair up.
                    String[] files = r.getStringArray(filesResId);
                    String[] titles = r.getStringArray(titlesResId);
                    String[] descriptions = r.getStringArray(descriptionsResId);
                    String[] trackTypes = r.getStringArray(trackTypesResId);
                    expander.title = playlist.title;
                    expander.author = playlist.author;
                    expander.description = playlist.description;
                    expander.link = playlist.link;
                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }

            // Checked after build because a cancel can arrive while tracks are being added.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {   // we have freshly expanded playlist
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                 /* broadcast the intent */
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and then
                // SAVED or ERROR.
                if (bSaveAfterExpanding)
                    savePlaylist(expandedPlaylist, fileName);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {

            // Saves whatever the shared slot holds; an empty slot ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }
      /**
       * Runs on the main thread before the intent is queued, which lets a cancel reach a load or
       * expansion while the worker is still inside it. stopSelf asks the service to stop, and
       * onDestroy then cancels anything still pending.
       */
      @Override
      public int onStartCommand(Intent intent, int flags, int startId) {

          if (intent != null) {
              String action = intent.getAction();
              if (ACTION_CANCEL.equals(action)) {
                  cancelled = true;
                  if (loader != null) {
                      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                  }
                  if (expander != null)
                      expander.cancel();
                stopSelf();
              }
          }

          // The cancel intent is still queued and later reaches the empty ACTION_CANCEL branch.
          return super.onStartCommand(intent, flags, startId);
      }
}
