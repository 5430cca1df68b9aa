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
import android.content.res.Resources;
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

import com.belletix.laguwajibnasionalindonesia.Playlist.AdvanceReason;
import com.belletix.laguwajibnasionalindonesia.Playlist.ExpandMode;
import com.belletix.laguwajibnasionalindonesia.Playlist.PlaylistExpander;
import com.belletix.laguwajibnasionalindonesia.Playlist.RepeatMode;
import com.belletix.laguwajibnasionalindonesia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and, through the PlaylistAdapter
 * interfaces, receives row clicks and builds each row's context menu; the position a row reports
 * is used directly as the playlist index throughout.
 */
public class Audio532675 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * The request code to request storage access permission.
     */
    private final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;

    /**
     * The three storage request codes serve two roles: requestStoragePermission switches on them
     * to pick the RingtoneManager type, and they are passed unchanged as the permission request
     * code so onRequestPermissionsResult can dispatch on the same value. They are not
     * RingtoneManager types themselves.
     */
    private final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;

    /**
     * Mapped to RingtoneManager.TYPE_ALARM in both requestStoragePermission and
     * onRequestPermissionsResult; changing it means changing neither switch, since both use this
     * constant.
     */
    private final int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen started in showWriteSettingsPrompt;
     * onActivityResult only reacts to this code and passes everything else through to the base
     * class.
     */
    private final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The request type pending while a permission is requested.
     */
    private int pendingRequestCode = -1;

    /**
     * The list position pending while a permission is requested.
     */
    private int pendingResultCode = -1;

    /**
     * Resource id of the app name. It is initialized during onCreate.
     */
    private int appNameRes = -1;

    /**
     * Used to keep track of the current player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reference to a Toast view, used for displaying a brief
     * message to the user without interrupting them.
     */
    private Toast toast = null;

    /**
     * If the refresh menu item exists, a reference to it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the refresh progress should start once the refresh menu item is ready.
     */
    private boolean refreshInProgress;

    /**
     * Whether there is a refresh action.
     */
    private boolean needRefresh;

    /**
     * Color of the main player controls.
     */
    private int lightColor = 0xdfffffff;

    /**
     * Background color of the music controls.
     */
    private int toolbarColor;

    /**
     * Color of the shuffle and repeat indicators.
     */
    private int darkColor = 0xdfffffff;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * again when it is false so a play request can bring the connection back.
     */
    private boolean serviceBound = false;

    /**
     * Set whenever bindService is called for the player so onStart does not bind twice while the
     * connection is still pending; onStop unbinds when either this or serviceBound is set and then
     * clears both.
     */
    private boolean bindRequested = false;

    /**
     * Taken from the binder's serviceReference in onServiceConnected and cleared in onDestroy; the
     * flag serviceBound drops on disconnect but this reference is kept, so code tests the
     * reference itself rather than the flag.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects; CacheSyncTask, the context menu and the download
     * actions fall back to starting AudioCacheService with intents when this is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Holds the return value of bindService in onStart, so a failed bind leaves it false and the
     * next onStart tries again; onStop unbinds only when it is true.
     */
    private boolean cacheBound;

    /**
     * The four enable flags start true and are never changed in this class; each one both hides
     * its context-menu entry and is checked again when the entry is selected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of showing it as an
     * action.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with the local
     * broadcast manager: created and registered in onStart, unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Request to start the first track once both a playlist and the service exist; onCreate resets
     * it to false, and updateList and onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayFirst;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read only on first creation; -1
     * means none. Whichever of updateList or onServiceConnected first finds both playlist and
     * service present consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The list shown in the RecyclerView; it may be replaced by the service's own instance in
     * onServiceConnected or by a freshly loaded one in PlaylistManagerReceiver, so other objects
     * should not hold on to an old reference.
     */
    private Playlist playlist;

    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting a new one,
     * and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    private CacheConnectionState cacheConnectionState;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track string to decide whether a stop should blank the title, and it survives
     * recreation through instance state.
     */
    private String statusText;

    private TextView titleView;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Flipped on every blink tick, so the time view alternates between shown and hidden roughly at
     * the BlinkTimer's pace while paused.
     */
    private boolean textVisible = false;

    /**
     * Created during field initialization on the thread that constructs the activity, so runnables
     * posted here from metadata callbacks run on the UI thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track info dialog (id 2) is meant to be visible; set in showTrackInfo and
     * cleared by its OK button or cancel. It is saved in instance state and makes onCreate load
     * the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Vertical scroll of the track info body, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo text fields are filled by setTrackInfo and rendered by onPrepareDialog; an
     * empty or null field hides the whole heading, line and text group for that section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose track info is being fetched: set by the context menu before showDialog(3) and
     * cleared by showTrackInfo, a failed asset open or cancel. A non-null value is saved as a
     * parcelable and marks the state as restored in onCreate.
     */
    AudioItem pendingItem;

    /**
     * The running metadata task for pendingItem, kept so the progress dialog's cancel and
     * onDestroy can cancel it.
     */
    MetadataTask pendingTask;

    /**
     * Address compared with a live item's URL by hasNewHtml; a match skips the stream metadata
     * fetch. It is volatile so a value written on another thread is seen by the UI thread, and it
     * is carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resources describe a playlist that must be loaded or expanded by the
     * playlist manager rather than built directly; it enables the refresh action, the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Helper shared by the activities for theme checks.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * The display rotation when the activity was created.
     */
    private int lastRotation = -1;

    /**
     * Tracks the binding to the audio service and keeps a reference to it.
     * Playback itself is controlled through intents and startService.
     */
    private ServiceConnection playerConnection = new ServiceConnection () {
        // Runs on the main thread once bindService succeeds; it syncs the control views, blink
        // state and playlist ownership with the service, then performs any pending autoplay.
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; its serviceReference may yield null,
            // which is why the blocks below test audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update the player controls.
            updateControls ();

            // Blink the time when paused.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // After a rebind nothing else restarts the blink, so a service already paused on
                // this playlist starts blinking the time here.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Adopt the service's playlist when it is the same one,
                // otherwise hand ours to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it; the activity adopts that
                // instance only when it is the same playlist, so rows show the service's current
                // index and state. A service with no or an empty playlist receives the activity's
                // list instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this class resets startIndex to 0 and, here, turns
                        // auto start off, so giving the service a playlist never starts playback
                        // by itself; playback begins only from an explicit play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the adopted instance, otherwise rows would
                        // keep drawing the activity's discarded list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track wins over autoPlayFirst and both are cleared, so reconnecting
                // later does not replay. Example: launched with AutoPlayTrack=3, the service
                // connects, track 3 is played and autoPlayTrack goes back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Auto-start playing the first track.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons are redrawn after connecting because getShuffleMode and getRepeatMode can
            // fall back to the service's modes when no preferences are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old service until
            // onDestroy, so isPlayingCurrentPlaylist can keep answering from it.
            serviceBound = false;
        }
    };

    /**
     * Tracks the binding to the audio cache service and keeps a reference to it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder) {
            // The cache service arrives asynchronously, after onCreate may already have built the
            // playlist, so the first cache sync is started from here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The current file is set before preloading this activity's own cache file, and both
            // happen before startCacheSync so the sync reads cache items for this playlist.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio532675_cache.dat");
            // Returns at once when the playlist is still missing; updateList starts the sync later
            // once the playlist arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            // Disconnect only clears the flag and connection state; onStop uses cacheBound to
            // decide whether to unbind.
            cacheConnectionState = null;
        }
    };

    /**
     * A helper object to flash the time text to indicate pause state.
     */
    private BlinkTimer blinkHelper =  new BlinkTimer(new Runnable() {
        // Each tick toggles the current-time view between visible and invisible, which is what
        // shows the paused state; stopBlinking stops the timer and forces the view visible again
        // so it is never left hidden.
        @Override
        public final void run() {
            // The time view is looked up lazily by setCurrentTime, so before the first time update
            // there is nothing to blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying is true, so pausing or stopping ends the loop and updateControls starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given that value as
                    // is and the time text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // postDelayed on the seek bar runs the next tick on the UI thread and ties it
                    // to that view; once onStop clears seekBar the next tick does nothing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds formatted now playing text for an audio item.
     * @param item The audio item.
     * @return The formatted now playing text.
     */
    private String buildNowPlayingText (AudioItem item) {
        // Format: title (artist, album, year), skipping the missing parts. For example, title "A",
        // artist "B", year "1945" gives "A (B, 1945)". A remote item adds its address after a
        // space. Without a title, only the file URI is used. A non-empty result is wrapped in
        // listening_to.
        String text = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;

            // Append artist, album and year when known.
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean artistSet = artist != null && artist.length() > 0;
            boolean albumSet = album != null && album.length() > 0;
            boolean yearSet = year != null && year.length() > 0;
            // When none of artist, album or year is set no brackets are added, so title "A" alone
            // gives "A"; album "C" and year "1950" without artist give "A (C, 1950)".
            if (!artistSet && !albumSet && !yearSet) {
                // Nothing set, nothing to do.
            } else {
                text += " (";
                if (artistSet) {
                    text += artist;
                    if (albumSet) {
                        text += ", " + album;
                    }
                    if (yearSet) {
                        text += ", " + year;
                    }
                } else if (albumSet) {
                    text += album;
                    if (yearSet) {
                        text += ", " + year;
                    }
                } else if (yearSet) {
                    text += year;
                }

                text += ")";
            }

            // Append the address of a remote item.
            if (item.hasUrl())
            {
                if (text.length() > 0)
                    text += " ";

                text += item.url;
            }
        } else {
            if (item != null && item.url != null && item.url.length() > 0) {
                text = item.url;
            } else {
                text = "";
            }
        }

        // An empty text stays empty instead of becoming a bare "listening to" sentence; both share
        // paths then substitute the app name.
        String ret = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return ret;
    }

    /**
     * Sets the given item as a ringtone, notification sound, or alarm sound. Properly requests
     * the storage permission if needed.
     *
     * @param position The position of the list item
     * @param ringtoneType The type of sound (e.g., ring tone vs. alarm)
     */
    private void requestStoragePermission(final int ringtoneType, final int position) {
        // The type and position are stored first because the answer comes back later through the
        // dialog callback, onActivityResult or onRequestPermissionsResult; they are also written
        // to instance state so the flow survives recreation.
        pendingRequestCode = ringtoneType;
        pendingResultCode = position;

        // Check if the storage permission has already been granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // once they accept.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons of showConfirmDialog, so
                                // which decides: only the positive button asks for the permission,
                                // using the stored request code that equals ringtoneType.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio532675.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Declining or any other button drops the pending request so a
                                    // later permission result cannot act on a stale position.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingResultCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Already granted: the request code is translated to the RingtoneManager type
                // immediately; an unknown code falls through and only clears the pending fields.
                case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                    setAsRingtone (position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                    setAsRingtone (position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing here keeps pendingRequestCode at -1 whenever no request is outstanding,
            // which onActivityResult relies on.
            pendingRequestCode = -1;
            pendingResultCode = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param maxAge The maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist (long maxAge) {
        // The load runs in the playlist manager service; the result arrives as a PLAYLIST_LOADED
        // broadcast, or PLAYLIST_NOT_LOADED when the saved file is missing or older than maxAge,
        // which makes PlaylistManagerReceiver expand the playlist from resources instead.
        Intent intent = new Intent ("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.action.LOAD", null, this, Audio532675_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532675_playlist.json");
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Fills the track info fields for an audio item and its stream metadata.
     * @param item The audio item.
     * @param trackInfo The stream metadata.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String newShoutcast;
        // Empty metadata is recognised by identity with the shared TrackInfo2.empty() instance, so
        // callers must pass that instance, or null, to mean no stream data.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            // Build the title.
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Song" give "Radio", two line separators,
            // then "Song"; with no song title only "Radio" remains.
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Build the shoutcast info.
            newShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + separator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + separator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + separator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            // Without stream metadata the listener block is empty, which hides the shoutcast
            // section in onPrepareDialog.
            trackInfoTitle = item.title;
            newShoutcast = "";
        }

        // Artist, album and year are always reset to empty here, so the dialog hides those three
        // sections for every item and shows only title, listener details and description.
        trackInfoShoutcast = newShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Displays track info for an audio item and track info.
     * @param item The audio item.
     * @param trackInfo The track.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Pending state is cleared on the calling thread before posting, so a cancel arriving
        // meanwhile finds no task to cancel.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed rather than dismissed so the next
                    // showDialog(3) builds and prepares a fresh one, which starts the fetch again.
                    removeDialog(3);

                    setTrackInfo(item, trackInfo);

                    // A new item always opens scrolled to the top; only a recreation restores a
                    // saved scroll.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL shows the shuffle icon in the dim color; SHUFFLE keeps whatever drawable
            // is present and tints it light; any other mode dims it and returns before the shared
            // tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = darkColor;
                    break;
                case SHUFFLE:
                    color = lightColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode of this activity's and the service's playlist and remembers it.
     * @param mode The shuffle mode.
     * @param message An optional message to show.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling happens immediately on the local list so the rows reorder as soon as the
            // mode changes.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when there is no local playlist or the two do
            // not hold the same tracks, so a list the service shares with the activity is not
            // reordered a second time.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // The mode is stored as the enum constant name under "PLAYLIST_MODE"; getShuffleMode reads
        // it back with valueOf, which throws IllegalArgumentException for a name no longer in the
        // enum, so renaming a constant breaks saved preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Toolbar menu paths pass null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF uses the plain repeat icon in the dim color, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon, both ending tinted with lightColor by the shared
            // setColorFilter after the switch.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = darkColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = lightColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = lightColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode of the service and this activity's playlist and remembers it.
     * @param mode The repeat mode.
     * @param message An optional message to show.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // The service gets the mode through its setter while the local playlist field is assigned
        // directly; the value is persisted under "REPEAT_MODE" as the enum name, read back by
        // getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Shows a dialog with OK and Cancel buttons.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons, so callers must switch on which; dismissing with back
        // or outside touch goes only to cancelListener, never to the click listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button while playing the current playlist, the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when the service is playing and it is this activity's
        // playlist; otherwise the play button shows. Exactly one of the two is visible after each
        // call.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Whether the cached file exists.
     */
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or no file name is recorded; otherwise the
        // file at the service's path for that name must exist on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean hasNewHtml(String uri) {
        // Example: with lastBadHtml null every non-null address counts as new; once it equals a
        // stream's URL, that stream opens track info without fetching metadata.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Reconciles cache states with files on disk off the UI thread and reports whether any item
     * changed; startCacheSync sets activity and executes a fresh instance each run, and
     * onPostExecute repaints the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio532675 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            // Becomes true when any item's cache state was rewritten; it decides whether the
            // adapter is notified.
            boolean xrefChanged = false;

            final Playlist list = activity.playlist;
            if (list != null && activity.audioCacheService != null) {
                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next sync.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();

                // With a player connected the pass also corrects playing states against the
                // service; without one, the second loop only checks files.
                if (activity.audioService != null) {
                    // Only compare with the current item when this playlist is the one being played.
                    boolean playlistIsCurrent = list.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison item is the
                    // AudioItem.empty() placeholder, and every player-state correction below also
                    // requires playlistIsCurrent.
                    AudioItem currentItem = playlistIsCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = list.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked between items, so cancel(true) from
                        // startCacheSync or onStop stops the pass after the current item.
                        if (isCancelled())
                            break;

                        final AudioItem item = list.getItem(i);
                        if (item == null)
                            continue;

                        final String fromUri = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Check to see if this item is requested to be cached.

                        if (activity.audioCacheService.isReady(fromUri)) {
                            // Pinned items must have their file: when caching is off or the file
                            // is gone they are marked not downloaded. Unpinned items in DOWNLOADED
                            // state are confirmed when the file exists, or reset to NONE when it
                            // does not.
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    // The cache file is missing.
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    xrefChanged = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        // The cache file is intact.
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        // The cache file is missing.
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    xrefChanged = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, a QUEUED item starts downloading if it is
                            // cacheable and not a live stream; live streams have no file to fetch.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                            } else {
                                // The item shows as playing, verify that it should.
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row left showing PLAYING or STREAMING is corrected to
                                    // STOPPED unless it is the service's current item on this
                                    // playlist. Example: the service moved from item 2 to item 3,
                                    // so item 2 becomes STOPPED and item 3 is set from the player
                                    // below.
                                    if (!playlistIsCurrent || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        xrefChanged = true;
                                    }
                                }
                            }
                        }

                        // If this is the current item, set its state from the player.

                        if (playlistIsCurrent && isCurrentItem) {
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // the state unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }

                                xrefChanged = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    xrefChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file checks as above without a player: no QUEUED downloads are started
                    // and no playing states are corrected.
                    final int count = list.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        final AudioItem item = list.getItem(i);
                        if (item == null)
                            continue;

                        final String fromUri = item.url;

                        // Check to see if this item is requested to be cached.

                        if (activity.audioCacheService.isReady(fromUri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    // The cache file is missing.
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    xrefChanged = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        // The cache file is intact.
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        // The cache file is missing.
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    xrefChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is declared with raw Object types.
            return new Boolean(xrefChanged);
        }

        @Override
        protected final void onPostExecute (Object result) {
            // The repaint happens on the UI thread; a cancelled pass leaves the list as it was.
            Boolean xrefChanged = (Boolean)result;
            if (isCancelled())
                return;

            // The whole list is redrawn because the pass does not track which rows changed.
            if (xrefChanged) {
                // Tell the adapter the data changed.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // Not registered; nothing to do.
        }
    }

    /**
     * Registered in onStart for state, position, now-playing text, track and error broadcasts;
     * every broadcast is ignored while the service plays a different playlist, so another screen's
     * playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();

            // Only process changes while the service plays this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the state extra must hold
                // a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets progress to zero
                    // before the new track has a position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons (true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped resets the bar and time and returns to the play button.
                    case Stopped: {
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear a title that was set to something other than "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Example: a title "Listening to X" is blanked on stop, while the
                            // no_track text is left in place.
                            setTrackTitle("");
                        }
                        break;
                    }

                    // updateControls sets the bar's maximum from the new duration and restarts the
                    // once-a-second progress updater.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons (true);
                        stopBlinking();
                        break;
                    }

                    // The pause button hides and the time starts blinking until the next
                    // Preparing, Playing or Stopped.
                    case Paused: {
                        updatePlayPauseButtons (false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Update the adapter so it gets the state of the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows draw the player's state, so any state change repaints them.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent and is applied to both
                    // the bar and the time text.
                    final int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String newText = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, new text replaces
                // any title other than no_track with an empty one, so a stopped player does not
                // display a stale track.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // While stopped, clear a title other than "no track".
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }
                }

                setTrackTitle(newText);
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place; a missing message leaves the current
                // title.
                String error = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // Results of SetRingtoneService arrive here; both the success and the error action
            // currently lead to no change on screen.
            if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Load and expand results share the pattern: keep the saved modes, sync the service,
            // rebuild the list; a failed load falls back to expanding, and spinner-related results
            // stop the refresh progress.
            String action = intent.getAction();
            if ("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares against the old list:
                // true when the service exists and holds no playlist or the same one, false when
                // there is no service or it plays another playlist.
                boolean playlistChanged = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistChanged = false;
                }

                // The modes from preferences are applied to the loaded list so the user's last
                // choice overrides whatever the saved file held.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the loaded list through its static current playlist rather
                // than through the broadcast intent.
                Playlist newPlaylist = Audio532675_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Apply the repeat and shuffle mode saved in the preferences.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before updateList so autoplay in updateList sees the
                    // service's state for the new list; savePlaylist then writes the list with the
                    // applied modes.
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // playlistChanged can only be true when audioService is non-null, so the
                    // service calls here are safe from null.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // A paused service may belong to this list after loading, so blinking resumes
                    // here as well.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: the list is rebuilt from resources, which ends in
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the save happens in the manager because
                // expandPlaylist requests saving after expanding, and the refresh spinner is
                // stopped even when no playlist came back.
                boolean playlistChanged = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistChanged = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio532675_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Apply the repeat and shuffle mode saved in the preferences.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a missing or unknown status name; a null status is skipped.
                String statusString = intent.getStringExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        // Only an expansion error ends the refresh progress; loading and saving
                        // errors change nothing on screen.
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's
     * current track and playback state when it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a new list. The new list is handed to the
        // service unless the service plays a different playlist; when it is the same playlist, its
        // current index and playback state carry over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new list to the playlist field first, so this compares the
                // service's list with the new one; if equal, the index step is skipped.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A different playlist in the service is left alone and the new list is not
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it still points at the item the
                    // service is playing; otherwise the item is looked up in the new list by
                    // identity, then by URL. Example: service on "b.mp3" which now sits at index 2
                    // gives index 2.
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

                    // An index of -1 (item not found) leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so rows draw the right playing or paused
                // state for the new list.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached with no service playlist or after the index fix; startIndex is reset to 0 as
            // at every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the user to allow modifying system settings, so that the app can set the
     * ringtone, notification sound or alarm sound.
     */
    private void showWriteSettingsPrompt (final int requestType, final int position) {
        // The pending codes are saved before the dialog so onActivityResult can resume the same
        // request once the user returns from the settings screen.
        pendingRequestCode = requestType;
        pendingResultCode = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick (DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // ACTION_MANAGE_WRITE_SETTINGS exists from Android M; this prompt is
                            // only reached when canWriteSettings is false, which happens only on M
                            // and later.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                            // The result returns to onActivityResult with REQUEST_WRITE_SETTINGS,
                            // where the permission is checked again.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingResultCode = -1;
                            break;

                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingResultCode = -1;
                }
            });
    }

    /**
     * Shows a Toast message.
     * @param text The text to show.
     */
    private void showToast (String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created lazily and reused, with its text replaced on each call, instead
            // of creating a new one per message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Updates the player control colors.
     * @param darkColor The control color, or -1 to derive it from the toolbar theme.
     */
    private void applyToolbarColors(int darkColor) {
        // -1 is the sentinel for deriving colors from the toolbar theme; because opaque white
        // 0xFFFFFFFF equals -1 as an int, that color cannot be passed in explicitly.
        if (darkColor == -1) {
            // Derive the color from the toolbar theme.
            int provider = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // When the theme has no toolbar theme attribute, lightColor keeps its previous value,
            // initially the field default.
            if (provider != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, provider));
                darkColor = primaryColor;
                lightColor = darkColor;
            }
        } else {
            // An explicit color becomes the color of the main controls.
            lightColor = darkColor;
        }

        // The indicator color starts equal to lightColor and, with a toolbar theme, is replaced by
        // the inactive variant of lightColor from that theme. Example: a swatch color X gives
        // controls tinted X and shuffle and repeat in X's inactive shade.
        this.darkColor = lightColor;
        int provider = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (provider != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, provider));
            this.darkColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, provider), this.lightColor);
        }

        // Play, pause, title, times and skip buttons take lightColor; the shuffle and repeat
        // indicators take the dimmer darkColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(lightColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(lightColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(lightColor);
        }

        // Redrawn last so the indicators show their mode-specific tint instead of the plain
        // darkColor set just above.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Initiates the process of setting the track as a ringtone
     *
     * @param position The position of the song in the list.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // Checks run in order and each failure shows a long toast: external storage must be
        // mounted, a playlist must exist, the position must be valid, the item must not be a live
        // stream, and ringtones need a phone.
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(Audio532675.this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

        } else {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        // A live stream can't be used as a sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else {
                        // A device without a phone can't use a ringtone.
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Only the ringtone type needs telephony; notification and alarm
                            // sounds are allowed on devices without a phone.
                            Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work is done by SetRingtoneService with the item, the playlist
                            // folder and the RingtoneManager type; its outcome comes back as a
                            // broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio532675.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio532675.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTime(String seconds) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(seconds);
        }
    }

    /**
     * The index is set on the local list, the item is fetched through the adapter, and nothing is
     * sent unless both the item and the service exist; the service then receives the playlist and
     * a play intent for that index.
     */
    private void playTrack (final int index) {
        // Set the playlist index and tell the service to play that track.

        if (playlist != null) {
            // Update the playlist.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The play intent goes through startService so playback continues independently of the
            // activity's binding.
            Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
            startService(intent);

            // Look up the title view again on the next update.
            titleView = null;
            // Clearing titleView above makes the next setTrackTitle look the view up again. If the
            // player is not bound yet, the same play intent is used to bind; otherwise the
            // controls refresh immediately.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Sets the time of the currently playing media, updating the UI.
     * @param currentTime The time string to set.
     */
    private void setCurrentTime(String currentTime) {
        // The view is looked up once and cached; onStop does not clear this cache, unlike
        // titleView and seekBar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetSeekBar() {
        // Used on Stopped; it finds the bar itself because onStop clears the cached reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Gets a generic name for the analytics event for this activity.
     * @return A generic name for the analytics event.
     */
    private static String getEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        final String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Gets a human readable name for the set type.
     * @param ringtoneType The ringtone type
     * @return The string name associated with the type.
     */
    private String getSetTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, and setAsRingtone only passes these three.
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
     * Sets the track title.
     * @param title The title to show.
     */
    private void setTrackTitle(String title) {
        // The text is stored even when the view cannot be found, so it can be restored from
        // instance state and compared with no_track later.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // The intent is built on the application context; the manager expands the four track
        // resource arrays, saves the result to the playlist file and replies with
        // PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING.
        Intent intent = new Intent ("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532675_PlaylistManager.class);

        // An expander with this activity's key and current modes is built first and stored as the
        // manager's current playlist before the service starts, so the expansion has a list to
        // fill.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
        expander.key = "Audio532675/playlist_973729_495624_532675";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio532675_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532675_track_files);
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532675_track_titles);
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532675_track_descriptions);
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532675_track_types);
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532675_playlist.json");
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or onStop stops it.
        startRefreshProgress();
    }

    /**
     * Lines the cache up with the files on disk, once both the cache and a playlist are here.
     */
    private void startCacheSync() {
        // Needs both the bound cache service and a playlist; whichever arrives last, the cache
        // connection or updateList, starts the sync.
        if (audioCacheService == null || playlist == null)
            return;
        if (cacheTask != null)
            cacheTask.cancel(true);
        // A fresh task is built each time because an AsyncTask can only be executed once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Initializes the list view with the current playlist.
     */
    private void updateList() {
        // Sets or swaps the adapter, restores the scroll, then runs a pending autoplay when the
        // service is available; without a service the autoplay flags stay set for
        // onServiceConnected.
        if (recyclerView == null)
            return;
        startCacheSync();

        PlaylistAdapter adapter = null;
        // The first call creates the adapter with this activity as both click and context-menu
        // listener; later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            int rowLayoutResId = R.layout.audio_list_row_audio532675;
            adapter = new PlaylistAdapter(this, this, this, playlist, rowLayoutResId);
            recyclerView.setAdapter (adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The scroll position comes from the activity-private preferences written by
        // savePlaybackState, a different file from getPrefs.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // If autoplay is requested, autoplay the track.
            if (autoPlayTrack >= 0) {
                final boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on another playlist,
                // so a track already playing or paused on this list is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }

                // The explicit index is consumed even when the guard skipped playing, so it is
                // tried only once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request there is nothing to clear.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Gets the shared preferences for the audio player settings.
     * @return The shared preferences instance.
     */
    private SharedPreferences getPrefs() {
        // The audio settings live in this named file, separate from the activity-private
        // preferences used for the scroll and track position.
        final int prefsMode = Context.MODE_PRIVATE;
        final SharedPreferences prefs = getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", prefsMode);
        return prefs;
    }

    /**
     * Gets the repeat mode from the last time the user set it.
     * @return The repeat mode.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;
        if (prefs != null) {
            final String valueName = RepeatMode.OFF.name();
            // getString returns the OFF name when nothing is stored, so with preferences present
            // mode is never null; the fallback to the playlist, the service and OFF applies only
            // when preferences are unavailable.
            final String valueString = prefs.getString("REPEAT_MODE", valueName);
            // valueOf throws for a stored name that no longer matches a RepeatMode constant.
            mode = RepeatMode.valueOf(valueString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the shuffle mode from the last time the user set it.
     * @return The shuffle mode.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            final String valueName = ShuffleMode.SEQUENTIAL.name();
            final String valueString = prefs.getString("PLAYLIST_MODE", valueName);
            // SEQUENTIAL is the default name; as with the repeat mode, the playlist and service
            // fallbacks only apply when preferences are unavailable.
            mode = ShuffleMode.valueOf(valueString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list position, player state and current track.
     */
    private void savePlaybackState() {
        // Without a layout manager there is no position to save; the other values are skipped too.
        if (layoutManager == null)
            return;

        // -1 means no row is completely visible, for example an empty list; it is stored as 0 so
        // the restore scrolls to the top.
        final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        int theListIndex = listIndex;
        if (theListIndex == -1) {
            theListIndex = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt ("listIndex", theListIndex);

                if (playlist != null) {
                    // The player state and current track are saved only when a playlist exists;
                    // the list position is saved regardless.
                    String stateValue = playlist.playbackState.name();
                    prefsEditor.putString("playerState", stateValue);

                    int trackIndex = playlist.getCurrentIndex();
                    prefsEditor.putInt("currentTrack", trackIndex);
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service holds the same playlist; most
     * UI updates and the audio broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean existingIsPlaylist = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
        return existingIsPlaylist;
    }

    /**
     * Whether or not the current device can write settings.
     * @return True if it can, false otherwise.
     */
    private boolean canWriteSettings() {
        // Before Android M there is no per-app write-settings toggle, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Whether or not the device can make phone calls.
     * @return True if it can, false if it can't.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE, for example
        // on Wi-Fi tablets, hides the ringtone option.
        if (manager == null) {
            return true;
        } else {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * Starts the animation showing refresh in progress.
     */
    private void startRefreshProgress() {
        // Expanding the refresh item's action view shows the progress; when the menu is not built
        // yet, refreshInProgress asks onCreateOptionsMenu to start it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Start it once the menu item is ready.
            refreshInProgress = true;
        }
    }

    /**
     * Stops the animation showing refresh in progress.
     */
    private void stopRefreshProgress() {
        // The flag is cleared in every case, so a refresh requested before the menu existed does
        // not start after a stop.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Updates the UI based on whether or not playing the current track.
     */
    private void updateControls() {
        // The bar is looked up again on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only for this activity's playlist; a service playing another list leaves the
            // controls reset and showing no_track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text only replaces a missing view, a missing title
                    // or the no_track text, so an error message shown as the title is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text = null;
                    int position = audioService.getPosition();
                    // -1 from the service means no position: the bar goes to 0 and the time reads
                    // "0:00"; a duration of -1 likewise shows "0:00" as total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    position = audioService.getDuration();
                    text = "0:00";
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                    }
                    setTotalTime(text);

                    // The progress loop starts only while playing; paused and stopped states keep
                    // the last position shown.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every update; only user drags seek, and only when the
                // service plays this list, though the time text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seek when the user moves the bar.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch (SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch (SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Everything is reset and rows repainted so no row keeps a playing indicator.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the playlist to its saved file.
     */
    private void savePlaylist() {
        // The manager reads the list to save from its static current playlist, so
        // setCurrentPlaylist must run before startService.
        Intent intent = new Intent ("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.action.SAVE", null, this, Audio532675_PlaylistManager.class);
        intent.putExtra ("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532675_playlist.json");
        Audio532675_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    void stopBlinking() {
        // Without a time view there is nothing to restore, and the timer is left as it is.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Don't respond to clicks on the list header row.
        if (itemIndex < 0)
            return;

        // A row click always starts playback of that index through the service.
        playTrack(itemIndex);

        Audio532675.getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // The menu item id carries the row position and the group id the action;
        // onContextItemSelected switches on the group and uses the item id as the playlist index.
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 (track info) is only offered when the row has an item; otherwise the
                    // header shows a generic title.
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone, matching the check in setAsRingtone.
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add (4, itemIndex, 0, R.string.audio_context_menu_share);
                }
                // Remote files can be downloaded into the cache (groups 11 and 12), and a download
                // can be cancelled (13) or deleted (19).
                if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null) {
                    // A queued or downloading item offers cancel, a cached one offers delete, and
                    // any other state offers both download actions.
                    CacheItem.CacheState cacheState = audioCacheService.getCacheItem(item.url).state;
                    if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService.isCached(item.url)) {
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532675_activity_title);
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
        // The parent class names come from the activity_000_classes string array resource.
        final Resources resources = getResources();
        final String[] strings = resources.getStringArray(R.array.activity_000_classes);
        return strings;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not consulted; the permission is read again with
        // canWriteSettings. The pending codes may have been restored from instance state if the
        // activity was recreated meanwhile.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // When allowed, the flow continues into the storage permission step with the saved
            // type and position.
            if (canWriteSettings()) {
                // The user gave us permission to change settings.
                if (pendingRequestCode != -1 && pendingResultCode != -1) {
                    // Continue with the original menu selection.
                    requestStoragePermission (pendingRequestCode, pendingResultCode);
                }
            } else {
                // The user did not give us permission.
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        // Play hands the playlist to the service and starts the playlist's current index, or 0
        // without a playlist; pause and stop send the service's own actions.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                startService(intent);

                Audio532675.getEventName();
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
            // Skip buttons drive the service only when it plays this list; otherwise they move the
            // local current index and repaint rows without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio532675.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio532675.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // one.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int id = item.getItemId();

        // Items without an id are left to the base class. For known groups the switch either
        // returns true itself or breaks to the return true below, so every handled group reports
        // the selection as consumed.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Setting sounds takes two permission steps: write settings first through
                        // showWriteSettingsPrompt and onActivityResult, then storage through
                        // requestStoragePermission and onRequestPermissionsResult, ending in
                        // setAsRingtone.
                        if (canWriteSettings()) {
                            requestStoragePermission (REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, id);
                            return true;
                        } else {
                            // Ask for permission to write settings first.
                            showWriteSettingsPrompt (REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, id);
                            return true;
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission (REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, id);
                            return true;
                        } else {
                            // Ask for permission to write settings first.
                            showWriteSettingsPrompt (REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, id);
                            return true;
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission (REQUEST_STORAGE_PERMISSION_FOR_ALARM, id);
                            return true;
                        } else {
                            // Ask for permission to write settings first.
                            showWriteSettingsPrompt (REQUEST_STORAGE_PERMISSION_FOR_ALARM, id);
                            return true;
                        }
                    }
                    break;
                }

                // Sharing sends a plain text ACTION_SEND with the item's now-playing text, or a
                // "listening to" line with the app name when that text is empty.
                case 4: {
                    if (shareEnabled) {
                        // Share the selected item.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String nowPlayingText = buildNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }

                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                                startActivity(intent);
                                return true;
                            } else {
                                Toast.makeText(Audio532675.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio532675.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case 6: {
                    // Show the track info for the selected item.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingItem to start the metadata fetch.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download and play: the cache service receives a PendingIntent that plays this
                // index in AudioService when the download finishes.
                case 11: {
                    // Download the item and play it when done.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                            // Separate request codes from IdGenerator keep each PendingIntent
                            // distinct; with flag 0, getService would otherwise return an existing
                            // PendingIntent matching an equal intent and request code.
                            int downloadRequest = IdGenerator.next();

                            Playlist livePlaylist = playlist;
                            String title = selectedItem.title;

                            // The play intent names the playlist id, the manager's action prefix
                            // and the title, and carries a PendingIntent that reloads the saved
                            // playlist file, so the service can restore the list if it needs to.
                            Intent playIntent = new Intent ("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, Audio532675.this, AudioService.class);
                            playIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", id);
                            playIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                            if (livePlaylist != null) {
                                playIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", livePlaylist.id);
                            }
                            playIntent.putExtra ("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532675_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
                            }
                            Intent loaderIntent = Audio532675_PlaylistManager.createLoadIntent(this, "Audio532675_playlist.json");
                            playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService (this, IdGenerator.next(), loaderIntent, 0));
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, downloadRequest, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent with the autoplay extras starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.url, false, true, autoPlayIntent);
                                } else {
                                    final String uriString = selectedItem.url;

                                    Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", uriString);
                                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(intent);
                                }

                                Audio532675.getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio532675.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                }

                case 12: {
                    // Download the item.
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                            if (audioCacheService != null) {
                                // Plain download without autoplay, through the bound service or,
                                // when unbound, a DOWNLOAD intent.
                                audioCacheService.downloadFile(selectedItem.url);
                                return true;
                            } else {
                                final String uriString = selectedItem.url;
                                Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", uriString);
                                intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the selection is still
                // reported as handled.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                            return true;
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both start playback of the row.
                case 14:
                case 15: {
                    playTrack(id);
                    Audio532675.getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 16: {
                    // Pause the item if it is the current one.
                    if (audioService != null && playlist != null) {
                        boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop only act when the row is the current item of the playlist
                        // the service is playing; for other rows nothing is sent.
                        if (playlistIsCurrent && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent (audioService.getPauseAction(), null, Audio532675.this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;
                }

                case 17: {
                    // Stop the item if it is the current one.
                    if (audioService != null && playlist != null) {
                        boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistIsCurrent && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent (audioService.getStopAction(), null, Audio532675.this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean processed = false;

                        // The current item is rewound in the player and its stored cache progress
                        // reset; any other item only has its stored progress reset, which needs
                        // the bound cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // Rewind the current item first.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(id), 0);
                            }
                            processed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(id), 0);
                                processed = true;
                            }
                        }

                        if (processed) {
                            // Tell the adapter the data changed.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Deleting goes through the bound cache service or, when unbound, a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.url);
                                return true;
                            } else {
                                final String uriString = selectedItem.url;
                                Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", uriString);
                                startService(intent);
                                return true;
                            }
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before anything registers receivers, since onStart uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio532675_activity_title);

        // Inflate the music controls.
        int layoutId = R.layout.music_controls;
        // The music controls are inflated into the stub; NO_ID (-1) as inflated id makes the
        // inflated view keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource (layoutId);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play pause - bind event handler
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

        // Get the recycler view that contains the track list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list, its layout manager and the app name resource are set up before the playlist is
        // built, since updateList needs the RecyclerView and layout manager.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getLabelResId(this);
        }

        boolean initializedState = false;
        // Restores track info, title, refresh and pending permission state saved by
        // onSaveInstanceState; a restored pendingItem marks an unfinished track info request.
        if (savedInstanceState != null) {
            final String errorKey = "LastBad7Html";
            String lastErrorHtml = savedInstanceState.getString(errorKey);

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = lastErrorHtml;

            final String key = "GettingTrackInfo";
            pendingItem = (AudioItem) savedInstanceState.getParcelable(key);
            if (pendingItem != null) {
                initializedState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingResultCode = savedInstanceState.getInt("PendingResultCode", -1);
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on first creation so a rotation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra ("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not already loading, an expandable list is loaded from its saved
        // file and any other list is built straight from resources; when a load is in flight, its
        // broadcast delivers the list and only the spinner state is restored.
        if (!Audio532675_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio532675_track_types, R.array.Audio532675_track_files);
            if (playlistExpandable) {
                // "Needs Refresh" is the flag that handles whether or
                // not the refresh action is visible.
                needRefresh = true;

                // Example: 86400 * 1000 = 86,400,000 ms, one day, computed in int and widened to
                // long; restored track-info state uses 0 instead.
                final long maxAge = ((showingTrackInfo || initializedState) ? 0 : 86400 * 1000);
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the track resources.
                PlaylistExpander expander = new Playlist.PlaylistExpander (this);
                // The same key as in expandPlaylist; the expander is filled from the four track
                // resource arrays and the saved modes.
                expander.key = "Audio532675/playlist_973729_495624_532675";
                expander = expander.withResources(this, R.array.Audio532675_track_files, R.array.Audio532675_track_titles,
                        R.array.Audio532675_track_descriptions, R.array.Audio532675_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();

                playlist = expander.build();
                updateList();
            }
        } else {
            // On recreation needRefresh already came from instance state, so it is only derived
            // here on first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio532675_track_types, R.array.Audio532675_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio532675_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Let the volume keys control music playback.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        // A banner is loaded into the content ad container; onDelayedAdLoad loads it again later.
        LinearLayout adContainer = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        // Remember the current display rotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation at creation is kept in lastRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the default control colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;

        switch (id) {
            // The track info view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll; both ways of closing clear showingTrackInfo.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(layoutId, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();

                break;
            }

            // Indeterminate progress shown while metadata loads; cancelling aborts the task and
            // removes the dialog so the next request builds a fresh one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;

                break;
            }

            default: {
                dialog = super.onCreateDialog (id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuResId = R.menu.audio_list_options_menu;
        inflater.inflate(menuResId, menu);

        // The share item is forced into the toolbar with its icon when enabled, otherwise removed.
        if (shareMenuEnabled) {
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

        // The refresh item exists only for expandable playlists; a refresh requested before the
        // menu was built starts its progress now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            // Clearing the reference makes start and stop of the refresh progress fall back to the
            // flag alone.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class (AndromoActivity) manages the theme menu items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A delayed ad is loaded into the same container as in onCreate.
     */
    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and references dropped so late callbacks find no pending
        // item; the blink timer is stopped as well.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            // Scrolling to the current track requires the service to play this list and not be
            // stopped; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                processed = true;
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio532675.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // The list position is saved before expanding so the rebuilt list can restore it in
            // updateList.
            case R.id.refresh: {
                // Refresh the list.
                processed = true;
                savePlaybackState();

                expandPlaylist();

                Audio532675.getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Repeat menu items only act when a playlist exists and show no toast.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                // After changing shuffle the item is still reported as unprocessed, so it is also
                // passed to the base class.
                processed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                processed = false;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";
                // A ready service supplies its now-playing text, skipped when it equals no_track,
                // plus the current item's address; otherwise the playlist's current item is
                // formatted with buildNowPlayingText.
                if (audioService != null && audioService.isReady()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    // Add the address of a remote item.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }
                // Any empty result falls back to a "listening to" line with the app name, so
                // something is always shared.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                processed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;
            }

            default: {
                processed = false;
                break;
            }
        }

        // Unhandled items go to the base class, and false is returned only when it also declines
        // them.
        if (processed) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so the scroll and track position survive even if the activity is
        // not recreated through instance state.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills the track info view from the trackInfo fields; each section's heading, divider
            // and text are shown together or hidden together.
            case 2: {
                // Set up the track info body.
                if (showingTrackInfo && trackInfoView != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    TextView titleText = (TextView)trackInfoView.findViewById (R.id.title_text);
                    if (titleText != null) {
                        String theTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(theTitle);
                    }

                    View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById (R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById (R.id.artist_text);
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

                    View albumHeading = trackInfoView.findViewById (R.id.album_heading);
                    View albumLine = trackInfoView.findViewById (R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById (R.id.album_text);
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

                    View yearHeading = trackInfoView.findViewById (R.id.year_heading);
                    View yearLine = trackInfoView.findViewById (R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById (R.id.year_text);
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

                    View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById (R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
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

                    View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById (R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById (R.id.description_text);
                    // The description is the only section that can need scrolling, so the saved
                    // scroll is reapplied after layout through post.
                    if (!(trackInfoDescription == null || trackInfoDescription.length() <= 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout is done.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById (R.id.scrollview);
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

                break;
            }

            // Starts the metadata fetch for pendingItem by item kind: live streams, bundled assets
            // or other files; each task reports back through a callback that ends in
            // showTrackInfo.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // Fetch the stream metadata unless it failed for this address before.
                        if (!hasNewHtml(item.url)) {
                            // A stream whose address matches lastBadHtml shows its dialog at once
                            // with empty metadata.
                            showTrackInfo(item, TrackInfo2.empty());
                        } else {
                            pendingItem = item;

                            // The task is remembered so cancel and onDestroy can stop it; it
                            // fetches from the stream's URL.
                            MetadataTask2 task = new MetadataTask2(new Audio532675MetadataCallback(this, item));
                            pendingTask = task;

                            task.execute(new String[]{item.url});
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoCallback listener = new Audio532675TrackInfoCallback(this, item);
                        // Asset paths are relative to the playlist folder. Example: folder "music"
                        // and URL "a.mp3" open the asset "music/a.mp3"; an empty folder uses the
                        // URL as is.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;

                            try {
                                String fullyQualifiedPath = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    final String assetFileName = folder + "/" + fullyQualifiedPath;
                                    fullyQualifiedPath = assetFileName;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(fullyQualifiedPath);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio532675ShowTrackInfo(this, item));
                                }
                            }
                        } else {
                            // Other items are read by FileMetadataTask from their URL.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTask = task;

                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Without a pending item, for example after a restore that saved none, the
                    // progress dialog is removed; posting defers removal until preparation has
                    // finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // The submenu radio item matching the saved mode is checked each time the menu is
                // shown.
                ShuffleMode mode = getShuffleMode();
                int itemId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();

                // OFF is the default selection, so any mode other than ONE_TRACK and ALL_TRACKS
                // checks the off item.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem modeItem = repeatMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The position comes from pendingResultCode because the request code only identifies the
        // sound type; a denial or an empty result array does nothing.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone (pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone (pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_STORAGE_PERMISSION_FOR_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone (pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Codes this class did not issue go to the base class.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending state is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, based on the manager's last status:
        // EXPANDED expands again, SAVED reloads with a one-day max age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio532675_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = (86400 * 1000);
                loadPlaylist(maxAge);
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
        // Recorded as true until the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final String key = "GettingTrackInfo";
        // The keys written here match the ones onCreate reads; the pending item is written only
        // when one exists, which is how onCreate tells that a request was in progress.
        if (pendingItem != null) {
            outState.putParcelable(key, pendingItem);
        }

        final String errorKey = "LastBad7Html";
        outState.putString(errorKey, lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the dialog shows; otherwise no scroll is written and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

        // Save the pending set-as request.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingResultCode", pendingResultCode);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action rather than a play action; a pending bind is not repeated.
        if (!serviceBound && !bindRequested) {
            // Bind to the player service without starting playback.
            bindRequested = true;
            Intent intent = new Intent ("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The result of bindService becomes cacheBound, so a failed bind is retried on the next
        // start.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Receivers are created and registered only when absent, so a second onStart without
        // onStop does not register twice.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        // The controls are refreshed immediately; the service connection refreshes them again once
        // it arrives.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it hasn't been saved yet.
        if (playlistExpandable) {
            // An expandable list is written on stop unless the manager is already saving or
            // expanding it.
            if (!Audio532675_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Abort any pending AsyncTask.
        if (cacheTask != null) {
            // The cache pass is cancelled before unbinding so it stops before the cache service
            // goes away.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding also while the connection is still pending. Both flags are reset so onStart
        // binds again.

        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that is still pending, and both flags are reset so
            // onStart binds again.
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // Remove the receivers so they don't update a stopped activity.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // Any refresh progress is stopped and its pending flag cleared, so it does not reappear
        // when the activity comes back.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int autoToolbarColor, final int autoDarkColor) {
        // -1 means no toolbar color was found; the controls' background is only set for a real
        // color.
        if (autoToolbarColor != -1) {
            toolbarColor = autoToolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Passing autoDarkColor through means -1 again makes applyToolbarColors derive the colors
        // from the toolbar theme.
        applyToolbarColors(autoDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class is given the audio_main layout, which must contain the music_controls stub,
     * the recycler and the ad container used in onCreate.
     */
    @Override
    protected void setContentView() {
        super.setContentView (R.layout.audio_main);
    }
}
