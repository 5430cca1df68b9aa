/*
 * Shows one fixed playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls. It binds to AudioService for playback and to AudioCacheService for downloads,
 * and listens on a LocalBroadcastManager for playback, playlist-manager and ringtone broadcasts.
 * The playlist is either built straight from resource arrays in onCreate or loaded and expanded by
 * the Audio532619_PlaylistManager service. That service hands the result back through a static
 * current-playlist slot plus a PLAYLIST_* broadcast, which PlaylistManagerReceiver adopts and
 * syncs into the audio service. CacheSyncTask lines up each row's cache state with files on disk
 * and with the service off the main thread. Binding and receivers are set up in onStart and torn
 * down in onStop, and set-as-ringtone requests carry pendingType and pendingItemIndex across
 * dialogs, the settings screen and rotation.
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
import android.media.RingtoneManager;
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

public class Audio532619 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that lines up each playlist row's cache state with the files on disk, the
     * cache and auto-download settings, and the audio service's playing item. It returns a Boolean
     * telling whether any state was written, and onPostExecute redraws the list only then.
     * startCacheSync sets activity before execute, because doInBackground dereferences it without
     * a check.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity, assigned by startCacheSync just before execute. Its playlist, cache
         * service and audio service are read from the background thread while the task runs.
         */
        Audio532619 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Passed as the second argument of setDownloaded. It is false for a pinned item whose
            // file is gone or whose downloads are no longer kept, and true for an unpinned item
            // re-marked as downloaded because its file still exists.
            boolean allowRemoval = true;
            // Becomes the task result. It is set whenever a status call is made, even one that
            // writes back the same state.
            boolean needChangeNotify = false;
            Playlist pl = activity.playlist;
            // Without a playlist or a bound cache service nothing can be compared, so the pass
            // does no work and reports false, leaving the list as it is.
            if (pl != null && activity.audioCacheService != null) {
                boolean keepDownloads = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                int count;
                // Two loops follow. With the audio service bound, stale PLAYING/STREAMING marks
                // are reset and the active item is marked from the live player state. Without it,
                // only downloaded and pinned files are checked against the disk.
                if (activity.audioService != null) {
                    // When the service plays another playlist, the item to match becomes
                    // AudioItem.empty(). The later marking of the active row is also gated on
                    // playingCurrentPlaylist, so no row of this list is marked as playing then.
                    boolean playingCurrentPlaylist = pl.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once. The loop checks isCancelled each turn, so a cancel
                    // from startCacheSync or onStop ends the pass early without finishing the
                    // remaining rows.
                    count = pl.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = pl.getItem(i);
                        // Rows the playlist returns as null are skipped, not treated as an error.
                        if (audioItem == null) continue;
                        String url = audioItem.url;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        // Look for previously cached files that are no longer cached
                        if (activity.audioCacheService.isReady(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // If pinned, then don't change unless the file was deleted
                            if (cacheItem.pinned) {
                                // A pinned entry is downgraded through setDownloaded(url, false)
                                // when downloads are turned off or its file has been deleted. A
                                // pinned file that is still present and still kept is left
                                // untouched.
                                if (!keepDownloads || !activity.cachedFileExists(cacheItem.fileName)) {
                                    allowRemoval = false;
                                    activity.audioCacheService.setDownloaded(url, allowRemoval);
                                    needChangeNotify = true;
                                }
                            } else {
                                // Otherwise, change state if the item is downloaded
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is re-marked as downloaded with
                                    // removal allowed if downloads are kept and the file exists.
                                    // Otherwise it is reset to NONE. Both paths count as a change
                                    // and ask for a list refresh.
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        allowRemoval = true;
                                        activity.audioCacheService.setDownloaded(url, allowRemoval);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needChangeNotify = true;
                                }
                            }
                            // The state is taken from the cacheItem object fetched before the
                            // updates above, and it drives the queued and playing checks that
                            // follow.
                            CacheItem.CacheState state = cacheItem.state;

                            // If queued, look for new files to download
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                    activity.audioCacheService.downloadFile(audioItem.url);
                                }
                            } else {
                                // Reset playing and streaming to stopped for non-active items
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still showing PLAYING or STREAMING is set to STOPPED
                                    // unless it is the active item of the playlist the service is
                                    // playing. This clears marks left over from an earlier track
                                    // or another playlist.
                                    if (!playingCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        needChangeNotify = true;
                                    }
                                }
                            }
                        }

                        // Set playing, streaming and paused for active item
                        if (playingCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                needChangeNotify = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                needChangeNotify = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no active item to mark, so this loop only
                    // repeats the pinned and downloaded checks against the disk.
                    count = pl.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = pl.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.url;
                        // Look for previously cached files that are no longer cached
                        if (activity.audioCacheService.isReady(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // If pinned, then don't change unless the file was deleted
                            if (cacheItem.pinned) {
                                if (!keepDownloads || !activity.cachedFileExists(cacheItem.fileName)) {
                                    allowRemoval = false;
                                    activity.audioCacheService.setDownloaded(url, allowRemoval);
                                    needChangeNotify = true;
                                }
                            } else {
                                // Otherwise, change state if the item is downloaded
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        allowRemoval = true;
                                        activity.audioCacheService.setDownloaded(url, allowRemoval);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needChangeNotify = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so it passes through the raw AsyncTask Object result to onPostExecute.
            return new Boolean(needChangeNotify);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needChangeNotify = (Boolean) result;
            // A cancelled task does not touch the view. The whole list is redrawn once per pass
            // rather than once per changed row.
            if (!isCancelled()) {
                if (needChangeNotify) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts. It is registered in onStart and
     * unregistered in onStop through the local broadcast manager.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist is the same as this
            // activity's. This test also needs audioService and playlist to be non-null.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a state name missing from PlaybackState, and on a null
                // name when the extra is absent.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While a track is preparing, the title comes from the service, the pause
                    // button is shown, the seek bar returns to 0 and the time label starts
                    // blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlayerUi reloads duration and position and starts the once-a-second
                    // progress updates. The blinker is stopped and the time label made visible,
                    // because a blink tick may have left it hidden.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    // seekBar is set to null in onStop, so it is looked up again here before being
                    // reset to 0.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        // The title is cleared on stop unless it already shows the no-track text.
                        // That text is kept so the empty state stays labelled.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the rows are redrawn so their play, pause and stream
                // marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position moves the seek bar and updates the elapsed time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local statusText shadows the field, which is reached through
                // Audio532619.this below. An empty or missing text becomes the no-track string.
                // Text that arrives while stopped becomes "" unless the current title is already
                // the no-track text.
                String statusText = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio532619.this.statusText != null
                            && !Audio532619.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title. A broadcast without a
                // message is ignored.
                String msg = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the results of Audio532619_PlaylistManager. The manager leaves the playlist in its
     * static current-playlist slot and sends one of the PLAYLIST_* actions, which this receiver
     * turns into list, service and icon updates.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list. It is true when the service has no playlist or plays this one, and
                // being true implies audioService is non-null.
                boolean needsStarting = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved preference modes are applied to the freshly loaded list, so the user's
                // last choice wins over whatever the file held.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null slot means nothing usable came back, and the current playlist and UI are
                // left as they are.
                Playlist temp = Audio532619_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters. The sync first carries the service's current track index into
                    // the new list and hands it to the service. Then the adapter refresh starts a
                    // cache sync and may auto-play. Then the list is saved back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (needsStarting) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // If the service is paused on this playlist, the blinking that updatePlayerUi
                    // may have started is stopped so the paused time stays visible.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No saved file was available, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Same as the loaded case except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean isReset = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio532619_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner shown by expandPlaylist is hidden even when no playlist came
                // back.
                hideRefreshAction();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                // The status travels as an enum name, and valueOf throws on a name missing from
                // PlaylistStatus. Only a failed expansion needs the spinner hidden.
                String statusName = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Playlist file name handed to the manager for load, expand and save, and inside the fallback
     * load intent of a download-and-play request.
     */
    private static final String FILENAME = "Audio532619_playlist.json";
    /**
     * Cache data file preloaded into the cache service when it connects.
     */
    private static final String CACHE_FILENAME = "Audio532619_cache.dat";
    /**
     * Key set on every PlaylistExpander this activity builds, both in onCreate and in
     * expandPlaylist.
     */
    private static final String KEY = "Audio532619/playlist_973729_495624_532619";
    /**
     * Preference keys in the getPrefs file. Each holds an enum name that getShuffleMode and
     * getRepeatMode read back through valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in this activity's getPreferences file. savePlaylistState writes the list scroll
     * position, playback state and current track. refreshPlaylistAdapter reads the scroll position
     * back.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Launch-intent extra giving a track to auto-play. It is read only on a fresh creation, so a
     * rotation does not replay it.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    /**
     * Extra carrying the track index in every play intent sent to AudioService.
     */
    private static final String EXTRA_TRACK_INDEX = "com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX";
    /**
     * Actions the playlist manager broadcasts. All five are registered in onStart and handled by
     * PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_LOADED_ACTION =
            "com.belletix.laguwajibnasionalindonesia.Audio532619.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.belletix.laguwajibnasionalindonesia.Audio532619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION =
            "com.belletix.laguwajibnasionalindonesia.Audio532619.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION =
            "com.belletix.laguwajibnasionalindonesia.Audio532619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION =
            "com.belletix.laguwajibnasionalindonesia.Audio532619.PlaylistManager.broadcast.ERROR";
    /**
     * Managed dialog ids. The progress dialog starts the metadata fetch in onPrepareDialog, and
     * showTrackInfo later removes it and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle. It is saved across rotation, restored into the title view
     * in onCreate, and compared with the no-track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Records a request to show the refresh spinner made before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved across rotation.
     */
    private boolean progressActive;
    /**
     * Cleared in onCreate. When true, a bind or adapter refresh starts track 0 on a stopped
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist goes through the manager service. It decides saving on stop, reloading
     * on restart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu, and is saved across rotation.
     */
    private boolean needRefreshAction;

    /**
     * One checker shared by all instances, used to test whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Stays -1 until onCreate fills it from AppInfo.getLabelResId. It picks the app name used in
     * fallback share text.
     */
    int themeIndex = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The one running CacheSyncTask. startCacheSync cancels it before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask infoTask;
    /**
     * Taken from the binder in serviceConnection. It is null until the first connection and is set
     * to null again in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so a failed bind is retried on the next start and onStop
     * unbinds only a bind that succeeded.
     */
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list shown in the RecyclerView. On connect it may be replaced by the service's copy, and
     * by the manager's copy when a load or expansion finishes.
     */
    private Playlist playlist;
    private CacheConnectionState cacheBinding;

    /**
     * A single toast reused by showToast, so rapid mode changes replace its text instead of
     * queuing many toasts.
     */
    private Toast toast = null;

    /**
     * Storage request codes 1 to 3 double as pending set-as types. onRequestPermissionsResult maps
     * each back to a RingtoneManager type. Code 50 marks the return from the system write-settings
     * screen.
     */
    private static final int WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION = 1;
    private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * The pending set-as request, with -1 meaning none. Both values survive the confirm dialog,
     * the settings screen and rotation, because onSaveInstanceState stores them.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    /**
     * Tints for active and inactive controls. applyToolbarColors replaces them in onCreate and
     * again when the toolbar swatch arrives.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is set once the connection callback fires. serviceStartRequested is set when
     * bindService is called, so onStart does not bind twice while waiting and onStop unbinds even
     * before a connection.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each flag gates one context menu entry or the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Cached view references. onStop sets seekBar and titleView to null so the next start finds
     * them again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Track index from the launch intent, with -1 meaning none. It is used up by the first adapter
     * refresh or service connection that can play it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Builds the share text as the item's title, then its artist, album and year in brackets, then
     * the URL. For example, title "Song", artist "Band", album "Best", no year and URL "song.mp3"
     * give "Song (Band, Best) song.mp3". With only an album the result is "Song (Best) song.mp3".
     * Without a title only the URL is used. A non-empty result passes through
     * R.string.listening_to; with neither title nor URL it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String artistText = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            artistText = audioItem.title;
            String title = audioItem.artist;
            String albumTitle = audioItem.album;
            String year = audioItem.year;
            // The local named title holds the item's artist, and the item's own title was already
            // copied into artistText above.
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasTitle || hasAlbum || hasYear) {
                artistText += " (";
                if (hasTitle) {
                    artistText += title;
                    if (hasAlbum) {
                        artistText += ", " + albumTitle;
                    }
                    if (hasYear) {
                        artistText += ", " + year;
                    }
                } else if (hasAlbum) {
                    artistText += albumTitle;
                    if (hasYear) {
                        artistText += ", " + year;
                    }
                } else {
                    // With only a year the brackets hold just the year, so title "Song" with year
                    // "1999" gives "Song (1999)".
                    artistText += year;
                }
                artistText += ")";
            }

            // The URL is appended after a space to any text built so far.
            if (audioItem.hasUrl()) {
                if (artistText.length() > 0) {
                    artistText += " ";
                }
                artistText += audioItem.url;
            }
        } else {
            // Without a title only a non-empty URL is used, so a null or empty URL leaves the text
            // empty.
            if (audioItem != null) {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    artistText = audioItem.url;
                }
            }
        }
        // The listening_to string wraps the built text. An empty result is returned as "" so
        // callers can fall back to the app name.
        String message = artistText.length() > 0 ? getString(R.string.listening_to, artistText) : "";
        return message;
    }

    /**
     * Flipped on each blink tick. Because it starts false, the first tick hides the label that
     * startBlink just made visible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * The tick alternates the elapsed-time label between visible and invisible. Before
     * setCurrentTimeText has looked the label up, a tick does nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The blinker is started only when there is a label to blink, and the label is made visible so
     * blinking begins from the shown state.
     */
    private void startBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position, such as the RecyclerView value for no position, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each added item uses the row position as its item id so onContextItemSelected knows the row,
     * and its group id selects the action. The groups are Menu.FIRST for ringtone, +1 for
     * notification, +2 for alarm, +3 for share and +5 for track info.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu stays empty when there is no playlist or the position is out of range.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem playlistItem = playlist.getItem(position);
        if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone radio, matching the check in
        // setAsRingtone.
        if (ringtoneMenuEnabled && hasCellularPhone()) {
            menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // Remote files can be downloaded into the cache (groups 11 and 12), and a download can be
        // cancelled (13) or deleted (19).
        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLive() && audioCacheService != null) {
            // The entry offered follows the cache state. A queued or running download can be
            // cancelled, a stored file can be deleted, and otherwise both download choices appear.
            CacheItem.CacheState cacheState = audioCacheService.getCacheItem(playlistItem.url).state;
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (audioCacheService.isCached(playlistItem.url)) {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532619_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Second step of a set-as request, after write-settings access. The type and index are stored
     * first so the permission callbacks can finish the job. Without storage permission the system
     * request uses the type as its request code, with a confirm dialog first when a rationale is
     * due. With permission granted, the sound is set at once.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user responds
                // to the alert dialog, try again.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read when the button is pressed, which is the
                                // value stored on entry to this method.
                                ActivityCompat.requestPermissions(Audio532619.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, request immediately
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The request type is mapped to a RingtoneManager type. An unknown type does nothing,
            // and the pending request is cleared either way.
            switch (type) {
                case WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis is passed through unchanged:
     * 86400000 is 24 hours, and onCreate passes 0 when track info was showing or being fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start playlist manager service
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532619.PlaylistManager.action.LOAD",
                null,
                this,
                Audio532619_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen. If access is now granted and a request
        // is pending, the storage step runs. Otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills the track info fields and replaces the progress dialog with the info dialog. The task
     * and pending item are cleared at once, so a rotation after this point does not start another
     * fetch. The dialog work is posted to the handler created with the activity.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 meta) {
        currentInfoTask = null;  // reset so can't be retained on rotate
        pendingAudioItem = null;  // reset so can't be retained on rotate
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast;
                    // With no stream metadata, or the shared empty marker compared by identity,
                    // only the item title is shown and the stream section stays empty.
                    if (meta == null || meta == TrackInfo2.empty()) {
                        // Show simple dialog with just track title and description
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        // Store info and show it in dialog
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream song title is added under the item title after a
                        // blank line, so "Radio" with song "Tune" shows "Radio", an empty line,
                        // then "Tune".
                        trackInfoTitle = meta.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + meta.getSongTitle() : audioItem.title;
                        // A nonzero online shows online; zero shows offline.
                        shoutcast = getString(meta.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, meta.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, meta.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, meta.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // These are cleared so onPrepareDialog hides the artist, album and year
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A newly shown dialog starts scrolled to the top. onSaveInstanceState keeps
                    // the scroll position only while the dialog is open.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Shuffle on is tinted with the active colour. Sequential, or any other mode, gets the plain
     * icon in the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, reshuffling where needed. It
     * also updates the icon, stores the enum name so getShuffleMode returns it later, and shows
     * the toast if a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist2 = audioService != null ? audioService.getPlaylist() : null;
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list has the same tracks as the activity's, it is not
                // reshuffled here. Only the activity's list was shuffled above.
                if (playlist == null || !playlist2.hasSameTracks(playlist)) {
                    playlist2.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode call already sees the
                // new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Off gets the plain repeat icon in the inactive colour. Repeat one gets its own icon and
     * repeat all the plain icon, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Sets the mode on the service and the list, refreshes the icon, stores the enum name for
     * getRepeatMode, and shows the toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener receives both buttons and tells them apart by the button code. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only while playing this activity's playlist, and play is shown in every other
     * case. The two buttons are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playVisible;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playVisible = false;
        } else {
            playVisible = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resolves the cached name to a path through the cache service and tests that the file exists.
     * It gives false with no service or an empty name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when the URL differs from lastBadHtml. It decides whether live stream metadata is
     * fetched or the title-only info is shown.
     */
    private boolean hasNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of a set-as request on devices that need write-settings access. It opens the
     * system screen for this package, and onActivityResult picks up the result under request code
     * 50.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingType = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name in the URI must match the app's own package for the
                        // settings screen to open on this app.
                        permissionIntent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                        startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Points the service at newPlaylist while keeping the service's current track. If the service
     * already plays another list that is neither equal to the field playlist nor the same as
     * newPlaylist, it returns early and leaves the service alone. Callers here pass the field
     * itself, so both checks test the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's saved index is trusted only if the item at that index matches
                    // the service's current item. Otherwise the current item is searched in the
                    // new list, first as an item and then by URL. For example, with the playing
                    // track at 3 in the old copy and at 5 in a reordered new copy, 5 becomes
                    // current.
                    int savedTrackIndex = servicePlaylist.getCurrentIndex();
                    if (savedTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedTrackIndex), audioService.getCurrentItem())) {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            savedTrackIndex = newPlaylist.indexOf(savedItem);
                            if (savedTrackIndex == -1) {
                                savedTrackIndex = newPlaylist.indexOf(savedItem.url);
                            }
                        } else {
                            savedTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(savedTrackIndex)) {
                        newPlaylist.setCurrentIndex(savedTrackIndex);
                    }
                }
                // The new list takes over the service's playback state, which savePlaylistState
                // later persists.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True while the track info dialog is up. It is cleared by OK or cancel and saved across
     * rotation so onCreate knows to reload the playlist without a max age.
     */
    boolean showingTrackInfo;
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this list before play, so pressing play switches the
                // service from another playlist to this one, starting at the list's current index
                // or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this list. Otherwise
            // only the list's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // The button toggles between the two modes, using the stored mode as the starting
            // point.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each press cycles repeat from off to one track, to all tracks, and back to off.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound. It
     * needs mounted external storage, a valid row, a track that is not a live stream and, for
     * ringtones, a phone radio. Each failure shows its own toast. The service's result arrives as
     * a broadcast.
     */
    private void setAsRingtone(int position, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu. Items with id -1 do not
        // come from that menu and go to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Each set-as group first checks write-settings access and then goes to the storage
        // permission step. A case that breaks out without acting still reaches the final return
        // true.
        switch (item.getGroupId()) {
            case Menu.FIRST:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION, position);
                        return true;
                    } else {
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION, position);
                        return true;
                    }
                }
                break;
            case Menu.FIRST + 1:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION, position);
                        return true;
                    } else {
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION, position);
                        return true;
                    }
                }
                break;
            case Menu.FIRST + 2:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION, position);
                        return true;
                    } else {
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION, position);
                        return true;
                    }
                }
                break;
            case Menu.FIRST + 3:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            // buildNowPlayingText gives an empty string for an item with neither
                            // title nor URL; the app title is shared then.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // The row is stored as pending and the progress dialog opened. onPrepareDialog then
            // starts the metadata fetch. True is returned even when nothing was found, so the
            // event is not processed again.
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLive();
                        pendingAudioItem = item2;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;  // don't try to process event after dialog is launched
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLive()) {
                        // A fresh IdGenerator value is used as the request code. PendingIntents
                        // with the same intent and code would otherwise be shared, since extras
                        // are ignored when matching them.
                        int alarmId = IdGenerator.next();

                        // Construct play intent that will be returned via PendingIntent
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;
                        // The play intent runs when the download finishes. It carries the row
                        // index, the playlist id, the manager's action prefix and the title, so
                        // playback can start without this activity.
                        Intent intent = new Intent(
                                "com.belletix.laguwajibnasionalindonesia.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio532619_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
                        }
                        // A second PendingIntent, with its own fresh request code, starts the
                        // manager's load of FILENAME and travels inside the play intent.
                        Intent fallback = Audio532619_PlaylistManager.createLoadIntent(this, FILENAME);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), fallback, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, alarmId, intent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound the download is started directly.
                            // Otherwise the cache service is started with a DOWNLOAD action
                            // carrying the same URL and auto-play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item2.url);
                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Download without playing. It follows the same bound-or-start choice as group 11 with
            // auto-play off.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.url);
                        } else {
                            Intent downloadIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item2.url);
                            downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one the case breaks out and still
            // reports handled.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the chosen row.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing. Auto-start is turned off first.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Resets the row's saved position to 0. The current track is also sought to 0 in the
            // player. The row's cache progress is zeroed whenever the cache service is bound, and
            // the list is redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    boolean progressReset = false;
                    if (wasPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the row's stored download, directly through the bound cache service or
            // through a DELETE intent to it.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.url);
                        } else {
                            Intent deleteIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item2.url);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets up the layout through the setContentView override, so the views
        // looked up below already exist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio532619_activity_title);

        // The controls layout is inflated in place of the stub. With NO_ID as inflated id, the
        // inflated root keeps its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter changes skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getLabelResId(this);
        }

        // True if the info dialog was open or a fetch was pending at save time. In that case the
        // playlist is loaded with a max age of 0 instead of 24 hours.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            // The key must match the one used in onSaveInstanceState, including its spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Restoring the pending set-as request lets the permission or settings result arriving
            // after a rotation finish the job.
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, not after rotation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading, its broadcast will deliver the playlist, so no second
        // load is started.
        if (!Audio532619_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532619_track_types, R.array.Audio532619_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed to the manager as the maximum age of the saved
                // playlist.
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built directly from the resource arrays with
                // the stored modes. The adapter refresh then starts the cache sync and any
                // auto-play.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = KEY;
                playlistExpander = playlistExpander.withResources(this, R.array.Audio532619_track_files, R.array.Audio532619_track_titles, R.array.Audio532619_track_descriptions, R.array.Audio532619_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.activityClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // During a manager load after rotation, the restored flags are kept. A fresh start
                // recomputes them.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio532619_track_types, R.array.Audio532619_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio532619_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation when the activity was created is stored here.
            initialRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown and onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task, drops the
                // pending item and removes the dialog, so it is built again for the next request.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible toolbar action when enabled, and removed from the
        // menu otherwise.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-backed playlists. A spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The metadata task and pending item are dropped and the blinker stopped. Unbinding and
        // receivers were already handled in onStop.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;
        // The shuffle menu items leave handled false, so the superclass also receives them after
        // the mode is set.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                // Repeat menu items act only with a playlist. Without one they fall through to the
                // superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
            {
                // The scroll position is saved before the manager expands the playlist again.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
                // Scrolls to the list's current track only while the service plays this list and
                // is not stopped.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
                String message = "";
                // With a ready service, the share text is its now-playing text, unless that is the
                // no-track string, followed by the current item's URL. For example, text "Song"
                // and URL "song.mp3" give the listening_to string for "Song", then a space and
                // "song.mp3". Otherwise the list's current item is used.
                if (audioService != null && audioService.isReady()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }
                // With nothing to share, the message names the app instead.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are written on every pause, so onCreate and
        // refreshPlaylistAdapter can restore them.
        savePlaylistState();
        activityPaused = false;
    }

    /**
     * The item whose metadata is being fetched. It is saved across rotation so the restored
     * progress dialog can start the fetch again.
     */
    AudioItem pendingAudioItem;
    /**
     * The URL compared by hasNewBadHtml. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Fields shown by the track info dialog. They are filled by showTrackInfo, saved in
     * onSaveInstanceState and read back in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata task. It is cancelled from the progress dialog's cancel and in
     * onDestroy.
     */
    MetadataTask currentInfoTask;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section of the info dialog has a heading, a divider line and a text. Empty or
            // null text hides all three, so for example a track without artist shows no artist
            // heading.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the description
                            // has its height and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Start getting metadata in an async task
            final AudioItem audioItem = pendingAudioItem;
            // Without a pending item, for example after the fetch was cancelled, the progress
            // dialog is removed by a posted task.
            if (audioItem == null) {
                final Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            } else {
                // A live stream fetches stream metadata only for a URL other than lastBadHtml.
                // Otherwise it shows the title-only info.
                boolean isLive = audioItem.type.isLive();
                if (isLive) {
                    if (hasNewBadHtml(audioItem.url)) {
                        pendingAudioItem = audioItem;
                        MetadataTask2 task = new MetadataTask2(new Audio532619MetadataCallback(this, audioItem));
                        currentInfoTask = task;
                        task.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingAudioItem = audioItem;
                    Audio532619TrackInfoCallback callback = new Audio532619TrackInfoCallback(this, audioItem);
                    // For a packaged asset the file descriptor is opened from the APK assets under
                    // the playlist folder, so folder "music" and URL "a.mp3" open "music/a.mp3".
                    // Other items are read from their URL.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        currentInfoTask = task;
                        try {
                            String filename = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentInfoTask = null;
                            pendingAudioItem = null;
                            final Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new Audio532619ShowTrackInfo(this, audioItem));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        currentInfoTask = task;
                        task.execute(audioItem.url);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu opens.
        MenuItem shuffleSubMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenu != null) {
            SubMenu shuffleMenu = shuffleSubMenu.getSubMenu();
            if (shuffleMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem preferred = shuffleMenu.findItem(id);
                if (preferred != null) {
                    preferred.setChecked(true);
                }
            }
        }
        MenuItem repeatSubMenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenu != null) {
            SubMenu repeatMenu = repeatSubMenu.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem preferred = repeatMenu.findItem(id);
                if (preferred != null) {
                    preferred.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type passed to requestPermissions. A grant sets the
        // sound for the stored row, and the pending request is cleared afterwards in every case,
        // unrelated codes included.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart. A finished expansion is repeated
        // to pick up new tracks. A saved playlist is loaded again if it is at most 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio532619_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private boolean activityPaused;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change. onPause resets it to false.
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (pendingAudioItem != null) {
            out.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is stored only while the info dialog is open. Otherwise onCreate
        // falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scrollY position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", progressActive);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);

        // Save the pending set-as request.
        out.putInt("PendingType", pendingType);
        out.putInt("PendingItemIndex", pendingItemIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates AudioService if needed. serviceStartRequested
        // stops a second bind while the first is still waiting to connect.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The flag takes the bind result, so a failed bind is tried again on the next start.
        if (!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Receivers are created only when null and onStop sets them back to null, so each start
        // registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed at once. If the service is not bound yet, this shows the
        // stopped state until the connection callback runs.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // A manager-backed playlist is saved unless the manager is already saving.
            if (!Audio532619_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The cache sync is cancelled because it uses the services about to be unbound.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unbinds whenever a bind was requested, even one that has not connected yet, so the
        // pending bind is not left open.
        if (serviceBound || serviceStartRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and looked up again on the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 means the swatch gave no primary colour, so the controls background is kept.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's second colour becomes the active control colour. -1 there falls back to the
        // toolbar theme.
        applyToolbarColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Empty messages are ignored. The one stored toast gets its text replaced and is shown again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The argument becomes the active colour, or with -1 the toolbar theme's primary colour when
     * the theme attribute resolves. The inactive colour is derived from the active one through the
     * theme, or equals it without a theme. Every control is then tinted, and the icon updates set
     * the shuffle and repeat tints from the stored modes.
     */
    private void applyToolbarColors(int secondaryColor) {
        if (secondaryColor == -1) {
            int shade;
            int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                shade = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRef));
                primaryColor = shade;
            }
        } else {
            primaryColor = secondaryColor;
        }
        this.secondaryColor = primaryColor;
        int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRef), primaryColor);
        }

        // Set text and icon colors
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }

        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Gives the display name for a RingtoneManager type. Any other type throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String ringtoneTypeName = getString(stringId);
        return ringtoneTypeName;
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the title view is missing, so it is saved on rotation and
        // compared with the no-track string later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds an empty expander playlist with this activity's key and stored modes, places it in
     * the manager's static slot, and starts the manager with the resource array ids. It asks the
     * manager to save after expanding. The spinner shown here is hidden by the receiver's EXPANDED
     * and ERROR_EXPANDING branches.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532619.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio532619_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = KEY;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio532619_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532619_track_files);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532619_track_titles);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532619_track_descriptions);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532619_track_types);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private SharedPreferences getPrefs() {
        // A preferences file shared by name, holding the shuffle and repeat modes under
        // PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A missing key gives OFF. valueOf throws on a stored name that is not a RepeatMode.
            // The playlist, service and OFF fallbacks apply only if no preferences object is
            // returned.
            String repeatModeString = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // The same scheme as getRepeatMode, with SEQUENTIAL as default and final fallback.
            String playlistModeString = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync() {
        // Both the cache service and a playlist are needed. The earlier task is cancelled and the
        // activity set before execute.
        if (audioCacheService == null || playlist == null) {
            return;
        }
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        infoTask = new CacheSyncTask();
        infoTask.activity = this;
        infoTask.execute();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The cache sync starts before the adapter gets the list, and its result later redraws the
        // rows.
        startCacheSync();
        if (recyclerView.getAdapter() == null) {
            // The adapter is created on first use. Later calls only swap its playlist, keeping the
            // same adapter instance.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532619));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the first fully visible row stored by savePlaylistState, or to 0 if
            // none was stored.
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on another playlist. The
            // request is used up either way.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void showRefreshAction() {
        // If the menu item does not exist yet, progressActive stays true so onCreateOptionsMenu
        // shows the spinner later.
        progressActive = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    private void hideRefreshAction() {
        // Collapses the refresh action view and clears any delayed request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again each time, because onStop sets the cached reference to
        // null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active controls are shown only while the service plays this list. In any other case
            // the controls reset to zero, no-track and blinking.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    // The duration sets the seek bar range. An existing title is replaced only if
                    // missing or showing the no-track text.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionText;
                    // A position of -1 resets the bar and elapsed label to 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);

                    // progressRunnable is posted after one second only while playing, and it keeps
                    // posting itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only within this list's playback. Progress set
                        // from code is ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylistState() {
        // Stores the first fully visible row, or 0 when none is fully visible, together with the
        // list's playback state and current index.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // Start playlist manager service and save the playlist
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532619.PlaylistManager.action.SAVE",
                null,
                this,
                Audio532619_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", FILENAME);
        Audio532619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        // The test each receiver and button uses before acting on service playback.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Write-settings access is checked only from Android M on. Earlier versions report it as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private TextView totalTimeView;

    private void setTotalTimeText(String text) {
        // The labels are looked up once and then kept.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private TextView currentTimeView;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays a row on the service. The list's current index is set first, then the row is fetched
     * from the adapter. Nothing is sent without an adapter row or a bound service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(playIntent);
            // titleView is cleared so the next setTrackTitle looks it up again.
            titleView = null;

            // If not bound yet, the play intent is also used to bind. Otherwise the controls are
            // refreshed at once.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Moves the seek bar and elapsed label once a second and posts itself again while the service
     * plays. It stops once playback stops or the seek bar is set to null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    // A position of -1 is passed straight to the seek bar while the label shows
                    // "0:00".
                    seekBar.setProgress(position);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private int initialRotation = -1;

    /**
     * The binder gives access to the service object. The service's list is adopted when it is the
     * same as this one, and this list is handed over when the service has none or it is empty.
     * Auto-play requests are then used up.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // If AudioService is playing the same playlist, use its copy
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    // The activity adopts the service's copy so the current index and state shown
                    // match the player's.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Unlike refreshPlaylistAdapter, this path starts the auto-play track without
                // checking whether the service is already playing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is reset. The service reference is kept until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The cache service gets its data files set and preloaded before the cache sync reads
            // its states.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile(CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The bound flag is reset so the next onStart binds again.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
}
