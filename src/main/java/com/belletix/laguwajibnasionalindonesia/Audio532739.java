/*
 * Shows one fixed list of audio tracks with player controls. It drives playback through a bound
 * AudioService and download caching through a bound AudioCacheService, and it asks
 * Audio532739_PlaylistManager, started as a service, to load, expand and save the playlist.
 * onStart binds both services and registers three local broadcast receivers; onStop reverses all
 * of that and saves an expandable playlist, so the services are only attached while the screen is
 * visible. The shared playlist field is built from resource arrays or taken from the manager's
 * static slot when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives, then handed to the
 * service and to the RecyclerView adapter. Shuffle and repeat modes persist in a named preferences
 * file and are reapplied to every new playlist. Long-press menu groups lead to ringtone setting (a
 * write-settings step, then a storage-permission step), sharing, downloads, a two-stage track info
 * dialog and playback actions.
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

public class Audio532739 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stored with getPreferences, the activity's own file, by savePlaybackState; refreshList reads
     * it back to restore the list's scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Shuffle and repeat keys live in the named file returned by getPrefs, not the activity's own
     * preferences, and hold enum names such as SHUFFLE or ONE_TRACK.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs: DIALOG_GET_TRACK_INFO is the progress dialog that starts a
     * metadata read, DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending set-as-sound request.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    /**
     * The playlist this screen shows; it may be the same instance the AudioService plays after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private CacheConnectionState cacheServiceRef;
    /**
     * True while a binding to AudioCacheService is held or requested; set from bindService's
     * return in onStart and cleared on disconnect or in onStop so unbindService is called at most
     * once.
     */
    private boolean cacheBound;
    /**
     * Cache service binding: once connected, names the cache files and starts a cache sync, which
     * only proceeds if a playlist already exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioCacheService; any other binder would throw ClassCastException.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            String currentFile = "audio_cache.dat";
            cacheService.setCurrentFile(currentFile);

            String preloadFile = "Audio532739_cache.dat";
            cacheService.preloadFile(preloadFile);
            // startCacheSync returns early while playlist is still null; in that case the first
            // sync runs later from refreshList.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Dropping cacheService makes menus, sync and context actions fall back to starting
            // AudioCacheService with intents instead of direct calls.
            cacheBound = false;
            cacheServiceRef = null;
            cacheService = null;
        }

    };

    /**
     * Each tick flips the current-time text between visible and invisible; it is started when
     * playback pauses on this playlist and stopped by stopBlinking or onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // switch visibility of currentTimeView
                if (currentTimeView != null)
                {
                    // textBlinkVisible holds the state to apply on this tick, then flips: starting
                    // from false the text goes invisible, the next tick visible, and so on.
                    if (textBlinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    textBlinkVisible = !textBlinkVisible;
                }
            }
        });

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved in
     * instance state and compared against the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Background color for the music controls, taken from onToolbarSwatchReady when it reports a
     * real color.
     */
    private int layoutColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Root view of the track info dialog, built once in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState; null until that dialog is first created.
     */
    private View dialogView;
    /**
     * Local broadcast receivers created and registered in onStart and unregistered and nulled in
     * onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Current cache sync task; startCacheSync cancels any previous one before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    // player type
    private PlayerType playerType = PlayerType.STREAM;

    // pending permission
    private int permissionType = -1; // ringtone, notification, alarm
    /**
     * Playlist position waiting on the permission flow, paired with permissionType; both are reset
     * together on every outcome.
     */
    private int pendingTrackIndex = -1;
    /**
     * Asks to start the first track once playlist and service are both available; onCreate sets it
     * false and refreshList or onServiceConnected clears it after use.
     */
    private boolean playOnLoad;
    /**
     * Set when the platform asks for a retained instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Resource id of the app's label, used as fallback share text when no track can be described;
     * resolved once in onCreate.
     */
    int listeningSourceId = -1;

    // colors
    private int accentColor = -536870913;
    private int dimColor = -536870913;

    // toasts
    private Toast toast = null;

    /**
     * serviceBound is set when the playback connection reports in; bindPending covers the gap from
     * bindService until then, so onStart does not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the long-press menu entries; each is checked both when the menu is built and
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false the share action is removed from the options menu instead of being pinned to the
     * toolbar.
     */
    private boolean showShareAction = true;
    private boolean textBlinkVisible = false;
    private boolean playlistExpandable;
    /**
     * Created when the activity is constructed, so runnables posted here run on the main thread,
     * which lets showTrackInfo be called from metadata callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Whether the refresh menu item stays in the menu; true when the playlist is expandable,
     * restored from instance state otherwise.
     */
    private boolean needRefresh;
    /**
     * Refresh menu item, kept only while needRefresh is true; its expanded action view stands for
     * expansion in progress.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that expansion progress should show once the options menu exists, since
     * showRefreshAction can run before the menu is created.
     */
    private boolean progressActive;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
     * whichever of refreshList or onServiceConnected first sees both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Views cached on first lookup; onStop nulls seekBar and trackTitleView so the next use finds
     * them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Playback binding: on connect it syncs the UI, reconciles playlists between activity and
     * service, starts any pending autoplay and redraws the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same binder contract as the cache connection: a ServiceBinder whose reference yields
            // the AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // update state
            refreshPlaybackUi();

            // initialize the UI based on the current state
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // resume blinking timer animation
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Both sides must exist to reconcile; without a playlist yet, the PLAYLIST_LOADED or
            // EXPANDED handlers perform the reconciliation later.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // adopt the service's playlist when it is the same one
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startIndex 0 and setAutoStart(false) are set every time a playlist
                        // reaches the service in this class, so handing it over does not itself
                        // start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // autoPlayTrack?
                if (autoPlayTrack >= 0)
                {
                    // play track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                }
                else if (playOnLoad)
                {
                    // play first track
                    playTrack(0);
                    playOnLoad = false;
                }
            }

            // update shuffle/repeat modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Polls the service once a second while it plays, moving the seek bar and current-time text;
     * it reschedules itself only while isPlaying is true, so it ends on pause or stop, and returns
     * early once onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // time bar
                if (audioService != null)
                {
                    if (seekBar == null)
                    {
                        return;
                    }
                    int seekPosition = audioService.getPosition();
                    // getPosition returns -1 when there is no position, which is shown as 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // schedule for next second while playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        };


    /**
     * Builds share text "title (album, artist, year) url" wrapped in the listening_to string,
     * leaving out empty parts; with title T, empty album, artist R, year Y and url u the inner
     * text is "T (R, Y) u". With no title the url alone is used, and with neither the result is an
     * empty string rather than a wrapped empty one.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // The url follows the title after a single space, only when the item reports that
                // it has one.
                if (item.hasUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }

                result = title;
            }
            else
            {
                // Without a title, the url alone is used. With neither, the result is an empty
                // string.
                String name = item.url;
                if (name != null && name.length() > 0)
                {
                    result = item.url;
                }
            }

        }
        // Callers test for an empty result and substitute the app name, so the empty case must
        // stay empty rather than be wrapped.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }


    /**
     * Second stage of setting a track as a system sound, after write-settings access is confirmed.
     * It records the request first because the permission dialog answers asynchronously, then
     * either asks for WRITE_EXTERNAL_STORAGE using the sound type as request code or, with access
     * already granted, maps type 1, 2 or 3 to a RingtoneManager type and starts the service. Any
     * other type just clears the pending state.
     */
    private void setSoundWithPermission(int type, int index)
    {
        permissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // dialog
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // A rationale dialog appears only when the system says to explain first; the
                // permission request itself is made only if the user presses OK.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // ask for the storage permission
                                    ActivityCompat.requestPermissions(Audio532739.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or dismissing the rationale clears the pending
                                    // request so a later activity result cannot replay it.
                                    permissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No rationale needed, so the system permission dialog is requested directly with
                // the type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {

            int ringtoneType;
            switch (type)
            {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetSoundService(index, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetSoundService(index, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetSoundService(index, ringtoneType);
                    break;
            }

            // Reached only with storage access already granted; the request has been handled, so
            // the pending state is cleared.
            permissionType = -1;
            pendingTrackIndex = -1;

        }
    }


    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge through as
     * an extra; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter triggers expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.action.LOAD", null, Audio532739.this, Audio532739_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532739_playlist.json");
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // store track info for later use
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being read; non-null from the long-press track info choice until the
     * read finishes, fails or is cancelled, and saved so the read can be resumed after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * Metadata task currently running, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask infoTask;

    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
     * the description text is set.
     */
    int trackInfoScrollY;

    /**
     * Stream url last recorded as failing, so isNewUrl can skip another metadata request for it;
     * volatile so a write made on any thread is seen on the main thread.
     */
    volatile String lastBadUrl;
    /**
     * Fills the fields that onPrepareDialog reads. The identity comparison with TrackInfo2.empty()
     * treats the shared empty instance as no information. Artist, album and year are always
     * cleared, so those sections of the dialog stay hidden.
     */
    private void applyTrackInfo(AudioItem current, TrackInfo2 info)
    {
        // apply information
        if (info != null && info != TrackInfo2.empty())
        {
            // With separator "\n", a current title T and song title S become "T\n\nS", one blank
            // line between them.
            String crlf = System.getProperty("line.separator");

            String title = info.getSongTitle();
            if (title.length() > 0)
            {
                trackInfoTitle = current.title + crlf + crlf + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = current.title;
            }

            // A non-zero online value counts as online.
            String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            trackInfoShoutcast = status + crlf +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                        getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            // Without usable info the item's own title is shown and the stream section stays
            // empty, which hides it in onPrepareDialog.
            trackInfoTitle = current.title;
            trackInfoShoutcast = "";
        }

        // Cleared on every call so values from an earlier item never show up.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = current.description;
    }


    /**
     * True while the track info dialog is on screen; onPrepareDialog only fills the dialog when it
     * is set, and onCreate uses it to choose the playlist age limit.
     */
    boolean showingTrackInfo;
    /**
     * Ends the metadata read: clears the task state at once, then posts to the handler so the
     * dialog swap runs on the main thread whoever calls it. The posted step removes the progress
     * dialog, fills the info fields, resets the scroll offset and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // dismiss dialog
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // apply information
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    // show dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the accent color for SHUFFLE and the dimmed color otherwise;
     * the SEQUENTIAL and default branch also resets the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // update shuffle mode indicator
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            int color = dimColor;
            switch (shuffleMode)
            {
                default:
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, reshuffling when shuffle is
     * switched on. The service copy is reshuffled only when there is no local playlist or
     * hasSameTracks reports a difference, so a service list with the same tracks is not shuffled
     * twice. The mode is then shown, saved and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        // apply mode changes
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // reshuffle when switching to shuffle
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save shuffle mode to preferences
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null text and stay silent; the indicator buttons pass a message to
        // toast.
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * Chooses icon and tint per mode: OFF uses the plain repeat icon dimmed, ONE_TRACK the
     * repeat-one icon in accent, ALL_TRACKS the plain repeat icon in accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // update repeat mode indicator
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color = dimColor;
            switch (repeatMode)
            {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio532739.this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, then redraws, saves and
     * optionally toasts, in the same order as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save repeat mode to preferences
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }


    // helper to show confirm dialog
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service plays this
     * screen's playlist, so another playlist playing still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // update play/pause images based on playing state

        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // returns false if given url matches the last bad url
    private boolean isNewUrl(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * First stage for setting a sound when the app may not write system settings: records the
     * request, confirms with the user, then opens the system's manage-write-settings screen for
     * this package. The answer comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int index)
    {
        permissionType = requestType;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the system settings screen for this app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                        Audio532739.this.startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. When the
     * service's list is not equal to this screen's playlist field (at both callers already the new
     * one) but is the same list, the current index is carried over: the service's own index if it
     * still points at the service's current item, otherwise the position of that item in the new
     * list, by item and then by url. The playback state is copied and the new list installed.
     */
    private void adoptPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // This compares with the playlist field; both callers assign the new playlist to
                // it just before calling, so this is effectively the service list against the new
                // one.
                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    // A service playing some other playlist is left untouched, without installing
                    // the new list.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed lookup is rejected here, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; then no index or state is
            // copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // convenience to show toast messages
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio532739.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 resolves the accent from the toolbar theme's primary color; any other value is
     * used as is. If -1 is passed and no toolbar theme resolves, accentColor keeps its previous
     * value. dimColor starts as the accent and is replaced by the theme's inactive variant when
     * the theme exists.
     */
    private void applyThemeColors(int color)
    {
        // apply theme colors
        if (color == -1)
        {
            int resId = ThemeUtils.resolveThemeAttr(Audio532739.this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio532739.this, resId));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        // get dimmed accent color
        dimColor = accentColor;
        int resId = ThemeUtils.resolveThemeAttr(Audio532739.this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio532739.this, resId), accentColor);
        }

        // Controls and time texts get the accent; shuffle and repeat start dimmed and are
        // corrected by the indicator updates at the end.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        // Re-run after the tint pass so whichever mode is active gets the accent again.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Starts SetRingtoneService for one track after checking in turn that external storage is
     * mounted, a playlist exists, the index is valid, the item is not a live stream and, for
     * ringtones only, the device has phone hardware. Each failed check shows a long toast naming
     * the cause instead.
     */
    private void startSetSoundService(int index, int ringtoneType)
    {
        boolean hasExternalStorage = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            hasExternalStorage = true;
        }

        if (hasExternalStorage)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (!item.type.isLive())
                    {
                        // Only the ringtone type needs phone hardware; notification and alarm
                        // sounds are allowed on devices without it.
                        if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The item, the playlist's folder and the RingtoneManager type travel
                            // as extras; results return as local broadcasts to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(Audio532739.this, SetRingtoneService.class);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(Audio532739.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(Audio532739.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio532739.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio532739.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(Audio532739.this, message, Toast.LENGTH_LONG).show();
        }
    }

    // convenience to set total time text field
    private void setTotalTime(String text)
    {
        // find total time textview
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one position: the index is set on the local playlist even if nothing else
     * happens, the item is read from the adapter, and with a service present the playlist is
     * handed over and a play intent carrying TRACK_INDEX is sent. startService keeps the service
     * running independently of the binding.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // recyclerView is assumed set by onCreate; only its adapter may be missing, in which case
        // no item is found and no play intent is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio532739.this, audioService.getClass());
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Without a binding, the play intent is also used to bind, marking bindPending so
            // onStart and onStop account for it; with a binding the UI is refreshed at once.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks up the current-time view once; blinkTimer and stopBlinking use the same cached view.
     */
    private void setCurrentTime(String text)
    {
        // find current time textview
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass only the three types.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches saved state
     * and the no_track comparisons.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        // look up title on demand (after onCreate is invoked)
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A Playlist is built from an expander carrying key, modes and this class name,
     * and placed in the manager's static slot before the service starts. The result returns as
     * PLAYLIST_EXPANDED, which also hides the progress shown here.
     */
    private void expandPlaylist()
    {
        // expand playlist
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532739_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio532739/playlist_973729_495624_532739";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio532739_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532739_track_files);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532739_track_titles);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532739_track_descriptions);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532739_track_types);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532739_playlist.json");
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show progress on the refresh action
        showRefreshAction();

    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync()
    {
        if (cacheService == null || playlist == null)
        {
            return;
        }
        // cancel(true) asks the old task to stop; its loops check isCancelled between items, so at
        // most one sync keeps writing.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads playlist and services straight from this activity on a background thread,
        // without copying them.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Shows the current playlist and starts any pending autoplay. It syncs cache states, creates
     * the adapter on first call (this activity acting as click and context-menu listener) or
     * points the existing one at the new playlist, and scrolls to the saved position. Autoplay
     * needs both playlist and service; without the service autoPlayTrack is kept for
     * onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        startCacheSync();

        // attach a new adapter...
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532739));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore saved scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // start playback?
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only while the service is stopped, or while it is paused on a
                // different playlist. Otherwise autoPlayTrack is simply dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // clear auto play track
                autoPlayTrack = -1;
            }
            else
            {
                if (!playOnLoad)
                {
                    return;
                }

                // start playback?
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as autoplay: a service stopped, or paused on a different playlist,
                // starts track 0; playback of this list already in progress is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            playOnLoad = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, distinct from getPreferences
     * which holds the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. mode stays null only when getPrefs returns
     * null; then it falls back to the playlist, the service, or OFF in that order. valueOf throws
     * IllegalArgumentException if an unknown name was stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            String value = sharedPreferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            String value = sharedPreferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row (-1, nothing fully visible, becomes 0), plus the
     * playlist's playback state name and current index when a playlist exists. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // save scroll position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_LIST_INDEX, index);

                    // save playback information
                    if (playlist != null)
                    {
                        String state = playlist.playbackState.name();
                        editor.putString(KEY_PLAYER_STATE, state);
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most UI updates and broadcast handling: true only when a service is attached and
     * playing an equivalent playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 apps need no runtime approval to write system settings, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        boolean permitted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Settings.System.canWrite is available only from Android 6.0
            final Context context = Audio532739.this;
            permitted = Settings.System.canWrite(context);
        }

        return permitted;
    }

    /**
     * A null TelephonyManager counts as having phone hardware; only a reported PHONE_TYPE_NONE
     * yields false.
     */
    private boolean hasPhoneHardware()
    {
        boolean result = false;
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            result = true;
        }

        return result;
    }

    /**
     * Shows expansion progress by expanding the refresh item's action view; if the menu is not
     * built yet, progressActive makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
        else
        {
            // show once the menu item is available
            progressActive = true;
        }
    }

    /**
     * Zeroes the seek bar and current time for the Stopped state, finding the seek bar again if
     * onStop dropped it.
     */
    private void resetProgress()
    {
        // reset for play button
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action and clears progressActive so a later menu rebuild does not
     * reopen it.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }


    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up on every call because onStop drops it. When the service plays this
     * playlist, the bar is enabled, filled from the service if a track is ready, and given a seek
     * listener; otherwise everything resets to a stopped look and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);

        this.seekBar = seekBar;

        if (seekBar != null)
        {
            // initialize the time bar
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isReady())
                {
                    // set duration of track
                    seekBar.setMax(audioService.getDuration());

                    // set current position of track
                    int seekPosition = 0;
                    String display = "";
                    // The service's now-playing text replaces the title only when there is no
                    // cached view, no status text, or the text is still no_track, so text set by
                    // broadcasts such as errors is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        display = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        display = "0:00";
                    }
                    setCurrentTime(display);

                    //display total time
                    display = "";
                    int duration = audioService.getDuration();
                    // getDuration returns -1 when unknown, which shows as 0:00 like the position.
                    if (duration != -1)
                    {
                        display = TimeFormatter.format(duration);
                    }
                    else
                    {
                        display = "0:00";
                    }
                    setTotalTime(display);

                    // Starts the once-a-second updater; it stops rescheduling itself once the
                    // service no longer plays.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // no track loaded yet
                    seekBar.setProgress(0);
                }

                // hook up a change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; progress set from code is ignored. The
                        // playlist is rechecked because the service may have switched lists since
                        // the listener was attached.
                        if (fromUser && audioService != null)
                        {
                            // set the player's progress via user actions
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // update displayed time
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // initialize play/pause buttons based on current state
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                // set progress to zero if stopped
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // show play icon, hide pause icon
                updatePlayPauseButtons(false);

                // stopped
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // make sure text is not blinking (we're stopped)
                stopBlinking();

                // recyclerView is dereferenced without a check, so this method relies on onCreate
                // having found it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Passes the live playlist through the manager's static slot before starting SAVE to the JSON
     * file; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.action.SAVE", null, Audio532739.this, Audio532739_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532739_playlist.json");
        Audio532739_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing unless both timer and view exist; otherwise forces the text visible because the
     * timer may have stopped on an invisible tick.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();

            // make sure text is not blinking (we're stopped)
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // true if the cache file with the given name exists
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: the group id names the action and the item id
     * carries the row position, both decoded in onContextItemSelected. Track info is offered only
     * for an existing item, ringtone only with phone hardware, and download entries only for
     * cacheable, non-live items while the cache service is bound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneHardware())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Remote files can be downloaded into the cache (groups 11 and 12), and a download
            // can be cancelled (13) or deleted (19).
            if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
                // Queued or downloading tracks offer cancel, cached ones offer delete, and all
                // others offer download-and-play and download.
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
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio532739_activity_title);
        return title;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Delegates to the shared checker with the "material" style name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] items = getResources().getStringArray(R.array.activity_000_classes);
        return items;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen: wires the controls and list, restores dialog and permission state,
        // then either builds the playlist straight from resources or asks the playlist manager to
        // load it. When the manager is already busy the result arrives by broadcast once onStart
        // registers the receiver. Theme colors are applied last with -1 and corrected later in
        // onToolbarSwatchReady.
        super.onCreate(savedInstanceState);

        // get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio532739_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // inflate with given layout resource id
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps whatever id its own root declares instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // initialize listener RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, which skips relayout of the list as a whole.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningSourceId == -1)
        {
            listeningSourceId = AppInfo.getLabelResId(Audio532739.this);
        }

        boolean showingInfo = false;
        // Restores what onSaveInstanceState wrote so an open track info dialog, a pending metadata
        // read, the refresh item and a pending set-as-sound request survive recreation.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a metadata read was in progress; showingInfo then
            // keeps the playlist load below from refreshing.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                showingInfo = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Defaults of -1 keep the no-request state when the keys are absent.
            permissionType = savedInstanceState.getInt("PermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not start the same
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;
        // When the manager is idle, the playlist's expandability decides between loading the saved
        // JSON and building directly from resources.
        if (!Audio532739_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532739_track_types, R.array.Audio532739_track_files);
            if (playlistExpandable)
            {
                // show expand action
                needRefresh = true;

                // load playlist, refresh as needed
                long ageLimit = 86400000L;
                if (showingTrackInfo || showingInfo)
                {
                    // set to 0 so it won't be refreshed
                    ageLimit = 0L;
                }
                loadPlaylist(ageLimit);
            }
            else
            {
                // create playlist instance
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio532739/playlist_973729_495624_532739";
                Playlist.PlaylistExpander resources = expander.withResources(this,
                        R.array.Audio532739_track_files,
                        R.array.Audio532739_track_titles,
                        R.array.Audio532739_track_descriptions,
                        R.array.Audio532739_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.activityClassName = getClass().getName();
                playlist = resources.build();

                refreshList();
            }
        }
        else
        {
            // The manager is busy; on a fresh start expandability is recomputed only to decide
            // whether the refresh item appears, and a running expansion shows its progress.
            if (savedInstanceState == null)
            {
                // tell if still expandable for setting up refresh menu item
                playlistExpandable = Playlist.isExpandable(Audio532739.this,
                        R.array.Audio532739_track_types,
                        R.array.Audio532739_track_files);
                needRefresh = playlistExpandable;
            }

            // is expanding?
            if (Audio532739_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }


        // allow Volume button to adjust media stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's current rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // apply theme colors
        applyThemeColors(-1);
    }

    // handle WRITE_SETTINGS request
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: if access was granted and a request is
        // pending, continue to the storage-permission stage; if not, drop the request.
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionType != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(permissionType, pendingTrackIndex);
                }
            }
            else
            {
                permissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates each managed dialog once; its contents are applied in onPrepareDialog each time
        // it is shown.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                {
                    // get the layout inflater
                    LayoutInflater inflater = LayoutInflater.from(this);
                    dialogView = inflater.inflate(R.layout.audio_track_info, null);

                    // create track info dialog
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title);
                    builder.setView(dialogView);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Both dismissal paths clear showingTrackInfo so it is not
                                    // written as showing into saved state.
                                    showingTrackInfo = false;
                                }
                            });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                    return builder.create();
                }

            case DIALOG_GET_TRACK_INFO:
                {
                    // show progress indicator while the track info is being read
                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // stop task safely
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    });
                    return progress;
                }

            default:
                return super.onCreateDialog(id);

        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the track info dialog, fills the title and shows each of the artist, album, year,
        // stream and description sections only when its text is non-empty, hiding heading, divider
        // and text together otherwise. For the progress dialog, starts the metadata read for
        // pendingInfoItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                {
                    // track info
                    if (showingTrackInfo)
                    {
                        // Without a created dialog view there is nothing to fill.
                        if (dialogView == null)
                        {
                            return;
                        }

                        // apply track info to dialog
                        TextView trackInfoView = (TextView)dialogView.findViewById(R.id.title_text);
                        if (trackInfoView != null)
                        {
                            String html = trackInfoTitle;
                            // An empty or null title falls back to the track_has_no_title string.
                            if (html == null || html.length() == 0)
                            {
                                html = getString(R.string.track_has_no_title);
                            }
                            trackInfoView.setText(html);
                        }

                        // hide/show artist info
                        View artistView = dialogView.findViewById(R.id.artist_heading);
                        View artistDivider = dialogView.findViewById(R.id.artist_line);
                        trackInfoView = (TextView) dialogView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistView != null)
                            {
                                artistView.setVisibility(View.VISIBLE);
                            }
                            if (artistDivider != null)
                            {
                                artistDivider.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoView != null)
                            {
                                trackInfoView.setText(trackInfoArtist);
                                trackInfoView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            // hide some views
                            if (artistView != null)
                            {
                                artistView.setVisibility(View.GONE);
                            }
                            if (artistDivider != null)
                            {
                                artistDivider.setVisibility(View.GONE);
                            }
                            if (trackInfoView != null)
                            {
                                trackInfoView.setVisibility(View.GONE);
                            }
                        }

                        // hide/show album info
                        View albumView = dialogView.findViewById(R.id.album_heading);
                        View albumDivider = dialogView.findViewById(R.id.album_line);
                        trackInfoView = (TextView) dialogView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumView != null)
                            {
                                albumView.setVisibility(View.VISIBLE);
                            }
                            if (albumDivider != null)
                            {
                                albumDivider.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoView != null)
                            {
                                trackInfoView.setText(trackInfoAlbum);
                                trackInfoView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            // hide some views
                            if (albumView != null)
                            {
                                albumView.setVisibility(View.GONE);
                            }
                            if (albumDivider != null)
                            {
                                albumDivider.setVisibility(View.GONE);
                            }
                            if (trackInfoView != null)
                            {
                                trackInfoView.setVisibility(View.GONE);
                            }
                        }

                        // hide/show year info
                        View yearView = dialogView.findViewById(R.id.year_heading);
                        View yearDivider = dialogView.findViewById(R.id.year_line);
                        trackInfoView = (TextView) dialogView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearView != null)
                            {
                                yearView.setVisibility(View.VISIBLE);
                            }
                            if (yearDivider != null)
                            {
                                yearDivider.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoView != null)
                            {
                                trackInfoView.setText(trackInfoYear);
                                trackInfoView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            // hide some views
                            if (yearView != null)
                            {
                                yearView.setVisibility(View.GONE);
                            }
                            if (yearDivider != null)
                            {
                                yearDivider.setVisibility(View.GONE);
                            }
                            if (trackInfoView != null)
                            {
                                trackInfoView.setVisibility(View.GONE);
                            }
                        }

                        // hide/show shoutcast info
                        View shoutcastView = dialogView.findViewById(R.id.shoutcast_heading);
                        View shoutcastDivider = dialogView.findViewById(R.id.shoutcast_line);
                        trackInfoView = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastView != null)
                            {
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastDivider != null)
                            {
                                shoutcastDivider.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoView != null)
                            {
                                trackInfoView.setText(trackInfoShoutcast);
                                trackInfoView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            // hide some views
                            if (shoutcastView != null)
                            {
                                shoutcastView.setVisibility(View.GONE);
                            }
                            if (shoutcastDivider != null)
                            {
                                shoutcastDivider.setVisibility(View.GONE);
                            }
                            if (trackInfoView != null)
                            {
                                trackInfoView.setVisibility(View.GONE);
                            }
                        }

                        // hide/show description
                        View descriptionView = dialogView.findViewById(R.id.description_heading);
                        View descriptionDivider = dialogView.findViewById(R.id.description_line);
                        trackInfoView = (TextView) dialogView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionView != null)
                            {
                                descriptionView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionDivider != null)
                            {
                                descriptionDivider.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoView != null)
                            {
                                trackInfoView.setText(trackInfoDescription);
                                trackInfoView.setVisibility(View.VISIBLE);

                                // restore scroll position after setText
                                final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // hide some views
                            if (descriptionView != null)
                            {
                                descriptionView.setVisibility(View.GONE);
                            }
                            if (descriptionDivider != null)
                            {
                                descriptionDivider.setVisibility(View.GONE);
                            }
                            if (trackInfoView != null)
                            {
                                trackInfoView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                {
                    // Chooses the reader by item kind: live streams get MetadataTask2 unless their
                    // url last failed, assets are opened from the APK's assets, and everything
                    // else is read with FileMetadataTask by url.
                    final AudioItem item = pendingInfoItem;
                    if (item != null)
                    {
                        if (item.type.isLive())
                        {
                            // A url equal to lastBadUrl skips the network request and goes
                            // straight to the info dialog with the empty info.
                            if (isNewUrl(item.url))
                            {
                                // request metadata
                                pendingInfoItem = item;

                                Audio532739MetadataCallback listener = new Audio532739MetadataCallback(this, item);

                                MetadataTask2 task = new MetadataTask2(listener);
                                infoTask = task;
                                task.execute(new String[]{item.url});
                            }
                            else
                            {
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        }
                        else
                        {
                            // request metadata
                            pendingInfoItem = item;

                            Audio532739TrackInfoCallback listener = new Audio532739TrackInfoCallback(this, item);

                            if (item.isAsset())
                            {
                                AssetMetadataTask task = new AssetMetadataTask(listener);
                                infoTask = task;
                                try
                                {
                                    String fileName = item.url;
                                    String folder = playlist != null ? playlist.folder : null;
                                    // With folder songs and url a.mp3 the asset path is
                                    // songs/a.mp3; a null or empty folder uses a.mp3 alone.
                                    String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                }
                                catch (IOException ex)
                                {
                                    // An asset that cannot be opened still yields the basic track
                                    // info dialog, posted to the handler rather than shown during
                                    // dialog preparation.
                                    ex.printStackTrace();
                                    infoTask = null;
                                    pendingInfoItem = null;

                                    // unable to read file metadata, show basic track info
                                    if (handler != null)
                                    {
                                        handler.post(new Audio532739ShowTrackInfo(this, item));
                                    }
                                }
                            }
                            else
                            {
                                FileMetadataTask task = new FileMetadataTask(listener);
                                infoTask = task;
                                task.execute(new String[]{item.url});
                            }
                        }
                    }
                    else
                    {
                        // nothing to read, dismiss the progress dialog
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            });
                        }
                    }
                }
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, pins or removes the share action, and keeps the refresh item
        // only when the playlist can be expanded, showing pending progress on it now that it
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // configure sharing via SEND intent
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // remove action
            menu.removeItem(R.id.share);
        }

        // show refresh playlist
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Catches a showRefreshAction that ran before the menu existed.
            if (progressActive)
            {
                showRefreshAction();
            }
        }
        else
        {
            // remove action
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // let super add items
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner into the content ad layout once the base class reports a delayed ad
        // load.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Stops the metadata read, the blink timer and drops the service reference; unbinding
        // itself happens in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle choices leave handled false, so the item is also passed on to the superclass
        // afterwards; repeat choices count as handled only when a playlist exists.
        boolean handled = false;

        // handle item selection
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio532739.this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                {
                    String message = "";
                    // Prefers the service's now-playing text plus the current url, for example now
                    // playing T with url u gives listening_to(T) followed by " u"; otherwise it
                    // describes the playlist's current item, and failing both the app name is
                    // used.
                    if (audioService != null && audioService.isReady())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0)
                        {
                            if (!title.equals(getString(R.string.no_track)))
                            {
                                message = getString(R.string.listening_to, title);
                            }
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.hasUrl())
                        {
                            if (message.length() > 0)
                            {
                                message += " ";
                            }
                            message += current.url;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        message = describeItem(playlist.getCurrentItem());
                    }
                    if (message.length() == 0)
                    {
                        message = getString(R.string.listening_to, AppInfo.getAppName(Audio532739.this, listeningSourceId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(shareIntent);

                    handled = true;
                }
                break;

            case R.id.refresh:

                // save playback state before expanding
                savePlaybackState();

                // expand playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls to the playing track, or shows a toast when this playlist does not play.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped())
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                break;
        }

        // let super handle item selection
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // Saves scroll position and playback state on every pause.
        super.onPause();

        // update shared preferences with scroll position and playback state
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // select shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = submenu.findItem(resId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        // select repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = submenu.findItem(resId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        // let super prepare menu
        return super.onPrepareOptionsMenu(menu);
    }

    // permission request call back arrived
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type that setSoundWithPermission passed along; a grant
        // starts the service for the pending position, and a denial does nothing further.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // all request call backs reset permission vars
        permissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // For an expandable playlist returning to the foreground: refreshes ads and reads the
        // manager's status, re-expanding when it reports EXPANDED and reloading the saved file
        // with the 24-hour limit when SAVED; other statuses do nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // check playlist status
            PlaylistStatus status = Audio532739_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // reload list
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marked on configuration-change retention and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys onCreate reads back; the dialog scroll offset is captured only while the
        // track info dialog is showing.
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        // Saved even when null, so a null restores as null.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // remember the scroll position of the track info dialog
        if (showingTrackInfo)
        {
            if (dialogView != null)
            {
                View trackMetadata = dialogView.findViewById(R.id.scrollview);
                if (trackMetadata != null)
                {
                    trackInfoScrollY = trackMetadata.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

        // Save the pending set-as request.
        outState.putInt("PermissionType", permissionType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onStart()
    {
        // Attaches to the services and broadcasts for the visible period: binds the cache service,
        // reads the player type, binds the playback service unless bound or pending, and registers
        // any receiver not already present. Finally the playback UI is refreshed from the current
        // state.
        super.onStart();
        // The cache service is bound while the screen is visible, for the download entries.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // get player type from preferences
        playerType = PodcastPreferences.getPlayerType(Audio532739.this);

        // connect to service
        if (!serviceBound && !bindPending)
        {
            bindPending = true;

            // The bind intent carries a START action and a player type extra of 0; binding itself
            // does not deliver the intent to the service's start handling.
            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, Audio532739.this, AudioService.class);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // create audio service receiver when needed
        if (this.audioReceiver == null)
        {
            // Service broadcasts for state, now-playing text, position, track change and errors;
            // AudioServiceReceiver handles all but track change.
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // create ringtone receiver when needed
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // create playlist receiver when needed
        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // update text, progress, and icon(play vs. pause) states
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // Releases everything onStart took, plus saving: the cache service is unbound, an
        // expandable playlist is saved unless the manager is already saving or expanding, the
        // cache sync is cancelled and the playback binding released even if it was only pending.
        super.onStop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // save playlist
        if (playlistExpandable)
        {
            if (!Audio532739_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // cancel sync
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // disconnect from AudioService
        if (serviceBound || bindPending)
        {
            // Unbinding does not stop playback started with startService; the service keeps
            // playing.
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        // disconnect audio receiver
        if (this.audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // disconnect ringtone receiver
        if (this.ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // disconnect playlist receiver
        if (this.playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // release references
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor)
    {
        // -1 means the base class found no color, so the controls keep their background; the
        // secondary color goes to applyThemeColors, where -1 again selects the theme color.
        if (color != -1)
        {
            // remember base layout color
            layoutColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(layoutColor);
            }
        }

        // apply text and icon colors(secondary color)
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Routes the control buttons: play, pause and stop become service intents, prev and next
        // either go to the service or just move the local selection, and the indicators cycle the
        // repeat and shuffle modes.
        if (v == null)
        {
            return;
        }

        // on tap handler(s)
        switch (v.getId())
        {
            case R.id.play:
                // Hands over this playlist and plays its current index, or index 0 when there is
                // no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio532739.this, audioService.getClass());
                    playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio532739.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio532739.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // When the service plays another list or none, prev only moves the highlighted
                // position locally and redraws the rows; nothing starts playing.
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio532739.this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    // select previous playlist item
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio532739.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio532739.this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    // select next playlist item
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio532739.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_repeat:

                // toggle Repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting each new mode.
                switch (repeatMode)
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
                break;

            case R.id.indicator_shuffle:

                // toggle Shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            default:
                break;
        }

    }

    // handle menu item clicks for playlist context menu items
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position and the group id the action, as set in
        // onCreateItemContextMenu.
        final int position = item.getItemId();
        if (position == -1)
        {
            // unable to determine position of context menu item
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info opens the progress dialog; its onPrepareDialog starts the metadata read for
        // pendingInfoItem.
        if (groupId == 6)
        {
            // track info
            if (playlist != null)
            {
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null)
                {
                    infoItem.type.isLive();
                    pendingInfoItem = infoItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                // ringtone
                if (ringtoneEnabled)
                {
                    // With write-settings access the storage-permission stage runs at once;
                    // otherwise the user is asked first and the flow resumes in onActivityResult.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                        return true;
                    }
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;

            case 2:
                // notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                        return true;
                    }
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;

            case 3:
                // alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, position);
                        return true;
                    }
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;

            case 4:
                // share
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null)
                        {
                            // An item with neither title nor url yields empty text, replaced by
                            // the app name.
                            String message = describeItem(shareItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(Audio532739.this, listeningSourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(Audio532739.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio532739.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 11:
                // download track and play it when done
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        // Each PendingIntent gets a new request code from IdGenerator;
                        // PendingIntents with the same code and equal intents would otherwise be
                        // reused.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, Audio532739.this, AudioService.class);

                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

                        if (current != null)
                        {
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", current.id);
                        }

                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532739_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
                        }
                        // A service PendingIntent that reloads the saved playlist is attached so
                        // the play intent can recover the list.
                        Intent loadIntent = Audio532739_PlaylistManager.createLoadIntent(this, "Audio532739_playlist.json");
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent == null)
                        {
                            Toast.makeText(Audio532739.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound the download is queued directly with the
                        // play intent; otherwise the service is started with DOWNLOAD and AUTOPLAY
                        // extras carrying the same intent.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.url, false, true, playIntent);
                        }
                        else
                        {
                            // start downloader with auto play
                            Intent svc = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                            svc.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                            svc.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", playIntent);
                            startService(svc);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:
                // download track without playing it
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        // Downloads without playing: directly through a bound cache service,
                        // otherwise by starting it with AUTOPLAY false.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.url);
                            return true;
                        }

                        // start downloader (don't autoplay)
                        Intent svc = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                        svc.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                        startService(svc);
                        return true;
                    }
                }
                break;

            case 13:
                // cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the chosen row.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // pause active track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio532739.this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case 17:
                // stop active track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio532739.this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            case 18:
                // reset playback progress
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUrl(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // remove downloaded file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Deletes directly through a bound cache service, otherwise by starting it
                        // with a DELETE action.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }

                        Intent svc = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                        startService(svc);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // A case that breaks out without acting still returns true, so the menu event counts as
        // consumed.
        return true;
    }


    /**
     * Reconciles each track's cache state with the files on disk and the service's playback on a
     * background thread, then redraws the list on the main thread if anything changed. It reads
     * the activity's playlist and services directly, and checks isCancelled between tracks.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio532739 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // keep cache states in sync with cache files and playback state
            Playlist playlist = activity.playlist;
            boolean dirty = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Kept cached files count only while caching is enabled; downloads of queued
                // tracks start only while auto-download is enabled.
                boolean autoCacheAllowed = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean sameLists = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used in place of
                    // its current item when looking for the current track.
                    AudioItem currentItem = sameLists ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // sync status with cache service
                        if (activity.cacheService.isReady(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // A pinned entry stays only if caching is allowed and its file exists;
                            // otherwise it is marked not downloaded.
                            if (cacheItem.pinned)
                            {
                                if (!(autoCacheAllowed && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (autoCacheAllowed && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }

                            // download enqueued item
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLive())
                                {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameLists || !isCurrent))
                            {
                                // inactive track shouldn't be marked as playing
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The current track takes STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves its state as it was.
                        if (sameLists && isCurrent)
                        {
                            // active track, mirror the playback state
                            CacheItem.CacheState state = null;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (state != null)
                            {
                                activity.cacheService.setStatus(url, state);
                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }
                        String url = item.url;
                        if (activity.cacheService.isReady(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.pinned)
                            {
                                if (autoCacheAllowed && activity.cacheFileExists(cacheItem.fileName))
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
                                if (autoCacheAllowed && activity.cacheFileExists(cacheItem.fileName))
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
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Redraws the rows only when the task was not cancelled and some state changed.
            Boolean dirty = (Boolean)result;

            // redraw list when items have changed
            if (!isCancelled() && dirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

    }

    /**
     * Updates the controls from service broadcasts, ignoring every broadcast while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // ignore events if we're not playing current playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a state name it does not know.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:

                        // show status text
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // show pause icon, hide play icon
                        updatePlayPauseButtons(true);

                        // make sure we're not blinking
                        stopBlinking();

                        // zero time bar
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:

                        // reset for play button
                        resetProgress();

                        // show play icon, hide pause icon
                        updatePlayPauseButtons(false);

                        // make sure we're not blinking
                        stopBlinking();

                        // A stopped track clears the title, unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:

                        // refreshPlaybackUi also restarts the once-a-second position updates.
                        refreshPlaybackUi();

                        // show pause icon, hide play icon
                        updatePlayPauseButtons(true);

                        // make sure we're not blinking
                        stopBlinking();
                        break;

                    case Paused:

                        // show play icon, hide pause icon
                        updatePlayPauseButtons(false);

                        // resume blinking
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // refresh list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action))
            {
                // update time bar
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; text arriving after the service stopped clears the
                // title instead of reviving it.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // clear text when already stopped
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if (!"com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Both ringtone result actions are received and have no effect.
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
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // handle playlist manager intents
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Applies playlist manager results: LOADED and EXPANDED adopt the manager's playlist,
            // NOT_LOADED starts an expansion, and ERROR hides the expansion progress.
            String action = intent.getAction();
            if ("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sync the service unless it holds a different playlist
                boolean syncService = true;
                // Decided before the playlist field is replaced, so the service is compared with
                // the old playlist; a service with no playlist is synced too.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // take assigned loaded playlist
                Playlist loaded = Audio532739_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    // set loaded playlist
                    playlist = loaded;

                    // configure playlist
                    playlist.repeatMode = repeatMode;
                    // The persisted modes replace those stored in the loaded file.
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    // refresh list
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // resave loaded playlist
                    savePlaylist();

                    // sync with audio service
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // update time bar, controls, and title
                    refreshPlaybackUi();

                    // paused?
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // resume blinking timer animation
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }

            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // expand playlist
                expandPlaylist();
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // sync the service unless it holds a different playlist
                boolean syncService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // take assigned loaded playlist
                Playlist loaded = Audio532739_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    // set loaded playlist
                    playlist = loaded;

                    // configure playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    // refresh list
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // sync with audio service
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // hide expansion indicator
                hideRefreshAction();
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.belletix.laguwajibnasionalindonesia.Audio532739.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has a
                    // visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // hide refresh item
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
