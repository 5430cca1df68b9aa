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
 * Service that loads, expands and saves one shared playlist. Each step writes its status to shared
 * preferences, so other components can check progress through readStatus without binding to the
 * service.
 */
public class Audio532625_PlaylistManager
       extends IntentService {

  private final static String ACTION_PREFIX =
    "com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.";

  // Name of the preferences file holding the playlist status
  private final static String PREFS_NAME =
    "com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager";

  // Intent actions received by this service (general actions)
  private final static String ACTION_LOAD         = ACTION_PREFIX + "action.LOAD";
  private final static String ACTION_EXPAND       = ACTION_PREFIX + "action.EXPAND";
  private final static String ACTION_SAVE         = ACTION_PREFIX + "action.SAVE";
  private final static String ACTION_CANCEL       = ACTION_PREFIX + "action.CANCEL";

  // Extra attributes shared for broadcasting and receiving general intent extra attributes
  private final static String EXTRA_MESSAGE_PREFIX        = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.";
  static  final String EXTRA_FILES_RES_ID         = EXTRA_MESSAGE_PREFIX + "extra.FILES_RES_ID";
  static  final String EXTRA_TITLES_RES_ID        = EXTRA_MESSAGE_PREFIX + "extra.TITLES_RES_ID";
  static  final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_MESSAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static  final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_MESSAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
  static  final String EXTRA_PLAYLIST_ID          = EXTRA_MESSAGE_PREFIX + "extra.PLAYLIST_ID";
  static  final String EXTRA_FILENAME             = EXTRA_MESSAGE_PREFIX + "extra.FILENAME";
  static  final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_MESSAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
  static  final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_MESSAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  static  final String EXTRA_STATUS               = EXTRA_MESSAGE_PREFIX + "extra.STATUS";

  // Intent actions sent by this service
  static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * This mirrors the last value setStatus wrote. It is volatile because onDestroy and
   * onStartCommand read it on the main thread while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * These are replaced on every load, save or expand. They are kept in fields so the main thread
   * can cancel the running one.
   */
  private volatile Playlist.PlaylistLoader   loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Only a cancel intent sets this. It is checked after a load and before an expansion starts.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives the service instance. Expand and save act on it, and other classes read
   * it through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  public Audio532625_PlaylistManager() {
    super("Audio532625_PlaylistManager");
  }

  public static String getActionPrefix() {

    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {

    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist p) {

    currentPlaylist = p;
  }

  /**
   * Create an intent that is listened and processed by this service.
   *
   * @param context: a context object; required.
   * @param filename: the name of the file from which the playlist will be loaded.
   * @return an intent object which is listened and processed by this service.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // A max age of 0 turns off the file age check, so the one-day default in onHandleIntent never
    // applies to intents built here.
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio532625_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Attempt to load a playlist from its file; if there is an error
   * or the file is too old, null is returned.
   *
   * @param filename: the filename of the playlist.
   * @param maxFileAgeAllowed: the maximum age allowed for the playlist file on disk;
   * a value of 0 or less means that the file age is not checked.
   * @return the loaded playlist
   */
  private Playlist loadPlaylist(String filename, long maxFileAgeAllowed) {

    // Stays null when the file is missing, stale or unreadable, or when the load is cancelled or
    // incomplete. In the last two cases the status is not changed here.
    Playlist playlist = null;

    // Load the raw playlist
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {

      try {

        // The time is read before loading, so a slow load does not add to the file's age.
        final long now = System.currentTimeMillis();

        loader.load(this, filename);

        if (!loader.isCancelled() && !loader.hasFailed()) {

          // It is possible to be cancelled during load, which could result in
          // an incomplete loader

          final long fileAge = now - loader.timestamp;

          // Example: a file saved 3,600,000 ms ago with a limit of 86,400,000 is fresh. A
          // timestamp in the future gives a negative age, which counts as stale whenever a limit
          // is set.
          if (maxFileAgeAllowed <= 0 || (fileAge >= 0 && fileAge <= maxFileAgeAllowed)) {

            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);

          }

          else {

            setStatus(PlaylistStatus.STALE);

          }

        }

      } catch (FileNotFoundException fnfex) {

        // This may be normal if the file doesn't already exist

        setStatus(PlaylistStatus.NOT_FOUND);

      }

      catch (IOException ioex) {

        ioex.printStackTrace();

        // Any read failure other than a missing file ends up here.
        setStatus(PlaylistStatus.ERROR_LOADING);

      }

    }

    return playlist;

  }

  /**
   * Attempt to save the playlist to a file; on failure an error is broadcast.
   *
   * @param playlist: a properly initialized playlist object containing
   * a list of playlist items.
   * @param filename: the name of the file to which the playlist is saved.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    // A null playlist, or a null or empty filename, skips the save. Like a failed write, it ends
    // in ERROR_SAVING and an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {

      // While the status is SAVING, onDestroy leaves the loader alone, so the write can finish.
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {

        return;

      }

      try {

        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        Intent saveNotifyIntent = new Intent();

        saveNotifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        saveNotifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

        saveNotifyIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(saveNotifyIntent);

        // Returning here keeps a successful save away from the error path below.
        return;

      }

      catch (IOException ioex) {

        ioex.printStackTrace();

      }

    }

    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);

  }

  /**
   * Returns UNKNOWN if no status was ever written. The stored string must be a PlaylistStatus
   * name, which is how setStatus writes it.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings =
      contextWrapper.getSharedPreferences(PREFS_NAME,
                                          Context.MODE_PRIVATE);

    if (settings != null && settings.contains("STATUS")) {

      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    }

    return status;

  }

  static boolean isExpanding(ContextWrapper contextWrapper) {

    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

    PlaylistStatus status = readStatus(contextWrapper);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

    PlaylistStatus status = readStatus(contextWrapper);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * commit writes synchronously, so a readStatus from another component right after this sees the
   * new value.
   */
  private void setStatus(PlaylistStatus status) {

    this.status = status;

    SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                                                      Context.MODE_PRIVATE);

    if (settings != null) {

      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {

        editor.putString("STATUS", status.name());
        editor.commit();

      }

    }

  }

  /**
   * The current status name tells receivers which step failed. The filename and playlist id are
   * added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent errorNotifyIntent = new Intent();

    errorNotifyIntent.setAction(BROADCAST_ERROR);

    errorNotifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

    errorNotifyIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {

      errorNotifyIntent.putExtra(EXTRA_FILENAME, filename);

    }

    if (playlistId != null) {

      errorNotifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    }

    broadcastManager.sendBroadcast(errorNotifyIntent);

  }

  @Override
  public void onCreate() {

    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

  }

  @Override
  public void onDestroy() {

    // If saving the playlist, don't interrupt the loader

    if (status != PlaylistStatus.SAVING) {

      // This runs on the main thread while the worker may still be loading. The state is set
      // directly so the loader can see the cancellation.
      if (loader != null && (loader.isRunning() || loader.isPending())) {

        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      }

    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {

      expander.cancel();

    }

    // The service is no longer used and is being destroyed
    // (this gets called after onHandleIntent() is done executing)
    super.onDestroy();

  }

  // Each intent passed via startService(intent) is delivered to this method
  // on a worker thread, one at a time, so the load, expand and save steps
  // don't need locking.
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {

        // Set first, so isLoadingOrExpanding is true right away, even when the filename later
        // turns out to be empty.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is one day: 3600 * 24 * 1000 = 86,400,000 ms. It is used only when the extra
        // is absent.
        final long maxAge     = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    ((3600L * 24L) * 1000L));
        Playlist playlist;

        if (filename == null || "".equals(filename)) {

          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);

          return;

        }

        playlist = loadPlaylist(filename, maxAge);

        // A cancel that came during the load replaces whatever status loadPlaylist left with
        // CANCELLED_LOADING.
        if (cancelled == true ||
            (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {

          setStatus(PlaylistStatus.CANCELLED_LOADING);

          broadcastError(filename, null);

          return;

        }

        if (playlist != null) {

          if (playlist != null) {

            Intent notifyIntent = new Intent();

            notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);

            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Assigned before the broadcast, so receivers that call getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;

            notifyIntent.putExtra(EXTRA_FILENAME, filename);

            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(notifyIntent);

          }

        }

        else {

          // Load was not successful

          Intent notifyIntent = new Intent();

          notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

          notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader finished
          // incomplete without being cancelled.
          notifyIntent.putExtra(EXTRA_STATUS, status.name());

          notifyIntent.putExtra(EXTRA_FILENAME, filename);

          broadcastManager.sendBroadcast(notifyIntent);

        }

      }

      else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;

        if (playlist != null) {

          int rt, rd, rf, rtt;
          String[] t, d, f, tt;
          Resources r;

          String playlistId = playlist.id;

          // All four ids must be supplied, because 0 is not a valid resource id for
          // getStringArray.
          rf  = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
          rt  = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
          rd  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          rtt = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);

          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename with the save flag set still tries a save, which savePlaylist reports
          // as ERROR_SAVING.
          final boolean save    = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist newPlaylist = null;

          if (cancelled == true) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            newPlaylist = null;

            broadcastError(null, playlist.id);

            return;

          }

          else if (playlist != null) {

            r = getResources();

            if (r != null) {

              expander =
                new Playlist.PlaylistExpander(playlist.id,
                                              playlist.title);

              if (expander != null) {

                f  = r.getStringArray(rf);
                t  = r.getStringArray(rt);
                d  = r.getStringArray(rd);
                tt = r.getStringArray(rtt);

                // These fields are copied so the expanded playlist keeps the original metadata.
                expander.link = playlist.link;
                expander.author   = playlist.author;
                expander.imageUrl = playlist.imageUrl;

                newPlaylist =
                  expander.addTracks(f, t, d, tt).build();

              }

            }

          }

          // If the expander was cancelled from the main thread, the run counts as cancelled even
          // when build returned a playlist.
          if (expander != null &&
              expander.isCancelled()) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistId);

          }

          else if (newPlaylist != null) {

            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(playlist);

            if (newPlaylist != null) {

              Intent notifyIntent = new Intent();

              notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

              notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = newPlaylist;

              notifyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

              broadcastManager.sendBroadcast(notifyIntent);

            }

            // The save runs after the expanded broadcast, so receivers see EXPANDED before the
            // status moves to SAVING.
            if (save) {

              savePlaylist(newPlaylist, filename);

            }

          }

          else {

            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, playlistId);

          }

        }

        else {

          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);

        }

      }

      else if (ACTION_SAVE.equals(action)) {

        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist,
                     intent.getStringExtra(EXTRA_FILENAME));
      }

      else if (ACTION_CANCEL.equals(action)) {

        // Cancellation is handled in onStartCommand()

      }

    }

  }

  /**
   * This runs on the main thread before the intent is queued, so a cancel takes effect while the
   * worker is still busy.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {

      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {

        // Cancel current activity

        cancelled = true;

        if (loader != null) {

          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        if (expander != null) {

          expander.cancel();

        }

        // Stop the service so onDestroy() is called; onHandleIntent() is
        // for running asynchronously and could be waiting for a
        // potentially long blocking operation, so nothing can be done
        // there

        stopSelf();

      }

    }

    // The super call queues every intent, including cancel, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);

  }

}
