/*
 * Shows one playlist of audio tracks in a list under a bar of transport controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist comes either straight from resource arrays or, when those arrays call for it, from
 * Audio532626_PlaylistManager, which loads, expands and saves a JSON file and answers with local
 * broadcasts that replace the playlist and push it into the playback service. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so the fields holding services and receivers are only meaningful between
 * those two calls. Shuffle and repeat modes are kept in shared preferences and copied onto both
 * the local and the service playlist. Row context menus and the track info dialogs share state
 * through fields such as gettingTrackInfo and pendingRequestType, which onSaveInstanceState and
 * onCreate carry across recreation.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so a row tap arrives in onItemClick and a row menu is built in
 * onCreateItemContextMenu.
 */
public class Audio532626 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Static data
    private static boolean enabled = true;
    /**
     * Shared by every instance; used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker appInfo = new AndromoActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady when it gets a real background color, and painted onto the
     * inflated music controls.
     */
    private int toolbarColor;

    /**
     * Mirrors whatever setTrackTitle last wrote, even when the title view is missing; compared
     * against the no_track string to decide whether a new title may replace it, and saved across
     * recreation.
     */
    private String statusText;
    /**
     * Taken from the binder when the service connects and set back to null in onDestroy; nearly
     * every use checks it for null because it stays unset until onServiceConnected runs.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache succeeds or the cache connects; onStop only unbinds when
     * it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * String resource id of the app label, used for the fallback share text; -1 means not yet
     * looked up.
     */
    int appCode = -1;

    // Values saved across orientation changes, etc.
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The trackInfo fields are filled by showTrackInfo, read by onPrepareDialog when dialog 2 is
     * shown, and round-tripped through the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog 3 is up; when it survives
     * recreation, onPrepareDialog starts the fetch again.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running details fetch; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask metadataTask;

    /**
     * Compared against a live item's url by isNewTrackInfo; a match makes onPrepareDialog show the
     * dialog with empty details instead of fetching.
     */
    volatile String lastBadHtml;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1; cleared once the service
     * connection or refreshList has acted on it.
     */
    private int autoPlayTrack = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Whether the track resources must go through the playlist manager; it decides between
     * loading/saving the JSON file and building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * When set with no autoPlayTrack, the service connection and refreshList play from row 0 and
     * then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Starting tint until applyToolbarTheme replaces it; toolbarTint colors the active controls
     * and indicators.
     */
    private int toolbarTint = -536870913;
    /**
     * Color for shuffle and repeat indicators in their off state; applyToolbarTheme derives it
     * from toolbarTint.
     */
    private int accentTint = -536870913;
    /**
     * serviceBinding is set as soon as bindService is issued and serviceBound once the connection
     * arrives; onStop unbinds when either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when a configuration change retains the instance and cleared on the next onPause.
     */
    private boolean retainingInstance;
    private boolean shareAllowed = true; // Set to false in order to disable the Share function
    private boolean ringtoneAllowed = true; // Set to false in order to disable the Ringtone function
    private boolean notificationAllowed = true; // Set to false in order to disable the Notification Sound function
    private boolean alarmAllowed = true; // Set to false in order to disable the Alarm Sound function
    private boolean shareMenuShown = true; // Set to true in order to display the Share item on the app bar; otherwise, place it on the overflow menu
    /**
     * Flipped by each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean textBlinkOn = false;
    /**
     * The app bar refresh item, or null when the menu has not been created yet or the item was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh progress should show once the menu exists; showRefreshItem sets
     * it when refreshItem is null and onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady;
    /**
     * Created on the thread that builds the activity, so posted runnables run there; used to move
     * dialog work out of the current callback.
     */
    private final Handler handler = new Handler();
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Screen rotation read in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    // Views and associated data
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionState cacheServiceConnection;
    /**
     * Looked up again on each updateControls and dropped in onStop, so broadcast handlers check it
     * for null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the track info dialog 2 is meant to be visible; cleared by its OK button or by
     * cancelling, and saved so a recreated activity shows it again.
     */
    boolean showingTrackInfo;

    /**
     * On connect, takes the service, refreshes controls, restarts the pause blink, reconciles the
     * service's playlist with ours and then runs any pending autoplay; the order matters because
     * playTrack needs audioService and the final playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // get() on the stored reference can yield null, which is why the following code tests
            // audioService before use.
            audioService = (AudioService) binder.serviceReference.get();
            // Set a flag that says we're connected.
            serviceBound = true;
            updateControls();
            // Returning to a track that is paused on our playlist makes the elapsed time flash
            // again.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Now, check to see if we should be playing a track from our list
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given our list with autostart off, so binding alone does not
                // start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If no service playlist exists, then create one. If there is a service playlist, then
                    // we will leave it as is.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // If the service playlist is the same as ours, then copy the service's playlist over ours.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A clicked row index takes priority over autoPlayPending; both are cleared so the
                // autoplay happens only once per connection.
                if (autoPlayTrack >= 0) {
                    // Autoplay is pending for a track clicked in the list
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Autoplay was pending when we started the activity; start playing from the top of the list
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are repainted from the stored modes once the service exists, since
            // getShuffleMode and getRepeatMode can fall back to it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True only when the service and a local playlist both exist and the service's playlist
     * isSameAs ours; broadcasts, prev/next routing and the play/pause buttons all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Once the cache connects it points the service at a cache file, preloads CACHE_FILE_NAME and
     * tries a sync; the sync returns early until a playlist exists, and refreshList starts it
     * later in that case.
     */
    private ServiceConnection cacheServiceConnectionHolder = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Return a reference to the service so we can use it.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile(Audio532626.CACHE_FILE_NAME);
            startCacheSync();
        }

        // Called when the connection with the service goes away
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheServiceConnection = null;
        }
    };

    /**
     * Each tick toggles the current-time view; stopBlink stops the timer and leaves the view
     * visible whatever state the toggle reached.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    // Updates the seek bar and the current time while a track is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position; the bar still receives
                    // that value while the label shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while playing, so the chain
                    // ends on pause or stop and updateControls starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio532626_activity_title);

        // Inflate the music controls into the appropriate stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id, which onToolbarSwatchReady later
            // looks up to color the bar.
            stub.setInflatedId(View.NO_ID);
            // Hides the stub instead of failing if nothing could be inflated.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the control buttons and set up event handlers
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve RecyclerView performance if the list items are always the same height
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share fallback needs it for the app name.
        if (appCode == -1) {
            appCode = AppInfo.getLabelResId(this);
        }

        // Becomes true when the track info dialog was open or a details fetch was running before
        // recreation; it makes the playlist reload use a maximum age of 0.
        boolean waiting = false;

        // Restore state due to orientation change, etc.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            waiting = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                waiting = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the saved title back into the freshly inflated title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // Are we supposed to auto play?
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so rotating the screen does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack  = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        boolean expanding = Audio532626_PlaylistManager.isLoadingOrExpanding(this);

        if (! expanding) {
            // For expandable tracks the list is loaded from the saved file in the background, with
            // MAX_PLAYLIST_AGE as the allowed age, that is 24 × 60 × 60 × 1000 = 86,400,000 ms or
            // one day.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532626_track_types, R.array.Audio532626_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = MAX_PLAYLIST_AGE;
                if (showingTrackInfo || waiting) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Non-expandable tracks are built at once from the four resource arrays with the
                // stored shuffle and repeat modes, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio532626/playlist_973729_495624_532626";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio532626_track_files, R.array.Audio532626_track_titles, R.array.Audio532626_track_descriptions, R.array.Audio532626_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // After recreation the saved expandable flag is kept; only a fresh start recomputes it
            // while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio532626_track_types, R.array.Audio532626_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The progress indicator shows while expanding, but not while merely loading.
            if (Audio532626_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad after other initialization is complete
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);

        // Assumes the window service is always available; only the returned display is
        // null-checked.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the tint from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restore the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Audio Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Player type 0 is sent both here and with every play request; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the Audio Cache Service
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnectionHolder, Context.BIND_AUTO_CREATE);

        // Register receiver for messages from Audio Service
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

        // Register receiver for messages from Set Ringtone service
        if (setRingtoneReceiver == null) {
            // Receives the outcome of SetRingtoneService, started from setAsRingtone.
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register receiver for messages from Playlist Manager service
        if (playlistManagerReceiver == null) {
            // Action names carry the Audio532626 prefix, so only this screen's playlist manager
            // reaches this receiver.
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects, so the controls first show the idle state and are
        // refreshed again in onServiceConnected.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; expandPlaylist already asks for a save
        // after expanding.
        if (playlistExpandable && ! Audio532626_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the Audio Cache Service
        if (cacheBound) {
            unbindService(cacheServiceConnectionHolder);
            cacheBound = false;
        }

        // Unbind from the Audio Service
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receiver for messages from Audio Service
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister receiver for messages from Set Ringtone service
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister receiver for messages from Playlist Manager service
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views forces setTrackTitle and updateControls to look them up again after
        // the activity returns.
        trackTitleView = null;
        seekBar = null;

        // Remove the app-bar progress indicator that we may have added during expanding/saving the playlist
        hideRefreshItem();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Continue refreshing the playlist depending on its last status
            PlaylistStatus status = Audio532626_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

        // Save the pending set-as request.
        savedInstanceState.putInt("PendingRequestType", pendingRequestType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return appInfo.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(tintColor);
    }

    // Tints the music controls; -1 takes the tint from the toolbar theme
    private void applyToolbarTheme(int tint) {
        // When the toolbar_theme attribute does not resolve (0), toolbarTint keeps its previous
        // value.
        if (tint == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            toolbarTint = tint;
        }
        // accentTint starts equal to toolbarTint and is replaced by the theme's inactive color for
        // that tint when the theme resolves.
        accentTint = toolbarTint;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTint);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarTint);
        }

        // The indicators are repainted last because their color depends on both the mode and the
        // tints just computed.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync() {
        // Both the cache service and a playlist are needed; it is called from the cache connection
        // and from refreshList, so whichever of the two arrives last starts the sync.
        if (cacheService == null || playlist == null) {
            return;
        }
        // Cancelling the previous task keeps a stale sync from repainting the list after a newer
        // one starts.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields from its background thread through this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Shows the current playlist in the adapter, restores the saved scroll position, starts a
     * cache sync and, when the service is already connected, runs any pending autoplay; without a
     * service the connection callback does the autoplay instead.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        startCacheSync();

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532626);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to previous location
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaylistState, 0 if none was
            // stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle autoplay
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasOurPlaylist = playlist.isSameAs(audioService.getPlaylist()); // service's playlist could be different from ours
                // Autoplay only interrupts a stopped service or one paused on another list; if the
                // service is paused on our list nothing plays, yet the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
                    // Play the track we were trying to auto-play
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean serviceHasOurPlaylist = playlist.isSameAs(audioService.getPlaylist()); // service's playlist could be different from ours
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
                    // Play the first track
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void savePlaylistState() {
        // Stores the first fully visible row, the playlist's playback state name and its current
        // index; NO_POSITION is saved as row 0.
        if (layoutManager != null) {
            // Save the first completely visible item of the list
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Save the state of the player.
                        editor.putString("playerState", playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // may be stopped.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share item on the app bar
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its own items; the result is true only when both this method and the
        // base agree.
        result = super.onCreateOptionsMenu(inflater, menu, false) && result;

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // Scrolls only when the service is playing or paused on this playlist; otherwise a
                // toast says there is no current track.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.shuffle_mode_off:
                // After changing the mode, the shuffle items leave handled false, so the base
                // class also receives them.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                // Repeat items are handled only when a playlist exists; setRepeatMode itself would
                // also work without one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return to it
                // when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();

                // For analytics
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                // Stop is sent as a service intent with the service's own stop action rather than
                // a direct call.
                if (audioService != null) {
                    // We issue the stop to the AudioService rather than call its method directly
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text and url when the service is
                // ready; for example a title Song with a url U becomes listening_to(Song), a space
                // and U.
                String slug = "";
                if (audioService != null && audioService.isReady()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track text is not treated as a title.
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        slug = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (slug.length() > 0) {
                            slug += " ";
                        }
                        slug += item1.url;
                    }
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        slug = buildNowPlayingText(item1);
                    }
                }

                // Falls back to listening_to with the app name when nothing else produced text.
                if (slug.length() == 0) {
                    slug = getString(R.string.listening_to, AppInfo.getAppName(this, appCode));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, slug);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Context context = this;

        switch (id) {
            case 2:
                LayoutInflater trackInfoInflater = LayoutInflater.from(context);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read views from
                // it.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK and on cancel keeps the dialog from
                                // reappearing after recreation.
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one; with no task running nothing is
                        // cleared.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is refilled unless the flag is set and the view exists, so a stale
                // dialog keeps its old text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider line and text together when
                    // its value is null or empty, so no empty heading is left.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // The stream status section holds the listener and bitrate lines built in
                    // showTrackInfo.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll to last saved (if any)
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Four paths: a live item with a new url fetches through MetadataTask2; a live
                // item whose url equals lastBadHtml shows at once with empty details; a non-live
                // asset reads an asset file descriptor; anything else reads the file at its url.
                if (gettingTrackInfo != null) {
                    if (gettingTrackInfo.type.isLive()) {
                        if (isNewTrackInfo(gettingTrackInfo.url)) {
                            final AudioItem item = gettingTrackInfo;
                            gettingTrackInfo = item;
                            MetadataTask2 metadataTask2 = new MetadataTask2(new Audio532626MetadataCallback(this, item));
                            metadataTask = metadataTask2;
                            metadataTask2.execute(item.url);
                        }
                        else {
                            showTrackInfo(gettingTrackInfo, TrackInfo2.empty());
                        }
                    }
                    else {
                        final AudioItem item = gettingTrackInfo;
                        gettingTrackInfo = item;
                        final Audio532626TrackInfoCallback callback = new Audio532626TrackInfoCallback(this, item);
                        if (gettingTrackInfo.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                            metadataTask = assetMetadataTask;
                            try {
                                String assetName = gettingTrackInfo.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // An asset path is prefixed with the playlist folder; for example
                                // folder songs and url a.mp3 open songs/a.mp3, while an empty
                                // folder leaves the url alone.
                                if (assetFolder != null && ! "".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                assetMetadataTask.execute(getAssets().openFd(assetName));
                            }
                            catch (final IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio532626ShowTrackInfo(this, item));
                                }
                            }
                        }
                        else {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                            metadataTask = fileMetadataTask;
                            fileMetadataTask.execute(gettingTrackInfo.url);
                        }
                    }
                }
                else {
                    // With no item to fetch, removing the spinner is posted, so it happens after
                    // this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            break;
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml; a null uri counts as not
     * new.
     */
    private boolean isNewTrackInfo(String uri) {
        boolean trackInfoIsNew = false;
        if (uri != null) {
            if (! uri.equals(lastBadHtml)) {
                trackInfoIsNew = true;
            }
        }
        return trackInfoIsNew;
    }

    /**
     * Clears the fetch state at once, then on the handler's thread removes the spinner, fills the
     * dialog fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String statusText = "";
                    // The check compares by reference, so only the shared TrackInfo2.empty()
                    // instance or null counts as no details.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String nl = System.getProperty("line.separator");
                        // A song title is added below the item title after a blank line; for
                        // example Radio and Tune give Radio, two line separators, then Tune; an
                        // empty song title leaves only Radio.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + nl +
                                nl + trackInfo.getSongTitle() : item.title;
                        // Status lines are online or offline, current and unique listeners, peak
                        // listeners, max listeners and bitrate, each joined with the system line
                        // separator.
                        statusText = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        statusText += nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        statusText += nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        statusText += nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        statusText += nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = statusText;
                    // Artist, album and year are emptied so their sections stay hidden for these
                    // items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Cache file preloaded when the cache service connects.
     */
    static final String CACHE_FILE_NAME = "Audio532626_cache.dat";
    /**
     * File used by the playlist manager for load, save, expand and the download-and-play reload.
     */
    static final String PLAYLIST_FILE_NAME = "Audio532626_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and starts at its current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                else if (playlist != null) {
                    // With nothing of ours playing, prev and next only move the highlighted row
                    // and repaint the list.
                    playlist.previous();
                    // Update the adapter only since we're not playing anything
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Update the adapter only since we're not playing anything
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastMsg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMsg);
                } else {
                    String toastMsg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMsg);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String toastMsg = null;
                switch (repeatMode) {
                    case OFF:
                        toastMsg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMsg);
                        break;
                    case ONE_TRACK:
                        toastMsg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMsg);
                        break;
                    case ALL_TRACKS:
                        toastMsg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMsg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // For analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds share text: the title, then any album, artist and year in parentheses. For example,
     * title "Song", album "Best" and year "1999" give "Song (Best, 1999)". Remote items add a
     * space and the uri, an item with no title uses the uri alone, and a non-empty result is
     * wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String mediaText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            mediaText = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // With no album, artist or year, the parentheses are left out, so the result is just
            // the title.
            if (hasAlbum || hasArtist || hasYear) {
                mediaText += " (";

                if (hasAlbum) {
                    mediaText += album;
                    if (hasArtist) {
                        mediaText += ", " + artist;
                    }
                    if (hasYear) {
                        mediaText += ", " + year;
                    }
                }
                else if (hasArtist) {
                    mediaText += artist;
                    if (hasYear) {
                        mediaText += ", " + year;
                    }
                }
                else if (hasYear) {
                    mediaText += year;
                }
                mediaText += ")";
            }
            // A url is appended only when hasUrl is true, separated by a space.
            if (item.hasUrl()) {
                if (mediaText.length() > 0) {
                    mediaText += " ";
                }
                mediaText += item.url;
            }
        }
        else {
            // An item with no title is described by its url alone; with neither, the text stays
            // empty.
            if (item != null && item.url != null && item.url.length() > 0) {
                mediaText = item.url;
            }
        }

        // An empty result returns an empty string so callers can substitute the app name.
        String slug = mediaText.length() > 0 ? getString(R.string.listening_to, mediaText) : "";
        return slug;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // An id of -1 goes straight to the base class.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // Setting a sound needs write-settings access first; without it the user
                        // is sent to the system screen, and onActivityResult resumes with
                        // saveWithPermission.
                        if (canWriteSettings()) {
                            saveWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    // A disabled action breaks out of the switch and reaches the return true
                    // below.
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        Intent intent = null;
                        String slug = "";

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                // An item with no title and no url yields empty text, which
                                // becomes the app-name fallback.
                                String mediaText = buildNowPlayingText(item2);

                                slug = mediaText;
                                if (slug.length() == 0) {
                                    slug = getString(R.string.listening_to, AppInfo.getAppName(this, appCode));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, slug);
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
                case 6: { // track info
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLive();
                            // Only records the item and shows the spinner; onPrepareDialog for id
                            // 3 starts the actual fetch.
                            gettingTrackInfo = item2;
                            // Display the Loading... popup when getting TrackInfo
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case 11: { // download and play when done
                    // Download and play builds a play intent for the row, wraps it in a
                    // PendingIntent and hands it to the cache, which fires it when the file is
                    // downloaded; only cacheable non-live items qualify.
                    Playlist playlist2 = this.playlist;
                    if (playlist2 != null) {
                        final AudioItem item2 = playlist2.getItem(position);
                        if (item2 != null && item2.isCacheable() && ! item2.type.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator; with
                            // flag 0, intents differing only in extras would otherwise match an
                            // earlier PendingIntent and keep its old extras.
                            int autoPlayRequestId = IdGenerator.next();
                            Playlist autoPlayablePlaylist = playlist2;
                            String title = item2.title;
                            Intent autoPlayIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                            if (autoPlayablePlaylist != null) {
                                autoPlayIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", autoPlayablePlaylist.id);
                            }
                            // The manager prefix and the wrapped load intent let the service
                            // reload this playlist from PLAYLIST_FILE_NAME before playing.
                            autoPlayIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532626_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                autoPlayIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio532626_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                            autoPlayIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Play the item once it is downloaded
                            PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestId, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache takes the request directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with the autoplay flag and
                                // the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item2.url, false, true, pendingIntent);
                                } else {
                                    // Send the intent to the AudioCacheService
                                    Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item2.url);
                                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                case 12: { // download
                    Playlist playlist3 = this.playlist;
                    if (playlist3 != null) {
                        final AudioItem item2 = playlist3.getItem(position);
                        // Plain download, with the same cacheable and non-live check and the same
                        // fallback to a DOWNLOAD intent when the cache is not bound.
                        if (item2 != null && item2.isCacheable() && ! item2.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item2.url);
                                return true;
                            }
                            // Send the intent to the AudioCacheService
                            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item2.url);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 13: { // cancel download
                    Playlist playlist4 = this.playlist;
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist4 != null && cacheService != null) {
                        AudioItem item2 = playlist4.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                            return true;
                        }
                    }
                    break;
                }
                case 14:
                case 15: // play
                    // Both play groups start the row through playTrack.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // pause
                    // Pause and stop act only when the row is the current track of our playlist
                    // inside the service.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18: // replay from the start
                    // Replay seeks to 0 when the row is the service's current track of our list;
                    // otherwise it only resets the stored progress in the cache, and the list is
                    // repainted to clear the progress display.
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        boolean serviceHasOurPlaylist = playlist.isSameAs(audioService.getPlaylist()); // service's playlist could be different from ours
                        if (serviceHasOurPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUrl(position), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(position), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            // Update the list to remove the cache progress, if any
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19: { // delete cached file
                    Playlist playlist5 = this.playlist;
                    if (playlist5 != null) {
                        final AudioItem item2 = playlist5.getItem(position);
                        if (item2 != null) {
                            // A bound cache deletes directly; otherwise a DELETE intent reaches
                            // the cache service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.url);
                                return true;
                            }
                            // Send the intent to the AudioCacheService
                            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item2.url);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || ! playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

        // The ringtone entry appears only on devices reported as having a phone.
        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Remote files can be downloaded into the cache (groups 11 and 12), and a download can be
        // cancelled (13) or deleted (19).
        if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
            // The cache state picks the entries: queued or downloading offers cancel, already
            // cached offers delete, and anything else offers download and download-and-play.
            CacheItem.CacheState cacheState = cacheService.getCacheItem(item.url).state;
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheService.isCached(item.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
	}

    /**
     * Moves the local cursor first, then, when the adapter has an item at that index and the
     * service is connected, gives the service our playlist and sends play for that index; with no
     * service only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(index)) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // OK to update this after setting playlist
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
				startService(intent);
                // Look up the title view again on the next update
                trackTitleView = null;

				// The play intent is reused to bind when not yet bound; once bound the controls
				// are refreshed at once.
				if (! serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
        }
    }

    /**
     * Re-finds the seek bar on every call; when the service plays our list it fills the bar,
     * times, title and buttons and starts the progress loop, otherwise it resets everything to the
     * idle no_track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view has not been looked up, there is no
					// status, or the status is the no_track text, so an error message already
					// shown stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String current = "0:00";
                    int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						current = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(current);

					int duration = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					String total = ((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					setTotalTime(total);

                    // Starts the once-a-second progress loop, which stops itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // This is intentionally empty
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // This is intentionally empty
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (!fromUser) {
                            // Only react to changes made by the user
                            return;
                        }

                        if (audioService != null) {
							// Seeking only reaches the service while it still plays our list, but
							// the time label follows the drag either way.
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

				stopBlink();

                // Refresh the list indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the time indicator view to display the specified time.
     *
     * @param timeString The time to show
     */
    private void setCurrentTime(String timeString) {
        // Looked up once and kept; unlike the title view and seek bar, onStop does not clear it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
    }

    private void stopBlink() {
        // Leaves the view visible, since a blink may have stopped it while invisible; nothing
        // happens before the view is known.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String timeString) {
        // Looked up once and kept for later calls.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
    }

    /**
     * Applies the mode to the service and the local playlist, repaints the indicator and stores it
     * under REPEAT_MODE; the menu passes null, so only the repeat button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; the playlist, the service and OFF are consulted in
     * that order only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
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

    /**
     * OFF shows the plain icon in accentTint; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both in toolbarTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(colorPrimary);
                    indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both the local and the service playlist, shuffling each when switching to
     * SHUFFLE, then repaints, stores it under PLAYLIST_MODE and shows the toast if one was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // A service playlist for which hasSameTracks(playlist) holds is not shuffled a second
            // time.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; the fallbacks to the playlist, the service
     * and SEQUENTIAL apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        // SHUFFLE keeps whatever icon is present and only switches to toolbarTint; other modes
        // restore the plain icon in accentTint.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the modes, separate from getPreferences, which holds the
        // list position and player state.
        SharedPreferences prefs = getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    // Whether the cached file with the given name exists on disk
    private boolean cachedFileExists(String fileName) {
        // False when the cache is not bound or the name is null or empty; otherwise the file path
        // comes from the cache service.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache entries with the files on disk in the background and returns whether any
     * entry changed; onPostExecute repaints the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by startCacheSync before execute and read from the background thread.
         */
        Audio532626 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;

            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run and apply to every item.
                boolean canCache = NetworkUtils.isCacheEnabled();
                boolean canAutoDownload = NetworkUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, and the current-track branch below is skipped because
                    // serviceHasOurList is false.
                    boolean serviceHasOurList = playlist.isSameAs(activity.audioService.getPlaylist()); // service's playlist could be different from ours

                    AudioItem currentItem = serviceHasOurList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop or a
                    // newer sync ends the loop early.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        boolean currentTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.isReady(uri)) {
                            CacheItem info = activity.cacheService.getCacheItem(uri);
                            if (info.pinned) {
                                // A pinned entry loses its downloaded mark when caching is off or
                                // its file is gone.
                                if (! (canCache && activity.cachedFileExists(info.fileName))) {
                                    // Turn off the download state on this item
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canCache && activity.cachedFileExists(info.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    // NONE indicates no file on disk
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.CacheState state = info.state;
                            // Queued items are downloaded only when auto-download is on and the
                            // item is cacheable and not live.
                            if (canAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && ! item.type.isLive()) {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! serviceHasOurList || ! currentTrack)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; a stopped service leaves its state as it is.
                        if (serviceHasOurList && currentTrack) {
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setStatus(uri, status);
                            cacheChanged = true;
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; no playback states are touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;

                        if (activity.cacheService.isReady(uri)) {
                            CacheItem info = activity.cacheService.getCacheItem(uri);
                            if (info.pinned) {
                                if (canCache && activity.cachedFileExists(info.fileName)) {
                                    continue;
                                }
                                // Turn off the download state on this item
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (canCache && activity.cachedFileExists(info.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    // NONE indicates no file on disk
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }

            // Boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list
            // alone.
            boolean cacheChanged = ((Boolean) result).booleanValue();

            if (! isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the answer is true.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Records the request, asks for confirmation, and on OK opens the system write-settings screen
     * for this package with request code 50; any other button or a cancel clears the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app only.
                        intent.setData(Uri.parse("package:" + "com.belletix.laguwajibnasionalindonesia"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing telephony service counts as having a phone; otherwise any phone type except
        // NONE does.
        boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing our playlist, so another
         * screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts when the service is not playing our playlist
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and resets the bar to 0 before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
						stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setCurrentTime("0:00");
						break;
                    case Playing:
                        // updateControls reloads duration and position and restarts the progress
                        // loop.
                        updateControls();
                        updatePlayPauseButtons(true);
						stopBlink();
                        break;
                    case Paused:
                        // Paused swaps to the play button and flashes the elapsed time.
                        updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
                        break;
                    case Stopped:
                        // The bar may have been dropped in onStop, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are repainted after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra resets the bar and time to 0.
                    int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a non-placeholder title is cleared
                // instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        // If stopped, clear the message
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
                // Errors replace the title text, which updateControls then keeps until the
                // no_track state returns.
                String errorMessage = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Maps ringtone types 1, 2 and 4 to their display names and throws for any other value;
     * saveWithPermission turns menu action 3 into type 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Requires mounted external storage and a valid non-live item; a ringtone (type 1) also needs
     * a phone, while notification and alarm sounds do not, and the item, its folder and the type
     * go to SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

        AudioItem audioItem = null;
        if (mounted) {
            if (playlist != null) {
                audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhone() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request, and if storage write permission is missing asks for it with the action
     * number as request code, after a rationale dialog when the system suggests one; with
     * permission it runs the action at once and clears the request.
     */
    private void saveWithPermission(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;

        // Check for external storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still equals type here, so
                                // onRequestPermissionsResult receives the action number as its
                                // request code.
                                ActivityCompat.requestPermissions(Audio532626.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        // Permission has already been granted
        switch (type) {
            // Menu action 3 maps to ringtone type 4; actions 1 and 2 keep their numbers.
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        saveWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; dismissing
     * with back runs the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    // Installs a newly loaded or expanded playlist in the audio service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Leaves the service alone when it holds a list that is neither equal to ours nor the same
        // as the new one; otherwise carries the playing position and playback state over before
        // installing the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.prepare();
                if (! oldServicePlaylist.isEqualTo(playlist)) {
                    if (! oldServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentPlayingIndex = oldServicePlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by url; for example a track at index 3 of the old list found at index 5
                    // makes 5 current.
                    if (currentPlayingIndex == -1 || ! AudioItem.areSame(oldServicePlaylist.getItem(currentPlayingIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentPlayingIndex = newPlaylist.indexOf(item);
                            if (currentPlayingIndex == -1) {
                                currentPlayingIndex = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            currentPlayingIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentPlayingIndex)) {
                        newPlaylist.setCurrentIndex(currentPlayingIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced, so the service gets the
                // new list only if it had none or was using ours.
                boolean wasUsingServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio532626_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once through savePlaylist.
                    savePlaylist();

                    if (wasUsingServicePlaylist) {
                        // Put the new playlist into the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();
                    // A track still paused on the new list resumes flashing its elapsed time.
                    if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
						}
					}
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list within the age limit leads to a fresh expansion.
                expandPlaylist();
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasUsingServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio532626_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasUsingServicePlaylist) {
                        // Put the new playlist into the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress is hidden even when the manager produced no playlist.
                hideRefreshItem();
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra names a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

	private void expandPlaylist() {
		// Registers a new expander-built playlist with the manager, then sends EXPAND with the
		// four resource array ids, the file name and a request to save afterwards; the app bar
		// shows progress until EXPANDED or an expansion error arrives.
		Intent intent2 = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532626_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio532626/playlist_973729_495624_532626";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio532626_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent2.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532626_track_files);
		intent2.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532626_track_titles);
		intent2.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532626_track_descriptions);
		intent2.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532626_track_types);
		intent2.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent2.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent2);

		// Show the refresh progress on the app bar
		showRefreshItem();
	}

    private void savePlaylist() {
        // Kick off a background service which will soon send us a playlist update
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.action.SAVE", null, Audio532626.this, Audio532626_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio532626_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	private void loadPlaylist(long maxAgeMillisecs) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED depending on whether a
		// file within maxAgeMillisecs exists.
		Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.action.LOAD", null, this, Audio532626_PlaylistManager.class);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", Audio532626.PLAYLIST_FILE_NAME);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void showToast(String msg) {
		// One toast is reused, so quick taps replace its text instead of queuing several toasts;
		// empty or null messages show nothing.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				Context context = this;
				toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

    private void showRefreshItem() {
        // Without the menu item yet, the request is remembered and onCreateOptionsMenu shows it
        // later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // Clears the pending request whether or not the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it can be restored or compared
        // later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing our own playlist; in every other case the play
		// button shows.
		boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
        }

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    private static String getEventName() {
		// Yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Always the constant Audio.
		return ANALYTICS_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The screen title resource doubles as the analytics title.
		return getString(R.string.Audio532626_activity_title);
	}

	static final String ANALYTICS_TYPE = "Audio";

}
