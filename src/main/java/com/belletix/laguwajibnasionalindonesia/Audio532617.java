/*
 * Runs an audio playlist screen: it either builds the playlist at once from resource arrays or has
 * Audio532617_PlaylistManager load or expand it in the background, shows it in a RecyclerView, and
 * drives playback by sending play, pause, stop, previous and next intents to a bound AudioService.
 * A second binding to AudioCacheService backs the per-track download, cancel and delete menu
 * entries, and PlaylistCacheTask brings each track's cache state in line with the files on disk
 * and with what the service is playing. Playback and playlist results come back as local
 * broadcasts, which the inner receivers turn into updates of the seek bar, time labels, title,
 * list and mode icons. Both bindings and all receivers are set up in onStart and released in
 * onStop. Setting a track as ringtone, notification or alarm sound first passes through the
 * write-settings and storage-permission steps, with the request held in pendingRequestCode and
 * pendingTrackIndex until they finish.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as click listener for the transport and mode buttons, and as item-click and context-menu
 * listener for the PlaylistAdapter rows, so every control on the screen reports back to this one
 * object.
 */
public class Audio532617 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate resolves it with AppInfo.getLabelResId; it is then used only to
     * fetch the app name for the fallback share text.
     */
    int appId = -1;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the toolbar background colour reported by onToolbarSwatchReady, which paints the
     * music-controls bar with it; -1 from the callback leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Sound request code in progress: 1 ringtone, 2 notification, 3 alarm, -1 none. It doubles as
     * the permission request code, so onRequestPermissionsResult can map the answer back to a
     * sound type.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode; both are saved in the instance state so a
     * request survives recreation while a system dialog or the settings screen is open, and both
     * are reset to -1 once it ends.
     */
    private int pendingTrackIndex = -1;
    /**
     * Mirrors the last text passed to setTrackTitle; it is compared with the no_track string to
     * decide whether a title may be replaced or cleared, and it is saved and restored across
     * recreation.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message changes the text of the same toast
     * instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyThemeColors replaces both during onCreate and again whenever the
     * toolbar swatch arrives.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Taken from the binder in serviceConnection; null until the first connection and again after
     * onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the cache binder; while it is null, the download and delete menu actions fall
     * back to sending intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one reconciliation runs at a time: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * True once onServiceConnected has run for the cache service; onStop uses it together with
     * cacheBindRequested to decide whether to unbind.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop; together with serviceBound it stops
     * onStart from binding twice while a connection is still on its way.
     */
    private boolean bindRequested = false;
    private boolean cacheBindRequested = false;

    /**
     * All three receivers register through this manager, so they only hear broadcasts sent inside
     * this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description; captured in onSaveInstanceState and reapplied
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows; showTrackInfo fills them, onPrepareDialog
     * displays them, and they go through the saved instance state so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; non-null from the info menu choice until
     * showTrackInfo runs, and saved as "GettingTrackInfo" so a fetch interrupted by recreation is
     * restarted.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * URL checked by isNewBadHtml: a live stream whose URL equals it skips the metadata fetch.
     * Being volatile, a write from any thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through Audio532617_PlaylistManager (loaded, expanded and saved
     * in the background) rather than being built at once from resource arrays; it decides the
     * refresh action and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist; onCreate sets it
     * false, and onServiceConnected and updatePlaylistView clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item; null when the menu has not been built yet or the refresh action
     * was removed, in which case progress requests are deferred via startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * starts it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; saved so a recreated activity knows a dialog
     * was open and loads the playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. When the service already holds the same playlist, this field is
     * pointed at the service's instance so both share one current index and state.
     */
    private Playlist playlist;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private CacheConnectionState cacheConnection;

    /**
     * These flags gate the matching context-menu entries and the share toolbar action; the menu
     * handlers check them again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Flips on each blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private ImageButton playButton, pauseButton;
    /**
     * Created with the main thread's looper, so runnables posted to it (dialog removal, showing
     * track info) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the launch intent extra "AutoPlayTrack", -1 for none; whichever of
     * onServiceConnected and updatePlaylistView first finds both a playlist and a service plays it
     * and resets it to -1, so it fires once.
     */
    private int autoPlayTrack = -1;


    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // An app must have WRITE_EXTERNAL_STORAGE permission in order to set
        // ringtone, notification, and alarm sounds.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The storage check comes after the pending fields are stored, because a granted
        // permission is reported asynchronously and must find the request again.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // no permission
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // request permission, async (handled in onRequestPermissionsResult)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user first, then request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    // Positive button asks for the permission with pendingRequestCode, which here
                    // equals requestCode; any other button abandons the request.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                            Audio532617.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                // Back or a tap outside the dialog abandons the request the same way, so a stale
                // request cannot be replayed later.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // The same listener handles both buttons; showConfirmDialog wires it to OK and
                // Cancel and passes the button through `which`.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Audio532617.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // we have permission, call directly
            switch (requestCode) {
            // Maps the request code to a RingtoneManager type; for example request 2 with track 5
            // calls setAsSound(5, TYPE_NOTIFICATION).
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Cleared after the direct call so a later onActivityResult cannot replay a request
            // that already finished.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD action for the playlist JSON file to the playlist manager service, with a
     * maximum age in milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxExpiryMillisecs) {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.action.LOAD", null, this, Audio532617_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532617_playlist.json");
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpiryMillisecs);
        startService(intent);
    }


    /**
     * Connection to AudioService; on connect it reconciles this screen's playlist with the
     * service's and runs any queued auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService)
        {
            // The binder exposes the service through a reference whose get() may return null; the
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, times and buttons right away, before the playlists are
            // compared.
            updateControls();

            // A service paused on this playlist brings back the blinking time label that the
            // previous screen instance showed.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Check to see if playlist is loaded in service
                Playlist myPlaylist = audioService.getPlaylist();

                // A service without tracks gets our playlist, starting at index 0 with auto-start
                // off, so the Play button has something to play.
                if (myPlaylist == null || myPlaylist.size() == 0)  {
                    // assign our playlist to service so we can resume playback
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already holds the same playlist, adopt its instance so the
                    // list shows the service's current track and state.
                    if (playlist.isSameAs(myPlaylist)) {
                        playlist = myPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(myPlaylist);
                        }
                    }
                }

                // A track named in the launch intent wins over autoPlayFirst; both are cleared so
                // auto-play runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };


    /**
     * Connection to AudioCacheService; once bound it picks the cache files and starts reconciling
     * the playlist's cache state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            cacheBound = true;

            // The current file is set and this screen's cache file preloaded before
            // startCacheSync, which returns at once if no playlist has been built yet.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio532617_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag; onStop then skips unbinding unless a bind request is still
            // marked.
            cacheBound = false;
            cacheConnection = null;
        }
    };



    /**
     * Listens for AudioService broadcasts (state, position, now-playing text, track change, error)
     * and mirrors them on the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore playlists we're not monitoring
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; valueOf
                // throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Preparing: show the title, switch to the pause button, stop blinking and reset
                // the position to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;

                // onStop clears seekBar, so it is looked up again here before being reset.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");

                    updatePlayButtons(false);
                    stopBlinking();

                    // The title is blanked unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                // Playing: updateControls reloads duration and position and restarts the
                // once-a-second progress updates.
                case Playing:
                    updateControls();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                // Paused: the play button returns and the current time starts blinking.
                case Paused:
                    updatePlayButtons(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }

                    break;

                default:
                    break;
                }

                // The list is redrawn after every state change so rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move the seek bar and the current-time label; nothing
                // happens while the seek bar is not found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update track title
                String s = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");

                // Empty or missing text falls back to the no_track string.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else {
                    // clear the title once playback has stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                }

                setTrackTitle(s);
            }
            else if (!"com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {

                // Errors only replace the title, and only when the broadcast carries a message.
                String errorMessage = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces this
     * screen's, a missing file triggers expansion, and errors stop the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced, so the service gets the new playlist
                // only if it had none or was holding the old one from this screen.
                boolean setPlaylistOnService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes stored in preferences override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio532617_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    // The new playlist is installed before syncing, so the sync and the view both
                    // work on it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If currently playing, try to sync track with current playlist
                    syncWithServicePlaylist(playlist);

                    updatePlaylistView();
                    updateModeIcons();

                    //save the loaded playlist
                    savePlaylistFile();

                    if (setPlaylistOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // As in onServiceConnected, a service paused on this playlist brings back the
                    // blinking time label.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED without the save, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean setPlaylistOnService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio532617_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If currently playing, try to sync track with current playlist
                    syncWithServicePlaylist(playlist);

                    updatePlaylistView();
                    updateModeIcons();

                    if (setPlaylistOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops whether or not a playlist arrived.
                stopRefreshProgress();
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))  {
                // Don't care
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only a failed expansion
                // changes the UI, by stopping the refresh progress.
                String status = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }


    /**
     * Each tick flips the current-time label between visible and invisible; stopBlinking stops the
     * timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing; it stops on its own once playback ends or the seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    //******************************************************************************
    // OnClickListener Methods
    //******************************************************************************
    @Override
    public void onClick(View v)
    {
        // Dispatches transport and mode button clicks by view id; transport actions go to
        // AudioService as start intents built from the service's own action names and class.
        if (v == null) {
            return;
        }

        final int id = v.getId();

        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or 0 when there is no playlist; nothing happens before the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent i = new Intent(audioService.getPlayAction(), null, Audio532617.this, audioService.getClass());
                i.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio532617.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio532617.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track; otherwise
            // only the local current index moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Audio532617.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Next mirrors Prev; the local move is a manual advance, so the playlist's own advance
            // rules apply.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio532617.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved preference rather than the playlist field, so the button
            // always flips what was last stored.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // each new mode.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    //******************************************************************************
    // Playlist item listener methods
    //******************************************************************************
    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative positions are ignored; any other index goes to playTrack, which takes the item
        // from the adapter.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. The group id carries the action and the item id
     * carries the track index, and onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int id)
    {
        if (playlist != null) {

            // Invalid indexes get no menu entries.
            if (playlist.isValidIndex(id)) {
                AudioItem item = playlist.getItem(id);

                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);

                    // Group 6 opens the track info dialog; it is offered only when the item
                    // exists.
                    contextMenu.add(6, id, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone is offered only on devices with telephony, as hasPhone reports.
                if (showRingtoneMenu && hasPhone()) {
                    contextMenu.add(1, id, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationMenu) {
                    contextMenu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmMenu) {
                    contextMenu.add(3, id, 0,  R.string.audio_context_menu_alarm_sound);
                }

                if (showShareMenu) {
                    contextMenu.add(4, id, 0, R.string.audio_context_menu_share);
                }

                // Remote files can be downloaded into the cache (groups 11 and 12), and a download
                // can be cancelled (13) or deleted (19).
                if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null) {
                    // A track that is queued or downloading offers cancel, a cached track offers
                    // delete, and any other cacheable non-live track offers download-and-play and
                    // download.
                    CacheItem.CacheState cacheState = audioCacheService.getCacheItem(item.url).state;
                    if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService.isCached(item.url)) {
                        contextMenu.add(19, id, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        contextMenu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(12, id, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    /**
     * Builds the share text "title (album, artist, year) url", leaving out empty parts; for
     * example title "A", album "B", year "Y", no artist and url "U" gives "A (B, Y) U". Without a
     * title the URL alone is used, and the non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one of album, artist or year is
                // present.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }

                text = title;
            }
            else {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // A non-empty `text` goes through the listening_to format string; an empty one is
        // returned as it is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532617_activity_title);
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
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Code 50 is the return from the write-settings screen opened by requestWriteSettings; if
     * writing is now allowed, the stored sound request is replayed through setSoundWithPermission,
     * which may still have to ask for storage permission. Every result is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        // Result returned from the system write-settings screen opened by requestWriteSettings().
        case 50:
            if (canWriteSettings()) {

                // Re-call setSound()
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Acts on a context-menu choice: the group id selects the action and the item id is the track
     * index set by onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();

        // An item id of -1 carries no track index, so the choice is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {
        // The item is stored for the progress dialog; onPrepareDialog for dialog 3 starts the
        // metadata fetch for it.
        case 6:
            // Show track info dialog
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);

                if (item != null) {
                    item.type.isLive();
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;

        // Groups 1 to 3 need the system write-settings permission first; without it,
        // requestWriteSettings stores the request and onActivityResult resumes it.
        case 1:
            if (showRingtoneMenu)  {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, itemId);
                } else {
                    requestWriteSettings(1, itemId);
                }
            }
            return true;

        case 2:
            if (showNotificationMenu)  {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, itemId);
                } else {
                    requestWriteSettings(2, itemId);
                }
            }
            return true;

        case 3:
            if (showAlarmMenu)  {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, itemId);
                } else {
                    requestWriteSettings(3, itemId);
                }
            }
            return true;

        // Share sends plain text built from the track, falling back to listening_to with the app
        // name when the track yields no text.
        case 4:
            if (showShareMenu)  {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null) {
                        String text = buildNowPlayingText(item);

                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;

        // Download-and-play: a PLAY intent for AudioService is wrapped in a PendingIntent that the
        // cache side can fire once the file is ready. It carries the playlist id, manager prefix
        // and a PendingIntent for loading the playlist, so the service can reload the playlist
        // itself.
        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);

                if (item != null && item.isCacheable() && !item.type.isLive()) {
                    // Each PendingIntent gets its own request code from IdGenerator; with flag 0,
                    // an existing matching PendingIntent would be returned with its old extras.
                    int requestCode = IdGenerator.next();  // get unique ID for pending intent
                    Playlist currentPlaylist = playlist;
                    String title = item.title;

                    // Intent that lets the cache service start playback of the track.
                    Intent playIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", "com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.");

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio532617_PlaylistManager.newLoadIntent(this, "Audio532617_playlist.json");
                    playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (pendingIntent != null) {
                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url, false, true, pendingIntent);
                        }
                        else {
                            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item.url);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }

            return true;

        // Download only: the same two paths, with AUTOPLAY false and no play intent.
        case 12:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);

                if (item != null && item.isCacheable() && !item.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item.url);
                    }
                    else {
                        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item.url);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
            }
            return true;

        // Cancelling needs a bound cache service; without one the choice is quietly consumed.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(itemId);

                if (item != null) {
                    audioCacheService.cancelDownload(item.url);
                }
            }
            return true;

        // Groups 14 and 15 both start the chosen track.
        case 14:
        case 15:
            playTrack(itemId);

            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause acts only when the chosen track is the service's current track on this same
        // playlist.
        case 16:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio532617.this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

        case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, Audio532617.this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

        // Rewind: for the service's current track it seeks to 0 and clears the cached progress;
        // for any other track it only clears the cached progress, which needs the cache service.
        // The list is redrawn only if something was reset.
        case 18:
            if (audioService != null && playlist != null) {
                boolean seek = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                    }
                    seek = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                    seek = true;
                }

                if (seek) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        // Delete goes to the bound cache service, or as a DELETE intent when it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);

                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.url);
                    }
                    else {
                        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item.url);
                        startService(intent);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(menuItem);
        }
    }


    /**
     * Wires the controls, restores saved state, then either starts the background playlist load or
     * builds the playlist at once; binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio532617_activity_title);

        // The music controls are inflated from a stub; NO_ID keeps the inflated root's own id, so
        // later lookups such as the one in onToolbarSwatchReady still find it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View stubbedView = stub.inflate();

            if (stubbedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons switches their
        // visibility repeatedly.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // shuffle/repeat controls
        ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // List
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getLabelResId(this);
        }

        boolean playlistLoading = false;

        // playlistLoading marks that a track info dialog or fetch was under way, which later makes
        // the playlist load ignore its age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            playlistLoading = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                playlistLoading = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is put back on screen at once, before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        Intent launchIntent = getIntent();

        // Auto-play is read only on a fresh launch; a recreated activity must not start the track
        // again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Load playlist of audio files
        if (!Audio532617_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532617_track_types, R.array.Audio532617_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load playlist async; when restoring a track info dialog, ignore the playlist's age
                if (!showingTrackInfo && !playlistLoading) {
                    // 86400000 ms is 24 hours: a stored playlist older than that is not used. When
                    // a track info dialog is being restored, 0 is passed instead.
                    loadPlaylist(86400000L);
                }
                else {
                    loadPlaylist(0L);
                }
            }
            else {
                // Build playlist synchronously so tracks are available immediately
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio532617/playlist_973729_495624_532617";

                expander = expander.withResources(this, R.array.Audio532617_track_files, R.array.Audio532617_track_titles,
                        R.array.Audio532617_track_descriptions, R.array.Audio532617_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.activityClassName = getClass().getName();

                playlist = expander.build();

                updatePlaylistView();
            }
        }
        else {
            // While a load is running, the flags are only worked out on a fresh start; a restored
            // bundle already holds them.
            if (savedInstanceState == null) {
                // Update whether playlist is expandable while it's loading
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio532617_track_types, R.array.Audio532617_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the refresh progress again, deferred until
            // the menu exists.
            if (Audio532617_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        //make the hardware volume keys adjust the music stream volume at all times
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //ad banner
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //save the rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Rotation is stored only when a default display is available.
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme until the real toolbar
        // swatch arrives.
        applyThemeColors(-1);
    }


    /**
     * Dialog 2 shows track info from the trackInfo fields; dialog 3 is the indeterminate progress
     * shown while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // rebuilt after recreation.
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch and removes dialog 3, so the next
                // request gets a fresh dialog and onPrepareDialog starts a new fetch; with no task
                // running, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel action
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }


    /**
     * Inflates the options menu, shows share as an action or removes it, and keeps the refresh
     * item only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured here, so progress that was requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Loads the banner again when a delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels any metadata fetch and stops the blink timer so neither touches the screen after it
     * is destroyed; the service reference is dropped too.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }


    /**
     * Handles toolbar and overflow items; any branch that leaves `handled` false also passes the
     * item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Scrolls only when the service is on this playlist and not stopped; otherwise a toast
            // says there is no current track.
            if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position and current track are stored before the expansion replaces the
            // list.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.share: {
            String text = "";

            // With a ready service, the share text is the listening_to form of its now-playing
            // text plus the current item's URL, for example title "T" and URL "U" give the
            // listening_to text for T, a space and U. Otherwise it comes from the playlist's
            // current item.
            if (audioService != null && audioService.isReady()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem item2 = audioService.getCurrentItem();

                if (item2 != null && item2.hasUrl()) {
                    if (text.length() > 0 ) {
                        text += " ";
                    }

                    text += item2.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);

            handled = true;
            break;
        }

        // The shuffle items leave `handled` false, so the superclass also receives them after the
        // mode is changed.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio532617.this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the scroll position, playback state and current track each time the screen goes to the
     * background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }


    /**
     * For dialog 2 each section (artist, album, year, trackInfoShoutcast, description) is shown
     * only when its text is non-empty, with heading, line and text hidden together otherwise. For
     * dialog 3 the metadata fetch that matches the track type is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:

            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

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
                }
                else {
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
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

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
                }
                else {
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
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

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
                }
                else {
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
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() >0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the
                        // description; scrolling earlier would not reach the saved offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
            break;

        case 3:
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;

                // Live streams fetch stream metadata only when the URL differs from lastBadHtml;
                // for the same URL the dialog opens at once with empty info.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.url)) {
                        trackInfoItem = item;  // we'll need it again in showTrackInfo()
                        MetadataTask2 task = new MetadataTask2(new Audio532617MetadataCallback(this, item));
                        Audio532617.this.metadataTask = task;
                        task.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = item;  // we'll need it again in showTrackInfo()

                    Audio532617TrackInfoCallback callback = new Audio532617TrackInfoCallback(this, item);

                    // Asset tracks are opened from the app's assets; the playlist folder is
                    // prefixed, so folder "f" and url "a.mp3" open "f/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        Audio532617.this.metadataTask = task;

                        try {
                            String assetFileName = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }

                            AssetFileDescriptor fileDescriptor = Audio532617.this.getAssets().openFd(assetFileName);
                            task.execute(new AssetFileDescriptor[] { fileDescriptor });
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and
                            // Audio532617ShowTrackInfo is posted to the main thread to show the
                            // dialog for this item.
                            e.printStackTrace();

                            metadataTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio532617ShowTrackInfo(this, item));
                            }
                        }
                    }
                    else {
                        // Any other track is read by FileMetadataTask from its URL.
                        FileMetadataTask task = new FileMetadataTask(callback);
                        Audio532617.this.metadataTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            }
            else {
                // With no track to fetch (for example after a restore without one), the progress
                // dialog is removed on the main thread and the info flag cleared.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            showingTrackInfo = false;
                        }
                    });
                }
            }

            break;
        }
    }


    /**
     * Checks the shuffle and repeat submenu items that match the saved preferences each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show correct shuffle mode
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                int id;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem mi = subMenu.findItem(id);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        // Show correct repeat mode
        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                // Starts from the OFF item, so any mode other than ONE_TRACK and ALL_TRACKS shows
                // repeat as off.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem mi = subMenu.findItem(id);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and map to ringtone, notification and
     * alarm; the pending track index names the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handled by super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's last status decides: EXPANDED
     * expands again, SAVED reloads with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio532617_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }



    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info, refresh and pending-request state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Binds to AudioService (with a START intent) and AudioCacheService, then registers the three
     * local receivers, each only if not already done; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, Audio532617.this, AudioService.class);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop resets
        // the field after unregistering, so registrations never pile up.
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
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed right away; until the service connects they show the no-track
        // state.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops cache
     * reconciliation, unbinds both services and unregisters every receiver.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio532617_PlaylistManager.isSaving(this)) {
            // save the playlist
            savePlaylistFile();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // A bind that was requested but never connected is still unbound, which clears the pending
        // request.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // View references are dropped so the next update looks them up again in the current
        // layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Paints the music-controls bar with the toolbar background and tints the controls with the
     * foreground colour; a background of -1 leaves the bar as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio_main layout; the control and list lookups in onCreate depend on it.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //******************************************************************************
    // Private Methods
    //******************************************************************************


    private boolean isNewBadHtml(String fileUri) {
        // True only for a non-null URL that differs from lastBadHtml; a null URL never counts as
        // new.
        return fileUri != null && !fileUri.equals(lastBadHtml);
    }


    private static String getEventName() {
        // Always returns "audio_event".
        String name = "Audio".toLowerCase() + "_event";
        return name;
    }


    private boolean cacheFileExists(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // service's path for that name exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * Hands a newly loaded playlist to the service, first carrying over which track the service is
     * playing and its playback state; it leaves the service untouched when the service holds an
     * unrelated playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's playlist differs from the current one, it must at least match
                // the new one, or the service keeps what it has.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Check the track in case current playlist is not the same as service playlist
                    int track = servicePlaylist.getCurrentIndex();

                    // If the service's playlist has no current index, or that index no longer
                    // holds the item being played, the playing item is looked up in the new
                    // playlist by item, then by URL; -1 means not found.
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            track = newPlaylist.indexOf(item);

                            if (track == -1) {
                                // Can't find item in playlist? Try comparing URI instead
                                track = newPlaylist.indexOf(item.url);
                            }
                        }
                        else {
                            track = -1;
                        }
                    }

                    // Only a valid index moves the new playlist's current track.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // The new playlist takes over the service's playback state so the list shows it.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Stores the sound request and asks, through a confirm dialog, for leave to open the system
     * write-settings screen; the answer returns in onActivityResult with code 50.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // On Android 6.0 and above the user must grant the write-settings permission
        // by toggling a switch in system settings.

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings page for this app.
                    intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Declining with Cancel or another button abandons the stored request, as does
                    // cancelling the dialog below.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }


    /**
     * Checks that external storage is mounted, that the index holds a track, that the track is not
     * live and that a ringtone has a phone, then asks SetRingtoneService to set it; each failure
     * shows a toast naming the sound type.
     */
    private void setAsSound(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        boolean externalStorageReady = Environment.MEDIA_MOUNTED.equals(state);

        if (!externalStorageReady) {
            String name = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
            return;
        }
        else {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    if (item.type.isLive()) {
                        // Can't set live stream as ringtone
                        String name = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist folder and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Ends a metadata fetch: the fetch state is cleared at once, then on the main thread the
     * progress dialog is removed, the dialog fields are filled and dialog 2 is shown. An info
     * equal to TrackInfo2.empty(), or null, shows only the title and description.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    String shoutcast;

                    if (info == null || info == TrackInfo2.empty()) {
                        // means metadata could not be retrieved
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        // A non-empty song title goes under the track title after a blank line,
                        // for example "A", separator, separator, "S".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        // A non-zero online field picks the online status string, otherwise the
                        // offline one.
                        int stringId = (info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        sb.append(getString(stringId));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcast = sb.toString();
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so only title, trackInfoShoutcast and
                    // description sections can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.url);
                }
            });
        }
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards, first seeding the manager's current playlist with one built from the key and
     * saved modes. Refresh progress starts and is stopped by the PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532617_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio532617/playlist_973729_495624_532617";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio532617_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532617_track_files);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532617_track_titles);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532617_track_descriptions);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532617_track_types);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532617_playlist.json");
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }


    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) the write-settings permission is not checked, so writing
        // counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }


    private boolean hasPhone() {
        // A missing TelephonyManager is treated as having a phone; otherwise PHONE_TYPE_NONE means
        // no phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            // assume true
            return true;
        }

        return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }



    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        int id = 0;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }


    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, this screen has a playlist and the service's
        // playlist is the same one.
        boolean result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }


    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    private void updateModeIcons() {
        // Redraws both indicators from the stored preferences.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }


    /**
     * Applies the mode to this playlist and to the service's, reshuffling when it turns on, then
     * updates the icon, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Update our playlist's shuffle mode and tracks
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Update service's shuffle mode and tracks
        Playlist playlist;

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when this screen has no playlist or
                // the service's tracks differ from this playlist's.
                if (this.playlist == null || !playlist.hasSameTracks(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so an immediate getSavedShuffleMode sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Sequential draws the shuffle icon in the dimmer accent colour; shuffle keeps the current
     * icon and tints it with the text colour to show it is on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;

            case SHUFFLE:
                color = textColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Sets the mode on the service and on this playlist, updates the icon, stores the mode in
     * preferences and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * OFF shows the repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the text
     * colour, and ALL_TRACKS the repeat icon in the text colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView v = (ImageView)findViewById(R.id.indicator_repeat);

        if (v != null) {
            int color;

            switch (repeatMode) {
            case OFF:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;

            case ONE_TRACK:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = textColor;
                break;

            case ALL_TRACKS:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = textColor;
                break;

            default:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    private SharedPreferences getPrefs()
    {
        // One preferences file holds both REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", MODE_PRIVATE);
    }



    /**
     * Stores, in this activity's own preferences, the first fully visible row (-1 becomes 0) and,
     * when there is a playlist, its playback state and current track.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    private void savePlaylistFile() {
        // The manager saves whatever its current playlist is, so this screen's playlist is
        // installed there before the SAVE action goes out.
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.action.SAVE", null, this, Audio532617_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532617_playlist.json");

        Audio532617_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }



    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync() {
        // Needs both the cache service and a playlist; it is called from both sides, so whichever
        // arrives second starts it.
        if (audioCacheService == null || playlist == null) {
            return;
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
        }
        playlistCacheTask = new PlaylistCacheTask();
        playlistCacheTask.activity = this;
        playlistCacheTask.execute();
    }

    /**
     * Attaches the playlist to the list (creating the adapter only once), scrolls to the saved
     * row, restarts cache reconciliation and runs any pending auto-play.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        startCacheSync();

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532617));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }


        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped or paused on another
            // playlist, so playback already running here is not interrupted; the request is
            // cleared either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Start the requested track if the service is stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no auto-play requested, the method returns and autoPlayFirst stays as it
                // is.
                if (!autoPlayFirst) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }


    /**
     * Expands the refresh action when the item exists; otherwise records the request so
     * onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress()
    {
        boolean pending;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            // menu not created yet; start once it is
            pending = true;
        }

        startProgressWhenReady = pending;
    }


    /**
     * Collapses the refresh action if present and drops any deferred start.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button code; cancelListener
     * covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Syncs seek bar, times, title and buttons with the service: with no service or another
     * playlist everything resets to the no-track state; otherwise it shows position and duration
     * and starts progress updates while playing.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is shown only when no title view was found yet or the
                    // title is empty or no_track, so a more specific status text is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    String s;

                    if (duration != -1) {
                        s = TimeFormatter.format(duration);
                    }
                    else  {
                        s = "0:00";
                    }

                    setTotalTime(s);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached each call; only user drags count, and they seek the
                // service only while it is on this playlist.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }


    /**
     * Exactly one of play and pause is visible; pause shows only when playback is on and the
     * service is on this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = false;

        if (isPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void stopBlinking(){
        // Stops the timer only when the label exists and leaves it visible, in case a blink tick
        // had hidden it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Makes the index current in this playlist, then sends a play intent for it if the adapter has
     * the item and the service exists. When the service is not yet bound it binds with that intent
     * and leaves the control refresh to onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio532617.this, audioService.getClass());
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Dropped so the next title update looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }


    private void setTotalTime(String time)
    {
        // The label view is found once and cached; nothing is shown if the layout lacks it.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }


    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    private void setTrackTitle(String title)
    {
        // The text is stored even when the view is missing, so it can still be saved and compared.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * A toolbarColor of -1 takes the text colour from the toolbar theme's primary colour; any
     * other value is used directly. The accent is the theme's inactive variant of the text colour,
     * and the indicators get it.
     */
    private void applyThemeColors(int toolbarColor)
    {
        // -1 means: take the text color from the toolbar theme
        if (toolbarColor == -1) {
            int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
            }
        }
        else {
            textColor = toolbarColor;
        }

        accentColor = textColor;

        int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (styleId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        // The mode icons are redrawn last so they pick up the new colours.
        updateModeIcons();
    }


    private void showToast(String message) {
        // Empty or null messages are skipped.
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


    // Checks the cache state of every playlist item and updates it to match the player.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute, since the background work reads the playlist and both
         * services through it.
         */
        Audio532617 activity;

        /**
         * Runs on a background thread: for each track whose cache entry is ready, it checks
         * downloads against files on disk, starts queued downloads when auto-download is on, and
         * marks playing or streaming entries as stopped unless they are the service's current
         * track. It returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean changed = false;

            Playlist pl = activity.playlist;
            if (pl != null && activity.audioCacheService != null) {
                boolean cachingEnabled = NetworkUtils.isCacheEnabled();
                boolean downloadEnabled = NetworkUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = pl.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem serviceItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = pl.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = pl.getItem(i);

                        if (item != null) {
                            String itemKey = item.url;
                            boolean sameItem = item.isSameAs(serviceItem);

                            if (activity.audioCacheService.isReady(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);

                                // A pinned entry loses its downloaded mark when caching is off or
                                // its file is gone.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(itemKey, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemKey, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameItem)) {
                                    activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track on this playlist gets STREAMING, PLAYING
                            // or PAUSED; a stopped current track is skipped and counts as no
                            // change.
                            if (samePlaylist && sameItem) {
                                // More specific status for this item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded marks are checked against the files;
                    // playback states are left alone.
                    int count = pl.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = pl.getItem(i);

                        if (item != null) {
                            String itemKey = item.url;

                            if (activity.audioCacheService.isReady(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);

                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(itemKey, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemKey, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean result reaches onPostExecute, which casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled and an
         * entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
