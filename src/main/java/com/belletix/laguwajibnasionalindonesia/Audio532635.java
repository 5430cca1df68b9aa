/*
 * Shows a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, plus per-track menu actions for track info, sharing, downloading and setting a
 * ringtone, notification or alarm sound. Playback runs in AudioService and downloads in
 * AudioCacheService; onStart binds both and registers local broadcast receivers, and onStop saves,
 * unbinds and unregisters them. The list is either built directly from resource arrays or obtained
 * through LOAD and EXPAND intents to Audio532635_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into the shared playlist field and hands to the service.
 * AudioServiceReceiver keeps the controls in step with playback, and shuffle and repeat choices
 * persist in shared preferences.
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
 * The activity is the click listener for the control buttons and also receives row clicks and
 * context-menu creation from PlaylistAdapter. A chosen context-menu entry is later handled in
 * onContextItemSelected, which reads the action from the entry's group id and the playlist
 * position from its item id.
 */
public class Audio532635 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Protected rather than private so the nested CacheSyncTask can redraw the list through its
     * owner reference. onCreate sets both, and the handlers that call getAdapter on recyclerView
     * rely on that having happened.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean loggingEnabled = true;

    // Context menu group ids
    private static final int RINGTONE_POPUP_MENU_ITEM = 1;
    /**
     * Each constant is passed as the group id to ContextMenu.add and is the switch key in
     * onContextItemSelected, so the values must stay distinct from one another; the item id of the
     * same entry carries the playlist position instead.
     */
    private static final int NOTIFICATION_POPUP_MENU_ITEM = 2;
    private static final int ALARM_POPUP_MENU_ITEM = 3;
    private static final int SHARE_POPUP_MENU_ITEM = 4;
    private static final int TRACKINFO_POPUP_MENU_ITEM = 6;
    private static final int DOWNLOAD_AND_PLAY_POPUP_MENU_ITEM = 11;
    private static final int DOWNLOAD_POPUP_MENU_ITEM = 12;
    private static final int CANCEL_DOWNLOAD_POPUP_MENU_ITEM = 13;
    private static final int PLAY_POPUP_MENU_ITEM = 14;
    private static final int ENQUEUE_POPUP_MENU_ITEM = 15;
    private static final int PAUSE_POPUP_MENU_ITEM = 16;
    private static final int STOP_POPUP_MENU_ITEM = 17;
    private static final int STARTTRACK_POPUP_MENU_ITEM = 18;
    private static final int DELETED_POPUP_MENU_ITEM = 19;

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. Track info is
     * a two-step flow: PROGRESS_DIALOG is shown first and its onPrepareDialog starts the metadata
     * fetch, then showTrackInfo removes it and shows TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Keys in the activity's own getPreferences(0) file, written together by savePlaylistState;
     * only LISTINDEX_KEY is read back here, by refreshList, to scroll the list to where it was.
     */
    private static final String PLAYER_STATE_INDEX_KEY = "playerState";
    private static final String TRACK_INDEX_KEY        = "currentTrack";
    private static final String LISTINDEX_KEY          = "listIndex";

    /**
     * These codes serve both requestPermissions and pendingRequestCode, so
     * onRequestPermissionsResult can tell from the code alone whether a ringtone, a notification
     * sound or an alarm sound was asked for.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen; onActivityResult
     * reacts to this code and passes every other code on to the superclass.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set from the toolbar title swatch in onToolbarSwatchReady and applied as the background of
     * the music controls layout.
     */
    private int toolbarColor;   // background color of the music controls
    /**
     * Last text passed to setTrackTitle. Several handlers compare it with the no_track string to
     * decide whether a new title may replace it, and it is saved in the instance state and shown
     * again in onCreate.
     */
    private String statusText;

    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy. The binding completes
     * asynchronously after onStart, so almost every control checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Becomes true as soon as bindService accepts the binding in onStart, before the connection
     * arrives, so the next onStart does not bind twice; onStop unbinds and clears it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheConnectionState cacheSession;
    /**
     * The one reconciliation task allowed at a time; startCacheSync cancels it before starting a
     * new one and onStop cancels it outright.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset of the track info dialog, filled by setTrackInfo and carried through
     * the instance state so the dialog can be redrawn after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before PROGRESS_DIALOG is shown, cleared by
     * showTrackInfo or by cancelling, and saved as a parcelable; finding it in the restored state
     * makes onCreate treat the track info dialog as still open.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask currentTask;

    /**
     * Compared against by isNewHtml and carried through the instance state; volatile, so a write
     * from any thread is seen by later reads on other threads.
     */
    volatile String lastHtml;

    /**
     * Whether the track list must be expanded by the playlist manager rather than built in place.
     * It selects the loading path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Pending set-as request, -1 meaning none. pendingRingtoneType holds the playlist position of
     * the chosen item, which startSetRingtone takes as its first argument. Both survive the
     * permission dialogs, the settings screen and recreation, and are reset once the request
     * finishes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Asks for track 0 to play once both a playlist and the service are present;
     * onServiceConnected and refreshList consume it, and autoPlayTrack takes precedence when set.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Starting colors only; applyThemeColors replaces both from onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * serviceStarting is set before bindService so that a second onStart or playTrack does not
     * bind again while the connection is still pending. onStop unbinds when either flag is set, so
     * a binding that has not connected yet is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Each flag gates both adding its context-menu entry and acting on that entry in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true the Share options item is shown as an action button with its icon; when false it
     * is removed from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu. progressRunning records a refresh
     * animation requested before that point so onCreateOptionsMenu can start it, and it is saved
     * as StartProgressWhenActionReady across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;

    /**
     * Flipped on each blink tick so the current time is hidden and shown in turn while playback is
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as the
     * track info display, run on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * View references found through findViewById on first use and then reused; onStop clears
     * seekBar and trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * True while the track info dialog should be on screen. Its OK button and cancel clear it, it
     * is saved across recreation, and onCreate uses it to pick a zero maximum age when loading the
     * playlist.
     */
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and the instance state preserves it.
     */
    private boolean needRefreshAction;

    /**
     * Looked up once in onCreate and used to fetch the app name for share text when nothing better
     * is known.
     */
    int themeId = -1;

    /**
     * The list shown in the RecyclerView. It may be replaced by a loaded or expanded list or by
     * the service's equal list, and CacheSyncTask reads it from a background thread.
     */
    private Playlist playlist; // Current playlist
    private int displayRotation = -1;
    /**
     * Position from the AutoPlayTrack intent extra, read only on a fresh start so recreation after
     * rotation does not start it again; -1 means none, and it is reset once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /* Build "now playing" text for the specified AudioItem */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Builds "title (album, artist, year)", leaving out missing parts. For example, title "T",
        // album "A" and artist "B" give "T (A, B)". A remote track adds " " and its uri. Without a
        // title only the uri is used. A non-empty result is wrapped in the listening_to string;
        // with no part known it stays empty.
        String text = "";

        if (audioItem != null)
        {
            // If track has a title we use that instead of the URL
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                text = audioItem.title;

                // Check for and append album, artist, and year info if we have it
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    text = text + " (";

                    if (hasAlbum)
                    {
                        text = text + album;
                        if (hasArtist)
                            text = text + ", " + artist;
                        if (hasYear)
                            text = text + ", " + year;
                    }
                    else if (hasArtist)
                    {
                        text = text + artist;
                        if (hasYear)
                            text = text + ", " + year;
                    }
                    else if (hasYear)
                    {
                        // With only a year known the result is "T (1999)", since no comma is
                        // needed when nothing precedes it.
                        text = text + year;
                    }
                    text = text + ")";
                }

                // Append the URI if the track is remote
                if (audioItem.isCacheable())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + audioItem.url;
                }
            }
            else if ((audioItem.url != null) && (audioItem.url.length() > 0))
            {
                text = audioItem.url;
            }
        }
        Context context = this;
        // An empty text stays empty rather than being formatted, so callers can substitute their
        // own fallback, as both share handlers do with the app name.
        if (text.length() > 0) text = context.getString(R.string.listening_to, text);
        return text;
    }

    /* Set media to be the ringtone, notification sound, alarm for given item */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType)
    {
        // Stored first because the explanation dialog and onRequestPermissionsResult finish later
        // and need to know which action and item were asked for. If storage access is already
        // granted the request runs at once and the fields are reset; otherwise the system
        // permission prompt is shown, directly or after the user confirms an explanation.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Write access to external storage is needed in addition to the write-settings permission
        // the caller has already checked.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation first, request permission once the user confirms
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // The stored request code reaches onRequestPermissionsResult
                            // unchanged, where it selects the ringtone type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audio532635.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            // Any button other than OK, including the negative one, drops the
                            // pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dialog was dismissed without taking any action
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                // Callback is onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // ringtoneType carries the item position here; the second argument supplies the
                // real RingtoneManager type for each request code.
                case REQUEST_RINGTONE:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /* Load the playlist */
    private void loadPlaylist(long maxAgeMs)
    {
        // Asks Audio532635_PlaylistManager to read the saved list file; the answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        // Callers pass one day, 86400000 ms, or 0 as the maximum age.
        Context context = this;
        Intent msgIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.action.LOAD", null, context, Audio532635_PlaylistManager.class);
        msgIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532635_playlist.json");
        msgIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        context.startService(msgIntent);
    }

    /* Set up trackInfo fields from TrackInfo */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        // Fills the dialog text from the item and any fetched stream info. Artist, album and year
        // are always emptied here, so onPrepareDialog hides those sections, and the description
        // always comes from the item itself.
        String shoutcast;

        // Compared by reference, so only the very object returned by TrackInfo2.empty() is handled
        // like null.
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
        {
            String sep = System.getProperty("line.separator");

            // Two separators leave a blank line between the item title and the stream's song
            // title, for example "Radio", an empty line, then "Song".
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
            else
                trackInfoTitle = item.title;

            Context context = this;
            // Five lines in order: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each formatted from its own string
            // resource.
            shoutcast = context.getString(trackInfo.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + sep +
                            context.getString(R.string.metadata_current_listeners,
                                              trackInfo.currentListeners,
                                              trackInfo.uniqueListeners) +
                            sep +
                            context.getString(R.string.metadata_peak_listeners,
                                              trackInfo.peakListeners) +
                            sep +
                            context.getString(R.string.metadata_max_listeners,
                                              trackInfo.maxListeners) +
                            sep +
                            context.getString(R.string.metadata_bitrate,
                                              trackInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /* Display the track info dialog */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        // Ends a metadata fetch. Clearing currentTask and pendingTrack first means a later cancel
        // or state save no longer sees a fetch in progress, and the dialog work is posted to the
        // handler so it runs on the handler's looper whatever thread calls this.
        currentTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress dialog
                    Audio532635.this.removeDialog(PROGRESS_DIALOG);
                    // Set up the text for our dialog from the track info
                    setTrackInfo(item, trackInfo);
                    // A newly shown dialog starts at the top; the saved offset only matters when
                    // the same dialog is redrawn after recreation.
                    trackInfoScrollY = 0;
                    // Draw the dialog
                    showingTrackInfo = true;
                    Audio532635.this.showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /* Set the shuffle indicator */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int tint;

            // SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL, and
            // any other value through the default case, resets the shuffle icon and uses the
            // dimmer iconColor.
            switch (shuffleMode)
            {
            case SHUFFLE:
                tint = primaryColor;
                break;
            default:
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable((getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)));
                tint = iconColor;
                break;
            }

            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /* Set shuffle mode for current playlist and UI */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        // Update main playlist
        if (playlist != null)
        {
            // The activity's list and the service's list can be separate objects, so each gets the
            // new mode set on its own.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service's playlist unless it is equivalent to ours
                if ((playlist == null) || !servicePlaylist.hasSameTracks(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicator
        updateShuffleIndicator(shuffleMode);

        // Save to preferences
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null)
            {
                // Stored by enum name, and getShuffleMode parses it back with valueOf, which
                // throws for a name the enum no longer has. The toast below only appears when a
                // message is passed, which the indicator taps do and the options menu does not.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Display message if requested
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    /* Set the repeat indicator */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int tint;

            // OFF shows the plain repeat icon in iconColor; ONE_TRACK shows the repeat-one icon
            // and ALL_TRACKS the plain icon, both in primaryColor, so the active modes stand out
            // from the off state.
            switch (repeatMode)
            {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable((getResources().getDrawable(R.drawable.ic_repeat_black_24dp)));
                    tint = iconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable((getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)));
                    tint = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable((getResources().getDrawable(R.drawable.ic_repeat_black_24dp)));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;
            }

            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /* Set repeat mode */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // Update service
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Update main playlist
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update indicator
        updateRepeatIndicator(repeatMode);

        // Save to preferences
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null)
            {
                // Stored by enum name under REPEAT_MODE in the getPrefs file, which getRepeatMode
                // reads first, so this preference decides what later menus and indicators show.
                // The service is updated through its setRepeatMode method, while the activity's
                // list only has its field set.
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Display message if requested
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    /* Display OK/Cancel confirm dialog */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, told apart by the which argument; closing with back or
        // outside the dialog reaches the cancel listener instead, so callers must reset their
        // pending state in both.
        Context context = this;
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /* Set visibility of the Play and Pause buttons */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Only show as playing if the service is playing our playlist
        isPlaying = isPlaying && isPlaylistActive();

        // Update play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Exactly one of the two buttons is visible: pause while the service plays our list, play
        // otherwise, including while the service is playing some other list.
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        // Update pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /* Return true if the cached file at the given location exists */
    private boolean isFileCached(String path)
    {
        // Takes the cache's own file name, turns it into a path through the cache service and
        // checks that the file exists; a missing service or a null or empty name gives false
        // without touching the disk.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /* Class and Interface to bind to service */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The binder is cast to ServiceBinder, and its serviceReference leads to the
            // AudioService instance.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;

            // Refreshes the controls at once so the seek bar, times and title reflect whatever the
            // service is already doing.
            updatePlayerUi();

            // A service already paused on our list restarts the blinking time, just as a Paused
            // broadcast would.
            if ((audioService != null) && isPlaylistActive())
            {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // If this activity has a playlist then share it with the service
            if ((playlist != null) && (audioService != null))
            {
                // See if service has a current playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: a service with no tracks takes this list; a service holding an
                // equal list keeps its own, and the activity and adapter switch to that same
                // object so both share one current index and state; a service playing some other
                // list is left alone.
                if ((servicePlaylist == null) || servicePlaylist.size() == 0)
                {
                    // Service does not have a current playlist, copy this activity's playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Service has a matching playlist - use it for the UI
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Update adapter to use replacement playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A track from the intent wins over the generic auto-play of track 0, and both
                // requests are cleared so playback starts only once; neither runs while the
                // activity has no playlist yet.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /* Handle connecting to AudioCacheService */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Records the cache service, points it at its cache data files and starts a
            // reconciliation. startCacheSync does nothing while no playlist exists, and
            // refreshList starts it again once one arrives.
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio532635_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // cacheBound goes false so the next onStart binds again.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /* Timer for Runnable for blinking the time */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Toggle visibility of the current time
            if (currentTimeView != null)
            {
                // BlinkTimer runs this repeatedly once started; each run flips the current time
                // between visible and invisible, and stopBlinking stops it and forces the time
                // visible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* Timer for runnable for updating progress */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Moves the seek bar and current time to the service position once, then posts itself
            // again after 1000 ms while the service is still playing, so the chain ends by itself
            // when playback stops or onStop clears seekBar. A position of -1 means unknown and
            // shows 0:00.
            if (audioService != null)
            {
                // Update progress indicators (seek bar and current time)
                if (seekBar != null)
                {
                    int songPosition = audioService.getPosition();
                    if (songPosition != -1)
                    {
                        seekBar.setProgress(songPosition);
                        setCurrentTimeText(TimeFormatter.format(songPosition));
                    }
                    else
                    {
                        seekBar.setProgress(songPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Still playing - queue up next update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* Updates the cache status of the playlist items */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by startCacheSync before execute; doInBackground reaches the playlist, the service
         * and the cache service through it.
         */
        Audio532635 owner;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // Walks every item of the list and brings its cache entry in line with the files on
            // disk and with the service's playback. changed records whether any entry was altered,
            // so onPostExecute knows whether to redraw.
            boolean changed = false;
            // Read once, so a playlist swapped on the main thread cannot mix with this run.
            final Playlist list = owner.playlist;
            final AudioService service = owner.audioService;

            if ((list != null) && (owner.audioCacheService != null))
            {
                // Both settings are read once per run and apply to every item of that run.
                boolean cacheUsable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isAutoDownloadEnabled();
                if (service != null)
                {
                    // Update the current track's status if the service is using this playlist
                    boolean isServicePlaylist = list.isSameAs(service.getPlaylist());
                    // When the service plays another list, an empty item stands in for its current
                    // track.
                    AudioItem currentTrack = isServicePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int n_tracks = list.size();
                    for (int i = 0; i < n_tracks && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            // Items whose cache entry is not ready skip the download checks but
                            // still receive the current-track update below.
                            if (owner.audioCacheService.isReady(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // A pinned entry whose file is gone, or whose cache is switched
                                // off, is marked not downloaded. An unpinned DOWNLOADED entry is
                                // marked downloaded when its file is present and reset to NONE
                                // otherwise, and either outcome counts as a change.
                                if (cacheItem.pinned)
                                {
                                    if (!(cacheUsable && owner.isFileCached(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheUsable && owner.isFileCached(cacheItem.fileName))
                                        owner.audioCacheService.setDownloaded(url, true);
                                    else
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED remote item that is not live
                                // starts downloading. A PLAYING or STREAMING mark on an item that
                                // is not the service's current track becomes STOPPED, so after
                                // switching lists the old list's playing row is shown stopped.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
                                {
                                    // Live streams can't be cached
                                    if (item.isCacheable() && !item.type.isLive())
                                        owner.audioCacheService.downloadFile(item.url);
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!isServicePlaylist || !isCurrentTrack))
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the loop
                            // moves on without touching it.
                            if (isServicePlaylist && isCurrentTrack)
                            {
                                CacheItem.CacheState newStatus;
                                if (service.isPlaying())
                                {
                                    newStatus = service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!service.isPaused())
                                        continue;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // No service connection so only check the downloads
                    int n_tracks = list.size();
                    // Without a service only the downloaded state is reconciled; the continue
                    // statements skip items needing no change so they are not counted as changed.
                    for (int i = 0; i < n_tracks && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (owner.audioCacheService.isReady(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned)
                                {
                                    if (cacheUsable && owner.isFileCached(cacheItem.fileName))
                                        continue;
                                    owner.audioCacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheUsable && owner.isFileCached(cacheItem.fileName))
                                        owner.audioCacheService.setDownloaded(url, true);
                                    else
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Runs on the main thread after the background pass; a cancelled run, or one that
            // changed nothing, leaves the list as drawn.
            if (!isCancelled() && changed && (owner.recyclerView != null))
            {
                // Update the adapter and force the items to redraw
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /* Process results from AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every service broadcast is ignored while the service holds a list other than this
            // activity's, so that playback never drives these controls.
            String action = intent.getAction();

            if (!isPlaylistActive())
                return;

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the extra is missing or names no state, so the sender
                // must supply a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState)
                {
                    // Stopped resets position and buttons and stops blinking; Preparing shows the
                    // service's now-playing text and zeroes the time; Playing redraws the whole
                    // player; Paused shows the play button and starts the time blinking.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Only reset if not displaying "no track"
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Update current list to reflect status icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Row status icons follow playback state, so every state change redraws the whole
                // list.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Update the progress bar and current time position
                    int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track. Otherwise, while the service is stopped and the
                // title is not already no_track, the title is blanked instead, so a text arriving
                // after a stop leaves the title empty.
                String text = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else
                {
                    // Suppress display if stopped
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMsg = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    /* Process results from AudioCacheService */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /* Process results from SetRingtoneService */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both outcomes are received, but neither changes anything on screen.
            String action = intent.getAction();
            if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone was set
            }
            else if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action))
            {
                // Ringtone was not set
            }
        }
    }

    /* Process results from Audio532635_PlaylistManager */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            // A one-element array serves as a holder. It is filled before playlist is replaced
            // because its isSameAs check must compare the service's list with the old list, not
            // the incoming one.
            final boolean[] shouldLoadPlaylist = new boolean[1];
            Playlist newPlaylist;

            if ("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service's playlist must be updated too if it has none or the same one
                shouldLoadPlaylist[0] = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from the saved preferences and are copied onto the incoming list, so
                // the user's choices win over whatever the loaded list carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The list itself is passed through the manager's static current playlist, not
                // inside the broadcast.
                newPlaylist = Audio532635_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before shouldLoadPlaylist is acted on and may already
                    // hand the list to the service with its current track carried over.
                    applyPlaylist(playlist);

                    // Update list view and indicator display
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded list is written back here; an expanded list was requested with
                    // SAVE_AFTER_EXPANDING set.
                    savePlaylist();

                    if (shouldLoadPlaylist[0])
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    // Blink the time if paused
                    if ((audioService != null) && isPlaylistActive())
                    {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the list is rebuilt from the resource arrays
                // through an EXPAND request.
                expandPlaylist();
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The service's playlist must be updated too if it has none or the same one
                shouldLoadPlaylist[0] = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio532635_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);

                    // Update list view and indicator display
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldLoadPlaylist[0])
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a list arrived.
                stopRefreshAnimation();
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name this enum lacks.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        // Save and load errors are left silent; only an expand error needs the
                        // refresh animation stopped.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Populate context menu for a playlist item */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries carry the action as group id and the row position as item id. An invalid
        // position gets no entries at all, while a missing item at a valid position still gets the
        // set-as and share entries but no track-info entry.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // Track info is offered only when the item itself could be read.
                menu.add(TRACKINFO_POPUP_MENU_ITEM, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                // Setting a ringtone is offered only on devices with voice telephony.
                if (hasVoiceTelephony())
                    menu.add(RINGTONE_POPUP_MENU_ITEM, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(NOTIFICATION_POPUP_MENU_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(ALARM_POPUP_MENU_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(SHARE_POPUP_MENU_ITEM, position, 0, R.string.audio_context_menu_share);
            }
            // Remote files can be downloaded into the cache, and a download can be cancelled or
            // deleted.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() && audioCacheService != null)
            {
                // Exactly one group is offered per cacheable, non-live item: cancel while queued
                // or downloading, delete once cached, otherwise download-and-play together with
                // plain download.
                CacheItem.CacheState cacheState = audioCacheService.getCacheItem(audioItem.url).state;
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
                    menu.add(CANCEL_DOWNLOAD_POPUP_MENU_ITEM, position, 0, R.string.audio_context_menu_cancel_download);
                else if (audioCacheService.isCached(audioItem.url))
                    menu.add(DELETED_POPUP_MENU_ITEM, position, 0, R.string.audio_context_menu_delete_download);
                else
                {
                    menu.add(DOWNLOAD_AND_PLAY_POPUP_MENU_ITEM, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD_POPUP_MENU_ITEM, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Called when the options menu is created.
     *
     * @param opt_menu     The options menu in which you place your items.
     * @return        You must return true for the menu to be displayed;
     *                if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu opt_menu)
    {
        MenuInflater opt_menu_infl = getMenuInflater();
        opt_menu_infl.inflate(R.menu.audio_list_options_menu, opt_menu);
        if (shareAsAction)
        {
            // Promote Share to an action button
            MenuItem shareMenuItem = opt_menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the Share item from the menu
            opt_menu.removeItem(R.id.share);
        }

        // Keep the refresh item if it is needed and start the animation if it was requested before the menu existed
        if (needRefreshAction)
        {
            refreshMenuItem = opt_menu.findItem(R.id.refresh);
            if (progressRunning)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            opt_menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(opt_menu_infl, opt_menu, false);
    }

    /**
     * Prepare the Screen's options menu.
     *
     * @param menu           The options menu object we are preparing
     * @return               You must return true for the menu to be displayed;
     *                       if you return false it will not be shown
     *
     * @see #onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu, so the checked items follow modes changed
        // elsewhere, such as through the indicator buttons; both read the saved preference through
        // getShuffleMode and getRepeatMode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null)
            {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null)
            {
                int id;

                // Update menu item state
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle choice from options menu.
     *
     * @param item     The menu item that was selected.
     * @return            True if the menu item was handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true; a false result passes the item on to the superclass, which
        // the shuffle cases always do and the repeat cases do when no playlist exists.
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.stop:
                // Stop playing
                if (audioService != null)
                {
                    // The stop action name comes from the service and is sent back to it as a
                    // started-service command.
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
                break;

            // The list position is saved before the list is rebuilt, so refreshList can scroll
            // back to it when the expanded list arrives.
            case R.id.refresh:
                // Refresh list
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text falls back in three steps: the service's now-playing text plus the track
            // url for a remote track, then the selected item of our list, then the app name.
            case R.id.share:
                String activityText = "";
                if ((audioService != null) && audioService.isReady())
                {
                    String title = audioService.getNowPlayingText();
                    // Ignore title if it is "no track"
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        activityText = getString(R.string.listening_to, title);

                    // Add the URI if the track is remote
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && (track.isCacheable()))
                    {
                        if (activityText.length() > 0)
                            activityText += " ";
                        activityText += track.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Use the currently selected item
                    activityText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (activityText.length() == 0)
                    activityText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                // A plain-text ACTION_SEND intent; the system resolves which app receives it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, activityText);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    result = false;
                break;

            // isPlaylistActive also guarantees audioService is not null before isStopped is
            // called.
            case R.id.goto_current_track:
                if (isPlaylistActive() && !audioService.isStopped())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handle activity result
     *
     * @param requestCode      Value passed to startActivityForResult()
     * @param resultCode       Result code set by child activity
     * @param intent     Any returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The result code is ignored; whether writing settings is now allowed is checked directly.
        // If allowed, the stored request continues into the storage-permission step, and if not,
        // it is dropped.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The response from the user after we request permissions at run time
     *
     * @param requestCode        The request code
     * @param permissions        The permissions requested
     * @param grantResults       The granted outcome
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults array means the prompt was interrupted and nothing is set. The
        // pending fields are reset afterwards for every request code, including codes passed to
        // the superclass.
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // pendingRingtoneType holds the item position stored by
                        // setRingtoneWithPermission.
                        startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Return the activity name for tracking
     *
     * @return         Activity name
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio532635_activity_title);
    }

    /**
     * Return the activity type for tracking
     *
     * @return         Activity type
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /* Get the event name for tracking.
     * @return         Event name
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when the Screen is starting
     *
     * @param savedInstanceState     Bundle: If the Screen is being re-initialized after previously being shut down
     *                               then this Bundle contains the data it
     *                               most recently supplied in
     *                               onSaveInstanceState(Bundle).
     *                               Otherwise, it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Tracks whether a track info dialog or its fetch was in progress before recreation; its
        // only use is choosing a zero maximum age for the playlist load.
        boolean wasShowingTrackInfo = false;

        super.onCreate(savedInstanceState);

        // Get access to local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up toolbar
        setToolbarTitle(R.string.Audio532635_activity_title);

        // The music controls are inflated into the stub at runtime; with NO_ID the inflated view
        // keeps the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            // Hide the stub if nothing was inflated
            if (inflatedView == null)
                musicControls.setVisibility(View.GONE);
        }

        // Set up play and pause buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Set buttons to respond to clicks
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
            indicatorButton.setOnClickListener(this);
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null)
            indicatorButton.setOnClickListener(this);

        // Set up recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppInfo.getLabelResId(this);

        // Restore track info state
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation counts as showing track info for the load below.
            if (pendingTrack != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once instead of waiting for the service to connect.
            if (statusText != null)
                setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        // Get track number to autoplay
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // The extra is honoured only when there is no saved state, so a recreated activity
            // does not restart the track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Load either fresh or saved list
        if (!Audio532635_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Reached only while the manager is neither loading nor expanding; when it is busy,
            // its coming broadcast delivers the list instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532635_track_types, R.array.Audio532635_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // One day, 86400000 ms, on a plain start; 0 when a track info dialog or its fetch
                // was showing.
                long maxAge = (!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // Create a new playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A list that needs no expansion is built straight from the resource arrays with
                // the saved modes and shown at once.
                builder.key = "Audio532635/playlist_973729_495624_532635";
                builder = builder.withResources(this, R.array.Audio532635_track_files, R.array.Audio532635_track_titles, R.array.Audio532635_track_descriptions, R.array.Audio532635_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                // Display the playlist
                refreshList();
            }
        }
        else
        {
            // On recreation the restored flags are kept; on a fresh start they are worked out
            // again from the resources.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio532635_track_types, R.array.Audio532635_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If we're currently reading in the list start animation
            if (Audio532635_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Set volume control stream to the MUSIC stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take its color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Called when starting.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
            // playbackConnection.
            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns true when the binding was accepted, so cacheBound is set before the
        // connection arrives.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register receiver for audio service broadcasts
        if (this.audioServiceReceiver == null)
        {
            // Receivers are registered with the local broadcast manager once per start; onStop
            // unregisters them and nulls the fields, so this block runs again on the next start.
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register receiver for ringtone service broadcasts
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register receiver for playlist manager broadcasts
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects this shows the disconnected state: disabled seek bar, zero
        // times and no_track.
        updatePlayerUi();
    }

    /* Update the seek bar, times, title and buttons from the service state */
    private void updatePlayerUi()
    {
        // Looked up again on every call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlaylistActive())
            {
                // We're connected to the service
                seekBar.setEnabled(true);

                // The seek bar range becomes the track duration, so its progress uses the same
                // units as getPosition and seekTo.
                if (audioService.isReady())
                {
                    // Update total duration, progress, and current time position
                    seekBar.setMax(audioService.getDuration());

                    // Update the track name if it is not already set
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        // The title is only overwritten when no title view is cached yet or it
                        // shows nothing or no_track, so an error or other message stays on screen.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getPosition();
                    String text;
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        text = TimeFormatter.format(currentPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    // A duration of -1 shows 0:00.
                    int totalDuration = audioService.getDuration();
                    text = "0:00";
                    if (totalDuration != -1)
                        text = TimeFormatter.format(totalDuration);
                    setTotalTimeText(text);

                    // Starts the one-second progress chain; progressUpdater posts itself again
                    // while playback continues.
                    if (audioService.isPlaying())
                    {
                        // Still playing so queue up the next update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Respond to seek bar progress
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act; progress set by code is ignored. The time label
                        // follows the drag in any case, but only a service playing our list is
                        // sought.
                        if (fromUser && (audioService != null))
                        {
                            // Only seek if the service is playing our playlist
                            if (isPlaylistActive())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Update play and pause visibility
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Not connected - disable seekbar and show not playing state
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Redrawn so the rows drop any playback status they showed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /* Reset the seek bar and current time */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio532635_PlaylistManager.isSavingOrExpanding(this))
        {
            // Only an expandable list is saved, and not while the manager is already saving or
            // expanding it.
            savePlaylist();
        }

        // Stop any running AsyncTask
        if (cacheTask != null)
        {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no stale redraw
            // follows.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind from service
        if (serviceBound || serviceStarting)
        {
            // Unbinding while still starting also drops a binding that has not connected yet.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Stop refresh animation if active
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retainingConfig is set while a configuration change is retaining state and cleared by
        // the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /* Save state of user interface */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save playlist state
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyColor)
    {
        // -1 means no title color was found, so the control background stays as it is; the body
        // color is passed on either way, where -1 again means use the toolbar theme.
        if (swatchTitleColor != -1)
        {
            toolbarColor = swatchTitleColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(swatchBodyColor);
    }

    /**
     * Save track info and UI state
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Saved only when a fetch is pending; on restore a missing key gives null, which onCreate
        // reads as no fetch.
        if (pendingTrack != null)
        {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            // The scroll offset is read from the live dialog so recreation can restore it.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressRunning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);

        // Save the pending set-as request.
        state.putInt("PendingRequestCode", pendingRequestCode);
        state.putInt("PendingRingtoneType", pendingRingtoneType);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Called each time a managed dialog is about to be shown, so filling the view and starting
        // fetches happen on every show.
        switch (dialogId)
        {
            case TRACK_INFO_DIALOG:
            {
                // Title aside, each of the five sections has a heading, a divider line and a text
                // view; a section is shown only when its text is non-empty and fully hidden
                // otherwise.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // An empty or missing title shows the track_has_no_title string.
                        String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(text);
                    }

                    // Set dialog artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    // Set dialog album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    // Set dialog year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    // Set dialog shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    // Set dialog description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the new text has been laid
                                // out; scrolling at once would use the old content height.
                                scrollView.post
                                (
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case PROGRESS_DIALOG:
            {
                // The fetch starts here, so showing the progress dialog is what triggers it. Live
                // streams query the stream url, asset tracks read from the app's assets, and other
                // tracks read the file at the url.
                final AudioItem track = pendingTrack;
                if (track != null)
                {
                    if (track.type.isLive())
                    {
                        // Only fetch the track info if the page has changed since last time
                        if (isNewHtml(track.url))
                        {
                            pendingTrack = track;
                            // MetadataTask2 reports to an Audio532635MetadataCallback built for
                            // this activity and track.
                            MetadataTask2 task = new MetadataTask2(new Audio532635MetadataCallback(this, track));
                            currentTask = task;
                            task.execute(new String[] { track.url });
                        }
                        else
                        {
                            // No change since last time so just display empty track info
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        // Get track info from local file
                        pendingTrack = track;
                        Audio532635TrackInfoCallback callback = new Audio532635TrackInfoCallback(this, track);
                        if (track.isAsset())
                        {
                            // Track is in assets directory
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            currentTask = task;
                            try
                            {
                                // Assets are addressed relative to the playlist folder: folder
                                // "music" and url "a.mp3" open "music/a.mp3"; with no folder the
                                // url is used alone.
                                String assetsPathname = track.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder))
                                {
                                    assetsPathname = folder + "/" + assetsPathname;
                                }
                                // openFd throws IOException for a missing asset and also for one
                                // stored compressed in the package.
                                task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetsPathname) });
                            }
                            catch (IOException e)
                            {
                                // Display the dialog without track info
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                {
                                    // The dialog is still shown, through Audio532635ShowTrackInfo
                                    // posted to the handler, just without fetched info.
                                    handler.post(new Audio532635ShowTrackInfo(this, track));
                                }
                            }
                        }
                        else
                        {
                            // Track is a file
                            FileMetadataTask task = new FileMetadataTask(callback);
                            currentTask = task;
                            task.execute(new String[] { track.url });
                        }
                    }
                }
                else
                {
                    // No track - remove the progress dialog so it doesn't stay up
                    if (handler != null)
                        handler.post(new Audio532635TrackInfoError(this));
                }
            }
            break;

            default:
            break;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancel any running metadata task
        if (currentTask != null)
        {
            // Any fetch still running is cancelled first so it does not outlive the activity.
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;
        audioService = null;

        if (blinkTimer != null)
        {
            // Stopping the timer keeps the blink runnable from toggling views of a destroyed
            // activity.
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Create the track info and progress dialogs.
     *
     * @param dialogId      The id of the Dialog to create
     * @return              The new Dialog
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        // Called once per dialog id until removeDialog drops that dialog, after which the next
        // showDialog creates it again.
        switch (dialogId)
        {
        case TRACK_INFO_DIALOG:
            // Inflate the layout for our dialog's view
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
            // dialog is shown.
            Context context = this;
            dialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        // Both OK and cancel mark the dialog as closed, so it is
                                        // not treated as open after recreation.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            showingTrackInfo = false;
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                               {
                                   @Override
                                   public void onCancel(DialogInterface dialog)
                                   {
                                       showingTrackInfo = false;
                                   }
                               })
                            .create();
            break;

        case PROGRESS_DIALOG:
            ProgressDialog dialog1 = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);
            dialog1.setMessage(message);
            dialog1.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog so the next
            // showDialog creates it afresh; with no task running, cancelling only closes it.
            dialog1.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (currentTask != null)
                            {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingTrack = null;
                                // Dismiss the progress dialog
                                Audio532635.this.removeDialog(PROGRESS_DIALOG);
                            }
                        }
                    });
            dialog = dialog1;
            break;

        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }

        return dialog;
    }

    /**
     * Called when a playlist item is clicked.
     *
     * @param position       The item index in the playlist that was clicked
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; any other position goes to playTrack, which starts the
        // service on that row.
        if (position < 0)
            return;

        // Start the playlist from the selected position
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the whole list to the service, then sends the play action starting at the
            // list's current index, or at 0 without a list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                msgIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                msgIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                startService(msgIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service plays our list it changes the track itself; otherwise only our
            // list's own selection moves through previous or advance, without any playback, and
            // the rows are redrawn.
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Each tap toggles shuffle and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
            switch (getRepeatMode())
            {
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
     * Handle a context menu selection for a playlist item.
     *
     * @param item        The selected menu item
     * @return            True if handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index
        int index = item.getItemId();
        // An item id of -1 is not one of the per-row entries, so it goes straight to the
        // superclass.
        if (index == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        int popup_item_id = item.getGroupId();

        switch (popup_item_id)
        {
            // Only stores the track and shows the progress dialog; onPrepareDialog then starts the
            // fetch.
            case TRACKINFO_POPUP_MENU_ITEM:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        pendingTrack = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;

            case RINGTONE_POPUP_MENU_ITEM:
                // Two permissions are needed in order: writing system settings first, through the
                // settings screen, then external storage, through setRingtoneWithPermission.
                // Before API 23 the first check always passes.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                }
                return true;

            case NOTIFICATION_POPUP_MENU_ITEM:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                }
                return true;

            case ALARM_POPUP_MENU_ITEM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                }
                return true;

            // The share text is built from this row's item, with the app name when no part is
            // known; a missing list or item shows an error toast instead.
            case SHARE_POPUP_MENU_ITEM:
                if (shareEnabled)
                {
                    int resId = 0;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String activityText = buildNowPlayingText(audioItem);
                            if (activityText.length() == 0)
                                activityText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, activityText);
                        }
                        else
                            resId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        resId = R.string.error_no_playlist;
                    if (resId != 0)
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            case DOWNLOAD_AND_PLAY_POPUP_MENU_ITEM:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams can't be downloaded
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator so two
                        // downloads never match and replace each other's pending intents.
                        int requestCode = IdGenerator.next();
                        Playlist playlist1 = playlist;
                        String name = audioItem.title;

                        // Intent that plays the track once it has been downloaded
                        Intent intent1 = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries what the service needs to find and reload this
                        // list later: track index, list id, manager prefix, optional title and a
                        // pending intent that runs the manager's load of the saved list file.
                        intent1.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
                        intent1.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null)
                            intent1.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", playlist1.id);
                        intent1.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532635_PlaylistManager.getPrefix());
                        if (name != null && !name.isEmpty())
                            intent1.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", name);
                        Intent loadIntent = Audio532635_PlaylistManager.createLoadIntent(this, "Audio532635_playlist.json");
                        intent1.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent1, 0);

                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Download the item and play it when the download completes
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url, false, true, pendingIntent);
                        }
                        else
                        {
                            // Without a bound cache service the request goes as a DOWNLOAD intent
                            // through the application context, carrying the same autoplay pending
                            // intent.
                            intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case DOWNLOAD_POPUP_MENU_ITEM:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams can't be downloaded
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                        else
                        {
                            // The same fallback without autoplay, so the track is only downloaded.
                            intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case CANCEL_DOWNLOAD_POPUP_MENU_ITEM:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.url);
                }
                return true;

            case PLAY_POPUP_MENU_ITEM:
            case ENQUEUE_POPUP_MENU_ITEM:
                // Start the playlist from the selected position
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop go through the service only when it holds our list and this row is
            // its current track; otherwise the choice does nothing.
            case PAUSE_POPUP_MENU_ITEM:
                // Only pause if the service is playing this item of our playlist
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
                return true;

            case STOP_POPUP_MENU_ITEM:
                // Only stop if the service is playing this item of our playlist
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
                return true;

            case STARTTRACK_POPUP_MENU_ITEM:
                // Move the track back to its beginning
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    // The current track is also sought back to 0 in the service; any other row
                    // only has its saved progress in the cache reset to 0, and the list redraws to
                    // show it.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUrl(index), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUrl(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case DELETED_POPUP_MENU_ITEM:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // The cached file is deleted directly, or through a DELETE intent when the
                        // cache service is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed: an EXPANDED status triggers a fresh expand and a
        // SAVED status a load with a one-day maximum age; other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio532635_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        // The base class calls this to set the layout, which must contain the views this class
        // looks up by id.
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist()
    {
        // An empty list with this screen's key, modes and activity class is set as the manager's
        // current list before the EXPAND intent names the resource arrays to fill it from. The
        // reply comes as PLAYLIST_EXPANDED or an ERROR_EXPANDING error, both of which stop the
        // refresh animation started here.
        Context context = getApplicationContext();
        Intent msgIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.action.EXPAND", null, context, Audio532635_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio532635/playlist_973729_495624_532635";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio532635_PlaylistManager.setCurrentPlaylist(builder.build());
        msgIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532635_track_files);
        msgIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532635_track_titles);
        msgIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532635_track_descriptions);
        msgIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532635_track_types);
        msgIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532635_playlist.json");
        // The manager is also asked to save the list once it is expanded.
        msgIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        startRefreshAnimation();
    }

    /* Show the playlist in the list and handle pending auto-play */
    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync()
    {
        if (audioCacheService == null || playlist == null) return;
        // An AsyncTask can run only once, so each sync builds a new task; the old one is cancelled
        // so only the latest pass redraws the list.
        if (cacheTask != null) cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    private void refreshList()
    {
        // Returns quietly until onCreate has set the RecyclerView.
        if (recyclerView == null)
            return;
        startCacheSync();
        // The adapter is created once; later lists are given to the existing adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532635));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the saved position
        SharedPreferences settings = getPreferences(0);
        if (settings != null)
        {
            // The list position lives in the activity's own preferences from getPreferences(0).
            // Shuffle and repeat modes are kept in the separate named file from getPrefs.
            int listIndex = settings.getInt(LISTINDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Play auto-play track if requested
        if ((playlist != null) && (audioService != null))
        {
            // Auto-play starts only if the service is stopped, or paused on another list; a
            // service paused on this list stays paused. autoPlayTrack is reset either way.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play this returns before resetting the flag, which is
                // already false.
                if (!autoPlayPending)
                    return;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /* Save list of tracks */
    private void savePlaylist()
    {
        Context context = this;
        Intent msgIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532635.PlaylistManager.action.SAVE", null, context, Audio532635_PlaylistManager.class);
        msgIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532635_playlist.json");
        // The list travels to the manager through its static current-list slot; the SAVE intent
        // carries only the file name.
        Audio532635_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /* Stop blinking the current time and make it visible */
    void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /* Stop the refresh animation */
    private void stopRefreshAnimation()
    {
        // Collapsing the refresh action view ends the animation, and a false progressRunning also
        // cancels any deferred start.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    /* Start the refresh animation, or remember to start it once the menu exists */
    private void startRefreshAnimation()
    {
        // Expanding the action view shows the animation; without a menu item yet, progressRunning
        // defers it until onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    /* Return true if the service is using our playlist */
    private boolean isPlaylistActive()
    {
        // True only with a bound service whose list is the same as ours; most controls and
        // broadcasts check this so another list's playback is neither shown nor changed here.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /* Save list position and playlist state so we can restore on restart */
    private void savePlaylistState()
    {
        if ((layoutManager != null))
        {
            // Stores the first fully visible row, or 0 when none is fully visible and -1 comes
            // back, together with the list's playback state name and current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences settings = getPreferences(0);
            if (settings != null)
            {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt(LISTINDEX_KEY, listIndex);
                    if (playlist != null)
                    {
                        prefsEditor.putString(PLAYER_STATE_INDEX_KEY, playlist.playbackState.name());
                        prefsEditor.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            // The saved preference is read first, defaulting to SEQUENTIAL when absent; the list,
            // then the service, then SEQUENTIAL are used only when no preferences are available.
            String shuffleString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            // Same order as getShuffleMode, with OFF as the default.
            String repeatString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs()
    {
        // A named private preferences file, separate from the activity's getPreferences(0) file,
        // holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setTrackTitle(String text)
    {
        // Save title so we can decide whether to apply it later
        statusText = text;

        // The view is looked up once and cached; statusText changes even when no title view
        // exists.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /* Set the text displayed for the current time */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /* Set the text displayed for the total time */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Start playing the specified track
     */
    private void playTrack(int position)
    {
        // Marks the row current in our list, then takes the item from the adapter, so the position
        // must be valid for the adapter's list. Nothing is sent when the item or the service is
        // missing.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null))
        {
            // Give the service the playlist and start playing
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            msgIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
            startService(msgIntent);

            // Cleared so the title view is looked up again on the next update.
            trackTitleView = null;
            // If not yet bound, the play intent is reused to bind, and onServiceConnected
            // refreshes the controls, so updatePlayerUi is skipped here.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(msgIntent, playbackConnection, Context.BIND_AUTO_CREATE);

                return;
            }
            updatePlayerUi();
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        // Stores the request so onActivityResult can continue it after the settings screen;
        // refusing or dismissing the explanation drops it.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Ask the user to allow modifying system settings
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's write-settings permission;
                        // its return reaches onActivityResult with REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Dialog was dismissed without taking any action
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /* Return true if device has voice telephony */
    private boolean hasVoiceTelephony()
    {
        // Assumes telephony when no TelephonyManager is available; otherwise any phone type other
        // than PHONE_TYPE_NONE counts.
        boolean voiceTelephony = true;
        Context context = this;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            voiceTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return voiceTelephony;
    }

    /* Get the display name for a ringtone type */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        Context context = this;
        // Only the three RingtoneManager types map to names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return context.getString(resId);
    }

    /* Return true if the app may write system settings */
    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs the user's approval; earlier versions always
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /* Ask SetRingtoneService to set the item as ringtone, notification or alarm sound */
    private void startSetRingtone(int position, int ringtoneType)
    {
        // Checks run in order and each failure shows its own toast: storage mounted, list present,
        // valid item, not a live stream, and telephony when a ringtone is set. The item and the
        // list folder go to SetRingtoneService, whose outcome arrives at SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    // Live streams can't be set
                    if (!audioItem.type.isLive())
                    {
                        // Without voice telephony only notification and alarm can be set
                        if (hasVoiceTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /* Return true if the given page differs from the last one fetched */
    private boolean isNewHtml(String html)
    {
        // Null is never new; any other value is new unless it equals lastHtml.
        return (html != null) && !html.equals(lastHtml);
    }

    private void applyThemeColors(int bodyColor)
    {
        // -1 takes the primary color from the toolbar theme, keeping the current one when the
        // theme has none; any other value is used directly. iconColor then becomes the theme's
        // inactive variant of it.
        if (bodyColor == -1)
        {
            // Use color from toolbar_theme
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else
            primaryColor = bodyColor;
        iconColor = primaryColor;

        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);

        // Play, pause, previous, next, title and times use primaryColor; the shuffle and repeat
        // indicators use iconColor until the update calls below tint them by mode.
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null)
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null)
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /* Show a message, reusing a single toast */
    private void showToast(String text)
    {
        // One Toast is reused, so quick repeated messages replace its text instead of stacking
        // separate toasts; null or empty text shows nothing.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /* Hand the new playlist to the service, keeping the service's current track */
    private void applyPlaylist(Playlist newPlaylist)
    {
        // Gives the service a new list while keeping the service's current track selected in it; a
        // service with no list just receives it.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list differs from this activity's playlist field, it is
                // replaced only if it is the same list as newPlaylist; otherwise the method
                // returns and the service keeps its own list.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's index is trusted only if its item matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by url. For example, index 3 holding another track while
                    // the playing one sits at 5 gives index 5; nothing found leaves the index
                    // unchanged.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((serviceTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        serviceTrackIndex = -1;
                        if (currentTrack != null)
                        {
                            // Find the service's current track in the new playlist
                            serviceTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (serviceTrackIndex == -1)
                                serviceTrackIndex = newPlaylist.indexOf(currentTrack.url);
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex))
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                }
                // The new list takes the service's playback state, so row icons match what is
                // playing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
}
