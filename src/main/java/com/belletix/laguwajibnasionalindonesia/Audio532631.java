/*
 * Shows a playlist of audio tracks with player controls, and keeps the list rows, controls and
 * cache states in step with a bound playback service and a bound download-cache service. The
 * playlist comes either straight from resource arrays or from a separate playlist manager service,
 * which loads, expands and saves it and reports back through local broadcasts;
 * PlaylistManagerReceiver then swaps in the new playlist, hands it to the playback service and
 * refreshes the list. onStart binds both services and registers the receivers, and onStop undoes
 * all of it and cancels the background cache sync pass. Context-menu entries carry the row
 * position as the item id and the action as the group id, which onContextItemSelected decodes.
 * Shuffle and repeat modes live in shared preferences and are read back whenever indicators, menus
 * or rebuilt playlists need them.
 */
package com.belletix.laguwajibnasionalindonesia;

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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, so refreshList builds the adapter with `this` for
 * three arguments. Its fields are shared between UI callbacks, service connection callbacks and
 * CacheSyncTask, whose doInBackground reads playlist, audioService and audioCacheService on a
 * worker thread.
 */
public class Audio532631 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the playback service is doing, then redraws the list if anything was touched.
     * startCacheSync cancels any earlier pass before starting a new one, and onStop cancels the
     * running pass, so at most one pass started by this activity is live at a time.
     */
    final class CacheSyncTask
            extends AsyncTask {

        /**
         * Returns true when at least one cache record was changed or confirmed. Both loops run the
         * same file checks on pinned and DOWNLOADED records; the first loop, used while the
         * playback service is bound, also may start queued downloads, turns stale PLAYING or
         * STREAMING records to STOPPED, and writes the live state of the playing item. With no
         * cache service or no playlist the pass returns false and nothing is redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {

            boolean updated = false;
            // The field is copied once so a playlist swapped in by a broadcast during the pass
            // does not change which list is being walked halfway through.
            Playlist pl = playlist;
            if (pl != null && audioCacheService != null) {

                // The setting is read once per pass, so every item in one pass is judged against
                // the same cache value even if it changes midway.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();

                if (audioService != null) {

                    // Only when the service plays this same playlist can one of its items be the
                    // playing item; otherwise playingItem is the item from AudioItem.empty(),
                    // against which every row is compared at the isSameAs check below.
                    boolean isPlayingPlaylist = pl.isSameAs(audioService.getPlaylist());

                    AudioItem playingItem = (isPlayingPlaylist)
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = pl.size();
                    // The size is read once and the loop also checks isCancelled on each turn, so
                    // a cancel from startCacheSync or onStop ends the pass early and leaves the
                    // remaining items for the next pass.
                    for (int i = 0; i < count
                            && !isCancelled(); ++i) {

                        AudioItem item = pl.getItem(i);
                        // Null entries from getItem are skipped without touching the cache.
                        if (item != null) {

                            String url = item.url;

                            boolean isPlayingItem = item.isSameAs(playingItem);

                            // Only URLs the cache service reports as ready have their record read
                            // and checked; for other URLs the pass goes straight to the
                            // playing-state update further down.
                            if (audioCacheService.isReady(url)) {

                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                // a pinned item is kept only while its cached file is usable

                                if (cacheItem.pinned) {

                                    // A pinned item is marked not downloaded only when its file is
                                    // missing, on any network.
                                    if (!isCachedFileAvailable(cacheItem.fileName)) {
                                        // Clearing the downloaded flag lets the item be fetched
                                        // again while it stays pinned.
                                        audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A DOWNLOADED item is confirmed while its file is present, on
                                    // any network; otherwise it is reset to NONE. updated is set
                                    // either way, so meeting any DOWNLOADED item always triggers a
                                    // list refresh.
                                    if (isCachedFileAvailable(cacheItem.fileName)) {

                                        audioCacheService.setDownloaded(url, true);

                                    } else {

                                        // downloaded file is gone, so allow it to be downloaded again

                                        audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);

                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only while the cache is enabled, and never for items
                                // that are not cacheable or come from a live source.
                                if (cacheEnabled && (state == CacheItem.CacheState.QUEUED)) {

                                    // Even a QUEUED record is left queued when the item is not
                                    // cacheable or is a live source, so it never starts
                                    // downloading from this pass.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        audioCacheService.downloadFile(item.url);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isPlayingItem)) {

                                    // A record left PLAYING or STREAMING is turned to STOPPED once
                                    // the service is on another playlist or another item. For
                                    // example, if track 2 was streaming and the user started track
                                    // 3, the next pass finds track 2 still STREAMING, sees it is
                                    // not the playing item, and marks it STOPPED.
                                    audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;

                                }

                            }

                            // The playing item's record is written last, so it shows the service's
                            // live state even if the file checks above changed it. When the
                            // service is neither playing nor paused, for example while preparing,
                            // the record is left as it is and updated is not set by this step.
                            if (isPlayingPlaylist && isPlayingItem) {

                                if (audioService.isPlaying()) {

                                    audioCacheService.setStatus(url,
                                                audioService.isStreaming()
                                            ?   CacheItem.CacheState.STREAMING
                                            :   CacheItem.CacheState.PLAYING);

                                    updated = true;

                                } else if (audioService.isPaused()) {

                                    audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);

                                    updated = true;

                                }
                            }

                        }

                    }

                } else {

                    // Without a bound playback service only the file checks run: no queued
                    // download is started and no playback state is written.
                    int count = pl.size();
                    for (int i = 0; i < count
                            && !isCancelled(); ++i) {

                        AudioItem item = pl.getItem(i);
                        if (item != null) {

                            String url = item.url;

                            if (audioCacheService.isReady(url)) {

                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                if (cacheItem.pinned) {

                                    if (!isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(url, true);
                                    } else {
                                        audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }

            } else if (playlist != null) {

                AudioCacheService service = audioCacheService;

            }

            // Boxed so onPostExecute can unbox it; a pass that changed nothing returns false and
            // leaves the list alone.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Cancelled passes and passes that changed nothing skip the redraw; recyclerView can
            // still be null if the pass finished before onCreate found the view.
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set as soon as bindService is called, before onServiceConnected arrives. Together with
     * serviceBound it stops onStart from binding twice and lets onStop unbind a request that has
     * not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * The three receivers below are created and registered in onStart and set back to null in
     * onStop, so a non-null value means "currently registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. It
     * decides whether onRestart reloads or re-expands and whether onStop saves the playlist, and
     * it is kept across restarts in instance state.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 until onCreate looks up the app's label resource; used to name the app in share text when
     * no track can be described.
     */
    int appLabelId = -1;

    /**
     * Negative positions mark rows that are not clickable and are ignored; any other position is
     * handed to playTrack, which starts that track in the service.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {      // not clickable
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Builds the per-row menu. Every entry carries the row position as its item id and the action
     * as its group id (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download and
     * play, 12 download, 13 cancel, 19 delete), and onContextItemSelected reads both back. An
     * invalid position adds no header and no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu,
            int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);

                contextMenu.add(
                                        6,        // group id
                                        position,       // index
                                        0,        // order
                                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry needs both the flag and a device whose phone type is not NONE (see
            // canSetRingtone); notification and alarm entries need only their flags.
            if (ringtoneEnabled && canSetRingtone()) {
                contextMenu.add(
                                    1,       // group id
                                    position,       // index
                                    0,      // order
                                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(
                                    2,       // group id
                                    position,       // index
                                    0,      // order
                                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(
                                    3,       // group id
                                    position,       // index
                                    0,      // order
                                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(
                                    4,       // group id
                                    position,       // index
                                    0,      // order
                                    R.string.audio_context_menu_share);
            }

            // Remote files can be downloaded into the cache (11, 12), and a download can be
            // cancelled (13) or deleted (19).
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() && audioCacheService != null) {
                // The three branches are exclusive: a queued or downloading item offers only
                // cancel, a cached item only delete, and anything else both download choices. The
                // cache record is fetched by URL, so rows sharing a URL show the same choice.
                CacheItem.CacheState cacheState = audioCacheService.getCacheItem(audioItem.url).state;
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService.isCached(audioItem.url)) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Gates the alarm-sound menu entry here and its handler in onContextItemSelected;
     * notificationEnabled, ringtoneEnabled and shareEnabled play the same role for their entries.
     */
    private boolean alarmEnabled = true;

    /**
     * When true, track 0 is played once both the playlist and the service are ready. onCreate sets
     * it false, and refreshList and onServiceConnected each clear it after acting on it.
     */
    private boolean autoPlayFirst;

    /**
     * The last text put in the title view. It is compared with the no_track string to decide
     * whether the service's now-playing text may replace it, and it is saved and restored with the
     * instance state, so setTrackTitle updates it even when no view is found.
     */
    private String statusText;

    /**
     * True for a non-null URL that is not the one held in lastBadHtml; while lastBadHtml is null
     * every non-null URL passes. onPrepareDialog uses it to decide between fetching a live
     * stream's metadata and showing empty info straight away.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity by
     * isSameAs. Most controls act on the service only in that case, and AudioServiceReceiver drops
     * every broadcast otherwise.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean sFirstRun = true;
    private AudioService audioService;
    private boolean notificationEnabled = true;
    private boolean retainingConfig;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private boolean blinkOn = false;
    /**
     * Created while the activity is being built, so it posts to the UI thread; showTrackInfo and
     * the track-info error path use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * With pendingPosition, the set-as request waiting on a permission: type 1 ringtone, 2
     * notification, 3 alarm, and the row position, or -1 each when none. They survive the
     * rationale dialog, the write-settings screen and restarts through instance state, and each
     * path that completes or drops the request resets both to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * refreshList or onServiceConnected first sees both playlist and service plays it once and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView  recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean serviceBound = false;
    /**
     * Remembers that refresh progress should show once the refresh menu item exists;
     * onCreateOptionsMenu replays it, and it is saved across restarts.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the refresh menu item is kept at all; it follows playlistExpandable, so fixed
     * playlists built from resources get no refresh action.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;

    private CacheConnectionState cacheConnectionState;

    /**
     * A URL for which live-stream metadata is not fetched (see differsFromLastBad); saved and
     * restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private int toolbarColor;
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Tint for active controls; applyTheme recomputes it and inactiveColor, the tint for
     * indicators in their off state.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private boolean ringtoneEnabled = true;

    /**
     * One checker shared by every instance; isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * The item whose info dialog is being prepared. It is set before showDialog(3), cleared when
     * the info is shown, cancelled or fails, and saved across restarts so onCreate can tell that a
     * fetch was underway.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask pendingTask;
    /**
     * True while the info dialog is up; the dialog's OK and cancel handlers clear it, and onCreate
     * restores it after a restart.
     */
    boolean showingTrackInfo;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the share text for a track. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)"; a stream then adds a space and its URL. Without a title the
     * URL alone is used, and with neither the result is an empty string.
     */
    private String describeTrack(AudioItem item) {
        String str = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null)
                        && (artist.length() > 0);
                boolean haveAlbum = (album != null)
                        && (album.length() > 0);
                boolean haveYear = (year != null)
                        && (year.length() > 0);

                // The parenthesis is added only when at least one detail exists, and details are
                // joined by ", " in artist, album, year order: no artist, album "B" and no year
                // give "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";

                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The URL follows the title even when no details were found, so title "Song" with
                // URL "u" gives "Song u".
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }

                str = title;
            } else {
                String subtitle = item.url;
                if ((subtitle != null)  &&  (subtitle.length() > 0)) {
                    str = item.url;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string, so callers get either the full
        // sentence or an empty string they can test to fall back on the app name.
        return str.length() > 0 ? getString(R.string.listening_to, str) : "";
    }

    /**
     * Records the request in pendingType and pendingPosition, then either asks for storage write
     * permission and returns, or, with permission already held, passes the request to setSound and
     * clears it. The sound type also serves as the permission request code, so
     * onRequestPermissionsResult can tell which sound was asked for.
     */
    private void setSoundWithPermission(int ringtoneType, int position) {

        pendingType = ringtoneType;
        pendingPosition = position;

        boolean permitted = (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);

        if (!permitted) {

            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {

                String message = getString(R.string.file_save_permission_request);

                // The platform asked for a rationale first, so the system request is made only
                // after the user confirms here; the same listener receives both buttons.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingType is reused as the request code, matching the case
                                // labels 1, 2 and 3 in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio532631.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }

                            default: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }

                });


            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

            // The request stays pending; onRequestPermissionsResult finishes it and clears the
            // pending fields.
            return;
        }

        // request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound
        switch (ringtoneType) {
            case 1:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. Callers pass 86400000, which is 24 × 60 × 60 × 1000, one
     * day, or 0.
     */
    private void requestLoad(long maxAgeMillis) {

        Intent loadIntent = new Intent(
                "com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.action.LOAD",
                null,
                this,
                Audio532631_PlaylistManager.class);

        loadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532631_playlist.json");

        loadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Fills the fields that onPrepareDialog reads for the info dialog. With stream info the title
     * gains the stream's song title after a blank line and the body lists on-air status, current
     * and unique listeners, peak, maximum and bitrate one per line; otherwise the title is the
     * item's own and the body is empty, which hides that section. Artist, album and year are
     * cleared on both paths.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String body;
        // The second test compares by reference with the object TrackInfo2.empty() returns, so
        // only that exact object counts as "no info".
        if ((info != null)  &&  (info != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;

            String onAirStatus = getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            body = onAirStatus
                    + newline
                    + currentListeners
                    + newline
                    + peakListeners
                    + newline
                    + maxListeners
                    + newline
                    + bitrate;
        } else {
            trackInfoTitle = item.title;
            body = "";
        }

        trackInfoShoutcast = body;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Drops the pending fetch, then replaces the progress dialog (3) with the info dialog (2). The
     * dialog work is posted through handler so it runs on the UI thread whichever thread calls
     * this method.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        pendingTask = null;
        pendingTrack = null;

        final Handler handler2 = handler;
        if (handler2 != null) {

            handler2.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    fillTrackInfo(item, info);

                    // A newly shown info dialog starts at the top; onSaveInstanceState records any
                    // scrolling done afterwards.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.url);
                }
            });

        }
    }

    /**
     * SHUFFLE tints the indicator with activeColor and keeps whatever drawable it has; SEQUENTIAL
     * and any other value reset the shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, updates the indicator,
     * saves the mode under PLAYLIST_MODE in getPrefs and shows the message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        // The service's copy is shuffled on its own only when it holds different tracks from this
        // playlist; when the tracks match it is not shuffled a second time.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null)
                        || (!svcPlaylist.hasSameTracks(playlist))) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Saved by enum name, which getShuffleMode turns back with valueOf on later calls
                // and after restarts.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and any unknown value show the plain repeat icon tinted inactive; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service through its setter and on this playlist directly, then updates
     * the indicator and saves the mode under REPEAT_MODE for getRepeatMode to read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons, so callers switch on `which`; cancelListener covers the
     * back key or a touch outside, where no button is reported.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);

        builder.setMessage(message)

                    .setPositiveButton(android.R.string.ok,
                        confirmListener)

                    .setNegativeButton(android.R.string.cancel,
                        confirmListener)

                    .setOnCancelListener(cancelListener)

                    .create()

                    .show();

    }

    /**
     * The pause button shows only when startPlaying is true and the service plays this playlist;
     * in every other case the play button shows. Both views are looked up on first use and cached
     * in their fields.
     */
    private void updatePlayButtons(boolean startPlaying) {

        boolean onPlaylist = startPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (onPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (onPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isVerbose() {
        return true;
    }

    /**
     * True only when the cache service is bound and the name maps to a file that exists. A null or
     * empty name, or an unbound service, counts as missing, which makes CacheSyncTask reset or
     * unmark such records.
     */
    private boolean isCachedFileAvailable(String path) {
        return (audioCacheService != null)
                && (path != null)
                && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Used when the app may not modify system settings. It records the request, then on OK opens
     * the system write-settings screen for this package; the result comes back to onActivityResult
     * with code 50, which retries the pending request. Cancel or dismissal clears the pending
     * fields.
     */
    private void requestWriteSettings(int ringtoneType, final int position) {

        pendingType = ringtoneType;
        pendingPosition = position;

        showConfirmDialog(
                    getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent permissionIntent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent
                                    .setData(Uri.parse(
                                            "package:com.belletix.laguwajibnasionalindonesia"));
                            // result arrives in onActivityResult with request code 50
                            startActivityForResult(permissionIntent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }

            });
    }

    /**
     * Hands a newly loaded playlist to the service. Callers have already assigned it to playlist,
     * so the first test asks whether the service's list differs from the new one. If it differs
     * and is not the same list by isSameAs, the service is left untouched; if it is the same list,
     * the new one takes over the service's current track. A service with no playlist just receives
     * the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // keep the service's current track selected in the new playlist
                    int svcIndex = svcPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing; otherwise that item is looked up in the new list, first
                    // as an object and then by URL. For example, a track that moved from index 4
                    // to 2 in the reloaded list is found at 2.
                    if (svcIndex == -1
                            || !AudioItem.areSame(svcPlaylist.getItem(svcIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            svcIndex = newPlaylist.indexOf(item);
                            if (svcIndex == -1) {
                                svcIndex = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            svcIndex = -1;
                        }
                    }

                    // A failed lookup (-1) leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }
                // The service's playback state is copied in so rows and savePosition show the real
                // state once the new list replaces the old one.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused so quick messages replace each other instead of queuing; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this,
                               "",
                               Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isDebug() {
        return false;
    }

    /**
     * Sets the tint colors and applies them to the player controls. When color is -1 and no
     * toolbar theme exists, activeColor keeps its previous value.
     */
    private void applyTheme(int color) {

        // -1 means no swatch color: use the toolbar theme's color if there is one
        if (color == -1) {

            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                color = ThemeUtils.getPrimaryColor(
                            ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                activeColor = color;
            }

        } else {

            activeColor = color;

        }

        // inactiveColor starts equal to activeColor and becomes the toolbar theme's inactive shade
        // of it when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeAttr),
                    activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators first get inactiveColor and are then re-tinted by
        // updateModeIndicators according to the saved modes.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        updateModeIndicators();

    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item at the position and a
     * non-live item, showing a toast for the first failure. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type; a ringtone request on a device that
     * reports no phone type is refused with the wifi message.
     */
    private void setSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                                    ? playlist.getItem(position)
                                    : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(
                                    this,
                                    getString(R.string.unable_to_set_live_stream,
                                            getSoundName(soundType)),
                                    Toast.LENGTH_LONG)
                                    .show();

                    } else if (canSetRingtone()  ||  (soundType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM",
                                        item);

                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);

                        intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE",
                                        soundType);

                        startService(intent);

                    } else {
                        Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage,
                                getSoundName(soundType)),
                        Toast.LENGTH_LONG)
                        .show();
        }
    }

    private void setTotalTime(String timeString) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private static boolean isTracing() {
        return true;
    }

    /**
     * Marks the index as current, then, when both the adapter's item and the service exist, hands
     * this playlist to the service and sends its play action with the index. While serviceBound is
     * false it also binds with the same intent and returns, leaving the view update to
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so an index the adapter does not hold yields null and
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? (AudioItem) adapter.getItem(trackIndex)
                : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX",
                            trackIndex);

            startService(intent);

            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;

            if (!serviceBound) {
                // start and bind

                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerViews();
        }
    }

    private void setCurrentTime(String timeString) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Passed to setAutoStart, so this activity tells the service not to auto-start.
     */
    private static boolean autoStartEnabled() {
        return false;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types used by setSound to their display names; any other type
     * throws IllegalArgumentException. Every call here passes one of those three.
     */
    private String getSoundName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when no title view is found, so it is still saved with the
     * instance state and reapplied after a restart.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Builds a Playlist with the fixed key and the saved shuffle and repeat modes, publishes it
     * through setCurrentPlaylist, then asks the manager to expand it from the four resource arrays
     * and save the result to the playlist file. The outcome arrives as PLAYLIST_EXPANDED or ERROR,
     * both of which hide the refresh progress shown here.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent(
                    "com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.action.EXPAND",
                    null,
                    getApplicationContext(),
                    Audio532631_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio532631/playlist_973729_495624_532631";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.activityClassName = getClass().getName();

        Audio532631_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio532631_track_files);

        expandIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio532631_track_titles);

        expandIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio532631_track_descriptions);

        expandIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio532631_track_types);

        expandIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532631_playlist.json");

        expandIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        // set refresh indicator on action bar

        showRefreshProgress();

    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync() {
        if (audioCacheService == null || playlist == null) {
            return;
        }
        // An older pass is cancelled with interruption, so its onPostExecute does not run and only
        // the newest pass can redraw the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Starts a cache sync, attaches or updates the adapter, scrolls to the saved row, then runs at
     * most one auto-play: the launching intent's track, or track 0 when autoPlayFirst is set.
     * Either plays only when the service is stopped, or paused on another playlist.
     */
    private void refreshList() {

        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }
        startCacheSync();

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio532631));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from getPrefs; listIndex lives here
        // and is written by savePosition.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex =
                    prefs.getInt("listIndex", 0);
            if (layoutManager != null) {

                // show the list starting with the saved item number

                layoutManager.scrollToPosition(savedIndex);

            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {

                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }

                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisList)) {

                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }

    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.belletix.laguwajibnasionalindonesia.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved name wins, with OFF when none was saved; since valueOf never returns null, the
     * fallback to the playlist's or service's mode runs only if getPrefs returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                        prefs.getString(
                                "REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            result = (playlist != null)
                        ?   playlist.repeatMode
                        :   (audioService != null)
                            ?   audioService.getRepeatMode()
                            :   Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default saved value.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                        prefs.getString(
                                "PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            result = (playlist != null)
                        ?   playlist.shuffleMode
                        :   (audioService != null)
                            ?   audioService.getShuffleMode()
                            :   Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Saves the first fully visible row, 0 when none is, plus the playback state and current index
     * when a playlist exists; refreshList restores only listIndex. Runs from onPause and before a
     * refresh.
     */
    private void savePosition() {

        if (layoutManager != null) {

            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Before API 23 the permission is granted at install time, so only newer platforms are asked.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing service counts as able.
     */
    private boolean canSetRingtone() {
        TelephonyManager systemService =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = (systemService == null)
                || (systemService.getPhoneType()
                        != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Expands the refresh item's action view to show progress.
     */
    private void showRefreshProgress() {

        boolean warning = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            warning = true;
        }
        // without a menu item yet, remember to show progress once it exists
        showRefreshProgress = warning;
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
     * Collapses the progress view and clears the remembered request so onCreateOptionsMenu does
     * not replay it.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * When the service plays this playlist, the seek bar is enabled, and if the player is ready
     * its maximum, position, times and title come from the service, with progressUpdater scheduled
     * while playing. Otherwise everything resets to the no_track state, the time starts blinking
     * and the list is redrawn.
     */
    private void updatePlayerViews() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null  &&  isPlayingPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isReady()) {

                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when nothing meaningful is shown
                    // yet: no cached view, no text, or the no_track placeholder.
                    if ((titleView == null)
                        || (statusText == null)
                        || statusText.equals(
                                getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    String posStr;
                    // -1 from the service means no known value and shows 0:00; the same rule
                    // applies to the duration below.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        posStr = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        posStr = "0:00";
                    }
                    setCurrentTime(posStr);

                    int total = audioService.getDuration();
                    if (total != -1) {
                        posStr = TimeFormatter.format(total);
                    } else {
                        posStr = "0:00";
                    }
                    setTotalTime(posStr);

                    if (audioService.isPlaying()) {

                        // Only one tick is posted here; progressUpdater reposts itself each second
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);

                    }
                } else {

                    seekBar.setProgress(0);
                }

                // Each call sets a new listener that replaces the old one. A user drag seeks the
                // service only while it still plays this playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {

                        if (fromUser && audioService != null) {

                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                startBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes playlist through the manager's static setCurrentPlaylist, then asks the manager to
     * write it to the playlist file; the PLAYLIST_SAVED broadcast that follows has no effect here.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent(
                "com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.action.SAVE",
                null,
                this,
                Audio532631_PlaylistManager.class);

        saveIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
                "Audio532631_playlist.json");

        Audio532631_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Needs the time view to have been found; the view is made visible at once so blinking starts
     * from the shown state.
     */
    private void startBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.start();

            // make playtime visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * On connect the service is taken from the binder's reference and the views are refreshed. The
     * playlists are then reconciled: a non-empty service playlist that is the same list replaces
     * this activity's copy, an empty or missing one is replaced by this playlist, and a different
     * non-empty one is left alone. Any pending auto-play runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {

            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerViews();
            isDebug();

            if (audioService != null
                    && isPlayingPlaylist()
                    && (audioService.getState() ==
                                AudioService.PlaybackState.Paused)) {
                stopBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                // If the service already plays this playlist, use its copy,
                //  otherwise hand this playlist to the service.

                Playlist svcPlaylist = audioService.getPlaylist();

                if ((svcPlaylist != null)  &&  (svcPlaylist.size() != 0)) {

                    if (playlist.isSameAs(svcPlaylist)) {

                        // From here the activity and the service share one Playlist object, so
                        // index and mode changes made on either side are seen by both.
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(autoStartEnabled());
                        autoStartEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter)
                             recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }

                } else {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(autoStartEnabled());

                }

                autoStartEnabled();

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // restore shuffle and repeat state
            updateModeIndicators();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at its state files and a sync pass starts; without
     * a playlist yet the pass is skipped until refreshList calls startCacheSync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound  = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.preloadFile("Audio532631_cache.dat");
            startCacheSync();

            autoStartEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            cacheBound = false;

            cacheConnectionState = null;

            autoStartEnabled();
        }
    };

    // toggles the current time view while the timer runs
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkOn, so the time view alternates between visible and invisible;
            // stopBlink ends the cycle in whichever state it reached.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkOn
                                ? View.VISIBLE
                                : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position once per tick and reposts itself only while the service is
     * playing, so a pause or stop ends the loop. A null seekBar, as after onStop, also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                isDebug();
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Contents of the info dialog: filled by fillTrackInfo, saved and restored with the instance
     * state and read by onPrepareDialog. trackInfoScrollY is the description's scroll offset,
     * reapplied after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532631_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] result = res.getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the toolbar menu and returns whether the item was consumed; unhandled items and the
     * shuffle items also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

            case R.id.share: {
                String message = "";

                // While the service is ready the text is built from its now-playing text and
                // current URL; otherwise from the playlist's current item through describeTrack;
                // with neither, the app name is used.
                if (audioService != null && audioService.isReady()) {
                    // currently playing
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.url;
                        }
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    // not playing, no track, no other track to share
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        message);
                startActivity(shareIntent);
                break;
            }

            case R.id.goto_current_track: {

                // isPlayingPlaylist has already checked audioService for null, so the second test
                // is safe from a null service.
                if (isPlayingPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.stop: {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }


                break;
            }

            // Repeat items need a playlist; without one result stays false and the superclass gets
            // a chance to handle them.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            // shuffle selections are also passed on to the superclass
            case R.id.shuffle_mode_off: {
                // result is false on purpose, so the shuffle choice is also handed to the
                // superclass after being applied here.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            default: {
                result = false;
                break;
            }
        }

        if (!result) {

            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * The share item is forced to show as an action with an icon, or removed; the refresh item is
     * kept only when needRefreshAction is set, and any progress requested before the menu existed
     * is replayed. The final call uses a superclass overload that takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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
            if (showRefreshProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes; any shuffle mode other than
     * SEQUENTIAL checks "on", and any unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode checked = getShuffleMode();
                int id = (checked == Playlist.ShuffleMode.SEQUENTIAL)
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode checked = getRepeatMode();
                switch (checked) {
                    default:
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the row position and the group id the action, as set up in
     * onCreateItemContextMenu; handled groups return true, and unknown groups or an item id of -1
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if (position != -1) {

            switch (item.getGroupId()) {

                case 1: {           // ringtone

                    if (ringtoneEnabled) {
                        // Setting any sound first needs the right to write system settings and
                        // then storage permission; each missing step is asked for and the request
                        // waits in pendingType and pendingPosition.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }

                case 2: {           // notification sound

                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }

                case 3: {           // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }

                case 4: {           // share
                    Intent intent = null;

                    if (shareEnabled) {

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String message = describeTrack(item2);
                                // describeTrack returns an empty string when the item has neither
                                // title nor URL, so the app name is shared instead.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // track info
                case 6: {

                    if (playlist != null) {

                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLive();

                            // onPrepareDialog for dialog 3 reads pendingTrack and starts the
                            // matching metadata fetch, so it must be set before showDialog.
                            pendingTrack = item2;

                            showDialog(3);
                        }
                    }
                    break;
                }

                // download, then play
                case 11: {

                    if (playlist != null) {

                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLive()) {

                            // Builds a PendingIntent that plays this row in the service with the
                            // playlist id, the manager's action prefix, the title and a second
                            // PendingIntent that reloads the saved playlist, then gives it to the
                            // cache service to fire after the download. Separate request codes
                            // from IdGenerator keep each PendingIntent from matching an earlier
                            // one and reusing its extras.
                            int requestCode = IdGenerator.next();

                            Playlist itemPlaylist = playlist;

                            String title = item2.title;

                            Intent playItemIntent = new Intent(
                                    "com.belletix.laguwajibnasionalindonesia.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playItemIntent.putExtra(
                                    "com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX",
                                    position);

                            playItemIntent.putExtra(
                                    "com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE",
                                    0);

                            if (itemPlaylist != null) {
                                playItemIntent.putExtra(
                                    "com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                            }

                            playItemIntent.putExtra(
                                    "com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio532631_PlaylistManager.getActionPrefix());

                            if (title != null  &&  !title.isEmpty()) {
                                playItemIntent.putExtra(
                                        "com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
                            }

                            Intent loadIntent =
                                    Audio532631_PlaylistManager.createLoadIntent(
                                            this,
                                            "Audio532631_playlist.json");

                            playItemIntent.putExtra(
                                        "com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this,
                                                IdGenerator.next(),
                                                loadIntent,
                                                0));

                            PendingIntent playPending =
                                    PendingIntent.getService(
                                            this,
                                            requestCode,
                                            playItemIntent,
                                            0);

                            // A null PendingIntent stops the request with a toast, and the menu
                            // item is still reported as handled.
                            if (playPending == null) {

                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service takes the request directly; otherwise the same
                            // request goes by a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null) {

                                audioCacheService.download(item2.url,
                                        false, true, playPending);

                            } else {
                                Intent intent = new Intent(
                                        "com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.belletix.laguwajibnasionalindonesia.extra.FROM_URI",
                                        item2.url);

                                intent.putExtra(
                                        "com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY",
                                        true);

                                intent.putExtra(
                                        "com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT",
                                        playPending);

                                startService(intent);

                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                // download
                case 12: {

                    if (playlist != null) {

                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLive()) {
                            if (audioCacheService != null) {

                                audioCacheService.downloadFile(item2.url);

                            } else {

                                Intent intent = new Intent(
                                        "com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.belletix.laguwajibnasionalindonesia.extra.FROM_URI",
                                        item2.url);

                                intent.putExtra(
                                        "com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY",
                                        false);

                                startService(intent);

                            }
                        }
                    }

                    break;
                }

                // cancel a download in progress
                case 13: {

                    if (playlist != null  &&  audioCacheService != null) {

                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {

                            audioCacheService.cancelDownload(item2.url);
                        }
                    }

                    break;
                }

                // resume / play
                case 14:
                case 15: {

                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // pause
                case 16: {

                    // Pause, like stop below, acts only on the row that the service is currently
                    // playing from this playlist.
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                // stop
                case 17: {

                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                // reset
                case 18: {

                    // Resets the saved position to 0. For the row being played the service also
                    // seeks to the start; any other row only has its cache record's progress
                    // cleared, which needs the bound cache service. The list is redrawn only when
                    // something changed.
                    if ((audioService != null) && (playlist != null)) {

                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            }
                            changed = true;

                        } else if (audioCacheService != null) {

                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // delete
                case 19: {

                    if (playlist != null) {

                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {

                                audioCacheService.deleteCachedFile(item2.url);

                            } else {

                                Intent intent = new Intent(
                                        "com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.belletix.laguwajibnasionalindonesia.extra.FROM_URI",
                                        item2.url);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50: returning from the write-settings permission screen
        if (requestCode == 50) {
            // Coming back from the system screen, the right is checked again; when granted, the
            // pending request continues to the storage-permission step, otherwise it is dropped.
            if (canWriteSettings()) {

                if ((pendingType != -1) && (pendingPosition != -1)) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {

                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Inflates the controls into their stub, wires the buttons, restores saved state, then obtains
     * the playlist. If the manager is not loading, an expandable playlist is requested from the
     * saved file while a fixed one is built from the resource arrays and shown at once; if it is
     * loading, its broadcast delivers the playlist later. It ends by loading the banner and
     * applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio532631_activity_title);

        // inflate the player controls

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            vs.setInflatedId(-1);

            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list's size does not depend on its rows, so row changes do not force a relayout of
        // the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelResId(this);
        }

        // true when track info was shown or being fetched before a restart
        boolean trackInfoPending;

        if (savedInstanceState != null) {

            // A pending track restored at 2407 also counts as track info in progress even if the
            // dialog was not yet showing.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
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
            showRefreshProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingPosition = savedInstanceState.getInt("PendingPosition", -1);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so after a rotation autoPlayTrack stays -1
        // and the track is not replayed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Audio532631_PlaylistManager.isLoading(this)) {

            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio532631_track_types,
                    R.array.Audio532631_track_files);

            if (playlistExpandable) {

                // start loading it

                needRefreshAction = true;

                // Passes 0 when the info dialog was showing or being fetched; otherwise a saved
                // copy up to one day old.
                requestLoad(    ((!showingTrackInfo)  &&  !trackInfoPending)
                                    ?   86400000L
                                    :   0L);
            } else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio532631/playlist_973729_495624_532631";

                expander = expander.withResources(
                        this,
                        R.array.Audio532631_track_files,
                        R.array.Audio532631_track_titles,
                        R.array.Audio532631_track_descriptions,
                        R.array.Audio532631_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.activityClassName = getClass().getName();

                playlist = expander.build();

                refreshList();

            }

        } else {

            // The chained assignment gives needRefreshAction and playlistExpandable the same
            // value; after a restart both keep their saved values instead.
            if (savedInstanceState == null) {

                // loading is underway

                needRefreshAction =
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio532631_track_types,
                                R.array.Audio532631_track_files);
            }

            // An expansion already running keeps its spinner across the restart.
            if (Audio532631_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(
                                                    WINDOW_SERVICE))
                                                    .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme fall back on the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyTheme(-1);
    }

    /**
     * Reads the player type, binds both services unless already bound or requested, registers the
     * three local receivers, and refreshes the player views. onStop undoes each step, so the
     * receiver fields are null again by the next onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound  &&  !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.belletix.laguwajibnasionalindonesia.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is tried again on the
            // next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction(
                    "com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerViews();
    }

    /**
     * For expandable playlists only: an EXPANDED status re-expands the playlist and a SAVED status
     * reloads a copy up to one day old; any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status =
                    Audio532631_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                requestLoad(86400000L);

            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Saves dialog state, refresh flags, status text and the pending set-as request. The scroll
     * offset is written only while the info dialog is showing and its view exists; otherwise the
     * key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState2) {

        super.onSaveInstanceState(savedInstanceState2);

        if (pendingTrack != null) {
            savedInstanceState2.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState2.putString("LastBad7Html", lastBadHtml);
        savedInstanceState2.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState2.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState2.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState2.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState2.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState2.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState2.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState2.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState2.putBoolean("StartProgressWhenActionReady",
                showRefreshProgress);

        savedInstanceState2.putBoolean("NeedRefreshAction",
                needRefreshAction);

        savedInstanceState2.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        savedInstanceState2.putString("StatusText", statusText);

        // Save the pending set-as request.
        savedInstanceState2.putInt("PendingType", pendingType);
        savedInstanceState2.putInt("PendingPosition", pendingPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState2) {
        super.onRestoreInstanceState(savedInstanceState2);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingConfig = false;
    }

    /**
     * Reverses onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache pass, unbinds both services, unregisters the receivers, drops cached views that are
     * looked up again later, and collapses the refresh progress. The playback service is unbound
     * even if only requested, which keeps bind and unbind paired.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio532631_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceBound || bindRequested) {

            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleView = null;
        seekBar = null;
        hideRefreshProgress();

    }

    /**
     * Cancels any metadata fetch and stops blinking so no dialog or view update is attempted after
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Dialog 2 is the info dialog built around trackInfoView; dialog 3 is an indeterminate
     * progress dialog shown while metadata loads. Cancelling dialog 3 cancels the fetch and
     * removes the dialog, so a later showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
        case (2): {

            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    showingTrackInfo = false;

                                }
                            }).setOnCancelListener(

                            new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {

                                    showingTrackInfo = false;
                                }
                            })
                    .create();
            break;
        }

        case (3): {

            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog2) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;

                        pendingTrack = null;

                        removeDialog(3);

                    }
                }
            });

            result = dialog;
            break;
        }

        default: {

            result = super.onCreateDialog(id);
            break;
        }
        }

        return result;
    }

    View trackInfoView;

    /**
     * For dialog 2 the views are filled from the trackInfo fields; for dialog 3 a metadata fetch
     * is started for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (showingTrackInfo  &&  (trackInfoView != null)) {

                TextView textView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(    ((trackInfoTitle != null) &&
                                        (trackInfoTitle.length() > 0))
                                        ? trackInfoTitle
                                        : getString(
                                                R.string.track_has_no_title));
                }

                View heading =
                    trackInfoView.findViewById(
                                        R.id.artist_heading);

                View line =
                    trackInfoView.findViewById(R.id.artist_line);

                TextView textView2 =
                    (TextView) trackInfoView.findViewById(
                                        R.id.artist_text);

                // Each optional section, such as artist, album, year, listener statistics and
                // description, shows heading, divider and text only when its text is non-empty;
                // otherwise all three are hidden.
                if ((trackInfoArtist != null) &&
                                (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(
                                        R.id.album_heading);

                line = trackInfoView.findViewById(R.id.album_line);

                textView2 = (TextView) trackInfoView.findViewById(
                                        R.id.album_text);

                if ((trackInfoAlbum != null) &&
                                (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(
                                    R.id.year_heading);

                line = trackInfoView.findViewById(
                                R.id.year_line);

                textView2 = (TextView) trackInfoView.findViewById(
                                        R.id.year_text);

                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(
                                    R.id.shoutcast_heading);

                line = trackInfoView.findViewById(
                                R.id.shoutcast_line);

                textView2 = (TextView) trackInfoView.findViewById(
                                        R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) &&
                                (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(
                                            R.id.description_heading);

                line = trackInfoView.findViewById(
                                    R.id.description_line);

                textView2 = (TextView) trackInfoView.findViewById(
                                            R.id.description_text);

                if ((trackInfoDescription != null) &&
                                (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scroll = (ScrollView)
                                            trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling earlier could be clamped to the old content height.
                            scroll.post(new Runnable() {

                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

            }

        } else if (id == 3) {

            // Live streams use a URL metadata task unless the URL matches lastBadHtml, in which
            // case empty info is shown straight away. Asset tracks are read through an asset file
            // descriptor and other tracks by URL. Each fetch is stored in pendingTask so it can be
            // cancelled.
            AudioItem pendingTrack2 = pendingTrack;
            if (pendingTrack2 != null) {

                if (pendingTrack2.type.isLive()) {

                    if (differsFromLastBad(pendingTrack2.url)) {
                        pendingTrack = pendingTrack2;

                        Audio532631MetadataCallback callback =
                                new Audio532631MetadataCallback(this, pendingTrack2);
                        MetadataTask2 task =
                                new MetadataTask2(callback);
                        pendingTask = task;
                        task.execute(new String[]{pendingTrack2.url});
                        return;

                    }

                    showTrackInfo(pendingTrack2, TrackInfo2.empty());
                    return;

                }

                pendingTrack = pendingTrack2;

                Audio532631TrackInfoCallback callback =
                        new Audio532631TrackInfoCallback(this, pendingTrack2);

                if (pendingTrack2.isAsset()) {

                    AssetMetadataTask task = new AssetMetadataTask(
                            callback);
                    pendingTask = task;

                    try {
                        String url = pendingTrack2.url;
                        String folder = playlist != null ? playlist.folder : null;

                        // The asset path is the playlist folder joined to the URL: folder "audio"
                        // and URL "a.mp3" give "audio/a.mp3"; a null or empty folder uses the URL
                        // alone.
                        String path = ((folder != null) && !"".equals(folder))
                                ? folder + "/" + url
                                : url;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {

                        // If the asset cannot be opened, the fetch is dropped and the info is
                        // shown without metadata.
                        e.printStackTrace();

                        pendingTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Audio532631ShowTrackInfo(this, pendingTrack2));
                        }
                        return;
                    }

                }

                FileMetadataTask task =
                        new FileMetadataTask(callback);
                pendingTask = task;
                task.execute(new String[]{pendingTrack2.url});
                return;

            }

            // With no pending track there is nothing to fetch, so an error is posted instead.
            if (handler != null) {
                handler.post(new Audio532631TrackInfoError(this));
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by setSoundWithPermission. A grant sets
     * the sound for the stored position; a denial does nothing more. Every path ends by clearing
     * the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The status-bar swatch colors the player controls' background when one exists; the toolbar
     * swatch, which may be -1, decides the control tints through applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarSwatchColor, int toolBarSwatchColor) {
        if (statusBarSwatchColor != -1) {
            toolbarColor = statusBarSwatchColor;

            LinearLayout layout =
                    (LinearLayout) findViewById(
                                                R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(toolBarSwatchColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, layout);
    }

    /**
     * Dispatches the player buttons by view id; unknown ids do nothing.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    // start with the current track, if any
                    int trackIndex =
                        (playlist != null)
                            ?   playlist.getCurrentIndex()
                            :   0;

                    playIntent.putExtra(
                            "com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX",
                            trackIndex);

                    playIntent.putExtra(
                            "com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE",
                            0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {

                if (audioService != null) {

                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(pauseIntent);

                }
            } else if (id == R.id.stop) {

                if (audioService != null) {

                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(stopIntent);

                }
            } else if (id == R.id.prev) {

                // Prev and next go to the service only while it plays this playlist; otherwise the
                // playlist's own index moves and the list is redrawn without starting playback.
                boolean canPlay = isPlayingPlaylist();

                if (canPlay) {

                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(prevIntent);

                } else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }
            } else if (id == R.id.next) {

                boolean canPlay = isPlayingPlaylist();

                if (canPlay) {

                    Intent nextIntent = new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(nextIntent);

                } else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }
            } else if (id == R.id.indicator_shuffle) {

                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message;

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming each new
                // mode.
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                }
            }
        }
    }

    /**
     * Reacts to playback-service broadcasts only while the service plays this playlist.
     * STATE_CHANGED sets buttons, blinking and title, then redraws the list; POSITION_CHANGED
     * moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra(
                        "com.belletix.laguwajibnasionalindonesia.extra.STATE");

                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Preparing: {

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }


                    case Stopped: {

                        resetSeekBar();

                        updatePlayButtons(false);

                        startBlink();

                        // Stopping blanks a real title but leaves the no_track placeholder in
                        // place.
                        if ((statusText != null)
                                &&  !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    }

                    case Playing: {

                        isVerbose();
                        // updatePlayerViews already sets the buttons; calling
                        // updatePlayButtons(true) afterwards only repeats that for a service that
                        // reports playing.
                        updatePlayerViews();
                        updatePlayButtons(true);

                        stopBlink();
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    }

                    case Paused: {

                        updatePlayButtons(false);

                        stopBlink();

                        break;

                    }

                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int progress = intent.getIntExtra(
                            "com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    setCurrentTime(formatTime(progress));
                    return;
                }

                isDebug();

            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                isTracing();

                String nowPlayingText =
                        intent.getStringExtra(
                                "com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; while the service is stopped and a
                // real title is shown, the title is blanked instead of updated.
                if ((nowPlayingText == null)
                            ||  (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                            &&  (audioService.getState()
                                    == AudioService.PlaybackState.Stopped)  &&
                        (statusText != null) &&
                        !statusText.equals(
                                        getString(R.string.no_track))) {

                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {

                String error;
                error = intent.getStringExtra(
                        "com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if (error != null) {

                    setTrackTitle(error);
                }

            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            autoStartEnabled();
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                Intent intent) {

            String action = intent.getAction();

            if (!"com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, reapply the saved modes, sync the
     * service and redraw the list; LOADED also saves the playlist and refreshes the player views.
     * NOT_LOADED falls back to expanding from resources, and ERROR reacts only to an expansion
     * failure.
     */
    public class PlaylistManagerReceiver
                extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                                      Intent intent) {

            String action = intent.getAction();

            if ("com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.broadcast.PLAYLIST_LOADED".
                            equals(action)) {

                // Computed before the playlist is replaced, so it tells whether the service
                // followed the old list or had none; only then is the new list handed over below.
                boolean tracking =  (audioService != null)
                            &&  (    (audioService.getPlaylist() == null)
                            ||  (audioService.getPlaylist().isSameAs(playlist)));

                // Read before the swap so the loaded playlist's own modes are overridden by the
                // saved preferences.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();

                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio532631_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    savePlaylist();

                    if (tracking) {

                        // the playlist being played is the one just loaded

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                    }

                    isVerbose();
                    updatePlayerViews();
                    isDebug();

                    if (audioService != null
                            && isPlayingPlaylist()
                            && (audioService.getState() ==
                                    AudioService.PlaybackState.Paused)) {
                        stopBlink();
                    }

                    autoStartEnabled();

                }
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {

                expandPlaylist();

            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                            equals(action)) {

                boolean tracking =  (audioService != null)
                            &&  (    (audioService.getPlaylist() == null)
                            ||  (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio532631_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (tracking) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                    }

                    autoStartEnabled();
                }

                // Runs even when the manager had no playlist to hand over, so the spinner never
                // stays up after an expansion ends.
                hideRefreshProgress();

            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.broadcast.PLAYLIST_SAVED".
                        equals(action)) {
            } else if ("com.belletix.laguwajibnasionalindonesia.Audio532631.PlaylistManager.broadcast.ERROR".
                    equals(action)) {

                String expandState =
                        intent.getStringExtra(
                                "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                if (expandState != null) {
                    // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING changes the
                    // UI, by stopping the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(expandState);
                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            // no message is shown for these
                            break;
                        }
                        case ERROR_EXPANDING: {

                            // turn off rotating circle
                            hideRefreshProgress();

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
}
