/*
 * Runs playlist work one intent at a time on the IntentService worker thread: it loads a playlist
 * file, expands the last loaded playlist with tracks from string-array resources, and saves a
 * playlist back to a file. Each step records a PlaylistStatus in a field and in private shared
 * preferences, so other components can poll it through the static query methods. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. The newest playlist is kept
 * in a static field that expand and save read, so expand and save only have something to work on
 * after a load has succeeded.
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

public class Audio532639_PlaylistManager extends IntentService
{

    private static final String ACTION_PREFIX = "com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager";
    /**
     * The status has its own preferences file under one key, so the static getters can read it
     * without a service instance.
     */
    private static final String STATUS_PREFERENCES = "com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String PARAM_PREFIX = "com.belletix.laguwajibnasionalindonesia.PlaylistManager";
    private static final String PARAM_FILENAME = PARAM_PREFIX + ".extra.FILENAME";
    private static final String PARAM_MAX_AGE_MILLIS = PARAM_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * The extras named with RES_ID carry resource ids of string arrays, which expand reads as
     * ints.
     */
    private static final String PARAM_FILE_LIST = PARAM_PREFIX + ".extra.FILES_RES_ID";
    private static final String PARAM_TITLE_LIST = PARAM_PREFIX + ".extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTION_LIST = PARAM_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPE_LIST = PARAM_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them; each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String PARAM_STATUS = PARAM_PREFIX + ".extra.STATUS";
    public static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces these objects on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public static String getPrefix()
    {
        return ACTION_PREFIX + ".";
    }

    /**
     * Mirrors the value setStatus last wrote; broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of the service in the process.
     */
    private static Playlist lastPlaylist;
    /**
     * Set to true by a cancel intent; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted status name and falls back to UNKNOWN when the key is absent; a stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus advisedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
        {
            advisedStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return advisedStatus;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    static void setLastPlaylist(final Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy here as well as LOADING.
     */
    static boolean isBusyLoading(final ContextWrapper contextWrapper)
    {
        PlaylistStatus advisedStatus = getStatus(contextWrapper);
        return advisedStatus == PlaylistStatus.LOADING || advisedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus advisedStatus = getStatus(contextWrapper);
        return advisedStatus == PlaylistStatus.SAVING || advisedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit load intent for this service; its max age of 0 makes loadPlaylistFile
     * skip the staleness check.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // A max age of 0 loads the file regardless of how old it is.
        long staleAgeMillis = 0L;
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio532639_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLIS, staleAgeMillis);
        return intent;
    }

    public Audio532639_PlaylistManager()
    {
        super("Audio532639_PlaylistManager");
    }

    /**
     * IntentService delivers intents here one by one on a worker thread, so a load, expand and
     * save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Written first so that isBusyLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLIS, 86400000L);
                // A null or empty filename goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                    // Any one of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even when the playlist was read successfully.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            // Notify listener - error conditions are set in loadPlaylistFile.
                            if (playlist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so a receiver that calls
                                // getLastPlaylist sees this playlist.
                                lastPlaylist = playlist;
                                loadedIntent.putExtra(PARAM_FILENAME, filename);
                                loadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING
                            // from loadPlaylistFile, or still LOADING when the loader failed
                            // without throwing.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(PARAM_STATUS, status.name());
                            notLoadedIntent.putExtra(PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the rest of the branch uses one object even if the static
                // field changes.
                Playlist playlist = lastPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    final int listTitleId = intent.getIntExtra(PARAM_FILE_LIST, 0);
                    final int titleListId = intent.getIntExtra(PARAM_TITLE_LIST, 0);
                    final int descriptionListId = intent.getIntExtra(PARAM_DESCRIPTION_LIST, 0);
                    final int trackTypeListId = intent.getIntExtra(PARAM_TRACK_TYPE_LIST, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // The cancel flag is checked only once, before the build starts; a cancel that
                    // arrives later is seen through expander.isCancelled below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks is running.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(listTitleId);
                                String[] titles = resources.getStringArray(titleListId);
                                String[] descriptions = resources.getStringArray(descriptionListId);
                                String[] trackTypes = resources.getStringArray(trackTypeListId);

                                // Start the expander from the current playlist's metadata.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                expander.author = playlist.author;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }
                    // A cancellation takes priority over a built playlist, so a cancelled expand
                    // never replaces lastPlaylist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify service that playlist items have changed.
                        AudioService.onPlaylistExpanded(playlist);

                        // Notify interested activity that playlist has updated.
                        if (expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers reading getLastPlaylist
                            // get the expanded playlist.
                            lastPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfter)
                        {
                            // On this path the final status becomes SAVED or ERROR_SAVING rather
                            // than EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static lastPlaylist holds; if nothing was loaded it is null
                // and the save reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(PARAM_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Dealt with in onStartCommand.
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistLoader and broadcasts SAVED on success; a null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field while the status is SAVING means onDestroy leaves this save
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify interested activity.
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                expandedIntent.putExtra(PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(expandedIntent);

                // Returns early so the error handling below runs only on failure.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Always includes the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Uses commit, which writes synchronously, so the new value is stored before the next step and
     * before any static getter reads it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be ready before onHandleIntent runs, because every path in it broadcasts;
        // IntentService calls onCreate before it handles any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel can reach the worker while it is in the middle of a
     * load or expand. The cancel intent is still passed to super and queued, and onHandleIntent
     * ignores it there.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Cancel is handled here so that it takes effect while a load or expand is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Asks the service to stop after flagging the cancel; the worker notices the flags at
            // its next check.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The loader is cancelled only if it is running or pending and no save is in progress; the
     * expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy()
    {
        // Stop any unfinished work; a save in progress is left alone.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Returns the playlist only if the file loads and is fresh enough; otherwise it returns null
     * and leaves the reason in the status.
     */
    private Playlist loadPlaylistFile(final String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so the age is measured from when loading began.
                long currentTimeMillis = System.currentTimeMillis();

                // Open the file and read enough of it to get its date.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: now is 1,000,000 and the timestamp is 900,000, so the age is
                    // 100,000, which is within the one-day default of 86,400,000 and counts as
                    // fresh. A timestamp later than now gives a negative age, which counts as
                    // stale unless the max age is 0 or less.
                    long ageMilliseconds = currentTimeMillis - loader.timestamp;

                    // A max age of 0 or less always loads the file. Otherwise it is
                    // only loaded if its age is not negative and not above the max age.
                    if (maxAgeMilliseconds <= 0 || ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMilliseconds)))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Called here, before onHandleIntent checks for a cancel, so the audio
                        // service hears about a load that may still be reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is a subclass of it, so
                // a missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
