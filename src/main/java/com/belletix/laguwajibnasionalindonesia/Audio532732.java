/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService keeps track of which tracks are downloaded. onCreate either builds the
 * playlist from resource arrays at once or asks Audio532732_PlaylistManager to load or expand it;
 * the manager replies with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, merges with the service's playlist and shows in the list. onStart binds both services
 * and registers three receivers, and onStop undoes each of these, so service events reach the
 * screen only between those two calls. Context menu entries lead to set-as-sound (write-settings
 * permission, then storage permission), sharing, cache downloads, playback control and a track
 * info dialog filled by metadata tasks. Shuffle and repeat modes are stored in shared preferences,
 * which win over the values held by the playlist or the service.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Audio player activity.
 * <p>
 * Shows the playlist in a {@link RecyclerView} and controls playback through {@link AudioService}.
 */
public class Audio532732 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean debugLogging = true;
    /**
     * Decides for {@link #isParentReachable}.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Dialog ID for track info.
     */
    final private static int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ID for getting track info.
     */
    final private static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Permission request codes.
     */
    final private static int MY_PERMISSIONS_REQUEST_STORAGE_RINGTONE = 1;
    /**
     * Codes 1 to 3 also act as the operation kind kept in pendingRequestCode, so
     * requestStoragePermissionThenSet and onRequestPermissionsResult both switch on them to choose
     * the RingtoneManager type: 1 is ringtone, 2 is notification and 3 is alarm.
     */
    final private static int MY_PERMISSIONS_REQUEST_STORAGE_NOTIFICATION_SOUND = 2;
    final private static int MY_PERMISSIONS_REQUEST_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches it and then continues with the storage permission step for the
     * pending operation.
     */
    final private static int MY_PERMISSIONS_REQUEST_STORAGE_ACTIVITY = 50;
    /**
     * Context menu groups.
     */
    final private static int CONTEXT_MENU_GROUP_RINGTONE = 1;
    final private static int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    final private static int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    final private static int CONTEXT_MENU_GROUP_SHARE = 4;
    final private static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * The cache groups 11, 12, 13 and 19 are written as literal numbers in
     * onCreateItemContextMenu, so these constants and those literals have to change together or
     * onContextItemSelected stops matching the entries.
     */
    final private static int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 11;
    final private static int CONTEXT_MENU_GROUP_CACHE_PRE_DOWNLOAD = 12;
    final private static int CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    final private static int CONTEXT_MENU_GROUP_PLAY = 14;
    final private static int CONTEXT_MENU_GROUP_RESTART = 15;
    final private static int CONTEXT_MENU_GROUP_PAUSE = 16;
    final private static int CONTEXT_MENU_GROUP_STOP = 17;
    final private static int CONTEXT_MENU_GROUP_REWIND = 18;
    final private static int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;
    //----------------------------------------------------------------------------------------------
    // Fields
    //----------------------------------------------------------------------------------------------
    /**
     * The list of audio files/streams.
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager of the recycler view.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getLabelResId; the share actions then pass it
     * to AppInfo.getAppName when there is no track text to share.
     */
    int streamId = -1;
    /**
     * Currently-loaded playlist.
     */
    private Playlist playlist;
    /**
     * Last toolbar color other than -1 received in onToolbarSwatchReady, used as the background of
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * Operation waiting for a permission, and the track it applies to.
     */
    private int pendingRequestCode = -1;
    /**
     * Both values are -1 when nothing waits. They are set together before any dialog or permission
     * request and cleared together afterwards, and onSaveInstanceState stores them so a permission
     * flow can finish after the activity is recreated.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in every onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * For showing messages to the user.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and for indicators that are on.
     */
    private int activeColor = ~0x20000000;
    /**
     * Tint for indicators that are off.
     */
    private int inactiveColor = ~0x20000000;
    /**
     * Service binding state.
     */
    private boolean serviceBound = false;
    /**
     * Set once binding to the audio service has been requested, so it isn't requested twice.
     */
    private boolean serviceBindRequested = false;
    /**
     * Cache service binding state.
     */
    private boolean cacheBound;
    /**
     * Feature switches checked both when the context menu is built and again when an entry is
     * chosen. All start true and no code in this class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Binding to audio service
     */
    private AudioService audioService;
    /**
     * Receiver to get broadcasts from audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Toggles the time display to create a "blinking" effect.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * (showTrackInfo, removing the progress dialog) run on the thread that is allowed to touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when the activity was created.
     */
    private int lastRotation = -1;
    /**
     * Index of the track to autoplay when activity is launched. Activity stores this
     * value so it can set the track after the playlist has been loaded.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives notifications from {@link Audio532732_PlaylistManager}.
     */
    private PlaylistManagerReceiver playlistReceiver;

    //----------------------------------------------------------------------------------------------
    // ServiceConnection for audio service
    //----------------------------------------------------------------------------------------------
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service object; every later step checks
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes seekbar, times and title right after binding; when another playlist is
            // playing in the service this shows the idle "no track" state instead.
            updatePlaybackUi();

            // A track of this playlist that is paused makes the current time blink, so the user
            // sees on return that playback is suspended rather than stopped.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Reconciles the two playlists: when the service already holds the same playlist its
            // instance wins, keeping its current index and state; when the service has none, it
            // receives this one.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is a different playlist is left untouched, so
                // the service keeps playing it and this screen stays in its idle state.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Only take over the service's playlist if it is the same one
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance means the activity and the service share
                        // one object and one current track; the adapter is pointed at it so rows
                        // reflect the same index.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no tracks yet, so it gets this playlist with autostart off;
                    // nothing begins playing until the user or the autoplay step below asks for
                    // it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Deferred autoplay: the track index taken from the launch intent is played now
                // that a service exists, and the refresh flag is cleared so track 0 is not also
                // started afterwards.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                }
                else if (playlistRefreshPending)
                {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }

            // Run last so the shuffle and repeat indicators match the stored modes even after the
            // playlist objects were swapped above.
            updateIndicatorsFromPrefs();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here; audioService keeps its reference and is set to null
            // in onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding to cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at its working file and preloads this screen's cache file,
            // then starts a sync pass, which does nothing until a playlist is also present.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio532732_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Cleared so the next onStart binds again; cacheService itself keeps its last
            // reference.
            cacheBound = false;
            serviceBinder = null;
        }
    };
    /**
     * Binding to cache service.
     */
    private AudioCacheService cacheService;
    private CacheConnectionState serviceBinder;
    /**
     * For receiving broadcasts from the services.
     */
    private LocalBroadcastManager broadcastManager;
    //----------------------------------------------------------------------------------------------
    // Runnables
    //----------------------------------------------------------------------------------------------
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each tick shows the time if it was hidden and hides it if shown, flipping
                // blinkVisible; the timing of the ticks comes from BlinkTimer. The null check
                // covers ticks that arrive before the time view was looked up.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Controls for the current track, cached to avoid fetching them repeatedly.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Task for synchronizing the cache states of the playlist items.
     */
    private CacheSyncTask cacheTask;
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means no position is known; the else branch then shows
                    // 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // -1 is handed to setProgress as is; ProgressBar clamps progress to its
                        // range, so the bar shows 0.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedules itself every 1000 ms only while the service is playing; after a
                    // pause or stop the loop ends until updatePlaybackUi posts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    //----------------------------------------------------------------------------------------------
    // Inner classes
    //----------------------------------------------------------------------------------------------
    /**
     * Receives results from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    /**
     * Current time of the track.
     */
    private TextView currentTimeView;
    /**
     * Total track time for the current track.
     */
    private TextView totalTimeView;
    /**
     * Title for the current track.
     */
    private TextView trackTitleView;
    /**
     * Text last shown as the track title.
     */
    private String statusText;
    /**
     * Seekbar for the current track.
     */
    private SeekBar seekBar;
    /**
     * Receives notifications from {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Properties for track info dialog.
     */
    int trackInfoScrollY;
    /**
     * These fields are written to the instance state in onSaveInstanceState, read back in onCreate
     * and copied into the dialog views by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while info for this item is being fetched. It is saved as a parcelable, and
     * onCreate treats its presence as a fetch in progress when choosing the playlist max age.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy both cancel
     * it and set it to null.
     */
    MetadataTask trackInfoTask;
    /**
     * volatile, so a value written on one thread is seen by readers on another. A live item whose
     * url equals it skips the metadata fetch in onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its child views and onSaveInstanceState
     * reads the scroll position from it.
     */
    View trackInfoView;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. Such
     * playlists are loaded from a file, saved in onStop and refreshed in onRestart; static ones
     * are built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point that has both a playlist and a service plays track 0;
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean playlistRefreshPending;
    private boolean retainingInstance;
    /**
     * Null until the options menu is built, and set back to null when the refresh item is removed
     * from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that an animation was asked for while refreshMenuItem did not yet exist, so
     * onCreateOptionsMenu can start it; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item stays in the options menu; it follows playlistExpandable.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it, and onCreate
     * loads the playlist with max age 0 while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Example: title "Song", artist "A" and year "1945" give "Song (A, 1945)". A remote item then
     * gets a space and its url appended. An empty title falls back to the url alone, with no
     * extras, and a non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // A null item gives "" through both fallbacks, so the method returns "" instead of
        // throwing.
        String nowPlaying = item != null ? item.title : "";
        if(nowPlaying == null || nowPlaying.length() == 0)
        {
            nowPlaying = item != null ? item.url : "";
            if(nowPlaying == null)
            {
                nowPlaying = "";
            }
        }
        else
        {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
            // Example with no artist, album "X" and year "1945": the album branch gives " (X,
            // 1945)". With only artist "A" it gives " (A)".
            if(haveArtist | haveAlbum | haveYear)
			{
				nowPlaying += " (";
				if(haveArtist)
				{
					nowPlaying += artist;
					if(haveAlbum)
					{
						nowPlaying += ", " + album;
					}
					if(haveYear)
					{
						nowPlaying += ", " + year;
					}
				}
				else if(haveAlbum)
				{
					nowPlaying += album;
					if(haveYear)
					{
						nowPlaying += ", " + year;
					}
				}
				else if(haveYear)
				{
					nowPlaying += year;
				}
				nowPlaying += ")";
			}
			// The url is appended only in the titled branch; an untitled item already consists of
			// its url alone.
			if(item.hasUrl())
            {
                nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + item.url;
            }
        }

        // An empty result stays empty rather than becoming "listening to ", so callers can put the
        // app name in its place.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Get permission to save media file, then set the track as the sound.
     *
     * @param requestCode
     *         The current operation being requested.
     * @param trackIndex
     *         The track being acted upon.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex)
    {
        // Stored first because the dialog callbacks and onRequestPermissionsResult run later and
        // need to know which operation and which track to finish.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio532732.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio532732.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The system asks for a rationale here, so an explanation is shown first: OK sends
                // the real permission request, while Cancel or dismissing the dialog drops the
                // pending operation.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The answer arrives in onRequestPermissionsResult, which
                                        // reads pendingTrackIndex to find the track.
                                        ActivityCompat.requestPermissions(
                                                Audio532732.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        // Result will happen in onRequestPermissionsResult()
                                        return;

                                    // Declining clears both pending values, so a late permission
                                    // result cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Just request permission. No explanation is needed.
                ActivityCompat.requestPermissions(Audio532732.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission is already held: the sound is set at once and the pending state is
            // cleared. A code outside 1 to 3 only clears it.
            switch (requestCode)
            {
                case MY_PERMISSIONS_REQUEST_STORAGE_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_STORAGE_NOTIFICATION_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSIONS_REQUEST_STORAGE_ALARM_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Tell a service to load the playlist.
     *
     * @param maxAgeMillisecs
     *         Maximum age of the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent;
        // Sends the LOAD action with the JSON file name to the playlist manager service;
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
        // that this screen listens for.
        intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.action.LOAD",
                null, this, Audio532732_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532732_playlist.json");
        // Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms from onCreate and onRestart, or 0 from
        // onCreate while track info is shown or being fetched.
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Show the track info dialog.
     *
     * @param item
     *         The audio item whose info is requested.
     * @param trackInfo
     *         Stream info, if any was available.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        // Clearing these first marks the fetch as finished, so the progress dialog's cancel
        // listener no longer finds a task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            // Posted to the main-thread handler so the dialog work below runs on the main thread
            // whichever thread the metadata callback arrives on.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog drops the managed progress dialog, not just hides it, so it is
                    // built anew the next time info is requested.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineSeparator = System.getProperty("line.separator");

                    // A null info, or the very object returned by TrackInfo2.empty(), means no
                    // stream data, so only the item title is shown and the stream section stays
                    // empty.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                                : item.title;

                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(trackInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator

                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator

                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                lineSeparator

                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator

                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // three rows in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message when it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffle)
            {
                // Choosing shuffle reshuffles the playlist on each call, even if shuffle was
                // already on.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffle)
            {
				// The service's playlist is shuffled only when there is no activity playlist or
				// their tracks differ; with matching tracks only the activity's playlist was
				// shuffled above.
				boolean shuffle1 = playlist == null || !servicePlaylist.hasSameTracks(playlist);
				if(shuffle1)
				{
					servicePlaylist.shuffle();
				}
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() stores the value before returning, so getShuffleMode, called next by
                // the menu and indicators, reads the new mode.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Update the shuffle indicator
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            // SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL
            // and any other mode reset the icon and use the inactive tint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the repeat mode.
     *
     * @param repeatMode
     *         The new repeat mode.
     * @param message
     *         Message to display in toast, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service is told through its setter while the activity's playlist gets the field
        // directly; after onServiceConnected both may be the same object.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Update the repeat indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon
            // in the active tint, ALL_TRACKS the plain icon in the active tint.
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Show a confirmation dialog.
     *
     * @param message
     *         A message to display.
     * @param listener
     *         For receiving response.
     * @param cancelListener
     *         For handling cancellation.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so it has to switch on its "which" argument; back
        // presses and outside taps go to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the play/pause button states.
     *
     * @param isPlaying
     *         Currently playing state.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service counts only if it is playing this playlist; otherwise the play button
        // is shown.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Looked up once and kept in the field; onCreate also fills these fields and attaches
        // click listeners.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            // Exactly one of play and pause is visible, and GONE lets the visible one take the
            // other's place in the layout.
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the given text is not null and differs from {@link #lastBadHtml}.
     */
    private boolean differsFromLastBad(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Get permission to write settings.
     *
     * @param requestCode
     *         The current operation being requested.
     * @param trackIndex
     *         The track being acted upon.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex)
    {
        // Recorded so onActivityResult can continue with the storage permission step when the
        // settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the system screen where the user grants write-settings
                                // access to this package; there is no runtime permission dialog
                                // for this access.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.belletix.laguwajibnasionalindonesia"));
                                // Request code 50 is matched in onActivityResult.
                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_STORAGE_ACTIVITY);
                                return;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a toast to the user.
     *
     * @param message
     *         The message to display.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text; later calls only change the text, so quick successive
            // messages replace each other.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the control colors, taken from the toolbar theme when no color is given.
     */
    private void applyToolbarColors(int themeColorPrimary)
    {
        // -1 means no color was given: the toolbar theme's primary color is used, or activeColor
        // keeps its earlier value when the theme attribute resolves to 0.
        if (themeColorPrimary == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            activeColor = themeColorPrimary;
        }

        // Inactive starts equal to active when there is no toolbar theme; otherwise ThemeUtils
        // derives it from activeColor in the toolbar's themed context.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView imageView;
        TextView textView;

        // Play, pause, prev, next and the title and time texts take the active color; shuffle and
        // repeat are tinted inactive here and corrected by the two indicator updates at the end.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        // Called last because the block above tinted both indicators inactive whatever the current
        // mode is.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Set a playlist item as ringtone, notification or alarm sound.
     */
    private void setItemAsSound(int index, int ringtoneType)
    {
        // Checks in order: storage mounted, playlist present, index valid, track not live and, for
        // ringtones, a phone service. Each failure shows a long toast naming the reason.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range index gives null and the "could not get item" toast instead of
                // an exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(Audio532732.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                Audio532732.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {
                        // The work goes to SetRingtoneService with the item, the playlist folder
                        // and the ringtone type; its RINGTONE_SET and ERROR broadcasts are
                        // received by SetRingtoneReceiver.
                        Intent intent = new Intent(Audio532732.this, SetRingtoneService.class);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio532732.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio532732.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        }
        else
        {
            // No external storage, don't set the sound
            Toast.makeText(Audio532732.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the total time text box.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Make the given track current and have the service play it.
     */
    private void playTrack(int which)
    {
        // The index is set on the activity's playlist first, so the service receives the playlist
        // already pointing at the chosen track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(which);
        }
        // The item comes from the adapter; a null adapter or item means nothing is sent to the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(which) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The service is started, not only bound, with its play action and the track index, so
            // playback does not depend on this activity's binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio532732.this, audioService.getClass());
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", which);

            startService(intent);
            // Setting this to null makes updatePlaybackUi replace the title with the service's
            // now-playing text, and setTrackTitle look the view up again.
            trackTitleView = null;

            // Without a binding the UI update waits for onServiceConnected, which calls
            // updatePlaybackUi itself.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Set the current time text box.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns a name to use for analytics logging.
     **/
    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get the name for a sound type.
     *
     * @param type
     *         One of the {@link RingtoneManager} TYPE_* constants.
     *
     * @return A string with the name of the sound type.
     */
    private String getSoundTypeName(int type)
    {
        int id;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the text even when the view is missing, so it can be saved in the
        // instance state and compared with "no track" later.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts {@link Audio532732_PlaylistManager} to expand the playlist.
     */
    private void expandPlaylist()
    {
        Intent service;

        service = new Intent(
                "com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio532732_PlaylistManager.class
        );

        // The manager receives the playlist template through the static setCurrentPlaylist rather
        // than the intent; the builder fixes its key, automatic expansion, the current modes and
        // this activity's class name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio532732/playlist_973729_495624_532732";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio532732_PlaylistManager.setCurrentPlaylist(builder.build());

        // Expand by loading resources
        service.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio532732_track_files);
        service.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio532732_track_titles);
        service.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio532732_track_descriptions);
        service.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio532732_track_types);
        service.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532732_playlist.json");
        // Tells the manager to save the expanded result to the same JSON file that loadPlaylist
        // reads.
        service.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);
        // The refresh animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives
        // in PlaylistManagerReceiver, and in onStop.
        startRefreshAnimation();
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync()
    {
        if (cacheService == null || playlist == null)
        {
            return;
        }
        // A running sync is cancelled first; its loop stops at the next isCancelled check and
        // onPostExecute skips the redraw, so the newest pass decides the display.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference from its background
        // thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Show the playlist (a list of audio items).
     */
    private void refreshList()
    {
        // Runs whenever a playlist arrives; before onCreate has set recyclerView nothing happens.
        if (recyclerView == null)
        {
            return;
        }
        // A cache pass starts with each refresh, so the download marks match the new playlist.
        startCacheSync();

        // The adapter is created once; later playlists are swapped into the existing adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio532732));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the scroll position saved by savePlaybackState, defaulting to the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

		// Initialize current track playing
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // canPlay is true when the service holds another playlist. Outcomes: stopped
                // service plays; paused on another list plays; paused on this list stays paused;
                // playing service is never interrupted.
                boolean canPlay = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && canPlay)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistRefreshPending = false;
            }
            else if (playlistRefreshPending)
            {
                boolean canPlay = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && canPlay)
                {
                    playTrack(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Get shared preferences holding the playlist modes.
     */
    private SharedPreferences getPrefs()
    {
        // A named preferences file for the modes, separate from the activity-private
        // getPreferences file that holds the list position and track.
        return getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get repeat mode, first from preferences, then from the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf never returns null and throws on an unknown stored name, so with preferences
        // present the fallbacks below run only if getSharedPreferences returns null.
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same as {@link #getRepeatMode()}, for the shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();

        // Same pattern: the stored PLAYLIST_MODE name, or SEQUENTIAL when nothing is stored,
        // parsed with valueOf.
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Save the list position and the playlist state.
     */
    private void savePlaybackState()
    {
        int firstVisible;
        if (layoutManager != null)
        {
            // First row that is fully visible; RecyclerView.NO_POSITION (-1, for example with an
            // empty list) is stored as 0.
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    // Written only when the layout manager exists; refreshList reads listIndex
                    // back to scroll.
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Whether the service is playing the current playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Used as the gate for broadcasts, controls and UI, so state that belongs to a different
        // playlist in the service is ignored.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Whether this app may write system settings.
     */
    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime check to make, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // User must grant additional permission
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * If the device has a phone service, then we can set a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telMng =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false, which hides the ringtone entry and blocks setting a ringtone.
        return telMng == null || telMng.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Start the refresh menu item animation, or remember to start it once the item exists.
     */
    private void startRefreshAnimation()
    {
        boolean animate = true;
        // Expanding the action view shows the animation; the flag stays true only when the menu
        // item does not exist yet, so onCreateOptionsMenu can start it later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animate = false;
        }
        this.refreshAnimating = animate;
    }


    /**
     * Collapses the refresh action view if present and forgets any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.refreshAnimating = false;
    }


    /**
     * Update UI elements from {@link #audioService}.
     */
    private void updatePlaybackUi()
    {
        // Looked up again on each call because onStop sets the seekBar field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Idle state: seekbar disabled at 0, both times 0:00, "no track" title, no blinking,
            // and the rows are redrawn.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else
            {
                seekBar.setEnabled(true);

                // Before the player is ready only the progress is reset; the times and the title
                // keep their earlier values.
                if (audioService.isReady())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, nothing was shown yet or
                    // "no track" is shown, so text set by service broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String text;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    // A duration of -1 (unknown) shows 0:00; otherwise TimeFormatter formats the
                    // milliseconds value the service reports.
                    setTotalTimeText(duration != -1
                            ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progressUpdater loop, which keeps going only while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A listener is set on each call: user drags seek the service only when this
                // playlist is the one playing, but the shown time follows the drag either way;
                // changes made from code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Seek only when user moves seekbar
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }

    }


	//----------------------------------------------------------------------------------------------
	// Private methods
	//----------------------------------------------------------------------------------------------

    private void savePlaylist()
    {
        // Hands the current playlist to the manager through its static slot, then asks it to write
        // Audio532732_playlist.json.
        Intent service;

        service = new Intent(
                "com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.action.SAVE",
                null,
                Audio532732.this,
                Audio532732_PlaylistManager.class
        );
        service.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532732_playlist.json");

        // Set before startService so the manager finds this playlist when it handles the SAVE
        // action.
        Audio532732_PlaylistManager.setCurrentPlaylist(playlist);

        startService(service);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Leave the time visible after blinking stops.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        // Unlike updatePlaybackUi this keeps an existing seekBar reference and looks the view up
        // only when the field is null.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateIndicatorsFromPrefs()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean cachedFileExists(String fileName)
    {
        // False when no cache service is bound or the name is null or empty; otherwise checks
        // whether a file exists at the path the service gives for the name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hand a newly loaded playlist to the service, keeping the service's current track.
     */
    private void mergeCurrentPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist equals the activity's, the index is left alone;
                // otherwise the service's current item is carried over into the new list.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    // The service holds a different playlist: return before setPlaylist so it
                    // keeps playing that one.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service is on; otherwise the item is searched in the new list, first as an
                    // item and then by url.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves newPlaylist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new list reports playing or paused
                // like the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Public methods
    //----------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position)
    {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group id the action;
        // onContextItemSelected reads both back from the chosen MenuItem.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);

                if (item != null)
                {
                    // The track info entry needs an item; a null item only gets a generic header.
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtones don't work without a phone service.
                if (ringtoneEnabled && hasPhoneService())
                {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
                // Remote files can be downloaded into the cache (groups 11 and 12), and a download
                // can be cancelled (13) or deleted (19).
                if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getCacheItem(item.url).state;
                    // Queued or downloading offers cancel, an already cached file offers delete,
                    // and any other state offers both download-and-play and download-only.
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
        }
    }
	//----------------------------------------------------------------------------------------------
	// Android lifecycle methods
	//----------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio532732_activity_title);
    }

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

    /**
     * Determine if a parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Whether this activity uses a toolbar in place of the standard action bar.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handle the result of the write settings request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Back from the write-settings screen: if access was granted and an operation is pending,
		// continue with the storage permission step; if not granted, drop the pending operation.
		if(requestCode == MY_PERMISSIONS_REQUEST_STORAGE_ACTIVITY)
        {
            if (canWriteSettings())
            {
                // User granted permission, now request WRITE_EXTERNAL_STORAGE permission.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every request code, including 50, is also passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            Intent intent;

            // When bound, play re-sends this playlist to the service with the current index, so it
            // works even if the service held another list or none.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Audio service may not have a playlist to play
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null,
                            Audio532732.this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio532732.this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio532732.this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev)
            {
                // When this playlist is not the one playing, prev and next only move the
                // playlist's current index and redraw the rows; no audio starts.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPrevAction(), null,
                            Audio532732.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Previous track, even if not currently playing
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio532732.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null,
                            Audio532732.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Next track, even if not currently playing
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio532732.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with
                // a toast saying which.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				boolean shuffle = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
				shuffleMode = shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, shuffle ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
            }

            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position;
        int groupId;

        // The item id carries the row position; -1 means the item is not one of this class's row
        // entries.
        position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();
        Intent intent;

        switch (groupId)
        {
            // Set-as entries need write-settings access first on API 23 and later, then storage
            // permission; every path that succeeds ends in setItemAsSound.
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_STORAGE_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(MY_PERMISSIONS_REQUEST_STORAGE_ALARM_SOUND, position);
                    }
                }
                // Returns true even when the feature is off, so the selection is consumed.
                return true;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_STORAGE_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(MY_PERMISSIONS_REQUEST_STORAGE_NOTIFICATION_SOUND, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_STORAGE_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(MY_PERMISSIONS_REQUEST_STORAGE_RINGTONE, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    // Sharing builds text from the chosen row, not the playing track; a row with
                    // no text falls back to the app name.
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null)
                        {
                            String message = buildNowPlayingText(item1);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, streamId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(Audio532732.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio532732.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD: {
					if (playlist == null) {
						return true;
					}

					AudioItem item1 = playlist.getItem(position);
					if (item1 == null || !item1.isCacheable() || item1.type.isLive()) {
						return true;
					}

					// Download first; the service starts playing the item once the download completes.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = item1.title;

                        // The autoplay intent names the track index, player type, playlist id, the
                        // manager's preferences prefix and the title, for the service to use when
                        // the download finishes.
                        Intent autoPlayIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

                        if(currentPlaylist != null)
						{
							autoPlayIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
						}

                        autoPlayIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio532732_PlaylistManager.getPreferencesName());

						if(title != null && !title.isEmpty())
						{
							autoPlayIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
						}

						// A nested PendingIntent carries the manager's load intent for the
						// playlist file.
						Intent loadPlaylistIntent = Audio532732_PlaylistManager.createLoadIntent(this,
                                "Audio532732_playlist.json");

						autoPlayIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						// Each PendingIntent gets its own IdGenerator code; with flags 0 a
						// matching earlier PendingIntent would be returned with its old extras, so
						// distinct codes keep each request's own track.
						PendingIntent pendingIntent =
								PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						if (pendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// Enqueue download
						if (cacheService != null)
						{
							// With a bound cache service the download is queued directly;
							// otherwise the same request goes to AudioCacheService as a DOWNLOAD
							// intent.
							cacheService.download(item1.url, false, true, pendingIntent);
						}
						else
						{
							intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item1.url);
							intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
							intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(intent);
						}

						// break leads to the shared analytics calls and the final return true.
						break;
					}

                // Download only: the same checks as download-and-play, with AUTOPLAY false and no
                // PendingIntent.
                case CONTEXT_MENU_GROUP_CACHE_PRE_DOWNLOAD: {
					if(playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if(item1 != null && item1.isCacheable() && !item1.type.isLive())
						{
							if(cacheService != null)
							{
								cacheService.downloadFile(item1.url);
							}
							else
							{
								intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item1.url);
								intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					return true;
				}

                // Cancelling needs a bound cache service; without one nothing happens.
                case CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD: {
					if(playlist != null && cacheService != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if(item1 != null)
						{
							cacheService.cancelDownload(item1.url);
						}
					}
					return true;
				}

                // Play and restart both start the row's track through playTrack.
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_RESTART:
					playTrack(position);
					break;

                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                case CONTEXT_MENU_GROUP_PAUSE: {
					if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getPauseAction(), null,
								Audio532732.this, audioService.getClass());
						startService(intent);
					}
					return true;
				}

                case CONTEXT_MENU_GROUP_STOP: {
					if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getStopAction(), null,
								Audio532732.this, audioService.getClass());
						startService(intent);
					}
					return true;
				}

                // Rewind seeks to 0 when the row is the playing track, and resets the cache's
                // stored progress for its url whenever the cache service is bound; the rows are
                // redrawn if anything changed.
                case CONTEXT_MENU_GROUP_REWIND: {
					if(audioService != null && playlist != null)
					{
						boolean changed = false;
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if(cacheService != null)
							{
								cacheService.setProgress2(playlist.getUrl(position), 0);
							}
							changed = true;
						}
						else if(cacheService != null)
						{
							cacheService.setProgress2(playlist.getUrl(position), 0);
							changed = true;
						}

						if(changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}

                // Deletes the cached copy either through the bound service or with a DELETE
                // intent.
                case CONTEXT_MENU_GROUP_CACHE_DELETE: {
					if(playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if(item1 != null)
						{
							if(cacheService != null)
							{
								cacheService.deleteCachedFile(item1.url);
							}
							else
							{
								intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item1.url);
								startService(intent);
							}
						}
					}
					return true;
				}

                // Only records the item and shows the progress dialog; onPrepareDialog chooses the
                // metadata task from the item's type.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							item1.type.isLive();
							// The metadata task is started in onPrepareDialog().
							trackInfoItem = item1;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;

                default:
                    return super.onContextItemSelected(item);
            }

            getEventName();
            getActivityTitleForAnalytics();
            return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio532732_activity_title);

        // The control bar comes from a ViewStub; with NO_ID as inflated id the inflated root keeps
        // the id from its own layout.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control sends clicks to onClick; controls missing from the layout are skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Used without a null check, so the layout set in setContentView must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (streamId == -1)
        {
            streamId = AppInfo.getLabelResId(this);
        }

        boolean gettingTrackInfo;
        // Restores the track info state, the title, the refresh flags and any pending set-as
        // request saved in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was running, which counts as getting info when choosing
            // the max age below.
            if (trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        else
        {
            gettingTrackInfo = false;
        }

        // Process start intent
        Intent startIntent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not start
        // the track again.
        if (startIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playlistRefreshPending = false;
        // While the manager is already loading, no new request is sent and only the flags and the
        // refresh animation are set up; otherwise the playlist is loaded from file or built from
        // resources.
        if (!Audio532732_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532732_track_types, R.array.Audio532732_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // Example: a fresh start with no dialog gives 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // track info shown or being fetched gives 0.
                long maxAgeMillisecs = !showingTrackInfo && !gettingTrackInfo
                        ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // Static playlist: built synchronously from the four resource arrays and shown at
                // once, without going through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio532732/playlist_973729_495624_532732";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio532732_track_files,
                        R.array.Audio532732_track_titles,
                        R.array.Audio532732_track_descriptions,
                        R.array.Audio532732_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // After recreation these flags were restored from the bundle, so they are computed
            // only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio532732_track_types, R.array.Audio532732_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio532732_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies its
        // colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Contents are filled in by onPrepareDialog().
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(Audio532732.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog alertDialog = new ProgressDialog(this);
                alertDialog.setMessage(getString(R.string.getting_track_info));
                alertDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task and forgets the item; with
                // no task there is nothing more to clean up.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return alertDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is kept in the toolbar with its icon, or removed from the menu when
        // showShareAction is off.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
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
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needsRefresh is set; an animation asked for before the
        // menu existed starts now.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Stops the metadata task and the blinker so neither calls back into the destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (blinker != null)
        {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            // Scrolls to the playing track, or answers with the "no current track" toast.
            case R.id.goto_current_track:
                // A true isPlayingThisPlaylist implies audioService and playlist are non-null,
                // which the following calls rely on.
                if (isPlayingThisPlaylist() && !audioService.isStopped())
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(Audio532732.this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves scroll position and track before rebuilding, so refreshList can scroll
                // back afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat choices from the menu need a playlist; without one the item goes to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.share:
            {
                String nowPlaying = "";

                // Prefers the service's now-playing text plus the item url, then the activity's
                // current item, and finally the app name.
                if (audioService != null && audioService.isReady())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl())
                    {
                        nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + item1.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, streamId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            // handled stays false, so the base class also receives shuffle selections after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio532732.this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on each pause so scroll position and track survive however the screen is left.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog, or starts the task that gets the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each optional section (artist, album, year, stream info, description) shows heading,
            // divider and text together, or hides all three.
            if (this.showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View headingView, lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Chooses the source: live streams go to MetadataTask2 unless the url equals
            // lastBadHtml, assets to AssetMetadataTask, and all other items to FileMetadataTask
            // with the url.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    if (differsFromLastBad(item.url))
                    {
                        trackInfoItem = item;
                        Audio532732MetadataCallback callback = new Audio532732MetadataCallback(this, item);

                        MetadataTask2 task = new MetadataTask2(callback);
                        trackInfoTask = task;
                        // onMetadata leads to showTrackInfo, which posts to the main-thread
                        // handler, so dialog calls happen there whichever thread calls back.
                        task.execute(new String[]{item.url});
                        return;
                    }

                    // A live url equal to lastBadHtml skips the fetch and shows the dialog from
                    // the item alone.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = item;
                Audio532732TrackInfoCallback callback = new Audio532732TrackInfoCallback(this, item);

                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and url "a.mp3" open "audio/a.mp3" from the
                        // assets; a null or empty folder uses the url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // The asset could not be opened: the fetch state is cleared so the cancel
                        // listener finds nothing, and Audio532732ShowTrackInfo is posted for the
                        // item.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio532732ShowTrackInfo(this, item));
                        }
                        return;
                    }
                }

                FileMetadataTask task = new FileMetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }

            // Nothing to get info for
            if (handler != null)
            {
                // With no item the progress dialog is removed on a later pass of the main loop,
                // not inside this prepare call.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int id;
                // Checks the item matching the stored mode; getShuffleMode reads the preferences
                // first.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    // Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_STORAGE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The track comes from pendingTrackIndex, which was set before the permission
                    // was requested.
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_STORAGE_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_STORAGE_ALARM_SOUND:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after any result, including codes handed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Expandable playlists are refreshed on return: an EXPANDED status runs the expansion
        // again, and a SAVED status reloads the file with an 86,400,000 ms (24 h) max age.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio532732_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only while a fetch is pending; onCreate treats its presence as
        // getting track info.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the dialog is shown; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

        // Save the pending set-as request.
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The cache service is bound while the screen is visible, for the download entries.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service unless already bound or pending
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent;
            // START action with player type 0; BIND_AUTO_CREATE creates the service when needed,
            // and onServiceConnected completes the setup.
            intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for updates from service
        if (audioServiceReceiver == null)
        {
            // Registered through LocalBroadcastManager, so only broadcasts sent within this app's
            // process reach these receivers.
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Immediate refresh from an existing binding; a new binding refreshes again in
        // onServiceConnected.
        updatePlaybackUi();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // Each binding and receiver registration made in onStart is undone here, and the flags
        // reset so the next onStart repeats them.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Expandable playlists are saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio532732_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// Unbinds also when the connection has not yet completed, because bindService was already
		// called; both flags reset so onStart binds again.
		if(serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views that are found lazily are dropped here; updatePlaybackUi and setTrackTitle look
        // them up again.
        trackTitleView = null;

        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Invoked when the toolbar colors are known.
     *
     * @param toolbarColor
     *         Background color for the music controls, or -1.
     * @param primaryColor
     *         Color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor)
    {
        // -1 leaves the controls background as it is; the primary color goes to applyToolbarColors
        // in both cases, where -1 means take it from the theme.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles events received from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every event is ignored while the service is on another playlist, so this screen
            // never shows the track or state of a different list.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action))
            {
				// The sender must include a valid PlaybackState name, because valueOf throws on
				// null or an unknown name.
				String stateString = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the pause button and the new title at 0:00 before any audio
                    // plays.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
						if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets seekbar and time and clears the title, unless "no track" is
                    // already shown.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reads duration and position again and restarts the one-second
                    // updater through updatePlaybackUi.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

					// Paused makes the current time blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

                    default:
                        break;
                }

				// The rows are redrawn after each STATE_CHANGED broadcast so their playing
				// indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

			else if("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");

				// Empty text becomes "no track"; non-empty text is blanked when the service is
				// stopped and something other than "no track" is shown.
				if(text != null && text.length() != 0)
                {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }

            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action))
            {
                // Errors replace the title; a null message leaves the title unchanged.
                String msg = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
				if(msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles notifications from {@link Audio532732_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or holds the one about to be replaced.
				boolean sameTrackIndex =
						audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Modes from the preferences override whatever the loaded file contained.
				Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio532732_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging happens before refreshList so the list and its autoplay checks see
                    // the carried-over index and state.
                    mergeCurrentPlaylist(playlist);

                    refreshList();

					updateIndicatorsFromPrefs();

					savePlaylist();

					// The service adopts the new object only if it was on the old playlist or had
					// none; a different playlist in the service keeps playing.
					if(sameTrackIndex)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
                }
            }

            else if ("com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, build it
                expandPlaylist();
            }

            else if ("com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
				// Same steps as PLAYLIST_LOADED without saving or the UI refresh; the refresh
				// animation then stops whether or not a playlist came back.
				boolean sameTrackIndex =
						audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio532732_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeCurrentPlaylist(playlist);

                    refreshList();

					updateIndicatorsFromPrefs();

					if(sameTrackIndex)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

                stopRefreshAnimation();
            }

            else if ("com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.belletix.laguwajibnasionalindonesia.Audio532732.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String extra = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
				if(extra != null)
                {
                    // Only ERROR_EXPANDING has an effect, stopping the refresh animation; save and
                    // load errors change nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(extra);

                    switch (playlistStatus)
                    {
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

	/**
	 * Goes through the playlist and updates the cache states of its items.
	 */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
		/**
		 * Set before execute(); doInBackground reads the activity's playlist and services from its
		 * background thread.
		 */
		Audio532732 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dirty = false;
            Playlist list = activity.playlist;

			if(list != null && activity.cacheService != null)
            {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();

				// With a bound audio service the states also reflect what is playing; without one
				// only pinned and DOWNLOADED entries are checked.
				if(activity.audioService != null)
                {
                    boolean isCurrentList = list.isSameAs(activity.audioService.getPlaylist());
                    // An empty item is used when another list is playing, so no row matches as
                    // current.
                    AudioItem currentItem = isCurrentList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);

						if(item != null)
                        {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

							if(activity.cacheService.isReady(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if(cacheItem.pinned)
                                {
                                    // Unpin unless on Wi-Fi and the file still exists
									if(!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
									// A DOWNLOADED entry whose file is present is marked
									// downloaded again; a missing file or disabled cache resets it
									// to NONE. Either way the rows need a redraw.
									if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

								CacheItem.CacheState state = cacheItem.state;
								// Queued rows start downloading only when autoDownloadEnabled; live or
								// uncacheable items stay queued.
								if(autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
									if(item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                }
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem))
								{
									// No longer playing this
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}

                            // Set state for current item playing, if any
                            if (isCurrentList && isCurrentItem)
                            {
                                // For the current row: playing gives STREAMING or PLAYING
                                // depending on the service, paused gives PAUSED, and any other
                                // state skips the row with continue.
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, playState);
                                dirty = true;
                            }
                        }
                    }
                }
				else
                {
                    // Without the audio service only pinned and DOWNLOADED entries are reconciled;
                    // continue skips rows that need no change.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);

						if(item != null)
                        {
                            String url = item.url;

							if(activity.cacheService.isReady(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if(cacheItem.pinned)
                                {
									if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                }
								else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
									if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                dirty = true;
							}
                        }
                    }
                }
            }

            // The boxed flag tells onPostExecute whether any row changed.
            return Boolean.valueOf(dirty);
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            Boolean dirty = (Boolean) resultObject;

			// Redraws only when something changed and the task was not cancelled by a newer sync
			// or by onStop.
			if(!isCancelled() && dirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
