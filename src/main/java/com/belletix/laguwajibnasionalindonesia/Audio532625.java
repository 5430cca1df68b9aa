/*
 * An activity that lists a fixed set of audio tracks in a RecyclerView above play, pause, seek,
 * previous, next, shuffle and repeat controls. It drives a bound AudioService that does the
 * playing and a bound AudioCacheService that downloads tracks. The playlist is either built
 * straight from resource arrays or, when those arrays are expandable, loaded or expanded by a
 * playlist manager service that answers through local broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers three broadcast receivers, and onStop saves, unbinds
 * and unregisters them, so the service fields are only dependable between those two calls. When
 * the audio service connects, this activity's playlist is reconciled with the service's and any
 * requested auto-play starts; AudioServiceReceiver then keeps the seek bar, title and buttons in
 * step with playback. Context-menu groups drive set-as-ringtone (after write-settings and storage
 * permission steps), sharing, track-info dialogs and cache downloads.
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
 * Serves as the click listener for the control buttons and as both listeners of the playlist
 * adapter, so row taps arrive in onItemClick and long-press menus in onCreateItemContextMenu.
 */
public class Audio532625 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Holds -1 until onCreate resolves it through AppInfo.getLabelResId; it is later passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int themeStyle = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    /**
     * Replaced in onStart from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex, remembers one set-as request (1 ringtone, 2 notification, 3
     * alarm) and its row across the permission dialogs, the system settings screen and
     * instance-state saving; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the visible
     * toast instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarColors, which onCreate calls before any control
     * is shown; normalColor tints the controls and activeColor tints the shuffle and repeat
     * indicators when those modes are off.
     */
    private int normalColor = -0x20000001;
    private int activeColor = -0x20000001;
    private int toolbarColor;
    private TextView totalTimeView;
    /**
     * Set only while the menu holds a refresh item; expanding its action view marks a playlist
     * expansion in progress, and null means the menu is not built or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect; serviceBindRequested stops
     * onStart and playTrackAt from binding twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity, so runnables posted from fetch callbacks run on the thread that
     * built this activity.
     */
    private final Handler handler = new Handler();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service instance; the null checks below cover the case where
            // it yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes controls first so the seek bar, times and title reflect whatever the
            // service is already doing before any playlist swap.
            updatePlaybackUi();

            // A service paused on this playlist is shown by blinking the elapsed-time text, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this activity's playlist without starting
                // playback, so later controls act on the shown list.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; it is
                // cleared once used so a later rebind does not restart the track.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators reflect the persisted modes, which need the connected service only as a
            // fallback.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still holds the last instance, and onStop
            // uses serviceBindRequested to decide about unbinding.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio service; the cache service is used directly from
            // here on instead of through start intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The cache service is given two fixed file names before syncing.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.preloadFile("Audio532625_cache.dat");

            // With the cache now bound, a sync can start; startCacheSync returns at once if the
            // playlist has not arrived yet, and setupPlaylistView starts it later.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // dataSession is dropped together with the binding.
            dataSession = null;
        }
    };
    /**
     * The metadata fetch started by onPrepareDialog for dialog 3; null when no fetch runs, and
     * cancelled by the progress dialog's cancel listener and onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * The item whose info is being fetched; saved as a Parcelable in onSaveInstanceState so a
     * recreated activity resumes the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Each tick flips the elapsed-time view between visible and invisible; started while playback
     * is paused and stopped by stopTimeBlink, which leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                // The toggle is flipped after use, so the first tick hides the view when the state
                // starts false.
                titleBlinkState = !titleBlinkState;
            }
        }
    });
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private AudioCacheService audioCacheService;
    private CacheConnectionState dataSession;
    private boolean cacheServiceBound;
    /**
     * Set when a playlist expansion starts before the refresh menu item exists;
     * onCreateOptionsMenu then calls updateRefreshState. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true once the resource arrays
     * are found expandable.
     */
    private boolean needRefreshAction;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays; governs saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    private CacheSyncTask cacheSyncTask;
    private boolean titleBlinkState = false;
    /**
     * Polls the service position once a second while it plays, rescheduling itself through
     * seekBar.postDelayed; once playback stops it stops posting, and updatePlaybackUi starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // The service reports -1 when it has no position, so the text falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Only a playing service keeps the loop alive; a pause or stop ends it after this
                // tick.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index to start once both the playlist and the service are available; -1 means no
     * request.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog (id 2) is open; saved in instance state and cleared by the
     * dialog's OK or cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, read from the view when state is saved and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's URL by isNewBadHtml before a metadata fetch; saved and
     * restored under its own instance-state key.
     */
    volatile String lastBadHtml;

    /**
     * Each flag gates both adding its context-menu entry in onCreateItemContextMenu and acting on
     * it in onContextItemSelected; all start enabled here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read by onCreateOptionsMenu: true pins share as an always-shown toolbar action, false
     * removes it.
     */
    private boolean shareActionVisible = true;

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then adds the item
     * URL after a space when hasWebUrl holds. Title "A", artist "B" and year "1945" give "A (B,
     * 1945)". Without a title only the URL is used. A null item, or one with no title and no URL,
     * yields an empty string.
     */
    private String getNowPlayingText(AudioItem trackToDescribe) {
        // Starting from an empty string is what lets a null item or one with nothing usable fall
        // through to the empty return below.
        String trackName = "";
        if (trackToDescribe != null) {
            String trackTitle = trackToDescribe.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                trackName = trackTitle;

                String trackArtist = trackToDescribe.artist;
                String trackAlbum = trackToDescribe.album;
                String trackYear = trackToDescribe.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // The parenthesised part is built only from present fields, so commas never lead
                // or trail: artist "B" with album "C" gives " (B, C)", album only gives " (C)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";

                    if (hasArtist) {
                        trackName += trackArtist;

                        if (hasAlbum) {
                            trackName += ", " + trackAlbum;
                        }

                        if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackName += trackAlbum;

                        if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackName += trackYear;
                    }

                    trackName += ")";
                }

                // The URL goes after the title block; with title "A" and URL "u" the text becomes
                // "A u".
                if (trackToDescribe.hasUrl()) {
                    trackName = (trackName.length() > 0 ? trackName + " " : trackName) + trackToDescribe.url;
                }
            } else {
                String trackURL = trackToDescribe.url;
                if (trackURL != null && trackURL.length() > 0) {
                    trackName = trackToDescribe.url;
                }
            }
        }
        // Callers treat an empty result as no description and substitute the app name.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Builds playlist settings (key, expand mode, persisted shuffle and repeat modes, this class
     * name), stores them in the manager's static slot, then asks the manager service to expand the
     * resource arrays into a playlist; the result returns as a PLAYLIST_EXPANDED or ERROR
     * broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio532625_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio532625/playlist_973729_495624_532625";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();

        // The settings go into the manager's static slot before the intent is sent.
        Audio532625_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The manager receives resource ids, not the arrays, plus the JSON file name and a request
        // to save after expanding.
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio532625_track_files);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio532625_track_titles);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio532625_track_descriptions);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio532625_track_types);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532625_playlist.json");
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Marks refresh as running; PLAYLIST_EXPANDED or an ERROR_EXPANDING status clears it
        // through clearRefreshState.
        updateRefreshState();
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync() {
        if (audioCacheService == null || playlist == null) return;
        // A sync still running is cancelled so at most one task walks the playlist; the new task
        // reads this activity's fields through its activity reference.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Called whenever a new playlist becomes current: from onCreate for a resource-built list, and
     * from the loaded and expanded broadcasts.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) return;
        // Cache state is rechecked against the new tracks before rows are drawn; the call returns
        // early if the cache service is not bound yet.
        startCacheSync();

        // The first call creates the adapter with this activity as context and both listeners;
        // later calls only swap the playlist so the existing adapter and its views are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio532625));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position that savePlaybackState wrote to this activity's own
        // preferences, defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A requested track starts only when the service is idle: stopped, or paused on a
        // different playlist. If it is playing, or paused on this same list, the request is
        // dropped; either way it is cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist oldPlaylist = audioService.getPlaylist();
                boolean isChangingPlaylist = playlist.isSameAs(oldPlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isChangingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist oldPlaylist = audioService.getPlaylist();
                boolean isChangingPlaylist = playlist.isSameAs(oldPlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isChangingPlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A preferences file shared by name, holding shuffle and repeat modes; it differs from
     * getPreferences, which holds this activity's scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Treats a missing telephony manager as a phone and only PHONE_TYPE_NONE as not a phone; used
     * to offer and permit setting a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        String className = "Audio";

        return className.toLowerCase() + "_event";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by handleWriteSettingsPermission; on
        // return the saved request moves on to the storage permission step, or is dropped if the
        // permission is still missing.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts; the callers here pass
     * only these three types, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * True only when the service is known and holds a playlist that isSameAs this one; most
     * playback controls and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();

            isPlayingThisPlaylist = playlist.isSameAs(playingPlaylist);
        }

        return isPlayingThisPlaylist;
    }

    /**
     * False for a null or empty name or an unbound cache; otherwise checks on disk the path the
     * cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service already holds this activity's current playlist, no track lookup
                // is needed; otherwise the service's current track is located in the new list.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service holding an unrelated playlist is left alone and the new list is
                    // not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only when its item still matches
                    // what the service is playing; otherwise the new list is searched by item,
                    // then by URL, and -1 means not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            trackIndex = newPlaylist.indexOf(currentTrackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentTrackItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Only an index valid in the new list is applied, so a missing track leaves
                    // the new list's own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Row menus are built with the row position as item id and an action number as group id, so
     * the id selects the track and the group selects what to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        if (itemIndex != -1) {
            AudioItem selectedItem;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound; the group number
                // doubles as the request code that handleStoragePermission and
                // onRequestPermissionsResult map to a RingtoneManager type.
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write-settings comes first; without it the user is sent to the system
                        // screen and onActivityResult resumes the request on return.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemIndex);
                        } else {
                            handleWriteSettingsPermission(1, itemIndex);
                        }
                    }

                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemIndex);
                        } else {
                            handleWriteSettingsPermission(2, itemIndex);
                        }
                    }

                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemIndex);
                        } else {
                            handleWriteSettingsPermission(3, itemIndex);
                        }
                    }

                    break;
                // Shares the row's description, or "listening to" plus the app name when the item
                // has neither title nor URL.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        int errorMessageId = 0;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                String textToShare = getNowPlayingText(selectedItem);

                                if (textToShare.length() == 0) {
                                    String appName = AppInfo.getAppName(this, themeStyle);
                                    textToShare = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessageId = R.string.error_no_playlist;
                        }

                        // Exactly one of the intent or an error message is set when a playlist
                        // exists, so the user always gets either the share sheet or a toast.
                        if (intent != null) {
                            startActivity(intent);
                        } else if (errorMessageId != 0) {
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                // Remembers the row and shows progress dialog 3; onPrepareDialog starts the fetch,
                // and showTrackInfoDialog later replaces it with the info dialog.
                case 6:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLive();
                            gettingTrackInfo = selectedItem;
                            showDialog(3);
                        }
                    }

                    break;
                // Download-and-play applies only to cacheable, non-live rows. A PLAY intent for
                // the audio service is wrapped in a PendingIntent that the download completion
                // fires.
                case 11:
                    if (playlist != null && (selectedItem = playlist.getItem(itemIndex)) != null &&
                            selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        // Fresh request codes from IdGenerator keep this PendingIntent and the
                        // load PendingIntent distinct from earlier ones, since PendingIntents with
                        // equal intents and codes are shared.
                        int playIntentRequestCode = IdGenerator.next();
                        Playlist originalPlaylist = playlist;
                        String trackName = selectedItem.title;

                        Intent intentToServiceAfterCaching = new Intent(
                                "com.belletix.laguwajibnasionalindonesia.audio.action.PLAY",
                                null, this, AudioService.class);

                        intentToServiceAfterCaching.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", itemIndex);
                        intentToServiceAfterCaching.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

                        if (originalPlaylist != null) {
                            String originalPlaylistId = originalPlaylist.id;
                            intentToServiceAfterCaching.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", originalPlaylistId);
                        }

                        String playlistManagerActionPrefix = Audio532625_PlaylistManager.getActionPrefix();
                        intentToServiceAfterCaching.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerActionPrefix);

                        if (trackName != null && !trackName.isEmpty()) {
                            intentToServiceAfterCaching.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", trackName);
                        }

                        String playlistFilename = "Audio532625_playlist.json";
                        // The play request also carries a PendingIntent that loads this activity's
                        // saved playlist file through the manager.
                        Intent loadIntent = Audio532625_PlaylistManager.createLoadIntent(this, playlistFilename);
                        intentToServiceAfterCaching.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, playIntentRequestCode,
                                intentToServiceAfterCaching, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay starts it, carrying the same play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                                intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                // Download only: the same cacheable, non-live check, with autoplay off when the
                // service has to be started.
                case 12:
                    if (playlist != null && (selectedItem = playlist.getItem(itemIndex)) != null &&
                            selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.url);
                        } else {
                            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }

                    break;
                // Cancelling works only through a bound cache service.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }

                    break;
                // Both play groups go through the same path as tapping the row.
                case 14:
                case 15:
                    playTrackAt(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause applies only to the row that is the current track of the playlist the
                // service holds; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isPlayingThisPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isPlayingThisPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                // Restarts from the beginning: the current track is sought to 0 and its stored
                // progress reset, while other rows only have their stored progress reset, which
                // needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isHandled = false;
                        boolean isPlayingThisPlaylist =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isPlayingThisPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(
                                        playlist.getUrl(itemIndex), 0);
                            }

                            isHandled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(itemIndex), 0);
                            isHandled = true;
                        }

                        // Rows are redrawn only when something changed, so a row with nothing
                        // reset leaves the list untouched.
                        if (isHandled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Deletes the cached file, through the bound service or by starting it with a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.url);
                            } else {
                                Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            }
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Any group handled above consumes the selection, including when its guards made it do
            // nothing.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Moves this playlist's current index, then looks up the item through the adapter; only when
     * the item and the service both exist is the playlist handed to the service and a PLAY intent
     * sent with the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem =
                adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next updatePlaybackUi replace the title
            // with the service's now-playing text.
            trackTitleView = null;

            // Binding here covers a tap made before onStart's bind connected; onServiceConnected
            // then refreshes the controls, so the refresh is needed only when already bound.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Each text setter looks its view up once and keeps it; onStop clears trackTitleView and the
     * seek bar so the next start looks them up again.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Ends the paused blink and leaves the time visible; without the visibility reset a stop
     * during a hidden tick would leave the time blank.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, because it is saved with
     * instance state and compared against the no-track placeholder.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Before the menu exists the request is parked in startProgressWhenReady, and
     * onCreateOptionsMenu replays it once the refresh item is created.
     */
    private void updateRefreshState() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any parked request, so a finished expansion is not
     * shown as running on the next menu build.
     */
    private void clearRefreshState() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up afresh each time because onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // No service, or a service on another playlist, leaves the controls idle: disabled
            // seek bar, 0:00 times, play button and the no-track title.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // Until the service is ready no duration is known, so the bar stays at 0 and the
                // play or pause choice below still applies.
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when none is shown or
                    // it is the placeholder, so text already set by a broadcast stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String position = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        position = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(position);

                    // A duration of -1 is shown as 0:00.
                    int duration = audioService.getDuration();
                    String totalDuration = "0:00";
                    if (duration != -1) {
                        totalDuration = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(totalDuration);

                    // Restarts the once-a-second progress loop, which stops on its own when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set on every refresh; a user drag seeks only while the service
                // plays this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
            }
        }
    }

    /**
     * The pause button shows only when playback is running on this playlist; callers pass false
     * for paused, so a paused track shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingOrPaused = false;

        if (isPlaying && isPlayingThisPlaylist()) {
            isPlayingOrPaused = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingOrPaused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingOrPaused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A toolbar colour of -1 means take the primary colour of the theme named by toolbar_theme;
     * otherwise the given colour is used. activeColor is that theme's inactive variant of
     * normalColor, or normalColor itself when the theme attribute is missing.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int controlTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (controlTheme != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, controlTheme));
            }
        } else {
            normalColor = toolbarColor;
        }

        activeColor = normalColor;

        int controlTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (controlTheme != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, controlTheme), normalColor);
        }

        ImageView playButton;
        ImageView pauseButton;
        TextView titleTextView;
        TextView currentTime;
        ImageView prevButton;
        ImageView nextButton;
        ImageView shuffleIndicator;
        ImageView repeatIndicator;

        // Buttons, titles and times are tinted with normalColor, while the two mode indicators
        // start with activeColor.
        playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(normalColor);
        }

        currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }

        prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView =
                (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(normalColor);
        }

        // The indicators are redrawn last so an enabled shuffle or repeat mode switches to
        // normalColor.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Called when a metadata fetch finishes; it clears the fetch state at once and posts the
     * dialog work to the handler, which runs it on the thread that created this activity.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            Runnable task = new Runnable() {
                @Override
                public final void run() {
                    // Removes progress dialog 3 before the info dialog opens.
                    removeDialog(3);

                    String status = "";
                    // With real stream info the title gets the current song after a blank line,
                    // and a status block lists online state, current and unique listeners, peak
                    // and maximum listeners, and bitrate.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        status =
                                getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        nl + getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll position resets to the
                    // top.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Dialog 2 is built once by onCreateDialog and filled from these fields in
                    // onPrepareDialog each time it is shown.
                    showDialog(2);

                    isNewBadHtml(item.url);
                }
            };

            handler.post(task);
        }
    }

    /**
     * Reads the mode saved in the shared preferences under "REPEAT_MODE", defaulting to OFF; the
     * playlist and service are consulted only when the preferences object is null. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode
                    .valueOf(preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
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

    /**
     * OFF and unexpected values show the plain repeat icon in activeColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Same lookup as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode
                    .valueOf(preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * SHUFFLE only changes the tint and keeps whatever shuffle drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on both this playlist and the service's, shuffling each when turned on, then
     * saves the mode, redraws the icon and shows the message if one is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                audioServicePlaylist.shuffleMode = shuffleMode;
                // When the service's list has the same tracks as this one, it is not shuffled a
                // second time; with no local playlist it is always shuffled.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                        (playlist != null ? !audioServicePlaylist.hasSameTracks(playlist) : true)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Needs mounted external storage and a valid row. Live streams are refused, and only the
     * ringtone type also needs a phone; the work is done by SetRingtoneService, which is given the
     * item, the playlist folder and the type.
     */
    private void setMediaAsRingtone(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request before checking, so the permission result can finish it; with permission
     * held it runs now and clears the record.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck =
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Request codes 1, 2 and 3 match the context-menu groups and select the
            // RingtoneManager type.
            switch (requestCode) {
                case 1:
                    setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the system says a rationale is due, the user is asked first; OK requests the
            // permission, and cancel or dismiss drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio532625.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package
     * with request code 50; onActivityResult continues from there, and cancel or dismiss drops the
     * request.
     */
    private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The type is applied only when the first result is a grant; an empty results
                // array counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, granted or not, so a later result cannot
        // replay it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android 6.0 no runtime grant exists, so writing settings is always allowed there.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current track, in this activity's own preferences; runs in onPause and
     * before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItemIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands this activity's playlist to the manager's static slot and asks the manager to write it
     * to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.action.SAVE",
                null, this, Audio532625_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532625_playlist.json");

        Audio532625_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file, passing the oldest acceptable age; one day is
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMS) {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.action.LOAD",
                null, this, Audio532625_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532625_playlist.json");
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

        startService(intent);
    }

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
     * True only for a non-null URL that differs from lastBadHtml; with lastBadHtml null any real
     * URL counts as new, and a null URL returns false.
     */
    private boolean isNewBadHtml(String lastBadUrl) {
        boolean isNew = false;

        if (lastBadUrl != null) {
            isNew = !lastBadUrl.equals(lastBadHtml);
        }

        return isNew;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the service this playlist and its current index (0 when there is no
                // playlist) with player type 0.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this,
                                audioService.getClass());
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the service plays this playlist it moves tracks itself; otherwise only this
                // list's index moves and rows redraw, so the next play starts there.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                // The indicator toggles between sequential and shuffle.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }

                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this playlist, redraws the icon, persists the mode and
     * shows the message when given.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio532625_activity_title);

        // The control bar is inflated from its stub before buttons are looked up, since they live
        // in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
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

        // The list and layout manager must exist before setupPlaylistView, savePlaybackState and
        // playTrackAt use them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeStyle == -1) {
            themeStyle = AppInfo.getLabelResId(this);
        }

        boolean restoringTrackInfo;

        // Restores dialog, refresh and pending-permission state under the keys written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was running when state was saved counts as restoring track info, which
            // affects the load age chosen below.
            if (gettingTrackInfo != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra, so recreating the activity does not
        // restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle: an expandable playlist is loaded from its file, and a plain
        // one is built from the resource arrays and shown now.
        if (!Audio532625_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio532625_track_types,
                            R.array.Audio532625_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                final long millisecsPerDay = (24 * 60 * 60 * 1000);
                // A file up to one day old is accepted normally; with the info dialog open or
                // being restored, the age limit is 0.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? millisecsPerDay : 0);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.key = "Audio532625/playlist_973729_495624_532625";
                Playlist.PlaylistExpander filledBuilder = playlistBuilder.withResources(this,
                        R.array.Audio532625_track_files,
                        R.array.Audio532625_track_titles,
                        R.array.Audio532625_track_descriptions,
                        R.array.Audio532625_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.activityClassName = getClass().getName();
                playlist = filledBuilder.build();

                setupPlaylistView();
            }

        } else {
            // A busy manager will broadcast its result; the flags are recomputed only on a fresh
            // start, since recreation restored them, and the spinner returns if expansion is under
            // way.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio532625_track_types,
                                R.array.Audio532625_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio532625_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme-derived toolbar colour until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog and
        // for reading the scroll offset; closing it either way clears showingTrackInfo.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            // Dialog 3 is the fetch progress; cancelling it stops the running task and forgets the
            // item.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either pinned to the toolbar with its icon or removed from the menu.
        if (shareActionVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and an expansion that began
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshState();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the banner into the same layout once a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Stops the running metadata task and the blink timer, and drops the service reference before
     * the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Shuffle items leave isHandled false, so the base class also sees them and its answer
            // is returned.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                break;
            // Repeat items take effect only when a playlist exists; otherwise the base class
            // handles them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                isHandled = true;
                break;
            // Share prefers the service's now-playing text, when it is ready and not the
            // placeholder, plus the current item's URL; then this playlist's current item; then
            // "listening to" plus the app name.
            case R.id.share:
                String textToShare = "";
                if (audioService != null && audioService.isReady()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            textToShare = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.hasUrl()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }

                        textToShare += trackInfo.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = getNowPlayingText(playlist.getCurrentItem());
                }

                if (textToShare.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeStyle);
                    textToShare = getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);

                isHandled = true;

                break;
            // The scroll position is saved before the playlist is rebuilt, so setupPlaylistView
            // can restore it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                isHandled = true;

                break;
            // Scrolls to this playlist's current track only while the service plays or pauses this
            // playlist.
            case R.id.goto_current_track:
                if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                isHandled = true;

                break;
        }

        if (!isHandled) {
            boolean superHandledItem = super.onOptionsItemSelected(item);
            if (!superHandledItem) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the scroll position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2 the title falls back to the no-title string, and each of artist, album,
        // year, stream status and description shows heading, divider and text only when its field
        // is non-empty.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        String title = getString(R.string.track_has_no_title);

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }

                        titleTextView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // is laid out; scrolling at once would be limited by the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 starts the fetch that fills the info dialog; a missing item posts the error
            // runnable instead.
            case 3:
                if (gettingTrackInfo != null) {
                    final AudioItem trackToFetch = gettingTrackInfo;

                    if (trackToFetch.type.isLive()) {

                        // A live stream is queried with MetadataTask2 only when its URL differs
                        // from lastBadHtml; otherwise the info dialog opens with empty stream
                        // info.
                        if (isNewBadHtml(trackToFetch.url)) {
                            gettingTrackInfo = trackToFetch;

                            trackInfoTask = new MetadataTask2(new Audio532625MetadataCallback(this, trackToFetch));
                            ((MetadataTask2) trackInfoTask).execute(new String[]{trackToFetch.url});
                        } else {
                            showTrackInfoDialog(trackToFetch, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfo = trackToFetch;

                        Audio532625TrackInfoCallback callback = new Audio532625TrackInfoCallback(this, trackToFetch);

                        // Asset tracks are read from the APK through a file descriptor, with the
                        // playlist folder prefixed, so folder "songs" and URL "a.mp3" open
                        // "songs/a.mp3".
                        if (trackToFetch.isAsset()) {
                            trackInfoTask =
                                    new AssetMetadataTask(callback);

                            try {
                                String filename = trackToFetch.url;

                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                ((AssetMetadataTask) trackInfoTask)
                                        .execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Audio532625ShowTrackInfo(this, trackToFetch));
                                }
                            }
                        } else {
                            // Other tracks are read from their URL by FileMetadataTask.
                            trackInfoTask = new FileMetadataTask(callback);
                            ((FileMetadataTask) trackInfoTask).execute(
                                    new String[]{trackToFetch.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio532625TrackInfoError(this));
                    }
                }

                break;
        }
    }

    /**
     * Checks the submenu items that match the persisted modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean isSequential = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                int shuffleModeId = isSequential ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem subMenuItem = subMenu.findItem(shuffleModeId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(repeatModeId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, based on the manager's last status:
        // EXPANDED expands again, SAVED reloads the file with a one-day limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Audio532625_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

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
        // Flags a configuration change; onPause clears the flag again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the open dialog, so reopening it returns to the same
        // place.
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

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service once with a START intent and player type 0; the flag stops
        // duplicate binds until onStop or the connection clears it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag takes bindService's return value, so a failed bind is retried on the next
        // start.
        if (!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only if none exists, and onStop unregisters it and clears
        // the field, so registration pairs with this start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls now; if the service is not connected yet they show idle until
        // onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its file on stop unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Audio532625_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The running cache sync is cancelled before the cache service it uses is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped so the next start and the next title update look them up again.
        trackTitleView = null;
        seekBar = null;

        clearRefreshState();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // A swatch colour of -1 leaves the control bar background unchanged; the title colour, or
        // the theme colour when it is -1, tints the controls.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds a row's long-press menu with the row position as every item's id and the action
     * number as its group, matching onContextItemSelected; the track-info entry is added only when
     * the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Remote files can be downloaded into the cache (groups 11 and 12), and a download
            // can be cancelled (13) or deleted (19).
            if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null) {
                // A queued or downloading track offers cancel, a cached one offers delete, and any
                // other offers both download-and-play and download.
                CacheItem.CacheState cacheState = audioCacheService.getCacheItem(item.url).state;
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
    }

    /**
     * Negative positions come from rows no longer bound to an item and are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532625_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
            } else if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(broadcastAction)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list becomes current and is synced to
     * the service, a missing file triggers expansion, and an expansion error clears the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            if ("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(broadcastAction)) {
                // Worked out before the playlist is replaced: true when the service exists and
                // holds no list or the same list as the old one, in which case the service is
                // given the new list below.
                boolean isChangingPlaylist = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    isChangingPlaylist = false;
                }

                // The new list takes the persisted modes, since the file or expansion may carry
                // others.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio532625_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is written back so the file holds the modes
                    // applied above.
                    savePlaylist();

                    if (isChangingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist starts the elapsed-time blink again.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(broadcastAction)) {
                expandPlaylist();
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(broadcastAction)) {
                // Same steps as a load without saving, since expandPlaylist asked the manager to
                // save after expanding; the refresh spinner is then cleared.
                boolean isChangingPlaylist = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    isChangingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio532625_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isChangingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                clearRefreshState();
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(broadcastAction)) {
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532625.PlaylistManager.broadcast.ERROR"
                    .equals(broadcastAction)) {
                // Only an expansion error needs action, clearing the spinner; valueOf throws if
                // the status name is unknown.
                String statusString = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            clearRefreshState();

                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns audio service broadcasts into control updates; every broadcast is ignored unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context intentContext, Intent intent) {
            String broadcastAction = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                String stateName = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    // Stopped resets position and buttons and blanks the title, leaving the
                    // no-track placeholder as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) titleBlinker.start();

                        break;
                    // Playing runs a full refresh, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change so per-track indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                // Position updates move the bar and time only when the seek bar has been looked
                // up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
                String newStatusText = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while stopped, real text does not replace a
                // shown title, which is blanked instead.
                if (newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        newStatusText = "";
                    }
                }

                setTrackTitle(newStatusText);
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(broadcastAction)) {
                // Service errors are shown in the title line.
                String errorMessage = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background walk over the playlist that reconciles each cache record with the files on disk
     * and, when the audio service is known, with what is playing. It returns whether anything
     * changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio532625 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean isCacheChanged = false;
            // Snapshots the activity's playlist and service at start; the walk uses these even if
            // the fields change meanwhile.
            final Playlist syncPlaylist = activity.playlist;
            final AudioService syncService = activity.audioService;

            if (syncPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();

                if (syncService != null) {
                    boolean isCurrentPlaylist = syncPlaylist.isSameAs(syncService.getPlaylist());
                    // Outside the service's playlist an empty item is compared instead of the
                    // service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? syncService.getCurrentItem() : AudioItem.empty();
                    int trackCount = syncPlaylist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Cancellation is checked before each track, so a cancelled sync stops at
                        // the next row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem itemInfo =
                                        activity.audioCacheService.getCacheItem(url);
                                // A pinned record whose file is missing, or with caching disabled,
                                // is marked not downloaded.
                                if (itemInfo.pinned) {
                                    boolean fileExists = cacheEnabled &&
                                            activity.cachedFileExists(itemInfo.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        isCacheChanged = true;
                                    }
                                } else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled &&
                                            activity.cachedFileExists(itemInfo.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }

                                    isCacheChanged = true;
                                }

                                CacheItem.CacheState state = itemInfo.state;
                                // With auto-download on, queued cacheable non-live tracks start
                                // downloading; a PLAYING or STREAMING mark on any track other than
                                // the current one becomes STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);

                                        isCacheChanged = true;
                                    }
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, untouched otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (syncService.isPlaying()) {
                                    if (syncService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);

                                        isCacheChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);

                                        isCacheChanged = true;
                                    }
                                } else if (syncService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);

                                    isCacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; a pinned track whose file exists
                    // skips straight to the next row.
                    int trackCount = syncPlaylist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem itemInfo =
                                        activity.audioCacheService.getCacheItem(url);
                                if (itemInfo.pinned) {
                                    boolean fileExists = cacheEnabled &&
                                            activity.cachedFileExists(itemInfo.fileName);
                                    if (fileExists) continue;
                                    activity.audioCacheService.setDownloaded(url, false);
                                    isCacheChanged = true;
                                } else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled &&
                                            activity.cachedFileExists(itemInfo.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }

                                    isCacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the task is declared with raw Object types.
            return new Boolean(isCacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; rows redraw only for an uncancelled sync that changed
            // something and while the list view exists.
            Boolean isCacheChanged = (Boolean) result;
            if (!isCancelled() && isCacheChanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
