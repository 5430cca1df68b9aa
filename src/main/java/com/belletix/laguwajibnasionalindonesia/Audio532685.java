package com.belletix.laguwajibnasionalindonesia;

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

public class Audio532685 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The playlist shown in the list. It is replaced when the playlist manager broadcasts a loaded
     * or expanded playlist, and by the service's own instance when the service already holds the
     * same tracks, so list and service then share one current index.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether onStop
     * saves the playlist and whether onRestart reloads it, and it is kept across recreation in the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; nearly every use
     * checks it for null first, because intents can only be built from it once the connection has
     * arrived.
     */
    private AudioService audioService;
    private static boolean defaultFlag = true;
    /**
     * Set when the cache binding connects. The sync task and the context menu use it directly, and
     * the menu falls back to start-service intents for AudioCacheService while it is still null.
     */
    private AudioCacheService cacheService;
    private CacheConnectionState cacheServiceConnectionRef;
    /**
     * A non-null receiver field means that receiver is registered with broadcastManager; onStart
     * registers only when the field is null and onStop unregisters and nulls it, so each receiver
     * is registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Fetched in onCreate, which runs before onStart registers receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    private static ParentChecker helper = new ParentChecker();

    /**
     * Looked up again on every updatePlaybackUi call and cleared in onStop; progressUpdater stops
     * rescheduling itself once this is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, even when the title view is missing. Comparing it
     * with the no_track string decides whether the title may be overwritten, and it is saved and
     * restored across recreation.
     */
    private String statusText;

    /**
     * The running metadata fetch for the track info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfoAsync once results arrive.
     */
    MetadataTask currentTask;
    /**
     * The item whose track info is being fetched. It is saved as a parcelable, so a recreated
     * activity knows that a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel handler
     * reset it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The view inflated for the track info dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoDialogView;
    /**
     * Saved and restored under the key LastBad7Html; isNewHtml compares a live item's URL with it,
     * and a matching URL makes the info dialog skip the stream metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and to false in onPause.
     */
    private boolean activityPaused;

    /**
     * At most one cache sync task runs at a time: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private PlaylistCacheSyncTask backgroundTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh progress should be shown as soon as the refresh menu item exists;
     * showRefreshAction sets it when the menu is not built yet and onCreateOptionsMenu consumes
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready;
     * onServiceConnected or refreshAdapter, whichever meets both conditions first, consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none; it takes
     * priority over autoPlayPending and is cleared once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * The set-as-sound request carried through permission dialogs, the system settings screen and
     * the permission result. The type is 1 for ringtone, 2 for notification and 3 for alarm; -1 in
     * either field means no request is pending.
     */
    private int pendingIndex = -1;
    private int pendingType = -1;
    /**
     * String resource id handed to AppInfo.getAppName for the fallback share text; filled only
     * once, in onCreate.
     */
    int listeningSource = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the old text instead of a fresh
     * toast being made each time.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyToolbarTheme during onCreate. activeColor tints the
     * playback controls, the texts and an enabled mode indicator; inactiveColor tints a disabled
     * mode indicator.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, while bindRequested records that bindService
     * was called. onStart binds only when both are false, so no second bind is made before the
     * first connection arrives, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Holds the return value of bindService, so a bind that failed is tried again on the next
     * onStart; onStop unbinds only when the bind was accepted.
     */
    private boolean cacheBindRequested;
    private boolean bindRequested = false;

    /**
     * These flags gate the set-as and share entries in the context menu and are checked again when
     * an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
     */
    private boolean showShareAction = true;

    /**
     * Flipped on every tick of blinkHandler, so the current time label alternates between visible
     * and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs may be changed.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;
    /**
     * Contents of the track info dialog, filled by fillStreamTrackInfo or by the track info
     * callbacks. They are saved in the instance state, so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState updates it only while the dialog
     * shows, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;

    /**
     * Binds to the audio service and restores the playlist in it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
            // The binder carries a reference to the service; the null checks below cover the case
            // where that reference yields no service.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the controls match the service's state as
            // soon as it is connected.
            updatePlaybackUi();

            // A paused session on this playlist starts the blinking time label, the same way a
            // Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A service without tracks receives this playlist without playback starting. A service
            // that already holds the same tracks keeps its own playlist, which the activity and
            // the adapter adopt, so the current index and playback state stay those of the
            // service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Pending auto-play is handled here because playTrackAt needs audioService. An
                // explicit track wins over the plain request, and both are cleared so
                // refreshAdapter does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators depend on persisted modes only, so they are refreshed whether or not
            // a playlist exists.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
            // The cache file names are set before the sync starts. The sync only does work once a
            // playlist exists, so refreshAdapter starts it again when the playlist arrives later.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio532685_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            // Clearing cacheBound lets the context menu fall back to intents, because cacheService
            // itself keeps its reference.
            cacheBound = false;
            cacheServiceConnectionRef = null;
        }
    };

    /**
     * Toggles the visibility of the current time text so it flashes.
     *
     * @see BlinkTimer
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // With blinkOn false the label turns invisible and the flag flips to true, so the next
            // tick makes it visible again; showTrackTitle stops the timer and forces the label
            // visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the current time with the track progress
     *
     * @see #updatePlaybackUi
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ticks do nothing until the service is bound.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // A position of -1 means the service has none yet, so the time label shows 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Reschedules itself every second only while the service plays; once playback
                // stops, a later Playing broadcast starts the loop again through updatePlaybackUi.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The superclass reads these class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532685_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing this activity and the string "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // -1 means no swatch color was found, and the control bar then keeps its layout
        // background. The title color is passed on in every case, and -1 there makes
        // applyToolbarTheme fall back to the theme's colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchTitleColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the activity is recreated with the info dialog showing or a fetch
        // pending; the playlist load below then passes an age limit of 0.
        boolean restoringTrackInfo = false;
        super.onCreate(savedInstanceState);
        // Fetched before anything else, because onStart registers every receiver with this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio532685_activity_title);
        // The control bar is inflated from the music_controls layout into the stub. With NO_ID the
        // inflated root keeps the id from its own layout, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button gets this activity as click listener, and onClick dispatches on the
        // view id; missing buttons are skipped.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain R.id.recycler, since the list is used here without a null check.
        // Items are given fixed size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still unset, so a value already present is kept.
        if (listeningSource == -1) {
            listeningSource = AppInfo.getLabelResId(this);
        }

        // Everything written by onSaveInstanceState is restored here under the same keys.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key must match the one onSaveInstanceState writes, LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a metadata fetch was running, which also counts as restoring
            // track info for the load-age choice below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text is shown at once, before the service has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these flags lets onCreateOptionsMenu show the refresh progress again after
            // a rotation during a load.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so a rotation does not start the track a
        // second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; a pending auto-play request is made again only by code that
        // sets this flag.
        autoPlayPending = false;
        // While the manager is not loading, an expandable playlist is loaded through the manager
        // and arrives by broadcast, and a plain one is built from the resource arrays and shown at
        // once.
        if (!Audio532685_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio532685_track_types, R.array.Audio532685_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86400000 milliseconds, that is 24 hours. It becomes 0 when the
                // info dialog is showing or being restored.
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The key names the playlist, and the modes come from preferences so shuffle and
                // repeat carry over between launches.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio532685/playlist_973729_495624_532685";
                builder = builder.withResources(this, R.array.Audio532685_track_files, R.array.Audio532685_track_titles,
                        R.array.Audio532685_track_descriptions, R.array.Audio532685_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                // The playlist now exists, so refreshAdapter fills the list and starts the cache
                // sync.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading, so the result arrives through
            // PlaylistManagerReceiver. Only a fresh launch recomputes the flags, because restored
            // ones came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio532685_track_types, R.array.Audio532685_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh progress shows while the manager expands; if the menu is not built yet,
            // the request waits in startProgressWhenReady.
            if (Audio532685_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 selects the theme-derived colors.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its own icon, or removed when sharing
        // is switched off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and its reference lets
        // showRefreshAction expand it. A load that started before the menu existed left
        // startProgressWhenReady set, so the progress is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Without a refresh item, show and hide calls for the refresh progress only change
            // startProgressWhenReady.
            refreshItem = null;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The shuffle entries apply the mode without a toast and then set handled to false, so
            // the superclass also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries apply only when a playlist exists; otherwise the item goes on to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Stop is sent as an intent through startService and needs the bound service to name
            // the action and class.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The list position is saved first, then the manager is asked to rebuild the playlist
            // from the resource arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                // Share text when the service is ready: the now-playing text wrapped in
                // listening_to, then the current item's URL after a space; "A" with URL "U" gives
                // listening_to("A") + " U". Otherwise the playlist's current item is formatted,
                // and an empty result falls back to the app name.
                String shareText = "";

                if (audioService != null && audioService.isReady()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackTitle(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, listeningSource));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            // Scrolls to the current track, or reports that there is none.
            case R.id.goto_current_track:
                // isPlayingCurrentPlaylist guarantees audioService is not null before isStopped is
                // called.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
                break;
        }

        // Items this switch did not handle, including the shuffle entries, go on to the
        // superclass.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The entry matching the persisted shuffle mode is checked; any mode other than SEQUENTIAL
        // checks the "on" entry.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(modeId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu2 = repeatMenuItem.getSubMenu();
            if (subMenu2 != null) {
                int repeatModeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Modes other than ALL_TRACKS and ONE_TRACK check the "off" entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatSubMenuItem = subMenu2.findItem(repeatModeId);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a change made in preferences applies after returning.
        streamingMode = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start cycle; the intent carries the START action and player
        // type 0, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound independently of the audio service.
        if (!cacheBindRequested) cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
        // in this process arrive.
        if (audioServiceReceiver == null) {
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

        // The ringtone receiver listens for the two results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist receiver listens for the five broadcasts that the playlist manager sends.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Draws the controls from whatever state is known before the service connects.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio532685_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task reads this activity's fields from a background thread, so it is cancelled
        // before the services are unbound.
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        // Unbinding also clears both flags, so the next onStart binds again.
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Unbinding is also done when only a bind was requested, because bindService needs a
        // matching unbindService even before the connection arrives.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and nulled, so onStart registers it again.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these views makes the setters look them up again, and a null trackTitleView
        // lets updatePlaybackUi overwrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so the refresh progress is not shown again after a
        // return.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled, so its callback finds no pending item.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        // The blink timer is stopped before the superclass finishes destroying the activity.
        pendingItem = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist exists and both hold the same tracks;
        // this gates broadcasts, seeking and the prev and next actions.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause; refreshAdapter scrolls
        // back to that position.
        savePlaybackState();
        activityPaused = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: EXPANDED expands again and SAVED reloads with the
        // 24-hour age limit, while any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio532685_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is in progress; onCreate reads its
        // presence as proof of that.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollView;
        // The dialog's scroll offset is captured only while it shows; otherwise no offset is
        // written and the restore default of 0 applies.
        if (showingTrackInfo && infoDialogView != null) {
            scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All dialog texts are saved, even when empty, so the restored dialog matches the one that
        // was showing.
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
        outState.putInt("PendingType", pendingType);
        outState.putInt("PendingIndex", pendingIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dlg;
        switch (id) {
            // The inflated view is kept in infoDialogView for onPrepareDialog. OK and cancel both
            // clear showingTrackInfo, so a closed dialog is not shown again after recreation.
            case 2:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Indeterminate progress while metadata is fetched. Cancelling cancels the task and
            // removes the dialog, so the next showDialog(3) builds a fresh one whose preparation
            // starts a new fetch.
            case 3:
                dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The fields are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && infoDialogView != null) {
                    TextView title2Text = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (title2Text != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        title2Text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);

                    // Each section (heading, divider line and text) shows only when its value is
                    // non-empty and is otherwise GONE; for example, an empty artist hides all
                    // three artist views.
                    int visibility = View.VISIBLE;
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                    View albumLine = infoDialogView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(visibility);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(visibility);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(visibility);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                    View yearLine = infoDialogView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(visibility);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(visibility);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(visibility);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View scHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View scLine = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(visibility);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(visibility);
                        }
                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(visibility);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = infoDialogView.findViewById(R.id.description_heading);
                    View descLine = infoDialogView.findViewById(R.id.description_line);
                    TextView descText = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted, so it runs after the new text has been
                            // laid out; it only happens when a description is shown.
                            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descText != null)
                            descText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                // Preparing the progress dialog starts the fetch for pendingItem; each branch
                // returns after starting a task or scheduling the result.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live items fetch stream metadata from their URL unless the URL matches
                    // lastBadHtml, in which case an empty info is shown straight away.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            MetadataTask2 streamTask = new MetadataTask2(new Audio532685MetadataCallback(this, item));
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfoAsync(item, TrackInfo2.empty());
                        return;
                    }

                    // Other items have their tags read, and the callback receives both the
                    // activity and the item.
                    pendingItem = item;
                    TrackInfoCallback tagsListener = new Audio532685TrackInfoCallback(this, item);

                    // Assets are opened from the APK's assets with the playlist folder as prefix:
                    // folder "music" and url "a.mp3" give "music/a.mp3", while a null or empty
                    // folder gives "a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagsListener);
                        currentTask = assetTask;
                        try {
                            String assetFileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetFileName : assetFileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Audio532685ShowTrackInfo(this, item));
                            }
                            return;
                        }
                    }

                    // Anything else is treated as a file path or URL passed to FileMetadataTask.
                    FileMetadataTask fileTask = new FileMetadataTask(tagsListener);
                    currentTask = fileTask;
                    fileTask.execute(new String[]{item.url});
                    return;
                }

                // No pending item, as after a cancelled fetch: the dialog is removed through a
                // post, because it is still being prepared at this point.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null URL never counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private void playTrackAt(int index) {
        // The index moves on the local playlist even when no play request follows below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter; without an item at that index or without the service,
        // nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem == null || audioService == null) {
            return;
        }
        // The service receives this playlist and the play intent names the track index.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Clearing the view reference lets updatePlaybackUi overwrite the title with the service's
        // now-playing text.
        trackTitleView = null;
        // Before the connection exists, the play intent doubles as the bind intent and
        // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id the playlist position;
        // onContextItemSelected reads both.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info, group 6, is offered only when the position holds an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a device with a phone; notification and alarm entries do not.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Remote files can be downloaded into the cache (groups 11 and 12), and a download
        // can be cancelled (13) or deleted (19).
        if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
            // The cache state decides which download entries appear: a queued or running download
            // can only be cancelled, and a cached file can only be deleted.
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist index, and -1 goes to the superclass.
        int playlistIndex = menuItem.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem menuItem2;
        boolean handled = false;
        Intent shareIntent = null;

        // The group id selects the action, with the same numbering that onCreateItemContextMenu
        // uses.
        int soundType = menuItem.getGroupId();
        switch (soundType) {
            // Groups 1 to 3 go straight to the storage-permission step when settings may be
            // written; otherwise the user is asked to grant write-settings access first, and
            // onActivityResult resumes the chain. Each case returns true even when its feature is
            // switched off.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSaveToStorage(1, playlistIndex);
                        return true;
                    } else {
                        requestWriteSettings(1, playlistIndex);
                        return true;
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveToStorage(2, playlistIndex);
                        return true;
                    } else {
                        requestWriteSettings(2, playlistIndex);
                        return true;
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveToStorage(3, playlistIndex);
                        return true;
                    } else {
                        requestWriteSettings(3, playlistIndex);
                        return true;
                    }
                }
                return true;
            // Shares one track's formatted title, falling back to the app name; a missing playlist
            // or item only shows a toast.
            case 4:
                if (shareEnabled) {
                    String shareText;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null) {
                            shareText = formatTrackTitle(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, listeningSource));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            // The item is stored and the progress dialog is shown; its onPrepareDialog starts the
            // actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        item.type.isLive();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Download and play: a PLAY intent for this track carries the playlist id, the manager
            // prefix, the title and a PendingIntent that reloads the saved playlist file, and is
            // wrapped in a PendingIntent handed to the cache download.
            case 11:
                if (playlist == null) {
                    return true;
                }
                menuItem2 = playlist.getItem(playlistIndex);
                if (menuItem2 != null && menuItem2.isCacheable() && !menuItem2.type.isLive()) {
                    // Each PendingIntent gets a fresh request code, so it does not replace an
                    // earlier one with the same intent.
                    int requestCode = IdGenerator.next();
                    Playlist playlist1 = playlist;
                    String title = menuItem2.title;
                    Intent playTaskIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);

                    playTaskIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", playlistIndex);
                    playTaskIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                    if (playlist1 != null) {
                        playTaskIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", playlist1.id);
                    }
                    playTaskIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio532685_PlaylistManager.getPackagePrefix());
                    if (title != null && !title.isEmpty()) {
                        playTaskIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio532685_PlaylistManager.createLoadIntent(this, "Audio532685_playlist.json");
                    playTaskIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playTaskIntent, 0);
                    if (autoPlayIntent != null) {
                        // The bound cache service is used when available, otherwise a DOWNLOAD
                        // intent with the AUTOPLAY extras starts it; both paths break to the
                        // closing calls at the end.
                        if (cacheService != null) {
                            cacheService.download(menuItem2.url, false, true, autoPlayIntent);
                            break;
                        }

                        Intent downloadIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", menuItem2.url);
                        downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                        break;
                    }

                    // Reached only when the PendingIntent could not be created.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                    return true;
                }
                return true;
            // Download only, without auto-play, for cacheable non-live items.
            case 12:
                if (playlist == null) {
                    return true;
                }
                menuItem2 = playlist.getItem(playlistIndex);
                if (menuItem2 != null && menuItem2.isCacheable() && !menuItem2.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(menuItem2.url);
                        return true;
                    }

                    Intent downloadIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", menuItem2.url);
                    downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
                return true;
            // Cancelling needs the bound cache service and has no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    menuItem2 = playlist.getItem(playlistIndex);
                    if (menuItem2 != null) {
                        cacheService.cancelDownload(menuItem2.url);
                        return true;
                    }
                }
                return true;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrackAt(playlistIndex);
                break;
            // Pause and stop act only when the chosen track is the current one in the service's
            // own playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Rewind: the current track in the service seeks to 0, and the cached progress for its
            // URL is reset either way; the list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(playlistIndex), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(playlistIndex), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Delete uses the bound cache service or, failing that, a DELETE intent.
            case 19:
                if (playlist == null) {
                    return true;
                }
                menuItem2 = playlist.getItem(playlistIndex);
                if (menuItem2 != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(menuItem2.url);
                        return true;
                    }

                    Intent deleteIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", menuItem2.url);
                    startService(deleteIntent);
                    return true;
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Only cases that break, 11, 14 and 15, reach these closing calls.
        getEventKey();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Processes clicks on control buttons
     *
     * @param v the button the user clicked
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored; the view id selects the control.
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands this playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev is sent to it; otherwise only the local
            // selection moves back and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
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
            // Same split as prev: the service advances itself, otherwise the local playlist
            // advances with MANUAL as reason.
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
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
            // The shuffle button toggles between the two modes and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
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
     * Starts the playlist manager service to expand the playlist
     */
    private void expandPlaylist() {
        // The expand intent is handled by the playlist manager service, which broadcasts
        // PLAYLIST_EXPANDED or an error.
        Intent i = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532685_PlaylistManager.class);
        // The manager is seeded with a playlist that carries only the key and the current modes;
        // the resource array ids below supply the tracks.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio532685/playlist_973729_495624_532685";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio532685_PlaylistManager.setLoadedPlaylist(builder.build());

        i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532685_track_files);
        i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532685_track_titles);
        i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532685_track_descriptions);
        i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532685_track_types);
        i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532685_playlist.json");
        // The manager is asked to save right after expanding, which is why the expanded branch of
        // the receiver does not save again.
        i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync() {
        // Does nothing until both the cache service and a playlist exist; the cache connection and
        // refreshAdapter each call it, so whichever comes second starts the sync.
        if (cacheService == null || playlist == null) {
            return;
        }
        // A running sync is cancelled, so only one task writes cache states at a time.
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
        }
        backgroundTask = new PlaylistCacheSyncTask();
        backgroundTask.owner = this;
        backgroundTask.execute();
    }

    /**
     * Refreshes the list after the playlist has changed, restoring the saved
     * list position and starting any pending auto-play.
     */
    private void refreshAdapter() {
        int listIndex;
        if (recyclerView == null) {
            return;
        }
        // A new playlist may hold new URLs, so the cache states are synced again.
        startCacheSync();

        // The adapter is created once with this activity as owner and listener; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio532685));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the list position stored by savePlaybackState, or to 0 when none was
        // saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist. For
        // example, a service paused on this same playlist keeps its state and the request is
        // dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isTheSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // The explicit track is cleared even when playback was not started.
                autoPlayTrack = -1;
            } else {
                // Without a pending request there is nothing to play and the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean isTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isTheSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Syncs the cache state of all items in the playlist with the actual cache
     * in the background.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Must be set before execute; the background work reads the owner's playlist and services
         * directly.
         */
        Audio532685 owner;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when not cancelled, some state changed
         * and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean notify = ((Boolean) result).booleanValue();
            if (isCancelled() || !notify || owner.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache state changed, boxed as a Boolean for onPostExecute.
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;

            if (currentPlaylist != null && owner.cacheService != null) {
                // Both settings come from NetworkUtils and apply to every entry in this pass.
                boolean keepCached = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // With the service bound, the current item is the service's only when it plays
                    // this playlist; otherwise an empty item never matches.
                    boolean isTheSamePlaylist = currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isTheSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = currentPlaylist.size();
                    changed = false;
                    for (int entry = 0; entry < playlistSize && !isCancelled(); entry++) {
                        AudioItem playlistItem = currentPlaylist.getItem(entry);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            // Only URLs the cache service is ready for are reconciled; the loop
                            // stops early when the task is cancelled.
                            if (owner.cacheService.isReady(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // A pinned entry stays downloaded only when caching is on and its
                                // file exists. An unpinned DOWNLOADED entry is confirmed
                                // downloaded under the same test and reset to NONE otherwise,
                                // which counts as a change in both cases.
                                if (cacheItem.pinned) {
                                    if (!(keepCached && Audio532685.hasCachedFile(owner, cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && Audio532685.hasCachedFile(owner, cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading. PLAYING or STREAMING left on a track that is no
                                // longer current in the service becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                                        owner.cacheService.downloadFile(playlistItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isTheSamePlaylist || !isCurrentItem)) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change when neither applies.
                            if (isTheSamePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setStatus(url, owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pinned and downloaded states are reconciled, by
                    // the same rules; playback states are left alone.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int entry = 0; entry < size && !isCancelled(); entry++) {
                        AudioItem item = currentPlaylist.getItem(entry);
                        if (item != null) {
                            String url = item.url;
                            if (owner.cacheService.isReady(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // A pinned entry with caching on and its file present needs no
                                // change and counts as unchanged.
                                if (cacheItem.pinned) {
                                    if (keepCached && Audio532685.hasCachedFile(owner, cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(url, false);
                                } else {
                                    // Unpinned entries that are not DOWNLOADED are skipped
                                    // unchanged.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && Audio532685.hasCachedFile(owner, cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }
    }

    /**
     * Receives the results of the SetRingtoneService.
     *
     * @see SetRingtoneService
     * @see #onStart
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles updates on loading, expanding and saving the current playlist.
     *
     * @see #onStart
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action names one of the five manager broadcasts registered in onStart.
            String action = intent.getAction();

            if ("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: true when the service holds no playlist
                // or one with the same tracks as the old playlist.
                boolean serviceHasCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Current preferences override the modes stored with the loaded playlist.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist mgrPlaylist = Audio532685_PlaylistManager.getLoadedPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The service's current track is carried into the new playlist before the list
                    // is refreshed, and the playlist is then saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    // A service that held no playlist or the old one receives the new instance
                    // again, with start index 0.
                    if (serviceHasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // A paused session on this playlist starts the blinking time label.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but without saving, because the expand
                // request already asked the manager to save. The refresh progress is hidden even
                // when no playlist came back.
                boolean serviceHasCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist mgrPlaylist = Audio532685_PlaylistManager.getLoadedPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (serviceHasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name, since valueOf rejects anything
                // else. Only an expanding error hides the refresh progress; loading and saving
                // errors change nothing here, and SAVED broadcasts are not acted on.
                String statusExtra = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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

    /**
     * Receiver for broadcasts of the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback state changes of the audio service.
     * <p>
     * This receiver is registered in #onStart and unregistered in #onStop.
     * Broadcasts are ignored while the service is not playing this playlist.
     *
     * @see #onStart
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service plays another playlist or none.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name, since valueOf rejects anything
                // else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing: the service's title is shown, the pause button appears, blinking
                    // stops and position and time reset to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showTrackTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: position resets, the play button appears and the title is blanked
                    // unless it already shows the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showTrackTitle();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: a full refresh sets the duration and restarts the once-per-second
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTrackTitle();
                        break;
                    // Paused: the play button appears and the time label starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move the bar and the time label to the new position.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder; while the service is stopped and
                // the title holds other text, the new text is blanked instead.
                String nowPlayingText = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is not acted on; an error message replaces the title.
                String error = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file, passing the age limit in milliseconds;
        // the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent i = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.action.LOAD", null, this, Audio532685_PlaylistManager.class);
        i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532685_playlist.json");
        i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastInfo;
        // The shared empty TrackInfo2 is compared by identity and treated like missing metadata.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title is appended after a blank line: item "Radio" with song "X" gives
            // "Radio", two line separators, then "X"; without a song title only the item title is
            // used.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The stream status block lists online or offline, current and unique listeners, peak,
            // maximum and bitrate, one per line with no separator after the last.
            shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator;
            shoutcastInfo += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator;
            shoutcastInfo += getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners)) + lineSeparator;
            shoutcastInfo += getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners)) + lineSeparator;
            shoutcastInfo += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        // Artist, album and year are blanked, so the dialog hides those sections for streams.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfoAsync(final AudioItem item, final TrackInfo2 info) {
        // Called from the metadata callbacks; the fetch state is cleared at once, so a late cancel
        // of the progress dialog finds no task.
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // The dialog swap is posted to the UI thread: the progress dialog goes away, the
            // fields are filled, the scroll resets to the top and the info dialog opens.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Example: title "Song", artist "Band", album "Live" and url "U" give "Song (Band, Live) U".
     * Missing parts drop out together with their comma, and without a title the URL is used alone.
     * A non-empty result goes through listening_to; an empty one is returned as is.
     */
    private String formatTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined only when present: album "Live" and year "1999" without an
                // artist give "Song (Live, 1999)", and a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The URL is appended only when the item reports one through hasUrl.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
            } else {
                // Without a title, a non-empty URL alone becomes the text; with neither, the
                // method returns an empty string.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    private void savePlaylist() {
        // The manager saves the playlist to the same file name that the load and expand requests
        // use.
        Intent i = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.action.SAVE", null, this, Audio532685_PlaylistManager.class);
        i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532685_playlist.json");
        // The playlist is handed over through the manager's static holder before the service
        // starts, so the save request finds it there.
        Audio532685_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    private static String getEventKey() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Request codes 1 to 3 are the sound types that requestSaveToStorage passed to
        // goToRequestMediaPermissions; a grant resumes the pending request for pendingIndex.
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        // The pending request is cleared whatever the outcome, even for request codes this
        // activity does not handle.
        pendingType = -1;
        pendingIndex = -1;
    }

    private void showRefreshAction() {
        boolean pending = true;
        // An existing refresh item shows progress by expanding its action view; otherwise the
        // request waits in startProgressWhenReady until the menu is built.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view when the item exists, and always drops any waiting request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaybackState() {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        if (layoutManager == null) {
            return;
        }

        // index of the first fully visible list item
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no item is fully visible, which is stored as 0.
        if (first == -1) {
            first = 0;
        }

        // The list position goes to the activity's own preferences, separate from the mode file in
        // getAudioPreferences.
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", first);
                // Playback state and current track are stored only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity
                // stops.
                editor.commit();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        int colorToUse;
        // SHUFFLE tints the indicator with the active color and keeps its current drawable;
        // SEQUENTIAL restores the shuffle icon with the inactive tint.
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorToUse = inactiveColor;
                break;
            case SHUFFLE:
                colorToUse = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        int colorToUse;
        // OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
        // active, and ALL_TRACKS the plain repeat icon tinted active.
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorToUse = inactiveColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorToUse = activeColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorToUse = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both indicators follow the persisted modes, not the playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a bound service playing this playlist, the controls reset: bar disabled and
            // at 0, both times 0:00, placeholder title and a redrawn list.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                showTrackTitle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Duration and position are read only once the service reports ready; until then the
            // bar stays at 0.
            seekBar.setEnabled(true);
            if (audioService.isReady()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view was cleared, nothing has been shown
                // yet, or the placeholder shows, so texts set by broadcasts are kept.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position or duration of -1 shows as 0:00.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // The progress loop starts only while playing; Paused and Stopped leave it to stop
                // on its own.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh; only user drags seek, and only while the
            // service plays this playlist, while the time label follows the drag in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons reflect the service's actual playing state after the refresh.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the bar only when onStop has cleared it, then resets bar and time label to 0.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this playlist; exactly one of the two buttons
        // is visible.
        boolean showingPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            int visibility = showingPause ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            int visibility = showingPause ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Holds the shuffle and repeat modes under REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            // A missing key yields OFF, and a stored name must be a RepeatMode name, since valueOf
            // rejects anything else. The fallbacks below run only when no preferences object is
            // returned.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            // Same pattern as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as
            // the key.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist takes the mode and is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist takes the mode too, and is shuffled as well only when there is no
        // local playlist or its tracks differ from the local one.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServicePlaylist = playlist == null || !servicePlaylist.isSameAs(playlist);
                if (shuffleServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator updates, the mode is committed, and a non-empty message shows as a toast.
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(String title) {
        // statusText records the request even when no title view exists, so later comparisons
        // still work.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the total-time label once, then reuses it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Looks up the current-time label once; the blink timer toggles this same view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created lazily with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int textColorId) {
        // -1 takes the primary color of the toolbar theme, left unchanged when the theme attribute
        // is unset; any other value is used directly as the active color.
        if (textColorId == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = textColorId;
        }

        // The inactive color starts equal to the active one and is then derived from it through
        // the toolbar theme when one is set.
        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // Buttons and texts are tinted with the active color; each view is optional.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start inactive; updateModeIndicators then tints the enabled ones active.
        ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageView != null) {
            shuffleIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null) {
            repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }

        updateModeIndicators();
    }

    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE means no phone; a missing TelephonyManager counts as a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; below that the permission is granted at
        // install and this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through its setter, and the local playlist through its
        // field.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The request is stored before the dialog so it survives the trip through the system settings
     * screen; OK opens that screen and cancel or back clears the request.
     */
    private void requestWriteSettings(final int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                goToWriteSettingsScreen();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener dialogCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(dialogCancelListener);

        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        // 50 is the request code used by goToWriteSettingsScreen. That screen returns no useful
        // result code, so the permission is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With access granted, the stored request resumes at the storage permission step;
                // without it, the request is dropped.
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSaveToStorage(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void requestSaveToStorage(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED.
        boolean granted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        if (!granted) {
            // When Android asks for an explanation, a dialog comes first and OK leads to the
            // system request; otherwise the system request is made at once.
            boolean shouldShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldShowExplanation) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        goToRequestMediaPermissions(pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                goToRequestMediaPermissions(type);
            }
        } else {
            // With storage access already granted, the sound is set now: type 1 ringtone, 2
            // notification, 3 alarm.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is done, so the pending fields are cleared.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The sound type serves as request code, so onRequestPermissionsResult can tell which sound to
     * set.
     */
    private void goToRequestMediaPermissions(int requestCode) {
        ActivityCompat.requestPermissions(Audio532685.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
    }

    private void goToWriteSettingsScreen() {
        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package URI opens the write-settings page for this app; the result returns with
        // request code 50.
        i.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
        startActivityForResult(i, 50);
    }

    /**
     * Maps a RingtoneManager type to its label string; only TYPE_ALARM, TYPE_NOTIFICATION and
     * TYPE_RINGTONE are accepted.
     */
    private String getSoundTypeLabel(int soundType) {
        int titleId;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            default:
                // Every caller passes one of the three RingtoneManager types.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(titleId);
    }

    private void setAsSound(int itemIndex, int soundType) {
        String label;
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else {
                AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (selectedItem != null) {
                    // Live streams cannot be set as a sound, and the toast names the requested
                    // type.
                    if (selectedItem.type.isLive()) {
                        label = getSoundTypeLabel(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs a phone; notification and alarm sounds are set on any
                    // device.
                    if (isPhoneAvailable() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts reach
                        // SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // An index outside the playlist or an empty slot ends with an error toast.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            label = getSoundTypeLabel(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, label), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Stops blinking and forces the current time label visible, so it is not left hidden
     * mid-blink.
     */
    void showTrackTitle() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected in it when both lists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, first carrying over the service's current track when
        // the two lists hold the same tracks. Nothing is sent when the service is unbound or the
        // list is null.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to the activity's, it must at least hold
                // the same tracks; otherwise the method returns and the service keeps its own
                // playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item and
                    // then by URL; for example, an item found at position 5 selects index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service holds a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always receives the new list here, starting at index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise true only if the file
     * exists at the path that the cache service gives for that name.
     */
    private static boolean hasCachedFile(Audio532685 audio, String path) {
        return audio.cacheService != null && path != null && path.length() > 0
                && new File(audio.cacheService.getFilePath(path)).exists();
    }
}
