package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio532671_PlaylistManager extends IntentService
{
    public Audio532671_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio532671_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        // Yields "com.belletix.laguwajibnasionalindonesia.Audio532671.PlaylistManager.", so LOAD
        // becomes "...PlaylistManager.action.LOAD". The extras use a prefix without
        // ".Audio532671".
        return "com.belletix.laguwajibnasionalindonesia" + ".Audio532671" + ".PlaylistManager.";
    }

    /**
     * Playlist manager action: Load a playlist
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Playlist manager action: Expand the playlist in the
     *   {@link Audio532671_PlaylistManager#currentPlaylist} variable
     */
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Playlist manager action: Save the playlist in the
     *   {@link Audio532671_PlaylistManager#currentPlaylist} variable
     */
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Playlist manager action: Cancel loading or expanding a playlist
     * and stop the service.
     */
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // ************************

    /**
     * Broadcast sent when a playlist has been loaded.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when no playlist could be loaded.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when a playlist has been expanded.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when a playlist has been saved.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast sent when a request failed or was cancelled.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // ************************

    /**
     * A name identifying the playlist to be loaded or saved.
     */
    static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
        "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME";

    /**
     * Expansions only.
     * Whether the expanded playlist should be saved after expanding.
     */
    static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
        "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The id of the loaded or expanded playlist.
     */
    static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
        "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The name of the current status, sent with error and not-loaded broadcasts.
     */
    static final String PLAYLIST_MANAGER_EXTRA_STATUS =
        "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";

    /**
     * Loadings only.
     * The maximum age of a loaded playlist in milliseconds. A playlist older than
     * this value is rejected as stale. Zero or less skips the age check.
     */
    static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
        "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * One day, the default maximum age in milliseconds.
     */
    static final long PLAYLIST_MAX_AGE_DEFAULT_IN_MILLISECS = (24 * 60 * 60 * 1000);

    /**
     * A special value for {@link #PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS}
     * that disables the playlist maximum age check.
     */
    static final long PLAYLIST_MAX_AGE_NO_CHECK = (0);

    /**
     * Expansion only.
     * A resource id of a string array holding the files of the tracks.
     */
    static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
        "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Expansion only.
     * A resource id of a string array holding the titles of the tracks.
     */
    static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
        "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Expansion only.
     * A resource id of a string array holding the descriptions of the tracks.
     */
    static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
        "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Expansion only.
     * A resource id of a string array holding the types of the tracks.
     */
    static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
        "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing here sets it back to false for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance. EXPAND and SAVE act on it. It is
     * written by the worker thread and by setCurrentPlaylist without synchronization.
     */
    private static Playlist currentPlaylist;

    private static final String PLAYLIST_MANAGER_PREFS_NAME =
        "com.belletix.laguwajibnasionalindonesia.Audio532671.PlaylistManager";

    /**
     * The value is a PlaylistStatus name() that readStatus parses with valueOf, so renaming an
     * enum constant makes stored values unreadable.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Create an intent that loads the named playlist without an age check.
     *
     * @param serializedFilenameSuffix identifying the playlist
     * @return an intent for this service
     */
    static Intent createLoadIntent(Context cntx, String serializedFilenameSuffix)
    {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, cntx,
            Audio532671_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, serializedFilenameSuffix);
        // NO_CHECK is zero, which loadPlaylist treats as "no age check". Without this extra,
        // onHandleIntent would apply the one-day default.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
            Audio532671_PlaylistManager.PLAYLIST_MAX_AGE_NO_CHECK);

        return intent;
    }

    /**
     * Load a saved playlist from the given file.
     *
     * @param serializedFilenameSuffix     identifying the playlist
     * @param maxAgeInMillisecs            the maximum age of a saved playlist, above which
     *                                     it is treated as stale
     * @return a loaded playlist or null.
     */
    private Playlist loadPlaylist(String serializedFilenameSuffix,
                                       long maxAgeInMillisecs)
    {
        // Kept in the field so a CANCEL or onDestroy can reach the running loader.
        loader = new Playlist.PlaylistLoader();

        if (null == loader)
        {
            return null;
        }

        Playlist loadedPlaylist = null;

        try
        {
            // Taken before loading, so the time spent loading is not counted in the playlist's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, serializedFilenameSuffix);

            // Status is left unchanged here, so the caller still sees LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
                return loadedPlaylist;
            }

            // Reject a playlist that is too old or dated in the future.
            long ageInMillisecs = now - loader.timestamp;

            // A maxAgeInMillisecs of zero or less skips the check. With the one-day default of
            // 86,400,000, a timestamp 25 hours old gives an age of 90,000,000 and is rejected as
            // STALE. A timestamp later than now gives a negative age and is also rejected.
            if (
            (maxAgeInMillisecs > 0)
            &&
            (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)
            )
            {
                setStatus(PlaylistStatus.STALE);

                return null;
            }
            else
            {
                // The playlist is read only after the age check passes. If readPlaylist throws,
                // FRESH is never set and the status becomes ERROR_LOADING.
                loadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
        }
        catch (FileNotFoundException err)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first, or
            // the compiler rejects the later catch as unreachable.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException err)
        {
            err.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null on stale, not found, cancelled or failed loads; status tells them apart.
        return loadedPlaylist;
    }

    /**
     * Read the last status saved in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper cntp)
    {
        // A missing key yields UNKNOWN.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            cntp.getSharedPreferences(
            PLAYLIST_MANAGER_PREFS_NAME,
            Context.MODE_PRIVATE);

        if (null != prefs &&
            prefs.contains(PLAYLIST_MANAGER_STATUS))
        {
            String serializedStatus = prefs.getString(PLAYLIST_MANAGER_STATUS,
                PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant.
            currentStatus = PlaylistStatus.valueOf(serializedStatus);
        }

        return currentStatus;
    }

    /**
     * @param cntp
     * @return a boolean value indicating that the playlist is currently
     * loading or expanding
     */
    static boolean isLoading(ContextWrapper cntp)
    {
        PlaylistStatus currentStatus = readStatus(cntp);
        // This reflects the last persisted status, not whether the service is alive.
        return (currentStatus == PlaylistStatus.LOADING ||
            currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * @param cntp
     * @return a boolean value indicating that the playlist is currently
     * being expanded
     */
    static boolean isExpanding(ContextWrapper cntp)
    {
        PlaylistStatus currentStatus = readStatus(cntp);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * @param cntp
     * @return a boolean value indicating that the playlist is currently
     * being saved or expanded
     */
    static boolean isSaving(ContextWrapper cntp)
    {
        PlaylistStatus currentStatus = readStatus(cntp);
        // EXPANDING counts as saving because an expansion may save its result afterwards.
        return (currentStatus == PlaylistStatus.SAVING ||
            currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here so it exists before any request is handled or an error is broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        /*
         * Cancel a running loader, unless a playlist is being saved,
         * and a running expander.
         */
        if (status != PlaylistStatus.SAVING && null != loader)
        {
            if (loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (null != expander)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    //*************************************
    // Async Service Worker Thread Execution
    //*************************************
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        final String action = intent.getAction();

        if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action))
        {
            // Persisted first so isLoading() reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // Defaults to one day when the extra is absent. createLoadIntent always sets NO_CHECK
            // instead.
            final long maxPlaylistAgeInMillisecs =
                intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                    PLAYLIST_MAX_AGE_DEFAULT_IN_MILLISECS);

            Playlist loadedPlaylist = null;

            if (
            (null == filename) ||
            "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeInMillisecs);

                // A cancel flag on the service, the loader or the expander suppresses the loaded
                // or not-loaded broadcast and reports CANCELLED_LOADING instead.
                if (!cancelled
                    &&
                    (loader == null || !loader.isCancelled())
                    && (expander == null || !expander.isCancelled()))
                {
                    if (null != loadedPlaylist)
                    {
                        if (null != loadedPlaylist)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a load that succeeded and was
                            // not cancelled.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // report that no playlist was loaded, with the reason
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        }
        else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // A snapshot of the static field, so a later setCurrentPlaylist does not change this
            // expansion.
            Playlist startPlaylist = currentPlaylist;

            if (null == startPlaylist)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String startPlaylistId = startPlaylist.id;
            Playlist expandedPlaylist = null;

            // All four ids must be supplied. Zero is not a valid resource id, and getStringArray
            // throws Resources.NotFoundException for it.
            final int filesResId =
                intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

            // The file the expanded playlist is saved to
            String selector =
                intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);

            // An empty filename disables saving. A null filename does not, and savePlaylist then
            // reports ERROR_SAVING.
            boolean shouldSave = ("".equals(selector)) ? false
                : intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, startPlaylist.id);
                return;
            }
            else
            {
                Resources resources = getResources();

                if (null != resources)
                {
                    // Assigned to the field before expand() runs, so a CANCEL arriving during
                    // expansion can reach it.
                    expander =
                        new Playlist.PlaylistExpander(
                            startPlaylist.id, startPlaylist.title);

                    if (null != expander)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        Playlist.PlaylistExpander expanderRef = expander;
                        expanderRef.author = startPlaylist.author;
                        expanderRef.link = startPlaylist.link;
                        expanderRef.description = startPlaylist.description;
                        expanderRef.imageUrl = startPlaylist.imageUrl;

                        expandedPlaylist =
                            expanderRef.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            /*
             * A cancelled expansion is reported as cancelled and never saved.
             */
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, startPlaylistId);
            }
            else
            {
                if (null == expandedPlaylist)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, startPlaylistId);
                }
                else
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given startPlaylist, the playlist as it was before
                    // expansion.
                    AudioService.onPlaylistExpanded(startPlaylist);

                    if (null != expandedPlaylist)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before saving, so the save below and later SAVE actions use the
                        // expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (shouldSave)
                    {
                        savePlaylist(expandedPlaylist, selector);
                    }
                }
            }
        }
        else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action))
        {
            // SAVING is set first so onDestroy leaves the loader used for saving uncancelled.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; a null playlist yields ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand().
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
     * while an earlier request is still running in onHandleIntent on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
            {
                // The CANCEL intent is still queued afterwards, and onHandleIntent does nothing
                // with it.
                cancelled = true;

                if (null != loader)
                {
                    loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander)
                {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service regardless of queued requests,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to the given file and broadcast the result.
     *
     * @param playlist
     * @param playlistFilename
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        if ((null == playlist) ||
            (null == playlistFilename) ||
            ("".equals(playlistFilename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this saving loader together with status
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) return;

            try
            {
                loader.save(this, playlistFilename);

                // SAVED is set only after save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException err)
            {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Set the playlist status and save it in the shared preferences.
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set before persisting so a broadcastError that follows carries the new
        // status.
        this.status = status;
        SharedPreferences.Editor editor = null;

        SharedPreferences settings =
            getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (null != settings)
        {
            editor = settings.edit();

            if (null != editor)
            {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                // commit() writes synchronously, so static readers see the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error with the current status, and the playlist file name
     * and playlist id if given.
     *
     * @param playlistFilename
     * @param expandedPlaylistId
     */
    private void broadcastError(String playlistFilename, String expandedPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the status before calling.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());

        if (null != playlistFilename)
        {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME,
                playlistFilename);
        }

        if (null != expandedPlaylistId)
        {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                expandedPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
