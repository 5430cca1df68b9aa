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
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * status change is written to shared preferences so that the static is*() helpers can read it
 * without an instance. Results go out as local broadcasts.
 */
public class Audio532739_PlaylistManager extends IntentService
{
    // Action Strings for startService() calls from Intents
    // -------------------------------------------------------
    private static final String                             ACTION_LOAD              = getPrefix() + "action.LOAD";
    private static final String                             ACTION_SAVE              = getPrefix() + "action.SAVE";
    private static final String                             ACTION_CANCEL            = getPrefix() + "action.CANCEL";
    private static final String                             ACTION_EXPAND            = getPrefix() + "action.EXPAND";

    // Broadcast Action Strings for broadcast Intents
    // -------------------------------------------------------
    private static final String                             BROADCAST_LOADED         = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String                             BROADCAST_NOT_LOADED     = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String                             BROADCAST_SAVED          = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String                             BROADCAST_ERROR          = getPrefix() + "broadcast.ERROR";
    private static final String                             BROADCAST_EXPANDED       = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // "extra" keys for Bundles
    // -------------------------------------------------------
    private static final String                             EXTRA_FILENAME           = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME";
    private static final String                             EXTRA_STATUS             = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";
    private static final String                             EXTRA_MAX_AGE_MILLISECS  = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String                             EXTRA_PLAYLIST_ID        = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String                             EXTRA_SAVE_AFTER_EXPANDING = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String                             EXTRA_FILES_RES_ID       = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID";
    private static final String                             EXTRA_TITLES_RES_ID      = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String                             EXTRA_DESCRIPTIONS_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String                             EXTRA_TRACK_TYPES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Shared preferences file and key holding the status
    // -------------------------------------------------------
    private static final String                             PREFS_NAME               = "com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager";
    private static final String                             PREF_KEY_STATUS          = "STATUS";

    // The currently loaded Playlist object
    private static Playlist                                loadedPlaylist;

    // The current load/save status
    private volatile PlaylistStatus                         status                   = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader                           loader;
    private volatile Playlist.PlaylistExpander                      expander;
    /**
     * Only a CANCEL intent sets this, and it is never cleared. Every later LOAD or EXPAND handled
     * by the same instance then reports cancellation.
     */
    private volatile boolean               cancelled;

    private LocalBroadcastManager                                 broadcastManager;

    public Audio532739_PlaylistManager()
    {
        super("Audio532739_PlaylistManager");
    }


    // Utility method to build an appropriate Intent with extras to start a playlist load operation.
    //
    // fileName:  name of file to load, assumed to be an asset.
    // ctx:  Context
    static Intent createLoadIntent (Context ctx, String fileName)
    {
        Intent intent = null;

        intent = new Intent(ACTION_LOAD, null, ctx, Audio532739_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return (intent);
    }


    // Method to load a Playlist from a file.  Status is stored in the
    // fields and broadcasts must be sent out so that the main Activity knows the state of things.
    // Returns the loaded Playlist or null if the call failed.
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs)
    {
        long currentMillis;
        long loadedMillis;
        long age;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the time spent loading does not count
                // toward the age.
                currentMillis = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    loadedMillis = loader.timestamp;
                    age = currentMillis - loadedMillis;
                    // maxAgeMillisecs <= 0 disables the check. A timestamp later than now gives a
                    // negative age, which counts as stale. Example: max 86,400,000 and age
                    // 90,000,000 gives STALE and a null result.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent() checks for
                        // cancellation and before loadedPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    // Given a ContextWrapper, reads the status from the shared preference.
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref;
        String statusString;

        pref = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_KEY_STATUS) == true)
        {
            statusString = pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return (status);
    }


    /**
     * Must be static, because the static action and broadcast fields call it during class
     * initialization.
     */
    public static String getPrefix()
    {
        return ("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.");
    }

    // Stores the given Playlist as the loaded one.
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }



    // Method to save the Playlist to a file.  Status is stored in the
    // fields and broadcasts must be sent out so that the main Activity knows the state of things.
    // Saves even when cancelled.
    private void savePlaylist(Playlist playlistToSave, String fileName)
    {
        Intent intent;

        if (playlistToSave == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a CANCEL during a save targets this loader. onDestroy()
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, fileName);
            // Status is stored before the broadcast, so a receiver calling readStatus() already
            // sees SAVED.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that the Playlist was successfully saved.
            intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Broadcast that the Playlist could not be saved.
            intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
        }
    }


    // Set the current status both locally and in shared preferences.
    private void setStatus(PlaylistStatus newStatus)
    {
        SharedPreferences pref;
        SharedPreferences.Editor ed;

        this.status = newStatus;

        pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null)
        {
            ed = pref.edit();
            if (ed != null)
            {
                ed.putString(PREF_KEY_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status field, so callers must call setStatus() first. Null
     * file name or ID is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return (loadedPlaylist);
    }

    // Check to see if playlist expansion is currently taking place.
    static boolean isExpanding(ContextWrapper ctxWrapper)
    {
        return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    // Check to see if loading or expanding is currently taking place.
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status;

        status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    // Check to see if saving or expanding is currently taking place.
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status;

        status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled. onCreate() runs before onHandleIntent(), and
        // every broadcast path uses this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Do not stop the loader while saving, to avoid leaving the playlist file in a corrupted state.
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
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        // IntentService.onDestroy() shuts down the worker thread, so the cancellations above must
        // come before it.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        Playlist playlist = null;
        Intent broadcastIntent;

        if (intent != null)
        {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action) == true)
            {
                // Set before the file name is checked, so readers see LOADING even when the
                // request is then rejected.
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // What is the "max age" in milliseconds of the acceptable Playlist?
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Make sure filename has been defined
                if (playlistFileName != null && "".equals(playlistFileName) == false)
                {
                    playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

                    // If the load was cancelled, broadcast that it wasn't loaded without overwriting the existing loadedPlaylist
                    // if a non-null Playlist object is returned.
                    if (cancelled == true || (loader != null && loader.isCancelled() == true) ||
                            (expander != null && expander.isCancelled() == true))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                // If a Playlist was loaded successfully, store it in memory.
                if (playlist != null)
                {
                    // Notify the main Activity that the Playlist successfully loaded.
                    if (playlist != null)
                    {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assign the loaded playlist object to loadedPlaylist to store it in memory.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Broadcast that the Playlist could not be loaded.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist() left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING if the loader failed without an exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action) == true)
            {
                // Works only on a playlist already loaded in this process, since it reads the
                // static loadedPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = loadedPlaylist;
                // Without a loaded playlist there is nothing to expand.
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The ID is kept so error broadcasts can name the playlist that was being
                // expanded.
                String playlistId = playlist.id;
                // The resource IDs for the PlaylistExpander if a Playlist expansion will be be done.
                int filenamesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Playlist       expandedPlaylist = null;
                // Filename to write the resulting Playlist to if there was an expansion
                String filename = null;
                // Flag that indicates if the resulting Playlist with newly-expanded tracks should be written to a file.
                boolean saveAfterExpanding = false;

                // All four IDs default to 0. getStringArray() throws Resources.NotFoundException
                // for an ID that does not exist, so senders must supply each one.
                filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null file name still allows saving.
                // savePlaylist() then rejects it with ERROR_SAVING.
                saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // If the playlist expansion was cancelled, broadcast an error without overwriting the existing loadedPlaylist.
                if (cancelled == true)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                // Otherwise expand the loaded playlist.
                else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            String[] fileArray = resources.getStringArray(filenamesResId);
                            String[] titleArray = resources.getStringArray(titlesResId);
                            String[] descArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypeArray = resources.getStringArray(trackTypesResId);

                            // Metadata is copied so the expanded playlist keeps the source's
                            // description, author, image and link.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;

                            expandedPlaylist = expander.addTracks(fileArray, titleArray, descArray, trackTypeArray).build();
                        }
                    }
                }

                // If the playlist expansion was cancelled, broadcast an error without overwriting the existing loadedPlaylist
                // if a non-null Playlist object is returned.
                if (expander != null && expander.isCancelled() == true)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Pass the playlist that was expanded to the AudioService.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null)
                    {
                        // Inform the main Activity that the Playlist has been expanded.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers read the expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Should the playlist be saved to disk?
                    if (saveAfterExpanding == true)
                    {
                        // Runs after the EXPANDED broadcast. The stored status then moves on to
                        // SAVING and SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action) == true)
            {
                // Saves whatever loadedPlaylist holds right now. If nothing was loaded,
                // savePlaylist() reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action) == true)
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int result;
        String action;

        if (intent != null)
        {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action) == true)
            {
                cancelled = true;

                // If a playlist load or expansion is being done, cancel it.
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // The CANCEL intent is still passed to super below, which queues it.
                // onHandleIntent() then ignores it.
                stopSelf();
            }
        }
        result = super.onStartCommand(intent, flags, startId);

        return (result);

    }
}
