/*
 * Shows a fixed audio playlist as a scrolling list with transport, shuffle and repeat controls,
 * and keeps that screen in step with a bound playback service and a bound download-cache service.
 * The playlist is either built locally from array resources or, when it is expandable, loaded,
 * expanded and saved by a separate playlist-manager service whose results come back as local
 * broadcasts. State, seek position, now-playing text and errors from the playback service also
 * arrive as local broadcasts and drive the seek bar, time labels, title and play/pause buttons.
 * Binding and receiver registration happen in onStart and are undone in onStop, so service
 * callbacks and broadcasts only reach the activity while it is visible. Shuffle and repeat modes
 * are kept in shared preferences and read back whenever icons, menus or a newly arrived playlist
 * need them. Per-track context menus set ringtones, share, show track info, control playback and
 * manage cached downloads.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist adapter; refreshPlaylistView passes this for both roles
 * when it creates the adapter.
 */
public class Audio532719
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    //
    // Constants
    //

    private static final String EXPANSION_FILENAME = "Audio532719_playlist.json";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * progress dialog is shown while metadata loads and is removed by showTrackInfo just before
     * the info dialog is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the set-as request held in pendingPermissionType and pendingRingtoneIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    //
    // Private class
    //

    //
    // @class SetRingtoneReceiver
    //
    // Broadcast receiver for SetRingtoneService.
    //

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        /**
         * Registered with the local broadcast manager in onStart for the ringtone service's
         * RINGTONE_SET and ERROR actions, and unregistered in onStop.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals (action))
            {
            }
            else if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals (action))
            {
            }
        }
    }

    //
    // @class PlaylistManagerReceiver
    //
    // Broadcast receiver for Audio532719_PlaylistManager.
    //

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        /**
         * Handles results from the playlist manager. A loaded or expanded playlist replaces the
         * field, takes the saved shuffle and repeat modes, is synced with the playback service and
         * shown; a not-loaded result starts an expansion; an expansion error ends the refresh
         * spinner.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
            {
                // playMatch is computed before the field is replaced, so it compares the service's
                // list with the old playlist. The service is handed the new list below only if it
                // had none or was already on this list; if it plays another screen's list,
                // playMatch is false and that list is left alone.
                boolean playMatch = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs (playlist));
                // The modes come from preferences rather than from the loaded file, so the user's
                // last shuffle and repeat choice overrides whatever the stored playlist carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager exposes its result through static state; a null result leaves the
                // old playlist and the screen untouched.
                Playlist loadedPlaylist = Audio532719_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithServicePlaylist may move the new list's current index to the track
                    // the service is playing and then hands the list to the service, so the
                    // highlighted row matches what is heard.
                    syncWithServicePlaylist (playlist);

                    refreshPlaylistView();

                    updateShuffleIcon (getSavedShuffleMode());
                    updateRepeatIcon (getSavedRepeatMode());

                    // Only the loaded branch saves here; the expanded branch below skips it
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (playMatch)
                    {
                        audioService.setPlaylist (playlist);
                        // startIndex is reset to 0 every time a list is handed to the service, as
                        // in every other place this class calls setPlaylist.
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // refreshPlaybackUi leaves the blink timer running when this list is the one
                    // playing, so a paused service needs this explicit stop.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.stop();
                    }
                }
            }

            else if ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
                expandPlaylist();

            else if ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
            {
                // Same pre-replacement comparison as in the loaded branch; see the comment there
                // for how it decides whether the service takes the new list.
                boolean playMatch = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs (playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio532719_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist (playlist);

                    refreshPlaylistView();

                    updateShuffleIcon (getSavedShuffleMode());
                    updateRepeatIcon (getSavedRepeatMode());

                    if (playMatch)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is stopped even when the expanded playlist is null, because the
                // expansion has finished either way.
                stopRefreshSpinner();
            }

            else if ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
                ;

            else if ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.broadcast.ERROR".equals (action))
            {
                // The status extra carries an enum constant name; valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf (statusString);

                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        // Only an expansion error changes the screen, by ending the spinner that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    //
    // @class AudioCacheServiceReceiver
    //
    // Broadcast receiver for AudioCacheService.
    //

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    //
    // @class AudioServiceReceiver
    //
    // Broadcast receiver for AudioService.
    //

    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * Broadcasts are dropped unless the service's playlist is this activity's list, so
         * playback started from another screen never moves this seek bar or title.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals (action))
            {
                // The STATE extra must name a PlaybackState constant; a missing extra makes
                // valueOf throw NullPointerException.
                String stateString = intent.getStringExtra ("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra ("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf (stateString))
                {
                    case Playing:

                        // refreshPlaybackUi also restarts the once-a-second progressUpdater, since
                        // the service is now playing.
                        refreshPlaybackUi();

                        updatePlayButtons (true);

                        resetBlinkTimer();
                        break;

                    case Preparing:

                        // When preparing, set the track name.

                        if (audioService != null)
                            setTrackTitleText (audioService.getNowPlayingText());

                        // updatePlayButtons shows the pause button only when the service is
                        // playing this list, so passing true here swaps play for pause.
                        updatePlayButtons (true);

                        resetBlinkTimer();

                        if (seekBar != null)
                            seekBar.setProgress (0);

                        setCurrentTimeText ("0:00");
                        break;

                    case Paused:

                        updatePlayButtons (false);

                        if (blinkTimer != null)
                            blinkTimer.stop();
                        break;

                    case Stopped:

                        // Clear the seek bar and times.

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById (R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress (0);

                        setCurrentTimeText ("0:00");

                        updatePlayButtons (false);

                        resetBlinkTimer();

                        // The title is blanked only when it does not already show no_track, so a
                        // "no track" message stays visible after stopping.
                        if (statusText != null && !statusText.equals (getString (R.string.no_track)))
                            setTrackTitleText ("");

                        break;
                }

                // Every row is rebound after a state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals (action))
            {
                if (seekBar != null)
                {
                    // Positions use the same units as the seek bar maximum, which
                    // refreshPlaybackUi sets from the service's duration; a missing extra reads as
                    // 0.
                    int position = intent.getIntExtra ("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (position);
                    setCurrentTimeText (TimeFormatter.format (position));
                }
            }
            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
            {
                String text = intent.getStringExtra ("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes no_track. A non-empty text is blanked instead
                // when the service is stopped and the title shows something other than no_track,
                // e.g. a stopped service announcing a title leaves the label empty.
                if (text == null || text.length() == 0)
                    text = getString (R.string.no_track);

                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals (getString (R.string.no_track)))
                    text = "";

                setTrackTitleText (text);
            }
            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals (action))
            {
            }
            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals (action))
            {
                // The error text replaces the title; a missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra ("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText (errorMessage);
            }
        }
    }

    //
    // @class CacheSyncTask
    //
    // Synchronizes the cache list's downloaded file status with the status of the files on external storage.
    // It also checks the status of the audio service to see if any files are playing or paused.
    //

    final class CacheSyncTask
        extends AsyncTask<Object, Integer, Object>
    {
        /**
         * Runs off the main thread. The playlist is read once into pl so a replacement of the
         * field mid-run does not change the list being walked. With a playback service the loop
         * also fixes play states; without one it only reconciles downloaded files.
         */
        @Override
        protected final Object doInBackground (Object[] params)
        {
            // Set whenever any cache entry changes, so onPostExecute redraws the list only when
            // something moved.
            boolean needsRefresh = false;

            Playlist pl = playlist;
            if (pl != null && audioCacheService != null)
            {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();
                boolean playing;

                if (audioService != null)
                {
                    // playing is true only when the service's list is this list; trackItem is then
                    // the service's current item, otherwise the empty item, which no real row
                    // matches.
                    playing = pl.isSameAs (audioService.getPlaylist());
                    AudioItem trackItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean current;
                    String url;
                    AudioItem audioItem;

                    int n = pl.size();
                    // The loop stops early once the task is cancelled, which startCacheSync and
                    // onStop both do.
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        audioItem = pl.getItem (i);
                        if (audioItem == null)
                            continue;

                        url = audioItem.url;
                        current = audioItem.isSameAs (trackItem);

                        // Entries that are not ready are skipped for file and queue checks but
                        // still reach the play-state correction below.
                        if (audioCacheService.isReady (url))
                        {
                            CacheItem item = audioCacheService.getCacheItem (url);

                            // A pinned entry stays downloaded only when cacheEnabled is true and its
                            // file is present. Otherwise it is flagged as not downloaded.
                            if (item.pinned)
                            {
                                if (!(cacheEnabled && cachedFileExists (item.fileName)))
                                {
                                    audioCacheService.setDownloaded (url, false);
                                    needsRefresh = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An unpinned DOWNLOADED entry is re-marked downloaded when
                                // cacheEnabled is true and its file still exists, and reset to NONE
                                // otherwise. Either way the row is redrawn.
                                if (cacheEnabled && cachedFileExists (item.fileName))
                                    audioCacheService.setDownloaded (url, true);

                                else
                                    audioCacheService.setStatus (url, CacheItem.CacheState.NONE);

                                needsRefresh = true;
                            }

                            // Queue pending downloads, and reset the playing status of any non-current track.

                            CacheItem.CacheState status = item.state;

                            // Queued entries start downloading only when autoDownloadEnabled is true and the
                            // item is cacheable and not a live stream. Streams are never
                            // downloaded.
                            if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.type.isLive())
                                    audioCacheService.downloadFile (audioItem.url);
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                // Example: the cache marks row 3 as PLAYING but the service now
                                // plays row 5 of this list; row 3 is not current, so it is reset
                                // to STOPPED and a redraw is requested.
                                if (!playing || !current)
                                {
                                    audioCacheService.setStatus (url, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }

                        // Correct the playing status of the current track in the cache manager.

                        if (playing && current)
                        {
                            // The current track's cache status is set from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. Any other state, such
                            // as stopped or preparing, skips the update through continue.
                            CacheItem.CacheState playState;

                            if (audioService.isPlaying())
                            {
                                playState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (audioService.isPaused())
                            {
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            else
                                continue;

                            audioCacheService.setStatus (url, playState);
                            needsRefresh = true;
                        }
                    }
                }
                else
                {
                    // Without a bound playback service nothing is known about play state, so this
                    // branch only reconciles downloaded files and never starts queued downloads.
                    String url;
                    CacheItem item;
                    AudioItem audioItem;

                    int n = pl.size();

                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        audioItem = pl.getItem (i);
                        if (audioItem == null)
                            continue;

                        url = audioItem.url;

                        if (audioCacheService.isReady (url))
                        {
                            item = audioCacheService.getCacheItem (url);

                            if (item.pinned)
                            {
                                // A pinned entry whose file is present under cacheEnabled needs no
                                // change, so no redraw is requested for it.
                                if (cacheEnabled && cachedFileExists (item.fileName))
                                    continue;

                                audioCacheService.setDownloaded (url, false);
                            }
                            else
                            {
                                // Unpinned entries that are not DOWNLOADED need no file check and
                                // are skipped.
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheEnabled && cachedFileExists (item.fileName))
                                    audioCacheService.setDownloaded (url, true);

                                else
                                    audioCacheService.setStatus (url, CacheItem.CacheState.NONE);
                            }

                            // Reached only when an entry was changed, since every unchanged case
                            // above ends in continue.
                            needsRefresh = true;
                        }
                    }
                }
            }
            else if (playlist != null)
                ;

            // The flag is boxed because AsyncTask results are passed as Object.
            return new Boolean (needsRefresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground; a cancelled run or an unchanged cache
         * leaves the list as it is.
         */
        @Override
        protected final void onPostExecute (Object result)
        {
            Boolean refresh = (Boolean) result;

            if (!isCancelled() && refresh && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    //
    // Audio Service connection
    //

    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service; the instance is taken from it, and the
            // bound flag lets onStart skip binding again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Now that the service is known, the seek bar, times, title and buttons are drawn from
            // its current state.
            refreshPlaybackUi();

            // As in the playlist receiver, a paused service needs the blink timer stopped
            // explicitly because refreshPlaybackUi leaves it alone for this list.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.stop();
            }

            // Check if we have a playlist. Retrieve the service's playlist
            // and replace it by ours.

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service does not have a playlist.
                    // Therefore, pass our playlist to it so it can start playing
                    // when asked to play.

                    audioService.setPlaylist (playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart (false);
                }
                else if (playlist.isSameAs (servicePlaylist))
                {
                    // When the service already holds the same tracks, the activity adopts the
                    // service's instance so the adapter and the service share one object, keeping
                    // the current index and state in step.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart (false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist (playlist);
                }

                // If a track to auto-play on start has been specified, play it.
                // Reset the flag so this only occurs the first time the activity runs.

                if (autoPlayTrack >= 0)
                {
                    // The launching intent's track wins over the generic pending auto-play;
                    // clearing autoPlayPending too keeps track 0 from also being started.
                    playTrackAt (autoPlayTrack);
                    autoPlayTrack = -1;

                    autoPlayPending = false;
                }

                else if (autoPlayPending)
                {
                    playTrackAt (0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn from preferences once the service is connected, since its arrival
            // may follow a playlist change.
            updateShuffleIcon (getSavedShuffleMode());
            updateRepeatIcon (getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected (ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service)
        {
            // The cache service instance is taken from the binder as for the playback service, and
            // cacheBound marks the connection so onStart does not bind again.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile ("audio_cache.dat");
            audioCacheService.preloadFile ("Audio532719_cache.dat");
            // The sync needs both the cache service and a playlist; if the playlist is not there
            // yet, refreshPlaylistView starts it later.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected (ComponentName arg0)
        {
            // Clears the flag so onStart binds the cache again, and drops the connection-state
            // reference.
            cacheBound = false;
            loadTask = null;
        }
    };

    //
    // Private variables
    //

    private int toolbarColor;
    /**
     * Mirrors the text last put in the title view, even when the view was not found; it is saved
     * across rotation and compared with no_track to decide whether the title may be overwritten.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set false in onCreate; when true, the service connection and refreshPlaylistView start track
     * 0 once a playlist and a service are both present.
     */
    private boolean autoPlayPending;
    /**
     * Replaced by playlist-manager broadcasts and may be the same instance the service plays;
     * CacheSyncTask reads it from a background thread.
     */
    private Playlist playlist;
    /**
     * serviceBound is set once the connection is up, bindRequested as soon as bindService is
     * called; onStop clears both so onStart binds exactly once per visible period.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is created lazily and reused by showToast, which replaces its text on each call.
     */
    private Toast toast = null;
    /**
     * Restored from and saved to the instance state; differsFromLastHtml compares a stream URL
     * with it to decide whether to query the stream again.
     */
    volatile String lastBadHtml;
    /**
     * A set-as request awaiting a permission: the type is 1, 2 or 3 (ringtone, notification,
     * alarm) and the index is the playlist position; -1 in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneIndex = -1;

    /**
     * True when the track arrays describe a list the playlist manager must load or expand; it
     * decides between manager loading and local building and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action item, or null when the refresh action was removed or the menu is not yet
     * created.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed; onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action; saved across rotation.
     */
    private boolean needsRefresh;
    /**
     * Gates for the set-as and share entries; each is checked both when building the context menu
     * and when handling a selection.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * The phase the blink runnable applies next; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the activity is retained across a configuration change and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    //
    // Protected variables
    //

    protected RecyclerView recyclerView;
    /**
     * Also used to scroll to the current track and to read and restore the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    //
    // Keep track of the UI for a playing song
    //

    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach its
     * views.
     */
    private View trackInfoView;

    /**
     * Track info shown in the info dialog; all of it goes into the instance state so the dialog
     * can be redrawn after rotation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, reapplied after its text is laid out.
     */
    int trackInfoScrollY;

    /**
     * The item whose metadata is being fetched and the task fetching it; both are cleared on
     * completion, cancel or failure, and the item is saved across rotation.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;

    /**
     * Starting tints, replaced by applyColorTheme in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Resource id of the app label, looked up once in onCreate and used in fallback share text.
     */
    int appNameId = -1;

    /**
     * Set on connection and never cleared on disconnect; most methods check it for null before
     * use.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Only cleared in this class, when the cache service disconnects.
     */
    private CacheConnectionState loadTask;
    /**
     * The running sync, if any; replaced by startCacheSync and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    //
    // Blinker implementation
    //

    private BlinkTimer blinkTimer = new BlinkTimer (new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows or hides the current-time label in turn; the label is looked up
            // lazily, so ticks before it exists do nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //
    // Seek bar
    //

    private final Handler handler = new Handler();
    /**
     * Reschedules itself one second later only while the service is playing, so the chain ends by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getPosition();
            // The service reports -1 when it has no position; the time label then reads 0:00.
            if (position != -1)
            {
                seekBar.setProgress (position);
                setCurrentTimeText (TimeFormatter.format (position));
            }
            else
            {
                seekBar.setProgress (position);
                setCurrentTimeText ("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed (progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
        }
    };

    //
    // Activity overrides
    //

    @Override
    protected boolean isToolbarEnabled()
    {
        // Fixed choices reported to the base activity for toolbar and analytics set-up.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString (R.string.Audio532719_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView (R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource rather than code.
        return getResources().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared helper for the "material" variant.
        return activityHelper.isReachable (this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // The base onCreate runs first so the content view and toolbar exist before any
        // findViewById below.
        super.onCreate (savedInstanceState);

        // Register local intent handler to notify ourselves about status changes.

        broadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle (R.string.Audio532719_activity_title);

        // Inflate the music controls.

        ViewStub viewStub = (ViewStub) findViewById (R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource (R.layout.music_controls);
            // An inflated id of -1 keeps whatever id the inflated layout's root already has.
            viewStub.setInflatedId (-1);
            View viewStubParent = viewStub.inflate();

            if (viewStubParent == null)
                viewStub.setVisibility (View.GONE);
        }

        // Set up the button event handlers.

        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);
        if (playButton != null)
            playButton.setOnClickListener (this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener (this);

        ImageButton imageButton = (ImageButton) findViewById (R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener (this);

        imageButton = (ImageButton) findViewById (R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener (this);

        imageButton = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener (this);

        imageButton = (ImageButton) findViewById (R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener (this);

        recyclerView = (RecyclerView) findViewById (R.id.recycler);
        // The list size does not depend on its content, which lets the view skip layout passes on
        // adapter changes.
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getLabelResId (this);

        // Set state after a configuration change
        // (locale or orientation change).

        boolean gettingTrackInfo;

        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString ("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
            // A pending metadata item also counts as getting track info, which makes the load
            // below use a maximum age of 0.
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString ("StatusText");
            // Restores the title text immediately; the view is looked up by setTrackTitleText.
            if (statusText != null)
                setTrackTitleText (statusText);

            refreshSpinning = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt ("PendingPermissionType", -1);
            pendingRingtoneIndex = savedInstanceState.getInt ("PendingRingtoneIndex", -1);
        }
        else
            gettingTrackInfo = false;

        // A track to auto-play may be passed in the launching intent.

        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
            intent.getBooleanExtra ("fromNotification", false);
        }

        autoPlayPending = false;

        // Check if the Playlist Manager service is already loading or expanding the playlist.

        if (!Audio532719_PlaylistManager.isLoadingOrExpanding (this))
        {
            // Decided from the track type and file arrays only; the result picks manager loading
            // over local building.
            playlistExpandable = Playlist.isExpandable (this, R.array.Audio532719_track_types, R.array.Audio532719_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;
                // Worked value: with no info dialog showing or pending, maxAge is 86400000 ms,
                // i.e. 24 × 60 × 60 × 1000, one day; otherwise 0 is passed.
                loadPlaylist (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Instantiate the playlist locally so it can be manipulated
                // on this client.

                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander (this);
                // The same key is set on the builder in expandPlaylist.
                playlistExpander.key = "Audio532719/playlist_973729_495624_532719";

                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources (this,
                        R.array.Audio532719_track_files,
                        R.array.Audio532719_track_titles,
                        R.array.Audio532719_track_descriptions,
                        R.array.Audio532719_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.activityClassName = getClass().getName();

                // The local list is built at once from the file, title, description and type
                // arrays; refreshPlaylistView then attaches it to the adapter and starts the cache
                // sync.
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        }
        else // The Playlist Manager service is loading the playlist.
        {
            // After rotation, playlistExpandable and needsRefresh were already restored from the
            // bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable (this, R.array.Audio532719_track_types, R.array.Audio532719_track_files);
                needsRefresh = playlistExpandable;
            }

            // If the manager is mid-expansion, the spinner is requested now; the menu may not
            // exist yet, in which case onCreateOptionsMenu replays it.
            if (Audio532719_PlaylistManager.isExpanding (this))
                updateRefreshSpinner();
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        // Load the content ad.

        AdManager.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));

        // Remember the current display rotation.

        WindowManager windowManager = (WindowManager) getSystemService (Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no accent color is known yet, so the tint comes from the toolbar theme;
        // onToolbarSwatchReady repeats this with a real color.
        applyColorTheme (-1);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
    }

    /**
     * Share is shown as an action when enabled; the refresh action exists only when needsRefresh
     * is set.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate (R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem (R.id.share);

            if (item != null)
            {
                item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem (R.id.share);

        if (needsRefresh)
        {
            refreshItem = menu.findItem (R.id.refresh); // Needed even when progress bar is showing
            // A spin requested before the item existed is replayed now that refreshItem is
            // available.
            if (refreshSpinning)
                updateRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem (R.id.refresh);
        }

        return super.onCreateOptionsMenu (inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Checks the submenu entries from the saved modes. Example: SEQUENTIAL checks
        // shuffle_mode_off, any other mode checks shuffle_mode_on; repeat checks off unless the
        // mode is ONE_TRACK or ALL_TRACKS.
        MenuItem settingsItem = menu.findItem (R.id.shuffle_mode);
        if (settingsItem != null)
        {
            // Check the appropriate menu item.

            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            SubMenu playlistSubMenu = settingsItem.getSubMenu();

            if (playlistSubMenu != null)
            {
                int targetId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    targetId = R.id.shuffle_mode_off;

                MenuItem targetItem = playlistSubMenu.findItem (targetId);
                if (targetItem != null)
                    targetItem.setChecked (true);
            }
        }

        MenuItem repeatItem = menu.findItem (R.id.repeat_mode);
        if (repeatItem != null)
        {
            // Check the appropriate menu item.

            SubMenu playlistSubMenu = repeatItem.getSubMenu();

            if (playlistSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int targetId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem targetItem = playlistSubMenu.findItem (targetId);
                if (targetItem != null)
                    targetItem.setChecked (true);
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.refresh:
                // The scroll position and current track are stored before refreshing so
                // refreshPlaylistView can scroll back once the new list arrives.
                savePlaybackPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // isPlayingThisPlaylist guarantees audioService is non-null before isStopped is
                // called.
                if (isPlayingThisPlaylist() && !audioService.isStopped())
                    layoutManager.scrollToPosition (playlist.getCurrentIndex());
                else
                    Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The stop command is sent as a service intent built from the service's own
                    // action and class.
                    Intent stopIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                    startService (stopIntent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so after the mode change the item is also offered to the
                // base class below.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes are handled only with a playlist; without one the item falls
                // through to the base class.
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;

                break;

            case R.id.share:
            {
                String nowPlayingMessage = "";

                // Share text is built in order of preference. Example: the service is ready and
                // plays a track with a URL, giving listening_to of the now-playing text followed
                // by a space and the URL; otherwise the playlist's current item is described; if
                // both give nothing, the app name is used.
                if (audioService != null && audioService.isReady())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals (getString (R.string.no_track)))
                        nowPlayingMessage = getString (R.string.listening_to, text);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (nowPlayingMessage.length() > 0)
                            nowPlayingMessage += " ";

                        nowPlayingMessage += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingMessage = describeItem (currentItem);
                }

                if (nowPlayingMessage.length() == 0)
                    nowPlayingMessage = getString (R.string.listening_to, AppInfo.getAppName (this, appNameId));

                Intent sendIntent = new Intent (Intent.ACTION_SEND);
                sendIntent.setType ("text/plain");
                sendIntent.putExtra (Intent.EXTRA_TEXT, nowPlayingMessage);
                startActivity (sendIntent);

                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class; a handled item returns true without consulting it.
        if (!handled && super.onOptionsItemSelected (item))
            return true;

        return handled;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart: an EXPANDED status re-expands, a
        // SAVED status reloads with a one-day maximum age, and any other status leaves the list as
        // it is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio532719_PlaylistManager.getStatus (this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (status == PlaylistStatus.SAVED)
                loadPlaylist (86400000L);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The cache service is bound while the screen is visible, for the download entries.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Read on every start so a changed player setting takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType (this);

        // If the service is not bound yet, bind to it (creating it if needed).

        if (!serviceBound && !bindRequested)
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            bindRequested = true;

            Intent audioIntent = new Intent ("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class);
            // Player type 0 is passed with every play-related intent in this class.
            audioIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService (audioIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up local broadcast receivers for intent events.

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            filter.addAction ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            filter.addAction ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            filter.addAction ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            // Receivers are created and registered only when their field is null; onStop
            // unregisters them and nulls the fields, so each start registers exactly once.
            if (audioReceiver != null)
                broadcastManager.registerReceiver (audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver (ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            // After all receivers are in place, the playback UI is redrawn to catch changes that
            // happened while the activity was stopped.
            if (playlistReceiver != null)
                broadcastManager.registerReceiver (playlistReceiver, filter);
        }

        // Refresh all track names and states to account for possible
        // service status and playlist changes while our activity was stopped.

        refreshPlaybackUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and current track are stored on every pause so refreshPlaylistView
        // can restore them.
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (cacheBound) {
            // The cache service is released while hidden; onStart binds it again.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Save the playlist unless the Playlist Manager is saving or expanding it.

        if (playlistExpandable && !Audio532719_PlaylistManager.isSavingOrExpanding (this))
            savePlaylist();

        if (cacheTask != null)
        {
            // A running sync is cancelled so it stops walking the list and skips its redraw.
            cacheTask.cancel (true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // A pending binding is released too. bindRequested is cleared with it so onStart
            // binds again.

            unbindService (playlistConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // Unregister our local broadcast receivers
        // since we are no longer visible

        if (audioReceiver != null)
        {
            // Receivers are unregistered so no broadcast reaches a hidden activity, and nulled so
            // onStart registers fresh ones.
            broadcastManager.unregisterReceiver (audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears the pending-spin flag.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            // A metadata fetch in flight is cancelled so its callback does not open a dialog on a
            // destroyed activity.
            pendingTask.cancel (true);
            pendingTask = null;
        }

        pendingItem = null;

        // progressUpdater and the seek listener return or do nothing once this is null.
        audioService = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);

        if (pendingItem != null)
            outState.putParcelable ("GettingTrackInfo", pendingItem);

        outState.putString ("LastBad7Html", lastBadHtml);

        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean ("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean ("NeedRefreshAction", needsRefresh);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString ("StatusText", statusText);

        // Save the pending set-as request.
        outState.putInt ("PendingPermissionType", pendingPermissionType);
        outState.putInt ("PendingRingtoneIndex", pendingRingtoneIndex);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog (int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Inflated fresh each time the dialog is created; onPrepareDialog fills it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder (this)
                        .setTitle (R.string.track_info_dialog_title)
                        .setView (trackInfoView)
                        .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface dialog, int id)
                            {
                                // Clearing the flag on OK or cancel keeps a later rotation from
                                // reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener (new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel (DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog (this);

                progressDialog.setMessage (getString (R.string.getting_track_info));
                progressDialog.setIndeterminate (true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog creates a new one instead of reusing this instance.
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel (true);

                            pendingTask = null;
                            pendingItem = null;

                            removeDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog (id);
        }
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        // onPrepareDialog runs on every showDialog, so the info dialog is refilled and a metadata
        // fetch is started each time the progress dialog is shown.
        super.onPrepareDialog (id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View headingView, lineView, textLayout;

                    textView = (TextView) trackInfoView.findViewById (R.id.title_text);
                    if (textView != null)
                        textView.setText (trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString (R.string.track_has_no_title));

                    headingView = trackInfoView.findViewById (R.id.artist_heading);
                    lineView = trackInfoView.findViewById (R.id.artist_line);
                    // Each optional section has a heading, a divider and a text view; all three
                    // are shown only when the value is non-empty. Example: an empty trackInfoYear
                    // hides the year heading, line and text.
                    textLayout = (TextView) trackInfoView.findViewById (R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility (View.VISIBLE);
                        if (textLayout != null)
                        {
                            textLayout.setVisibility (View.VISIBLE);
                            textView = (TextView) trackInfoView.findViewById (R.id.artist_text);
                            if (textView != null)
                                textView.setText (trackInfoArtist);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (lineView != null)
                            lineView.setVisibility (View.GONE);
                        if (textLayout != null)
                            textLayout.setVisibility (View.GONE);
                    }

                    headingView = trackInfoView.findViewById (R.id.album_heading);
                    lineView = trackInfoView.findViewById (R.id.album_line);
                    textLayout = (TextView) trackInfoView.findViewById (R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility (View.VISIBLE);
                        if (textLayout != null)
                        {
                            textLayout.setVisibility (View.VISIBLE);
                            textView = (TextView) trackInfoView.findViewById (R.id.album_text);
                            if (textView != null)
                                textView.setText (trackInfoAlbum);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (lineView != null)
                            lineView.setVisibility (View.GONE);
                        if (textLayout != null)
                            textLayout.setVisibility (View.GONE);
                    }

                    headingView = trackInfoView.findViewById (R.id.year_heading);
                    lineView = trackInfoView.findViewById (R.id.year_line);
                    textLayout = (TextView) trackInfoView.findViewById (R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility (View.VISIBLE);
                        if (textLayout != null)
                        {
                            textLayout.setVisibility (View.VISIBLE);
                            textView = (TextView) trackInfoView.findViewById (R.id.year_text);
                            if (textView != null)
                                textView.setText (trackInfoYear);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (lineView != null)
                            lineView.setVisibility (View.GONE);
                        if (textLayout != null)
                            textLayout.setVisibility (View.GONE);
                    }

                    headingView = trackInfoView.findViewById (R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById (R.id.shoutcast_line);
                    textLayout = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility (View.VISIBLE);
                        if (textLayout != null)
                        {
                            textLayout.setVisibility (View.VISIBLE);
                            textView = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
                            if (textView != null)
                                textView.setText (trackInfoShoutcast);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (lineView != null)
                            lineView.setVisibility (View.GONE);
                        if (textLayout != null)
                            textLayout.setVisibility (View.GONE);
                    }

                    headingView = trackInfoView.findViewById (R.id.description_heading);
                    lineView = trackInfoView.findViewById (R.id.description_line);
                    textLayout = (TextView) trackInfoView.findViewById (R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility (View.VISIBLE);
                        if (textLayout != null)
                        {
                            textLayout.setVisibility (View.VISIBLE);
                            textView = (TextView) trackInfoView.findViewById (R.id.description_text);
                            if (textView != null)
                            {
                                textView.setText (trackInfoDescription);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted so it runs after the new text has been
                                    // laid out; scrolling at once would be limited by the old
                                    // content height.
                                    scrollView.post (new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo (0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (lineView != null)
                            lineView.setVisibility (View.GONE);
                        if (textLayout != null)
                            textLayout.setVisibility (View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // The item is copied to a local so the async tasks and posted runnables keep it
                // after the field is cleared.
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        // A stream whose URL equals lastBadHtml is not queried again; the info
                        // dialog is shown at once with empty stream info.
                        if (differsFromLastHtml (item.url))
                        {
                            pendingItem = item;

                            MetadataTask2 streamTask = new MetadataTask2 (new TrackInfoDialogCallback2 (this, item));

                            pendingTask = streamTask;
                            // The fetch runs in the background; its callback calls showTrackInfo,
                            // which clears the pending state and swaps the dialogs.
                            streamTask.execute (new String[] { item.url });
                        }
                        else
                            showTrackInfo (item, TrackInfo2.empty());
                    }

                    else    // Non-stream
                    {
                        pendingItem = item;

                        // Assets and other files both report through the same load callback.
                        TrackInfoLoadCallback listener = new TrackInfoLoadCallback (this, item);

                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask (listener);
                            pendingTask = assetTask;

                            try
                            {
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the URL unchanged.
                                String path = folder != null && !"".equals (folder) ? folder + "/" + url : url;

                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the catch below.
                                assetTask.execute (new AssetFileDescriptor[] { getAssets().openFd (path) });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // The pending state is cleared before posting so a retry starts
                                // clean.
                                pendingTask = null;
                                pendingItem = null;

                                // removeDialog and the title-only dialog are posted rather than run inline,
                                // because this code runs inside showDialog's prepare step.
                                if (handler != null)
                                {
                                    handler.post (new ShowTrackInfoRunnable (this, item));
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask fileTask = new FileMetadataTask (listener);
                            pendingTask = fileTask;
                            // Non-asset items are read through their URL by the file task.
                            fileTask.execute (new String[] { item.url });
                        }
                    }
                }
                else    // pendingItem == null
                {
                    if (handler != null)
                    {
                        // With no item to describe, a runnable that reports the failure is posted
                        // rather than run inside the prepare step.
                        handler.post (new TrackInfoFailedRunnable (this));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady (int primaryColor, int accentColor)
    {
        // -1 means no primary color was found, so the controls background is left as it is.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout linearLayout = (LinearLayout) findViewById (R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor (toolbarColor);
        }

        applyColorTheme (accentColor);
    }

    //
    // Content ad host callbacks
    //

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Retries the content banner when the base activity defers the ad load.
        AdManager.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }

    //
    // Activity event handlers and event overrides
    //

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Handle verification that we have permission to use system settings.

            case REQUEST_WRITE_SETTINGS:
                // The write-settings screen reports no usable result code, so the permission is
                // checked again directly.
                if (canWriteSystemSettings())
                {
                    // The pending request is resumed only when both values are set;
                    // setAsWithPermission then checks the storage permission next.
                    if (pendingPermissionType != -1 && pendingRingtoneIndex != -1)
                        setAsWithPermission (pendingPermissionType, pendingRingtoneIndex);
                }
                else    // Not allowed.
                {
                    pendingPermissionType = -1;
                    pendingRingtoneIndex = -1;
                }
                break;
        }

        super.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1-3 map to ringtone, notification and alarm sound types 1, 2 and 4.

        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType (pendingRingtoneIndex, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType (pendingRingtoneIndex, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType (pendingRingtoneIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the result, including unknown request codes.
        pendingPermissionType = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected (MenuItem menuItem)
    {
        // Context items carry the playlist position as their item id and the action as their group
        // id, as set in onCreateItemContextMenu.
        int position = menuItem.getItemId();

        if (position != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 1: // Set as ringtone
                    if (ringtoneAllowed)
                    {
                        // Setting a ringtone needs write-settings access; without it the request
                        // is stored and the user is sent to the system screen first.
                        if (canWriteSystemSettings())
                            setAsWithPermission (1, position);

                        else
                            requestWriteSettingsWithDialog (1, position);
                    }
                    break;

                case 2: // Set as notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSystemSettings())
                            setAsWithPermission (2, position);

                        else
                            requestWriteSettingsWithDialog (2, position);
                    }
                    break;

                case 3: // Set as alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSystemSettings())
                            setAsWithPermission (3, position);

                        else
                            requestWriteSettingsWithDialog (3, position);
                    }
                    break;

                case 4: // Share

                    if (shareAllowed)
                    {
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem (position);
                            if (item != null)
                            {
                                String sendText = describeItem (item);

                                // describeItem returns an empty string for an item with no title
                                // and no URL, so the app name is shared instead.
                                if (sendText.length() == 0)
                                    sendText = getString (R.string.listening_to, AppInfo.getAppName (this, appNameId));

                                sendIntent = new Intent (Intent.ACTION_SEND);
                                sendIntent.setType ("text/plain");
                                sendIntent.putExtra (Intent.EXTRA_TEXT, sendText);
                            }
                            else
                                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (sendIntent != null)
                            startActivity (sendIntent);
                    }
                    break;

                case 6: // Track info

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem (position);

                        if (item != null)
                        {
                            item.type.isLive();
                            pendingItem = item;
                            // showDialog triggers onPrepareDialog, which reads pendingItem and
                            // starts the metadata fetch.
                            showDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11: // Download and play

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem (position);

                        if (item != null && item.isCacheable() && !item.type.isLive())
                        {
                            // Each pending intent gets its own request id, so the play intent and
                            // the load intent do not match and replace each other.
                            int requestId = IdGenerator.next();
                            String title = item.title;

                            // Create a service intent for AudioService, but don't start it right away.
                            // Start it via a pending intent passed to AudioCacheService.

                            Intent serviceIntent = new Intent ("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                serviceIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", playlist.id);

                            serviceIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532719_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                serviceIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);

                            Intent loadIntent = Audio532719_PlaylistManager.createLoadIntent (this, EXPANSION_FILENAME);
                            // The service receives a pending intent that starts the manager's load
                            // of the same playlist file, built by createLoadIntent.
                            serviceIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService (this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService (this, requestId, serviceIntent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the URL, the autoplay flag and the pending play
                                // intent to a newly started cache service.
                                if (audioCacheService != null)
                                    audioCacheService.download (item.url, false, true, pendingIntent);

                                else
                                {
                                    Intent cacheIntent = new Intent ("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item.url);
                                    cacheIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService (cacheIntent);
                                }

                                buildEventName();
                                // The analytics values are computed here after a download request
                                // is made.
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 12: // Download only

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem (position);

                        if (item != null && item.isCacheable() && !item.type.isLive())
                        {
                            // Download-only uses downloadFile when bound, and otherwise the same
                            // DOWNLOAD action with autoplay off and no play intent.
                            if (audioCacheService != null)
                                audioCacheService.downloadFile (item.url);

                            else
                            {
                                // Without autoplay

                                Intent cacheIntent = new Intent ("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item.url);
                                cacheIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);

                                startService (cacheIntent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download

                    // Cancelling needs a bound cache service; without one the selection is
                    // consumed with no effect.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem (position);
                        if (item != null)
                            audioCacheService.cancelDownload (item.url);
                    }
                    break;

                case 14:
                case 15: // Play
                    // Groups 14 and 15 both start the track at this position.
                    playTrackAt (position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause

                    if (audioService != null && playlist != null)
                    {
                        // Pause applies only when the service plays this list and the position is
                        // valid; the service pauses its current track, since no position is sent.
                        boolean toggle = playlist.isSameAs (audioService.getPlaylist()) && playlist.isValidIndex (position);

                        if (toggle)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart (false);

                            Intent serviceIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
                            startService (serviceIntent);
                        }
                    }
                    break;

                case 17: // Stop

                    if (audioService != null && playlist != null)
                    {
                        boolean toggle = playlist.isSameAs (audioService.getPlaylist()) && playlist.isValidIndex (position);

                        if (toggle)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart (false);

                            Intent serviceIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                            startService (serviceIntent);
                        }
                    }
                    break;

                case 18: // Restart from the beginning

                    if (audioService != null && playlist != null)
                    {
                        boolean restarted = false;
                        // Restart seeks the playing track to 0 when the service is on this list;
                        // in both cases the cache's saved progress for that URL is reset to 0 when
                        // the cache service is bound.
                        boolean playing = playlist.isSameAs (audioService.getPlaylist()) && playlist.isValidIndex (position);

                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart (false);
                            audioService.seekTo (0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress2 (playlist.getUrl (position), 0);

                            restarted = true;
                        }

                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2 (playlist.getUrl (position), 0);
                            restarted = true;
                        }

                        // The list is redrawn only when something was reset, so row progress
                        // reflects the restart.
                        if (restarted)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // Delete downloaded file

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem (position);

                        if (item != null)
                        {
                            // A bound cache service deletes directly; otherwise a DELETE intent is
                            // sent to a newly started cache service.
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile (item.url);

                            else
                            {
                                Intent cacheIntent = new Intent ("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item.url);

                                startService (cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected (menuItem);
            }

            // Every recognised group returns true, whether or not its action ran.
            return true;
        }

        return super.onContextItemSelected (menuItem);
    }

    @Override
    public void onClick (final View view)
    {
        if (view == null)
            return;

        Intent intent;
        switch (view.getId())
        {

            case R.id.play:

                if (audioService != null)
                {
                    // Add the playlist, in case the service wasn't running

                    audioService.setPlaylist (playlist);
                    audioService.startIndex = 0;

                    // Tell the service to start playing the track at the position specified by the track index.

                    intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                    startService (intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:

                if (audioService != null)
                {
                    // Tell service it should pause playback.

                    intent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
                    startService (intent);
                }
                break;

            case R.id.stop:

                if (audioService != null)
                {
                    // Tell service it should stop playback.

                    intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                    startService (intent);
                }
                break;

            case R.id.prev:

                // With the service on this list the previous command goes to the service;
                // otherwise only the local cursor moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent (audioService.getPrevAction(), null, this, audioService.getClass());
                    startService (intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:

                // Same split as previous: the service advances when it plays this list, otherwise
                // the local cursor advances as a manual step.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent (audioService.getNextAction(), null, this, audioService.getClass());
                    startService (intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance (Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
                else
                    setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    //
    // PlaylistAdapter.ContextMenuListener interface
    //

    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int position)
    {
        // No menu is built without a playlist or for a position outside it.
        if (playlist == null)
            return;

        if (!playlist.isValidIndex (position))
            return;

        AudioItem item = playlist.getItem (position);

        if (item != null)
        {
            // The title is the header; every entry below carries the position as its item id and
            // the action as its group id.
            menu.setHeaderTitle (item.title);

            // Show track info in a popup
            menu.add (6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle (R.string.audio_context_menu_title);

        // The ringtone entry is offered only on devices with a phone radio.
        if (ringtoneAllowed && hasCellularPhone())
            menu.add (1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add (4, position, 0, R.string.audio_context_menu_share);
        // Remote files can be downloaded into the cache (groups 11 and 12), and a download
        // can be cancelled (13) or deleted (19).
        if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getCacheItem(item.url).state;
            // Exactly one set of cache entries is shown. Example: a QUEUED item gets only cancel,
            // a cached item only delete, any other item both download entries.
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (audioCacheService.isCached(item.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    //
    // PlaylistAdapter.ItemClickListener interface
    //

    @Override
    public void onItemClick (int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrackAt (position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    //
    // Private methods
    //

    private void playTrackAt (int position)
    {
        // The current index moves first so the service, once handed the list, starts from the
        // chosen track.
        if (playlist != null)
            playlist.setCurrentIndex (position);

        AudioItem item = null;
        // The item is read through the adapter; with no adapter or no item nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
            item = (AudioItem) adapter.getItem (position);

        if (item != null)
        {
            if (audioService != null)
            {
                // Add the playlist, in case the service wasn't running

                audioService.setPlaylist (playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart (false);

                Intent audioIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
                startService (audioIntent);

                // The title view is dropped so the next title update looks it up again.
                trackTitleView = null;

                // When not yet bound, the same play intent is used to bind, and the connection
                // callback refreshes the UI; when bound, the UI is refreshed now.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService (audioIntent, playlistConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlaybackUi();
            }
        }
    }

    // If the service holds the same tracks in another playlist instance,
    // make sure the current track is the same, then hand the playlist to the service.

    private void syncWithServicePlaylist (Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Callers have already assigned the new list to the field, so this compares the
                // service's list with newPlaylist.
                if (!servicePlaylist.isEqualTo (playlist))
                {
                    // A service on unrelated tracks keeps its own list and is not handed this one.
                    if (!servicePlaylist.isSameAs (newPlaylist))
                        return;

                    int playlistIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if the item there is the service's
                    // current item; otherwise the current item is looked up in the new list first
                    // by item and then by URL. Example: found at index 4, so 4 becomes the new
                    // current index.
                    if (playlistIndex == -1 || !AudioItem.areSame (servicePlaylist.getItem (playlistIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        playlistIndex = -1;

                        if (currentItem != null)
                        {
                            playlistIndex = newPlaylist.indexOf (currentItem); // Find by path
                            if (playlistIndex == -1)
                                playlistIndex = newPlaylist.indexOf (currentItem.url); // Find by URL
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex (playlistIndex))
                        newPlaylist.setCurrentIndex (playlistIndex);
                }

                // The new list takes the service's playback state so saved state and row drawing
                // match the service.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached either when the service had no list or after its index was carried over.
            audioService.setPlaylist (newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateShuffleIcon (Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById (R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable (getResources().getDrawable (R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter (inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and only applies the active tint.
                case SHUFFLE:
                    imageButton.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable (getResources().getDrawable (R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter (inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Only a switch to SHUFFLE reorders the local list; switching to SEQUENTIAL just sets
            // the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled separately only when there is no local list or its
            // tracks differ from it; with the same tracks only its mode changes.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null? !servicePlaylist.hasSameTracks (playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon (shuffleMode);

        // Save new value.

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null)
            {
                // Stored under "PLAYLIST_MODE", the key getSavedShuffleMode reads; commit writes
                // synchronously.
                sharedPreferencesEditor.putString ("PLAYLIST_MODE", shuffleMode.name());
                sharedPreferencesEditor.commit();
            }
        }

        // Menu choices pass null, so only the toolbar button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast (toastMessage);
    }

    private void updateRepeatIcon (Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById (R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter (inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter (ThemeUtils.resolveColor (this, R.attr.colorPrimary));
                    imageView.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter (inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, the local list, the icon and in preferences under
     * "REPEAT_MODE", in that order.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode (repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon (repeatMode);

        // Save new value.

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString ("REPEAT_MODE", repeatMode.name());
                sharedPreferencesEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast (toastMessage);
    }

    void showTrackInfo (final AudioItem item, final TrackInfo2 trackInfo)
    {
        // The pending state is cleared at once so a cancel arriving after completion finds nothing
        // to cancel.
        pendingTask = null;
        pendingItem = null;

        if (handler == null)
            return;

        // The dialog work is posted to the handler created with the activity, so it runs on the
        // main thread whichever thread delivered the metadata.
        handler.post (new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog (DIALOG_GETTING_TRACK_INFO);

                String description;

                // Build the title and the stream statistics text.

                if (trackInfo != null && trackInfo != TrackInfo2.empty())
                {
                    String separator = System.getProperty ("line.separator");

                    // Example: item title "Song" and stream song title "Live" give "Song", two
                    // line separators, then "Live"; an empty stream song title leaves just "Song".
                    trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;

                    // The stream statistics become five lines: online or offline status, current
                    // and unique listeners, peak listeners, maximum listeners and bitrate.
                    description = getString (trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString (R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
                            + getString (R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator
                            + getString (R.string.metadata_max_listeners, trackInfo.maxListeners) + separator
                            + getString (R.string.metadata_bitrate, trackInfo.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    description = "";
                }

                // The stream statistics fill the dialog's stream section; artist, album and year
                // are blanked, which hides those sections.
                trackInfoShoutcast = description;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog (DIALOG_TRACK_INFO);

                differsFromLastHtml (item.url);
            }
        });
    }

    private void updatePlayButtons (boolean playing)
    {
        // Pause is shown only while playing this list; in every other case the play button is
        // shown.
        boolean enabled = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);
        if (playButton != null)
        {
            if (enabled)
                playButton.setVisibility (View.GONE);
            else
                playButton.setVisibility (View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);
        if (pauseButton != null)
        {
            if (enabled)
                pauseButton.setVisibility (View.VISIBLE);
            else
                pauseButton.setVisibility (View.GONE);
        }
    }

    private boolean cachedFileExists (String fileName)
    {
        // A null or empty file name, or no bound cache service, counts as not present; otherwise
        // the path comes from the cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File (audioCacheService.getFilePath (fileName)).exists();
    }

    private boolean differsFromLastHtml (String html)
    {
        // Example: a URL equal to lastBadHtml gives false; a null URL also gives false.
        return html != null && !html.equals (lastBadHtml);
    }

    private void requestWriteSettingsWithDialog (final int type, final int position)
    {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // system screen returns.
        pendingPermissionType = type;
        pendingRingtoneIndex = position;

        showPermissionDialog (getString (R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent permissionIntent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system screen open directly on this app's
                        // write-settings switch.
                        permissionIntent.setData (Uri.parse ("package:com.belletix.laguwajibnasionalindonesia"));
                        startActivityForResult (permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining or dismissing the dialog drops the pending request.
                        pendingPermissionType = -1;
                        pendingRingtoneIndex = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        },

        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel (DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingRingtoneIndex = -1;
            }
        });
    }

    private void setAsWithPermission (int type, final int position)
    {
        // The request is stored so onRequestPermissionsResult can finish it after the permission
        // prompt.
        pendingPermissionType = type;
        pendingRingtoneIndex = position;

        if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the explanation dialog comes first and its OK button makes
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog (getString (R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the menu type 1 to 3, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions (Audio532719.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingRingtoneIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });

                return;
            }

            else
                ActivityCompat.requestPermissions (this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }

        else // The file-write permission is already granted.
        {
            // Menu types 1-3 map to ringtone, notification and alarm sound types 1, 2 and 4.

            switch (type)
            {
                case 1:
                    setAsRingtoneType (position, 1);
                    break;

                case 2:
                    setAsRingtoneType (position, 2);
                    break;

                case 3:
                    setAsRingtoneType (position, 4);
                    break;
            }

            // The request is finished, so the pending values are cleared.
            pendingPermissionType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    private void setAsRingtoneType (int position, int ringtoneType)
    {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and a phone radio for ringtone type 1; the first failure shows a toast and
        // stops.
        if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex (position) ? playlist.getItem (position) : null;

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularPhone() && ringtoneType == 1)
                    {
                        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent (this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder and the ringtone type,
                    // and does the work itself.
                    intent.putExtra ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService (intent);
                    return;
                }

                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName (int ringtoneType)
    {
        int resId;

        // Type 4 names the alarm sound, 1 the ringtone, 2 the notification sound; any other value
        // throws. Example: 3 throws, but callers map menu type 3 to 4 first.
        if (ringtoneType != 4)
        {
            switch (ringtoneType)
            {
                case 1:
                    resId = R.string.ringtone;
                    break;

                case 2:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
            }
        }
        else
            resId = R.string.alarm_sound;

        return getString (resId);
    }

    private void showPermissionDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder (this)
                .setMessage (message)
                .setPositiveButton (android.R.string.ok, listener)
                .setNegativeButton (android.R.string.cancel, listener)
                .setOnCancelListener (cancelListener)
                .create()
                .show();
    }

    private void showToast (String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText (message);
                toast.show();
            }
        }
    }

    private static String buildEventName()
    {
        // Example: "Audio" lowercased gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service exists, a playlist exists and the service's list is the same
        // as it.
        return audioService != null && playlist != null && playlist.isSameAs (audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings()
    {
        // Below API level 23 there is no runtime write-settings check, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite (this);

        return true;
    }

    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE means none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshSpinner()
    {
        // With no menu item yet the flag stays true and onCreateOptionsMenu replays the request;
        // once the action view is expanded it is cleared.
        refreshSpinning = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView (refreshItem);
            refreshSpinning = false;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView (refreshItem);

        refreshSpinning = false;
    }

    private void applyColorTheme (int accentColor)
    {
        // -1 means no accent color, so the active tint comes from the toolbar theme's primary
        // color; a theme id of 0 keeps the previous tint.
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr (this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeTint = ThemeUtils.getPrimaryColor (ThemeUtils.getThemedContext (this, toolbarTheme));
        }
        else
            activeTint = accentColor;

        // The inactive tint starts equal to the active one and is replaced by a themed inactive
        // color when a toolbar theme exists.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveThemeAttr (this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            inactiveTint = ThemeUtils.getInactiveColor (ThemeUtils.getThemedContext (this, toolbarTheme), activeTint);

        ImageView imageView = (ImageView) findViewById (R.id.play);
        if (imageView != null)
            imageView.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById (R.id.pause);
        if (imageView != null)
            imageView.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById (R.id.track_title);
        if (textView != null)
            textView.setTextColor (activeTint);

        textView = (TextView) findViewById (R.id.time_current);
        if (textView != null)
            textView.setTextColor (activeTint);

        imageView = (ImageView) findViewById (R.id.prev);
        if (imageView != null)
            imageView.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById (R.id.next);
        if (imageView != null)
            imageView.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);

        // The shuffle and repeat icons use the inactive tint.

        imageView = (ImageView) findViewById (R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter (inactiveTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById (R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter (inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById (R.id.time_total);
        if (textView != null)
            textView.setTextColor (activeTint);

        // The blanket tints above are then replaced by the mode-specific drawables and tints.
        updateShuffleIcon (getSavedShuffleMode());
        updateRepeatIcon (getSavedRepeatMode());
    }

    private void setTrackTitleText (String text)
    {
        // Stored even when the view is missing, so a later restore or refresh can reuse it.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById (R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText (text);
    }

    private void setCurrentTimeText (String timeString)
    {
        // Looked up lazily so it works before and after the controls are inflated.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById (R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText (timeString);
    }

    private void setTotalTimeText (String timeString)
    {
        // Looked up lazily, as the current-time label is.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById (R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText (timeString);
    }

    private String describeItem (AudioItem item)
    {
        // Example: title "T", artist "R", album "L", no year and URL "u" give "T (R, L) u", then
        // wrapped in listening_to. An item with no title uses its URL alone; a null item gives an
        // empty string.
        String message = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                message = title;

                if (hasArtist || hasAlbum || hasYear)
                {
                    message += " (";
                    if (hasArtist)
                    {
                        message += artist;
                        if (hasAlbum)
                            message += ", " + album;
                        if (hasYear)
                            message += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        message += album;
                        if (hasYear)
                            message += ", " + year;
                    }
                    else if (hasYear)
                        message += year;

                    message += ")";
                }

                if (item.hasUrl())
                {
                    if (message.length() > 0)
                        message += " ";

                    message += item.url;
                }
            }

            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    message = item.url;
            }
        }

        // A non-empty message is wrapped in listening_to; an empty one is returned as is.
        if (message.length() > 0) message = getString (R.string.listening_to, message);
        return message;
    }

    private void savePlaybackPosition()
    {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager == null)
            return;

        // Save the scroll position.

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, which is stored as row 0.
        if (listIndex == -1)
            listIndex = 0;

        // These are the activity's own preferences, kept apart from the shuffle and repeat file
        // returned by getPrefs.
        SharedPreferences sharedPreferences = getPreferences (0);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putInt ("listIndex", listIndex);

                if (playlist != null)
                {
                    // The playback state and current index are saved with the scroll position.
                    sharedPreferencesEditor.putString ("playerState", playlist.playbackState.name());
                    sharedPreferencesEditor.putInt ("currentTrack", playlist.getCurrentIndex());
                }

                sharedPreferencesEditor.commit();
            }
        }
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync()
    {
        if (audioCacheService == null || playlist == null)
            return;
        // Any previous run is cancelled so at most one sync walks the list at a time.
        if (cacheTask != null)
            cacheTask.cancel (true);
        cacheTask = new CacheSyncTask();
        cacheTask.execute();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        // The cache sync starts first so row download states are refreshed for the list about to
        // be shown.
        startCacheSync();

        // If needed, create a new adapter around the current playlist.

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once with this activity as its click and context-menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter (new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_audio532719));
        }

        // Otherwise, replace the playlist inside the adapter.

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist (playlist);
        }

        // Restore the previous scroll position.

        SharedPreferences sharedPreferences = getPreferences (0);
        if (sharedPreferences != null)
        {
            // Restores the row saved by savePlaybackPosition, or row 0 when none was saved.
            int listIndex = sharedPreferences.getInt ("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition (listIndex);
        }

        // If we are not bound to the service, wait until service runs before trying to force play.

        if (playlist != null && audioService != null)
        {
            boolean playMatch;

            if (autoPlayTrack >= 0)
            {
                // Example: a service paused on another list passes the test and the track is
                // started; a service paused on this list does not.
                playMatch = playlist.isSameAs (audioService.getPlaylist());

                // By operator precedence this is isStopped() || (isPaused() && !playMatch).
                // autoPlayTrack is cleared whether or not a track was started.
                if (audioService.isStopped() || audioService.isPaused() && !playMatch)
                    playTrackAt (autoPlayTrack);

                autoPlayTrack = -1;
            }

            else if (autoPlayPending)
            {
                playMatch = playlist.isSameAs (audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playMatch)
                    playTrackAt (0);
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop drops the cached view.
        seekBar = (SeekBar) findViewById (R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled (true);

            if (audioService.isReady())
            {
                // The seek bar maximum is the track duration, so progress values and positions
                // share units.
                seekBar.setMax (audioService.getDuration());

                // The service's title replaces the label only when the view has not been looked up
                // yet, no status exists, or the status is no_track; a user-visible message is
                // otherwise kept.
                if (trackTitleView == null || statusText == null || statusText.equals (getString (R.string.no_track)))
                    setTrackTitleText (audioService.getNowPlayingText());

                // Set the progress.

                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress (position);
                    setCurrentTimeText (TimeFormatter.format (position));
                }
                else
                {
                    seekBar.setProgress (0);
                    setCurrentTimeText ("0:00");
                }

                position = audioService.getDuration();
                // A duration of -1 shows 0:00 as the total time.
                setTotalTimeText (position != -1 ? TimeFormatter.format (position) : "0:00");

                // Starts the once-a-second updater; it stops itself when playback ends.
                if (audioService.isPlaying())
                    seekBar.postDelayed (progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
            }
            else
                seekBar.setProgress (0);

            seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only when the service plays this list; the time
                    // label follows the drag either way.
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo (progress);

                            setCurrentTimeText (TimeFormatter.format (progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch (SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch (SeekBar seekBar)
                {
                }
            });

            updatePlayButtons (audioService.isPlaying());
        }

        else
        {
            // With no service or another list playing, the controls are reset to an idle state and
            // every row is redrawn.
            seekBar.setEnabled (false);
            seekBar.setProgress (0);

            updatePlayButtons (false);
            setCurrentTimeText ("0:00");
            setTotalTimeText ("0:00");
            setTrackTitleText (getString (R.string.no_track));

            resetBlinkTimer();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void loadPlaylist (long maxAge)
    {
        Intent intent = new Intent ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.action.LOAD", null, this, Audio532719_PlaylistManager.class);

        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",               EXPANSION_FILENAME);
        // maxAge is passed in milliseconds; onCreate and onRestart use one day or 0.
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS",      maxAge);

        startService (intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.action.SAVE", null, this, Audio532719_PlaylistManager.class);

        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",  EXPANSION_FILENAME);

        // The manager reads the list to save from its static current playlist, so it is set before
        // the service is started.
        Audio532719_PlaylistManager.setCurrentPlaylist (playlist);
        startService (intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent ("com.belletix.laguwajibnasionalindonesia.Audio532719.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532719_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander (this);

        playlistExpander.key = "Audio532719/playlist_973729_495624_532719";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.activityClassName = getClass().getName();

        // A freshly built list with the same key and the saved modes is placed in the manager
        // before the expand request, which then uses the resource ids below.
        Audio532719_PlaylistManager.setCurrentPlaylist (playlistExpander.build());

        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532719_track_files);
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532719_track_titles);
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532719_track_descriptions);
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532719_track_types);
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", EXPANSION_FILENAME);
        // Asking the manager to save after expanding is why the expanded-broadcast branch does not
        // save again.
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",   true);

        startService (intent);

        updateRefreshSpinner();
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file holds the shuffle and repeat modes under "PLAYLIST_MODE" and
        // "REPEAT_MODE".
        return Audio532719.this.getSharedPreferences ("com.belletix.laguwajibnasionalindonesia.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf (sharedPreferences.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // The playlist's, then the service's, mode is used only when no preferences object was
        // returned.
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf (sharedPreferences.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void resetBlinkTimer()
    {
        // The label is forced visible after stopping so a stop in the hidden phase of a blink does
        // not leave the time invisible.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility (View.VISIBLE);
        }
    }
}
