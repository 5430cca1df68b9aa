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

/**
 * Acts as the click listener for the player controls and as the item-click and context-menu
 * listener that PlaylistAdapter calls back into, so list rows and buttons all funnel into the
 * methods below.
 */
public class Audio532837 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name handed to the cache service's setCurrentFile as soon as the cache connection is up,
     * before the sync task starts.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Written as the track title when a Stopped state arrives, unless the title already shows the
     * no_track text.
     */
    private static final String STOPPED_TRACK_TITLE = "";
    private static boolean logEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable queries it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the result of AppInfo.getLabelResId, filled in onCreate only while it is still -1, and
     * later passed to AppInfo.getAppName when share text has no track details.
     */
    int defaultColor = -1;
    /**
     * Only set when the toolbar swatch supplies a bar color other than -1; it is then used as the
     * background of the music controls.
     */
    private int themeBarColor;
    /**
     * The activity's own playlist; null until it is built in onCreate or arrives through a
     * playlist manager broadcast, and may be replaced by the player's own instance when both
     * describe the same list.
     */
    private Playlist playlist;
    /**
     * Taken from the ServiceBinder when the player connection comes up; it is not cleared in
     * onStop, only in onDestroy, so it can be non-null while serviceBound is false.
     */
    private AudioService player;
    /**
     * Views cached on first lookup; onStop clears seekBar and titleView, and playTrack clears
     * titleView, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Last text passed to setTrackTitle, set even when the view is missing; saved across
     * recreation and compared with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Data for the track info dialog.
     */
    int scrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a progress dialog is in flight, and it is
     * saved as a parcelable so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask trackInfoLoader;
    /**
     * URL compared by isNewUrl; a live track whose URL equals it is shown without fetching stream
     * metadata. Saved and restored under the LastBad7Html key.
     */
    volatile String lastFailedUrl;
    /**
     * True while the track info dialog is up; its OK button and cancel listener clear it, and
     * onCreate uses it to ask for a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * A set-as request (1 ringtone, 2 notification, 3 alarm) and its track, kept across the
     * permission dialogs and the settings screen; -1 in both means nothing is pending, and the two
     * are always reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each receiver is registered in onStart only while its field is null and unregistered and
     * nulled in onStop, so registrations and unregistrations stay paired.
     */
    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one and onStop cancels
     * and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A single toast reused by showToast, so a new message replaces the text of the one showing
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint colors for active and inactive controls; applyToolbarTheme replaces both initial values
     * from the theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested marks a bind in progress so onStart does not bind twice, and lets onStop
     * unbind even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that decide which context menu entries and share item appear and whether
     * those actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that built the activity; dialog
     * changes and error toasts go through it.
     */
    private final Handler handler = new Handler();
    // Blinks the current time while the playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between visible and hidden; with blinkVisible
            // starting false the first tick hides the time, the second shows it again, and so on
            // until stopBlink forces it visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bound service exposes a reference to itself through ServiceBinder; the checks
            // below allow the result to be null.
            player = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A player already paused on this playlist when the activity binds gets the blinking
            // time at once, since no Paused broadcast will arrive for it.
            if (player != null && isPlayingPlaylist()) {
                if (player.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Hand-over rule: a player with no playlist or an empty one receives ours without
            // autostart; a player already holding the same list lends us its instance so activity,
            // adapter and service share one object; a player on another playlist is left alone.
            if (playlist != null && player != null) {
                Playlist newPlaylist = player.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    player.setPlaylist(playlist);
                    player.startIndex = 0;
                    player.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        player.startIndex = 0;
                        player.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                // An AutoPlayTrack index from the launch intent wins over pendingAutoPlay; both
                // are cleared afterwards so the autoplay happens only once per creation.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // Icons are redrawn from the stored modes after binding because the player may now
            // supply a playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; bindRequested stays set, so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unlike the player connection, the cache service reference is used without a null
            // check.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.preloadFile("Audio532837_cache.dat");
            // The sync also needs a playlist; whichever of playlist and cache service arrives last
            // triggers a sync that actually runs.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingBinding = null;
        }
    };
    private CacheConnectionState pendingBinding;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the tracks must be expanded by the playlist manager; decides between loading and
     * building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh creation; -1
     * means no autoplay.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * Mirrors the player position once a second while the player is playing, rescheduling itself
     * on the seek bar; once playback stops it no longer reposts. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                if (seekBar != null) {
                    int position = player.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(Audio532837.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (player.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * can expand the action view later.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass
     * 86400000 ms (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.action.LOAD", null, Audio532837.this, Audio532837_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532837_playlist.json");
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static shared slot rather than intent extras, so
     * it is placed there before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.action.SAVE", null, Audio532837.this, Audio532837_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532837_playlist.json");
        Audio532837_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist template with the storage key and current modes, shares it, and
     * passes the resource array ids for files, titles, descriptions and types so the manager can
     * fill and save it. The refresh action shows progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532837_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio532837/playlist_973729_495624_532837";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio532837_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532837_track_files);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532837_track_titles);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532837_track_descriptions);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532837_track_types);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532837_playlist.json");
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync() {
        // Either dependency missing means nothing to reconcile yet; the other arrival will call
        // again.
        if (cacheService == null || playlist == null) {
            return;
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields directly from its background thread, so it is
        // handed this instance rather than copies.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Attaches the current playlist to the list, creating the adapter on the first call and
     * swapping the playlist afterwards. It restores the scroll position saved by
     * savePlaybackState, starts a cache sync and, when the player is already bound, runs any
     * pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Called on each playlist change so cache states are checked against the new tracks.
        startCacheSync();
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532837));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list index.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // If the player is not bound yet, the autoplay fields stay set and onServiceConnected
        // handles them.
        if (playlist != null && player != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(player.getPlaylist());
                // Autoplay never interrupts the same playlist: it starts only when the player is
                // stopped, or paused on a different playlist. Either way the request is consumed.
                if (player.isStopped() || (player.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSameAs(player.getPlaylist());
                if (player.isStopped() || (player.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
     * own preferences.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the repeat mode.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF, and valueOf either yields a constant or throws on an
        // unknown name, so the fallback chain below runs only when no preferences object is
        // returned.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String nameValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(nameValue);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (player != null) {
                repeatMode = player.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the shuffle mode.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode under the PLAYLIST_MODE key with SEQUENTIAL as default; the
        // playlist and player fallbacks apply only when the preferences are null.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String nameValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(nameValue);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (player != null) {
                shuffleMode = player.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the playback state, which consists of the current list position,
     * the player state and the current track.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example an empty list, and is stored as position
        // 0.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns whether the player service is playing this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        if (player == null || playlist == null) {
            return false;
        }
        // Comparison uses isSameAs rather than reference equality, so a reloaded copy of the same
        // list still counts as playing.
        boolean isSame = playlist.isSameAs(player.getPlaylist());
        return isSame;
    }

    /**
     * Hands the given playlist to the player service, keeping the current track where possible.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Passes newPlaylist to the player while carrying over its current track and playback
        // state. If the player holds a list that differs from the activity's playlist field, which
        // callers have already set to newPlaylist, and is not the same list either, the method
        // returns and the player keeps its own list. Otherwise the index is taken from the
        // player's list, or, when that is -1 or no longer points at the player's current item,
        // found in newPlaylist by item and then by URL. Example: player on item with URL u at
        // index 3, reloaded list has u at 5, so index 5 is set.
        if (player != null && newPlaylist != null) {
            Playlist servicePlaylist = player.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), player.getCurrentItem())) {
                        AudioItem currentItem = player.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the player had any playlist, so the list
                // shows the player's state.
                newPlaylist.playbackState = player.getState();
            }
            player.setPlaylist(newPlaylist);
            player.startIndex = 0;
        }
    }

    /**
     * Performs basic setup of the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns whether it is possible to change ringtones.
     */
    private boolean canWriteSettings() {
        // From Android 6.0 changing ringtones needs the WRITE_SETTINGS grant, read through
        // Settings.System.canWrite; older releases grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns whether the device has a phone radio.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE counts as
        // no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshItem() {
        // Start the refresh animation when the options menu
        // is created the next time.
        startProgressWhenReady = refreshItem != null ? false : true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the refresh action and cancels any deferred request, so a later menu creation does
     * not restart it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the player UI.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on each call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Check if the player is playing the current playlist.
            if (player != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // If the player has a track, set the duration and update the position.
                if (player.isReady()) {
                    seekBar.setMax(player.getDuration());
                    // Restore the track title if needed.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(player.getNowPlayingText());
                    }
                    String formattedTime = "0:00";
                    int seekPosition = player.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        formattedTime = Audio532837.formatTime(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(formattedTime);
                    // A duration of -1 also shows 0:00 for the total time.
                    formattedTime = "0:00";
                    int duration = player.getDuration();
                    if (duration != -1) {
                        formattedTime = Audio532837.formatTime(duration);
                    }
                    setTotalTime(formattedTime);
                    if (player.isPlaying()) {
                        // Starts the once-a-second updater, which keeps reposting itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set a seek bar change listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls from the updater and broadcasts,
                        // which would otherwise seek the player back to where it already is.
                        if (fromUser && player != null) {
                            if (isPlayingPlaylist()) {
                                player.seekTo(progress);
                            }
                            setCurrentTime(Audio532837.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(player.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // recyclerView is assigned in onCreate, before onStart first reaches here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the player is playing this playlist; in every other case play
        // is shown, so exactly one of the two is visible.
        boolean isSamePlaylist = false;
        if (isPlaying && isPlayingPlaylist()) {
            isSamePlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isSamePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isSamePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                // The timer can stop during the hidden phase, so the time is forced visible
                // afterwards.
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Makes index the playlist's current track, hands the playlist to the player without autostart
     * and sends the play action with that index. It returns early when the adapter has no item at
     * index or no player reference exists, in which case only the current index changed.
     */
    private void playTrack(int index) {
        // Set the current index of the playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem == null) {
            return;
        }
        if (player == null) {
            return;
        }
        // The playlist is handed over before the play intent so the service plays from this list.
        player.setPlaylist(playlist);
        player.startIndex = 0;
        player.setAutoStart(false);
        Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
        startService(intent);
        // Cleared so the next updatePlayerUi looks up the view and refreshes the title from the
        // player.
        titleView = null;
        // player can outlive the binding after onStop; in that case the same play intent is used
        // to bind again, and onServiceConnected refreshes the UI.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view is missing, so the text can be saved and restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Formats a time position for display.
     */
    private static String formatTime(int millis) {
        // Formatting is delegated to TimeFormatter; -1 positions are turned into 0:00 by the
        // callers before reaching here.
        return TimeFormatter.format(millis);
    }

    /**
     * Returns whether the cached file at the given path exists.
     */
    private static boolean isCachedFile(Audio532837 activity, String path) {
        // Static and taking the activity so CacheSyncTask can call it; a null or empty path is
        // never cached. The path is resolved through the cache service and checked on disk, which
        // is why the sync runs it off the main thread.
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getFilePath(path)).exists();
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only recolors and keeps the current drawable; every other mode resets the
            // shuffle drawable and uses the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat mode indicator.
     *
     * @param repeatMode the repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK use the
            // active color, OFF and any other mode the inactive one.
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param repeatMode the repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the player, the local playlist, the indicator and the preferences;
        // callers from the options menu pass null as message so no toast appears.
        if (player != null) {
            player.setRepeatMode(repeatMode);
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param shuffleMode the shuffle mode
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Sets the mode on the local playlist and on the player's playlist, shuffling each when
        // SHUFFLE is chosen. The player's list is shuffled only when hasSameTracks reports it
        // differs from the local one, so a matching list is not shuffled a second time. The mode
        // is then saved under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (player != null) {
            serviceList = player.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean hasSamePlaylist = false;
                if (playlist != null) {
                    hasSamePlaylist = serviceList.hasSameTracks(playlist);
                }
                if (!hasSamePlaylist) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            // Created with empty text once and reused; setText and show replace whatever it showed
            // before.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Called by AndromoActivity when the toolbar swatch has become available.
     *
     * @param barColor     the color for the music controls background
     * @param primaryColor the color for the player controls
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int primaryColor) {
        // A bar color of -1 means no swatch color, so the controls keep their layout background.
        if (barColor != -1) {
            themeBarColor = barColor;
            LinearLayout musicContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicContainer != null) {
                musicContainer.setBackgroundColor(themeBarColor);
            }
        }
        applyToolbarTheme(primaryColor);
    }

    /**
     * Applies the theme color to the player controls.
     */
    private void applyToolbarTheme(int primaryColor) {
        // -1 asks for the primary color of the toolbar theme; if the theme attribute is missing,
        // activeColor keeps its previous value.
        if (primaryColor == -1) {
            int headerThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (headerThemeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, headerThemeRes));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        // The inactive color starts as the active one and is replaced by a ThemeUtils variant when
        // the toolbar theme resolves.
        inactiveColor = activeColor;
        int headerThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (headerThemeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, headerThemeRes), activeColor);
        }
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

        // The indicators are redrawn from the stored modes because the uniform inactive tint just
        // applied would hide an active shuffle or repeat mode.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Returns the event name used for tracking.
    private static String getEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //=========================================================================
    // Click Listener
    //-------------------------------------------------------------------------

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked
     */
    @Override
    public void onClick(View v) {
        // Make sure a view is passed.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play sends the playlist's current index, or 0 without a playlist, after handing the
            // playlist to the player; PLAYER_TYPE 0 is the same value used when binding in
            // onStart.
            if (player != null) {
                player.setPlaylist(playlist);
                player.startIndex = 0;
                Intent intent = new Intent(player.getPlayAction(), null, Audio532837.this, player.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                startService(intent);
                String name = Audio532837.getEventName();
                String activity = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (player != null) {
                startService(new Intent(player.getPauseAction(), null, Audio532837.this, player.getClass()));
            }
        } else if (id == R.id.stop) {
            if (player != null) {
                startService(new Intent(player.getStopAction(), null, Audio532837.this, player.getClass()));
            }
        } else if (id == R.id.prev) {
            // When this playlist is playing the service moves to the previous track; otherwise
            // only the local current index moves and the list is redrawn.
            if (isPlayingPlaylist()) {
                startService(new Intent(player.getPrevAction(), null, Audio532837.this, player.getClass()));
            } else {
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
        } else if (id == R.id.next) {
            // Same split as prev: service next action while playing this playlist, otherwise a
            // manual advance of the local playlist only.
            if (isPlayingPlaylist()) {
                startService(new Intent(player.getNextAction(), null, Audio532837.this, player.getClass()));
            } else {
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String name = Audio532837.getEventName();
        String activity = getActivityTitleForAnalytics();
    }

    /**
     * Called by the adapter to fill the context menu of a track.
     *
     * @param menu     the context menu to add menu items to
     * @param position the position in the list that has been clicked
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the track position as its item id and the action as its group id;
        // onContextItemSelected switches on the group and uses the id as the track index. Groups:
        // 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12 download,
        // 13 cancel download, 19 delete download.
        if (playlist == null) {
            return;
        }
        // Positions outside the playlist leave the menu empty.
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Add only if ringtones are enabled and if the phone is capable.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        // Add only if notification sounds are enabled.
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        // Add only if alarm sounds are enabled.
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        // Add only if sharing is enabled.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Remote files can be downloaded into the cache (11, 12), a download cancelled (13) or
        // deleted (19).
        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() && cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getCacheItem(audioItem.url).state;
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheService.isCached(audioItem.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    //=========================================================================
    // Activity Events
    //-------------------------------------------------------------------------

    /**
     * Called the first time when the user starts the activity or re-starts the
     * activity after it has been destroyed.
     *
     * @param savedInstanceState a bundle that contains the last saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls and list before the playlist, restores saved state, then either starts
        // a playlist load, builds the playlist from resources, or waits for a load already
        // running. The list and layout manager must exist before refreshPlaylistAdapter runs in
        // the build path.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the toolbar title.
        setToolbarTitle(R.string.Audio532837_activity_title);
        // The control bar is a ViewStub that must be inflated before the buttons below can be
        // found.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep its own layout id, which onToolbarSwatchReady
            // looks up as music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Set up the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getLabelResId(this);
        }
        // A local flag, so a pending info fetch affects the load below without claiming the info
        // dialog is showing.
        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            // The activity is being re-created so restore the previous state.
            // Get the track info flag.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            // Get the last bad URL.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // Get the track whose info was being fetched.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending track means the progress dialog will restart its fetch, so it
            // counts as showing info for the load below.
            if (pendingTrack != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Get a possible error message.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            // The activity is being created for the first time.
            showTrackInfo = false;
        }
        Intent intent = getIntent();
        // Read only on a fresh creation, so a recreated activity does not start the autoplay track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no second request is sent; its result
        // arrives through the playlist receiver registered in onStart.
        if (!Audio532837_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532837_track_types, R.array.Audio532837_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 86400000L;
                // While the info dialog is or will be shown, 0 is passed as the maximum age
                // instead of one day.
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Without expandable tracks the playlist is built directly from the resource
                // arrays with the stored modes and attached at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio532837/playlist_973729_495624_532837";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio532837_track_files,
                        R.array.Audio532837_track_titles,
                        R.array.Audio532837_track_descriptions,
                        R.array.Audio532837_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the refresh flags still need setting; after recreation they were
            // restored from the bundle.
            if (savedInstanceState == null) {
                boolean canExpand = Playlist.isExpandable(this, R.array.Audio532837_track_types, R.array.Audio532837_track_files);
                playlistExpandable = canExpand;
                needRefreshAction = canExpand;
            }
            if (Audio532837_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Set the volume of the media sounds to the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Add the advertising view.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        // Save the display rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 resolves the colors from the toolbar theme; a later swatch callback may replace them.
        applyToolbarTheme(-1);
    }

    /**
     * Called when the user has placed the activity in the background but the
     * operating system still has the activity in its memory.
     */
    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause so refreshPlaylistAdapter
        // can restore them.
        super.onPause();
        // Save the playback information so it can be restored later.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Called when the activity first becomes visible to the user before
     * onResume() is called.
     */
    @Override
    protected void onStart() {
        // Binds the two services, registers the three receivers and draws the controls. Until the
        // player connection arrives, updatePlayerUi shows the stopped state.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio player service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, Audio532837.this, AudioService.class);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind is retried on the next
        // onStart.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (playerReceiver == null) {
            // Local broadcasts from the player service; AudioServiceReceiver ignores them unless
            // this playlist is playing.
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // tears down everything onStart set up and drops the cached views.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio532837_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The cache connection is unbound before the player connection; neither unbind depends on
        // the other.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbind the audio player service.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Called when the activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        // The loader is cancelled and pendingTrack cleared so no fetch stays attached to this
        // destroyed instance.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrack = null;
        // Dropped only here, not in onStop, which lets playTrack rebind after a stop.
        player = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Called when the user returns to the activity after it was stopped.
     */
    @Override
    protected void onRestart() {
        // After a stop an expandable playlist is brought up to date: an EXPANDED status expands
        // again, SAVED reloads with a one-day age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            // Resume the ads.
            AdManager.refresh();
            PlaylistStatus status = Audio532837_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the user returns to the activity when the operating system
     * still has the activity in its memory.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the user is about to leave the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the activity is re-created for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state of the activity so it can be restored when re-created.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here must match the ones read in onCreate.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            // We are currently getting track info.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // Remember the last bad URL.
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        // Remember whether we are currently showing the track info.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // If currently showing the track info dialog, save the scroll position.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read live from the dialog only while it shows; otherwise no
            // offset is saved and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        // Remember the title and description in case needed later.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // We need to save the status text.
        savedInstanceState.putString("StatusText", statusText);

        // Save the pending set-as request.
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    //=========================================================================
    // Context Menu
    //-------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestSettingsPermission uses for the system write-settings
        // screen. The grant is read back from canWriteSettings, not from resultCode; if granted,
        // the saved request continues with the storage check, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when a context menu option for the list view is selected.
     *
     * @param item The context menu item that was selected
     * @return boolean Return false to allow normal context menu processing to
     * proceed, true to consume it here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu and the group id picks the
        // action; -1 ids belong to other menus.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm share one flow: with WRITE_SETTINGS granted the
            // storage permission is checked next, otherwise the settings screen is requested and
            // the flow resumes in onActivityResult.
            case 1:
                // Make sure ringtones are enabled.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            case 2:
                // Make sure notification sounds are enabled.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            case 3:
                // Make sure alarm sounds are enabled.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            case 4:
                // Make sure sharing is enabled.
                if (shareEnabled) {
                    Intent intent = null;
                    // Check the playlist.
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        // Get the item.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // An empty description, which describeTrack returns for an item
                            // without title or URL, falls back to the listening_to text with the
                            // app name.
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Showing track info goes through progress dialog 3; onPrepareDialog starts the loader
            // for pendingTrack.
            case 6:
                // Show the track info.
                boolean isLive = false;
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        isLive = selectedTrack.type.isLive();
                        pendingTrack = selectedTrack;
                        showDialog(3);
                    }
                }
                return true;

            case 14:
            case 15:
                // Play the track.
                playTrack(trackIndex);
                break;

            // Pause and stop act only on the player's current track of this playlist; for any
            // other row the entry is consumed without effect.
            case 16:
                // Pause the track.
                if (player != null && playlist != null) {
                    if (playlist.isSameAs(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        player.startIndex = 0;
                        player.setAutoStart(false);
                        Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 17:
                // Stop the track.
                if (player != null && playlist != null) {
                    if (playlist.isSameAs(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        player.startIndex = 0;
                        player.setAutoStart(false);
                        Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Rewinding the current track seeks the player to 0; for any row, with a bound cache
            // service the stored progress for its URL is reset to 0 and the list is redrawn.
            case 18:
                // Rewind the track to the start.
                boolean update = false;
                if (player != null && playlist != null) {
                    if (playlist.isSameAs(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        player.startIndex = 0;
                        player.setAutoStart(false);
                        player.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        }
                        update = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 11:
                // Download and then play the track.
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                    // A fresh request code keeps this PendingIntent distinct, since with flags 0 a
                    // matching PendingIntent with the same code would be reused with its old
                    // extras.
                    int requestCode = IdGenerator.next();
                    Playlist tempPlaylist = playlist;
                    String title = audioItem.title;
                    // Construct the intent that should be issued if successful.
                    Intent playIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                    if (tempPlaylist != null) {
                        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", tempPlaylist.id);
                    }
                    playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532837_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
                    }
                    // The load intent rides along inside the play intent as a PendingIntent of its
                    // own.
                    Intent loadIntent = Audio532837_PlaylistManager.buildLoadIntent(this, "Audio532837_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // With a bound cache service the download is queued directly with the play
                        // PendingIntent; otherwise the cache service is started with the DOWNLOAD
                        // action and the same PendingIntent as autoplay extra.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // Leaving the switch with break, as the play cases also do, falls through to
                    // the analytics lines and returns true.
                    break;
                }
                return true;

            case 12:
                // Download the track.
                if (playlist == null) {
                    return true;
                }
                // Plain download: same eligibility as above but no play intent and AUTOPLAY false.
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.url);
                    } else {
                        Intent cacheIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                        cacheIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                    return true;
                }
                return true;

            case 19:
                // Delete the downloaded track.
                if (playlist == null) {
                    return true;
                }
                // Deleting needs no eligibility check beyond an item existing at the index.
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.url);
                    } else {
                        Intent cacheIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                        startService(cacheIntent);
                    }
                    return true;
                }
                return true;

            case 13:
                // Cancel the download.
                if (playlist == null || cacheService == null) {
                    return true;
                }
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.url);
                    return true;
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        String eventName = Audio532837.getEventName();
        String actionName = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Called when the menu options are about to be displayed.
     *
     * @param menu The menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with its icon or removed; the refresh item is
        // kept only when the playlist can be refreshed, and a deferred progress request is honored
        // once the item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            // Clearing refreshItem makes later showRefreshItem calls defer instead of expanding a
            // removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Called before the menu options are displayed so that we can set the checked item.
     *
     * @param menu The menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode menu option.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Get the repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int currentId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        currentId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        currentId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(currentId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an options has been selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.goto_current_track:
                // Scrolls to the current track only while the player holds this playlist and is
                // not stopped.
                if (isPlayingPlaylist() && !player.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt by the expansion.
                savePlaybackState();
                expandPlaylist();
                String eventName = Audio532837.getEventName();
                String actionName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                // Share the current track.
                String trackDescription = "";
                // Share text from a ready player is listening_to with the now-playing text,
                // followed by a space and the item URL; for example text X and URL u give the
                // formatted X then " u". Without a ready player the playlist's current item goes
                // through describeTrack, and an empty result falls back to the app name.
                if (player != null && player.isReady()) {
                    // The player has a track so get the playing item.
                    String trackTitle = player.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = player.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (trackDescription.length() > 0) {
                                trackDescription += " ";
                            }
                            trackDescription += audioItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackDescription = describeTrack(audioItem);
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (player != null) {
                    startService(new Intent(player.getStopAction(), null, Audio532837.this, player.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        // Unhandled items go to the base class, whose result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the storage permission and sets the track as ringtone, notification or alarm sound.
     */
    private void checkPermissionAndSet(int type, int trackIndex) {
        // Records the request, then sets the track at once if storage may be written. Otherwise it
        // asks for the permission, after a rationale dialog when the platform recommends one, and
        // onRequestPermissionsResult finishes the job. The request code passed to
        // requestPermissions is the type 1, 2 or 3, which that method maps back to a ringtone
        // type.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio532837.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing the rationale drops the pending
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // After a direct set the pending request is cleared, as no permission callback will do
            // it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    //=========================================================================
    // Dialog
    //-------------------------------------------------------------------------

    /**
     * Called prior to a dialog being shown to allow a chance to update the data.
     *
     * @param id     the dialog ID
     * @param dialog the dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 fills the info view from the trackInfo fields; dialog 3 starts the loader for
        // pendingTrack. Managed dialogs run through here again when restored after recreation, so
        // a restored progress dialog restarts its fetch.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Show the track info.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }
                // Update the artist.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                // Update the album.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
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
                // Update the year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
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
                // Update the Shoutcast field.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Update the description.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier could clamp to the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live track gets stream metadata unless its URL equals lastFailedUrl, in which case
            // the info shows at once without metadata.
            if (pendingTrack != null) {
                final AudioItem pendingItem = pendingTrack;
                boolean isLive = pendingItem.type.isLive();
                if (isLive) {
                    if (isNewUrl(pendingItem.url)) {
                        // Set the pending track so that it can be retrieved later.
                        pendingTrack = pendingItem;
                        MetadataTask2 task = new MetadataTask2(new Audio532837MetadataCallback(this, pendingItem));
                        trackInfoLoader = task;
                        task.execute(new String[]{pendingItem.url});
                    } else {
                        // Show the info without metadata.
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    // Non-live tracks read their tags: assets through an AssetFileDescriptor,
                    // other URLs through FileMetadataTask.
                    pendingTrack = pendingItem;
                    Audio532837TrackInfoCallback callback = new Audio532837TrackInfoCallback(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoLoader = task;
                        try {
                            String fileName = pendingItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // If not in the root folder, prefix the folder to the filename.
                            if (folder != null && !("".equals(folder))) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info is posted without tags.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio532837ShowTrackInfo(this, pendingItem));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{pendingItem.url});
                    }
                }
            } else {
                // A progress dialog restored without a pending track has nothing to fetch, so it
                // is removed on the next pass of the message loop, with a toast.
                if (handler != null) {
                    // A restored progress dialog with nothing to fetch is handed to
                    // Audio532837TrackInfoError on the handler.
                    handler.post(new Audio532837TrackInfoError(this));
                }
            }
        }
    }

    /**
     * Create dialogs.
     *
     * @param id The dialog ID
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only ids 2 and 3 are built here; other ids go to the base class.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The track info dialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                // The progress dialog shown while getting the track info.
                ProgressDialog progressDialog = new ProgressDialog(Audio532837.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog, so the next request builds a
                // fresh one; with no loader running the cancel has no further effect.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private boolean isNewUrl(String url) {
        // A null URL is never new; a URL equal to lastFailedUrl is not new either.
        if (url == null) {
            return false;
        }
        if (url.equals(lastFailedUrl)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the share text. For example, title "A", album "B", artist "C", no year and URL "u"
     * give "A (B, C) u". Without a title only the URL is used. A non-empty result is wrapped in the
     * listening_to string; a null item gives an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // If we have an album, artist or year then append them to the title.
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription = title + " (";
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDescription += artist;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                } else {
                    trackDescription = title;
                }
                // See if we have a URL we can use.
                if (audioItem.hasUrl()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.url;
                }
            } else {
                // Without a title use the URL.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    trackDescription = audioItem.url;
                }
            }
        }
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Remove the progress dialog.
        trackInfoLoader = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog(3);
                            // Without metadata only the title is shown.
                            if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            } else {
                                String separator = System.getProperty("line.separator");
                                // A non-empty song title from the stream is placed under the item
                                // title after two line separators.
                                if (trackInfo.getSongTitle().length() > 0) {
                                    trackInfoTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
                                } else {
                                    trackInfoTitle = audioItem.title;
                                }
                                // The status text lists online state, current and unique
                                // listeners, peak, maximum and bitrate, one per line.
                                String shoutcastStatus = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                shoutcastStatus += separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                                shoutcastStatus += separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                                shoutcastStatus += separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                                shoutcastStatus += separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                                trackInfoShoutcast = shoutcastStatus;
                            }
                            // Artist, album and year are always blanked here, so their sections
                            // stay hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;

                            // Reset the scroll position.
                            scrollY = 0;
                            // Set before showDialog so onPrepareDialog fills the view.
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewUrl(audioItem.url);
                        }
                    });
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // One click listener serves both buttons; the which argument tells them apart.
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Requests permission to change ringtones.
     *
     * @param type       the type of permission request
     * @param trackIndex the index of the track whose ringtone was requested
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        // Opens the system screen that grants WRITE_SETTINGS to this package; the answer comes
        // back through onActivityResult with request code 50, where the saved request resumes.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                                startActivityForResult(permissionIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The user has responded to a permissions request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from checkPermissionAndSet and map to ringtone, notification
        // and alarm. The pending request is cleared afterwards whether or not the grant succeeded.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setAsMedia(int position, int type) {
        // Needs mounted external storage, a valid track, a non-live stream and, for ringtones, a
        // phone-capable device; otherwise a toast names the reason and ringtone type.
        String storageState = Environment.getExternalStorageState();
        boolean externalStorageOk = Environment.MEDIA_MOUNTED.equals(storageState);
        if (externalStorageOk) {
            if (playlist != null) {
                AudioItem selectedTrack = null;
                if (playlist.isValidIndex(position)) {
                    selectedTrack = playlist.getItem(position);
                }
                if (selectedTrack != null) {
                    // Make sure we do not allow a live stream to be set as media.
                    if (selectedTrack.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service that sets the track as ringtone, notification or alarm sound.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", selectedTrack);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns an array of parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities come from the activity_000_classes string array.
        String[] parentClassesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassesArray;
    }

    /**
     * Returns whether the activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
        String activityTitle = getString(R.string.Audio532837_activity_title);
        return activityTitle;
    }

    /**
     * Receives the broadcasts of the audio player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handle broadcast intents.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the player holds this playlist, so another playlist's
            // playback never changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            String text = null;
            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and the pause button with a reset time, Playing
                // redraws the whole player UI, Paused starts the blinking time, and Stopped resets
                // the time and clears a real title; the list is redrawn after every state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (player != null) {
                            setTrackTitle(player.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared only when it shows something other than no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(STOPPED_TRACK_TITLE);
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(Audio532837.formatTime(position));
                    }
                } else {
                    if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        text = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                        // An empty or missing text shows no_track; while stopped a real title
                        // stays cleared, so late text does not reappear.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else {
                            if (player != null && player.getState() == AudioService.PlaybackState.Stopped &&
                                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Keep the title cleared while the playback is stopped.
                                text = "";
                            }
                        }
                        setTrackTitle(text);
                    } else {
                        if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
                                // A missing error message leaves the title unchanged.
                                text = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                                if (text != null) {
                                    setTrackTitle(text);
                                }
                            }
                        }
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handle broadcast intents.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The player adopts the loaded list if it already held the same list as the old local
            // playlist or had none; this is decided before playlist is replaced. The stored modes
            // override those inside the loaded list, and the playlist is then synced, shown and
            // saved again.
            if ("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerUsesNewPlaylist = false;
                if (player != null) {
                    // See if the player has its own playlist.
                    Playlist currentList = player.getPlaylist();
                    if (currentList != null) {
                        playerUsesNewPlaylist = currentList.isSameAs(playlist);
                    } else {
                        // The player has no playlist so it should get one.
                        playerUsesNewPlaylist = true;
                    }
                }
                // Remember the repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio532837_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // playerUsesNewPlaylist can only be true when player was non-null above.
                    if (playerUsesNewPlaylist) {
                        player.setPlaylist(playlist);
                        player.startIndex = 0;
                    }
                    updatePlayerUi();
                    // A player paused on this playlist gets the blinking time, since no Paused
                    // broadcast follows the reload.
                    if (player != null && isPlayingPlaylist()) {
                        if (player.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist needs to be generated.
                expandPlaylist();
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, without saving, since the expansion was
                // asked to save its result; the refresh progress is hidden afterwards even when no
                // playlist was shared.
                boolean playerUsesNewPlaylist = false;
                if (player != null) {
                    // See if the player has its own playlist.
                    Playlist currentList = player.getPlaylist();
                    if (currentList != null) {
                        playerUsesNewPlaylist = currentList.isSameAs(playlist);
                    } else {
                        // The player has no playlist so it should get one.
                        playerUsesNewPlaylist = true;
                    }
                }
                // Remember the repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio532837_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playerUsesNewPlaylist) {
                        player.setPlaylist(playlist);
                        player.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532837.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors collapse the refresh progress; a missing status is
                // ignored.
                String errorType = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if (errorType == null) {
                    return;
                } else {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorType);
                    switch (errorStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background task that synchronizes caching state with the actual data.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio532837 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needRefresh = false;
            // The playlist reference is read once, so a playlist swapped in while the loop runs is
            // handled by the next sync.
            Playlist pl = activity.playlist;
            if (pl != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                if (activity.player != null) {
                    // See if the player is playing this playlist.
                    boolean isSamePlaylist = pl.isSameAs(activity.player.getPlaylist());
                    // When another playlist is playing, isCurrentTrack is only consulted together
                    // with isSamePlaylist, which is then false.
                    AudioItem playerItem = isSamePlaylist ? activity.player.getCurrentItem() : AudioItem.empty();
                    int count = pl.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = pl.getItem(i);
                        if (audioItem != null) {
                            String from = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameAs(playerItem);
                            // If the track has been cached, make sure the status is set properly.
                            if (activity.cacheService.isReady(from)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(from);
                                // Make sure the track is really downloaded.
                                if (cacheItem.pinned) {
                                    boolean downloaded = cacheEnabled && Audio532837.isCachedFile(activity, cacheItem.fileName);
                                    if (!downloaded) {
                                        // The file is missing. Reset the status.
                                        activity.cacheService.setDownloaded(from, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // An unpinned item recorded as DOWNLOADED is confirmed when
                                    // its file exists and reset to NONE otherwise; both branches
                                    // count as a change.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloaded = cacheEnabled && Audio532837.isCachedFile(activity, cacheItem.fileName);
                                        if (downloaded) {
                                            activity.cacheService.setDownloaded(from, true);
                                        } else {
                                            activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued cacheable non-live item is
                                // started here.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // If the item is queued and auto-download is enabled,
                                    // download the item.
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.cacheService.downloadFile(audioItem.url);
                                    }
                                } else {
                                    // Only the player's current track of this playlist may stay
                                    // PLAYING or STREAMING; any other track in those states is set
                                    // to STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        // Make sure only the currently playing track has this status.
                                        if (!isSamePlaylist || !isCurrentTrack) {
                                            activity.cacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                            needRefresh = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, untouched when stopped.
                            if (isSamePlaylist && isCurrentTrack) {
                                // This item is the player's current track so make sure its status is correct.
                                if (activity.player.isPlaying()) {
                                    if (activity.player.isStreaming()) {
                                        activity.cacheService.setStatus(from, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(from, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else {
                                    if (activity.player.isPaused()) {
                                        activity.cacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the disk checks run; play states are left as they are.
                    int count = pl.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = pl.getItem(i);
                        if (audioItem != null) {
                            String from = audioItem.url;
                            // If the track has been cached, make sure the status is set properly.
                            if (activity.cacheService.isReady(from)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(from);
                                if (cacheItem.pinned) {
                                    boolean downloaded = cacheEnabled && Audio532837.isCachedFile(activity, cacheItem.fileName);
                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(from, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloaded = cacheEnabled && Audio532837.isCachedFile(activity, cacheItem.fileName);
                                        if (downloaded) {
                                            activity.cacheService.setDownloaded(from, true);
                                        } else {
                                            activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object arg) {
            boolean needRefresh = ((Boolean) arg).booleanValue();
            // A cancelled task does not touch the list, since a newer sync or onStop has taken
            // over.
            if (!isCancelled()) {
                if (needRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
