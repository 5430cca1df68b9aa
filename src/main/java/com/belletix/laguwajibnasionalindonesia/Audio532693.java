/*
 * Runs a playlist screen for a bound audio playback service. It builds or loads a playlist, shows
 * it in a RecyclerView, and mirrors the service's state in the seek bar, time labels, title and
 * play/pause buttons. onStart binds the playback and cache services and registers three local
 * broadcast receivers; onStop unbinds and unregisters them. Playlists whose track types need
 * expanding are loaded, expanded and saved through a separate playlist manager service, whose
 * broadcasts swap in the new list, pass it to the player and trigger a background cache-state
 * sync. Shuffle and repeat modes live in shared preferences, and a per-track context menu offers
 * track info, ringtone setting, sharing and cache downloads.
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
import android.media.AudioManager;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio532693 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the two managed dialogs built in onCreateDialog. 2 shows the collected track info. 3
     * is an indeterminate progress dialog, and its prepare step in onPrepareDialog is what
     * actually starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups added by this activity.
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as permission request codes in
     * requestStoragePermission and onRequestPermissionsResult, and as the pendingRequestCode kept
     * across recreation. Each must therefore stay distinct and non-negative, since -1 marks "no
     * pending request".
     */
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;

    // Other context menu groups handled by this activity.
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_CACHED = 11;
    /**
     * Every context entry is added with one of these group ids and with the playlist position as
     * its item id. onContextItemSelected therefore switches on the group to pick the action and
     * uses the item id as the track index.
     */
    private static final int CONTEXT_MENU_GROUP_ID_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_SELECTED = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_CACHE = 19;

    // Ringtone types passed to the SetRingtoneService.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Sent as the ringtone type extra to SetRingtoneService. getRingtoneTypeName turns each into a
     * display string and throws for any other value, so only these three may reach
     * startSetRingtone.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it and then resumes the stored ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is sent as EXTRA_MAX_AGE_MILLISECS when loading the
     * playlist. onCreate passes 0 instead when track info was showing or being fetched before
     * recreation.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Right after the cache service binds, cacheConnection makes CACHE_FILE its current file and
     * asks it to preload PRELOAD_CACHE_FILE, before the first cache sync runs.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String PRELOAD_CACHE_FILE = "Audio532693_cache.dat";

    /**
     * Named preferences file for the repeat and shuffle modes. Note that the shuffle mode is
     * stored under the key "PLAYLIST_MODE". The list scroll position goes to getPreferences
     * instead, a different file.
     */
    private static final String PREFS_NAME = "com.belletix.laguwajibnasionalindonesia.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    // Playlist manager
    private static final String PLAYLIST_FILE_NAME = "Audio532693_playlist.json";
    /**
     * Key given to every PlaylistExpander built here, in onCreate and in expandPlaylist.
     * PLAYLIST_FILE_NAME above is the file name sent with each load, save and expand request to
     * the manager.
     */
    private static final String PLAYLIST_PATH = "Audio532693/playlist_973729_495624_532693";
    /**
     * Actions and extras for the playlist manager service. Its results come back as the local
     * broadcasts declared below and are handled by PlaylistManagerReceiver, which onStart
     * registers.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.belletix.laguwajibnasionalindonesia.Audio532693.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.belletix.laguwajibnasionalindonesia.Audio532693.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.belletix.laguwajibnasionalindonesia.Audio532693.PlaylistManager.action.EXPAND";
    private static final String EXTRA_PLAYLIST_FILE_NAME = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.belletix.laguwajibnasionalindonesia.Audio532693.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belletix.laguwajibnasionalindonesia.Audio532693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.belletix.laguwajibnasionalindonesia.Audio532693.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belletix.laguwajibnasionalindonesia.Audio532693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.belletix.laguwajibnasionalindonesia.Audio532693.PlaylistManager.broadcast.ERROR";

    // Audio service
    private static final String ACTION_AUDIO_START = "com.belletix.laguwajibnasionalindonesia.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.belletix.laguwajibnasionalindonesia.audio.action.PLAY";
    /**
     * Extras read by the playback service. EXTRA_TRACK_INDEX carries the playlist position to
     * start. EXTRA_PLAYER_TYPE is sent as 0 wherever it is set in this class.
     */
    private static final String EXTRA_TRACK_INDEX = "com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.belletix.laguwajibnasionalindonesia.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.belletix.laguwajibnasionalindonesia.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE";
    /**
     * Broadcasts from the playback service. AudioServiceReceiver receives them through
     * LocalBroadcastManager between onStart and onStop.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.belletix.laguwajibnasionalindonesia.broadcast.ERROR";

    // Audio cache service
    private static final String ACTION_CACHE_DOWNLOAD = "com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE";
    /**
     * Extras for cache intents, used when the cache service is not bound: the source URL, whether
     * to play after downloading, and the PendingIntent that starts playback.
     */
    private static final String EXTRA_FROM_URI = "com.belletix.laguwajibnasionalindonesia.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT";

    // Ringtone service
    private static final String BROADCAST_RINGTONE_SET = "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR";
    /**
     * Extras that startSetRingtone puts on the SetRingtoneService intent: the AudioItem itself,
     * the playlist folder and one of the RINGTONE_TYPE values.
     */
    private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE";

    // For saving state
    private static final String STATE_LISTINDEX = "listIndex";
    /**
     * STATE_LISTINDEX, STATE_PLAYERSTATE and STATE_CURRENTTRACK are keys in the activity's private
     * preferences, written by savePlaylistState. The remaining keys live in the instance-state
     * Bundle, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_PLAYERSTATE = "playerState";
    private static final String STATE_CURRENTTRACK = "currentTrack";
    private static final String STATE_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFO_DESC = "TrackInfoDescription";
    private static final String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Bundle key for lastBadHtml, the URL that onPrepareDialog compares against before starting a
     * live-stream metadata fetch.
     */
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance. isParentReachable asks it whether the
     * parent screen can be reached under the "material" name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor; // color the toolbar was set to
    private String statusText; // last text set in the track title view

    // Audio service
    private AudioService audioService;
    /**
     * onStart creates and registers these receivers, and onStop unregisters them and sets them
     * back to null. A null field therefore means the receiver is not registered, and onStart
     * relies on that to avoid registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value for the cache connection and is set again when the
     * connection arrives. onStop unbinds only while it is true, and onStart binds only while it is
     * false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The cache-sync task in flight. startCacheSync cancels it before starting a new one, and
     * onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheTask;

    // Track info values
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it from the open
     * dialog, and onPrepareDialog reapplies it with a posted scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) and read by onPrepareDialog to choose the fetch. It is
     * saved as a Parcelable across recreation and cleared by showTrackInfo, by a cancelled
     * progress dialog or by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it when results arrive.
     */
    MetadataTask currentTask;
    /**
     * volatile, so a write on one thread is visible to reads on another. A live stream whose URL
     * equals this value gets empty info instead of a new fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expansion by the playlist manager. It decides between the
     * manager path and a direct PlaylistExpander build in onCreate. It also gates saving in onStop
     * and reloading in onRestart, and it survives recreation through the Bundle.
     */
    private boolean playlistExpandable;
    // Pending auto-playback of the first track
    private boolean playlistLoadPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance before a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action, non-null only while needRefreshAction kept it in the menu. Expanding its
     * action view is how the refresh progress is shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was wanted before the menu existed, so
     * onCreateOptionsMenu can start it. It is saved across recreation.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. Both its OK button and its cancel listener clear it,
     * and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on this screen. After onServiceConnected adopts the service's copy, it may be
     * the very same object the service holds, so changes such as repeatMode made on it reach the
     * service's list too.
     */
    private Playlist playlist;
    private CacheConnectionState cacheConnectionState;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds the result of AppInfo.getLabelResId, set once in onCreate, and is passed to
     * AppInfo.getAppName for the fallback share text. -1 means not yet set.
     */
    int fallbackColor = -1;

    // Pending permissions requests
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, holds a ringtone request (context menu group and playlist
     * position) while permission dialogs or the settings screen are open. Both return to -1 once
     * the request runs, is refused or is cancelled, and both are saved in the instance state so a
     * recreation in between keeps them.
     */
    private int pendingRequestExtra = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart, so a preference change takes effect when
     * the screen comes back.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast for notifying the user of mode or other changes.
    private Toast toast = null;

    // Color of the transport controls
    private int activeColor = -536870913;
    // Color of the repeat and shuffle indicators
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true when the playback connection arrives. bindRequested marks a
     * bindService call already made, so onStart does not bind twice, and onStop unbinds whenever
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Feature availability
    private boolean ringtoneAllowed = true;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. The ringtone entry additionally needs hasTelephony.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * onCreateOptionsMenu reads this to pin the share item to the toolbar with its icon, or to
     * remove it from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick. The time label is shown when the value was true before the flip
     * and hidden when it was false.
     */
    private boolean titleBlinkState = false;

    /**
     * Created with the activity, so it posts to the main thread's looper. showTrackInfo and
     * onPrepareDialog post through it to touch dialogs from metadata callbacks.
     */
    private final Handler handler = new Handler();

    // Track the orientation so we can determine if it changes.
    private int displayRotation = -1;

    // Pending auto-playback of a requested track
    private int autoPlayTrack = -1;

    /**
     * When the playback service binds, takes the service object from the binder, refreshes the
     * controls and reconciles playlists. If the service already holds a non-empty list that
     * isSameAs this one, the activity and adapter adopt the service's copy. If the service has
     * none or an empty one, it receives this list. A service holding some other list is left alone
     * here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            // Paused playback of this playlist is shown by blinking the current-time label, the
            // same cue the Paused broadcast gives, so reconnecting restores it.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist syncPlaylist = audioService.getPlaylist();
                if (syncPlaylist != null && syncPlaylist.size() != 0) {
                    // If the playlists match, use the service's playlist.
                    if (playlist.isSameAs(syncPlaylist)) {
                        playlist = syncPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(syncPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is reset
                // to -1 after one use, so a later reconnect does not replay the track. Either
                // branch also clears playlistLoadPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }

            // Icons are repainted from the stored preferences, not from the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On bind, sets the cache service's current and preloaded data files, then starts a cache
     * sync. The sync needs the service to read each track's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_FILE);
            audioCacheService.preloadFile(PRELOAD_CACHE_FILE);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again. cacheConnectionState is
            // dropped along with it.
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible. The Paused state
     * starts the timer, and startTitleBlink stops it and forces the label visible again.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Polls the service position and reposts itself 1000 ms later while the service reports
     * playing, so the bar and label move about once a second. A position of -1 is passed to the
     * bar as is, with "0:00" as the label. Once playback stops, the chain ends because nothing
     * reposts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    String currentLabel;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentLabel = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        currentLabel = "0:00";
                    }
                    setCurrentTimeText(currentLabel);
                    // Keep updating the progress while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lowercases the literal "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names from R.array.activity_000_classes, handed to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Hooks read by the base activity: this is not a detail screen, it shows a toolbar, it uses
     * the audio_main layout, and it leaves custom window colouring to the base class.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Analytics get the activity title string and the fixed type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532693_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Wires up the controls, restores saved state, then picks a playlist source. If the manager is
     * idle, an expandable playlist is requested from it, and otherwise the list is built directly
     * from resources. If the manager is busy, its broadcast will deliver the list later, and only
     * the refresh state is set up here. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio532693_activity_title);

        // Inflate the music controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set in the inflated layout instead of replacing it with another
            // one.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play / Pause
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The activity itself is the click listener for every control, and onClick tells them
            // apart by view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev / Next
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The adapter is set later when we know what playlist we will use.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Done once per instance. -1 means the value has not been read yet.
        if (fallbackColor == -1) {
            fallbackColor = AppInfo.getLabelResId(this);
        }

        // Whether track info was showing or being retrieved before the activity was destroyed.
        boolean trackInfoPending;
        // On recreation, track info counts as pending if the dialog was showing or a fetch was
        // under way (pendingItem restored). A pending state makes the playlist load below use age
        // 0 instead of one day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACKINFO);
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restoring the title text at once keeps it on screen before the service reconnects
            // and refreshPlayerUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
            // -1 is the default and means no ringtone request is waiting on a permission step.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestExtra = savedInstanceState.getInt("PendingRequestExtra", -1);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch. After recreation the saved state
        // decides, so a rotation does not start the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistLoadPending = false;

        // isLoading asks the manager whether a load is already running. If one is, no second
        // request is sent, and the receiver registered in onStart picks up the running one's
        // result.
        if (!Audio532693_PlaylistManager.isLoading(this)) {
            // Check if the playlist is expandable/downloadable.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio532693_track_types,
                    R.array.Audio532693_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Only reload a stale playlist unless track info was pending.
                loadPlaylist((!showingTrackInfo && !trackInfoPending)
                        ? ONE_DAY_MILLIS
                        : 0L);
            } else {
                // Create the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Modes come from preferences, so a freshly built list matches the shuffle and
                // repeat indicators.
                expander.key = PLAYLIST_PATH;
                expander = expander.withResources(
                        this,
                        R.array.Audio532693_track_files,
                        R.array.Audio532693_track_titles,
                        R.array.Audio532693_track_descriptions,
                        R.array.Audio532693_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // refreshPlaylistAdapter installs the adapter, scrolls to the saved row and calls
                // startCacheSync. That call returns at once here, because the cache service binds
                // later, in onStart.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation, playlistExpandable and needRefreshAction were already restored from
            // the Bundle, so they are recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio532693_track_types,
                        R.array.Audio532693_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show the refresh item's "in progress" state while expanding.
            if (Audio532693_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation so we can tell if it changes.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the foreground colour from the toolbar theme until
        // onToolbarSwatchReady supplies a real one.
        applyToolbarColors(-1);
    }

    /**
     * Stores the request first, so any later callback can finish it. Without
     * WRITE_EXTERNAL_STORAGE, it shows a rationale dialog whose OK asks for the permission, or it
     * asks directly. With the permission already granted, groups 1, 2 and 3 run startSetRingtone
     * at once, and the stored request is cleared. Example: group 2 with position 5 sets track 5 as
     * the notification sound.
     */
    private void requestStoragePermission(int requestCode, int extra) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = extra;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The stored pendingRequestCode becomes the permission request code,
                            // so onRequestPermissionsResult can map it back to the ringtone type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio532693.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button forgets the stored request, and so
                                // does dismissing the dialog through the cancel listener below.
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case CONTEXT_MENU_GROUP_ID_RINGTONE:
                    startSetRingtone(extra, RINGTONE_TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                    startSetRingtone(extra, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case CONTEXT_MENU_GROUP_ID_ALARM:
                    startSetRingtone(extra, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    // Loads the playlist using the Playlist Manager.
    private void loadPlaylist(long ageInMilliseconds) {
        // The age is the maximum playlist age in milliseconds. The answer arrives as
        // BROADCAST_PLAYLIST_LOADED, or as BROADCAST_PLAYLIST_NOT_LOADED, which makes the receiver
        // call expandPlaylist.
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
                null,
                this,
                Audio532693_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILE_NAME, PLAYLIST_FILE_NAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ageInMilliseconds);
        startService(intent);
    }

    /**
     * Builds share text for one track: the title, then artist, album and year in parentheses,
     * comma-separated and skipping empty parts, then the URL if hasUrl reports one. Without a
     * title, only the URL is used. Example: title "Song", artist "A", no album, year "1945" gives
     * "Song (A, 1945)", which then goes through listening_to. A null item, or one with neither
     * title nor URL, yields "".
     */
    private String buildListeningText(AudioItem item) {
        String baseText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String performer = item.artist;
                String work = item.album;
                String year = item.year;

                boolean hasPerformer = performer != null && performer.length() > 0;
                boolean hasWork = work != null && work.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasPerformer || hasWork || hasYear) {
                    String info = item.title + " (";
                    if (hasPerformer) {
                        info += performer;
                        if (hasWork) {
                            info += ", " + work;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasWork) {
                        info += work;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                    baseText = info;
                } else {
                    // The full track name is just the title.
                    baseText = item.title;
                }

                // If the item has a link, add it.
                if (item.hasUrl()) {
                    if (baseText.length() > 0) {
                        baseText += " ";
                    }
                    baseText += item.url;
                }
            } else {
                // Just use the url.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    baseText = item.url;
                }
            }
        }
        // A non-empty base text goes through the listening_to format; an empty one stays empty.
        String listeningText = baseText.length() > 0 ? getString(R.string.listening_to, baseText) : "";
        return listeningText;
    }

    /**
     * Receives fetched metadata, or TrackInfo2.empty(), for item. It clears the task and pending
     * item at once. Then, on the handler's thread, it removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog, whose onPrepareDialog copies from those fields.
     * Artist, album and year are blanked, so only the title, the stream statistics and the
     * description can appear.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 data) {
        currentTask = null;
        pendingItem = null;

        // Interact with the dialogs from the handler.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackTitle;
                    String shoutcastInfo;
                    // A real result puts the song title under the track title, separated by two
                    // line separators. It also builds the statistics block: online or offline,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (data != null && data != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");
                        trackTitle = (data.getSongTitle().length() > 0)
                                ? (item.title + sep + sep + data.getSongTitle())
                                : item.title;
                        shoutcastInfo = getString((data.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners,
                                        data.currentListeners, data.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, data.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, data.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Re-reads the seek bar and aligns the controls with the service. When the service holds this
     * list, the bar is enabled. If the service is also ready, the bar gets the duration as its
     * maximum, the position, both time labels and the now-playing title, plus the progress poll
     * while playing. Otherwise the controls return to 0:00, the no_track title and the play
     * button. A layout without a seek bar is left untouched.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());

                    // If the title view hasn't been found yet or no track is shown, get the title again.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentLabel;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentLabel = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentLabel = "0:00";
                    }
                    setCurrentTimeText(currentLabel);

                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        // Keep updating the progress.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it holds this list, but the label
                // follows the thumb either way. Programmatic setProgress calls arrive with
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is not bound or it is not playing this playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressPending so onCreateOptionsMenu starts the animation once the item is found.
     * progressPending ends up false when the animation did start.
     */
    private void startRefreshAnimation() {
        boolean refreshAction = false;
        if (refreshMenuItem == null) {
            // Start the animation when the refresh item becomes available.
            refreshAction = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressPending = refreshAction;
    }

    /**
     * Also clears progressPending, so a menu rebuilt later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Back from the write-settings screen, the stored ringtone request continues to the storage
     * permission step only if writing is now allowed and both stored values are set. Otherwise it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Continue with the pending request.
                    if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRequestExtra);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Updates the player title.
    private void setTrackTitle(String statusText) {
        // Save the track text so we can restore it if needed.
        this.statusText = statusText;
        // The view is looked up lazily and cached. playTrack and onStop set the cache to null, so
        // the next call finds the view again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Selects newTrack in this playlist. When the adapter has an item there and the service
     * exists, the service receives the list and is started with the track index, and the same
     * intent binds the service if no connection is live. With no adapter, no item or no service,
     * only the selection changes.
     */
    private void playTrack(int newTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(newTrack);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(newTrack)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, newTrack);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // bindRequested is set before binding, so onStart and onStop treat the binding as made
            // even before onServiceConnected runs.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the mode to the service and this list, repaints the indicator, stores the mode name
     * with a synchronous commit, and toasts messageText when it is non-empty. Menu choices pass
     * null to skip the toast, while indicator taps pass a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save it for next time the activity is created.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    // Stops the time text from blinking and makes sure it is visible.
    private void startTitleBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause, so refreshPlaylistAdapter
        // can scroll back to the same row.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. When a playlist
     * exists, it also stores its playback state name and current index. All of it goes to the
     * activity's private preferences with a synchronous commit.
     */
    private void savePlaylistState() {
        // Save the current list position and playlist state.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LISTINDEX, position);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYERSTATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENTTRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the options menu. Share is then either pinned to the toolbar with its icon or
     * removed. Refresh is kept when needRefreshAction is set, and its animation starts if a
     * refresh was already pending. Otherwise refresh is removed and its reference dropped. The
     * base class receives the inflater and menu with false as its last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater m = getMenuInflater();

        m.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Show the share menu item in the toolbar.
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If the playlist refresh is already in progress, start the animation.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(m, menu, false);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches taps by view id. Play hands the list to the service and starts the current index,
     * or 0 without a playlist. Pause and stop send the service's own actions. Prev and next go to
     * the service when it holds this list and otherwise only move the selection. Shuffle toggles
     * between sequential and shuffle, and repeat cycles off, one track, all tracks, then off
     * again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int controlId = v.getId();
            if (controlId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (controlId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (controlId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (controlId == R.id.prev) {
                // Without the service on this list, prev and next change only the local selection,
                // and the next Play press starts from it.
                if (isPlayingCurrentPlaylist()) {
                    Intent backIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(backIntent);
                } else {
                    // Just move the selection.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (controlId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Just move the selection.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (controlId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (controlId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Example: from ONE_TRACK, a tap sets ALL_TRACKS and toasts repeating_all_songs.
                // From ALL_TRACKS, it returns to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Reuses one Toast, so rapid mode taps replace the message instead of stacking new toasts.
     * Null or empty text shows nothing.
     */
    private void showToast(String message) {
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
     * Both time labels are found lazily and cached. Unlike trackTitleView, onStop does not reset
     * them.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Shuffle keeps the current drawable and applies the active tint. Sequential, or any other
     * value, resets the shuffle drawable and applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, and the other modes show the plain repeat drawable.
     * ONE_TRACK and ALL_TRACKS end with the active tint, and OFF or any other value with the
     * inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else if (repeatMode == Playlist.RepeatMode.OFF) {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The playlist object goes to the manager through the static setLoadedPlaylist, and the intent
     * carries only the file name. The manager's SAVED broadcast is ignored by the receiver.
     */
    private void savePlaylist() {
        // Save the playlist using the Playlist Manager.
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE,
                null,
                this,
                Audio532693_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILE_NAME, PLAYLIST_FILE_NAME);
        Audio532693_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Releases what onStart acquired. It unbinds the cache, saves an expandable list unless the
     * manager is already saving, and cancels the cache sync. It then unbinds the player if it is
     * bound or binding, unregisters the three receivers, drops the cached views and stops the
     * refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A save already in progress is not followed by a second request.
        if (playlistExpandable && !Audio532693_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested counts too, because every bindService call must be matched by
        // unbindService even when onServiceConnected has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after the next start, by setTrackTitle and
        // refreshPlayerUi.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // Synchronizes the cache states of the playlist items with the cache service.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. The background work reads the activity's playlist
         * and both service fields through this reference.
         */
        Audio532693 activity;

        /**
         * Walks the items off the main thread, stopping early if cancelled, and corrects cache
         * states. A pinned item whose file is absent, or whose caching is off, is marked not
         * downloaded. A DOWNLOADED item is re-marked downloaded when its file exists and reset to
         * NONE when it does not. With the player bound, it also starts queued downloads, demotes
         * stale PLAYING or STREAMING marks, and copies the service's state onto the current track.
         * found records whether any row may need redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] objectArray) {
            boolean found = false;
            Playlist playlist = this.activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = NetworkUtils.isCacheEnabled();
                boolean downloadEnabled = NetworkUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    int size = playlist.size();
                    // isCurrent tells whether the service holds this same list. When it does not,
                    // isPlaying is computed against AudioItem.empty(), and the isCurrent test
                    // below blocks the state copy for every row.
                    boolean isCurrent = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    for (int position = 0; position < size && !isCancelled(); ++position) {
                        AudioItem item = playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isPlaying = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isReady(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                // cacheExists needs caching enabled, a non-empty file name and a
                                // file at the service's path for it. Example: caching on and
                                // fileName "a.mp3" but no such file gives false, so this pinned
                                // item is marked not downloaded.
                                boolean cacheExists = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                        activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!cacheExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    found = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheExists = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                        activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (cacheExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                found = true;
                            }

                            CacheItem.CacheState cacheMgtState = cacheItem.state;
                            if (downloadEnabled && cacheMgtState == CacheItem.CacheState.QUEUED) {
                                // Start the queued download.
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.downloadFile(item.url);
                                }
                            } else if (cacheMgtState == CacheItem.CacheState.PLAYING || cacheMgtState == CacheItem.CacheState.STREAMING) {
                                // The item is marked as playing but is not the one playing.
                                if (!isCurrent || !isPlaying) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    found = true;
                                }
                            }
                        }

                        // For the playing row, the service's state decides: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the row as
                        // the checks above set it.
                        if (isCurrent && isPlaying) {
                            // Sync the status with the one provided by the audio service.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                found = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                found = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the file-presence checks run. Queued downloads and
                    // play states are left alone until a later sync with the player bound.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.audioCacheService.isReady(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                boolean cacheExists = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                        activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!cacheExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    found = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheExists = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                        activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (cacheExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                found = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean result is delivered to onPostExecute on the main thread.
            return new Boolean(found);
        }

        @Override
        protected final void onPostExecute(Object set) {
            Boolean bool = (Boolean) set;
            if (!isCancelled()) {
                if (bool && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23. On older versions this returns true, since
     * WRITE_SETTINGS is granted at install there.
     */
    private boolean canWriteSettings() {
        boolean writable = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writable = Settings.System.canWrite(this);
        }
        return writable;
    }

    /**
     * Stores the request, then shows a rationale dialog. OK opens the system write-settings screen
     * for this app, and onActivityResult continues with requestStoragePermission once writing is
     * allowed. The negative button, any other button or a cancel forgets the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedItem) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = selectedItem;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the write settings screen for this app.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.belletix.laguwajibnasionalindonesia"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
        };

        // Show a rationale before we request the write settings permission.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog with Back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows and play hides only when playing is true and the service holds this list. In
     * every other case play shows and pause hides, so exactly one of them is visible when both
     * exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false, so
     * onPrepareDialog skips the stream fetch for it.
     */
    private boolean differsFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Binds the cache and playback services, each once as guarded by its flags, and rereads the
     * player type preference. It registers the three local receivers if they are not yet
     * registered, then refreshes the controls so they are right before any broadcast arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is bound while the screen is visible, for the download entries.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // PlayerType is based on user preference so always refresh it.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service if it is not bound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent(ACTION_AUDIO_START,
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the state change receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            // IntentFilter matching requires each category on a broadcast to be in the filter, so
            // this admits broadcasts that carry CATEGORY_DEFAULT. Broadcasts without categories
            // match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up the SetRingtoneService receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Set up the PlaylistManager receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves the pending metadata item, the track info fields and, while the dialog is open, its
     * live scroll offset. It also saves the refresh and expansion flags, the title text and any
     * pending ringtone request. onCreate reads each key back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACKINFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACKINFO_DESC, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);

        // Save the pending set-as request.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestExtra", pendingRequestExtra);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When an expandable list comes back from the stopped state, the manager's status decides:
     * EXPANDED starts a new expansion, and SAVED reloads the list with the one-day age limit. Any
     * other status changes nothing, and ads are refreshed on this path too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Handle playlist downloading.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio532693_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is more than a day old.
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    /**
     * Hands the manager, through setLoadedPlaylist, a list built with the key, modes and activity
     * class, without calling withResources. It then sends the four resource array ids so the
     * manager expands the tracks itself and saves afterwards. The refresh animation runs until an
     * EXPANDED broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
                null,
                getApplicationContext(),
                Audio532693_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = PLAYLIST_PATH;
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.activityClassName = getClass().getName();
        Audio532693_PlaylistManager.setLoadedPlaylist(pe.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio532693_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio532693_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio532693_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio532693_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILE_NAME, PLAYLIST_FILE_NAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        // Start and animate the refresh icon.
        startRefreshAnimation();
    }

    /**
     * Maps playback broadcasts to the controls. Stopped and Preparing reset the bar and label to
     * zero, Paused shows Play and starts the blink, and Playing refreshes the whole player UI;
     * every state change then rebinds the list rows. Position events move the bar and label, text
     * events set the title, and error events show the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignore events when the activity is not on the current playlist.
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for a missing or unknown state name, so the service has to send a
                // PlaybackState constant name in EXTRA_STATE.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        startTitleBlink();

                        // If the last statusText is other than the default, clear it.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    case Playing:
                        // Refresh the UI so the duration and current time are updated.
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        startTitleBlink();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Show the "no current track" message.
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // With the service stopped and a real title already shown, new text blanks the
                    // title instead of replacing it, matching what the Stopped case does.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // Nothing to do.
            } else if (BROADCAST_ERROR.equals(action)) {
                String errorText = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorText != null) {
                    setTrackTitle(errorText);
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
     * Once the base class signals a delayed ad load, the banner goes into the same layout onCreate
     * used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles manager results. A loaded or expanded list replaces this one, takes the preference
     * modes, goes to the service through updateServiceWithNewPlaylist and is reinstalled in the
     * adapter. matched, computed before the swap, then forces the service onto the new list when
     * the service held none or the same one. A load that finds nothing starts an expansion.
     * Expansion, or an error during expansion, stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // matched is taken before playlist is replaced, so the comparison uses the old
                // list.
                boolean matched = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Apply the current shuffle and repeat modes to the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio532693_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServiceWithNewPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand the playlist using the manager.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean matched = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Apply the current shuffle and repeat modes to the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio532693_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServiceWithNewPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do.
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (statusName != null) {
                    // valueOf throws for a name outside PlaylistStatus. Statuses other than the
                    // three listed fall through the switch without effect.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Ignore errors.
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
            if (BROADCAST_RINGTONE_SET.equals(action)) {
                // Nothing to do.
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
                // Nothing to do.
            }
        }
    }

    // Gives the new playlist to the service, keeping the current track where possible.
    private void updateServiceWithNewPlaylist(Playlist newPlaylist) {
        // The service keeps its own playlist when it holds a different one; this method only
        // replaces a playlist that isSameAs reports as the same list.
        if (audioService != null && newPlaylist != null) {
            // When the service's list isEqualTo the activity's current playlist field (the callers
            // pass that same object as newPlaylist), index matching is skipped and only the
            // playback state is copied.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's current index is 3, but the service plays a
                    // different item. The new list is searched for that item, then for its URL,
                    // and the position found replaces 3. If neither is found, the index becomes -1
                    // and the new list keeps its own index.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look for the playing track in the new playlist.
                        AudioItem player = audioService.getCurrentItem();
                        if (player != null) {
                            index = newPlaylist.indexOf(player);
                            if (index == -1) {
                                index = newPlaylist.indexOf(player.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's current playback state before the service
                // receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync() {
        // Both the cache connection and refreshPlaylistAdapter call this, so whichever comes
        // second finds both ready. Cancelling the older task first makes it stop at its next
        // isCancelled check.
        if (audioCacheService == null || playlist == null) {
            return;
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Installs a PlaylistAdapter on the first call and afterwards swaps the list into the existing
     * one. It scrolls to the row saved by savePlaylistState, then handles autoplay. A requested
     * track plays when the service is stopped, or paused on another list, and is then forgotten.
     * Otherwise a pending load plays track 0 under the same condition. Example: AutoPlayTrack 4
     * with the service stopped plays track 4 and sets autoPlayTrack to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        startCacheSync();
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the adapter's listeners, which is how row taps reach
            // onItemClick and long-presses reach onCreateItemContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio532693));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(STATE_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and on another
                // list).
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playlistLoadPending) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            playlistLoadPending = false;
        }
    }

    /**
     * Named preferences file for the modes, separate from the getPreferences file used for list
     * state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    // The main player list click handler.
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog, it sets the title, or
     * track_has_no_title, and shows each field with its heading and divider only when its text is
     * non-empty. For the progress dialog, it starts the fetch for pendingItem: stream metadata for
     * live items unless the URL failed last time, asset metadata for asset items, and file
     * metadata otherwise. With no pending item, the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Show the field only if it has text.
                View title = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if  (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if  (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if  (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if  (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the field only if it has text.
                title = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if  (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if  (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if  (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if  (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the field only if it has text.
                title = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if  (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if  (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if  (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if  (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the field only if it has text.
                title = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if  (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if  (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if  (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if  (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the field only if it has text.
                title = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if  (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if  (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out its text.
                        // Before layout there is no content height to scroll into.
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
                    if  (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if  (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // If the request failed the last time, don't try it again.
                    if (differsFromLastBadHtml(item.url)) {
                        pendingItem = item;
                        MetadataTask2 streamTask = new MetadataTask2(new Audio532693MetadataCallback(this, item));
                        currentTask = streamTask;
                        streamTask.execute(item.url);
                        return;
                    }
                    // A live item whose URL matches the last failed one gets empty info at once,
                    // so only its title and description are shown.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                Audio532693TrackInfoCallback listener = new Audio532693TrackInfoCallback(this, item);
                // Get the metadata of an asset item from the assets folder.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    currentTask = assetTask;
                    try {
                        String url = item.url;
                        // Asset paths are relative to a non-empty playlist folder. Example: folder
                        // "music" and url "a.mp3" open "music/a.mp3"; a null or empty folder opens
                        // "a.mp3".
                        String musicFolder = playlist != null ? playlist.folder : null;
                        String path = musicFolder != null && !"".equals(musicFolder)
                                ? musicFolder + "/" + url
                                : url;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio532693ShowTrackInfo(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                currentTask = fileTask;
                fileTask.execute(item.url);
                return;
            }
            // With no pending item, for example after the progress dialog was cancelled, there is
            // nothing to fetch, so the dialog is removed on the next handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Builds each managed dialog once. The info dialog inflates its layout into trackInfoView,
     * which onPrepareDialog and onSaveInstanceState read, and both its OK and its cancel clear
     * showingTrackInfo. Cancelling the progress dialog cancels the running task and removes the
     * dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The position is used as the menu item id.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // With no playlist or an out-of-range position, no entries are added. A null item still
        // gets the other entries, under a generic header.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(
                    CONTEXT_MENU_GROUP_ID_TRACK_INFO,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone radio, while notification and
        // alarm sounds need none.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(
                    CONTEXT_MENU_GROUP_ID_RINGTONE,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(
                    CONTEXT_MENU_GROUP_ID_NOTIFICATION,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(
                    CONTEXT_MENU_GROUP_ID_ALARM,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(
                    CONTEXT_MENU_GROUP_ID_SHARE,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
        // Remote files can be downloaded into the cache (groups 11 and 12), and a download
        // can be cancelled (13) or deleted (19).
        if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null) {
            // QUEUED or DOWNLOADING offers cancel, and a cached file offers delete. Anything else
            // offers both download-and-play and download.
            CacheItem.CacheState cacheState = audioCacheService.getCacheItem(item.url).state;
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (audioCacheService.isCached(item.url)) {
                menu.add(CONTEXT_MENU_GROUP_ID_DELETE_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(CONTEXT_MENU_GROUP_ID_PLAY_CACHED, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_GROUP_ID_QUEUE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * The item id is the playlist position and the group id is the action. Track info opens the
     * progress dialog, whose prepare step starts the fetch. The three sound types go through the
     * settings and storage permission steps, and share builds the listening text. Download actions
     * use the bound cache service, or a started-service intent when it is unbound. Groups with no
     * case go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLive();
                            // Display the "getting info" dialog.
                            pendingItem = trackItem;
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose the fetch.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_RINGTONE:
                    if (ringtoneAllowed) {
                        // The write-settings check comes first. When writing is allowed, the
                        // storage permission step follows; otherwise the settings screen is
                        // requested, and onActivityResult resumes the chain.
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_ID_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_RINGTONE, index);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_ID_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_ALARM, index);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_SHARE:
                    if (shareAllowed) {
                        String messageText = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                messageText = buildListeningText(trackItem);
                                // An empty result, from a track with neither title nor URL, falls
                                // back to the app name in the listening_to text.
                                if (messageText.length() == 0) {
                                    messageText = getString(
                                            R.string.listening_to,
                                            AppInfo.getAppName(this, fallbackColor));
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (messageText != null) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_PLAY_CACHED:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                            // Fresh request codes from IdGenerator keep the play and load
                            // PendingIntents apart. PendingIntent.getService returns the existing
                            // PendingIntent when an equal intent is used with the same request
                            // code.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = trackItem.title;

                            // Intent that starts playback of the track.
                            Intent playIntent = new Intent(
                                    ACTION_AUDIO_PLAY,
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                    EXTRA_PLAYLIST_MANAGER_PREFIX,
                                    Audio532693_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra(
                                        EXTRA_TITLE,
                                        trackTitle);
                            }
                            // Intent that reloads the playlist.
                            Intent loadIntent = Audio532693_PlaylistManager
                                    .createLoadIntent(
                                            this,
                                            PLAYLIST_FILE_NAME);
                            // The play intent carries the track index, the playlist id, the
                            // manager's action prefix, the title when it is non-empty, and a
                            // PendingIntent that runs the manager's load intent for the playlist
                            // file.
                            playIntent.putExtra(
                                    EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));

                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0);
                            // A null PendingIntent shows an error toast, and the item still counts
                            // as handled.
                            if (playPendingIntent == null) {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound, the download starts directly with the
                            // play PendingIntent. Unbound, the same request goes out as an
                            // ACTION_CACHE_DOWNLOAD intent with autoplay set to true.
                            if (audioCacheService != null) {
                                // Download the file, then start playback.
                                audioCacheService.download(
                                        trackItem.url,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        ACTION_CACHE_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        EXTRA_FROM_URI,
                                        trackItem.url);
                                cacheIntent.putExtra(
                                        EXTRA_AUTOPLAY,
                                        true);
                                cacheIntent.putExtra(
                                        EXTRA_AUTOPLAY_INTENT,
                                        playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                            // Bound: the file is queued directly on the service. Unbound: the
                            // cache service is started with autoplay set to false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.url);
                                return true;
                            }
                            Intent cacheIntent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    EXTRA_FROM_URI,
                                    trackItem.url);
                            cacheIntent.putExtra(
                                    EXTRA_AUTOPLAY,
                                    false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.url);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_PLAY:
                case CONTEXT_MENU_GROUP_ID_PLAY_SELECTED:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_ID_PAUSE:
                    // Pause and stop act only when the service holds this list and index is its
                    // current track. A menu opened on another row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                // Rewind resets the stored progress for the row's URL to 0. If the row is the
                // service's current track, it also seeks the player to 0. The list is redrawn only
                // when something changed and an adapter exists.
                case CONTEXT_MENU_GROUP_ID_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.url);
                                return true;
                            }
                            Intent cacheIntent = new Intent(
                                    ACTION_CACHE_DELETE,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    EXTRA_FROM_URI,
                                    trackItem.url);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Groups that leave the switch without returning still report the item as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Checks the radio item that matches the stored modes each time the menu opens, so choices
     * made through the indicator buttons appear here too. Example: ONE_TRACK checks
     * repeat_mode_single, and any mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the radio button choice for shuffle mode.
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu modeMenu = modeMenuItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeMenuItem = modeMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeMenuItem = modeMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        // Set the radio button choice for repeat mode.
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu modeMenu = modeMenuItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    id = R.id.repeat_mode_single;
                } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    id = R.id.repeat_mode_all;
                }
                modeMenuItem = modeMenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position, then re-expands the list. Repeat choices need a playlist.
     * Shuffle choices are applied without a toast but leave handled false, so the base class also
     * receives them. Share prefers the service's now-playing text and current link when the
     * service is ready, and otherwise uses the selected track, falling back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Scrolls to the playing track, or shows the no-current-track toast.
            case R.id.goto_current_track:
                // isPlayingCurrentPlaylist has already checked that audioService and playlist are
                // non-null before they are dereferenced.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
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
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String listenText = "";
                if (audioService != null && audioService.isReady()) {
                    String trackInfo = audioService.getNowPlayingText();
                    // The no_track text is not shared as a track name.
                    if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track))) {
                        listenText = getString(R.string.listening_to, trackInfo);
                    }
                    // If the current item has a link, add it to the text.
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (listenText.length() > 0) {
                            listenText += " ";
                        }
                        listenText += trackItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        listenText = buildListeningText(trackItem);
                    }
                }
                if (listenText.length() == 0) {
                    listenText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, fallbackColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listenText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The request code is the context menu group, so each code maps to its ringtone type and uses
     * the stored position. A denial or an empty result does nothing. The stored request is cleared
     * afterwards in every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestExtra, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestExtra, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestExtra, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * -1 means no swatch was found. Otherwise the music controls take the toolbar's colour. The
     * foreground colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Set the music controls' background to the same color.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Chooses the active colour from the argument, or from the toolbar theme's primary colour when
     * the argument is -1; if that theme attribute does not resolve, the previous value stays. It
     * derives the inactive colour, then tints the transport buttons and texts active and the
     * indicators inactive. The final icon updates re-tint each indicator for its mode, so an
     * enabled mode ends with the active colour.
     */
    private void applyToolbarColors(int toolbarForegroundColor) {
        if (toolbarForegroundColor == -1) {
            // Use the foreground color of the toolbar theme.
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = foregroundColor;
            }
        } else {
            activeColor = toolbarForegroundColor;
        }

        // The inactive colour equals the active one unless the toolbar theme attribute resolves.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId),
                    activeColor);
        }

        // The transport controls use the active color and the
        // shuffle and repeat indicators use the inactive color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Cancels any metadata fetch, stops the blink and drops the service reference. Unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reads the stored name under "PLAYLIST_MODE", defaulting to SEQUENTIAL when the key is
     * absent. valueOf returns a constant or throws IllegalArgumentException for an unknown name,
     * so mode can be null afterwards only when no preferences object was returned. In that case
     * the playlist's mode, then the service's mode, then SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            PREF_SHUFFLE_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the stored default and as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on this list and reshuffles it when shuffle is being turned on. The service's
     * list is updated next, and then the indicator is repainted, the mode name committed to
     * preferences and, when messageText is non-empty, a toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            // Only reshuffle the service's playlist if its order differs from this one.
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !playerPlaylist.hasSameTracks(playlist))) {
                playerPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save it for next time the activity is created.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * The test used across the screen for "the service holds this list". It is false while no
     * service reference exists or before a playlist exists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True when the device reports a phone type other than none, and also when no TelephonyManager
     * is returned.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Needs mounted external storage, a playlist, a valid position and a non-live item, and type 1
     * (ringtone) also needs a phone radio. When all hold, SetRingtoneService receives the item,
     * the playlist folder and the type. Each failed condition shows its own toast, and the storage
     * and live-stream messages include the type name from getRingtoneTypeName.
     */
    private void startSetRingtone(int position, int kind) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem itemToSet = null;
                if (playlist.isValidIndex(position)) {
                    itemToSet = playlist.getItem(position);
                }
                if (itemToSet != null) {
                    if (itemToSet.type.isLive()) {
                        // Live streams cannot be set as ringtones.
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(kind)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() &&
                            (kind == RINGTONE_TYPE_RINGTONE)) {
                        // This is not a telephone, do not allow the user to set a ringtone.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            EXTRA_RINGTONE_AUDIO_ITEM,
                            itemToSet);
                    intent.putExtra(
                            EXTRA_RINGTONE_AUDIO_FOLDER,
                            playlist.folder);
                    intent.putExtra(
                            EXTRA_RINGTONE_TYPE,
                            kind);
                    startService(intent);
                    return;
                }
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // External storage is not available.
        Toast.makeText(
                this,
                getString(
                        R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(kind)),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Maps 1, 2 and 4 to their string resources. Any other value throws IllegalArgumentException,
     * so callers must pass one of the RINGTONE_TYPE constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        String ringtoneTypeName = getString(resId);
        return ringtoneTypeName;
    }
}
