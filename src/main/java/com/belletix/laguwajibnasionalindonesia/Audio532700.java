/*
 * Drives a screen listing one playlist of audio tracks, playing them through a bound AudioService
 * while a bound AudioCacheService tracks downloads. The playlist comes from resource arrays or,
 * when expandable, from Audio532700_PlaylistManager, whose local broadcasts reach
 * PlaylistManagerReceiver, which swaps the playlist in and hands it to the service. Service state
 * reaches the UI on binding and through AudioServiceReceiver, and progressUpdater refreshes the
 * seek bar each second while playing. Context menu actions set system sounds after permission
 * round trips, share, download, or fetch metadata into the track info dialogs. Bindings and
 * receivers are made in onStart and released in onStop.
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
import android.graphics.drawable.Drawable;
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

import com.belletix.laguwajibnasionalindonesia.AudioService.PlaybackState;
import com.belletix.laguwajibnasionalindonesia.CacheItem.CacheState;
import com.belletix.laguwajibnasionalindonesia.Playlist.AdvanceReason;
import com.belletix.laguwajibnasionalindonesia.Playlist.RepeatMode;
import com.belletix.laguwajibnasionalindonesia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport and mode buttons and as the PlaylistAdapter's row click
 * and context menu listener; refreshList passes this activity to the adapter in both roles.
 */
public class Audio532700 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{
    /*
     *******************************************************************************************************************
     * CONSTANTS
     *******************************************************************************************************************
     */
    // Dialog IDs
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Dialog 3 is an indeterminate progress dialog: showing it makes onPrepareDialog start the
     * metadata fetch for pendingItem, and cancelling it cancels trackInfoTask. Dialog 2 then shows
     * the fetched fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    // Permission request codes
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    /**
     * Like SET_RINGTONE, each of these request codes doubles as the sound selector: startSetAction
     * and onRequestPermissionsResult map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
     * TYPE_ALARM, so the three codes must stay distinct.
     */
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    /**
     * Request code of the system write-settings screen, matched in onActivityResult; it is never
     * stored in pendingRequestCode, which holds only the sound codes 1 to 3.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int ID_RingtoneGroup = 1;
    /**
     * Group IDs name the action of a context menu entry, while each entry's item ID holds the
     * playlist position; onContextItemSelected switches on the group and reads the item ID back as
     * the index.
     */
    private static final int ID_NotificationGroup = 2;
    private static final int ID_AlarmGroup = 3;
    private static final int ID_ShareGroup = 4;
    private static final int ID_TrackInfoGroup = 6;
    private static final int ID_DownloadAndPlayGroup = 11;
    private static final int ID_DownloadGroup = 12;
    private static final int ID_CancelDownloadGroup = 13;
    private static final int ID_PlayGroup = 14;
    private static final int ID_ReplayGroup = 15;
    private static final int ID_PauseGroup = 16;
    private static final int ID_StopGroup = 17;
    private static final int ID_StartOverGroup = 18;
    private static final int ID_DeleteGroup = 19;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the max age passed to startPlaylistLoad on a normal
     * start and on restart.
     */
    private static final long DAY_IN_MILLISECS = 86400000L;

    /*
     *******************************************************************************************************************
     * STATIC VARIABLES
     *******************************************************************************************************************
     */
    private static boolean audioEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /*
     *******************************************************************************************************************
     * PRIVATE VARIABLES
     *******************************************************************************************************************
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. updateServiceState and AudioServiceReceiver compare it
     * with R.string.no_track to decide whether a title may be overwritten or blanked, and it is
     * saved as StatusText so the title survives recreation.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection and set to null in onDestroy; it stays null until
     * binding completes, so clicks and broadcasts can arrive while it is still null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's result from onStart and is cleared on disconnect and in onStop, so
     * onStart binds only when no binding is held and onStop unbinds only one that was made.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated by onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the description's scroll offset from it.
     */
    private View trackInfoView;

    // Track metadata items
    int trackInfoScrollY;
    /**
     * Fields displayed by dialog 2; package-visible, read by onPrepareDialog, which hides any
     * empty one, and written to and restored from the saved instance state under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, cleared when the fetch ends or is cancelled, and saved as GettingTrackInfo
     * so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel
     * it; null when no fetch runs.
     */
    MetadataTask trackInfoTask;
    /**
     * URI that hasChangedHtml compares against before a live stream is queried; volatile makes a
     * write from any thread visible to the main thread. Saved across recreation under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    // Miscellaneous
    private boolean playlistExpandable;
    /**
     * When set, the first service binding or refreshList call that finds both playlist and service
     * plays track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, present only while refreshNeeded keeps it in the menu; null before the
     * menu is built.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh progress request made before refreshItem existed; onCreateOptionsMenu
     * starts the progress once the item is found, and the flag is saved across recreation.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it,
     * onPrepareDialog fills the dialog only when it is set, it is saved across recreation, and in
     * onCreate it forces a playlist load with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. playerConnection may replace it with the service's own instance,
     * and PlaylistManagerReceiver replaces it with each newly loaded or expanded one.
     */
    private Playlist playlist;
    private CacheConnectionState cacheCallback;
    /**
     * Views looked up on first use and cached; onStop nulls progressBar and trackTitleView so they
     * are looked up again after a restart.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    //
    // Settings
    //
    int themeId = -1;
    /**
     * A set-as request waiting on a permission or settings round trip: the request code (1 to 3)
     * and the playlist index. -1 in either means none; both are set and reset together and saved
     * across recreation.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, whose text is replaced on each call instead of a new Toast
     * being made.
     */
    private Toast toast = null;

    //
    // Preference-related variables
    //
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives.
     * onStart binds only if neither is set; onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu entries and the share action; each starts true and
     * nothing in this class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;

    /**
     * Blink phase: each BlinkTimer tick shows the current time when this is true, hides it when
     * false, then flips it, so one on-off cycle takes two ticks.
     */
    private boolean textBlinkOn = false;

    /**
     * Created with the activity on its main thread; metadata results are posted through it so
     * dialog changes run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * once both playlist and service are available, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /*
     *******************************************************************************************************************
     * LISTENERS/HANDLERS
     *******************************************************************************************************************
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the AudioService from the binder, updates the display, then aligns the playlists:
        // if the service already holds a non-empty playlist that isSameAs ours, its instance is
        // adopted; a missing or empty one is replaced with ours. Pending auto-play runs
        // afterwards, since only now are both sides available.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateServiceState();
            // A paused track of this playlist is shown by a blinking time display.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            // Set up the playlist for playing, if we have one
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with no items counts as none and is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist instance if it holds the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes activity and service read one
                        // current index and playback state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it gets ours with auto-start turned
                    // off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Now play the requested track, if any
                if (autoPlayTrack >= 0) {
                    // Play the selected track
                    playTrackAt(autoPlayTrack);
                    // Both auto-play flags are cleared after use, so a later reconnection does not
                    // play the track again; autoPlayTrack wins when both are set.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            //
            // Load the shuffle and repeat settings
            //
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On binding, the cache service is pointed at its data file and this screen's cache file is
     * preloaded, then a sync starts; startCacheSync returns early if no playlist exists yet, and
     * refreshList starts it later.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio532700_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Each tick toggles the current time between visible and invisible; startBlinking starts it on
     * pause, and resetProgressDisplay stops it and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Redraws position and time, then reschedules itself in 1000 ms only while the service is
     * playing, so the chain ends on its own at pause or stop and updateServiceState starts it
     * again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && progressBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    progressBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    progressBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /*
     *******************************************************************************************************************
     * BUSINESS LOGIC
     *******************************************************************************************************************
     */
    /**
     * Returns a string describing the content of an AudioItem for use in sharing.
     *
     * @param item  the AudioItem to be described.
     * @return a descriptive string in the format Title (Artist, Album, Year)
     */
    private String buildNowPlayingText(AudioItem item){
        String text = "";
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String title = "";
        String artist = "";
        String album = "";
        String year = "";

        // Text is built only from a non-null item; a null item, or one with neither title nor URL,
        // leaves it empty.
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Present parts follow the title in the order artist, album, year, with ", " only
                // between present ones. Example: title "T", no artist, album "B", year "Y" gives
                // "T (B, Y)"; year alone gives "T (Y)"; none of the three gives just "T".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text = text + album;
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        } else if (hasYear) {
                            text = text + year;
                        }
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                // A URL is appended after one space, so the example above becomes "T (B, Y) U" for
                // URL "U".
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else if (item.url != null  &&  item.url.length() > 0) {
                // Without a title the URL alone is used, and artist, album and year are not
                // consulted.
                text = item.url;
            }
        }

        // The result is formatted into listening_to, and an empty text gives an empty result.
        String prefix = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        // An empty text returns an empty string, which the share callers replace with the app-name
        // message.
        return prefix;
    }

    /**
     * Sets an audio item as the system default ringtone, notification, or alarm sound,
     * requesting the storage permission first if necessary.
     *
     * @param requestCode the permission request code, which also selects the sound type.
     * @param type the playlist index of the audio item to be set.
     */
    private void startSetAction(int requestCode, final int type){
        // The request is recorded first so an answer arriving later, in onRequestPermissionsResult
        // or from the rationale dialog, knows which item and sound type to set.
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        // Without storage permission it asks, after a rationale dialog when the system recommends
        // one; with permission, the item is set at once and the pending request cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not yet granted. Determine whether to
            // explain why it is necessary before requesting it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an explanation, then request the permission
                // when the user acknowledges the dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the recorded code, so the result comes back to the
                                        // matching case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio532700.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel, or any other button, forgets the pending request so
                                    // it cannot be resumed later.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale dialog without a button also forgets
                                // the request.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // Request the permission. No need for an explanation.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
            }
        } else {
            // Permission is already available. Set the item as the chosen sound.
            switch (requestCode){
                // Codes 1 to 3 select the sound type; any other code sets nothing but still clears
                // the pending request below.
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist for this activity.
     *
     * @param maxAgeMilliSecs if the existing playlist is older than this parameter, then a new copy is loaded.
     * Specify 0 to force the playlist to be reloaded.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        // The manager reads Audio532700_playlist.json and answers by broadcast: PLAYLIST_LOADED
        // with the shared playlist, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
        // call expandPlaylist.
        Intent loadIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.action.LOAD",
                null, this, Audio532700_PlaylistManager.class);
        loadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532700_playlist.json");
        loadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Checks whether the given URI differs from the last one known to have bad HTML.
     *
     * @param uri the stream URI
     * @return true if the URI is not null and not the last bad one
     */
    private boolean hasChangedHtml(String uri) {
        // Example with lastBadHtml "U": uri "U" gives false and "V" gives true; with lastBadHtml
        // null every non-null uri gives true; a null uri always gives false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Fills in the track info fields from an item and its stream metadata.
     *
     * @param item the audio item
     * @param info the stream metadata, or null or empty if there is none
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // The empty marker is matched with != against what TrackInfo2.empty() returns, so only
        // that reference counts as no metadata.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes after a blank line: item title "R" and song "S" give
            // "R", two line separators, then "S".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // One line each, in this order: online or offline status, current and unique
            // listeners, peak, maximum and bitrate, all through formatted string resources.
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream metadata never fills artist, album or year here, so onPrepareDialog hides those
        // rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the pending fetch: its task and item are cleared, so a later cancel or save does not
     * act on a finished fetch.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * The track info text was replaced, so it is shown again from its top.
     */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track info dialog kept from before, so the next showDialog builds it anew.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO_ID);
    }

    /**
     * Replaces the progress dialog with the track info dialog.
     *
     * @param item the audio item
     * @param info the stream metadata
     */
    void handleStreamMetadata(final AudioItem item, final TrackInfo2 info) {
        // Fetch state is cleared at once on the caller's thread; the dialog work is posted to the
        // main-thread handler, whichever thread calls this.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog goes, fields are filled and scroll reset,
                    // then showingTrackInfo is set so onPrepareDialog fills dialog 2 instead of
                    // skipping it.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    // Display the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    hasChangedHtml(item.url);
                }
            });
        }
    }

    /**
     * Updates the current UI state of the shuffle indicator.
     *
     * @param mode the desired ShuffleMode.
     */
    private void updateShuffleIndicator(ShuffleMode mode){
        // SHUFFLE keeps whatever drawable is set and tints it with accentColor; SEQUENTIAL and any
        // other value restore the shuffle icon with tintColor.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the ShuffleMode, saves the setting for later use, and updates the UI state of the shuffle indicator.
     *
     * @param mode the desired ShuffleMode.
     * @param message a message to be displayed in the UI. Can be null if no message is to be displayed.
     */
    private void setShuffleMode(ShuffleMode mode, String message){
        // Set the shuffle mode of the playlist
        if (playlist != null) {
            // Sets the mode on the activity's playlist and on the service's, reshuffling when
            // switching to SHUFFLE; switching back to SEQUENTIAL only changes the mode field.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null){
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null){
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when the activity has no playlist or the
                // service holds different tracks; with the same tracks it keeps its current order.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        // Save the chosen ShuffleMode for later playlist use
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name and parsed back with valueOf in getSavedShuffleMode, so
                // renaming a ShuffleMode constant makes an old saved value throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a Toast with the new shuffle mode
        if (message != null && message.length() > 0){
            showToast(message);
        }
    }

    /**
     * Updates the current UI state of the repeat indicator.
     *
     * @param mode the desired RepeatMode.
     */
    private void updateRepeatIndicator(RepeatMode mode){
        // OFF shows the repeat icon tinted tintColor, ONE_TRACK the repeat-one icon tinted
        // accentColor, ALL_TRACKS the repeat icon tinted accentColor; any other value is drawn
        // like OFF.
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            Drawable repeatDrawable;
            switch (mode) {
                case OFF:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(repeatDrawable);
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatView.setImageDrawable(repeatDrawable);
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(repeatDrawable);
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(repeatDrawable);
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the RepeatMode, saves the setting for later use, and updates the UI state of the repeat indicator.
     *
     * @param mode the desired RepeatMode.
     * @param message a message to be displayed in the UI. Can be null if no message is to be displayed.
     */
    private void setRepeatMode(RepeatMode mode, String message){
        // Set the repeat mode of the service
        if (audioService != null) {
            // Unlike shuffle, the service's mode is set through setRepeatMode rather than on its
            // playlist; the activity's playlist field is set as well.
            audioService.setRepeatMode(mode);
        }

        // Set the repeat mode for the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the indicator
        updateRepeatIndicator(mode);

        // Save the chosen RepeatMode for later use
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Saved by enum name; getSavedRepeatMode parses it back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a Toast with the new repeat mode
        if (message != null && message.length() > 0){
            showToast(message);
        }
    }

    /**
     * Displays a modal dialog with a question and OK/Cancel buttons.
     *
     * @param message the question
     * @param clickListener listener for both buttons
     * @param cancelListener listener for cancelling the dialog
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener){
        // One listener serves both buttons, so callers tell them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Adjusts the display for the Play/Pause button to show either Play or Pause.
     * It shows pause if and only if playing is true and the audio service is
     * playing this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing){
        // Example: playing true while the service holds another playlist still shows Play. When
        // both views exist, exactly one of them is visible.
        boolean needPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (needPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (needPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the user to grant the WRITE_SETTINGS permission, which is
     * required to change the system sounds.
     *
     * @param requestCode the code request that caused this function to be called.
     * @param type the playlist index of the audio item to be set.
     */
    private void startWriteSettingsAction(int requestCode, final int type){
        // Records the request, then on OK opens the system write-settings page for this package
        // with code 50; onActivityResult resumes through startSetAction if writing was granted.
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the page for this app rather than the
                                // general list.
                                intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Displays a message to the user in a popup window.
     *
     * @param message the text to show
     */
    private void showToast(String message){
        // Null or empty messages show nothing.
        if (message != null  &&  message.length() > 0) {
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
     * applyThemeColors reads the toolbar_theme for the activity's Toolbar
     * and then uses that information to determine the correct color scheme for the
     * page.
     *
     * @param newColor the accent color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int newColor){
        // With -1 the accent is the toolbar theme's primary color; when the toolbar_theme
        // attribute resolves to 0, accentColor keeps its previous value. Any other value is used
        // directly.
        if (newColor == -1){
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = newColor;
            }
        } else {
            accentColor = newColor;
        }

        // Set the tint color as the color that contrasts with the accent color
        tintColor = accentColor;
        // tintColor becomes the toolbar theme's inactive color derived from accentColor, or
        // accentColor itself when there is no toolbar theme.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Tint the buttons
        ImageView img = (ImageView)findViewById(R.id.play);
        // Play, pause, prev, next, title and both times take accentColor; the shuffle and repeat
        // indicators take tintColor until updateModeIndicators re-tints them for their saved
        // modes.
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null){
            text.setTextColor(accentColor);
        }

        updateModeIndicators();
    }

    /**
     * Sets an audio item as the system default ringtone, notification, or alarm sound.
     *
     * @param index the index of the audio item to be set.
     * @param type one of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     */
    private void setAsRingtone(int index, int type){
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and for ringtones a phone radio. Each failure shows a toast and stops; on
        // success SetRingtoneService gets the item, the playlist folder and the type.
        String sdcardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Verify that the selected item is not a live stream
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Verify that the device is phone and not just a tablet
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are still allowed without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the service to set the sound
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets a string showing the duration of the currently playing song.
     *
     * @param timeString the string representing the total song time.
     */
    private void setTotalTimeText(String timeString){
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Starts playing the track corresponding to the given index in the playlist.
     *
     * @param index the index of the track
     */
    private void playTrackAt(int index){
        // The same index is used for the playlist and for the adapter lookup, so both must order
        // tracks alike. Nothing plays unless the adapter returns an item and the service is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selected = null;
        if (adapter != null) {
            selected = (AudioItem) adapter.getItem(index);
        }
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Playback is requested by intent, with the index as TRACK_INDEX.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    Audio532700.this, audioService.getClass());
            serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            //
            // Forget the track title view so that it is looked up again.
            // And if the service was not previously bound, then bind it to this activity.
            //
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind and the UI updates on
            // connection; otherwise it updates now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    /**
     * Sets a string showing the position in the currently playing song.
     *
     * @param timeString the string representing the current song position.
     */
    private void setCurrentTimeText(String timeString){
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Gets the analytics event prefix
     */
    private static String getEventPrefix(){
        // Always returns "audio_event": "Audio" lower-cased, then "_", then "event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Gets the string for the ringtone type description.
     *
     * @param type the type: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, or RingtoneManager.TYPE_NOTIFICATION.
     * @return string the type name.
     */
    private String getSetTypeLabel(int type){
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Any value outside the three RingtoneManager types throws, so callers must pass
                // one of them.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Sets the title of the currently playing track.
     *
     * @param trackName the text to show
     */
    private void setTrackTitle(String trackName){
        // statusText is stored even if the view is missing, so the saved state and title
        // comparisons see the latest text.
        statusText = trackName;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackName);
        }
    }

    /**
     * Launches the PlaylistManager, which asynchronously obtains all of the items for the playlist.
     */
    private void expandPlaylist(){
        Intent startIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio532700_PlaylistManager.class);
        // The playlist's key, modes and owning class travel through the static setSharedPlaylist,
        // while the intent carries only resource array IDs, the file name and the save flag.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio532700/playlist_973729_495624_532700";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio532700_PlaylistManager.setSharedPlaylist(expander.build());
        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532700_track_files);
        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532700_track_titles);
        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532700_track_descriptions);
        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532700_track_types);
        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532700_playlist.json");
        // Asks for the expanded result to be saved to the same file that startPlaylistLoad reads.
        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        // The progress shown here is stopped when PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshProgress();
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync() {
        // Needs both the bound cache service and a playlist; it is called when the cache binds and
        // from refreshList, so it runs once the later of the two exists.
        if (cacheService == null || playlist == null) {
            return;
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields from its background thread through this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Resets the playlist adapter and enables playback of the requested track of the playlist.
     */
    private void refreshList(){
        // Without a list view there is nothing to show and no auto-play is attempted.
        if (recyclerView == null) {
            return;
        }
        startCacheSync();
        // The adapter is created on first use; later calls hand it the current playlist so a
        // replaced playlist is shown.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, Audio532700.this, playlist, R.layout.audio_list_row_audio532700));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first fully visible row saved by savePlaylistState; 0 when nothing
            // was saved.
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }

        // Automatic playback (if requested)
        if (playlist != null && audioService != null) {
            // Auto-play waits for both playlist and service; when either is missing, the requests
            // stay for playerConnection to handle.
            if (autoPlayTrack >= 0) {
                // Check if the new playlist is the same as the one being played.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Play the selected track
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    // Plays only if the service is stopped, or paused on a different playlist, so
                    // it never interrupts playback. Example: paused on this same list, nothing
                    // plays but the request is still used up.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No requested track and no pending request: return without touching
                // autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                // Check if the new playlist is the same as the one being played.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Play the first track
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            // Reached after either branch, so a pending auto-play is consumed whether or not it
            // played.
            autoPlayPending = false;
        }
    }

    /**
     * Gets a reference to the activity's SharedPreferences.
     *
     * @return SharedPreferences
     */
    private SharedPreferences getPrefs(){
        // A named file, so these settings are not tied to this activity the way getPreferences is;
        // the list position and player state use getPreferences instead.
        SharedPreferences prefs = getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Gets the saved state of the repeat mode for the activity's playlist.
     *
     * @return RepeatMode the enum corresponding to the repeat mode.
     */
    private RepeatMode getSavedRepeatMode(){
        RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // The stored name defaults to OFF, so with readable preferences mode is never null and
            // the fallbacks below run only if getPrefs returns null. An unknown stored name makes
            // valueOf throw.
            mode = RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null){
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the saved state of the shuffle mode for the activity's playlist.
     *
     * @return ShuffleMode the enum corresponding to the shuffle mode
     */
    private ShuffleMode getSavedShuffleMode(){
        ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // Same pattern as getSavedRepeatMode: the default is SEQUENTIAL, and an unknown name
            // throws.
            mode = ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null){
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the current list index and playlist state.
     */
    private void savePlaylistState(){
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved, or 0 when none is, for refreshList to scroll back
        // to.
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
                    // Playback state is saved by enum name together with the current index.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Verifies that the device allows an app to write settings.
     *
     * @return true if the device allows the calling application to write settings; false if not.
     */
    private boolean canWriteSettings(){
        boolean result;
        // Before Android M there is no write-settings grant to check, so writing is taken as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Checks whether the current playlist is also playing in the audio service.
     *
     * @return true if the audio service is playing the playlist in this activity; false if not.
     */
    private boolean isPlayingThisPlaylist(){
        // True whenever the service holds a playlist that isSameAs ours, whether playing, paused
        // or stopped; callers test isPlaying or isStopped separately.
        boolean playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * Verifies that the device is a phone, not just a Wi-Fi-only device.
     *
     * @return true if the device is equipped to make telephone calls; false if not.
     */
    private boolean hasTelephony(){
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means a
        // device without a phone radio.
        boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    // Shows refresh progress on the refresh item, or defers it until the item exists
    private void startRefreshProgress(){
        if (refreshItem == null) {
            progressActive = true;
        } else {
            // With the item available the progress is shown now and nothing is left pending.
            MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
    }

    private void stopRefreshProgress(){
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also drops a deferred request, so onCreateOptionsMenu will not start
        // it later.
        progressActive = false;
    }

    /**
     * Updates the display to show the state of the audio service.
     */
    private void updateServiceState(){
        // The seek bar is looked up on every call, since onStop drops the cached reference.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            // Full display only for this playlist: enabled seek bar, position and duration, seek
            // listener and play/pause state. Otherwise the bar is disabled, both times read 0:00,
            // the title shows no_track and the rows are redrawn.
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isReady()) {
                    // The bar's range is the track duration, so bar progress and service position
                    // share units and a dragged value goes to seekTo unchanged.
                    progressBar.setMax(audioService.getDuration());
                    // The title comes from the service only when none is shown yet or the no-track
                    // placeholder is, so a newer broadcast title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTimeString = "0:00";
                    // -1 means no position is known; it shows 0:00 and an empty bar. The duration
                    // below follows the same rule.
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        currentTimeString = TimeFormatter.format(currentPosition);
                    } else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeString);
                    int duration = audioService.getDuration();
                    String durationString = "0:00";
                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationString);
                    if (audioService.isPlaying()) {
                        // Starts the one-second chain that progressUpdater continues while
                        // playing.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // Set up progress bar listener
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                //
                // Update the state of the Pause vs. Play button
                //
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable progress bar
                progressBar.setEnabled(false);
                // Not this playlist, or no service: the controls go back to an idle state.
                progressBar.setProgress(0);

                // Update the state of the Pause vs. Play button
                updatePlayPauseButtons(false);

                // Set the play time to zero
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Track title
                setTrackTitle(getString(R.string.no_track));
                resetProgressDisplay();

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so their state matches the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the current playlist to local storage.
     */
    private void savePlaylist(){
        Intent saveIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.action.SAVE", null, this, Audio532700_PlaylistManager.class);
        saveIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532700_playlist.json");
        // The playlist itself passes through the static setSharedPlaylist; the intent only names
        // the file.
        Audio532700_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blinking of the time display and shows it.
     */
    private void resetProgressDisplay(){
        // Stops blinking only when the time view exists, then makes it visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the time display.
     */
    private void startBlinking(){
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Sets the seek bar and the time display back to zero.
     */
    private void resetSeekBar(){
        // Looks up the seek bar again when onStop has dropped it.
        if (progressBar == null) {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows the saved shuffle and repeat settings on the indicators.
     */
    private void updateModeIndicators(){
        // The indicators reflect the saved modes, not the playlist fields.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Checks whether the cached copy of a file is present on the device.
     *
     * @param path the cached path
     * @return true if the cache service knows the file and it exists
     */
    private boolean isCachedFileAvailable(String path){
        // Resolves the cache-relative name through the service and checks the file on disk; false
        // when the cache is unbound or the name is null or empty.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a new playlist to the audio service, keeping the current track if the
     * service is playing a matching playlist.
     *
     * @param newPlaylist the playlist to hand over
     */
    private void syncServicePlaylist(Playlist newPlaylist){
        // Needs a bound service and a new playlist. If the service already has a playlist, the new
        // one takes its playback state and, when they match, its current track; the new one is
        // then handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // isEqualTo compares against the activity's playlist field, which the receiver has
                // already set to newPlaylist; when they are equal the track index is not
                // recovered.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // The service is playing an unrelated playlist, which is left in place.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it still points at the current item;
                    // otherwise the item is looked up in the new list by item, then by URL.
                    // Example: the current track moved from 3 to 5 in a reload, so 5 is found and
                    // set.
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
                    // An index not found, -1, is not set, leaving the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, so the new list reports the
                // service's real playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The new playlist reaches the service even when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Called when a list item is clicked.
     *
     * @param position the position of the item
     */
    @Override
    public void onItemClick(int position){
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        // Analytics event data (not reported)
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Interface implementation for PlaylistAdapter.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Set the context menu header
        if (playlist != null && playlist.isValidIndex(position)) {
            // Every entry takes the position as its item ID, which onContextItemSelected reads
            // back; an invalid position produces no entries at all.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add track info
                menu.add(ID_TrackInfoGroup, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, the same rule setAsRingtone
            // enforces.
            if (ringtoneEnabled && hasTelephony()){
                menu.add(ID_RingtoneGroup, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ID_NotificationGroup, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ID_AlarmGroup, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ID_ShareGroup, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // A remote file can be downloaded into the cache, its download cancelled, or the
            // downloaded copy deleted.
            if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
                // The cache state picks the entries: queued or downloading offers cancel, already
                // cached offers delete, anything else offers download and download-and-play.
                CacheState cacheState = cacheService.getCacheItem(item.url).state;
                if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
                    menu.add(ID_CancelDownloadGroup, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(item.url)) {
                    menu.add(ID_DeleteGroup, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(ID_DownloadAndPlayGroup, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(ID_DownloadGroup, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio532700_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings page: if writing is now allowed the recorded request
        // resumes through startSetAction, which may still ask for storage permission; if not, it
        // is dropped.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    startSetAction(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view ID; views other than these buttons are ignored.
        if (v == null) { return; }
        int buttonId = v.getId();
        if (buttonId == R.id.play) {
            //
            // Play button
            //
            if (audioService != null) {
                //
                // Initialize the playlist for the service in case it is not set up yet
                //
                audioService.setPlaylist(playlist);
                // Play hands over the whole playlist and asks for its current index, or 0 with no
                // playlist.
                audioService.startIndex = 0;

                // Send an intent to the service to play the track
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                // Analytics event data (not reported)
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            //
            // Pause button
            //
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (buttonId == R.id.stop) {
            //
            // Stop button
            //
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (buttonId == R.id.prev){
            //
            // Previous track button
            //
            if (isPlayingThisPlaylist()) {
                // When the service holds this playlist, prev and next are sent to it; otherwise
                // only this playlist's current index moves and the rows are redrawn, without
                // playing anything.
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next){
            //
            // Next track button
            //
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle){
            //
            // Shuffle mode indicator
            //
            ShuffleMode mode = getSavedShuffleMode();
            // Toggles from the saved mode, not the playlist field, so it agrees with the
            // indicator.
            if (mode == ShuffleMode.SEQUENTIAL){
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat){
            //
            // Repeat mode indicator
            //
            RepeatMode mode = getSavedRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
            switch (mode){
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // Handle item selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the item ID, which is the position in the list
        int id = item.getItemId();
        Intent startIntent;

        // The item ID is the playlist position set in onCreateItemContextMenu; NO_ID means the
        // entry carries none.
        if (id == View.NO_ID) {
            // Not relevant
            return super.onContextItemSelected(item);
        }

        // Cases that return true have acted; those that break fall through to the final return
        // true, so any entry in a known group counts as handled even when its checks fail.
        switch (item.getGroupId()) {
            case ID_RingtoneGroup:
                if (ringtoneEnabled) {
                    // Without write-settings permission the settings page comes first; either path
                    // records the request so it can resume later.
                    if (canWriteSettings()) {
                        startSetAction(PERMISSIONS_REQUEST_SET_RINGTONE, id);
                    } else {
                        startWriteSettingsAction(PERMISSIONS_REQUEST_SET_RINGTONE, id);
                    }
                    return true;
                }
                break;
            case ID_NotificationGroup:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetAction(PERMISSIONS_REQUEST_SET_NOTIFICATION, id);
                    } else {
                        startWriteSettingsAction(PERMISSIONS_REQUEST_SET_NOTIFICATION, id);
                    }
                    return true;
                }
                break;
            case ID_AlarmGroup:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetAction(PERMISSIONS_REQUEST_SET_ALARM, id);
                    } else {
                        startWriteSettingsAction(PERMISSIONS_REQUEST_SET_ALARM, id);
                    }
                    return true;
                }
                break;
            case ID_ShareGroup:
                // Share an item with another app
                if (shareEnabled) {
                    startIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            // An empty share text, from an item with no title or URL, falls back
                            // to the listening_to message with the app name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            startIntent = new Intent(Intent.ACTION_SEND);
                            startIntent.setType("text/plain");
                            startIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (startIntent != null) {
                        startActivity(startIntent);
                        return true;
                    }
                }
                break;
            case ID_TrackInfoGroup:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        item1.type.isLive();

                        // Store the item for subsequent metadata operations,
                        // then show the dialog to get and display track info.
                        pendingItem = item1;
                        // Showing dialog 3 makes onPrepareDialog start the fetch for pendingItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                return true;
            case ID_PauseGroup:
                if (audioService != null && playlist != null) {
                    // Pause, stop and start over act only when the service holds this playlist and
                    // the position is valid.
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id);
                    if (isSamePlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case ID_StopGroup:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id);
                    if (isSamePlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case ID_StartOverGroup:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id);
                    boolean modified = false;
                    // For this playlist, start over also seeks the service to 0; in both branches
                    // the item's saved cache progress is reset when the cache is bound, and the
                    // rows are redrawn.
                    if (isSamePlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(id), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(id), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case ID_PlayGroup:
            case ID_ReplayGroup:
                playTrackAt(id);

                // Analytics event data (not reported)
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            case ID_DownloadAndPlayGroup:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLive()) {
                        // The play intent fires when the download completes. It carries track
                        // index, playlist ID, manager action prefix, title, and a PendingIntent
                        // for loading the playlist file; two IdGenerator values give the two
                        // PendingIntents distinct request codes.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;

                        // Intent that plays the item once it has been downloaded
                        startIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", id);
                        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio532700_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio532700_PlaylistManager.createLoadIntent(this, "Audio532700_playlist.json");
                        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (resultPendingIntent != null) {
                            // A bound cache service downloads directly with the completion intent;
                            // otherwise a DOWNLOAD intent hands the URL and the intent to
                            // AudioCacheService through startService.
                            if (cacheService != null) {
                                cacheService.download(item2.url, false, true, resultPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item2.url);
                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            // No PendingIntent was created, so nothing is downloaded.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Analytics event data (not reported)
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case ID_DownloadGroup:
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(id);
                    if (item3 != null  &&  item3.isCacheable() && !item3.type.isLive()) {
                        // Same bound-or-intent split as download-and-play, without auto-play.
                        if (cacheService != null) {
                            cacheService.downloadFile(item3.url);
                            return true;
                        }
                        startIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item3.url);
                        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                        startService(startIntent);
                        return true;
                    }
                }
                break;
            case ID_CancelDownloadGroup:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null  &&  cacheService != null) {
                    AudioItem item4 = playlist.getItem(id);
                    if (item4 != null) {
                        cacheService.cancelDownload(item4.url);
                        return true;
                    }
                }
                break;
            case ID_DeleteGroup:
                if (playlist != null) {
                    AudioItem item5 = playlist.getItem(id);
                    if (item5 != null) {
                        // Deletes through the bound service, or by a DELETE intent when it is not
                        // bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item5.url);
                            return true;
                        }
                        startIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item5.url);
                        startService(startIntent);
                        return true;
                    }
                }
                break;
            default:
                // Not relevant
                return super.onContextItemSelected(item);
        }

        // Reached after any break, marking the entry handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, reads an auto-play request, then
        // either starts a playlist load (expandable) or builds the playlist from resource arrays
        // at once; it ends with ads, rotation and theme colors.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the main activity title
        setToolbarTitle(R.string.Audio532700_activity_title);

        // Set the music controls layout manually
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null){
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the ID from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            // A failed inflation hides the stub.
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Handle button clicks
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        //
        // Previous track buttons
        //
        ImageButton prevTrackButton = (ImageButton)findViewById(R.id.prev);
        if (prevTrackButton != null){
            prevTrackButton.setOnClickListener(this);
        }

        //
        // Next track buttons
        //
        ImageButton nextTrackButton = (ImageButton)findViewById(R.id.next);
        if (nextTrackButton != null){
            nextTrackButton.setOnClickListener(this);
        }

        //
        // Shuffle button
        //
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null){
            shuffleButton.setOnClickListener(this);
        }

        //
        // Repeat button
        //
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null){
            repeatButton.setOnClickListener(this);
        }

        //
        // Set up the list view
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get settings
        if (themeId == -1) {
            themeId = AppInfo.getLabelResId(this);
        }

        //
        // Set up UI state based on the prior state, if available
        //
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys: dialog flags, the item
        // being fetched, track info strings, status text, action bar flags and the pending set-as
        // request.
        if (savedInstanceState != null) {
            //
            // Determine if we were previously displaying the track info dialog
            //
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item marks a fetch that was under way, which makes the playlist
            // load below use max age 0.
            gettingTrackInfo = pendingItem != null;

            //
            // Track info strings
            //
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when no scroll offset was saved, which happens when dialog 2 was not
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            //
            // Status text
            //
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            //
            // Action bar items
            //
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Missing keys give -1, meaning no pending request.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
        }

        //
        // Get the auto-play track, if requested
        //
        Intent trackIntent = getIntent();
        // Read only on a fresh start, so recreation does not play the track again.
        if (trackIntent != null && savedInstanceState == null) {
            autoPlayTrack = trackIntent.getIntExtra("AutoPlayTrack", -1);
            trackIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        //
        // Playlist management
        // This activity starts up immediately even if the playlist must be
        // obtained asynchronously.
        //
        if (!Audio532700_PlaylistManager.isLoading(this)) {
            // Check if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532700_track_types, R.array.Audio532700_track_files);

            // Expandable playlists are loaded from the saved file, reused if under a day old; a
            // track info dialog shown or being fetched forces max age 0, loading a fresh copy.
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAge = DAY_IN_MILLISECS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Create a local playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Not expandable: the playlist is built at once from the four resource arrays with
                // the saved modes and shown straight away.
                expander.key = "Audio532700/playlist_973729_495624_532700";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio532700_track_files,
                        R.array.Audio532700_track_titles,
                        R.array.Audio532700_track_descriptions,
                        R.array.Audio532700_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();

                // Present the list
                refreshList();
            }
        } else {
            // A load is already under way: the flags are recomputed only on a fresh start, since
            // recreation restored them, and the refresh progress resumes if the manager is
            // expanding.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio532700_track_types, R.array.Audio532700_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Audio532700_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Alter volume control mode
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Load ads
        //
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads the same banner again.
        AdManager.loadBanner(this, adView);

        //
        // Save the current rotation
        //
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        //
        // Resources
        //
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per ID until removeDialog drops them; onPrepareDialog
        // then fills them on every show.
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced each time dialog 2 is rebuilt, so onPrepareDialog and
                // onSaveInstanceState always see the current one.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // reshown after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clear the flag for saving the dialog
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear the flag for saving the dialog
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog){
                        // Cancelling cancels a running fetch, clears its state and removes the
                        // dialog so it is rebuilt next time; with no task set, nothing beyond the
                        // dismissal happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share shows as an always-visible action with its icon when enabled, and is removed
        // otherwise.
        if (shareOptionVisible) {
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

        //
        // Refresh menu item
        //
        if (refreshNeeded) {
            // The refresh item is kept only when refreshNeeded; a deferred progress request is
            // carried out now that refreshItem exists.
            refreshItem = menu.findItem(R.id.refresh);

            //
            // Refresh progress?
            //
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        //
        // Load ads
        //
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }

    @Override
    protected void onDestroy() {
        // Clean up resources
        if (trackInfoTask != null) {
            // The fetch is cancelled and the service reference dropped before the base teardown,
            // and the blink timer is stopped.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // The activity is being destroyed, so stop tracking the service
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    // Handle options menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        ShuffleMode shuffleMode;
        RepeatMode repeatEnum;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh the current playlist
                savePlaylistState();
                // Saves the list position first so refreshList can scroll back after the
                // expansion.
                expandPlaylist();

                // Analytics event data (not reported)
                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                // Share the current item with another app
                String nowPlayingText = "";
                // Share text: the service's now-playing text and URL when ready, else the
                // playlist's current item, else the app name.
                if (audioService != null && audioService.isReady()) {
                    String track = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent startIntent = new Intent(Intent.ACTION_SEND);
                startIntent.setType("text/plain");
                startIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(startIntent);

                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the current index only if this playlist is loaded in a service that
                // is not stopped; otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices leave handled false, so super.onOptionsItemSelected also sees
                // them; repeat choices count as handled only with a playlist.
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatEnum = RepeatMode.OFF;
                    setRepeatMode(repeatEnum, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatEnum = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatEnum, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatEnum = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatEnum, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        // Unhandled items go to the base class, and false is returned only if it declines too.
        if (handled) {
            return true;
        } else {
            // Not relevant
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        // List position and playback state are saved on every pause for refreshList to restore.
        super.onPause();

        // Save the list state
        savePlaylistState();

        activityPaused = false;
    }

    /**
     * Fills in the track info dialog, or starts fetching the track metadata.
     *
     * @param id the dialog ID
     * @param dialog the dialog instance
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For dialog 2 it fills each row from the track info fields; for
        // dialog 3 it starts the fetch: MetadataTask2 for live streams, AssetMetadataTask for
        // assets, FileMetadataTask otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id){
            case DIALOG_TRACK_INFO_ID:
                /*
                 * Fill in track info dialog items
                 */
                if (!showingTrackInfo || trackInfoView == null) {
                    // Skipped when the dialog is not meant to show or its view does not exist yet.
                    break;
                }
                //
                // Title
                //
                TextView infoItem = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoItem != null) {
                    // A null or empty title shows a placeholder instead of hiding the row.
                    infoItem.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                //
                // Artist
                //
                View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View infoLine = trackInfoView.findViewById(R.id.artist_line);
                infoItem = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field follows one rule: non-empty shows heading, separator line
                // and text; empty hides all three, so values from an earlier track never show.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoItem != null) {
                        infoItem.setText(trackInfoArtist);
                        infoItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoItem != null) {
                        infoItem.setVisibility(View.GONE);
                    }
                }

                //
                // Album
                //
                infoHeading = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                infoItem = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoItem != null) {
                        infoItem.setText(trackInfoAlbum);
                        infoItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoItem != null) {
                        infoItem.setVisibility(View.GONE);
                    }
                }

                //
                // Year
                //
                infoHeading = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                infoItem = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoItem != null) {
                        infoItem.setText(trackInfoYear);
                        infoItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoItem != null) {
                        infoItem.setVisibility(View.GONE);
                    }
                }

                //
                // Shoutcast/Icecast
                //
                infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoItem = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Shows the multi-line stream status that setTrackInfo builds.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoItem != null) {
                        infoItem.setText(trackInfoShoutcast);
                        infoItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoItem != null) {
                        infoItem.setVisibility(View.GONE);
                    }
                }

                //
                // Description
                //
                infoHeading = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                infoItem = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoItem != null) {
                        infoItem.setText(trackInfoDescription);
                        infoItem.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoItem != null) {
                        infoItem.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                if (pendingItem != null) {
                    // Live streams are queried only when their URL differs from lastBadHtml;
                    // otherwise empty metadata is shown at once.
                    if (pendingItem.type.isLive()) {
                        if (hasChangedHtml(pendingItem.url)) {
                            // Load the stream metadata
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            // The callback gets the item itself, so the result stays tied to this
                            // item even if pendingItem changes.
                            MetadataTask2 streamTask = new MetadataTask2(new Audio532700MetadataCallback(this, item));
                            // The task is stored before execute so cancelling dialog 3 can reach
                            // it.
                            trackInfoTask = streamTask;
                            streamTask.execute(item.url);
                        } else {
                            // Nothing to display since the stream appears to have no metadata
                            handleStreamMetadata(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        // Prepare to handle notification when music metadata is loaded
                        final AudioItem item = pendingItem;
                        // Assets and files share one listener bound to the item.
                        TrackInfoCallback listener = new Audio532700TrackInfoCallback(this, item);
                        pendingItem = item;
                        if (item.isAsset()) {
                            // Create a new task to check for ID3 tags
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // Open the asset and delegate the rest to the task
                                String assetPath = item.url;
                                // The asset path gets the playlist folder as prefix when one is
                                // set: folder "audio" and URL "t.mp3" open "audio/t.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null  &&  !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                assetTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                // If the asset cannot be opened, fetch state is cleared and a
                                // posted Audio532700ShowTrackInfo for the item takes over.
                                e.printStackTrace();
                                // Clear the task to avoid cancelling it later
                                trackInfoTask = null;
                                pendingItem = null;
                                // Nothing to display since the track appears to have no metadata
                                if (handler != null) {
                                    handler.post(new Audio532700ShowTrackInfo(this, item));
                                }
                            }
                        } else {
                            // Create a new task to check for ID3 tags
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            // Non-asset items pass their URL to FileMetadataTask.
                            trackInfoTask = fileTask;
                            // Delegate the rest to the task
                            fileTask.execute(item.url);
                        }
                    }
                } else {
                    // The item is null
                    if (handler != null) {
                        // With no pending item, a posted Audio532700TrackInfoError takes over.
                        handler.post(new Audio532700TrackInfoError(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Each time the menu opens, the entries matching the saved shuffle and repeat modes are
        // checked.
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItemId = R.id.shuffle_mode_off;
                ShuffleMode shuffleMode = getSavedShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                if (shuffleMode != ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Verify permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each sound request sets the item at pendingRequestType with its sound type only when
        // granted; an empty result array means the request was cancelled.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        // Returning to an expandable playlist refreshes ads and follows the manager's status:
        // EXPANDED expands again, SAVED reloads the file unless it is under a day old.
        super.onRestart();

        // Resume playlist operations
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio532700_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DAY_IN_MILLISECS);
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
        activityPaused = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        //
        // Save the item whose track info is being fetched
        //
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        //
        // Save the last bad HTML for later comparison
        //
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        //
        // Save the track info view state
        //
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows; otherwise it is not
        // written and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        //
        // Save the track info items
        //
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        //
        // Save the action bar state
        //
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        //
        // Status text
        //
        savedInstanceState.putString("StatusText", statusText);

        // Save the pending set-as request.
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRequestType", pendingRequestType);
    }

    @Override
    protected void onStart(){
        // Binds the player and cache services, registers the three local receivers and redraws the
        // service state; guards stop a second bind or registration if onStart repeats before
        // onStop.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the playback service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before binding so a second onStart does not bind again before
            // the connection arrives.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, Audio532700.this, AudioService.class);
            serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound holds bindService's answer, true when the bind was accepted.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        //
        // Set up broadcast receiver for the audio service
        //
        if (audioServiceReceiver == null) {
            // The audio service's state, text, position, track and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        //
        // Set up broadcast receiver for the ringtone setter
        //
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        //
        // Set up broadcast receiver for the playlist manager
        //
        if (playlistManagerReceiver == null) {
            // Only this screen's playlist manager actions are registered.
            IntentFilter intentFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        //
        // Display the current state of the audio service, if running
        //
        updateServiceState();
    }

    @Override
    protected void onStop(){
        // Mirrors onStart: saves an expandable playlist unless a save is already running, cancels
        // the cache sync, unbinds both services, unregisters the receivers and forgets cached
        // views.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio532700_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect from the playback service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        //
        // Unregister the receivers
        //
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

        // Clear non-critical items
        trackTitleView = null;
        // These views are looked up again on next use.
        progressBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int darkerColor) {
        // -1 means no swatch color: the controls background stays, but applyThemeColors still runs
        // with darkerColor, which takes the theme color when it is -1.
        if (color != -1){
            toolbarColor = color;
            LinearLayout llLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (llLayout != null){
                llLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Adjust the colors of items to suit the toolbar
        applyThemeColors(darkerColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Inflate views
    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    /*
     *******************************************************************************************************************
     * INNER CLASSES
     *******************************************************************************************************************
     */
    /**
     * A broadcast receiver for ringtone setting state changes.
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
     * A broadcast receiver for playlist load and save notifications.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the shared playlist with the saved modes, sync it into
         * the service and refresh list and indicators; LOADED also saves it and redraws service
         * state, EXPANDED stops the refresh progress. NOT_LOADED starts an expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or the old one, in which case the new list is given to it below.
                boolean playingOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio532700_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null){
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state into the new list.
                    syncServicePlaylist(playlist);

                    //
                    // Set up the management UI
                    //
                    refreshList();
                    updateModeIndicators();

                    //
                    // Save the playlist for quick loading on the next launch
                    //
                    savePlaylist();

                    //
                    // Set up the playlist for the audio service
                    //
                    if (playingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateServiceState();

                    // Shows the paused state with a blinking time, as on binding.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio532700_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    //
                    // Set up the playlist for the audio service
                    //
                    refreshList();
                    updateModeIndicators();
                    if (playingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532700.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusString != null) {
                    // The status name must be a PlaylistStatus constant or valueOf throws; only an
                    // expansion error needs action, stopping the progress.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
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

    /**
     * A broadcast receiver for audio service state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this playlist; the rest update title,
         * buttons, blinking and seek bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                // A null or unknown state name makes valueOf throw.
                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and Pause at once, with the bar and time at
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetProgressDisplay();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetProgressDisplay();
                        // On stop a real title is blanked; the no-track placeholder is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws the full service state, which restarts the progress
                        // updates.
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        resetProgressDisplay();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows Play and a blinking time.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                // Empty incoming text shows the no-track placeholder; non-empty text is blanked
                // while stopped with a real title showing, and set otherwise.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // The condition holds exactly for ERROR; TRACK_CHANGED arrives but changes nothing.
            if (!"com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items up to date with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Set by startCacheSync before execute; the background work reads the activity's fields
         * through it.
         */
        Audio532700 activity;

        /**
         * For each item the cache reports ready: a pinned item whose file is gone, or with caching
         * off, is unmarked; a DOWNLOADED one becomes pinned if its file exists and NONE otherwise.
         * With a bound player it also starts queued downloads, stops stale play states and marks
         * the current item. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            // With no playlist or no cache service nothing is checked and false is returned.
            Playlist pl = activity.playlist;
            if (pl != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoCopy = NetworkUtils.isAutoDownloadEnabled();
                // With a bound player the loop also handles downloads and play states; without it
                // only files on disk are checked.
                if (activity.audioService != null) {
                    // Include cache state for the current item
                    boolean playingThisPlaylist = pl.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, items are compared with
                        // AudioItem.empty() instead of its current item.
                        currentItem = AudioItem.empty();
                    }
                    boolean isCurrentItem;
                    String uri;
                    CacheState state;
                    AudioItem item;
                    CacheItem cacheItem;
                    int itemCount = pl.size();
                    // isCancelled is checked each pass so onStop or a newer sync ends the loop
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        item = pl.getItem(i);
                        if (item != null) {
                            uri = item.url;
                            isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isReady(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    //
                                    // Verify that the downloaded local file still exists and
                                    // revert to the not-marked state otherwise.
                                    //
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                //
                                // Start item download when queued,
                                // or stop items that are no longer playing
                                //
                                state = cacheItem.state;
                                // Queued items download only when auto-download is on and the item
                                // is cacheable and not live; a PLAYING or STREAMING item that is
                                // no longer current becomes STOPPED.
                                if (autoCopy && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // Runs even when the cache does not report the URI ready, so the
                            // current item always gets PLAYING, STREAMING or PAUSED.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Verify that cached content still exists
                    String uri;
                    AudioItem item;
                    CacheItem cacheItem;
                    int itemCount = pl.size();
                    // Same file checks as above, without play states or downloads.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        item = pl.getItem(i);
                        if (item != null) {
                            uri = item.url;
                            if (activity.cacheService.isReady(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled(){
        }

        @Override
        protected final void onPostExecute(Object result){
            boolean modified = (Boolean)result;
            // A cancelled task or one with no changes leaves the list alone.
            boolean continueTask = !isCancelled() && modified;
            if (continueTask && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
