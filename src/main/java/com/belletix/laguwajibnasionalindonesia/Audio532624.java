/*
 * Drives an audio player screen whose playlist is either built at once in onCreate from resource
 * arrays or loaded as saved JSON by Audio532624_PlaylistManager, after which
 * PlaylistManagerReceiver swaps in the loaded or expanded playlist. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop undoes each of these and may
 * save the playlist first. The playlist field and the bound service references are shared by the
 * receivers, the service connections, the dialogs and CacheSyncTask, which reads them on a
 * background thread. Track info flows through dialog 3, which starts a metadata task, into dialog
 * 2, which displays the trackInfo fields.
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
 * Player screen for the playlist built from this activity's resource arrays. It binds to
 * AudioService for playback and AudioCacheService for downloads, and follows local broadcasts from
 * both services and from Audio532624_PlaylistManager. A playlist that needs expansion is loaded,
 * expanded and saved as JSON through the manager.
 */
public class Audio532624 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * For syncing the cache with the playlist on a background thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, cacheService and audioService the task reads.
         * startCacheSync sets it before execute, and doInBackground dereferences it at once
         * without a null check, so it has to be assigned first.
         */
        Audio532624 service;

        /**
         * Nothing is undone on cancel: cache states already written during the pass stay as they
         * are. AsyncTask calls this instead of onPostExecute for a cancelled task, so the list is
         * not redrawn after a cancel.
         */
        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the UI thread with the flag returned by doInBackground. The whole list is
         * redrawn only when some cache state changed and the task was not cancelled, because a
         * change may touch any row.
         */
        @Override
        protected void onPostExecute(Object ret)
        {
            boolean dirty = ((Boolean) ret);
            if ( ! isCancelled() )
            {
                if ( dirty )
                {
                    if ( service.recyclerView != null )
                    {
                        RecyclerView.Adapter adapter = service.recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Brings the cache states of the playlist tracks in line with the cached files and the player.
            boolean dirty = false;
            // The playlist is read once into a local, so a receiver that replaces service.playlist
            // while the loop runs does not make one pass walk two different playlists.
            Playlist syncPlaylist = service.playlist;
            // Both a playlist and a bound cache service are needed. Without either, dirty stays
            // false and onPostExecute does not redraw anything.
            if ( syncPlaylist != null && service.cacheService != null )
            {
                // Both settings are read once per run, so a change made while the loop runs takes
                // effect on the next sync.
                boolean cacheAvailable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isAutoDownloadEnabled();
                if ( service.audioService != null )
                {
                    // The playing item is only looked up when the service plays this same
                    // playlist. Otherwise every track is compared with AudioItem.empty(), and
                    // isCurrentTrack is decided against that empty item.
                    boolean isCurrentPlaylist = syncPlaylist.isSameAs(service.audioService.getPlaylist());
                    AudioItem audioItem = isCurrentPlaylist ? service.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = syncPlaylist.size();
                    for ( int ix = 0; ix < trackCount; ix++ )
                    {
                        // Checked before each track, so cancel(true) from startCacheSync or onStop
                        // ends the pass early. States already changed earlier in the pass remain.
                        if ( isCancelled() )
                            break;

                        AudioItem trackAudioItem = syncPlaylist.getItem(ix);
                        if ( trackAudioItem == null )
                            continue;

                        String url = trackAudioItem.url;
                        boolean isCurrentTrack = trackAudioItem.isSameAs(audioItem);
                        // Only URLs for which isReady is true are reconciled against the disk.
                        // Other tracks keep whatever cache state they have, apart from the
                        // play-state step below.
                        if ( service.cacheService.isReady(url) )
                        {
                            CacheItem item = service.cacheService.getCacheItem(url);

                            // A pinned item keeps its downloaded mark only while caching is
                            // enabled and its file still exists on disk. Otherwise it is marked
                            // not downloaded and the list is flagged for a redraw.
                            if ( item.pinned )
                            {
                                if ( ! ( cacheAvailable && service.cachedFileExists(item.fileName) ) )
                                {
                                    service.cacheService.setDownloaded(url, false);
                                    dirty = true;
                                }
                            }
                            else if ( item.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                // A DOWNLOADED item is set back to NONE when its file is gone or
                                // caching is off, and otherwise setDownloaded(url, true) is
                                // called. Either way the list is flagged for a redraw.
                                if ( cacheAvailable && service.cachedFileExists(item.fileName) )
                                {
                                    service.cacheService.setDownloaded(url, true);
                                }
                                else
                                    service.cacheService.setStatus(url, CacheItem.CacheState.NONE );

                                dirty = true;
                            }

                            // Restart downloads according to current network settings
                            CacheItem.CacheState state = item.state;
                            // Only QUEUED items are restarted, and only while auto download is on.
                            // Of those, only cacheable tracks that are not live streams are sent
                            // to downloadFile again.
                            if ( downloadAllowed && state == CacheItem.CacheState.QUEUED )
                            {
                                if ( trackAudioItem.isCacheable() && ! trackAudioItem.type.isLive() )
                                {
                                    service.cacheService.downloadFile(trackAudioItem.url);
                                }
                            }
                            else if ( state == CacheItem.CacheState.PLAYING ||
                                      state == CacheItem.CacheState.STREAMING )
                            {
                                // In cache as playing or streaming but not the currently played track?
                                if ( ! isCurrentPlaylist || ! isCurrentTrack )
                                {
                                    service.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // This step runs whether or not isReady was true for the URL. The current
                        // track gets STREAMING or PLAYING while the player plays, and PAUSED while
                        // it is paused. A stopped current track is left as it is.
                        if ( isCurrentPlaylist )
                        {
                            // Set correct cache state if the current track is in the cache service
                            if ( isCurrentTrack )
                            {
                                if ( service.audioService.isPlaying() )
                                {
                                    if( service.audioService.isStreaming() )
                                        service.cacheService.setStatus(url, CacheItem.CacheState.STREAMING );
                                    else
                                        service.cacheService.setStatus(url, CacheItem.CacheState.PLAYING );

                                    dirty = true;
                                }
                                else if ( service.audioService.isPaused() )
                                {
                                    service.cacheService.setStatus(url, CacheItem.CacheState.PAUSED );
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run. Play states cannot be
                    // judged, so PLAYING and STREAMING marks and queued downloads are left
                    // untouched here.
                    int trackCount = syncPlaylist.size();
                    for ( int ix = 0; ix < trackCount; ix++ )
                    {
                        if ( isCancelled() )
                            break;

                        AudioItem audioItem = syncPlaylist.getItem(ix);
                        if ( audioItem == null )
                            continue;

                        String url = audioItem.url;
                        if ( service.cacheService.isReady(url) )
                        {
                            CacheItem item = service.cacheService.getCacheItem(url);

                            if ( item.pinned )
                            {
                                if ( ! ( cacheAvailable && service.cachedFileExists(item.fileName) ) )
                                {
                                    service.cacheService.setDownloaded(url, false);
                                    dirty = true;
                                }
                            }
                            else if ( item.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                if ( cacheAvailable && service.cachedFileExists(item.fileName) )
                                {
                                    service.cacheService.setDownloaded(url, true);
                                }
                                else
                                    service.cacheService.setStatus(url, CacheItem.CacheState.NONE );

                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if ( service.playlist != null )
            {
                AudioCacheService cache = service.cacheService;
            }

            // Boxed for the raw AsyncTask result type; onPostExecute casts it back and unboxes it.
            return new Boolean(dirty);
        }
    }

    /**
     * Receives the results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( ! "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio532624_PlaylistManager. Each action is matched in turn and its branch returns, so at
     * most one branch runs for any broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Decides whether the audio service gets the new playlist directly. It is cleared when
            // no service is bound or when the service holds a different playlist.
            boolean reload = true;

            if ( "com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Only reload the service playlist if the service has none yet or already plays this playlist
                if ( audioService == null ||
                     ( audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist) ) )
                {
                    reload = false;
                }

                // Replace the repeat/shuffle modes of a loaded playlist with what was retrieved from preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace our playlist with the one that was loaded
                Playlist loadedPlaylist = Audio532624_PlaylistManager.getCurrentPlaylist();
                // If the manager holds no playlist, the broadcast changes nothing and the current
                // list stays on screen.
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithService runs after the swap, so the service keeps its current track
                    // in the new instance. refreshList then rebinds the adapter to the new object
                    // and restarts the cache sync.
                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Ensure that playlist is saved right away
                    savePlaylist();

                    // audioService is never null inside this block, because reload is cleared
                    // whenever it is null.
                    if ( reload )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh the player
                    refreshPlayerUi();

                    // refreshPlayerUi does not start the blinking time for a paused player. It is
                    // started here when this screen's playlist is the one paused.
                    if ( audioService != null && isPlayingCurrentPlaylist() &&
                         audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        startTimeBlink();
                    }
                }

                return;
            }

            // When the manager reports PLAYLIST_NOT_LOADED, the playlist is expanded afresh from
            // the resource arrays, and the PLAYLIST_EXPANDED branch below picks up the result.
            if ( "com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                expandPlaylist();
                return;
            }

            // This branch makes the same swap as for a loaded playlist, but it does not save and
            // does not refresh the player. The refresh progress started by expandPlaylist is
            // hidden at the end, even when no playlist came back.
            if ( "com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                if ( audioService == null ||
                     ( audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist) ) )
                {
                    reload = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace our playlist with the one that was expanded
                Playlist loadedPlaylist = Audio532624_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if ( reload )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
                return;
            }

            // PLAYLIST_SAVED needs no action here; only ERROR is examined.
            if ( ! "com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                 "com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // Failure in loading, saving or expanding a playlist
                String statusStr = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if ( statusStr != null )
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch ( status )
                    {
                        // Only an expansion failure ends the refresh progress. Load and save
                        // failures leave the screen unchanged.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped while no service is bound or the service plays another
            // playlist, so another playlist's progress and titles do not move this screen's
            // controls.
            if ( ! isPlayingCurrentPlaylist() )
                return;

            if ( "com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action) )
            {
                // Playback state changed
                String playbackStateStr = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name. A null extra raises
                // NullPointerException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
                switch ( playbackState )
                {
                    // A new track is starting: its title is shown, pause replaces play, and the
                    // seek bar and time are reset to zero before the first position arrives.
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if ( seekBar != null )
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlayerUi reads duration and position from the service and starts the
                    // once-a-second progress updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // The current time blinks while paused. Playing, Preparing and Stopped each
                    // call stopTimeBlink, which makes it steady and visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    // seekBar is cleared in onStop, so it may have to be looked up again here. The
                    // title is blanked unless it already shows the no-track text.
                    case Stopped:
                        if ( seekBar == null )
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state broadcast redraws the whole list, including states not handled
                // above, so each row can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ( "com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action) )
            {
                // Position changed
                if ( seekBar != null )
                {
                    // The position is in the same unit as the seek bar's maximum, which
                    // refreshPlayerUi takes from getDuration, and TimeFormatter turns it into the
                    // time text.
                    int seekPosition = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ( "com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                // Display text for current track
                String text = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string. While the player is stopped, a
                // new text is replaced by an empty title unless the no-track text is currently
                // showing.
                if ( text == null || text.length() == 0 )
                    text = getString(R.string.no_track);
                else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
                {
                    if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED needs no action here. For ERROR, the message, when present, replaces
            // the track title until a later title update.
            if ( ! "com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action) &&
                 "com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action) )
            {
                String errorStr = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if ( errorStr != null )
                {
                    setTrackTitle(errorStr);
                }
            }
        }
    }

    private static boolean logEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate takes the label resource id from AppInfo. The value is passed to
     * AppInfo.getAppName for the share text fallback.
     */
    int themeResId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position of a set-as request
     * waiting for a permission, or -1 when none is waiting. Both are saved across recreation, so a
     * request survives the trip to the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It lets comparisons with the no-track string work
     * without reading the view, and it is saved as StatusText.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Content view of dialog 2, replaced each time that dialog is created. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2. It is restored after recreation and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2. A null or empty field hides its heading, line and text in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. onPrepareDialog reads it for dialog 3, and it is
     * saved so that the fetch starts again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, kept so that the progress dialog's cancel handler and onDestroy
     * can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live stream's URL by isNewHtml. When the two are equal, dialog 3 skips the
     * stream query and shows only the item's own info. volatile makes a write from another thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be open. It is cleared by the dialog's OK and cancel
     * handlers and saved across recreation. A restored true value makes onCreate load the playlist
     * with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist on screen, null until it is built or loaded, which most methods check. It may
     * be replaced by the service's instance or by a loaded or expanded one.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable on the type and file arrays. When true, the playlist is
     * loaded, expanded and saved through Audio532624_PlaylistManager rather than built directly.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress should show but the refresh menu item does not exist yet.
     * onCreateOptionsMenu then shows the progress once the item exists.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item. It is true only for an expandable playlist.
     */
    private boolean refreshNeeded;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    /**
     * serviceBound turns true when the connection arrives. serviceStarted marks a bind already
     * requested, so onStart does not bind twice and onStop unbinds even before the connection
     * came.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Holds the result of bindService, so it is true from the request on and not only from the
     * connection. A failed bind leaves it false so that the next onStart tries again.
     */
    private boolean cacheBound;
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch, or -1 for none. It is played
     * once the service and the playlist are both present, by whichever of onServiceConnected and
     * refreshList finds both first, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Feature switches for the context and options menu entries; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * The single running cache sync. startCacheSync cancels it before starting another, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Visibility the time view gets on the next blink tick; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;

    /**
     * Takes the AudioService from the binder and aligns the playlists. If the service plays a
     * non-empty playlist that isSameAs ours, our field adopts the service's instance so both share
     * one object. If the service has no playlist or an empty one, ours is handed to it. Any other
     * playlist in the service is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            if ( audioService != null && isPlayingCurrentPlaylist() &&
                 audioService.getState() == AudioService.PlaybackState.Paused )
            {
                startTimeBlink();
            }

            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    // Use the service's instance of our playlist
                    if ( playlist.isSameAs(servicePlaylist) )
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter must show the adopted instance too, otherwise its rows would
                        // keep reading the replaced object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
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

                // A track requested at launch has priority over autoPlayPending. Both are cleared
                // so the request plays only once.
                if ( autoPlayTrack >= 0 )
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are set from preferences, which getShuffleMode and getRepeatMode read
            // before any playlist or service value.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps the old reference until onDestroy sets it
        // to null.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is connected it gets its file names and a cache sync starts. If the
     * playlist is still missing, startCacheSync returns early and refreshList starts the sync
     * later.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio532624_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible, so the time flashes
     * while paused. BlinkTimer decides when the ticks come.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. The runnable reposts itself only while
     * isPlaying holds, so a pause or stop ends the loop, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // A position of -1 is treated as no position yet, so the time text shows 0:00.
                    if ( position != -1 )
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then album, artist and year in parentheses,
     * then the URL. For example, title "Song", artist "X" and year "1945" with a URL give "Song
     * (X, 1945)" followed by a space and the URL. Without a title only the URL is used. A non-empty
     * result is wrapped in R.string.listening_to; with neither title nor URL it is empty.
     */
    private String describeTrack(AudioItem audioitem)
    {
        String str = "";
        if ( audioitem != null )
        {
            String title = audioitem.title;
            if ( title != null && title.length() > 0 )
            {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if ( hasAlbum || hasArtist || hasYear )
                {
                    // The album comes first when present. For example title "T", album "A", no
                    // artist and year "1945" give "T (A, 1945)", and with only an artist "X" it
                    // gives "T (X)".
                    String details = title + " (";
                    if ( hasAlbum )
                    {
                        details = details + album;
                        if ( hasArtist )
                            details = details + ", " + artist;
                        if ( hasYear )
                            details = details + ", " + year;
                    }
                    else if ( hasArtist )
                    {
                        details = details + artist;
                        if ( hasYear )
                            details = details + ", " + year;
                    }
                    else if ( hasYear )
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }

                // The title and URL are joined by one space; an item without a URL is shared by
                // its text alone.
                if ( audioitem.hasUrl() )
                    str = ( title.length() > 0 ? title + " " : title ) + audioitem.url;
                else
                    str = title;
            }
            else
            {
                String url = audioitem.url;
                if ( url != null && url.length() > 0 )
                    str = audioitem.url;
            }
        }
        // A non-empty result is wrapped in R.string.listening_to. The empty result lets callers
        // fall back to the app name.
        return str.length() > 0 ? getString(R.string.listening_to, str) : "";
    }

    /**
     * Yields "audio_event" from the lowercased activity type.
     */
    private static String getEventName()
    {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Maps set-as type 1, 2 or 4 to its display name. 3 is not accepted, so callers turn the alarm
     * request code 3 into 4 first, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int i)
    {
        switch ( i )
        {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Private preferences under a fixed name, holding REPEAT_MODE and PLAYLIST_MODE. The list
     * position uses getPreferences instead, which is specific to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Preferences decide, defaulting to OFF. The fallbacks to the playlist and the service apply
     * only if no preferences object is returned. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if ( sharedPreferences != null )
        {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
                repeatMode = playlist.repeatMode;
            else if ( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if ( sharedPreferences != null )
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if ( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * True only when a service is bound and plays a playlist that isSameAs ours. Most player UI
     * updates and receiver branches are gated by it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A file counts only when the cache service is bound, the name is non-empty, and the file at
     * the cache service's path exists on disk. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean cachedFileExists(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0 &&
               new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncWithService(Playlist loadedPlaylist)
    {
        if ( audioService != null && loadedPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the loaded one is handed over as is, and no index or
            // playback state is copied.
            if ( servicePlaylist != null )
            {
                Playlist.prepare();

                // Nothing is aligned when the service already holds a playlist equal to the field
                // playlist, which the receivers set to the loaded one before calling. Otherwise
                // only a service playlist that isSameAs the loaded one is aligned, and any other
                // makes the method return without handing over.
                if ( ! servicePlaylist.isEqualTo(playlist) )
                {
                    if ( ! servicePlaylist.isSameAs(loadedPlaylist) )
                        return;

                    // Check if the track in the service still exists in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at its current item, that item is
                    // looked up in the loaded playlist, first as an item and then by URL. For
                    // example, a track moved from position 3 to 5 is found at 5.
                    if ( index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ( audioItem != null )
                        {
                            index = loadedPlaylist.indexOf(audioItem);
                            if ( index == -1 )
                            {
                                index = loadedPlaylist.indexOf(audioItem.url);
                            }
                        }
                        else
                            index = -1;
                    }

                    // An index of -1, or one outside the loaded playlist, leaves the loaded
                    // playlist's own current index unchanged.
                    if ( loadedPlaylist.isValidIndex(index) )
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied even when the playlists were equal, so
                // savePlaylistPosition stores the service's real state.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ends the pending request: its task and item are cleared, so a later cancel or save does not
     * act on a finished fetch.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The track info text was replaced, so it is shown again from its top.
     */
    void updateTrackInfoText()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track info dialog (id 2) kept from before, so the next showDialog builds it anew.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Fills dialog 2 from a stream metadata result. The task references are cleared at once, and
     * the dialog work is posted to uiHandler, so it runs on the UI thread whatever thread calls
     * in.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if ( uiHandler != null )
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String trackShoutcast;
                    // A failed stream query passes TrackInfo2.empty(), which shows only the title.
                    if ( trackInfo != null && trackInfo != TrackInfo2.empty() )
                    {
                        String lineEnding = System.getProperty("line.separator");
                        String trackTitleAndDescription = audioItem.title;
                        // The stream's song title goes under the track title after a blank line.
                        // For example "Radio" and "Song" give "Radio", two line separators, then
                        // "Song".
                        if ( trackInfo.getSongTitle().length() > 0 )
                        {
                            trackTitleAndDescription = (new StringBuilder()).append(trackTitleAndDescription).
                                    append(lineEnding).append(lineEnding).append(trackInfo.getSongTitle()).toString();
                        }
                        trackInfoTitle = trackTitleAndDescription;
                        // Builds the stream status text one item per line: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        trackShoutcast = (new StringBuilder()).append(getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).
                                append(lineEnding).
                                append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(trackInfo.currentListeners),
                                        Integer.valueOf(trackInfo.uniqueListeners))).
                                append(lineEnding).
                                append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(trackInfo.peakListeners))).
                                append(lineEnding).
                                append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(trackInfo.maxListeners))).
                                append(lineEnding).
                                append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(trackInfo.bitrate))).toString();
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    trackInfoShoutcast = trackShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * False only for a device that reports PHONE_TYPE_NONE. Without a TelephonyManager a phone is
     * assumed. Setting a ringtone requires this to be true.
     */
    private boolean hasVoiceService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager != null )
        {
            if ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
                return false;
        }
        return true;
    }

    /**
     * Collapses the refresh item's action view and drops any request to show the progress later.
     */
    private void hideRefreshProgress()
    {
        if ( refreshMenuItem != null )
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null && ! url.equals(lastBadHtml));
    }

    /**
     * Asks the playlist manager to load the saved JSON, passing maximumAge in milliseconds.
     * onCreate passes 0 when track info must be restored and 86400000, which is 24 hours,
     * otherwise. PlaylistManagerReceiver handles the broadcasts that follow.
     */
    private void loadPlaylistService(long maximumAge)
    {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.action.LOAD", (Uri) null, this, Audio532624_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532624_playlist.json");
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);

        startService(intent);
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync()
    {
        if ( cacheService == null || playlist == null )
            return;
        // Only one sync runs at a time: an older one is cancelled before a new one starts, and
        // cancel(true) lets its thread be interrupted.
        if ( cacheTask != null )
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        // service must be set before execute, because doInBackground reads it immediately.
        cacheTask.service = this;
        cacheTask.execute();
    }

    /**
     * Points the adapter at the current playlist, scrolls to the saved list position, and plays a
     * launch track once the service is bound. The cache sync started first runs in the background
     * alongside.
     */
    private void refreshList()
    {
        if ( recyclerView == null )
            return;
        startCacheSync();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter == null )
        {
            // The adapter is created only on the first call; later calls swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532624));
        }
        else
        {
            adapter = recyclerView.getAdapter();
            if ( adapter != null )
            {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // Restore current list view position
        int savedIndex = 0;
        // listIndex is written by savePlaylistPosition in onPause and before a refresh, and it
        // reads as 0 when absent.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if ( sharedPreferences != null )
        {
            savedIndex = sharedPreferences.getInt("listIndex", 0);

            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        boolean sameAsPlayPlaylist;
        AudioService audioService = this.audioService;

        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                sameAsPlayPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The launch track plays only if the player is stopped, or paused on another
                // playlist, so a paused track of this playlist is not replaced.
                if ( audioService.isStopped() || ( audioService.isPaused() && ! sameAsPlayPlaylist ) )
                {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared even when nothing played, so the launch request is used only once.
                autoPlayTrack = -1;
            }
            else if ( autoPlayPending )
            {
                sameAsPlayPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || ( audioService.isPaused() && ! sameAsPlayPlaylist ) )
                {
                    playTrackAt(0);
                }
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * Looks up the seek bar afresh, because onStop clears it. When this screen's playlist is not
     * the one playing, the controls are disabled and reset. Otherwise duration, position and title
     * come from the service, the progress updater starts, and a seek listener is installed.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null )
        {
            AudioService audioService = this.audioService;
            if ( audioService == null || ! isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if ( audioService.isReady() )
            {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown text only when no text is shown or it is
                // the no-track string, so an error message from the ERROR broadcast stays visible.
                if ( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means none is known yet; the bar and the time then show zero.
                int position = audioService.getPosition();
                if ( position != -1 )
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                position = audioService.getDuration();
                if ( position != -1 )
                {
                    setTotalTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                if ( audioService.isPlaying() )
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is set on every refresh. Only user drags seek, and only while this
            // playlist plays, but the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if ( fromUser && Audio532624.this.audioService != null )
                    {
                        if ( isPlayingCurrentPlaylist() )
                            Audio532624.this.audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent starts; the
     * intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.action.SAVE", (Uri) null, this, Audio532624_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532624_playlist.json");
        Audio532624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index, in this activity's preferences. commit writes
     * them synchronously.
     */
    private void savePlaylistPosition()
    {
        if ( layoutManager != null )
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == -1 )
                index = 0;

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if ( sharedPreferences != null )
            {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if ( sharedPreferencesEditor != null )
                {
                    sharedPreferencesEditor.putInt("listIndex", index);
                    if ( playlist != null )
                    {
                        sharedPreferencesEditor.putString("playerState", playlist.playbackState.name());
                        sharedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    sharedPreferencesEditor.commit();
                }
            }
        }
    }

    /**
     * The view is looked up only once and then cached; without the view this does nothing.
     */
    private void setCurrentTimeText(String time)
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if ( currentTimeView != null )
            currentTimeView.setText(time);
    }

    /**
     * Applies the mode to the service and to our playlist, updates the indicator, and persists the
     * mode under REPEAT_MODE so that getRepeatMode returns it. The toast shows only for a
     * non-empty message, so options-menu changes pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s)
    {
        if ( audioService != null )
            audioService.setRepeatMode(repeatMode);

        if ( playlist != null )
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getPrefs();
        if ( sharedPreferences != null )
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if ( sharedPreferencesEditor != null )
            {
                sharedPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPreferencesEditor.commit();
            }
        }

        if ( s != null && s.length() > 0 )
        {
            showToast(s);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds a
     * track, the track is not a live stream, and for type 1 the phone has voice service. The first
     * failure shows a toast and stops. Otherwise SetRingtoneService gets the item, the playlist
     * folder and the type 1, 2 or 4.
     */
    private void setRingtoneFromItem(int position, int i)
    {
        if ( ! "mounted".equals(Environment.getExternalStorageState()) )
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(i)), Toast.LENGTH_LONG).show();
            return;
        }

        if ( playlist == null )
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem trackAudioItem = null;
        if ( playlist.isValidIndex(position) )
            trackAudioItem = playlist.getItem(position);
        if ( trackAudioItem == null )
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if ( trackAudioItem.type.isLive() )
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(i)), Toast.LENGTH_LONG).show();
            return;
        }

        if ( ! hasVoiceService() && i == 1 )
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", trackAudioItem);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", i);
        startService(intent);
    }

    /**
     * Our playlist is shuffled when shuffle is switched on. The service's playlist gets the mode
     * as well, but is shuffled separately only when ours is null or hasSameTracks with ours is
     * false. The mode is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s)
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist audioServiceCurrentPlaylist = null;
        if ( audioService != null )
            audioServiceCurrentPlaylist = audioService.getPlaylist();

        if ( audioServiceCurrentPlaylist != null )
        {
            audioServiceCurrentPlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                if ( ( playlist == null || ! audioServiceCurrentPlaylist.hasSameTracks(playlist) ) )
                {
                    audioServiceCurrentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getPrefs();
        if ( sharedPreferences != null )
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if ( sharedPreferencesEditor != null )
            {
                sharedPreferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedPreferencesEditor.commit();
            }
        }

        if ( s != null && s.length() > 0 )
        {
            showToast(s);
        }
    }

    private void setTotalTimeText(String s)
    {
        if ( totalTimeView == null )
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if ( totalTimeView != null )
            totalTimeView.setText(s);
    }

    /**
     * Sets the text for the current track and remembers it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if ( trackTitleView == null )
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if ( trackTitleView != null )
            trackTitleView.setText(text);
    }

    /**
     * Selects the track, hands our playlist to the service, and starts its play action with
     * TRACK_INDEX. Nothing is sent without an adapter item for the index or without a service.
     */
    private void playTrackAt(int ix)
    {
        if ( playlist != null )
            playlist.setCurrentIndex(ix);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if ( adapter != null )
            audioItem = (AudioItem) adapter.getItem(ix);

        if ( audioItem != null && audioService != null )
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", ix);
            startService(intent);

            // The cached title view is dropped, so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // If the connection has not arrived yet, the play intent is also bound, so
            // onServiceConnected refreshes the UI when it comes.
            if ( ! serviceBound )
            {
                // Not bound yet, so bind to it
                serviceStarted = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Second step of setting a sound, after the write-settings check: it needs
     * WRITE_EXTERNAL_STORAGE, which is requested with the type as request code so that
     * onRequestPermissionsResult can resume. The pending fields hold the request while the user
     * decides. Type 3 (alarm) is passed to setRingtoneFromItem as 4.
     */
    private void setSoundWhenPermitted(int type, int position)
    {
        pendingRequestCode = type;
        pendingRequestValue = position;

        // Request access right to manage storage
        if ( ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            // When a rationale is due, the request is made only after the user confirms. Cancel,
            // or any button other than OK, drops the pending request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                switch ( i )
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio532624.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio532624.this.pendingRequestCode );

                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        Audio532624.this.pendingRequestCode = -1;
                                        Audio532624.this.pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                Audio532624.this.pendingRequestCode = -1;
                                Audio532624.this.pendingRequestValue = -1;
                            }
                        }
                );

                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                },
                        type);

                return;
            }
        }

        // Permitted to write files!

        switch ( type )
        {
            case 1:
                setRingtoneFromItem(position, 1);
                break;

            case 2:
                setRingtoneFromItem(position, 2);
                break;

            case 3:
                setRingtoneFromItem(position, 4);
                break;
        }

        // Cleared once the sound request has been sent, so a later permission result does not
        // repeat it.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Before API 23 (M) there is no runtime grant for writing settings, so the result is true.
     * From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            if ( ! Settings.System.canWrite(this) )
                return false;
        }

        return true;
    }

    /**
     * After the user confirms, opens the system's write-settings screen for this package.
     * onActivityResult with code 50 resumes the pending request if canWriteSettings now holds.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingRequestCode = type;
        pendingRequestValue = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch ( i )
                        {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Audio532624.this.pendingRequestCode = -1;
                                Audio532624.this.pendingRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        Audio532624.this.pendingRequestCode = -1;
                        Audio532624.this.pendingRequestValue = -1;
                    }
                }

        );
    }

    /**
     * One handler serves both buttons and tells them apart by the button constant it receives.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this).
            setMessage(question).
                setPositiveButton(android.R.string.ok, handler).
                    setNegativeButton(android.R.string.cancel, handler).
                        setOnCancelListener(cancelHandler).
                            create().
                                show();
    }

    private void showRefreshProgress()
    {
        // Without the menu item yet, remember to show the progress once it exists
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // refreshInProgress only records progress that is owed to a menu item not yet created,
            // so it is cleared once the progress is shown.
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    /**
     * Shows a text toast, and preserves the toast so that in the case it is shown quickly after one another,
     * the text just changes instead of queuing them.
     * @param text Text to display. Nothing is done if this is called with null or an empty string.
     */
    private void showToast(String text)
    {
        if ( text != null && text.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if ( toast != null )
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void startTimeBlink()
    {
        if ( blinker != null )
            blinker.start();
    }

    private void stopTimeBlink()
    {
        // Stopping needs the time view. The view is then made visible, so a blink tick cannot
        // leave it hidden.
        if ( blinker != null && currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play and pause swap visibility. Pause shows only when playing is passed and this screen's
     * playlist is the one the service plays.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = ( playing && isPlayingCurrentPlaylist() );

        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null )
        {
            if ( isPlaying )
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null )
        {
            if ( isPlaying )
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
     * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK uses the repeat-one icon. OFF is tinted
     * with the inactive color, the other two with the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( imageView != null )
        {
            int color;

            switch ( repeatMode )
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint. SHUFFLE keeps whatever icon is set
     * and only gets the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( imageView != null )
        {
            int color;

            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * appBarTextColor -1 means no text color was supplied. The active color then becomes the
     * primary color of the toolbar theme if one resolves, and otherwise keeps its prior value.
     */
    private void applyThemeColors(int appBarTextColor)
    {
        if ( appBarTextColor == -1 )
        {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if ( themeResId != 0 )
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            activeColor = appBarTextColor;
        }

        // The inactive color is derived from the active one. The indicators get the inactive tint
        // here and then their mode tint from the update calls at the end.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if ( toolbarThemeResId != 0 )
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if ( imageView != null )
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if ( imageView != null )
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if ( textView != null )
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if ( textView != null )
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if ( imageView != null )
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if ( imageView != null )
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( imageView != null )
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if ( imageView != null )
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if ( textView != null )
            textView.setTextColor(activeColor);

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void expandPlaylist()
    {
        // Schedule it for expansion; the broadcast receiver refreshes the list once the playlist has been expanded
        Intent expansionIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532624_PlaylistManager.class);
        // Unlike onCreate, the expander here gets no resource arrays. The four array ids travel in
        // the intent instead, and the built playlist reaches the manager through
        // setCurrentPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio532624/playlist_973729_495624_532624";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio532624_PlaylistManager.setCurrentPlaylist(expander.build());
        expansionIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532624_track_files);
        expansionIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532624_track_titles);
        expansionIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532624_track_descriptions);
        expansionIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532624_track_types);
        expansionIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532624_playlist.json");
        // The file name and the SAVE_AFTER_EXPANDING flag tell the manager where the expanded list
        // goes and that it is to be saved.
        expansionIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expansionIntent);

        // The progress is shown now, or owed until the menu exists. It is hidden by the EXPANDED
        // or ERROR_EXPANDING broadcast, or in onStop.
        showRefreshProgress();
    }

    /**
     * A tap plays the row at that position; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if ( position < 0 )
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The menu group encodes the action and the item id the track position;
        // onContextItemSelected decodes both. Groups are 6 info, 1 ringtone, 2 notification, 3
        // alarm and 4 share, and the download groups below. The ringtone entry also needs a phone
        // with voice service.
        if ( playlist != null && playlist.isValidIndex(position) )
        {
            AudioItem audioItem = playlist.getItem(position);
            if ( audioItem != null )
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if ( ringtoneEnabled && hasVoiceService() )
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if ( notificationEnabled )
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if ( alarmEnabled )
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if ( shareEnabled )
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // Groups 11 and 12 download a remote file into the cache, 13 cancels its download
            // and 19 deletes the downloaded copy.
            if ( audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLive() && cacheService != null )
            {
                // A queued or running download takes precedence over a cached copy when choosing
                // which download entries to offer.
                CacheItem.CacheState cacheState = cacheService.getCacheItem(audioItem.url).state;
                if ( cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING )
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                else if ( cacheService.isCached(audioItem.url) )
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                else
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio532624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;    // No custom window color.
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;    // Not a detail activity.
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;    // Toolbar enabled.
    }

    /**
     * Code 50 is the return from the write-settings screen. If the permission is now granted, the
     * pending set-as request resumes with its storage check; otherwise it is dropped. Every result
     * is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                if ( pendingRequestCode != -1 && pendingRequestValue != -1 )
                    setSoundWhenPermitted(pendingRequestCode, pendingRequestValue);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if ( view == null )
            return;

        switch ( view.getId() )
        {
            case R.id.play:
                // Play hands our playlist to the service and resumes at the playlist's current
                // index, or 0 without a playlist. Nothing happens before the service is bound.
                if ( audioService != null )
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;

            case R.id.pause:
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                return;

            case R.id.stop:
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                return;

            // Play the previous item in the playlist
            case R.id.prev:
                // While another playlist plays or none does, prev and next only move our selection
                // and redraw the list, without starting playback.
                if ( isPlayingCurrentPlaylist() )
                {
                    Intent intent = new Intent(audioService.getPrevAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                else if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;

            // Play the next item in the playlist
            case R.id.next:
                if ( isPlayingCurrentPlaylist() )
                {
                    Intent intent = new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                } else if ( playlist != null )
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;

            // Toggle shuffle mode
            case R.id.indicator_shuffle:
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;

            // Toggle repeat mode: off -> one track -> all tracks -> off
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;

                    default:
                        return;
                }
        }
    }

    /**
     * The item id is the track position and the group is the action, as set in
     * onCreateItemContextMenu. Unknown groups and items with id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if ( id != -1 )
        {
            int groupId = item.getGroupId();

            switch ( groupId )
            {
                // Show metadata for track
                case 6:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if ( audioItem != null )
                        {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Ringtone
                case 1:
                    if ( ringtoneEnabled )
                    {
                        // Each set-as action needs WRITE_SETTINGS first. Without it the user is
                        // sent to grant it, and the request waits in the pending fields.
                        if ( canWriteSettings() )
                            setSoundWhenPermitted(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    break;

                // Notification sound
                case 2:
                    if ( notificationEnabled )
                    {
                        if ( canWriteSettings() )
                            setSoundWhenPermitted(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    break;

                // Alarm sound
                case 3:
                    if ( alarmEnabled )
                    {
                        if ( canWriteSettings() )
                            setSoundWhenPermitted(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    break;

                // Share
                case 4:
                    if ( shareEnabled )
                    {
                        Intent intent = null;
                        if ( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if ( audioItem != null )
                            {
                                String trackDescription = describeTrack(audioItem);
                                String shareText = trackDescription;
                                // With neither title nor URL, the share text names the app
                                // instead.
                                if ( trackDescription.length() == 0 )
                                {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if ( intent != null )
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download and play
                case 11:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if ( audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLive() )
                        {
                            // Download and play: the cache gets a PendingIntent for AudioService's
                            // PLAY action carrying the track index, playlist id and title. That
                            // intent in turn carries a second PendingIntent that reloads the saved
                            // playlist JSON.
                            final int requestId = IdGenerator.next();
                            final Playlist targetPlaylist = playlist;
                            final String name = audioItem.title;

                            Intent playIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                            if ( targetPlaylist != null )
                            {
                                playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", targetPlaylist.id);
                            }

                            playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532624_PlaylistManager.getActionPrefix());
                            if ( name != null && ! name.isEmpty() )
                            {
                                playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", name);
                            }

                            Intent loadIntent = Audio532624_PlaylistManager.createLoadIntent(this, "Audio532624_playlist.json");
                            playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Fresh request codes from IdGenerator keep the PendingIntents of
                            // different requests distinct. With flags 0, a matching existing
                            // PendingIntent would otherwise be returned unchanged, keeping its old
                            // extras.
                            PendingIntent pending = PendingIntent.getService(this, requestId, playIntent, 0);

                            if ( pending == null )
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // Without a bound cache, the same download is sent as a DOWNLOAD
                            // intent with AUTOPLAY and the play PendingIntent.
                            if ( cacheService != null )
                            {
                                cacheService.download(audioItem.url, false, true, pending);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", pending);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Download
                case 12:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if ( audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLive() )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.downloadFile(audioItem.url);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancel download
                case 13:
                    if ( playlist != null && cacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if ( audioItem != null )
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track at the item's position.
                case 14:    // fall through
                case 15:
                    playTrackAt(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16:
                    // Pause and stop act only when our playlist is the service's and the position
                    // is valid for it.
                    if ( audioService != null && playlist != null &&
                         playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Stop
                case 17:
                    if ( audioService != null && playlist != null &&
                         playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewind to the start
                case 18:
                    if ( audioService != null && playlist != null )
                    {
                        boolean changed = false;
                        // Rewind seeks the player only while this playlist plays. Otherwise only
                        // cacheService.setProgress2 is called with 0 for the track's URL. The list
                        // is redrawn when either happened.
                        if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);
                            if ( cacheService != null )
                                cacheService.setProgress2(playlist.getUrl(id), 0);
                            changed = true;
                        }
                        else if ( cacheService != null )
                        {
                            cacheService.setProgress2(playlist.getUrl(id), 0);
                            changed = true;
                        }

                        if ( changed )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete cached file
                case 19:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if ( audioItem != null )
                        {
                            // Delete runs in the bound cache service, or through a DELETE intent
                            // when none is bound.
                            if ( cacheService != null )
                            {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else
                            {
                                Intent deleteIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                deleteIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls and the list, restores saved state, then either builds the playlist
     * directly or leaves it to the manager's load, whose receiver fills the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio532624_activity_title);

        // The controls layout is inflated into the stub. setInflatedId(NO_ID) lets the inflated
        // view keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if ( stub != null )
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View sub = stub.inflate();
            if ( sub == null )
                stub.setVisibility(View.GONE);
        }

        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null )
            playButton.setOnClickListener(this);

        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);

        // Each control routes to onClick; a missing view is simply skipped.
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if ( imageButton != null )
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if ( imageButton != null )
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( imageButton != null )
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if ( imageButton != null )
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes do not
        // force a relayout of the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( themeResId == -1 )
        {
            themeResId = AppInfo.getLabelResId(this);
        }

        // Restore saved state
        boolean handled = false;
        // Restores track info, refresh flags and any pending set-as request. A saved pending item
        // sets handled, which, like showingTrackInfo, makes the playlist load below use a maximum
        // age of 0.
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingTrackItem != null )
                handled = true;

            // May be null if not added
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestValue = savedInstanceState.getInt("PendingRequestValue", -1);
        }

        Intent intent = getIntent();
        if ( intent != null && savedInstanceState == null )
        {
            // Only a fresh launch reads AutoPlayTrack; after recreation the extra is ignored, so
            // the track is not started again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If we are loading the playlist, the receivers will update things
        if ( ! Audio532624_PlaylistManager.isLoading(this) )
        {
            // A playlist that needs no expansion is built from the resource arrays right here.
            // Otherwise the refresh item is kept and the manager loads the saved JSON.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532624_track_types, R.array.Audio532624_track_files);
            if ( ! playlistExpandable )
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio532624/playlist_973729_495624_532624";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio532624_track_files, R.array.Audio532624_track_titles, R.array.Audio532624_track_descriptions, R.array.Audio532624_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
            else
            {
                refreshNeeded = true;
                loadPlaylistService(showingTrackInfo || handled ? 0 : 86400000L);
            }
        }
        else
        {
            // A load is already running. After recreation the restored flags stand, and an
            // expansion in progress shows the refresh progress again.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio532624_track_types, R.array.Audio532624_track_files);
                refreshNeeded = playlistExpandable;
            }
            if ( Audio532624_PlaylistManager.isExpanding(this) )
            {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad_stub = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad_stub);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
        {
            rotation = display.getRotation();
        }

        // Colors start from the toolbar theme; onToolbarSwatchReady may apply others later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch ( id )
        {
            default:
                return super.onCreateDialog(id);

            case 3: // getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Only a running fetch is cancelled. The dialog is then removed rather than kept,
                // so the next showDialog(3) builds it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            case 2: // track info
            {
                LayoutInflater li = LayoutInflater.from(this);
                // trackInfoView is replaced on each creation, and onPrepareDialog fills whichever
                // view is current.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                            setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }).
                                    setOnCancelListener(new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface)
                                        {
                                            showingTrackInfo = false;
                                        }
                                    }).
                                    create();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if ( shareVisible )
        {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null )
            {
                item.setShowAsAction(2);
                if ( item != null )
                {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for an expandable playlist. Progress owed from before the
        // menu existed is shown now.
        if ( refreshNeeded )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( refreshInProgress )
            {
                showRefreshProgress();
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

        LinearLayout ad_stub = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad_stub);
    }

    /**
     * Cancels the metadata fetch and stops the blinker. audioService is set to null, so methods
     * that check it do nothing afterwards.
     */
    @Override
    protected void onDestroy()
    {
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        if ( blinker != null )
        {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled = false;
        switch ( menuitem.getItemId() )
        {
            case R.id.goto_current_track:
                // Scrolls to the playing row only while this playlist plays and the player is not
                // stopped.
                if ( isPlayingCurrentPlaylist() && ! audioService.isStopped() )
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save the list position, then expand the playlist
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                // Share prefers the service's now-playing text followed by its URL. Without a
                // ready service it describes the playlist's current item, and empty text falls
                // back to the app name.
                String text = "";

                if ( audioService != null && audioService.isReady() )
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)) )
                        text = getString(R.string.listening_to, trackTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.hasUrl() )
                    {
                        if ( text.length() > 0 )
                            text = (new StringBuilder()).append(text).append(" ").toString();
                        text = (new StringBuilder()).append(text).append(audioItem.url).toString();
                    }
                } else
                if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                String shareText = text;
                if ( text.length() == 0 )
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            {
                // Set repeat mode
                if ( playlist == null )
                    break;

                Playlist.RepeatMode repeatMode = null;
                switch ( menuitem.getItemId() )
                {
                    case R.id.repeat_mode_off:
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;

                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;

                    case R.id.repeat_mode_all:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                }

                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items leave handled false, so after the mode is applied the item
                // also goes to the superclass, and its answer is returned.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.stop:
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Unhandled items go to the superclass; the result is false only when it also declines.
        if ( ! handled )
        {
            if ( ! super.onOptionsItemSelected(menuitem) )
                return false;
        }

        return true;
    }

    /**
     * The list position and playback state are stored on every pause, so that refreshList can
     * restore the position later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();

        retaining = false;
    }

    /**
     * Runs before every showing. For dialog 2 it fills each section from the trackInfo fields. For
     * dialog 3 it starts the fetch for pendingTrackItem and returns at once; the result arrives
     * through a callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if ( id == 2 )
        {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( titleView != null )
                {
                    if ( trackInfoTitle == null || trackInfoTitle.length() <= 0 )
                        titleView.setText(R.string.track_has_no_title);
                    else
                        titleView.setText(trackInfoTitle);
                }

                // Each section's heading, line and text are shown together or hidden together,
                // depending on whether its field is non-empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility(View.VISIBLE);
                    if ( artistLine != null )
                        artistLine.setVisibility(View.VISIBLE);
                    if ( artistView != null )
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility(View.GONE);
                    if ( artistLine != null )
                        artistLine.setVisibility(View.GONE);
                    if ( artistView != null )
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility(View.VISIBLE);
                    if ( albumLine != null )
                        albumLine.setVisibility(View.VISIBLE);
                    if ( albumView != null )
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility(View.GONE);
                    if ( albumLine != null )
                        albumLine.setVisibility(View.GONE);
                    if ( albumView != null )
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility(View.VISIBLE);
                    if ( yearLine != null )
                        yearLine.setVisibility(View.VISIBLE);
                    if ( yearView != null )
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility(View.GONE);
                    if ( yearLine != null )
                        yearLine.setVisibility(View.GONE);
                    if ( yearView != null )
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if ( shoutcastView != null )
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility(View.GONE);
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility(View.GONE);
                    if ( shoutcastView != null )
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility(View.VISIBLE);
                    if ( descriptionView != null )
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scroll != null )
                        {
                            // The scroll is posted so it runs after layout, once the text's height
                            // is known, because ScrollView limits scrollTo to the content's size.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility(View.GONE);
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility(View.GONE);
                    if ( descriptionView != null )
                        descriptionView.setVisibility(View.GONE);
                }
            }
            return;
        }

        if ( id == 3 )
        {
            final AudioItem audioItem = pendingTrackItem;
            if ( audioItem != null )
            {
                // For a live stream, a URL equal to lastBadHtml skips the query and shows only the
                // item's title and description.
                if ( audioItem.type.isLive() )
                {
                    if ( isNewHtml(audioItem.url) )
                    {
                        pendingTrackItem = audioItem;
                        // MetadataTask2 queries the stream URL, and the callback built for this
                        // item delivers the outcome.
                        MetadataTask2 streamTask = new MetadataTask2(new TrackInfoDialogCallback(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.url });
                        return;
                    }

                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }

                // Music track metadata
                pendingTrackItem = audioItem;
                // Other tracks have their tags read from the asset or from the file, with the
                // result delivered through a TrackInfoCallback.
                TrackInfoCallback taskCallback = new TrackInfoCallbackImpl(this, audioItem);

                if ( audioItem.isAsset() )
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(taskCallback);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = audioItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets of this playlist sit in its folder: folder "f" and URL "a.mp3"
                        // open "f/a.mp3". Without a playlist the URL is used alone.
                        if ( folder != null && ! "".equals(folder) )
                            url = (new StringBuilder()).append(folder).append("/").append(url).toString();

                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the item's own title and description below.
                        assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd(url) } );
                    }
                    catch (IOException ioexception)
                    {
                        // After a failed open the fetch state is cleared and the item's own info
                        // is posted; the IOException is only printed.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if ( uiHandler != null )
                        {
                            uiHandler.post(new TrackInfoLoadedRunnable(this, audioItem));
                        }
                    }
                    return;
                }

                FileMetadataTask fileTask = new FileMetadataTask(taskCallback);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{audioItem.url});
                return;
            }

            // Without a pending item, an error runnable is posted instead of a fetch.
            if ( uiHandler != null )
            {
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each time the menu opens, the submenu items that match the current shuffle and repeat modes
     * from preferences are checked. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the
     * off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null )
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if ( shuffleSubMenu != null )
            {
                int optionsId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = shuffleSubMenu.findItem(optionsId);
                if ( menuItem != null )
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null )
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if ( submenu != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int optionsId1 = R.id.repeat_mode_off;
                switch ( repeatMode )
                {
                    case ONE_TRACK:
                        optionsId1 = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        optionsId1 = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = submenu.findItem(optionsId1);
                if ( menuItem != null )
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the set-as types from setSoundWhenPermitted, and code 3 sets the
     * alarm sound with type 4. A grant re-runs setRingtoneFromItem with the stored position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch ( requestCode )
        {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneFromItem(pendingRequestValue, 1);
                }
                break;

            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneFromItem(pendingRequestValue, 2);
                }
                break;

            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneFromItem(pendingRequestValue, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the result, so a denial drops it.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * For an expandable playlist, a manager status of EXPANDED leads to a new expansion, and SAVED
     * reloads the saved JSON. Any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Audio532624_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }

            if ( status == PlaylistStatus.SAVED )
            {
                // Re-load the saved version of the playlist
                loadPlaylistService(86400000L);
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
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate; for example, lastBadHtml is stored under
     * LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if ( pendingTrackItem != null )
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is shown. Otherwise no
        // offset is saved, and it restores as 0.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if ( view != null )
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

        // Save the pending set-as request.
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRequestValue", pendingRequestValue);
    }

    /**
     * Binds AudioService with a START intent unless a bind is already requested, binds the cache,
     * registers the receivers, and shows the last known state before the service connects.
     * onServiceConnected refreshes the UI again when the connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Start and bind to audio service
        if ( ! serviceBound && ! serviceStarted )
        {
            // Marked before binding, so a second onStart before the connection does not bind
            // again; playTrackAt sets the same flag for its own bind.
            serviceStarted = true;
            Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The result of bindService is kept, so a failed bind is retried on the next start.
        if ( ! cacheBound )
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Listen to the audio service
        if ( audioReceiver == null )
        {
            // Each receiver is registered only while its field is null, and onStop clears the
            // field, so every start after a stop registers it again exactly once.
            IntentFilter intentfilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }

        // Listen to the ringtone service
        if ( ringtoneReceiver == null )
        {
            IntentFilter intentfilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
        }

        // Listen to the playlist manager
        if ( playlistReceiver == null )
        {
            IntentFilter intentfilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532624.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                broadcastManager.registerReceiver(playlistReceiver, intentfilter);
        }

        // Init GUI with current data
        refreshPlayerUi();
    }

    /**
     * Tears down in a fixed order: the playlist is saved unless the manager is already saving, the
     * sync task is cancelled, both services are unbound, the receivers are unregistered, cached
     * views are dropped, and the progress is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable )
        {
            // Save the current playlist state
            if ( ! Audio532624_PlaylistManager.isSaving(this) )
                savePlaylist();
        }

        if ( cacheTask != null )
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if ( cacheBound )
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // serviceStarted also covers a bind still waiting for its connection, which needs
        // unbindService as well.
        if ( serviceBound || serviceStarted )
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A color of -1 means no swatch color, and the controls then keep their background. The text
     * color goes to applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int appBarTextColor)
    {
        if ( color != -1 )
        {
            toolbarColor = color;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if ( controlsLayout != null )
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(appBarTextColor);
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
}
