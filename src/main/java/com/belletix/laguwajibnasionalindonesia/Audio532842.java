/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloads. A
 * playlist comes either straight from resource arrays or from a playlist manager service that
 * loads, expands and saves a JSON file and reports back through local broadcasts read by
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes all of it, so service, cacheService and the receivers only act between those
 * calls. When the service already holds a list that isSameAs the local one, the activity adopts
 * the service's object, and most controls act only when isPlaylistPlaying confirms that match.
 * Context menu actions set tracks as ringtones after two permission steps, fetch track metadata
 * into a managed dialog and manage cached downloads, while CacheSyncTask lines cache states up
 * with files on disk and the current track.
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
import java.net.URL;

/**
 * The activity is its own click listener for the control buttons and its own item click and
 * context menu listener for PlaylistAdapter; refreshList passes this for the adapter's listener
 * arguments, so row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio532842 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    // Checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Background color from the toolbar swatch; it is only stored and painted onto the music
     * controls when onToolbarSwatchReady receives something other than -1.
     */
    private int toolbarColor;

    // Track info dialog ID
    private final int DIALOG_TRACK_INFO = 2;

    // Progress dialog ID shown while the track info is read
    private final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Root view of the track info dialog, set in onCreateDialog and null until that dialog is
     * first created; onPrepareDialog fills it and onSaveInstanceState reads its scroll position
     * from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; written to the bundle only while the
     * dialog is showing, reset to 0 by showTrackInfo, and applied through a posted scrollTo once
     * the dialog is laid out.
     */
    int trackInfoScrollY;
    // Track info
    String trackInfoTitle;
    /**
     * Text for each info dialog section; a section is shown only when its string is non-empty, and
     * all of them go into the saved state so the dialog can be filled again after the activity is
     * recreated.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Item that we are getting metadata about
    AudioItem pendingItem;

    // Metadata task
    MetadataTask infoTask;

    /**
     * URL that isNewHtml compares against: a live item whose URL equals it opens the info dialog
     * with TrackInfo2.empty() instead of starting a query. It is saved and restored under the key
     * "LastBad7Html", and volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate fills it from AppInfo.getLabelResId; the share actions later pass it to
     * AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;

    // Menu
    private MenuItem refreshItem;

    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager; it picks the load path in onCreate and also decides whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears it;
     * onCreate resets it to false on every creation.
     */
    private boolean refreshPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    // RecyclerView
    protected RecyclerView recyclerView;
    /**
     * Shared by savePlaylistPosition (reads the first fully visible row), refreshList (scrolls
     * back to it) and the go-to-current-track menu action.
     */
    protected LinearLayoutManager layoutManager;

    // Playlist
    private Playlist playlist;

    // Cache
    private CacheConnectionState cacheConnectionState;

    // Controls
    private TextView trackTitle;
    /**
     * Nulled in onStop and looked up again by every updateControls call, so the progress loop and
     * the position receiver do nothing while it is null.
     */
    private SeekBar seekBar;
    private TextView timeTotal;
    private TextView timeCurrent;

    // Pending action waiting for a permission
    private int pendingType = -1;
    /**
     * Playlist index waiting for a ringtone/notification/alarm action, paired with pendingType (1,
     * 2 or 3); both are -1 when nothing waits and both go into the saved state because the
     * permission screens can outlast this instance.
     */
    private int pendingPosition = -1;

    /**
     * Kept even when the text view is missing, so it can be saved, restored and compared with the
     * no_track string by updateControls and the service receiver.
     */
    private String statusText;    // text shown in the trackTitle text view
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showMessage, so a quick second message replaces the text of the first
     * rather than queueing behind it.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Full foreground tint for the controls; both defaults are replaced by applyColors from
     * onCreate and again when the toolbar swatch arrives.
     */
    private int normalColor = 0xdfffffff;
    /**
     * Filled by applyColors from ThemeUtils.getInactiveColor, and used for the shuffle and repeat
     * icons when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    /**
     * True from the moment onStart or playTrack asks to bind the player until onStop unbinds; it
     * stops a second bind while the first connection is still pending and makes onStop unbind a
     * binding that never connected.
     */
    private boolean bindingStarted = false;

    /**
     * These flags gate which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareVisible instead controls the share icon in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Keeps the refresh item in the options menu; it is true only for an expandable playlist and
     * survives recreation through the bundle.
     */
    private boolean needRefresh;
    /**
     * Set when startRefreshing runs before the refresh menu item exists, so onCreateOptionsMenu
     * starts the spinner once the item is created.
     */
    private boolean progressWhenReady;

    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;

    // Visibility state of the blinking elapsed time
    private boolean blinkOn = false;

    // Posts work from worker threads to the UI thread
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Index of an audio item to automatically play when the activity is loaded
    private int autoPlayTrack = -1;

    // Service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection the activity takes the service from the binder's reference, refreshes the
        // controls, then reconciles playlists before handling any pending auto-play and updating
        // the mode icons.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            // serviceReference.get() may hand back null, which is why every later use of service
            // in this method is null-checked.
            service = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();
            serviceBound = true;

            // Runs before playlist syncing so the seek bar and buttons reflect the service's
            // current state straight away.
            updateControls();

            // A paused service that holds our list makes the elapsed time blink, the same cue the
            // Paused broadcast gives.
            if (service != null && isPlaylistPlaying() && service.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Keep our playlist and the service's playlist in step
            if (playlist != null && service != null) {
                Playlist serviceList = service.getPlaylist();

                // Three outcomes: the service holds an equivalent list and we adopt its object;
                // the service holds no list or an empty one and gets ours; or it holds a different
                // non-empty list, which is left alone so its playback goes on and
                // isPlaylistPlaying stays false.
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's object means index, shuffle order and playback state
                    // changed by the service show up in our list without copying.
                    if (playlist.isSameAs(serviceList)) {
                        // Same list - use the one that the service has
                        playlist = serviceList;
                        // startIndex 0 and autoStart false keep the hand-over from starting
                        // playback by itself.
                        service.startIndex = 0;
                        service.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no playlist yet
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoStart(false);     // don't start playing automatically since we are just displaying the list
                }

                // An auto-play index from the launching intent is consumed once here, and
                // refreshPending is dropped because a track has now been started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Make sure the repeat/shuffle icons are correct for this playlist
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service field keeps its last value until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    // The bound AudioService
    private AudioService service;
    private boolean serviceBound;

    // The broadcast receiver for AudioService
    private AudioServiceReceiver serviceReceiver;

    // Background music cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The cache service reference comes from the same ServiceBinder pattern as the audio
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();
            cacheBound = true;

            // Set the cache service to this file
            cacheService.setCurrentFile("audio_cache.dat");

            // Preload our cache
            cacheService.preloadFile(CACHE_FILENAME);
            // The sync only runs if the playlist is already loaded; otherwise refreshList starts
            // it when the list arrives, so whichever comes second triggers it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    // The broadcast receiver for SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

    // The Playlist manager
    private PlaylistManagerReceiver playlistReceiver;

    // The Android local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Background music cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Blink timer
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility: blinkOn starts false, so the first tick hides the
            // elapsed time and sets blinkOn, the second shows it again, and so on until stopBlink.
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Progress handler for the seek bar and elapsed time
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int pos;

            // Without a service the runnable returns without rescheduling, which ends the update
            // loop.
            if (service == null)
                return;

            if (seekBar != null) {
                pos = service.getPosition();
                // A position of -1 means the service has none, so the label falls back to "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeCurrent("0:00");
                }

                // if playback is still playing, loop this runnable
                if (service.isPlaying()) {
                    // The runnable reposts itself every 1000 ms while the service plays; it stops
                    // once playback stops or onStop has nulled seekBar.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Only one sync task is kept; startCacheSync cancels the previous one before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask syncTask;

    /**
     * JSON file name handed to the playlist manager for loading, saving and expanding this
     * screen's playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio532842_playlist.json";
    /**
     * Key given to every PlaylistExpander built here, both for the static list and for the expand
     * request.
     */
    private static final String PLAYLIST_PATH = "Audio532842/playlist_973729_495624_532842";

    /**
     * Intent extra naming the track to play when the activity opens; read only on a fresh start.
     */
    private static final String AutoPlayTrackKey = "AutoPlayTrack";

    /**
     * Preloaded by the cache service when it connects.
     */
    private static final String CACHE_FILENAME = "Audio532842_cache.dat";

    /**
     * Every extra this class puts under this key is 0, and the service receiver reads it with
     * default 0.
     */
    private static final String PlayerTypeKey = "com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE";

    // Request code for startActivityForResult
    private static final int CanWriteSettingsRequest = 50;

    /**
     * Context menu group ids: onContextItemSelected switches on the group id while the item id
     * carries the playlist index, so these values must stay distinct from each other.
     */
    private static final int MenuGroupRingtone = 1;
    private static final int MenuGroupNotification = 2;
    private static final int MenuGroupAlarm = 3;
    private static final int MenuGroupShare = 4;
    private static final int MenuGroupTrackInfo = 6;

    /**
     * Cache and playback group ids, handled by the same switch as the ones above.
     */
    private static final int MenuGroupCache = 11;
    private static final int MenuGroupStream = 12;
    private static final int MenuGroupCancelDownload = 13;
    private static final int MenuGroupPlay = 14;
    private static final int MenuGroupCacheAndPlay = 15;
    private static final int MenuGroupPause = 16;
    private static final int MenuGroupStop = 17;
    private static final int MenuGroupSeekToBeginning = 18;
    private static final int MenuGroupDeleteFromCache = 19;

    private static String getEventName() {
        // "Audio".toLowerCase() + "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title used for analytics, taken from the same string resource as the toolbar title.
        return getString(R.string.Audio532842_activity_title);
    }

    // Get the page's activity type for analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // audio_main holds the controls stub, the RecyclerView and the ad container that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    // Is the parent reachable?
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*----------------------------------------------------------------------
    /*	Activity lifecycle, plus menu life cycle
    /*--------------------------------------------------------------------*/
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate wires the controls, sets up the list, restores saved fields, chooses how the
        // playlist is loaded, then loads the banner, records rotation and applies theme colors;
        // the bound service and receivers come later, in onStart.
        super.onCreate(savedInstanceState);

        // Fetched here so onStart can register the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up action bar
        setToolbarTitle(R.string.Audio532842_activity_title);

        // Controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The control bar comes from a ViewStub; when it is missing or fails to inflate, the
        // button lookups below just find nothing and every later use is null-checked.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking a new one.
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Cached so updatePlayPause and applyColors can reuse the same buttons.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Get the playlist UI controls
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once, while it still holds the -1 sentinel.
        if (accentColor == -1) {
            accentColor = AppInfo.getLabelResId(this);
        }

        boolean restored = false;
        // These keys mirror the ones written in onSaveInstanceState; missing keys read as false,
        // null or the given defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item in the bundle means a metadata fetch was under way, which makes the
            // playlist load below use a zero maximum age.
            restored = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Put the status line back at once so the title doesn't flash empty until the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get saved progress indicator states
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Get flag indicating whether playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 defaults mean no pending ringtone/notification/alarm action.
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingPosition = savedInstanceState.getInt("PendingPosition", -1);
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreation after rotation doesn't replay the auto-play
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AutoPlayTrackKey, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is not already loading, this instance starts a load or builds the list
        // itself; otherwise it waits for the manager's broadcast.
        if (!Audio532842_PlaylistManager.isLoading(this)) {
            // The answer is recomputed from the track type and file arrays on each creation that
            // reaches this branch.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532842_track_types, R.array.Audio532842_track_files);

            // 86400000 ms is 24 × 60 × 60 × 1000, one day; the age is 0 instead when the info
            // dialog was showing or a metadata fetch was restored.
            if (playlistExpandable) {
                // Need to refresh the links each time this activity starts
                needRefresh = true;

                // Load the playlist from the JSON file we are maintaining (1-day maximum age)
                startPlaylistLoad(showingTrackInfo || restored ? 0 : 86400000L);
            } else {
                // Load the static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The static list is built from the title, description, file and type arrays with
                // the shared key.
                expander.key = PLAYLIST_PATH;
                Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Audio532842_track_files,
                        R.array.Audio532842_track_titles, R.array.Audio532842_track_descriptions, R.array.Audio532842_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the preferences, so a rebuilt list starts with the shuffle and
                // repeat the user last chose.
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.activityClassName = getClass().getName();

                // Displayed at once; it is handed to the service later, when the connection
                // callback reconciles playlists.
                playlist = withResources.build();
                refreshList();
            }
        } else {
            // During a running load the expandable flags are only recomputed on a fresh start,
            // since a recreated instance already restored them from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio532842_track_types, R.array.Audio532842_track_files);
            }

            // An expansion already in progress shows the refresh spinner, or defers it until the
            // menu exists.
            if (Audio532842_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Make sure volume buttons apply to media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Current rotation of the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyColors to take the tint from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load reloads the banner into the same container.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // We need to save the current playlist position so we can reuse it later
    @Override
    protected void onPause() {
        super.onPause();
        // Saving here lets refreshList scroll back to the same row after the activity returns.
        savePlaylistPosition();

        retaining = false;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react to a restart; a static one is still in memory.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus expanderStatus = Audio532842_PlaylistManager.getStatus(this);
            // An already expanded status triggers a fresh expansion, and the return skips the file
            // load below.
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // A saved status loads from the JSON file with the one-day age limit.
            if (expanderStatus == PlaylistStatus.SAVED) {
                // Load the playlist from its JSON file
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);

        // Only written when a fetch is pending, so onCreate's null read means no fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Was the track info dialog showing?
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is stored only while the dialog is up; otherwise the key is absent
            // and onCreate reads its default 0.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the strings
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Is the refresh progress indicator waiting for the action to be ready?
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        // Keeps the refresh menu item after recreation.
        outState.putBoolean("NeedRefreshAction", needRefresh);

        // Set flag indicating whether playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);

        // Save the pending set-as request.
        outState.putInt("PendingType", pendingType);
        outState.putInt("PendingPosition", pendingPosition);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Create the audio service if needed, so it can run when we aren't bound to it
        if (!serviceBound && !bindingStarted) {
            // Set before bindService so another onStart or playTrack can't bind twice while the
            // connection is pending.
            bindingStarted = true;
            // BIND_AUTO_CREATE creates the audio service if needed; the START action and the
            // player type extra travel with the binding intent.
            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PlayerTypeKey, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns true when the binding was requested, so cacheBound is already set
        // before onServiceConnected runs.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register receiver for audio service actions
        if (serviceReceiver == null) {
            // The service receiver listens for five audio service broadcasts: state, now-playing
            // text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // Register receiver for SetRingtoneService actions
        if (ringtoneReceiver == null) {
            // Ringtone results come back as RINGTONE_SET or ERROR broadcasts.
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register receiver for playlist manager actions
        if (playlistReceiver == null) {
            // The playlist manager reports loaded, not loaded, saved, expanded and error results
            // here.
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Complete the UI update
        updateControls();
    }

    // Stop any asynchronous processes we started
    @Override
    protected void onStop() {
        // onStop undoes onStart in reverse: save the playlist, cancel the sync, unbind both
        // services, unregister the three receivers and drop cached views.
        super.onStop();

        // Only expandable lists are saved, and not while the manager is already saving.
        if (playlistExpandable && !Audio532842_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) makes the task's loop stop at its next isCancelled check.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding while onStart's cacheBound flag is set matches every bind attempt.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unbind the service
        if (serviceBound || bindingStarted) {
            // Unbinds both a connected service and a binding that was requested but never
            // connected, since bindingStarted stays true in that case.
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        // Remove custom broadcast receiver for the audio service
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // Remove custom broadcast receiver for the SetRingtoneService
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Remove custom broadcast receiver for the PlaylistManager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next updateControls look them up again, and a null
        // trackTitle also makes it reload the title from the service.
        trackTitle = null;
        seekBar = null;
        // Collapses the spinner and clears the deferred-spinner flag.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled so it can't open a dialog on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        service = null;

        // Stopping the timer stops the blinking runnable.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when the write-settings screen is opened from
        // setWriteSettingsPending.
        if (requestCode == CanWriteSettingsRequest) {
            if (canWriteSettings()) {
                // After write-settings access is granted, the saved request continues to the
                // storage permission step.
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                // Denied access drops the pending request.
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types that setSoundWithPermission passes as
        // request codes, so each case maps back to a RingtoneManager type.
        switch (requestCode) {
            case 1:     // ringtone
                // An empty result array counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:     // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:     // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones handled by the superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background color, so the controls keep their current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A foreground of -1 makes applyColors fall back to the theme color.
        applyColors(foregroundColor);
    }

    /*----------------------------------------------------------------------
    /*	Custom methods
    /*--------------------------------------------------------------------*/
    // Start the playlist load
    private void startPlaylistLoad(long cacheExpireMilliseconds) {
        // The LOAD action and the manager class come with the file name and maximum age; the
        // result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.action.LOAD", null, this,
                Audio532842_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // 0 or 86400000 (one day) depending on the caller.
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpireMilliseconds);

        // Get the PlaylistManager service started
        startService(intent);
    }

    // Save the playlist to its JSON file
    private void savePlaylist() {
        // The playlist goes to the manager through its static setLoadedPlaylist before the SAVE
        // intent is sent, not inside the intent.
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.action.SAVE", null, this,
                Audio532842_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio532842_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes, separate from the
        // activity's own getPreferences file used for the list position.
        return getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Result follows preference, then local playlist, then service, then OFF.
        Playlist.RepeatMode repeatMode = null;
        String prefName = "REPEAT_MODE";
        SharedPreferences configPrefs = getPrefs();
        if (configPrefs != null) {
            // Enum.valueOf throws on a name it doesn't know instead of returning null, so the
            // fallback chain below only runs when the preferences object is null.
            repeatMode = Playlist.RepeatMode.valueOf(configPrefs.getString(prefName, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preference, then local playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        String prefName = "PLAYLIST_MODE";
        SharedPreferences configPrefs = getPrefs();
        if (configPrefs != null) {
            // Enum.valueOf throws on an unknown stored name rather than returning null.
            shuffleMode = Playlist.ShuffleMode.valueOf(configPrefs.getString(prefName, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL (shuffle off) gets the shuffle icon with activeColor, the shade from
     * getInactiveColor; SHUFFLE keeps the current drawable and gets the full normalColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in
     * normalColor, and ALL_TRACKS the plain repeat icon, which ends up with normalColor after the
     * last setColorFilter call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Make sure the repeat/shuffle icons match the current modes
    private void updateModeIcons() {
        // Both icons are driven by the stored modes, so they match the preferences even before a
        // playlist exists.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The mode goes to the local list, then to the service's list, then to the icon and finally to
     * the preferences, so all four agree.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMessage) {
        // Set in the current playlist object first
        if (playlist != null) {
            // The local list takes the new mode and, for SHUFFLE, calls shuffle() on itself.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set in the service playlist, then shuffle it unless it has the same
        // tracks as the local playlist, which was just shuffled.
        Playlist servicePlaylist = (service != null) ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the icon
        updateShuffleIcon(mode);

        // Save in a preference
        String prefName = "PLAYLIST_MODE";
        SharedPreferences configPrefs = getPrefs();
        if (configPrefs != null) {
            SharedPreferences.Editor editor = configPrefs.edit();
            if (editor != null) {
                editor.putString(prefName, mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this returns.
                editor.commit();
            }
        }

        // Show a toast message, or not
        if (toastMessage != null && toastMessage.length() > 0) {
            showMessage(toastMessage);
        }
    }

    /**
     * Service first, then the local list, icon and preference, in the same order as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastMessage) {
        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save in a preference
        String prefName = "REPEAT_MODE";
        SharedPreferences configPrefs = getPrefs();
        if (configPrefs != null) {
            SharedPreferences.Editor editor = configPrefs.edit();
            if (editor != null) {
                editor.putString(prefName, mode.name());
                // Synchronous write, so the next getRepeatMode call sees the new mode.
                editor.commit();
            }
        }

        // Show a toast message, or not
        if (toastMessage != null && toastMessage.length() > 0) {
            showMessage(toastMessage);
        }
    }

    // Does the cached copy of this file exist?
    private boolean cachedFileExists(String filename) {
        // False when the cache service is unbound or the name is null or empty; otherwise it
        // checks the file at the path the cache service maps the name to.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so true is returned; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Checks that the service holds an equivalent list, not that audio is actually playing; it is
     * false whenever service or playlist is null, so callers that pass this check may use both.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;

        if (service != null && playlist != null) {
            result = playlist.isSameAs(service.getPlaylist());
        }

        return result;
    }

    /**
     * Defaults to true, so a missing TelephonyManager still counts as a phone; only
     * PHONE_TYPE_NONE gives false.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showMessage(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) appears when no row is fully visible, and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            // Save list position to preferences
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Playback state name and current index are stored alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Play an item
    private void playTrack(int position) {
        // Redisplay to force highlighting of the selected item
        if (playlist != null) {
            // The current index is set first so the adapter highlights the chosen row.
            playlist.setCurrentIndex(position);
        }

        // Look up the item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // With no adapter, no item at that position or no service, nothing is played.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && service != null) {
            // Save the playlist into the service so it can be used by the service
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoStart(false);

            // The play action with TRACK_INDEX tells the service which track to start or restart.
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);

            // Start/restart playing the requested track
            startService(intent);

            // Nulling the cached title view makes updateControls reload the title from the
            // service.
            trackTitle = null;

            // Bind to the service if necessary
            if (!serviceBound) {
                // When not yet bound, the play intent doubles as the binding intent and the
                // connection callback refreshes the controls.
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Complete the UI update
                updateControls();
            }
        }
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync() {
        // Both the cache service and a playlist are needed; otherwise nothing starts.
        if (cacheService == null || playlist == null)
            return;
        if (syncTask != null)
            syncTask.cancel(true);
        // A new task each time, because an AsyncTask can only be executed once.
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    // Show the playlist in the list and restore the scroll position
    private void refreshList() {
        // Without the RecyclerView nothing is shown.
        if (recyclerView == null)
            return;
        startCacheSync();

        // The adapter is created once, with this activity as its listeners and this screen's row
        // layout; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532842));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get saved scroll position (if any) and restore it now
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            // Row index saved by savePlaylistPosition, 0 when none was saved.
            int firstPosition = p.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }

        // With both a list and a service, an auto-play index plays when the service is stopped, or
        // paused on a different list; paused on this list leaves it paused. Either way the index
        // is consumed.
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                final boolean playing = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without an auto-play index, only a pending refresh starts track 0, and the early
                // return leaves refreshPending as it was.
                if (!refreshPending) {
                    return;
                }
                final boolean playing = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playing)) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Saves the request, then either runs it at once when storage write is granted, or asks for
     * the permission, with a rationale dialog first when the system suggests one.
     */
    private void setSoundWithPermission(int method, int position) {
        // Save the params
        pendingType = method;
        pendingPosition = position;

        // Check for permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog asks first; its OK button then requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used as the request code, so
                                // onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Audio532842.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            default:
                            // Any button other than OK falls through to the negative case and
                            // drops the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);
            } else {
                // The method number doubles as the request code, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        method);
            }
        } else {
            // Permission already granted: 1 ringtone, 2 notification, 3 alarm; any other number
            // does nothing.
            switch (method) {
                case 1:     // ringtone
                    setSoundForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:     // notification
                    setSoundForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:     // alarm
                    setSoundForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared because the request was handled straight away.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    // Set the item as ringtone, notification or alarm sound
    private void setSoundForItem(int position, int type) {
        // Check if the external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Runs only with mounted external storage, a playlist and a valid index; each failed
            // check shows its own toast.
            if (playlist != null) {
                // Get the selected item
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    // Live audio streams cannot be set as ringtones
                    if (item.type.isLive()) {
                        // Live streams can't be set as a sound; the toast names the sound type.
                        Toast
                                .makeText(
                                        this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Some devices have no telephony, so ringtones can't be set there
                    if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are refused on devices without telephony; notification and
                        // alarm sounds still go ahead.
                        Toast
                                .makeText(
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService does the work with the item, the playlist folder and the
                    // RingtoneManager type, and reports back through broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast
                            .makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                    .makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for the error toasts.
     */
    private String getSoundTypeName(int type) {
        String s;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three sound types are valid; anything else throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return s;
    }

    // Create the dialog if necessary
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: DIALOG_TRACK_INFO (2) is the metadata display and DIALOG_GET_TRACK_INFO
        // (3) the progress dialog shown while metadata is fetched; other ids go to the superclass.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it each time it
                // is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                              int whichButton) {
                                        // OK and cancel both clear the flag, so the dialog isn't
                                        // filled again after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // An indeterminate spinner stays up until showTrackInfo or the error runnable
                // removes it.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the task and drops the pending item;
                        // removeDialog discards the managed dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog this fills each section from the trackInfo fields; for the progress
        // dialog it starts the metadata fetch that fits the pending item.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set the title
                    TextView track = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (track != null) {
                        // An empty or null title shows the track_has_no_title string.
                        track.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Set the artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text for the artist appear only when the string is
                    // non-empty; the album, year, shoutcast and description sections follow the
                    // same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    // Set the album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    // Album section, shown or hidden like the artist one.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    // Set the year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    // Year section, shown or hidden the same way.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    // Set the shoutcast data
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Holds the stream statistics built by showTrackInfo; empty when there were
                    // none.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    // Set the description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Description section; only this one also restores the scroll position.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Make sure the scroll is where we want it
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll lets it run after the dialog lays out, when
                                // the ScrollView knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Get metadata for the pending item
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The pending item set by the context menu decides which kind of fetch starts.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams with a URL other than lastBadHtml are queried with
                // MetadataTask2. A null URL, or one equal to lastBadHtml, opens the info
                // dialog with TrackInfo2.empty() and no query.
                if (item.type.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        // The callback gets the activity and item, so a result can be shown for
                        // this item.
                        infoTask = new MetadataTask2(new Audio532842MetadataCallback(this, item));
                        infoTask.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    final Audio532842TrackInfoCallback helper = new Audio532842TrackInfoCallback(this, item);

                    // Bundled assets are read through a file descriptor, with the playlist folder
                    // added in front when there is one.
                    if (item.isAsset()) {
                        infoTask = new AssetMetadataTask(helper);
                        boolean didit = false;
                        try {
                            String filename = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example folder "music" and url "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder uses the url alone.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException for an asset that is missing or can't be
                            // opened as a descriptor.
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            infoTask.execute(fd);
                            didit = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // didit stays false only when openFd threw. The failure path clears the
                        // task and pending item and shows the item's own title and description
                        // (Audio532842ShowTrackInfo).
                        if (!didit) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio532842ShowTrackInfo(this, item));
                            }
                        }
                    } else {
                        // Other items are read by FileMetadataTask from their URL.
                        infoTask = new FileMetadataTask(helper);
                        infoTask.execute(item.url);
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed and a toast shown. The removal
                // is posted so it happens after onPrepareDialog returns.
                if (handler != null) {
                    // The error runnable takes this activity, posted so it runs after
                    // onPrepareDialog returns.
                    handler.post(new Audio532842TrackInfoError(this));
                }
            }
        }
    }

    // Is this URL different from the last one that failed?
    private boolean isNewHtml(String url) {
        // False for a null URL or for the last failed one.
        return (url != null && !url.equals(lastBadHtml));
    }

    // Show the track info dialog
    void showTrackInfo(final AudioItem item, final TrackInfo2 ti) {
        // Clearing these first stops onSaveInstanceState from recording a finished fetch as
        // pending.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner is removed on the UI thread before the info dialog opens.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Track info
                    String info;
                    // ti is compared by reference with TrackInfo2.empty(); null or that instance
                    // gives only the item title and no statistics.
                    if (ti != null && ti != TrackInfo2.empty()) {
                        // Set title
                        String sep = System.getProperty("line.separator");
                        // With title "Song A" and stream title "Live Mix", the dialog title reads
                        // "Song A", a blank line, then "Live Mix"; an empty stream title leaves
                        // just "Song A".
                        trackInfoTitle = ti.getSongTitle().length() > 0
                                ? item.title + sep + sep + ti.getSongTitle() : item.title;

                        StringBuilder sb = new StringBuilder();
                        // Five lines joined with the system line separator: online status, current
                        // and unique listeners, peak, maximum and bitrate.
                        sb.append(getString(ti.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep);
                        sb.append(getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners)).append(sep);
                        sb.append(getString(R.string.metadata_peak_listeners, ti.peakListeners)).append(sep);
                        sb.append(getString(R.string.metadata_max_listeners, ti.maxListeners)).append(sep);
                        sb.append(getString(R.string.metadata_bitrate, ti.bitrate));
                        info = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }

                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections.
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showDialog calls onPrepareDialog, which fills the dialog from the fields set
                    // here.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    // Create the action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the inflator and inflate the menu
        MenuInflater menuInflater = getMenuInflater();
        // Share and refresh are removed from the inflated menu when they don't apply.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide the share icon
        if (shareVisible) {
            // The share item is forced into the toolbar with its share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get the refresh menu item so we can remove it if the playlist is static
        if (needRefresh) {
            // Kept so startRefreshing and stopRefreshing can expand and collapse its action view.
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed starts now.
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload gets the inflater and the menu after these changes.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle submenu entry that matches the stored mode.
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks "off"; any other mode checks "on".
                item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Update the repeat menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode not listed below, checks the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Items that leave handled false go to the superclass, and false comes back only if the
        // superclass doesn't handle them either.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat changes need a loaded playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:
                // Refresh saves the scroll position, then asks the manager to expand the playlist
                // again with the spinner showing.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                String message = "";
                // With a ready service the message is "listening to" plus the now-playing text,
                // unless that text is no_track, followed by a space and the current item's URL;
                // for example text T and URL U give the listening_to string with T, then " U".
                if (service != null && service.isReady()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = service.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a ready service, the local current item is used through
                    // getNowPlayingText.
                    message = getNowPlayingText(playlist.getCurrentItem());
                }

                // Make sure we have a message
                if (message.length() == 0) {
                    // An empty message falls back to "listening to" with the app name.
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                // Send the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Plain text ACTION_SEND lets any app that takes text receive it.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.stop:
                // The stop intent goes to the service even when it holds another list.
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // isPlaylistPlaying guarantees a non-null service and playlist, so isStopped and
                // getCurrentIndex are reached only when both exist.
                if (isPlaylistPlaying() && !service.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        // Was it handled?
        if (!handled) {
            // Try the parent's options menu
            if (!super.onOptionsItemSelected(item)) {
                // false only when neither this method nor the superclass handled the item.
                return false;
            }
        }

        return true;
    }

    /*----------------------------------------------------------------------
    /*	Overrides of common Android methods
    /*--------------------------------------------------------------------*/
    @Override
    public void onClick(View v) {
        // Play, pause and stop talk to the service; prev and next move either the service or only
        // the local cursor, depending on whose list is playing; shuffle and repeat step through
        // modes.
        if (v != null) {
            final int id = v.getId();

            // Play hands our list to the service and starts at the local current index, or 0
            // without a list.
            if (id == R.id.play) {
                if (service != null) {
                    // Update the service's playlist
                    service.setPlaylist(playlist);
                    service.startIndex = 0;

                    Intent i = new Intent(service.getPlayAction(), null, this, service.getClass());
                    i.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra(PlayerTypeKey, 0);
                    startService(i);

                    getEventName();

                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause is sent whatever list the service holds.
                if (service != null) {
                    Intent i = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves back itself; otherwise only the local
                // cursor moves and the list is redrawn to show the new highlight.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(service.getPrevAction(), null, this, service.getClass());
                    startService(intent);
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
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The local advance is tagged MANUAL.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button flips between SEQUENTIAL and SHUFFLE and shows a toast saying
                // which.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // A playlist item was clicked
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * PLAYLIST CONTEXT MENU
     **/
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added without a playlist or for an invalid index.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // If we have an item, show "track info" option and title; otherwise, show generic title
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Every entry uses the playlist position as its item id, which
                // onContextItemSelected reads back as the index; the group id picks the action.
                menu.add(MenuGroupTrackInfo, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(MenuGroupRingtone, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MenuGroupNotification, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MenuGroupAlarm, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MenuGroupShare, position, 0, R.string.audio_context_menu_share);
            }
            // Remote files can be downloaded into the cache, a download cancelled or deleted.
            if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
                // Cache entries appear only for cacheable, non-live items while the cache service
                // is bound.
                CacheItem.CacheState cacheState = cacheService.getCacheItem(item.url).state;
                // A queued or downloading item offers cancel; a cached one offers delete;
                // otherwise both download entries are offered.
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MenuGroupCancelDownload, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(item.url)) {
                    menu.add(MenuGroupDeleteFromCache, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(MenuGroupCache, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MenuGroupStream, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    // Context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index that onCreateItemContextMenu stored.
        int which = item.getItemId();
        if (which != -1) {
            switch (item.getGroupId()) {
                case MenuGroupRingtone:
                    if (ringtoneEnabled) {
                        // Sound actions first need write-settings access; without it the request
                        // is parked and the system settings screen is offered, and
                        // onActivityResult continues it.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, which);
                        } else {
                            setWriteSettingsPending(1, which);
                        }
                    }
                    break;

                case MenuGroupNotification:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, which);
                        } else {
                            setWriteSettingsPending(2, which);
                        }
                    }
                    break;

                case MenuGroupAlarm:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, which);
                        } else {
                            setWriteSettingsPending(3, which);
                        }
                    }
                    break;

                // Shares the chosen item, or the app name when the item gives no text.
                case MenuGroupShare:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(which);
                            if (audioItem != null) {
                                // getNowPlayingText already wraps the text in listening_to, or
                                // returns "" when there is nothing to say.
                                String message = getNowPlayingText(audioItem);

                                // Make sure we have a message
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                // Create the intent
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
                        }
                    }
                    break;

                case MenuGroupTrackInfo:
                    // Sets the pending item and shows the progress dialog; onPrepareDialog then
                    // starts the fetch.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(which);
                        if (item2 != null) {
                            item2.type.isLive();
                            pendingItem = item2;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                /*-----------------------------------------------------------------
                 * CACHE/STREAM
                 *---------------------------------------------------------------*/
                case MenuGroupCache:
                    // Downloads a cacheable, non-live item into the cache and plays it when the
                    // download finishes.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // A fresh request code per PendingIntent keeps Android from merging it
                            // with an earlier one that has the same intent.
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;

                            // Create intent to play the item after it downloads
                            String title = audioItem.title;
                            // The play intent carries the index, player type, playlist id, manager
                            // prefix and title, so the service can find the track after the
                            // download.
                            Intent playIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", which);
                            playIntent.putExtra(PlayerTypeKey, 0);
                            if (list != null) {
                                playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532842_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
                            }

                            // Intent that loads the playlist when the track finishes downloading
                            Intent loadPlaylistIntent = Audio532842_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // A second PendingIntent, with its own request code, lets the receiver
                            // reload the playlist from PLAYLIST_FILENAME before playing.
                            playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            // Create a pending intent for playback
                            PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // With no PendingIntent, an error toast shows instead of a download.
                            if (playbackIntent != null) {
                                // Start the download
                                if (cacheService != null) {
                                    // A bound cache service takes the download directly.
                                    cacheService.download(audioItem.url, false, true, playbackIntent);
                                } else {
                                    // Unbound, the DOWNLOAD action with URL, autoplay flag and
                                    // playback intent goes to AudioCacheService as a started
                                    // service.
                                    Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", playbackIntent);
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

                case MenuGroupStream:
                    // Downloads without playing afterwards, only for cacheable, non-live items.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                // Direct call when bound; otherwise the DOWNLOAD intent with
                                // AUTOPLAY false.
                                cacheService.downloadFile(audioItem.url);
                            } else {
                                Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case MenuGroupCancelDownload:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case MenuGroupDeleteFromCache:
                    // Deletes the cached file directly when bound, or through the DELETE action
                    // otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                /*-----------------------------------------------------------------
                 * Standard actions:
                 * 1. PLAY/RESUME
                 * 2. CACHE AND PLAY
                 * 3. PAUSE
                 * 4. STOP
                 * 5. SEEK TO BEGINNING
                 *---------------------------------------------------------------*/
                case MenuGroupPlay:
                case MenuGroupCacheAndPlay: {
                    // Both groups simply play the track at that index.
                    playTrack(which);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MenuGroupPause: {
                    // Pause and stop act only when the service holds this list and the index is
                    // valid.
                    if (service != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(service.getPlaylist());
                        if (isSamePlaylist && playlist.isValidIndex(which)) {
                            service.startIndex = 0;
                            service.setAutoStart(false);

                            Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case MenuGroupStop: {
                    if (service != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(service.getPlaylist());
                        if (isSamePlaylist && playlist.isValidIndex(which)) {
                            service.startIndex = 0;
                            service.setAutoStart(false);

                            Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case MenuGroupSeekToBeginning: {
                    // Seeking to the start works on the service only when it holds this list;
                    // either way the cache progress for that URL goes back to 0 and the list is
                    // redrawn.
                    if (service != null && playlist != null) {
                        boolean updated = false;
                        boolean isSamePlaylist = playlist.isSameAs(service.getPlaylist());
                        if (isSamePlaylist && playlist.isValidIndex(which)) {
                            service.startIndex = 0;
                            service.setAutoStart(false);
                            service.seekTo(0);

                            // Update the cache state
                            if (cacheService != null) {
                                // Cache progress for that URL is reset to match the seek.
                                cacheService.setProgress2(playlist.getUrl(which), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            // Update the cache state
                            cacheService.setProgress2(playlist.getUrl(which), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Unrecognized item
                default:
                    // Unknown groups go to the superclass.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // An item id of -1 carries no playlist index, so the superclass handles it.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the title, any of year, album and artist in parentheses, and the URL, then wraps the
     * result in listening_to; nothing usable gives "".
     */
    private String getNowPlayingText(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumArtist = item.year;
                String album = item.album;
                String artist = item.artist;

                // Each flag is true for a non-empty string: the first for item.year, the second
                // for item.album, the third for item.artist.
                boolean hasAlbum = albumArtist != null && albumArtist.length() > 0;
                boolean hasArtist = album != null && album.length() > 0;
                boolean hasArtists = artist != null && artist.length() > 0;

                // If we have any of them, list them in parentheses after the title
                if (hasAlbum || hasArtist || hasArtists) {
                    // Example: title "T", year "Y", empty album and artist "A" give "T (Y, A)";
                    // with only an album it is "T (album)".
                    String text = title + " (";
                    if (hasAlbum) {
                        text += albumArtist;

                        if (hasArtist) {
                            text += ", " + album;
                        }

                        if (hasArtists) {
                            text += ", " + artist;
                        }
                    } else if (hasArtist) {
                        text += album;

                        if (hasArtists) {
                            text += ", " + artist;
                        }
                    } else if (hasArtists) {
                        text += artist;
                    }
                    title = text + ")";
                }

                // A URL is appended after a space, as in "T (Y, A) U".
                if (item.hasUrl()) {
                    message = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    message = title;
                }
            } else if (item.url != null && item.url.length() > 0) {
                // Without a title, the URL alone is the message.
                message = item.url;
            }
        }

        // Wrapped in listening_to unless message is empty.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Hands the manager a seed list with this screen's key and modes, plus the resource array ids,
     * and asks it to expand and then save; the spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio532842_PlaylistManager.class);

        // The seed list carries the key, expand mode and modes, but no resource arrays; those
        // travel as ids in the intent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio532842_PlaylistManager.setLoadedPlaylist(expander.build());

        // The four resource array ids for files, titles, descriptions and track types.
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532842_track_files);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532842_track_titles);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532842_track_descriptions);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532842_track_types);

        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list to PLAYLIST_FILENAME itself, which is why the
        // PLAYLIST_EXPANDED handler doesn't call savePlaylist.
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Get the PlaylistManager service started
        startService(intent);

        // Show the progress spinner while expanding
        startRefreshing();
    }

    // Show the refresh progress, or remember to show it once the menu item exists
    private void startRefreshing() {
        // Expanding the refresh item's action view shows its progress; without the item, the
        // request waits in progressWhenReady.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        // Collapses the spinner if it exists and always drops any deferred request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and switches on the button id; the cancel listener
        // covers back or an outside touch.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Parks the sound request and asks whether to open the system write-settings screen.
     */
    private void setWriteSettingsPending(int type, int position) {
        // Save the request parameters and show a dialog
        pendingType = type;
        pendingPosition = position;
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings screen for this package; the answer comes back
                        // in onActivityResult with request 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                        startActivityForResult(intent, CanWriteSettingsRequest);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        // A cancel or any other button drops the request.
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    // Update the play/pause buttons
    private void updatePlayPause(boolean playing) {
        // Pause shows only when the service plays and holds this list; otherwise play shows, for
        // example while the service plays another list.
        boolean isPlaylistPlaying = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Update the controls state
    private void updateControls() {
        // Looked up afresh on every call, since onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Check that we have a service and our playlist is current
            if (service != null && isPlaylistPlaying()) {
                // Enabled only when the service holds this list.
                seekBar.setEnabled(true);
                if (service.isReady()) {
                    // Duration and position both come from the service, so the bar maps straight
                    // onto them.
                    seekBar.setMax(service.getDuration());

                    // The title is reloaded from the service when the cached view was dropped, no
                    // status was stored, or the status is still no_track.
                    if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    // A position of -1 shows "0:00" with the bar at 0.
                    int pos = service.getPosition();
                    String s;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        s = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setTimeCurrent(s);

                    s = "0:00";
                    // A duration of -1 keeps the total at "0:00".
                    pos = service.getDuration();
                    if (pos != -1) {
                        s = TimeFormatter.format(pos);
                    }
                    setTimeTotal(s);

                    // Starts the one-second progress loop while playing.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // A service that isn't ready shows an empty bar but stays enabled.
                    seekBar.setProgress(0);
                }

                // Update the service when the user changes the position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service holds this list;
                        // the elapsed label follows the thumb either way.
                        if (fromUser && service != null) {
                            if (isPlaylistPlaying()) {
                                service.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });

                // Update the play/pause button state
                updatePlayPause(service.isPlaying());
            } else {
                // Not the current playlist, so disable the seek bar.
                seekBar.setEnabled(false);
                // Another list, or no service: the bar is disabled and reset, the play button
                // shows, times read "0:00", the title says no_track and blinking stops.
                seekBar.setProgress(0);
                updatePlayPause(false);

                // Reset the current and total time
                setTimeCurrent("0:00");
                setTimeTotal("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // Redisplay everything so that highlighting is correct
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawn so no row stays highlighted as current.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetSeekBar() {
        // Looks the bar up only when no cached one exists, then rewinds it and the elapsed time.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void applyColors(int color) {
        // -1 takes normalColor from the toolbar theme's primary color, or keeps the old value when
        // the theme attribute is missing; any other value is used as given.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            normalColor = color;
        }

        // activeColor starts equal to normalColor and is replaced by the inactive shade only when
        // a toolbar theme resolves.
        activeColor = normalColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Shuffle and repeat get activeColor here, then updateModeIcons tints them again by
            // mode.
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(normalColor);
        }

        updateModeIcons();
    }

    private void setTimeCurrent(String text) {
        // The view is looked up once and cached.
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(text);
    }

    private void setTimeTotal(String text) {
        if (timeTotal == null)
            timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(text);
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view is touched, so it is kept even with no view.
        statusText = text;
        if (trackTitle == null)
            trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setText(text);
    }

    private void startBlink() {
        // The timer drives the blink runnable that toggles the elapsed time.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Only stops when timeCurrent exists, then forces it visible so it doesn't stay hidden
        // after a half-finished blink.
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    // Hand a freshly loaded playlist to the service, keeping the current track where possible
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        // Gives a newly loaded list to the service and, when the service was playing an equivalent
        // list, carries its current track and playback state over.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers set playlist to newPlaylist before calling, so this compares the
                // service's list with the new one by isEqualTo; an equal list skips finding the
                // index.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service list that isn't the same as the new one keeps playing its own, and
                    // nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist, by item or else by URL
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service index counts only when it points at the service's current item;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // URL. For example, an item found at 6 becomes index 6, and one not found
                    // leaves -1.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), service.getCurrentItem())) {
                        currentIndex = -1;
                        final AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                    }

                    // An invalid index, such as -1, leaves the new list's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Keep the service's playback state for this playlist
                newPlaylist.playbackState = service.getState();
            }

            // When the service had no list, this is the only step: it just gets the new list.
            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receive messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded lists replace the local one and keep the stored modes; a missing
            // file starts an expansion instead.
            final String action = intent.getAction();

            if ("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true when the service has no list or
                // holds one equivalent to the old local list.
                final boolean playing = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

                // Keep the current repeat and shuffle modes for the loaded playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before replacing the list, so they come from the preferences or the old
                // list, not from the loaded file.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded results
                Playlist loaded = Audio532842_PlaylistManager.getLoadedPlaylist();
                // The loaded list comes through the manager's static getLoadedPlaylist, not
                // through the broadcast.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the list to the service, shows it, fixes the icons and saves it back
                    // through the manager.
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();

                    // When the service was following the old list, it is given the new one again
                    // with startIndex 0.
                    if (playing) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }

                    updateControls();

                    // A paused service on this list blinks the elapsed time again.
                    if (service != null && isPlaylistPlaying() && service.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list yet, so it is built by expansion.
                expandPlaylist();
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without saving, since the expand request asked
                // the manager to save, then the spinner stops.
                final boolean playing = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

                // Keep the current repeat and shuffle modes for the expanded playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded results
                Playlist loaded = Audio532842_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (playing) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                stopRefreshing();
            } else if (!"com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
                // action, stopping the spinner.
                final String status = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receive messages from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this list, so another screen's
            // playback leaves these controls alone.
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra(PlayerTypeKey, 0);
                // The state extra is parsed as an AudioService.PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a rewound bar.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    // Stopped rewinds the bar, shows play, stops blinking and clears the title
                    // unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPause(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes all controls, which also restarts the progress loop.
                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;

                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                        updatePlayPause(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so highlighting follows the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0.
                    int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track; non-empty text is cleared instead when the
                // service is stopped and the title isn't no_track.
                if (text != null && text.length() != 0) {
                    if (service != null && service.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            if (!"com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
                // Error text replaces the title when present.
                String message = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Task that runs in the background and brings the cache state in line
    // with the playlist and the service
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist,
         * cacheService and service through it.
         */
        Audio532842 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist is read once so the loop works on one list.
            Playlist list = activity.playlist;
            boolean result = false;

            if (list != null && activity.cacheService != null) {
                // Read once per run, so a run uses one setting throughout.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean isAutoDownload = NetworkUtils.isAutoDownloadEnabled();

                if (activity.service != null) {
                    boolean isSamePlaylist = list.isSameAs(activity.service.getPlaylist());
                    // With another list the empty item stands in; it only matters combined with
                    // isSamePlaylist, so no item is treated as current then.
                    AudioItem currentItem = isSamePlaylist ? activity.service.getCurrentItem() : AudioItem.empty();

                    int size = list.size();
                    // cancel(true) from startCacheSync or onStop ends the loop at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = list.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Only items the cache service has an entry ready for are checked
                            // against disk.
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned item is marked not downloaded when caching is off or
                                // its file is gone.
                                if (cacheItem.pinned) {
                                    // Forget persistent items whose file is gone
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If it's downloaded, make sure it exists
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A downloaded, unpinned item is confirmed when caching is
                                        // on and the file exists, and reset to NONE otherwise;
                                        // either way the run counts as having changed something.
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued cacheable non-live item starts
                                // downloading.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.cacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current track of this list is stale and becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and keeps its state otherwise.
                            if (isSamePlaylist && isCurrentItem) {
                                CacheItem.CacheState status;
                                if (activity.service.isPlaying()) {
                                    status = activity.service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.service.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: pinned items whose file is gone,
                    // or whose caching is off, lose their downloaded mark, and downloaded items
                    // are confirmed or reset to NONE.
                    int size = list.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = list.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            // True when any cache entry was touched, which tells onPostExecute to redraw.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object results) {
            // Runs on the UI thread; a cancelled task or one with nothing changed skips the
            // redraw.
            Boolean didWork = (Boolean) results;

            // If something changed, redisplay the list
            if (!isCancelled() && didWork && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
