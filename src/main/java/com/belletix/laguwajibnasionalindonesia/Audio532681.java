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

/**
 * The activity is its own click listener for the control buttons and also the item-click and
 * context-menu listener for PlaylistAdapter rows, which is why updateAdapter passes this three
 * times when it creates the adapter.
 */
public class Audio532681 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group ids. Every item added in onCreateItemContextMenu uses the row position as
     * its item id, so onContextItemSelected picks the action from the group and the track from the
     * id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_FILE = 11;
    private static final int MENU_GROUP_DOWNLOAD_FILE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_START = 14;
    private static final int MENU_GROUP_LOAD = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog is shown
     * first and starts the metadata fetch from onPrepareDialog; the track info dialog shows the
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_GETTING_INFO = 3;

    private static boolean debugEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable passes
     * it this activity and the "material" key.
     */
    static private AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means the label resource has not been resolved yet; onCreate fills it from AppInfo, and
     * the share paths use it to name the app when no track text is available.
     */
    int appNameRes = -1;
    private int toolbarColor;

    /**
     * The set-as request waiting on a permission. Codes 1, 2 and 3 stand for ringtone,
     * notification and alarm, the same codes the switches in setAudioWithPermission and
     * onRequestPermissionsResult use; -1 means nothing is pending. Both values go through
     * onSaveInstanceState, so a request survives the activity being recreated while a system
     * screen is open.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists. Several paths
     * compare it with the no_track string to tell a real title apart from the placeholder, and it
     * is saved so onCreate can put the title back after recreation.
     */
    private String statusText;

    /**
     * Created once and reused by showToast, so rapid mode toggles replace the message on screen
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Starting tint values only; applyToolbarColor replaces both during onCreate and again when
     * the toolbar swatch is ready. accentColor tints the transport buttons, the time and title
     * texts and the active mode icons, while iconColor tints inactive shuffle and repeat icons.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * Filled in by cacheServiceConnection once the bind completes; most menu actions fall back to
     * sending intents to the cache service while it is still null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set to true in onStart right after bindService is called, not when the connection arrives,
     * so it means a bind has been requested; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Kept after onServiceDisconnected and cleared only in onDestroy, so null checks on it do not
     * tell whether the service is currently bound.
     */
    private AudioService audioService;
    /**
     * True only after onServiceConnected; playTrack rebinds when it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call in onStart or playTrack until onStop.
     */
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu; each one both decides whether its entry is added and
     * is checked again in onContextItemSelected. The ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its own icon; when
     * false the item is removed.
     */
    private boolean shareInMenu = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync task is tracked; startCacheSync cancels the previous one before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Flipped on each blink tick, so the current time alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Inflated again each time the track info dialog is created and filled in onPrepareDialog;
     * null until the first track info dialog.
     */
    private View trackInfoView;
    /**
     * The running metadata fetch behind the progress dialog; cancelling the dialog or destroying
     * the activity cancels it.
     */
    MetadataTask metadataTask;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It is saved so the dialog
     * content can be rebuilt after rotation, and when set at creation it makes loadPlaylist ignore
     * the cached playlist age.
     */
    boolean showingTrackInfo;
    /**
     * Volatile so isNewHtml always reads the latest value written from any thread. A live item
     * whose url equals this value skips the stream fetch and gets empty info at once.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; non-null means a fetch is underway. It is saved as a
     * parcelable, and finding it in the saved state makes onCreate treat the playlist as needing a
     * fresh load.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the description inside the track info dialog; read from the live view only
     * while the dialog is showing and restored by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Decided by Playlist.isExpandable from the track type and file arrays. When true the manager
     * service loads, expands and saves the list as json, and onRestart and onStop act on it; when
     * false onCreate builds the list directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate and cleared each time it is consumed; when true, the service
     * connection or updateAdapter plays track 0.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null while the menu has not been built or has no refresh entry;
     * startRefresh and stopRefresh expand or collapse it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh request made before the menu existed, so onCreateOptionsMenu can start the
     * indicator once refreshItem is found; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set whenever the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The activity's list; after onServiceConnected finds the service holding the same list it
     * points at the service's own instance, so index and state changes are shared by both.
     */
    private Playlist playlist;

    private CacheConnectionState cacheConnection;

    /**
     * Created during construction on the main thread, so posted runnables run there; the track
     * info code uses it to change dialogs after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation time, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on first creation. It
     * is played once, by whichever of onServiceConnected or updateAdapter can do so first, then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Cached view lookups. The setters below fill them lazily, and onStop nulls titleView and
     * seekBar so the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Second step of a set-as request, run once write-settings is available: it checks
     * WRITE_EXTERNAL_STORAGE. With the permission held it calls setRingtone at once and clears the
     * pending request; if a rationale is due it shows a confirm dialog whose OK asks for the
     * permission; otherwise it asks directly. An asked permission comes back in
     * onRequestPermissionsResult. For example, code 2 for track 5 with the permission held calls
     * setRingtone(5, TYPE_NOTIFICATION).
     */
    private void setAudioWithPermission(int requestCode, int track) {
        int permissionCheck;

        // Store the pending request and track.
        pendingRequest = requestCode;
        // Stored before the check because a permission request returns later:
        // onRequestPermissionsResult reads pendingTrack, and the dialog listener reads
        // pendingRequest, not the arguments.
        pendingTrack = track;

        // Check for permission.
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // See if we have permission.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // See if we should show a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code doubles as the permission
                                        // request code, so onRequestPermissionsResult maps 1, 2 or
                                        // 3 back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio532681.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        break;
                                    // Cancel and any other button fall through to default, so
                                    // every answer but OK drops the request and a later permission
                                    // result cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear the pending request.
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                // Clear the pending request.
                                pendingRequest = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                // Request permissions from the user.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We have permission.
            switch(requestCode) {
                // The same mapping as onRequestPermissionsResult: 1 ringtone, 2 notification, 3
                // alarm. Any other code does nothing here but the request is still cleared.
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear the pending request.
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * One listener handles both buttons, so callers switch on which. Dismissing with back or
     * outside the dialog goes to cancelListener instead of the click listener, which is why
     * callers clear pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and stores the mode
     * name under REPEAT_MODE, which getRepeatMode reads back. A toast appears only for a non-empty
     * message; the options menu passes null to stay quiet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after, for example
                // from onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }
        if((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local list and on the service's list, reshuffling each only when
     * switching to SHUFFLE; SEQUENTIAL only changes the mode field here. The result is stored
     * under PLAYLIST_MODE, which getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist audioServicePlaylist = null;

        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if((shuffleMode == Playlist.ShuffleMode.SHUFFLE) ) {
                playlist.shuffle();
            }
        }

        if(audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        // The service's list is reshuffled only when there is no local list or when hasSameTracks
        // reports a difference; when the activity adopted the service's instance in
        // onServiceConnected, both fields hold the one object already shuffled above.
        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist != null) {
                    if(!audioServicePlaylist.hasSameTracks(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Asks the manager service to read Audio532681_playlist.json if its copy is younger than
     * maxAgeMilliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * starts an expansion. 0 is passed when track info state was restored; otherwise 24 * 60 * 60
     * * 1000 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.action.LOAD", null, this, Audio532681_PlaylistManager.class);
        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532681_playlist.json");
        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * After binding it fetches the service, refreshes the controls and then reconciles playlists:
     * a service with no list receives ours without starting; a service already holding the same
     * list lends us its instance so both share one list and the adapter is pointed at it. Any
     * pending autoplay is then run, and the mode icons are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder audioServiceBinder = (ServiceBinder)service;
            // The binder hands the service out through a reference; the result is checked for null
            // before use below.
            audioService = (AudioService)audioServiceBinder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so on first connection it judges the
            // service's existing list.
            updateControls();
            if(audioService != null) {
                // Blink the current time if we are paused on this playlist.
                if(isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                if(playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A service with no list or an empty one receives ours with autostart off, so
                    // connecting never starts playback on its own.
                    if((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if(playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }

                    // autoPlayTrack takes precedence over autoPlayFirst, and both are reset so a
                    // later reconnect does not replay. This only runs with a playlist present;
                    // otherwise updateAdapter consumes them when the list arrives.
                    if(autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if(autoPlayFirst == true) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound it is told which cache data files to use, then the disk sync
     * starts. The sync needs a playlist too, so if the list has not arrived yet, updateAdapter
     * starts it later.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder audioCacheServiceBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)audioCacheServiceBinder.serviceReference.get();
            cacheBound = true;

            // Load cached file information.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio532681_cache.dat");
            // Runs after the cache files are set so the sync sees their entries.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheConnection is cleared here but never set elsewhere in this class.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Walks every playlist item in the background and brings each cache entry in line with the
     * files on disk and, when the service is bound, with what is playing. It returns a Boolean
     * that onPostExecute uses to refresh the list only when some entry changed. The caller must
     * set activity before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's fields through
         * it.
         */
        Audio532681 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modelChanged = false;
            // The playlist and service are read once, so a playlist swapped in mid-run does not
            // mix two lists; the cache service is still read from the activity on each use.
            final Playlist syncPlaylist = activity.playlist;
            final AudioService syncService = activity.audioService;

            if((syncPlaylist != null) && (activity.audioCacheService != null)) {
                int trackCount;
                // Both settings are read once per run and apply to every track.
                boolean cachingEnabled = NetworkUtils.isCacheEnabled();
                boolean preloadEnabled = NetworkUtils.isAutoDownloadEnabled();

                if(syncService != null) {
                    boolean isCurrentPlaylist = syncPlaylist.isSameAs(syncService.getPlaylist());
                    // When another list is playing, comparisons use AudioItem.empty(), so no track
                    // in this list counts as the current one.
                    AudioItem currentItem = isCurrentPlaylist ? syncService.getCurrentItem() : AudioItem.empty();

                    trackCount = syncPlaylist.size();
                    for(int i = 0; i < trackCount; i++) {
                        // Checked before each track, so a cancel from startCacheSync or onStop
                        // stops the walk between items.
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = syncPlaylist.getItem(i);
                        if (audioItem != null) {
                            String downloadUrl = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isReady(downloadUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(downloadUrl);
                                // A pinned entry whose file name is null or empty, whose file is
                                // gone, or for which caching is off is marked not downloaded. An
                                // unpinned DOWNLOADED entry goes back to NONE under the same
                                // conditions, otherwise it is marked downloaded; either way the
                                // model counts as changed.
                                if (cacheItem.pinned) {
                                    if((!cachingEnabled || (activity.audioCacheService == null) ||
                                            (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) ||
                                            !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        activity.audioCacheService.setDownloaded(downloadUrl, false);
                                        modelChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Are we downloading or caching?
                                    if((!cachingEnabled || (activity.audioCacheService == null) ||
                                            (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) ||
                                            !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        // We have no file or we are not caching.
                                        activity.audioCacheService.setStatus(downloadUrl, CacheItem.CacheState.NONE);
                                    } else {
                                        // We are downloading or caching and have a file.
                                        activity.audioCacheService.setDownloaded(downloadUrl, true);
                                    }
                                    // Set the model state changed flag.
                                    modelChanged = true;
                                }

                                // A QUEUED entry starts downloading only with auto-download on and
                                // only for cacheable, non-live items. A PLAYING or STREAMING entry
                                // that is not the service's current track is set to STOPPED, which
                                // clears leftover play markers.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (preloadEnabled && (currentState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(downloadUrl, CacheItem.CacheState.STOPPED);
                                        modelChanged = true;
                                    }
                                }
                            }

                            // The current track's entry follows the live service state: playing
                            // and streaming gives STREAMING, playing from a file gives PLAYING,
                            // paused gives PAUSED; a stopped service leaves the entry as it is.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                if(syncService.isPlaying()) {
                                    if(syncService.isStreaming()) {
                                        activity.audioCacheService.setStatus(downloadUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(downloadUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    modelChanged = true;
                                } else if(syncService.isPaused()) {
                                    activity.audioCacheService.setStatus(downloadUrl, CacheItem.CacheState.PAUSED);
                                    modelChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run, so no playing or paused
                    // status is changed.
                    trackCount = syncPlaylist.size();
                    for(int i = 0; i < trackCount; i++) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = syncPlaylist.getItem(i);
                        if (audioItem != null) {
                            String downloadUrl = audioItem.url;

                            if(activity.audioCacheService.isReady(downloadUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(downloadUrl);
                                if (cacheItem.pinned) {
                                    if(!cachingEnabled || (activity.audioCacheService == null) ||
                                            (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) ||
                                            !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setDownloaded(downloadUrl, false);
                                        modelChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Are we downloading or caching?
                                    if((!cachingEnabled || (activity.audioCacheService == null) ||
                                            (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) ||
                                            !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        // We have no file or we are not caching.
                                        activity.audioCacheService.setStatus(downloadUrl, CacheItem.CacheState.NONE);
                                    } else {
                                        // We are downloading or caching and have a file.
                                        activity.audioCacheService.setDownloaded(downloadUrl, true);
                                    }
                                    // Set the model state changed flag.
                                    modelChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the task is a raw AsyncTask; onPostExecute casts it back.
            return new Boolean(modelChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modelChanged = (Boolean)result;

            // The list is redrawn only for an uncancelled run that changed something, and only
            // once the adapter exists.
            if (!isCancelled()) {
                if (modelChanged.booleanValue() == true) {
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
     * Each tick flips the current time view's visibility, so a paused position blinks. It is
     * started on the Paused state and on connecting to a paused service, and stopped by stopBlink
     * and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                // Update the view visibility as necessary.
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                // Toggle the blink state for next time.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position on the seek bar and time text, then reposts itself 1000 ms later
     * only while the service still plays, so the loop ends on its own at pause or stop. A position
     * of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    final int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Keep updating while playing.
                    if (audioService.isPlaying()) {
                        // Post another delayed runnable.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532681_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper using the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The activity classes named in the activity_000_classes array count as parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int swatchColor) {
        // -1 means no muted swatch, which leaves the controls background as it is; swatchColor
        // goes on to applyToolbarColor, where -1 means take the color from the theme.
        if(mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into the same contentAdLayout container that onCreate uses.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog content and fetch item, the refresh flags, the status text and
     * the pending set-as request; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise
        // nothing is written and onCreate defaults it to 0.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

        // Save the pending set-as request.
        outState.putInt("PendingRequest", pendingRequest);
        outState.putInt("PendingTrack", pendingTrack);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // 50 is the request code requestWriteSettings uses for the system write-settings
            // screen. If the right was granted the stored request moves on to the
            // storage-permission step; otherwise it is dropped. For example, alarm for track 4
            // granted calls setAudioWithPermission(3, 4).
            case 50:
                // Back from ACTION_MANAGE_WRITE_SETTINGS activity.  See if we can now write settings.
                if(canWriteSettings()) {
                    // Yes, set the pending audio.
                    if((pendingRequest != -1) && (pendingTrack != -1)) {
                        // Both values must still be set; they may have come back from the saved
                        // state if the activity was recreated while the settings screen was open.
                        setAudioWithPermission(pendingRequest, pendingTrack);
                    }
                } else {
                    // No, clear the pending request.
                    pendingRequest = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores saved state, then
     * picks the playlist source: an idle manager with an expandable list gets a load request; a
     * non-expandable list is built from the arrays at once; a busy manager is left to broadcast
     * its result, with the refresh indicator shown while it expands. It ends with the volume
     * stream, the banner, the display rotation and the colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Held so onStart and onStop register and unregister the receivers on the same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar tile.
        setToolbarTitle(R.string.Audio532681_activity_title);

        // The stub is swapped for the music_controls layout. setInflatedId(-1) passes View.NO_ID,
        // so the inflated view keeps the id from its own layout file.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(-1);
            if(vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Cached by updatePlayPauseButtons as well, so the lookup is skipped when already found.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size lets the list skip relayout when only item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if(appNameRes == -1) {
            appNameRes = AppInfo.getLabelResId(this);
        }

        boolean gettingTrackInfo = false;
        // The restored status text is put back on screen at once, and a restored fetch item marks
        // a fetch that was cut off by recreation.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequest = savedInstanceState.getInt("PendingRequest", -1);
            pendingTrack = savedInstanceState.getInt("PendingTrack", -1);
        }

        Intent startIntent = getIntent();
        // Autoplay is read only on first creation, so a recreated activity does not play the track
        // again.
        if(startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in onCreate asks to play the first track.
        autoPlayFirst = false;

        // When the manager is neither loading nor expanding, this activity decides how to get the
        // list.
        if(!Audio532681_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if are expanding.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532681_track_types, R.array.Audio532681_track_files);
            // An expandable list is fetched by the manager; the result comes back through
            // PlaylistManagerReceiver.
            if(playlistExpandable) {
                // Show the refresh action.
                needRefreshAction = true;
                // Do not load the playlist again for 24 hours.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable list is built here from the four track arrays with modes from
                // preferences, then shown through updateAdapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio532681/playlist_973729_495624_532681";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio532681_track_files,
                        R.array.Audio532681_track_titles, R.array.Audio532681_track_descriptions,
                        R.array.Audio532681_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // Records which activity owns the list.
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                updateAdapter();
            }
        } else {
            // On recreation the restored flags already hold, so the check runs only on first
            // creation.
            if(savedInstanceState == null) {
                // Load was started - we expect a broadcast but we need to make sure we know whether this is an expandable list first.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio532681_track_types, R.array.Audio532681_track_files);
            }

            // We are expanding - show the refresh action.
            if (Audio532681_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows the refresh indicator, which is deferred
                // until the menu exists.
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // Left at -1 when no display is returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme's toolbar color.
        applyToolbarColor(-1);
    }

    /**
     * Pins or removes share, keeps the refresh item only when needRefreshAction is set, and starts
     * a refresh indicator that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned with its own icon, or removed when shareInMenu is false.
        if(shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is taken from the menu here, so startRefresh works only after this point.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // See if we need to start the progress indicator.
            if(startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The manager reads the list from its static current playlist, so the list is set there before
     * the SAVE intent goes out; success is broadcast as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.action.SAVE", null, this, Audio532681_PlaylistManager.class);
        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532681_playlist.json");
        Audio532681_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Starts a fresh expansion: an empty expander list with this key and the current modes goes to
     * the manager, along with the four array resource ids and the json file name, and the result
     * is saved after expanding. The outcome comes back as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING, both of which stop the refresh indicator.
     */
    private void startPlaylistExpansion() {
        // Built on the application context so the intent does not hold this activity.
        Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532681_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio532681/playlist_973729_495624_532681";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The manager works on this list and later returns it through getCurrentPlaylist.
        Audio532681_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532681_track_files);
        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532681_track_titles);
        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532681_track_descriptions);
        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532681_track_types);
        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532681_playlist.json");
        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Show progress indicator.
        startRefresh();
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync() {
        // Called from both the cache connection and updateAdapter, so whichever of the cache or
        // the playlist arrives second starts the sync.
        if((audioCacheService == null) || (playlist == null)) {
            return;
        }
        // Only one sync runs at a time; the old one stops at its next per-track cancel check, and
        // its result is not applied.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Starts a cache sync, creates the adapter or points the existing one at the current list,
     * scrolls to the index saved by saveListState, and then runs any pending autoplay if the
     * service is connected. Autoplay starts only when the service is stopped, or paused on another
     * list, so a running track is not interrupted; the request is cleared either way.
     */
    private void updateAdapter() {
        if(recyclerView == null) {
            return;
        }
        // Runs before the adapter update; the sync refreshes the list itself when done.
        startCacheSync();

        // Update the adapter with the new playlist.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532681));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last known position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            // Read from the per-activity preferences file, not from getAppPreferences; 0 when
            // never saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing the autoPlayTrack or play the first track if it is the first time.
        if((playlist != null) && (audioService != null)) {
            // For example, launching with AutoPlayTrack 3 while the service plays this same list
            // only clears the request and leaves playback alone.
            if(autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts when the service is stopped, or when it is paused on another
                // list.
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if(autoPlayFirst == true) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    // Hands a loaded or expanded playlist to the audio service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no list in the service, the new one is simply handed over. When the service's list
        // equals the activity's list nothing more is needed; a different list that is not the same
        // as the new one is left playing and the method returns. Otherwise the service holds an
        // older version of this list, so the playing track is found in the new one and made
        // current. Call sites set playlist to newPlaylist first.
        if((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // The service's list is compared with the activity's list, which at both call
                // sites is already newPlaylist.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // Leave a different playlist playing in the service alone.
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // We have an updated or expanded version of the service playlist.
                    // Use the playing track as the currently selected track.
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service index is trusted only when it is set and its item matches the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by url. For example, index -1 with current url u
                    // found at position 3 in the new list selects 3.
                    if ((currentTrackIndex == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // The current service track is unknown.  Try to get the current track index from
                        // the current audio item.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A search that found nothing returns -1, which fails this check, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the service's playback state so the rows can show whether it
                // plays or is paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // Runs for every case except the early return above, including when the service had no
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        // Play the track at the position clicked.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu, with the row position as every item's id. Track info needs an item; the
     * ringtone entry needs telephony; the download entries need a cacheable, non-live item and a
     * bound cache service. A queued or downloading file offers cancel, a cached one offers delete,
     * and any other offers download and download-and-play.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        // See if we have a valid playlist.
        if((playlist != null) && playlist.isValidIndex(position)) {
            // See if we have been able to retrieve a valid audio item for the playlist.
            audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // Set the default title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Remote files can be downloaded into the cache, and a download can be cancelled or deleted.
            if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive() && (audioCacheService != null)) {
                // Read straight from the cache entry for the item's url, so the choice matches the
                // cache at the moment the menu opens.
                CacheItem.CacheState cacheState = audioCacheService.getCacheItem(audioItem.url).state;
                if((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if(audioCacheService.isCached(audioItem.url)) {
                    menu.add(MENU_GROUP_DELETE_FILE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY_FILE, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD_FILE, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Id -1 means the item is not one of the row items and goes to the superclass. Set-as actions
     * go through the write-settings step first when that right is missing. Every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent = null;
        switch(item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        trackInfoItem = audioItem;
                        // showDialog calls onPrepareDialog, which starts the metadata fetch for
                        // trackInfoItem.
                        showDialog(DIALOG_PROGRESS_GETTING_INFO);
                    }
                }

                break;
            }

            case MENU_GROUP_RINGTONE: {
                // Write-settings is checked first; without it requestWriteSettings asks the user,
                // and onActivityResult continues with the same code and track.
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        setAudioWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }

            case MENU_GROUP_SHARE: {
                String text = "";

                if(shareEnabled) {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // An empty formatted string falls back to a listening-to line with the
                            // app name.
                            text = formatNowPlaying(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Both groups play the track just as a row click does.
            case MENU_GROUP_START:
            case MENU_GROUP_LOAD: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // If this row is the service's current track it is sought to 0 and its cached progress
            // reset; any other row only has its cached progress reset, which needs the cache
            // service. The list is redrawn only when one of these happened.
            case MENU_GROUP_RESTART: {
                boolean restarted = false;

                // Needs both the service and a list; otherwise nothing happens.
                if((audioService != null) && (playlist != null)) {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // Update cached state.
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        restarted = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        restarted = true;
                    }

                    if(restarted) {
                        // Update the adapter.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Pause and stop act only on the service's current track of this list; other rows do
            // nothing.
            case MENU_GROUP_PAUSE: {
                if((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }

            case MENU_GROUP_STOP: {
                if((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }

            // A bound cache deletes directly; otherwise a DELETE intent carrying the url is sent
            // to the cache service.
            case MENU_GROUP_DELETE_FILE: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            // A bound cache downloads directly; otherwise a DOWNLOAD intent is sent with autoplay
            // off.
            case MENU_GROUP_DOWNLOAD_FILE: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live and non-cacheable items cannot be downloaded, matching the checks that
                    // decide whether the entry appears.
                    if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                        } else {
                            Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            // Builds a PLAY intent for the audio service holding the track index, playlist id,
            // manager action prefix, title and a pending intent that reloads the playlist json,
            // wraps it in a PendingIntent and gives it to the cache download as the autoplay
            // intent, either directly or through a DOWNLOAD intent.
            case MENU_GROUP_DOWNLOAD_AND_PLAY_FILE: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        PendingIntent playPendingIntent;
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // creating one with flags 0 does not reuse an earlier matching
                        // PendingIntent.
                        int id = IdGenerator.next();
                        Playlist playlistCurrentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                        if(playlistCurrentPlaylist != null) {
                            playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", playlistCurrentPlaylist.id);
                        }
                        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532681_PlaylistManager.getActionPrefix());
                        if((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", trackTitle);
                        }

                        // The reload intent lets the audio service get the list from the manager's
                        // json file.
                        Intent playlistLoadIntent = Audio532681_PlaylistManager.createLoadIntent(this, "Audio532681_playlist.json");
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                        playPendingIntent = PendingIntent.getService(this, id, playIntent, 0);

                        if(playPendingIntent != null) {
                            if(audioCacheService != null) {
                                // The two booleans differ from the download-only call, and the
                                // play intent rides along.
                                audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if((playlist != null) && (audioCacheService != null)){
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Play hands the service this list and starts at its current index, or 0 without a list; pause
     * and stop forward to the service. Prev and next go through the service when it plays this
     * list and otherwise only move the local selection. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's own current index is used, so a row picked earlier with prev
                    // or next is where playback starts.
                    serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.prev: {
                // A service playing another list is left alone; only the local selection moves and
                // the list is redrawn.
                if(isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if(isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Each press moves one step round the cycle.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Items not fully handled here leave processed false, which gives the superclass a chance; the
     * result is true when either side handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean processed = true;

        switch (id) {
            // Scrolls only when this list is the service's list and it is not stopped.
            case R.id.goto_current_track: {
                if (isPlayingPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // The scroll position is saved first so updateAdapter can restore it after the
            // expanded list arrives.
            case R.id.refresh: {
                // Show progress indicator and expand the playlist.
                saveListState();
                startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Both shuffle items apply their mode but still set processed to false, so the
            // superclass also sees the selection.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            // The repeat items need a list; without one they fall through to the superclass.
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // Text comes from the service when it is ready, as listening_to of the now-playing
            // title plus the url, or else from the local current item, and finally from the app
            // name. For example, title X with url u gives listening_to(X) followed by a space and
            // u.
            case R.id.share: {
                String text = "";

                // The placeholder no_track title is treated as no title.
                if((audioService != null) && audioService.isReady()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if((audioItem != null) && audioItem.hasUrl()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }
                        text += audioItem.url;
                    }
                } else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // formatNowPlaying already wraps the text in listening_to.
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            default: {
                processed = false;
                break;
            }
        }

        // Handled here first; the superclass is tried only for unhandled items.
        if ((!processed) && (super.onOptionsItemSelected(item))) {
            return true;
        }

        return processed;
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus from the stored modes each time
     * the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if(parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selected = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL shows shuffle on.
                if(shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    selected = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(selected);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        parentItem = menu.findItem(R.id.repeat_mode);
        if(parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selected = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF: {
                        selected = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        selected = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selected = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(selected);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable lists react: a last status of EXPANDED starts a new expansion, and SAVED
     * reloads the json if it is younger than 24 hours; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh is also tied to expandable lists.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio532681_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if(status == PlaylistStatus.SAVED) {
                // Do not load the playlist again for 24 hours.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * serviceBinding blocks a second bindService while the first is pending. onStop resets it, also
     * while the bind is still pending. Each receiver is created and registered once, and onStop

     * unregisters it and nulls it, so each start registers it exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start so a changed setting applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if((!serviceBound) && (!serviceBinding)) {
            // The START action with BIND_AUTO_CREATE creates the service if needed; the result
            // arrives in audioServiceConnection.
            serviceBinding = true;
            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag is set at once rather than in onServiceConnected, blocking a second bind before
        // the first connects.
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Register for broadcasts sent by the audio service.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for broadcasts sent by the set ringtone service.
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for broadcasts sent by the playlist manager service.
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls as they are, before either service has connected.
        updateControls();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves list position, playback state and current track each time the activity leaves the
        // front.
        saveListState();

        // Cleared so the flag is true only during a configuration change that went through
        // onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache sync, unbinds both
     * services, unregisters the three receivers, drops cached views and stops the refresh
     * indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since that service already holds the
        // list it is working on.
        if(playlistExpandable && (!Audio532681_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // The sync reads activity fields, so it is cancelled before the services go away.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was requested, even if it has not connected yet.
        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unbind from the audio service.
        if(serviceBound || serviceBinding) {
            // Unbinds on a pending bind too, so the connection is not left registered.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister from broadcasts sent by playback service.
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister from broadcasts sent by set ringtone service.
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister from broadcasts sent by playlist manager service.
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references to views.
        titleView = null;
        // The next updateControls or broadcast looks these up again.
        seekBar = null;

        // Stop the refresh progress indicator if running.
        stopRefresh();
    }

    /**
     * Cancels any metadata fetch, drops the fetch item and the service reference, and stops
     * blinking before the superclass finishes.
     */
    @Override
    protected void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        // A late broadcast or runnable sees null and skips service work.
        audioService = null;

        if(blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate we are retaining the instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Codes 1 to 3 call setRingtone for the pending track with the matching type when the first
     * result is granted; an empty result array counts as denied. The pending request is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                // See if the permission was granted.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingTrack is used because the permission request carried only the code.
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // See if the permission was granted.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // See if the permission was granted.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes other than 1 to 3 belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear the pending request.
        pendingRequest = -1;
        // Cleared for every code, including those handed to the superclass.
        pendingTrack = -1;
    }

    /**
     * The progress dialog is indeterminate; cancelling it cancels the fetch and removes the dialog
     * so the next request creates it anew. The track info dialog gets a freshly inflated view, and
     * OK or cancel marks it no longer shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_PROGRESS_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with back or outside the dialog stops the fetch; the task field is
                // left as is when no fetch exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the running metadata request.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            // Removed rather than dismissed, so the next showDialog calls
                            // onCreateDialog again.
                            removeDialog(DIALOG_PROGRESS_GETTING_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and updateTrackInfoSection can fill this
                // view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState and onPrepareDialog
                                // from treating the dialog as shown.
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
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the track info dialog it fills the title, each section and the description from the
     * saved fields. For the progress dialog it starts the fetch for trackInfoItem: a live url not
     * marked bad uses a stream task, a live url equal to lastBadHtml shows empty info at once, an
     * asset uses an asset task and any other item a file task. Without an item the progress dialog
     * is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            // The fields are shown only while the flag is set, so a recreated dialog shows the
            // restored values.
            if(showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Sections with empty text are hidden along with their heading and rule.
                updateTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                updateTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                updateTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                updateTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Handled here rather than through updateTrackInfoSection because it also restores
                // the scroll offset.
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_PROGRESS_GETTING_INFO) {
            // Read into a local so the field can be reset by a callback without affecting this
            // method.
            final AudioItem audioItem = trackInfoItem;
            if(audioItem != null) {
                if(audioItem.type.isLive()) {
                    // A url already recorded as bad skips the network fetch.
                    if(isNewHtml(audioItem.url)) {
                        trackInfoItem = audioItem;
                        MetadataTask2 streamTask = new MetadataTask2(new Audio532681TrackDialogCallback(this, audioItem));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    // Empty info makes showTrackInfo show only the item's title and description.
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = audioItem;
                TrackInfoCallback listener = new Audio532681TrackInfoReceiver(this, audioItem);
                // Asset tracks are opened from the app assets, under the playlist folder when
                // there is one.
                if(audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        String url = audioItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder music with url a.mp3 opens music/a.mp3; a null or
                        // empty folder opens a.mp3.
                        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch(IOException e) {
                        // A failed open clears the fetch state and posts a no-info runnable.
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if(handler != null) {
                            handler.post(new Audio532681NoTrackInfoRunnable(this, audioItem));
                        }
                    }
                    return;
                }

                // Any item that is neither live nor an asset is read by a file task given its url.
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{audioItem.url});
                return;
            }

            // The removal is posted so it runs after onPrepareDialog returns.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS_GETTING_INFO);
                    }
                });
            }
        }
    }

    /**
     * Shows heading, rule and text together for non-empty text and hides all three otherwise. It
     * reads trackInfoView, so it is only called once that view exists.
     */
    private void updateTrackInfoSection(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if((text != null) && (text.length() > 0)) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }
            if(line != null) {
                line.setVisibility(View.GONE);
            }
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Executed on UI thread.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Executed on UI thread.
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this activity's list. STATE_CHANGED updates
     * the buttons, seek bar, time, blink and title for the new state and then redraws the list;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Executed on UI thread.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // See if we are playing a playlist in this activity.
            if(!isPlayingPlaylist()) {
                return;
            }

            if("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String audioStateString = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for any other value, including null.
                switch(AudioService.PlaybackState.valueOf(audioStateString)) {
                    case Stopped: {
                        // seekBar may have been nulled by onStop, so it is looked up again here.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Do not remove text for asset tracks that are loaded but not playing.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // The title is taken from the service as soon as preparing starts; the pause
                    // button shows and the position resets.
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // updateControls restarts the progress loop and reattaches the seek listener.
                    case Playing: {
                        updateControls();
                        // Start playing state.
                        updatePlayPauseButtons(true);
                        // Stop blink.
                        stopBlink();
                        break;
                    }

                    // A paused position blinks until the next state change stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }

                // Update the adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                // Updated only while the seek bar is cached.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text becomes empty when
                // the service is stopped and a real title is already shown.
                if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    // See if the service is stopped and we have an asset track.
                    if((playbackState == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current list, carry the stored modes over, hand
     * it to the service, rebind the adapter and redraw the icons; LOADED also saves the list and
     * refreshes controls and blink, and EXPANDED stops the refresh indicator. NOT_LOADED starts an
     * expansion, and an expansion error stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Executed on UI thread.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode playlistMode;
                Playlist activityPlaylist;

                // Computed before the swap, against the old list: true when the service has no
                // list or holds the same list.
                isCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                // Save information on repeat and shuffle.
                repeatMode = getRepeatMode();
                playlistMode = getShuffleMode();

                // The manager keeps the list in static state; a null leaves the old list in place.
                activityPlaylist = Audio532681_PlaylistManager.getCurrentPlaylist();

                if(activityPlaylist != null) {
                    playlist = activityPlaylist;

                    // Set the repeat and shuffle modes for the new playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // The activity's list is replaced before this call, so syncServicePlaylist
                    // compares the service against the new list.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // Update the shuffle and repeat icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the adopted list back to json.
                    savePlaylist();

                    // A service that played the old list gets the new one again here, even where
                    // syncServicePlaylist returned early.
                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // A paused service on this list resumes blinking, since the controls were just
                    // redrawn.
                    if((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                startPlaylistExpansion();
            } else if("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode playlistMode;
                Playlist activityPlaylist;

                // Same check as the loaded case, also before the swap.
                isCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                // Save information on repeat and shuffle.
                repeatMode = getRepeatMode();
                playlistMode = getShuffleMode();

                activityPlaylist = Audio532681_PlaylistManager.getCurrentPlaylist();

                if(activityPlaylist != null) {
                    playlist = activityPlaylist;

                    // Set the repeat and shuffle modes for the new playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // Update the shuffle and repeat icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The service gets the expanded list when it was playing the old one or had
                    // none.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop progress indicator.
                stopRefresh();
            } else if("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.belletix.laguwajibnasionalindonesia.Audio532681.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra goes through PlaylistStatus.valueOf, which throws for a name
                // that is not one of its constants.
                String playlistStatus = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if(playlistStatus != null) {
                    switch(PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            // Stop the refresh progress indicator.
                            stopRefresh();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized name for messages; any other type throws
     * IllegalArgumentException, and callers here pass only the three handled types.
     */
    private String getTypeName(int type) {
        String typeName = "";

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

    /**
     * Marks the position current in the local list, then starts it only if the adapter has an item
     * there and the service reference exists: the service gets this list with autostart off and a
     * PLAY intent with the index. If the service is not bound, it binds with that intent;
     * otherwise the controls are redrawn at once.
     */
    private void playTrack(int position) {
        AudioItem audioItem;

        if(playlist != null) {
            // Set even when the service is missing, so the row selection still moves.
            playlist.setCurrentIndex(position);
        }

        // Get the item for the position.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so a list not yet bound to the adapter plays nothing.
        audioItem = (adapter != null)? (AudioItem)adapter.getItem(position) : null;
        if(audioItem != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
                startService(serviceIntent);

                // Forces the next title update to look up the view, so updateControls replaces the
                // title.
                titleView = null;
                // Bind to the service if it is not yet bound.
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Service is already bound.  Update the UI.
                    updateControls();
                }
            }
        }
    }

    /**
     * Exactly one of play or pause is visible; pause shows only when requested and the service
     * holds this list.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        if(showPauseButton && isPlayingPlaylist()) {
            showPauseButton = true;
        } else {
            showPauseButton = false;
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if(showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if(showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the shuffle drawable in iconColor; SHUFFLE keeps its
     * current drawable tinted with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;

            switch(shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat drawable in iconColor, ONE_TRACK the repeat-one drawable and ALL_TRACKS
     * the repeat drawable, both ending in accentColor with SRC_IN from the last call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;

            switch(repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored name wins, with OFF as default; the list, service and OFF fallbacks are reached
     * only when no preferences object is returned. A stored string that names no constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if(sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Only null preferences lead here, since valueOf never returns null.
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
              repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if(sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A named app file holding the repeat and shuffle modes, separate from the per-activity file
     * that keeps list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When the service holds this list it enables the seek bar, sets max, position and times from
     * the service if it is ready, starts the progress loop while playing and attaches a seek
     * listener. Otherwise it resets the bar, times and title to the no-track state, stops blinking
     * and redraws the list.
     */
    private void updateControls() {
        // Looked up again each time because onStop nulls the cached bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if(audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());

                    // See if the player is playing an asset track and the player title is unknown.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00.
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Keep updating while playing.
                    if(audioService.isPlaying()) {
                        // Post another delayed runnable.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Reset the seek bar.
                    seekBar.setProgress(0);
                }

                // Reattached on each update; only user drags seek, and only while the service
                // still holds this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Programmatic progress changes from the polling loop do not seek.
                        if(fromUser) {
                            if(audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }

                    // User started moving the progress handler.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // User stopped moving the progress handler.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Passes the service's playing state; updatePlayPauseButtons checks the list
                // again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reached when the service is gone or holds another list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Update the adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Means the service holds this list, not that audio is playing; paused and stopped count too.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the right comes with install, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean isGranted = true;
        if(Build.VERSION.SDK_INT >= 23) {
            isGranted = Settings.System.canWrite(this);
        }
        return isGranted;
    }

    /**
     * Stores the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles, and any other answer
     * drops the request.
     */
    private void requestWriteSettings(int type, int track) {
        // Store the pending request and track.
        pendingRequest = type;
        pendingTrack = track;

        // Show the confirmation dialog.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                // Yes button listener.
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Clear the pending request.
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                },

                // Cancel listener.
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Clear the pending request.
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony; a null manager counts as having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Needs mounted external storage, a list, a valid index and a non-live item; a ringtone also
     * needs telephony, while notification and alarm sounds do not. The item, the playlist folder
     * and the type go to SetRingtoneService, which answers by broadcast.
     */
    private void setRingtone(int track, int type) {
        // See if external storage is available.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // See if we have an active playlist.
            if(playlist != null) {
                // An invalid index gives a null item and the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if(audioItem != null) {
                    // Live streams cannot be used as ringtones.
                    if(audioItem.type.isLive()) {
                        // The message names the type through getTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // Reached for notification and alarm sounds on any device, and for
                        // ringtones only with telephony.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Views are found lazily and cached; a missing view is skipped silently.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The text is recorded in statusText before the view is touched, so it is kept even when no
     * title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * With the menu built, the refresh item expands as a progress indicator; before that, the flag
     * defers it until onCreateOptionsMenu runs.
     */
    private void startRefresh() {
        if(refreshItem != null) {
            // Clears the flag so the menu does not restart the indicator.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred start, so a menu built later shows no indicator.
     */
    private void stopRefresh() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the timer and leaves
     * the time visible.
     */
    void stopBlink() {
        if((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's playback state and current index when a list exists.
     */
    private void saveListState() {
        // Save the position of the first fully visible item currently in the list.
        if(layoutManager != null) {
            // A return of -1 means no row is fully visible.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if(playlist != null) {
                        // Stored as the enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Clears the fetch state at once and posts the UI work to the handler. Empty info shows the
     * item title with an empty stream section; otherwise the title gains the song title after a
     * blank line and the stream section lists status, listeners, peak, max and bitrate. Artist,
     * album and year are cleared so their sections hide, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Reset the track info and metadata task.
        metadataTask = null;
        // A null fetch item tells onSaveInstanceState that no fetch is underway.
        trackInfoItem = null;

        if(handler != null) {
                // Everything touching dialogs and fields runs on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Remove the progress dialog if we are showing it.
                        removeDialog(DIALOG_PROGRESS_GETTING_INFO);

                        // Compared by reference, so only the instance returned by TrackInfo2.empty
                        // counts as empty.
                        if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                            // No stream metadata.  Show the track info with just the title and description.
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        } else {
                            // The system line separator is used between lines; two of them leave a
                            // blank line under the item title.
                            String lineEnding = System.getProperty("line.separator");
                            trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                                    audioItem.title + lineEnding + lineEnding + trackInfo.getSongTitle() : audioItem.title;

                            // Any non-zero online value reads as online.
                            trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding +
                                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnding +
                                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineEnding +
                                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineEnding +
                                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        }
                        // Cleared so updateTrackInfoSection hides those sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        // Show the track info dialog.
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        isNewHtml(audioItem.url);
                    }
                });
        }
    }

    /**
     * Example: title "Song", album "A", no artist, year "1990", url "u" gives "Song (A, 1990) u".
     * An item without a title uses its url alone. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        // Builds title, then the album, artist and year present in parentheses, then a space and
        // the url. For example, title Song with artist B and year 1990 and no url gives Song (B,
        // 1990). Empty output stays empty and is not wrapped.
        String trackInfo = "";

        if(audioItem != null) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String title = audioItem.title;
            String year = audioItem.year;

            if ((title != null) && (title.length() > 0)) {
                StringBuilder trackInfoBuilder = new StringBuilder(title);

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackInfoBuilder.append(" (");
                    if (hasAlbum) {
                        trackInfoBuilder.append(album);
                        if (hasArtist) {
                            trackInfoBuilder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            trackInfoBuilder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        trackInfoBuilder.append(artist);
                        if (hasYear) {
                            trackInfoBuilder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        trackInfoBuilder.append(year);
                    }
                    trackInfoBuilder.append(")");
                }
                trackInfo = trackInfoBuilder.toString();

                // The url is added only when the item reports one.
                if(audioItem.hasUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + audioItem.url;
                }
            } else if((audioItem.url != null) && (audioItem.url.length() > 0)) {
                trackInfo = audioItem.url;
            }
        }

        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * With lastBadHtml null, any non-null url counts as new.
     */
    private boolean isNewHtml(String url) {
        // True if the url differs from the last bad html url.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Empty or null messages are ignored; the single toast is created once with empty text and
     * then given each message.
     */
    private void showToast(String message) {
        if((message != null) && (message.length() > 0)) {
            // Created lazily so no toast exists until a mode is toggled.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the primary color from the toolbar theme when that theme resolves, leaving
     * accentColor as it was otherwise; any other value becomes the accent. iconColor is the
     * theme's inactive variant of the accent, or the accent itself without a theme. The transport
     * buttons and texts get the accent and the mode icons the icon color.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // Defaults to the accent so the mode icons are tinted even without a toolbar theme.
        iconColor = accentColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }

        // Redrawn last because these set each mode icon's own drawable and tint, replacing the
        // plain icon tint just applied.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
}
