/*
 * Presents an audio playlist in a RecyclerView with play, pause, seek, skip, shuffle and repeat
 * controls. Playback runs in AudioService and downloads in AudioCacheService, and both are reached
 * through bound connections made in onStart and released in onStop. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by
 * Audio532677_PlaylistManager, which returns it through a static holder plus a local broadcast
 * handled by PlaylistManagerReceiver. AudioServiceReceiver applies state, position and now-playing
 * broadcasts to the controls only while isPlayingCurrentPlaylist holds, and a CacheSyncTask lines
 * cache states up with the files on disk. Shuffle and repeat modes live in shared preferences and
 * are reapplied to every new playlist, and a long press offers set-as-ringtone behind a permission
 * chain, sharing, downloads and a track info dialog filled by background metadata tasks.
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
 * Serves as its own click listener for the control buttons and as the adapter's row click and
 * context menu listener, so rows and buttons all lead into playTrack, the service intents and
 * onContextItemSelected.
 */
public class Audio532677 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Constants.

    // Dialog Identifiers
    static final private int DIALOG_TRACK_INFO = 2;
    /**
     * Preparing this dialog is what starts the metadata lookup in onPrepareDialog; showTrackInfo
     * later removes it and shows DIALOG_TRACK_INFO in its place.
     */
    static final private int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission Request Identifiers
    static final private int RINGTONE_PERMISSION_REQUEST_ID = 1;
    /**
     * These ids are both requestPermissions codes and pendingRequestCode values;
     * checkStoragePermissionThenSetAs and onRequestPermissionsResult each map every one of them to
     * one RingtoneManager type.
     */
    static final private int NOTIFICATION_PERMISSION_REQUEST_ID = 2;
    static final private int ALARM_PERMISSION_REQUEST_ID = 3;

    /**
     * Comes back to onActivityResult after the system write-settings screen; it differs from the
     * three permission ids, so the two result paths never mix.
     */
    static final private int WRITE_SETTINGS_PERMISSION_REQUEST_ID = 50;

    // Audio List Context Menu Group Identifiers
    static final private int CTX_MENU_RINGTONE = 1;
    /**
     * Each context menu entry carries its action in the group id and the playlist position in the
     * item id; onContextItemSelected reads them back that way.
     */
    static final private int CTX_MENU_NOTIFICATION = 2;
    static final private int CTX_MENU_ALARM = 3;
    static final private int CTX_MENU_SHARE = 4;
    static final private int CTX_MENU_PROPERTIES = 6;
    static final private int CTX_MENU_DOWNLOAD_AND_PLAY = 11;
    static final private int CTX_MENU_DOWNLOAD = 12;
    static final private int CTX_MENU_CANCEL_DOWNLOAD = 13;
    static final private int CTX_MENU_PLAY = 14;
    static final private int CTX_MENU_PLAY_TRACK = 15;
    static final private int CTX_MENU_PAUSE = 16;
    static final private int CTX_MENU_STOP = 17;
    static final private int CTX_MENU_REWIND = 18;
    static final private int CTX_MENU_DELETE = 19;

    private static boolean isDebug = true;

    // Parent checker.
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    // Models
    private Playlist playlist;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved list position in refreshPlaylistAdapter and to read the first
     * fully visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // State
    private int primaryColor = 0xdfffffff;
    /**
     * primaryColor tints the controls and an active shuffle or repeat state, accentColor the
     * inactive states; applyThemeColors derives both from the toolbar theme.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Kept from onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last put in the track title view, even when the view is missing;
     * refreshControls and the receivers compare it with the no_track string to decide whether a
     * new title may replace it, and it survives recreation through instance state.
     */
    private String statusText;

    // Preferences
    int themeColorKey = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Blinking Time
    private boolean blinkVisible = false;

    // Audio Service Connection
    private boolean serviceBound = false;
    /**
     * serviceBindRequested keeps onStart and playTrack from binding twice before
     * onServiceConnected arrives; onStop unbinds when either flag is set and then clears both, so
     * the next onStart binds again.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder's serviceReference on connect; it stays set after a disconnect and is
     * cleared only in onDestroy, so most uses check it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheConnectionState cacheListener;

    // Pending Request
    private int pendingRequestCode = -1;
    /**
     * A set-as request waiting on a permission or settings screen; -1 in either field means none.
     * Both fields are saved in instance state so the request survives recreation.
     */
    private int pendingRequestIndex = -1;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers are registered with this local manager in onStart and unregistered in
     * onStop, so only broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    // Options Menu
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag adds one entry in onCreateItemContextMenu and is checked again when that entry is
     * chosen in onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    // Playlist Expander
    private boolean playlistExpandable;

    // Handler
    private final Handler mainHandler = new Handler();

    // Sync Task
    private CacheSyncTask syncTask;

    // Refresh Menu Item
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * starts the spinner once refreshMenuItem is found, and hideRefreshItem clears it.
     */
    private boolean progressWhenReady;

    // Need for Refresh Action
    private boolean needRefreshAction;

    // Notification Mode
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack holds a track index from the launching intent's AutoPlayTrack extra, -1 for
     * none; autoPlayPending asks for play from the first track. Both are consumed either on
     * service connect or in refreshPlaylistAdapter, whichever finds playlist and service first.
     */
    private boolean autoPlayPending;

    // Lifecycle Management
    private boolean retainedInstance;

    // Display
    private int displayRotation = -1;

    // Fields for Track Info
    int trackInfoScrollY;
    /**
     * The track info strings are filled by fillTrackInfo or the metadata callbacks, shown by
     * onPrepareDialog and saved in onSaveInstanceState; a null or empty field hides its dialog
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose metadata is being fetched; non-null means the progress dialog is up. It is
     * parcelled into instance state so onCreate can count a running lookup as one to reload.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or onDestroy can stop
     * it.
     */
    MetadataTask metadataTask;
    /**
     * True while the info dialog should be visible; both dialog buttons clear it, onCreate
     * restores it, and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * A live item's metadata is fetched only when its url differs from this value (see
     * isTrackChanged); it is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Binding callbacks for AudioService. On connect the activity and the service settle on one
     * playlist object before any pending auto-play starts, so the track index refers to the list
     * the service actually holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries a reference to the service object itself, so all later calls go
            // straight to the service instance.
            Audio532677.this.audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            Audio532677.this.serviceBound = true;

            // Refresh the UI based on the audio service state and the current audio service playlist.
            Audio532677.this.refreshControls();
            // A service already paused on this playlist restarts the blinking time display, which
            // a freshly created activity would not otherwise show.
            if (Audio532677.this.audioService != null && Audio532677.this.isPlayingCurrentPlaylist()
                    && Audio532677.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio532677.this.startBlink();
            }

            // Both a local playlist and the service are needed; if the playlist is still loading,
            // PlaylistManagerReceiver performs this hand-over once it arrives.
            if (Audio532677.this.playlist != null && Audio532677.this.audioService != null) {
                Playlist currentPlaylist = Audio532677.this.audioService.getPlaylist();
                // An empty service playlist counts as none, so ours replaces it below; a non-empty
                // one is adopted only when it matches ours, and a different list is left playing
                // untouched.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Make sure the playlists match.
                    if (Audio532677.this.playlist.isSameAs(currentPlaylist)) {
                        // Use the playlist held by the audio service.
                        Audio532677.this.playlist = currentPlaylist;
                        // Adopting the service's own playlist object means the adapter shows the
                        // service's current index and state; startIndex and autoStart are written
                        // the same way at every hand-over in this class.
                        Audio532677.this.audioService.startIndex = 0;
                        Audio532677.this.audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio532677.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The audio service did not have a playlist, use ours.
                    Audio532677.this.audioService.setPlaylist(Audio532677.this.playlist);
                    Audio532677.this.audioService.startIndex = 0;
                    Audio532677.this.audioService.setAutoStart(false);
                }

                // A track index from the intent wins over autoPlayPending; both are cleared after
                // use so a later reconnect does not play again.
                if (Audio532677.this.autoPlayTrack >= 0) {
                    // Start playing the indicated track.
                    Audio532677.this.playTrack(Audio532677.this.autoPlayTrack);
                    Audio532677.this.autoPlayTrack = -1;
                    Audio532677.this.autoPlayPending = false;
                } else if (Audio532677.this.autoPlayPending) {
                    // Start playing from the beginning of the playlist.
                    Audio532677.this.playTrack(0);
                    Audio532677.this.autoPlayPending = false;
                }
            }

            // The indicators are drawn from saved preferences, not from the service's modes.
            Audio532677.this.updateShuffleIndicatorAndRepeat();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio532677.this.serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService, which holds the per-url cache states the list rows
     * display.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Audio532677.this.audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            Audio532677.this.cacheBound = true;
            // The cache service gets its file names first, because startCacheSync, called right
            // after, reads cache items through it.
            Audio532677.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio532677.this.audioCacheService.preloadFile("Audio532677_cache.dat");
            // Does nothing if the playlist has not arrived yet; refreshPlaylistAdapter calls
            // startCacheSync again once it does.
            Audio532677.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio532677.this.cacheBound = false;
            Audio532677.this.cacheListener = null;
        }
    };

    // Toggles the current time display while paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time text: blinkVisible starts false, so the first tick hides
            // it, the second shows it, and so on; stopBlink forces it visible again.
            if (Audio532677.this.currentTimeView != null) {
                if (Audio532677.this.blinkVisible) {
                    Audio532677.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio532677.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio532677.this.blinkVisible = !Audio532677.this.blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling seek bar refresher: each run reads the service position and posts itself
     * again 1000 ms later, but only while the service reports playing, so a pause or stop ends the
     * chain without any explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Make sure there is a service.
            if (Audio532677.this.audioService == null) {
                return;
            }

            // Make sure there is a seek bar.
            if (Audio532677.this.seekBar == null) {
                return;
            }

            int position = Audio532677.this.audioService.getPosition();
            // The service reports -1 when no position is known, which is shown as 0:00.
            if (position != -1) {
                Audio532677.this.seekBar.setProgress(position);
                Audio532677.this.setCurrentTime(TimeFormatter.format(position));
            } else {
                Audio532677.this.seekBar.setProgress(position);
                Audio532677.this.setCurrentTime("0:00");
            }

            if (Audio532677.this.audioService.isPlaying()) {
                // Posted on the seek bar, so the next run happens on the UI thread.
                Audio532677.this.seekBar.postDelayed(Audio532677.this.progressUpdater, 1000L);
            }
        }
    };

    // Themes
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no toolbar color was found; the control background then keeps its layout color,
        // while applyThemeColors still runs and falls back to the theme.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            // Color the background of the music controls to match the toolbar color.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Set the foreground color used by the music controls.
        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty.
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the key material.
        return (sParentChecker.isReachable(this, "material"));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (this.getString(R.string.Audio532677_activity_title));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than code.
        return (this.getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getEventKey() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Builds the share text for one item. Example: title "T", artist "A", year "Y" and no album
     * give "T (A, Y)". Album "B" and year "Y" without artist give "T (B, Y)". For stream urls the
     * url follows after a space. With no title the url alone is used; with neither, the label is
     * empty and is not wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only if at least one of artist, album or year is
                // non-empty; otherwise the bare title is kept, for example "T".
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the details in parentheses.
                    String text = title + " (";
                    // With an artist, album and year follow in that order, each after a comma:
                    // artist "A", album "B", year "Y" give "T (A, B, Y)".
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // Neither artist nor album: the year alone fills the parentheses, giving
                        // "T (Y)".
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                if (item.hasUrl()) {
                    // The title is non-empty on this path, so the url follows after one space: "T
                    // (A)" with url u gives "T (A) u".
                    label = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    label = title;
                }
            } else {
                // Without a title only a non-empty url is used; an item with neither leaves the
                // label empty, and the method then returns an empty string.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    label = item.url;
                }
            }
        }
        // A non-empty label is wrapped in the listening_to format; an empty one stays empty.
        return (label.length() > 0 ? this.getString(R.string.listening_to, label) : "");
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the one showing instead of
     * queueing behind it; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in error toasts; any other value
     * throws IllegalArgumentException, and callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameResourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResourceId = R.string.alarm_sound;
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + type));
        }
        String typeName = this.getString(typeNameResourceId);
        return (typeName);
    }

    /**
     * Records the text in statusText even when no view exists. The view lookup is cached, and
     * playTrack and onStop clear that cache so the next call finds the view again.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this activity's
     * playlist; in every other case the play button shows. When both views exist exactly one of
     * them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingCurrentPlaylist()) {
            showPause = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in accentColor, the inactive tint; SHUFFLE keeps the
     * current icon and tints it primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.accentColor;
                break;
            case SHUFFLE:
                color = this.primaryColor;
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, shuffling where
     * needed, then updates the indicator, saves the mode under PLAYLIST_MODE and shows message if
     * it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is not shuffled a second time when hasSameTracks matches the
            // local list; with no local list it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        // Remember the shuffle mode.
        SharedPreferences prefs = this.getPrefs();
        // commit writes at once; the stored name is what getSavedShuffleMode, the menu check marks
        // and every newly loaded playlist read.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF tints the plain repeat icon accentColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (button == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case OFF:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.accentColor;
                break;
            case ONE_TRACK:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.primaryColor;
                break;
            case ALL_TRACKS:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.primaryColor;
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator and saves the
     * mode under REPEAT_MODE; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        // Remember the repeat mode.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Redraws both indicators from the saved preferences.
     */
    private void updateShuffleIndicatorAndRepeat() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * color -1 means derive the primary color from the toolbar theme attribute; if that attribute
     * is absent, primaryColor keeps its previous value. accentColor then becomes the theme's
     * inactive variant of it, and every control view is tinted.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResourceId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // Without a toolbar theme the accent equals the primary color, so active and inactive
        // indicators look alike.
        this.accentColor = this.primaryColor;
        int themeResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResourceId), this.primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }

        // The tinting above gives both indicators accentColor; these calls retint them by their
        // saved modes so an active mode shows in primaryColor.
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * Selects index in the local playlist, hands the playlist to the service and sends the play
     * action with TRACK_INDEX. It returns early, after setting the index, when the adapter has no
     * item there or no service reference exists.
     */
    private void playTrack(int index) {
        // Set the current index for the playlist.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so it is not null-checked here.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item == null || this.audioService == null) {
            return;
        }

        // Set the playlist when starting the audio service.
        this.audioService.setPlaylist(this.playlist);
        // startIndex 0 and autoStart false are written at every playlist hand-over in this class.
        this.audioService.startIndex = 0;

        // Disable auto-play.
        this.audioService.setAutoStart(false);

        // Start the audio service to play the track.
        Intent tempIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        tempIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
        // Sending the play action through startService also starts the service, so playback does
        // not depend on this activity's binding, which onStop releases.
        this.startService(tempIntent);

        // Reset the title view (reassigned when needed).
        this.trackTitleView = null;

        // Bind to the service if not yet bound.
        if (!this.serviceBound) {
            // Reached only when a service reference exists but serviceBound is false, as after
            // onServiceDisconnected; the new connection's callback then redraws the controls
            // instead of the call below.
            this.serviceBindRequested = true;
            this.bindService(tempIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.refreshControls();
    }

    /**
     * Re-finds the seek bar and redraws all controls from the service: an idle state when the
     * service is missing or plays another list, otherwise duration, position, title and play or
     * pause. It also starts the one-second progressUpdater chain while playing.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        // The idle state resets the title to no_track, stops blinking and redraws the list so no
        // row stays marked as playing.
        if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
            // Disable the seek bar.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

            // Update the state of the play and pause buttons.
            this.updatePlayPauseButtons(false);

            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");

            // Show that there is no track selected.
            this.setTrackTitle(this.getString(R.string.no_track));

            // Clear the blinking current time display.
            this.stopBlink();

            // Refresh the list.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        this.seekBar.setEnabled(true);

        // Duration and position are read only once the service reports ready; before that the bar
        // sits at 0 but stays enabled.
        if (this.audioService.isReady()) {
            this.seekBar.setMax(this.audioService.getDuration());

            // Update the name of the current track.
            if ((this.trackTitleView == null) || (this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))) {
                // The title is replaced only when the view was not looked up yet or still shows
                // no_track, so text a receiver already put there, such as an error, stays.
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            // Set the seek bar progress.
            String timeText;
            int position = this.audioService.getPosition();
            // -1 means no position yet; bar and time then show 0.
            if (position != -1) {
                this.seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                this.seekBar.setProgress(0);
                timeText = "0:00";
            }
            this.setCurrentTime(timeText);

            int duration = this.audioService.getDuration();
            // A duration of -1, meaning unknown, shows 0:00.
            this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            // Starts the once-per-second refresh; progressUpdater ends the chain itself when
            // playback stops.
            if (this.audioService.isPlaying()) {
                // Post a delayed event for a one second update.
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }

        // Add a seek bar change event listener.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser is false for setProgress calls made by this class, so only drags reach
                // the service and the bar and the seek never feed each other.
                if (fromUser && Audio532677.this.audioService != null) {
                    // While the service plays another playlist the drag still moves the time
                    // label, but no seek is sent.
                    if (Audio532677.this.isPlayingCurrentPlaylist()) {
                        // Seek in the active audio stream.
                        Audio532677.this.audioService.seekTo(progress);
                    }

                    // Set the updated current time.
                    Audio532677.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });

        // Update the state of the play and pause buttons.
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Looks up the seek bar if not cached; the time label resets to 0:00 in any case.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Lazily finds and caches the current time view; with no view the text is dropped.
     */
    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * The central test for whether the controls reflect playback: the service must exist and its
     * playlist must be isSameAs ours. Every receiver update and the prev and next buttons depend
     * on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    private void startBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Forces the time visible after stopping the blink; does nothing until the time view has been
     * looked up.
     */
    void stopBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the path
     * the cache service resolves for that name.
     */
    private boolean cachedFileExists(String filePath) {
        return (this.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(this.audioCacheService.getFilePath(filePath)).exists());
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while carrying over the track the
     * service is on. If the service plays a list that is neither equal to ours nor the same as the
     * new one, it returns early and the service keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService == null || newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = this.audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.prepare();
            // A list equal to ours needs no index transfer; only the playback state is copied
            // below.
            if (!currentPlaylist.isEqualTo(this.playlist)) {
                if (!currentPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // Find the track the audio service is on in the new playlist.
                int index = currentPlaylist.getCurrentIndex();
                // The service's stored index is trusted only if it still points at the item the
                // service reports; otherwise that item is searched in the new list, first as an
                // item and then by url. Example: index 3 whose item differs from getCurrentItem,
                // while the current item sits at 7 in the new list, makes 7 the new current index.
                if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOf(item.url);
                        }
                    } else {
                        index = -1;
                    }
                }
                // A miss leaves -1, which isValidIndex rejects, so the new list keeps its own
                // current index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes on the service's playback state so the rows show it.
            newPlaylist.playbackState = this.audioService.getState();
        }
        // Also reached when the service had no playlist at all, so a first list is installed
        // directly.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.startIndex = 0;
    }

    /**
     * Reads the mode name stored under PLAYLIST_MODE, defaulting to SEQUENTIAL; the playlist and
     * service fallback below is reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        String defaultShuffleModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", defaultShuffleModeName);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            // Use the default of sequential.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
        }

        return (shuffleMode);
    }

    /**
     * Works like getSavedShuffleMode for the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        String defaultRepeatModeName = Playlist.RepeatMode.OFF.name();
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", defaultRepeatModeName);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            // Use the default of off.
            repeatMode = Playlist.RepeatMode.OFF;
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
        }

        return (repeatMode);
    }

    /**
     * Asks Audio532677_PlaylistManager to load the saved playlist file; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     * onCreate passes 0 while track info is being restored and 86400000 ms, that is 24 hours,
     * otherwise.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.action.LOAD",
                null, this, Audio532677_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532677_playlist.json");
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * The playlist travels through the manager's static holder, set before startService because
     * the service runs later and reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.action.SAVE",
                null, this, Audio532677_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532677_playlist.json");
        Audio532677_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Builds an empty expander playlist with the saved modes, parks it in the manager's static
     * holder and asks the manager service to fill it from the track resource arrays. Completion
     * arrives as a PLAYLIST_EXPANDED broadcast, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio532677_PlaylistManager.class);

        // Build a new playlist.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Uses the same key as the resource-built playlist in onCreate.
        playlistExpander.key = "Audio532677/playlist_973729_495624_532677";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getSavedShuffleMode();
        playlistExpander.repeatMode = this.getSavedRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        Audio532677_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio532677_track_files);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio532677_track_titles);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio532677_track_descriptions);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio532677_track_types);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532677_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the expanded list is written to the same file that
        // loadPlaylist reads.
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Show the refresh progress.
        this.showRefreshItem();
    }

    /**
     * Lines the cache up with the files on disk, once both the cache and a playlist are here.
     */
    private void startCacheSync() {
        if (this.audioCacheService == null || this.playlist == null) {
            return;
        }
        // Only one sync runs at a time: a running task is cancelled, and its loop stops at the
        // next isCancelled check.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
        }
        this.syncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this field, so it is set before
        // execute.
        this.syncTask.activity = this;
        this.syncTask.execute();
    }

    /**
     * Called whenever the playlist object changes: restarts the cache sync, creates or updates the
     * adapter, restores the saved scroll position and starts any pending auto-play once both
     * playlist and service exist.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        this.startCacheSync();

        // The adapter is created once and later fed new playlists through setPlaylist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio532677));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore the list position.
        SharedPreferences playerPrefs = this.getPreferences(0);
        // listIndex is written by savePlaybackState with the first fully visible row; the default
        // is 0.
        if (playerPrefs != null) {
            int listIndex = playerPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so the track plays if the service is stopped, or
                // paused on another playlist. Example: a service paused on this list gives
                // isStopped false and same true, so nothing starts; one playing anything is left
                // alone too.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared even when nothing started, so a later refresh does not play it.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    // With neither request pending there is nothing to start, and autoPlayPending
                    // stays as it is.
                    return;
                }
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A missing TelephonyManager counts as voice-capable; otherwise any phone type but
     * PHONE_TYPE_NONE does.
     */
    private boolean hasVoiceCapability() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 there is no runtime write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return (canWrite);
    }

    /**
     * Checks storage, the playlist, the item, that the item is not live and, for ringtones only,
     * voice capability; each failure ends with a toast. A passing item goes to SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int position, int type) {
        // Determine if external storage is available.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ensure we have a playlist to get the file from.
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the specified item from the playlist.
        AudioItem item = null;
        if (this.playlist.isValidIndex(position)) {
            item = this.playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file to copy.
        if (item.type.isLive()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                    this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs voice capability; notification and alarm sounds pass this
        // check.
        if (!this.hasVoiceCapability() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start the service to obtain a copy of the audio file.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER",
                this.playlist.folder);
        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", type);

        this.startService(serviceIntent);
    }

    /**
     * Records the request, then acts at once when storage permission is held or asks for it, with
     * an explanation dialog first when the platform suggests one. A requested grant arrives in
     * onRequestPermissionsResult under the same code.
     */
    private void checkStoragePermissionThenSetAs(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = position;

        // Check to see if the storage permission was granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The platform suggests an explanation, typically after an earlier denial; OK then
            // asks for the permission, anything else drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK asks with the pending code, so the result arrives in
                            // onRequestPermissionsResult under it.
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio532677.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio532677.this.pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Cancel drops the pending request.
                                Audio532677.this.pendingRequestCode = -1;
                                Audio532677.this.pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio532677.this.pendingRequestCode = -1;
                        Audio532677.this.pendingRequestIndex = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // Request the permission directly.
                //  The result will be received in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the pending request is cleared first and the matching type
            // is set right away.
            this.pendingRequestCode = -1;
            this.pendingRequestIndex = -1;
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_ID:
                    this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_ID:
                    this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_ID:
                    this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
    }

    /**
     * Shows a dialog explaining the need; OK opens the system write-settings screen for this
     * package, and onActivityResult continues with the storage check if the grant was given.
     */
    private void requestWriteSettingsThenSetAs(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Show Android settings for permission to write to
                        //  system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings screen at this app.
                        intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                        Audio532677.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_ID);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        Audio532677.this.pendingRequestCode = -1;
                        Audio532677.this.pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio532677.this.pendingRequestCode = -1;
                Audio532677.this.pendingRequestIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by which; cancelListener covers
     * back presses and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the track-info fields for a live item. Without info, or with TrackInfo2.empty(), only
     * the title and description are set and the stream section stays empty. item must be non-null.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // TrackInfo2.empty() is compared by identity, so only that shared instance counts as none.
        if (info != null && info != TrackInfo2.empty()) {
            // Determine the new line character for this platform.
            String EOL = System.getProperty("line.separator");

            // A non-empty song title goes under the item title after a blank line: title "R" and
            // song "S" give R, EOL, EOL, S.
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + EOL + EOL + info.getSongTitle() : item.title;

            // Put ShoutCast data into its string.
            shoutcast = new StringBuilder()
                    .append(this.getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(EOL)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(EOL)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(EOL)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(EOL)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        // The stream section holds five lines: online status, current and unique listeners, peak,
        // maximum and bitrate; it is empty without info.
        this.trackInfoShoutcast = shoutcast;
        // Live items carry no tags, so the tag fields are cleared and onPrepareDialog hides their
        // sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by the metadata callbacks, which may run off the main thread; the task fields are
     * cleared at once and the dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clear the task and the item being processed.
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            // Post this so the dialog is shown from the main thread.
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the progress dialog.
                    Audio532677.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // item must be non-null here, as fillTrackInfo reads its title and
                    // description.
                    Audio532677.this.fillTrackInfo(item, info);

                    // Reset the scroll position.
                    Audio532677.this.trackInfoScrollY = 0;

                    // Show the track info dialog.
                    Audio532677.this.showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only when it is true.
                    Audio532677.this.showDialog(DIALOG_TRACK_INFO);

                    Audio532677.this.isTrackChanged(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null url unequal to lastBadHtml; a null url is never fetched.
     */
    private boolean isTrackChanged(String url) {
        return (url != null && !url.equals(this.lastBadHtml));
    }

    /**
     * Wires the controls and the list, restores saved state, reads the launching intent,
     * provisions the playlist and applies theme colors. Service binding and receiver registration
     * wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio532677_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
            // the lookups below rely on.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the play button.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        // Get the pause button.
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton buttonBack = (ImageButton) this.findViewById(R.id.prev);
        if (buttonBack != null) {
            buttonBack.setOnClickListener(this);
        }

        ImageButton buttonForward = (ImageButton) this.findViewById(R.id.next);
        if (buttonForward != null) {
            buttonForward.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the recycler view and set it to be a fixed size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; later code uses recyclerView without null checks.
        this.recyclerView.setHasFixedSize(true);

        // Set up the layout manager.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Looked up once and later used for the app name in share text.
        if (this.themeColorKey == -1) {
            this.themeColorKey = AppInfo.getLabelResId(this);
        }

        // Determine if the track info has to be reloaded.
        boolean reloadInfo;

        if (savedInstanceState != null) {
            // A restored dialog or a running lookup both count as reloading, which makes
            // loadPlaylist run with max age 0.
            reloadInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = reloadInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was running when the previous instance went away.
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                // We were getting track info when this activity was destroyed.
                reloadInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The -1 defaults treat a missing entry as no pending request.
            this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            this.pendingRequestIndex = savedInstanceState.getInt("PendingRequestIndex", -1);
        } else {
            reloadInfo = false;
        }

        // Get the intent, if there is one.
        Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start, so recreation does not replay auto-play.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only a track index from the intent triggers auto-play at creation; play-from-start is
        // never requested here.
        this.autoPlayPending = false;

        // Provision the playlist.
        if (!Audio532677_PlaylistManager.isLoadingOrExpanding(this)) {
            // Skipped while the manager is already loading or expanding, since its broadcast
            // delivers the playlist; otherwise the track type and file arrays decide whether the
            // manager is needed.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio532677_track_types,
                    R.array.Audio532677_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // needRefreshAction keeps the refresh item in the options menu, and the loaded
                // file or its absence arrives by broadcast.
                this.loadPlaylist(!this.showingTrackInfo && !reloadInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expanding is built here from the resource arrays with
                // the saved modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio532677/playlist_973729_495624_532677";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio532677_track_files,
                        R.array.Audio532677_track_titles,
                        R.array.Audio532677_track_descriptions,
                        R.array.Audio532677_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getSavedShuffleMode();
                resourceExpander.repeatMode = this.getSavedRepeatMode();
                resourceExpander.activityClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On recreation playlistExpandable and needRefreshAction came from instance state;
            // only a fresh start recomputes them here.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio532677_track_types,
                        R.array.Audio532677_track_files);
            }

            // An expansion already in flight gets its spinner back; PLAYLIST_EXPANDED hides it.
            if (Audio532677_PlaylistManager.isExpanding(this)) {
                // The playlist is being expanded. Show progress.
                this.showRefreshItem();
            }
        }

        // Adjust the volume control stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * The info dialog wraps an inflated view kept in trackInfoView; the progress dialog can be
     * cancelled, which stops a running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept because onPrepareDialog fills this view and onSaveInstanceState reads its
                // scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio532677.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio532677.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a task runs stops it and removes the dialog, so the
                        // next showDialog builds it anew.
                        if (Audio532677.this.metadataTask != null) {
                            Audio532677.this.metadataTask.cancel(true);
                            Audio532677.this.metadataTask = null;
                            Audio532677.this.pendingTrackInfoItem = null;
                            Audio532677.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the info dialog state, its strings and scroll offset, the refresh flags, the status
     * text and any pending set-as request, all read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        // Save whether the track info dialog is showing.
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog view only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // Save the track info scroll offset.
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // Put the ID3 strings.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);

        // Put the ShoutCast strings.
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);

        // Put the description.
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Save the 'start refresh' status.
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);

        // Save if the refresh action is needed.
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        // Save if playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Save the status text.
        outState.putString("StatusText", this.statusText);

        // Save the pending set-as request.
        outState.putInt("PendingRequestCode", this.pendingRequestCode);
        outState.putInt("PendingRequestIndex", this.pendingRequestIndex);
    }

    /**
     * Binds both services and registers the three receivers unless already done, then draws the
     * controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the current player type.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a bind requested but not yet connected is not repeated.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;

            // Bind to the audio service.
            Intent audioObject = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is also what the play button and the download-and-play intent send.
            audioObject.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            this.bindService(audioObject, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Add an action receiver for audio service broadcasts.
        if (this.audioServiceReceiver == null) {
            // Covers the state, now-playing text, position, track change and error broadcasts from
            // the audio service.
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Add an action receiver for SetRingtoneService broadcasts.
        if (this.setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Add an action receiver for playlist manager broadcasts.
        if (this.playlistManagerReceiver == null) {
            // The playlist manager's five outcomes: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Draws an idle state at once; onServiceConnected redraws when the service arrives.
        this.refreshControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only the write-settings round trip is handled here: with the grant given and a request
     * pending, it moves on to the storage permission step; without the grant the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_ID) {
            if (this.canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingRequestIndex != -1)) {
                    // Set the requested item as the ring tone.
                    this.checkStoragePermissionThenSetAs(this.pendingRequestCode, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A grant runs setAsRingtone with the stored pendingRequestIndex; whatever the outcome or
     * code, the pending fields are cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Process the result of a permission request.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_ID:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the requested item as the ring tone.
                    this.setAsRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_ID:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the requested item as the notification sound.
                    this.setAsRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_ID:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the requested item as the alarm sound.
                    this.setAsRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Saves scroll position and playback state on every pause, before the activity can be killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and playback state.
        this.savePlaybackState();

        this.retainedInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is busy, stops the cache sync, unbinds both
     * services, unregisters the receivers and drops cached views; onStart rebuilds all of it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist.
        if (this.playlistExpandable && !Audio532677_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelled so it stops working on the cache service that is unbound next.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // Also unbinds a bind still pending, and clears both flags so onStart binds again.
        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        // Unbind from the audio service.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        // Disconnect the receivers.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These views are looked up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        // Hide the refresh progress.
        this.hideRefreshItem();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any metadata lookup, drops the service reference and stops the blink timer before
     * the parent's teardown.
     */
    @Override
    protected void onDestroy() {
        // Terminate any metadata task.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackInfoItem = null;

        // Remove reference to the audio service.
        this.audioService = null;

        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the menu, pins the share action or removes it, and keeps the refresh item only when
     * the playlist needs the manager, starting its spinner if one was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Process the share action item.
        if (this.showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the action item.
            menu.removeItem(R.id.share);
        }

        // Process the refresh action item.
        if (this.needRefreshAction) {
            // Kept for showRefreshItem and hideRefreshItem.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the refresh progress if it was requested before the item was available.
            if (this.progressWhenReady) {
                // A spinner requested before the menu existed is started now.
                this.showRefreshItem();
            }
        } else {
            // Remove the refresh menu.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the menu on to the parent's three-argument variant with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu shuffleSubMenu = modeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = this.getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int shuffleModeMenuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(shuffleModeMenuItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu repeatSubMenu = modeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = this.getSavedRepeatMode();
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                // ALL_TRACKS maps to repeat_mode_all, ONE_TRACK to repeat_mode_single and anything
                // else to repeat_mode_off.
                switch (mode) {
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatMenuItem = repeatSubMenu.findItem(repeatModeMenuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and otherwise defers to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Shares text built from the service's now-playing text plus url when it is ready,
            // else from the local current item through buildTrackLabel, else a line naming the
            // app.
            case R.id.share: {
                // Share the active track, or if there isn't one, the app.
                String trackWith = "";
                if (this.audioService != null && this.audioService.isReady()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track text is not shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        trackWith = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    // Example: now-playing "Song" and url u give the listening_to text for Song,
                    // then a space and u; with no usable title just u.
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (trackWith.length() > 0) {
                            trackWith += " ";
                        }
                        trackWith += audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Service not ready: the playlist's current item is described instead.
                    trackWith = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                // Use the app label if there is no track text.
                if (trackWith.length() == 0) {
                    // Fallback so the shared text is never empty.
                    trackWith = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColorKey));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackWith);

                this.startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat choices need a loaded playlist; without one the item goes on to the parent.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // Saves position and state before the playlist is rebuilt from resources.
            case R.id.refresh: {
                // Save the list position and playback state.
                this.savePlaybackState();

                // Expand the playlist.
                this.expandPlaylist();

                Audio532677.getEventKey();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // The stop action goes through startService like the play, pause and skip requests.
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            // Scrolls to the playing row only if the service plays this list and is not stopped.
            case R.id.goto_current_track:
                if (this.isPlayingCurrentPlaylist() && !this.audioService.isStopped()) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }
        if (!handled) {
            return (super.onOptionsItemSelected(item));
        }
        return (true);
    }

    /**
     * For expandable playlists, picks up what the manager finished while the activity was stopped:
     * EXPANDED leads to expandPlaylist, SAVED to loadPlaylist with a 86400000 ms max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();

            // See if the playlist was saved or expanded while we were gone.
            PlaylistStatus status = Audio532677_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks the instance as retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Stores the first fully visible row under listIndex and, with a playlist, its playback state
     * name and current index; -1 from the layout manager is stored as 0.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }

        // Save the first visible item.
        int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }

        SharedPreferences playerPrefs = this.getPreferences(0);
        if (playerPrefs != null) {
            SharedPreferences.Editor prefsEditor = playerPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstVisible);

                // If we have a playlist, save its state.
                if (this.playlist != null) {
                    prefsEditor.putString("playerState", this.playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    /**
     * The modes live in this named file, while list position and playback state use the activity's
     * own getPreferences(0) file.
     */
    private SharedPreferences getPrefs() {
        return (this.getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", 0));
    }

    /**
     * Expands the refresh item into its progress view; without the item yet, progressWhenReady is
     * set so onCreateOptionsMenu starts it later.
     */
    private void showRefreshItem() {
        boolean startProgressOnReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressOnReady = false;
        }
        // If the refresh menu item is not available yet,
        //  remember to start progress once it becomes available.
        this.progressWhenReady = startProgressOnReady;
    }

    /**
     * Also clears a deferred request, so a later menu build does not start the spinner.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a service reference and
     * send it intents, while prev and next act on the service only when it plays this list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int vid = v.getId();

        // The play button hands the local playlist to the service first, so it plays this list
        // even if another was playing.
        if (vid == R.id.play) {
            if (this.audioService == null) {
                return;
            }

            // Set the playlist to play.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;

            // Start the service to play audio now.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Starts from the playlist's current index, or 0 without a playlist.
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX",
                    this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            this.startService(intent);

            Audio532677.getEventKey();
            this.getActivityTitleForAnalytics();
        } else if (vid == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            // Start the service to pause audio.
            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(intent);
        } else if (vid == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            // Start the service to stop audio.
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
        } else if (vid == R.id.prev) {
            // With the service on another list, prev only moves the local current index and
            // redraws the rows.
            if (this.isPlayingCurrentPlaylist()) {
                // Start the audio service to go to the previous track.
                Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                // Go to the previous track.
                this.playlist.previous();

                // Refresh the UI.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                // Start the audio service to go to the next track.
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                // Go to the next track.
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Refresh the UI.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.indicator_shuffle) {
            // Toggle the shuffle mode.
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The toggle reads the saved mode, not the playlist, so it flips what the
                // indicator shows.
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vid == R.id.indicator_repeat) {
            // Cycle the repeat mode.
            Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        // Ignore invalid indexes.
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        Audio532677.getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: track info when the item exists, the set-as and
     * share entries enabled by their flags, and download actions chosen by the item's cache state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CTX_MENU_PROPERTIES, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on voice-capable devices; setAsRingtone checks again
        // when it runs.
        if (this.ringtoneMenuEnabled && hasVoiceCapability()) {
            menu.add(CTX_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(CTX_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(CTX_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            menu.add(CTX_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // Remote files can be downloaded into the cache, and a download can be cancelled or deleted.
        if (item != null && item.isCacheable() && !item.type.isLive() && this.audioCacheService != null) {
            // Queued or downloading offers cancel; a cached file offers delete; anything else
            // offers download-and-play and download.
            CacheItem.CacheState cacheState = this.audioCacheService.getCacheItem(item.url).state;
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CTX_MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (this.audioCacheService.isCached(item.url)) {
                menu.add(CTX_MENU_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(CTX_MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(CTX_MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * The item id is the playlist position and the group id the action, as set in
     * onCreateItemContextMenu; an item id of -1 belongs to no row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Process the selected item.
        int position = item.getItemId();
        if (position == -1) {
            return (super.onContextItemSelected(item));
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            // Set-as entries first need the write-settings grant, then storage permission;
            // whichever is missing starts its dialog chain, which resumes through onActivityResult
            // or onRequestPermissionsResult.
            case CTX_MENU_RINGTONE: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionThenSetAs(RINGTONE_PERMISSION_REQUEST_ID, position);
                    } else {
                        this.requestWriteSettingsThenSetAs(RINGTONE_PERMISSION_REQUEST_ID, position);
                    }
                }
                return (true);
            }
            case CTX_MENU_NOTIFICATION: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionThenSetAs(NOTIFICATION_PERMISSION_REQUEST_ID, position);
                    } else {
                        this.requestWriteSettingsThenSetAs(NOTIFICATION_PERMISSION_REQUEST_ID, position);
                    }
                }
                return (true);
            }
            case CTX_MENU_ALARM: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionThenSetAs(ALARM_PERMISSION_REQUEST_ID, position);
                    } else {
                        this.requestWriteSettingsThenSetAs(ALARM_PERMISSION_REQUEST_ID, position);
                    }
                }
                return (true);
            }
            // Shares the buildTrackLabel text for the row, or the app-name line when that text is
            // empty.
            case CTX_MENU_SHARE: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Determine the shared text.
                            String listeningTo = this.buildTrackLabel(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = this.getString(R.string.listening_to,
                                        AppInfo.getAppName(this, this.themeColorKey));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return (true);
            }
            // Storing the item and showing the progress dialog is enough, because onPrepareDialog
            // starts the lookup.
            case CTX_MENU_PROPERTIES: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Get the track info while showing progress.
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return (true);
            }
            // Builds a PendingIntent that plays this position from this playlist and hands it to
            // the cache service together with the download request, directly when bound or through
            // a DOWNLOAD intent otherwise.
            case CTX_MENU_DOWNLOAD_AND_PLAY: {
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next, so
                        // two downloads do not resolve to the same PendingIntent.
                        int tempIdAutoPlay = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = downloadItem.title;

                        // Intent to play the track once it has been downloaded.
                        Intent autoDownloadAutoPlay = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoDownloadAutoPlay.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
                        autoDownloadAutoPlay.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoDownloadAutoPlay.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        autoDownloadAutoPlay.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio532677_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoDownloadAutoPlay.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
                        }

                        // A PendingIntent wrapping the manager's load intent for the playlist file
                        // is attached under PLAYLIST_LOAD_INTENT.
                        Intent manageIntentAutoPlay = Audio532677_PlaylistManager.createLoadIntent(this,
                                "Audio532677_playlist.json");
                        autoDownloadAutoPlay.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), manageIntentAutoPlay, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, tempIdAutoPlay, autoDownloadAutoPlay, 0);

                        // Without a PendingIntent nothing is downloaded and a toast explains it.
                        if (autoPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return (true);
                        }

                        if (this.audioCacheService != null) {
                            // Start downloading the file.
                            this.audioCacheService.download(downloadItem.url, false, true, autoPlay);
                        } else {
                            // Start the cache service to download the file.
                            Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", downloadItem.url);
                            serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", autoPlay);
                            this.startService(serviceIntent);
                        }

                        Audio532677.getEventKey();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return (true);
            }
            case CTX_MENU_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive()) {
                        // A bound cache service takes the request directly; otherwise the service
                        // is started with a DOWNLOAD intent and AUTOPLAY false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(downloadItem.url);
                            return (true);
                        }
                        Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", downloadItem.url);
                        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                        this.startService(serviceIntent);
                    }
                }
                return (true);
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case CTX_MENU_CANCEL_DOWNLOAD: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null) {
                        this.audioCacheService.cancelDownload(downloadItem.url);
                    }
                }
                return (true);
            }
            // Both play groups run playTrack for the row.
            case CTX_MENU_PLAY:
            case CTX_MENU_PLAY_TRACK: {
                // Play the selected track.
                this.playTrack(position);

                Audio532677.getEventKey();
                this.getActivityTitleForAnalytics();
                return (true);
            }
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case CTX_MENU_PAUSE: {
                // If the audio service is playing the selected track...
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    // Pause the audio service.
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return (true);
            }
            case CTX_MENU_STOP: {
                // If the audio service is playing the selected track...
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    // Stop the audio service.
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return (true);
            }
            // On the playing row the service seeks to 0 and the cache progress for its url resets;
            // on other rows only the cache progress resets, which needs the cache service. The
            // rows redraw if anything changed.
            case CTX_MENU_REWIND: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        // Go back to the start of the playing track.
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return (true);
            }
            // Delete goes to the bound cache service, or a DELETE intent starts it.
            case CTX_MENU_DELETE: {
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(position);
                    if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(deleteItem.url);
                            return (true);
                        }
                        Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", deleteItem.url);
                        this.startService(serviceIntent);
                    }
                }
                return (true);
            }
            default:
                return (super.onContextItemSelected(item));
        }
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the track info
     * fields and hides empty ones; for the progress dialog it starts the metadata lookup that fits
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // If we have loaded track info..
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty title shows track_has_no_title instead.
                TextView dialogTrackTitleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (dialogTrackTitleView != null) {
                    String infoTitle = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    dialogTrackTitleView.setText(infoTitle);
                }

                // Each section pairs a heading, a divider and a text view, all shown or all hidden
                // together.
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                // This section is filled by fillTrackInfo for live items.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position now that there is text to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // Scrolled after layout, through post, to the saved offset, which
                        // showTrackInfo resets to 0 for newly loaded info.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio532677.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Without a pending item there is nothing to look up, and the dialog is removed right
            // away.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live items query the stream server through MetadataTask2 unless their url equals
                // lastBadHtml, in which case the info dialog opens with TrackInfo2.empty(),
                // showing only title and description.
                if (item.type.isLive()) {
                    if (this.isTrackChanged(item.url)) {
                        this.pendingTrackInfoItem = item;

                        // Get the track info from the stream server.
                        MetadataTask2 streamTask = new MetadataTask2(new Audio532677MetadataCallback(this, item));
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.pendingTrackInfoItem = item;

                // Closes the progress dialog and shows the tags.
                TrackInfoCallback metadataReceiver = new Audio532677TrackInfoCallback(this, item);

                // Assets are read through an AssetFileDescriptor; all other items go to
                // FileMetadataTask by url.
                if (item.isAsset()) {
                    // Get the metadata for the asset.
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataReceiver);
                    this.metadataTask = assetTask;
                    try {
                        String assetPath = item.url;
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "a" and url "b.mp3" give "a/b.mp3"; a null or empty
                        // folder leaves the url as it is.
                        String fullPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
                        // openFd works only on assets stored uncompressed. A compressed asset
                        // throws, which lands in the catch below and shows the item's own info.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();

                        // Clear the task and the item being processed.
                        this.metadataTask = null;
                        this.pendingTrackInfoItem = null;

                        // The info dialog then opens from the item's own fields through
                        // Audio532677ShowTrackInfo.
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Audio532677ShowTrackInfo(this, item));
                        }
                        return;
                    }
                }

                FileMetadataTask fileTask = new FileMetadataTask(metadataReceiver);
                this.metadataTask = fileTask;
                fileTask.execute(new String[]{item.url});
                return;
            }
            // Removal is posted, since this runs while showDialog is still in progress.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio532677.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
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

    /**
     * Applies the manager's results: a loaded or expanded playlist takes over with the saved
     * modes, is synced to the service and shown; a missing file leads to expansion; an expansion
     * error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only hand the playlist to the service if it is not playing another one.
                boolean updateService = true;
                // Computed before the playlist is replaced: the service gets the new list below
                // only if it has none or holds the list this activity showed until now. Example: a
                // service playing some other list gives false.
                if (Audio532677.this.audioService == null
                        || Audio532677.this.audioService.getPlaylist() != null
                        && !Audio532677.this.audioService.getPlaylist().isSameAs(Audio532677.this.playlist)) {
                    updateService = false;
                }

                // Remember the saved repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = Audio532677.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio532677.this.getSavedShuffleMode();

                // Get the loaded playlist.
                Playlist list = Audio532677_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // The saved modes overwrite whatever the loaded file held.
                    Audio532677.this.playlist = list;
                    Audio532677.this.playlist.repeatMode = repeatMode;
                    Audio532677.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the list over; updateService decides
                    // the second hand-over below.
                    Audio532677.this.syncServicePlaylist(Audio532677.this.playlist);

                    // Update the adapter and indicators.
                    Audio532677.this.refreshPlaylistAdapter();
                    Audio532677.this.updateShuffleIndicatorAndRepeat();

                    // Save the playlist.
                    Audio532677.this.savePlaylist();

                    if (updateService) {
                        Audio532677.this.audioService.setPlaylist(Audio532677.this.playlist);
                        Audio532677.this.audioService.startIndex = 0;
                    }

                    // Update the view.
                    Audio532677.this.refreshControls();
                    if (Audio532677.this.audioService != null && Audio532677.this.isPlayingCurrentPlaylist()
                            && Audio532677.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio532677.this.startBlink();
                    }
                }
                return;
            }

            // No saved file, so the playlist is rebuilt from resources.
            if ("com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist.
                Audio532677.this.expandPlaylist();
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (Audio532677.this.audioService == null
                        || Audio532677.this.audioService.getPlaylist() != null
                        && !Audio532677.this.audioService.getPlaylist().isSameAs(Audio532677.this.playlist)) {
                    updateService = false;
                }

                // Remember the saved repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = Audio532677.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio532677.this.getSavedShuffleMode();

                // Get the expanded playlist.
                Playlist list = Audio532677_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Audio532677.this.playlist = list;
                    Audio532677.this.playlist.repeatMode = repeatMode;
                    Audio532677.this.playlist.shuffleMode = shuffleMode;
                    Audio532677.this.syncServicePlaylist(Audio532677.this.playlist);

                    // Update the adapter and indicators.
                    Audio532677.this.refreshPlaylistAdapter();
                    Audio532677.this.updateShuffleIndicatorAndRepeat();

                    if (updateService) {
                        Audio532677.this.audioService.setPlaylist(Audio532677.this.playlist);
                        Audio532677.this.audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                Audio532677.this.hideRefreshItem();
                return;
            }

            if (!"com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.belletix.laguwajibnasionalindonesia.Audio532677.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error needs the spinner hidden.
                        case ERROR_EXPANDING:
                            // Hide the refresh progress.
                            Audio532677.this.hideRefreshItem();
                            return;
                        default:
                            return;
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
     * Applies audio service broadcasts to the controls, and ignores every one of them while the
     * service plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio532677.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, with the bar and time at
                    // 0.
                    case Preparing:
                        if (Audio532677.this.audioService != null) {
                            Audio532677.this.setTrackTitle(Audio532677.this.audioService.getNowPlayingText());
                        }
                        Audio532677.this.updatePlayPauseButtons(true);
                        Audio532677.this.stopBlink();
                        if (Audio532677.this.seekBar != null) {
                            Audio532677.this.seekBar.setProgress(0);
                        }
                        Audio532677.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio532677.this.resetProgress();
                        Audio532677.this.updatePlayPauseButtons(false);
                        Audio532677.this.stopBlink();
                        // A real title is blanked on stop, while no_track stays.
                        if (Audio532677.this.statusText != null
                                && !Audio532677.this.statusText.equals(Audio532677.this.getString(R.string.no_track))) {
                            Audio532677.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshControls re-reads the duration and restarts progressUpdater.
                        Audio532677.this.refreshControls();
                        Audio532677.this.updatePlayPauseButtons(true);
                        Audio532677.this.stopBlink();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        Audio532677.this.updatePlayPauseButtons(false);
                        Audio532677.this.startBlink();
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = Audio532677.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position comes with the broadcast, so the service is not asked for it.
            if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio532677.this.seekBar != null) {
                    int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    Audio532677.this.seekBar.setProgress(position);
                    Audio532677.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Text arriving while the service is stopped becomes empty unless the title
                    // already reads no_track; an empty text shows no_track.
                    if (Audio532677.this.audioService != null
                            && Audio532677.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio532677.this.statusText != null
                            && !Audio532677.this.statusText.equals(Audio532677.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio532677.this.getString(R.string.no_track);
                }
                Audio532677.this.setTrackTitle(nowPlaying);
                return;
            }

            if (!"com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
                // The error text replaces the title.
                String errorMessage = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio532677.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the audio service.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio532677 activity;

        /**
         * Runs off the UI thread over each playlist item until cancelled, correcting cache states:
         * files gone from disk, queued auto-downloads, stale playing marks and the playing item's
         * live state. Returns whether anything was written.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist pl = activity.playlist;

            if (pl != null && activity.audioCacheService != null) {
                // Determine if caching and auto downloads are enabled.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playing means the service plays this list.
                    boolean playing = pl.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item; the playing && current test below keeps every row out of the
                    // play-state update.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // For each item in the audio list...
                    int count = pl.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = pl.getItem(i);
                        if (item != null) {
                            String id = item.url;
                            boolean current = item.isSameAs(currentItem);

                            // Only items the cache service is ready for are checked against disk.
                            if (activity.audioCacheService.isReady(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                // A pinned item whose file is missing, or with caching off, is
                                // marked not downloaded.
                                if (cacheItem.pinned) {
                                    boolean downloaded = false;
                                    if (cacheEnabled) {
                                        downloaded = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (!downloaded) {
                                        activity.audioCacheService.setDownloaded(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = false;
                                    if (cacheEnabled) {
                                        downloaded = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (downloaded) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading; otherwise an item marked PLAYING or STREAMING that
                                // is not being played here is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download the queued file.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!playing || !current)) {
                                    // Marked as active, but not being played.
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The playing item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; any other service state leaves it unchanged.
                            if (playing && current) {
                                // Update the state of the item being played.
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(id, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // The audio service is not active.
                    int count = pl.size();
                    // Without the service only the disk checks run, with the same outcomes as
                    // above; updated is set whenever one of them writes a state.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = pl.getItem(i);
                        if (item != null) {
                            String id = item.url;
                            if (activity.audioCacheService.isReady(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                if (cacheItem.pinned) {
                                    boolean downloaded = false;
                                    if (cacheEnabled) {
                                        downloaded = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (downloaded) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(id, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean downloaded = false;
                                    if (cacheEnabled) {
                                        downloaded = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (downloaded) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // Boxed for the untyped AsyncTask result.
            return (new Boolean(updated));
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!this.isCancelled() && updated && activity.recyclerView != null) {
                // Refresh the playlist view.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
