/*
 * Shows one audio playlist with transport controls and keeps it in step with a bound playback
 * service and a bound cache service. The playlist is either built directly from resource arrays
 * or, when those arrays need expanding, loaded from or expanded into a JSON file by a playlist
 * manager service whose results come back as local broadcasts. Shuffle and repeat modes live in
 * shared preferences and are pushed to both this activity's playlist and the service's playlist,
 * while service broadcasts drive the seek bar, title and play/pause buttons. Context menu choices
 * are routed by group number to ringtone setup, sharing, track info dialogs and cache downloads.
 * Bindings and receivers are made in onStart and released in onStop, and a background task
 * reconciles cache entries with files on disk.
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows, so user actions on both the list and the control bar end in
 * methods of this class.
 */
public class Audio532629 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Set true only in onServiceConnected and false on disconnect or in onStop; while a bind is
    * still pending it stays false, which is why serviceBindRequested is kept alongside it.
    */
   private boolean serviceBound;
   /**
    * Unlike serviceBound, this is also set from the return value of bindService in onStart, so it
    * is true as soon as the bind was accepted, before cacheConnection has delivered cacheService.
    */
   private boolean cacheBound;
   /**
    * Taken from the binder's serviceReference, so it can be null even after connecting; most uses
    * check it first, and onDestroy clears it.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   private CacheConnectionState cacheObserver;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
    * new one, and onStop cancels and drops it.
    */
   private CacheSyncTask cacheTask;
   /**
    * Replaced when the playlist manager reports a loaded or expanded playlist, and replaced by the
    * service's own instance when onServiceConnected finds the two are the same, so both then share
    * one object.
    */
   private Playlist playlist;
   private View trackInfoView;
   /**
    * Track info dialog contents, filled by showTrackInfo or restored in onCreate, read by
    * onPrepareDialog for dialog 2 and written to the saved state.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched; dialog 3 reads it to start the fetch, and a non-null value
    * in the saved state makes onCreate treat the restart as restoring track info.
    */
   AudioItem pendingItem;
   /**
    * Cancelled when the progress dialog is cancelled or the activity is destroyed, and cleared by
    * showTrackInfo when a result arrives.
    */
   MetadataTask trackInfoTask;
   /**
    * Volatile so reads from other threads see the latest value; a live stream whose URL equals it
    * skips the metadata fetch and shows empty info instead.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resource arrays need expanding by the playlist manager; it decides
    * whether onRestart reloads and whether onStop saves the playlist.
    */
   private boolean playlistExpandable;
   /**
    * Reset to false in onCreate; when true, the first track is played once both the service and
    * the playlist are present.
    */
   private boolean pendingAutoPlay;
   private int displayRotation = -1;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh action item, whose action view is expanded to show progress while the playlist is
    * being expanded; null when the menu has no refresh item.
    */
   private MenuItem refreshItem;
   /**
    * Records a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can start
    * the progress later; it survives restarts through the saved state.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item; set in onCreate from playlistExpandable.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is up; cleared by its OK button or by cancel, and saved
    * across restarts.
    */
   boolean showingTrackInfo;

   /**
    * Re-read from PodcastPreferences in every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   // Elements from music_controls.xml
   private SeekBar seekBar;
   /**
    * These views are looked up lazily by their setters and may be null until the controls layout
    * is inflated; onStop drops trackTitleView and seekBar so they are found again after the next
    * start.
    */
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   private static boolean enabled = true;
   /**
    * Stays -1 until onCreate fills it from AppInfo.getLabelResId; used to get the app name for
    * share text when no track text is available.
    */
   int themeIndex = -1;

   /**
    * A set-as request carried across the permission dialog, the system write-settings screen and
    * restarts: 1 is ringtone, 2 notification, 3 alarm, and -1 means none; pendingTrackIndex holds
    * the track position for it.
    */
   private int pendingRequestType = -1;
   private int pendingTrackIndex = -1;

   /**
    * Kept and reused so a new message replaces the one on screen instead of queuing behind it.
    */
   private Toast toast = null;

   private int toolbarColor;
   /**
    * Masking the alpha to 0xdf keeps the RGB of white but makes it partly transparent: 0xffffffff
    * & 0xdfffffff gives 0xdfffffff, alpha 223 of 255. applyThemeColors replaces both values.
    */
   private int activeColor = Color.WHITE & 0xdfffffff;
   private int inactiveColor = Color.WHITE & 0xdfffffff;

   /**
    * The last text given to setTrackTitle, kept even when the view is missing; compared with the
    * no_track string to decide whether service text may overwrite it.
    */
   private String statusText;
   /**
    * Stops onStart or playTrackAt from binding a second time while a bind is pending; onStop
    * unbinds when either this flag or serviceBound is set.
    */
   private boolean serviceBindRequested = false;

   // custom context menu settings
   private boolean ringtoneEnabled = true;
   /**
    * Each of these flags gates one item group in onCreateItemContextMenu and its handling in
    * onContextItemSelected.
    */
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;

   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   // parent navigation
   private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

   private boolean blinkVisible = false;
   /**
    * Created on the thread that builds the activity; showTrackInfo and onPrepareDialog post to it
    * so dialog work from task callbacks runs on that thread.
    */
   private final Handler mainHandler = new Handler();
   /**
    * Track position from the launching intent's AutoPlayTrack extra, read only on a fresh start;
    * it is played once the service and playlist are ready, then reset to -1.
    */
   private int autoPlayTrack = -1;

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Runs on each bind to the playback service and reconciles the service's playlist with this one
    * before any pending auto-play.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // Unwraps the binder to reach the service object through its reference, which may yield
         // null.
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         serviceBound = true;

         // Called before the playlist reconciliation, so the controls first reflect whichever
         // playlist the service already holds.
         refreshPlayerControls();

         // preserve blinking state
         if (audioService != null && isPlayingCurrentPlaylist())
            if (audioService.getState() == AudioService.PlaybackState.Paused)
               if (titleBlinker != null)
                  titleBlinker.start();

         // Adopt the service's playlist if it matches ours, otherwise hand ours to the service
         if (playlist != null && audioService != null)
         {
            // Three outcomes: the service holds the same non-empty playlist and its instance is
            // adopted; it holds none or an empty one and ours is handed over; it holds a different
            // non-empty one and is left playing it.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.isSameAs(servicePlaylist))
               {
                  // Sharing one instance keeps the current index and playback state identical in
                  // the list and in the service.
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            }

            // An explicit track from the launch intent wins over pendingAutoPlay, and both are
            // cleared so a later rebind does not start playback again. Neither runs while playlist
            // is null; refreshAdapter handles them once the playlist arrives.
            if (autoPlayTrack >= 0)
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
               playTrackAt(0);
               pendingAutoPlay = false;
            }
         }

         // The icons follow the stored modes, which may differ from the modes the service's
         // playlist carried.
         updateShuffleIcon(getPlaylistMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0)
      {
         // serviceBindRequested is left set, so onStop still unbinds and onStart does not bind
         // again.
         serviceBound = false;
      }
   };

   /**
    * On each bind to the cache service, sets its files and starts a sync; startCacheSync returns
    * at once if the playlist has not arrived yet.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheBound = true;

         // audio_cache.dat is set as the current file and this activity's own cache file is
         // preloaded before the sync reads any cache entries.
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.preloadFile("Audio532629_cache.dat");
         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0)
      {
         // Only the flag and the observer are cleared; cacheService keeps its last value.
         cacheBound = false;
         cacheObserver = null;
      }
   };

   /**
    * Each tick flips the current-time view between visible and invisible, so the time blinks while
    * paused; resetTitleBlink stops it and leaves the view visible.
    */
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            // blinkVisible is read before it is flipped, so starting from false the first tick
            // hides the view and the next shows it again.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
    * itself on pause or stop and is restarted by refreshPlayerControls.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               // A position of -1 means no position yet; the bar then gets -1 and the label shows
               // 0:00.
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1)
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
               else
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * "Audio" lower-cased gives "audio", so the result is "audio_event"; the callers here discard
    * it.
    */
   private static String getEventAction()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its label for user messages; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      int resourceId;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(resourceId);
   }

   /**
    * Builds the share text. For example title "T", artist "A" and album "B" give "T (A, B)", then
    * a space and the URI if it is shareable. An untitled item uses its URI alone, and a null item,
    * or one with neither title nor URI, gives an empty string.
    */
   private String buildNowPlayingText(AudioItem audioItem)
   {
      String nowPlayingText = "";
      if (audioItem != null)
      {
         String trackTitle = audioItem.title;
         if (trackTitle != null &&
             trackTitle.length() > 0)
         {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // The parenthesis lists artist, album and year in that order, skipping absent ones: no
            // artist, album "B" and year "1945" give "T (B, 1945)", and a year alone gives "T
            // (1945)".
            if (hasArtist || hasAlbum || hasYear)
            {
               trackTitle += " (";
               if (hasArtist)
               {
                  trackTitle += artist;
                  if (hasAlbum)
                     trackTitle += ", " + album;
                  if (hasYear)
                     trackTitle += ", " + year;
               }
               else if (hasAlbum)
               {
                  trackTitle += album;
                  if (hasYear)
                     trackTitle += ", " + year;
               }
               else if (hasYear)
                  trackTitle += year;

               trackTitle += ")";
            }

            // The URL is appended only when hasUrl is true, while the untitled branch below checks
            // the raw url field for emptiness instead.
            if (audioItem.hasUrl())
            {
               if (trackTitle.length() > 0)
                  trackTitle += " ";
               trackTitle += audioItem.url;
            }

            nowPlayingText = trackTitle;
         }
         else
         {
            String trackUri = audioItem.url;
            if (trackUri != null && trackUri.length() > 0)
               nowPlayingText = audioItem.url;
         }
      }

      // The text is wrapped in the listening_to format string; an empty result stays empty so
      // callers can substitute the app name.
      return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
   }

   /**
    * Play, pause and stop go to the service through startService with the service's own action
    * strings, while prev and next reach the service only when it plays this playlist and otherwise
    * move this playlist's cursor.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // Play always hands this playlist to the service first, so pressing play switches
               // the service away from any other playlist it was playing.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Starts at the playlist's current index, or 0 when there is no playlist; player
               // type 0 is the same value onStart binds with.
               intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
               intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               // Both return values are discarded.
               getEventAction();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               this.startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               this.startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            // isPlayingCurrentPlaylist is true only with a non-null service, so audioService is
            // non-null in this branch.
            if (isPlayingCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               this.startService(intent);
            }
            else if (playlist != null)
            {
               // Only the local cursor moves and the rows are redrawn; nothing reaches the
               // service.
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
            if (isPlayingCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               this.startService(intent);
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
            // Toggles between the two modes; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
            if (newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            Playlist.RepeatMode newRepeatMode = getRepeatMode();
            switch (newRepeatMode)
            {
               case OFF:
                  newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                  setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  newRepeatMode = Playlist.RepeatMode.OFF;
                  setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Stores the request first because the explanation dialog and the system prompt return
    * asynchronously; the permission request code is the request type itself, so
    * onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone type.
    */
   private void startRingtoneSetup(int requestType, int trackIndex)
   {
      // Writing the track to external storage needs permission; ask for it if it is missing.
      pendingRequestType = requestType;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When a rationale is due, the system prompt is requested only after the user confirms
         // the explanation dialog; cancel or the negative button drops the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                              {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which)
                                 {
                                    switch (which)
                                    {
                                       case DialogInterface.BUTTON_POSITIVE:
                                          ActivityCompat.requestPermissions(Audio532629.this,
                                                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                            pendingRequestType);
                                          break;
                                       case DialogInterface.BUTTON_NEGATIVE:
                                       default:
                                          pendingRequestType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener()
                              {
                                 @Override
                                 public final void onCancel(DialogInterface arg0)
                                 {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                 }
                              });
         }
         else
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
      }
      else // we already have permission
      {
         // With permission already held, the request runs now and the pending fields are cleared;
         // a type other than 1 to 3 does nothing.
         switch (requestType)
         {
            case 1:
               startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         pendingRequestType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load this activity's playlist file; the answer arrives
    * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
    * maxAge is in milliseconds.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.action.LOAD", null, this, Audio532629_PlaylistManager.class);
      intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532629_playlist.json");
      intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Called with fetched metadata by the info task callbacks; the work is posted to mainHandler,
    * so it runs on that handler's thread whatever thread calls it.
    */
   void showTrackInfo(final AudioItem pendingItem, final TrackInfo2 trackInfo)
   {
      // Cleared first so a restart from here on does not start the fetch again from saved state.
      this.trackInfoTask = null;
      this.pendingItem = null;
      if (mainHandler != null)
      {
         mainHandler.post(new Runnable()
                          {
                             @Override
                             public final void run()
                             {
                                // Closes progress dialog 3 before info dialog 2 is shown.
                                removeDialog(3);

                                String shoutcast = "";
                                // Compared by reference with TrackInfo2.empty(); only real stream
                                // data fills the listener and bitrate lines.
                                if (trackInfo != null &&
                                    trackInfo != TrackInfo2.empty())
                                {
                                   String lineSeparator = System.getProperty("line.separator");

                                   // A non-empty song title is placed after a blank line under the
                                   // item title.
                                   if (trackInfo.getSongTitle().length() > 0)
                                      trackInfoTitle = pendingItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                                   else
                                      trackInfoTitle = pendingItem.title;

                                   shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                                   shoutcast += (lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                                   shoutcast += (lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                                   shoutcast += (lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                                   shoutcast += (lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate));
                                }
                                else
                                   trackInfoTitle = pendingItem.title;

                                // Artist, album and year are always stored empty here, so
                                // onPrepareDialog hides those sections for this result.
                                String artist = "";
                                String album = "";
                                String year = "";

                                trackInfoShoutcast = shoutcast;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoDescription = pendingItem.description;
                                trackInfoScrollY = 0;

                                // Setting the flag before showDialog lets onPrepareDialog fill the
                                // dialog from the fields above.
                                showingTrackInfo = true;
                                showDialog(2);

                                isDifferentFromLastHtml(pendingItem.url);
                             }
                          }
         );
      }
   }

   /**
    * SHUFFLE only changes the tint and keeps whatever drawable the button already has; the other
    * modes reset it to the shuffle icon in the inactive color.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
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
    * Applies the mode to this playlist and to the service's playlist, refreshes the icon, stores
    * it under PLAYLIST_MODE, then shows the optional toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;

         // Entering shuffle mode generates a new shuffle order.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist servicePlaylist = null;
      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;

         // The service's playlist is reshuffled only when there is no local playlist or
         // hasSameTracks reports a difference, so a service playlist matching this one is not
         // shuffled a second time here.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            if (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)
               servicePlaylist.shuffle();
      }

      updateShuffleIcon(shuffleMode);

      // commit writes synchronously, so getPlaylistMode reads the new value at once.
      SharedPreferences settings = getPrefs();
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   /**
    * Each repeat mode picks a drawable and a tint; ONE_TRACK is the only mode with its own icon.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
      {
         switch (repeatMode)
         {
            case OFF:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int repeatActiveColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
               // The next call replaces this filter, so the icon ends up tinted with activeColor
               // just like ONE_TRACK.
               repeatIcon.setColorFilter(repeatActiveColor);
               repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Sets the mode on the service, on this playlist, on the icon and under REPEAT_MODE in
    * preferences; a null or empty message shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIcon(repeatMode);

      SharedPreferences settings = getPrefs();
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   /**
    * Both buttons share one listener, which tells them apart by its which argument; dismissing
    * with back goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message)
                         .setPositiveButton(android.R.string.ok, clickListener)
                         .setNegativeButton(android.R.string.cancel, clickListener)
                         .setOnCancelListener(cancelListener)
                         .create().show();
   }

   /**
    * Written to the activity's own preferences, separate from getPrefs; refreshAdapter scrolls
    * back to listIndex. Nothing is written while layoutManager is null.
    */
   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         // NO_POSITION, returned when no row is fully visible, is stored as 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

         SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
         if (savedValues != null)
         {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Exactly one of the two buttons is visible: pause when the service plays this playlist and
    * isPlaying is true, play in every other case.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      isPlaying = (isPlaying && isPlayingCurrentPlaylist());

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (isPlaying)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (isPlaying)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * False for a null URL and for the URL recorded in lastBadHtml, true otherwise.
    */
   private boolean isDifferentFromLastHtml(String trackUri)
   {
      return (trackUri != null && !trackUri.equals(lastBadHtml));
   }

   /**
    * Compares playlists only and ignores whether anything is actually playing; false when the
    * service or the playlist is missing.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      boolean result = false;
      if (audioService != null && playlist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         result = playlist.isSameAs(servicePlaylist);
      }

      return result;
   }

   /**
    * Before Android M writing system settings needs no grant, so the result is true there.
    */
   private boolean canWriteSettings()
   {
      boolean result = true;
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
         result = Settings.System.canWrite(this);

      return result;
   }

   /**
    * Sends the user to the system screen for this package's write-settings grant; onActivityResult
    * with code 50 resumes the stored request through startRingtoneSetup.
    */
   private void requestWriteSettingsAccess(int requestType, int trackIndex)
   {
      pendingRequestType = requestType;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                           @Override
                           public final void onClick(DialogInterface dialog, int which)
                           {
                              switch (which)
                              {
                                 case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI makes the settings screen open on this app's
                                    // entry.
                                    intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                                    startActivityForResult(intent, 50);
                                    break;
                                 case DialogInterface.BUTTON_NEGATIVE:
                                 default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                              }
                           }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                           @Override
                           public final void onCancel(DialogInterface arg0)
                           {
                              pendingRequestType = -1;
                              pendingTrackIndex = -1;
                           }
                        });
   }

   /**
    * Counts a device as having telephony when no TelephonyManager is available; otherwise
    * PHONE_TYPE_NONE means no telephony.
    */
   private boolean hasTelephony()
   {
      boolean telephony = true;
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null)
         telephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

      return telephony;
   }

   /**
    * Null or empty messages are ignored.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Color.WHITE means no usable swatch, so the toolbar theme's primary color becomes activeColor;
    * if the theme attribute is missing, activeColor keeps its previous value. inactiveColor is
    * then derived from activeColor through the same theme.
    */
   private void applyThemeColors(int color)
   {
      if (color == Color.WHITE)
      {
         int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
         }
      }
      else
         activeColor = color;

      // The color for inactive controls should be somewhere in between the active
      // controls and the background.
      inactiveColor = activeColor;
      int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
      }

      ImageView buttonLink = (ImageView)findViewById(R.id.play);
      if (buttonLink != null)
         buttonLink.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      buttonLink = (ImageView)findViewById(R.id.pause);
      if (buttonLink != null)
         buttonLink.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      TextView textLink = (TextView)findViewById(R.id.track_title);
      if (textLink != null)
         textLink.setTextColor(activeColor);

      textLink = (TextView)findViewById(R.id.time_current);
      if (textLink != null)
         textLink.setTextColor(activeColor);

      buttonLink = (ImageView)findViewById(R.id.prev);
      if (buttonLink != null)
         buttonLink.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      buttonLink = (ImageView)findViewById(R.id.next);
      if (buttonLink != null)
         buttonLink.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      // The shuffle and repeat buttons get the inactive tint here and are re-tinted by mode in the
      // two update calls at the end.
      buttonLink = (ImageView)findViewById(R.id.indicator_shuffle);
      if (buttonLink != null)
         buttonLink.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      buttonLink = (ImageView)findViewById(R.id.indicator_repeat);
      if (buttonLink != null)
         buttonLink.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      textLink = (TextView)findViewById(R.id.time_total);
      if (textLink != null)
         textLink.setTextColor(activeColor);

      updateShuffleIcon(getPlaylistMode());
      updateRepeatIcon(getRepeatMode());
   }

   /**
    * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
    * and for ringtones a telephony device; each failure shows a toast and stops. On success
    * SetRingtoneService gets the item, the playlist folder and the type.
    */
   private void startSetRingtoneService(int trackIndex, int ringtoneType)
   {
      String extStorageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(extStorageState))
      {
         if (playlist != null)
         {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex))
               audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
               if (audioItem.type.isLive())
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               else if (!hasTelephony() &&  ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Moves the cursor, then starts playback of that position through the service; nothing plays
    * when the adapter has no item there or the service is not yet connected. recyclerView must
    * already be set, as onCreate does.
    */
   private void playTrackAt(int position)
   {
      if (playlist != null)
         playlist.setCurrentIndex(position);

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem selectedItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
      if (selectedItem != null)
      {
         if (audioService != null)
         {
            // The service is given this playlist before the play intent so the track index refers
            // to it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
            this.startService(intent);

            // Force the title view to be looked up again.
            trackTitleView = null;
            // Binds with the play intent when not bound yet; serviceBindRequested stops onStart
            // from binding again.
            if (!serviceBound)
            {
               serviceBindRequested = true;
               bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
               refreshPlayerControls();
         }
      }
   }

   /**
    * statusText is updated even when the view is missing, so the saved state and the no_track
    * comparisons see the latest text.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   private void setCurrentTimeText(String time)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   private void setTotalTimeText(String time)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   /**
    * The seek bar is looked up on every call. When the service plays this playlist, the bar and
    * labels are filled from the service and a seek listener is attached; otherwise everything
    * returns to the no-track state and the rows are redrawn.
    */
   private void refreshPlayerControls()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);
            // While the service is not ready, duration and position are not read and the bar stays
            // at 0.
            if (audioService.isReady())
            {
               seekBar.setMax(audioService.getDuration());
               // The service text is used only when the title view is not found yet or no real
               // text is shown, so an error message already in the title is kept.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(audioService.getNowPlayingText());

               int seekPosition = audioService.getPosition();
               String currentTime;
               if (seekPosition != -1)
               {
                  seekBar.setProgress(seekPosition);
                  currentTime = TimeFormatter.format(seekPosition);
               }
               else
               {
                  seekBar.setProgress(0);
                  currentTime = "0:00";
               }
               setCurrentTimeText(currentTime);

               int duration = audioService.getDuration();
               setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

               // Starts the one-second progressUpdater loop, which stops by itself once playback
               // stops.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
               seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  // Only user drags seek, and only while this playlist is still the service's; the
                  // time label follows the drag either way.
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar)
               {
               }
            });

            // audioService is non-null here because this branch requires isPlayingCurrentPlaylist.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Every item uses its group id for the action and its item id for the track position, and
    * onContextItemSelected decodes both. Nothing is added for an invalid position.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.title);
            // Group 6, track info, is offered only for a non-null item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         // The ringtone item also needs telephony, matching the check in startSetRingtoneService.
         if (ringtoneEnabled)
            if (hasTelephony())
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

         if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

         if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

         if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);

         // Remote files can be downloaded into the cache (groups 11 and 12), and a download can be
         // cancelled (13) or deleted (19).
         if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() && cacheService != null)
         {
            // Exactly one choice set is added: cancel while queued or downloading, delete when
            // cached, otherwise download-and-play plus download.
            CacheItem.CacheState cacheState = cacheService.getCacheItem(audioItem.url).state;
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
               menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            else if (cacheService.isCached(audioItem.url))
               menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            else
            {
               menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
               menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
         }
      }
   }

   /**
    * Negative positions are ignored.
    */
   @Override
   public void onItemClick(int position)
   {
      if (position >= 0)
      {
         playTrackAt(position);
         getEventAction();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * The item id is the track position and the group id the action; an id of -1 or an unknown
    * group goes to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int trackIndex = item.getItemId();
      if (trackIndex == -1)
         return super.onContextItemSelected(item);

      boolean trackEvent = false;
      int groupId = item.getGroupId();
      switch (groupId)
      {
         // Groups 1 to 3 first need the write-settings grant; with it, startRingtoneSetup goes on
         // to the storage permission.
         case 1:
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
                  startRingtoneSetup(1, trackIndex);
               else
                  requestWriteSettingsAccess(1, trackIndex);
            }
            break;

         case 2:
            if (notificationEnabled)
            {
               if (canWriteSettings())
                  startRingtoneSetup(2, trackIndex);
               else
                  requestWriteSettingsAccess(2, trackIndex);
            }
            break;

         case 3:
            if (alarmEnabled)
            {
               if (canWriteSettings())
                  startRingtoneSetup(3, trackIndex);
               else
                  requestWriteSettingsAccess(3, trackIndex);
            }
            break;

         case 4:
            if (shareEnabled)
            {
               Intent shareIntent = null;
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     String nowPlaying = buildNowPlayingText(audioItem);
                     // When the item yields no share text, the app name is shared instead.
                     if (nowPlaying.length() == 0)
                        nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

               if (shareIntent != null)
                  startActivity(shareIntent);
            }
            break;

         // Only stores the item and opens progress dialog 3; onPrepareDialog starts the actual
         // fetch.
         case 6:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null)
               {
                  audioItem.type.isLive();

                  pendingItem = audioItem;
                  showDialog(3);
               }
            }
            break;

         // Download and play: builds a play intent for this track and playlist, wraps it in a
         // PendingIntent and hands it to the cache service, or to a DOWNLOAD start command when
         // the cache is not bound.
         case 11:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null &&
                   audioItem.isCacheable() &&
                   !audioItem.type.isLive())
               {
                  // Fresh request codes from IdGenerator keep this PendingIntent and the load one
                  // below distinct from each other and from earlier ones, which
                  // PendingIntent.getService would otherwise return again for an equal intent.
                  int pendingIntentId = IdGenerator.next();

                  Playlist tempPlaylist = playlist;
                  String tempTitle = audioItem.title;
                  // Targets AudioService directly by class and action string, since the intent may
                  // fire while this activity holds no binding.
                  Intent playIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                  // The playlist id and the manager prefix let the service find this playlist when
                  // the intent fires later.
                  if (tempPlaylist != null)
                      playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", tempPlaylist.id);
                  playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532629_PlaylistManager.getPrefsName());
                  if (tempTitle != null && !tempTitle.isEmpty())
                     playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", tempTitle);

                  // create a pending intent to restore the playlist
                  Intent loadIntent = Audio532629_PlaylistManager.createLoadIntent(Audio532629.this, "Audio532629_playlist.json");
                  playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio532629.this, IdGenerator.next(), loadIntent, 0));

                  // pending intent that starts playback once the download is under way
                  PendingIntent pendingPlayIntent = PendingIntent.getService(Audio532629.this, pendingIntentId, playIntent, 0);
                  if (pendingPlayIntent != null)
                  {
                      if (cacheService != null)
                      {
                          cacheService.download(audioItem.url, false, true, pendingPlayIntent);
                      }
                      else
                      {
                          Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                          intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                          intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                          intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                          startService(intent);
                      }
                      trackEvent = true;
                  }
                  else
                      Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
            break;

         // Download only: same checks as group 11 but with no play intent.
         case 12:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null &&
                   audioItem.isCacheable() &&
                   !audioItem.type.isLive())
               {
                  if (cacheService != null)
                     cacheService.downloadFile(audioItem.url);
                  else
                  {
                     Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                     intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                     this.startService(intent);
                  }
               }
            }
            break;

         case 13:
            if (playlist != null && cacheService != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null)
                  cacheService.cancelDownload(audioItem.url);
            }
            break;

         // 14 and 15 both play the selected track.
         case 14:
         case 15:
            playTrackAt(trackIndex);
            trackEvent = true;
            break;

         // Pause here and stop in group 17 act only when the selected track is the current one of
         // the playlist the service is playing; startIndex and auto-start are reset first.
         case 16:
            if (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex))
            {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);

               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               this.startService(intent);
            }
            break;

         case 17:
            if (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex))
            {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);

               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               this.startService(intent);
            }
            break;

         // Needs a service; changed stays false when the track is not current and no cache service
         // is bound, and then the rows are not redrawn.
         case 18:
            if (audioService != null &&
                playlist != null)
            {
               boolean changed = false;
               boolean playingCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

               // Rewind the playing track, and reset the saved position of the cached item.
               if (playingCurrentPlaylist)
               {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);
                  if (cacheService != null)
                     cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                  changed = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                  changed = true;
               }

               if (changed)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;

         // Deletes the cached file directly, or through a DELETE start command when the cache is
         // not bound.
         case 19:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null)
               {
                  if (cacheService != null)
                     cacheService.deleteCachedFile(audioItem.url);
                  else
                  {
                     Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
                     this.startService(intent);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      // Only download-and-play and the play groups set trackEvent.
      if (trackEvent)
      {
         getEventAction();
         getActivityTitleForAnalytics();
      }

      return true;
   }

   /**
    * Asks the playlist manager to write this playlist to its JSON file; the playlist is not in the
    * intent but placed in the manager's current playlist first. The answer comes as a
    * PLAYLIST_SAVED or ERROR broadcast.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.action.SAVE", null, this, Audio532629_PlaylistManager.class);
      intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532629_playlist.json");
      Audio532629_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Hands a freshly loaded playlist to the service while keeping the service's place in it. If
    * the service holds a different playlist it is left as it is; if it holds none, the loaded one
    * is given with no index change.
    */
   private void syncServicePlaylist(Playlist loadedPlaylist)
   {
      if (audioService != null && loadedPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            // Both callers set playlist to loadedPlaylist before calling, so this compares the
            // service's playlist with the loaded one.
            if (!servicePlaylist.isEqualTo((Object)playlist))
            {
               // A service playing some other playlist is not touched at all.
               if (!servicePlaylist.isSameAs(loadedPlaylist))
                  return;

               // carry the service's current track over into the loaded playlist
               int currentIndex = servicePlaylist.getCurrentIndex();
               // The service's index is kept only when it is set and points at the service's
               // current item; for example, index 3 holding a different item than the one playing
               // is recomputed.
               if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     // Looked up first by item, then by URL; -1 from both leaves the loaded
                     // playlist's index unchanged because the validity check below fails.
                     currentIndex = loadedPlaylist.indexOf(currentItem);
                     if (currentIndex == -1)
                        currentIndex = loadedPlaylist.indexOf(currentItem.url);
                  }
                  else
                     currentIndex = -1;
               }

               if (loadedPlaylist.isValidIndex(currentIndex))
                  loadedPlaylist.setCurrentIndex(currentIndex);
            }

            // Copies the service's playback state so the list can show it.
            loadedPlaylist.playbackState = audioService.getState();
         }

         audioService.setPlaylist(loadedPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Background reconciliation of cache entries for each track in the playlist, started by
    * startCacheSync. doInBackground reads the activity's fields from a worker thread, and
    * onPostExecute redraws the rows if anything changed.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set by startCacheSync before execute; the task reaches the playlist and both services
       * through it.
       */
      Audio532629 activity;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean changesMade = false;
         // Read into a local once, so a playlist replaced during the run does not change the
         // tracks being walked.
         Playlist pl = activity.playlist;
         if (pl != null && activity.cacheService != null)
         {
            // Files are checked only while caching is on. Without it validLocalFile stays false, so a
            // downloaded item is marked not downloaded, and an item in DOWNLOADED state drops to
            // NONE.
            boolean cacheEnabled = NetworkUtils.isCacheEnabled();
            boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();

            // With a service, the loop also stops stale play states and marks the playing track;
            // without one, only the file checks run.
            if (activity.audioService != null)
            {
               boolean playingCurrentPlaylist = pl.isSameAs(activity.audioService.getPlaylist());
               // The match result only matters when playingCurrentPlaylist is true, since every
               // use pairs it with that flag.
               AudioItem currentAudioItem = (playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
               int itemCount = pl.size();
               // isCancelled is checked on each track, so cancel(true) from startCacheSync or
               // onStop ends the loop between tracks.
               for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++)
               {
                  AudioItem audioItem = pl.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     String fromUri = audioItem.url;
                     boolean isSelectedTrack = audioItem.isSameAs(currentAudioItem);

                     // find any previously cached items that can't be restored
                     // (because there's no connectivity or because the file doesn't exist)
                     // and remove them
                     if (activity.cacheService.isReady(fromUri))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                        // Pinned items lose their downloaded mark only when the file is missing or
                        // caching is off; an existing file leaves them unchanged. Non-pinned
                        // DOWNLOADED items are rechecked below and always count as a change.
                        if (cacheItem.pinned)
                        {
                           boolean validLocalFile = false;
                           if (cacheEnabled)
                           {
                              // for wifi, check if the file exists for all downloaded items
                              if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                              {
                                 String fileName = activity.cacheService.getFilePath(cacheItem.fileName);
                                 if (new File(fileName).exists())
                                    validLocalFile = true;
                              }
                           }

                           if (!validLocalFile)
                           {
                              activity.cacheService.setDownloaded(fromUri, false);
                              changesMade = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean validLocalFile = false;
                           if (cacheEnabled)
                           {
                              // for wifi, check if the file exists for all downloaded items
                              if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                              {
                                 String fileName = activity.cacheService.getFilePath(cacheItem.fileName);
                                 if (new File(fileName).exists())
                                    validLocalFile = true;
                              }
                           }

                           // A file that exists is marked downloaded again; otherwise the entry
                           // falls back to NONE.
                           if (validLocalFile)
                              activity.cacheService.setDownloaded(fromUri, true);
                           else
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                           changesMade = true;
                        }

                        // requeue queued items when auto-download is enabled
                        CacheItem.CacheState oldState = cacheItem.state;
                        // The state comes from cacheItem, which was fetched before the updates
                        // above.
                        if (autoDownloadEnabled && oldState == CacheItem.CacheState.QUEUED)
                        {
                           if (audioItem.isCacheable() && !audioItem.type.isLive())
                              activity.cacheService.downloadFile(audioItem.url);
                        }
                        else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
                        {
                           // PLAYING or STREAMING on any track other than the one the service
                           // plays in this playlist is stale and becomes STOPPED.
                           if (!playingCurrentPlaylist || !isSelectedTrack)
                           {
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                              changesMade = true;
                           }
                        }
                     }

                     // The selected track's state is taken from the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused; a stopped service leaves it unchanged.
                     if (playingCurrentPlaylist && isSelectedTrack)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                           else
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                           changesMade = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                           changesMade = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service only the two file checks run; play states are left as they are.
               int itemCount = pl.size();
               for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++)
               {
                  AudioItem audioItem = pl.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     String fromUri = audioItem.url;
                     if (activity.cacheService.isReady(fromUri))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                        if (cacheItem.pinned)
                        {
                           boolean validLocalFile = false;
                           if (cacheEnabled)
                           {
                              // for wifi, check if the file exists for all downloaded items
                              if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                              {
                                 String fileName = activity.cacheService.getFilePath(cacheItem.fileName);
                                 if (new File(fileName).exists())
                                    validLocalFile = true;
                              }
                           }

                           if (!validLocalFile)
                           {
                              activity.cacheService.setDownloaded(fromUri, false);
                              changesMade = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean validLocalFile = false;
                           if (cacheEnabled)
                           {
                              // for wifi, check if the file exists for all downloaded items
                              if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                              {
                                 String fileName = activity.cacheService.getFilePath(cacheItem.fileName);
                                 if (new File(fileName).exists())
                                    validLocalFile = true;
                              }
                           }

                           if (validLocalFile)
                              activity.cacheService.setDownloaded(fromUri, true);
                           else
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                           changesMade = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            if (activity.cacheService != null)
            {
            }
         }

         // Boxed because the raw AsyncTask returns Object.
         return new Boolean(changesMade);
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changesMade = (Boolean) result;
         // A cancelled task never redraws, even if it changed entries before the cancellation.
         if (!isCancelled() && changesMade)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }
   }


   /**
    * Receives SetRingtoneService results; registered in onStart and removed in onStop.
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

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Registered in onStart for the service's state, position, now-playing, track and error
    * broadcasts, and removed in onStop.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // ignore all broadcasts if current track isn't from this playlist
         if (!isPlayingCurrentPlaylist())
            return;

         if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
            intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

            // A null or unknown state name makes valueOf throw.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state)
            {
               case Playing:
                  refreshPlayerControls();
                  updatePlayPauseButtons(true);
                  resetTitleBlink();
                  break;
               // Pausing starts the blinking time label; Playing, Stopped and Preparing all stop
               // it.
               case Paused:
                  updatePlayPauseButtons(false);

                  if (titleBlinker != null)
                     titleBlinker.start();
                  break;
               // Stopped resets the position and buttons and clears the title.
               case Stopped:
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  resetTitleBlink();

                  // clear the status text unless it already shows "no track"
                  if (statusText != null &&
                      !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               // Preparing counts as playing for the buttons, shows the service's text and resets
               // the position to 0.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  resetTitleBlink();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               default:
                  break;
            }

            // Rows are redrawn after every state change so they reflect the new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action))
         {
            // Uses the seek bar only if it was already looked up; the position defaults to 0 when
            // the extra is missing.
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Empty text shows no_track. Non-empty text from a stopped service is blanked when the
            // title shows something other than no_track; for example, text arriving after Stopped
            // cleared the title to "" leaves it blank.
            String nowPlaying = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");

            if (nowPlaying == null || nowPlaying.length() == 0)
               nowPlaying = getString(R.string.no_track);
            else
            {
               if (audioService != null)
               {
                  if (audioService.getState() == AudioService.PlaybackState.Stopped)
                  {
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                  }
               }
            }

            setTrackTitle(nowPlaying);
         }
         else if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action))
         {
            // A null message leaves the title unchanged.
            String errorMessage = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Handles playlist manager results: a loaded or expanded playlist replaces this one, a missing
    * saved file triggers an expansion, and an expansion error stops the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Decided before playlist is replaced: true when the service has no playlist or holds
            // one matching the old playlist, which also means audioService is non-null where it is
            // used below.
            boolean isPlayingCurrentAlbum = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Audio532629_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               // The stored modes override whatever the file held.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();
               updateShuffleIcon(getPlaylistMode());
               updateRepeatIcon(getRepeatMode());

               // Saved back right after loading, unlike the expanded branch, where the expand
               // intent already asks the manager to save.
               savePlaylist();

               if (isPlayingCurrentAlbum)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshPlayerControls();

               // Restores the blinking label if the service is paused on this playlist.
               if (audioService != null && isPlayingCurrentPlaylist())
                  if (audioService.getState() == AudioService.PlaybackState.Paused)
                     if (titleBlinker != null)
                        titleBlinker.start();
            }
         }
         else if ("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            expandPlaylist();
         else if ("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean isPlayingCurrentAlbum = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Audio532629_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();
               updateShuffleIcon(getPlaylistMode());
               updateRepeatIcon(getRepeatMode());

               if (isPlayingCurrentAlbum)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Progress stops whether or not a playlist arrived.
            hideRefreshItem();
         }
         else if ("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // A missing status is ignored; an unknown one makes valueOf throw.
            String status = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:
                     hideRefreshItem();
                     break;
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Returns the stored mode, or SEQUENTIAL when none is stored; since valueOf never returns null,
    * the fallbacks below run only when getPrefs returns null. An unknown stored name throws.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences settings = getPrefs();
      if (settings != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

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

   /**
    * Same pattern as getPlaylistMode, with OFF as the default.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences settings = getPrefs();
      if (settings != null)
         repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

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

   /**
    * A named preferences file for the modes, separate from the getPreferences file that
    * savePlaybackState uses.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", MODE_PRIVATE);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio532629_activity_title);
   }

   @Override
   protected boolean isParentReachable()
   {
      return navigationChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return (getResources().getStringArray(R.array.activity_000_classes));
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * If the menu is not built yet, the flag defers the progress until onCreateOptionsMenu finds
    * the refresh item.
    */
   private void showRefreshItem()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      }
      else
         startProgressWhenReady = true;
   }

   /**
    * Also clears the deferred request so a later menu build does not start progress.
    */
   private void hideRefreshItem()
   {
      if (refreshItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

      startProgressWhenReady = false;
   }

   /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
   private void startCacheSync()
   {
      if (cacheService == null || playlist == null)
         return;
      // Cancelling first keeps two tasks from updating cache entries at once.
      if (cacheTask != null)
         cacheTask.cancel(true);
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
   }

   /**
    * Shows the current playlist in the list, restores the saved scroll position and runs a pending
    * auto-play; the adapter is created once and afterwards only gets the new playlist.
    */
   private void refreshAdapter()
   {
      if (recyclerView != null)
      {
         // Started before the adapter change so cache states are refreshed for the new playlist.
         startCacheSync();
         if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532629));
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
               adapter.setPlaylist(playlist);
         }

         SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
         if (savedValues != null)
         {
            int listIndex = savedValues.getInt("listIndex", 0);
            if (layoutManager != null)
               layoutManager.scrollToPosition(listIndex);
         }

         // Auto-play waits until both playlist and service exist; onServiceConnected covers the
         // opposite arrival order.
         if (playlist != null && audioService != null)
         {
            if (autoPlayTrack >= 0)
            {
               boolean isSameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
               // Playback starts only when the service is stopped, or paused on a different
               // playlist, so a session paused on this playlist is not restarted.
               if (audioService.isStopped() || (audioService.isPaused() && !isSameAsPlaying))
                  playTrackAt(autoPlayTrack);

               // The requested track is dropped even when it was not played.
               autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
               boolean isSameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !isSameAsPlaying))
                  playTrackAt(0);
            }
            else
               return;

            // Reached only after one of the two auto-play branches.
            pendingAutoPlay = false;
         }
      }
   }

   /**
    * Asks the playlist manager to expand the track resource arrays into a full playlist and save
    * it; the result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until
    * then.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532629_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.key = "Audio532629/playlist_973729_495624_532629";
      playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistExpander.shuffleMode = getPlaylistMode();
      playlistExpander.repeatMode = getRepeatMode();
      playlistExpander.activityClassName = this.getClass().getName();
      // The built playlist, carrying key, modes and activity class, becomes the manager's current
      // playlist, since the intent itself holds only resource ids and the file name.
      Audio532629_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532629_track_files);
      intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532629_track_titles);
      intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532629_track_descriptions);
      intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532629_track_types);
      intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532629_playlist.json");
      intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshItem();
   }

   /**
    * Does nothing until currentTimeView has been looked up.
    */
   private void resetTitleBlink()
   {
      if (titleBlinker != null && currentTimeView != null)
      {
         titleBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Only an expandable playlist is refreshed: an EXPANDED status expands again and a SAVED one
    * reloads the file if it is at most a day old; other statuses do nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Audio532629_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            // 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
         // The scroll position is saved before expanding so refreshAdapter can restore it when
         // PLAYLIST_EXPANDED arrives.
         case R.id.refresh:
            // Save the playback state before expanding the playlist
            savePlaybackState();

            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.share:
            String shareString = "";
            AudioItem nowPlaying = null;
            // The service's text is preferred when it is ready, with the current item's URL
            // appended; otherwise the text is built from this playlist's current item; with
            // neither, the app name is shared.
            if (audioService != null && audioService.isReady())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                  shareString = getString(R.string.listening_to, title);

               nowPlaying = audioService.getCurrentItem();
               if (nowPlaying != null)
               {
                  if (nowPlaying.hasUrl())
                  {
                     if (shareString.length() > 0)
                        shareString += " ";

                     shareString += nowPlaying.url;
                  }
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               nowPlaying = playlist.getCurrentItem();
               shareString = buildNowPlayingText(nowPlaying);
            }

            if (shareString.length() == 0)
               shareString = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(shareIntent);
            handled = true;
            break;
         // Repeat items count as handled only when there is a playlist.
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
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
         // Shuffle items leave handled false, so they are also passed to super.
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
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               this.startService(intent);
            }
            handled = true;
            break;
         // Scrolls only when the service plays this playlist and is not stopped; audioService is
         // non-null here because isPlayingCurrentPlaylist checked it.
         case R.id.goto_current_track:
            if (isPlayingCurrentPlaylist() && !audioService.isStopped())
               layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
      }

      if (!handled)
      {
         if (super.onOptionsItemSelected(item))
            return true;
         else
            return false;
      }
      else
         return true;
   }

   /**
    * Each key written here is read back in onCreate; the dialog's scroll offset is captured now,
    * while its view still exists.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
      if (pendingItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      // Written even when null.
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);

      // Save the pending set-as request.
      savedInstanceState.putInt("PendingRequestType", pendingRequestType);
      savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
   }

   /**
    * Code 50 is the return from the write-settings screen opened by requestWriteSettingsAccess.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case 50:
            if (canWriteSettings())
            {
               // With the grant, the stored request re-enters startRingtoneSetup, which then
               // checks storage permission; without it the request is dropped.
               if (pendingRequestType != -1 && pendingTrackIndex != -1)
                  startRingtoneSetup(pendingRequestType, pendingTrackIndex);
            }
            else
            {
               pendingRequestType = -1;
               pendingTrackIndex = -1;
            }

            break;
         default:
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Request codes 1 to 3 are the set-as types passed by startRingtoneSetup, and a denial shows
    * nothing. The pending fields are cleared for every request code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingRequestType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Inflates the control bar, wires the buttons, restores saved state, then gets a playlist
    * loaded from file or built from resources, unless the manager is already loading, in which
    * case its broadcast supplies it later.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio532629_activity_title);

      // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep the
      // id from its own layout, and a null result hides the stub.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View controlView = stub.inflate();
         if (controlView == null)
            stub.setVisibility(View.GONE);
      }

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton buttonLink = (ImageButton)findViewById(R.id.prev);
      if (buttonLink != null)
         buttonLink.setOnClickListener(this);

      buttonLink = (ImageButton)findViewById(R.id.next);
      if (buttonLink != null)
         buttonLink.setOnClickListener(this);

      buttonLink = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (buttonLink != null)
         buttonLink.setOnClickListener(this);

      buttonLink = (ImageButton)findViewById(R.id.indicator_repeat);
      if (buttonLink != null)
         buttonLink.setOnClickListener(this);

      // Many methods use recyclerView without a null check, so the layout must contain this view.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeIndex == -1)
         themeIndex = AppInfo.getLabelResId(this);

      // true when track info was showing or being fetched before the restart
      boolean restoringTrackInfo;
      // Restores the fields written by onSaveInstanceState, using the same keys.
      if (savedInstanceState != null)
      {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            restoringTrackInfo = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
         pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
      }
      else
         restoringTrackInfo = false;

      Intent intent = getIntent();
      // Launch extras are read only on a fresh start, so a restart does not auto-play again.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      pendingAutoPlay = false;
      // While the manager is already loading, no second request is sent; its broadcast will
      // deliver the playlist.
      if (!Audio532629_PlaylistManager.isLoading(this))
      {
         // create the playlist
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio532629_track_types, R.array.Audio532629_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // A normal start accepts a saved file up to one day old (86,400,000 ms); when track
            // info is showing or being restored, maxAge 0 is passed instead.
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         }
         else
         {
            // create the static playlist
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.key = "Audio532629/playlist_973729_495624_532629";
            // A static playlist is built at once from the four resource arrays and shown without
            // the manager.
            Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio532629_track_files, R.array.Audio532629_track_titles, R.array.Audio532629_track_descriptions, R.array.Audio532629_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getPlaylistMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.activityClassName = this.getClass().getName();
            playlist = resourceExpander.build();

            refreshAdapter();
         }
      }
      else
      {
         // Only a fresh start recomputes the flags; a restart already has them from saved state.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532629_track_types, R.array.Audio532629_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Audio532629_PlaylistManager.isExpanding(this))
            showRefreshItem();
      }

      // Hardware volume keys control the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, contentAdLayout);

      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();

      // White means no swatch yet, so theme colors are used until onToolbarSwatchReady supplies
      // others.
      applyThemeColors(Color.WHITE);
   }

   /**
    * Dialog 2 is the track info view, filled in onPrepareDialog; dialog 3 is the progress shown
    * while that info is fetched.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog result = null;
      switch (id)
      {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                      .setView(trackInfoView)
                                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                      {
                                         @Override
                                         public final void onClick(DialogInterface dialog, int whichButton)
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

         case 3:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                                   {
                                      @Override
                                      public final void onCancel(DialogInterface arg0)
                                      {
                                         // removeDialog discards the managed dialog so the next
                                         // showDialog(3) builds it again; with no task running,
                                         // cancelling only closes it.
                                         if (trackInfoTask != null)
                                         {
                                            trackInfoTask.cancel(true);
                                            trackInfoTask = null;
                                            pendingItem = null;
                                            removeDialog(3);
                                         }
                                      }
                                   }
            );
            result = pd;
            break;

         default:
            result = super.onCreateDialog(id);
            break;
      }

      return result;
   }

   /**
    * Cancels a running info fetch and stops the blinker; bindings and receivers are released in
    * onStop.
    */
   @Override
   protected void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingItem = null;
      audioService = null;
      if (titleBlinker != null)
      {
         titleBlinker.stop();
      }
      super.onDestroy();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Saves scroll position and playback state whenever the activity leaves the foreground.
      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * Dialog 2 is filled from the track info fields; dialog 3 starts the fetch that ends in
    * showTrackInfo.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == 2)
      {
         if (showingTrackInfo)
         {
            if (trackInfoView != null)
            {
               // An empty or null title shows the track_has_no_title text instead.
               TextView dialogTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (dialogTextView != null)
                  dialogTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               dialogTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

               // Each of the artist, album, year, shoutcast and description sections, heading and
               // divider included, is shown only when its text is non-empty.
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (artistHeading != null)
                     artistHeading.setVisibility(View.VISIBLE);
                  if (artistLine != null)
                     artistLine.setVisibility(View.VISIBLE);
                  if (dialogTextView != null)
                  {
                     dialogTextView.setText(trackInfoArtist);
                     dialogTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null)
                     artistHeading.setVisibility(View.GONE);
                  if (artistLine != null)
                     artistLine.setVisibility(View.GONE);
                  if (dialogTextView != null)
                     dialogTextView.setVisibility(View.GONE);
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               dialogTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (albumHeading != null)
                     albumHeading.setVisibility(View.VISIBLE);
                  if (albumLine != null)
                     albumLine.setVisibility(View.VISIBLE);
                  if (dialogTextView != null)
                  {
                     dialogTextView.setText(trackInfoAlbum);
                     dialogTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null)
                     albumHeading.setVisibility(View.GONE);
                  if (albumLine != null)
                     albumLine.setVisibility(View.GONE);
                  if (dialogTextView != null)
                     dialogTextView.setVisibility(View.GONE);
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               dialogTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (yearHeading != null)
                     yearHeading.setVisibility(View.VISIBLE);
                  if (yearLine != null)
                     yearLine.setVisibility(View.VISIBLE);
                  if (dialogTextView != null)
                  {
                     dialogTextView.setText(trackInfoYear);
                     dialogTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null)
                     yearHeading.setVisibility(View.GONE);
                  if (yearLine != null)
                     yearLine.setVisibility(View.GONE);
                  if (dialogTextView != null)
                     dialogTextView.setVisibility(View.GONE);
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               dialogTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (shoutcastHeading != null)
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  if (shoutcastLine != null)
                     shoutcastLine.setVisibility(View.VISIBLE);
                  if (dialogTextView != null)
                  {
                     dialogTextView.setText(trackInfoShoutcast);
                     dialogTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeading != null)
                     shoutcastHeading.setVisibility(View.GONE);
                  if (shoutcastLine != null)
                     shoutcastLine.setVisibility(View.GONE);
                  if (dialogTextView != null)
                     dialogTextView.setVisibility(View.GONE);
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               dialogTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (descriptionHeading != null)
                     descriptionHeading.setVisibility(View.VISIBLE);
                  if (descriptionLine != null)
                     descriptionLine.setVisibility(View.VISIBLE);

                  if (dialogTextView != null)
                  {
                     dialogTextView.setText(trackInfoDescription);
                     dialogTextView.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Posted so it runs after layout, when the scroll view can reach the saved
                        // offset.
                        scrollView.post(new Runnable()
                                        {
                                           @Override
                                           public final void run()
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
                  if (dialogTextView != null)
                     dialogTextView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3)
      {
         final AudioItem item = pendingItem;
         if (item != null)
         {
            // Live streams fetch stream metadata unless the URL equals lastBadHtml, in which case
            // empty info is shown at once.
            if (item.type.isLive())
            {
               String trackUri = item.url;
               if (isDifferentFromLastHtml(trackUri))
               {
                  pendingItem = item;
                  MetadataTask2 metadataTask = new MetadataTask2(new Audio532629MetadataCallback(this, item));
                  trackInfoTask = metadataTask;
                  metadataTask.execute(trackUri);
               }
               else
                  showTrackInfo(item, TrackInfo2.empty());
            }
            else
            {
               // Other items fetch tag metadata: assets through a file descriptor, anything else
               // by URL.
               pendingItem = item;
               Audio532629TrackInfoCallback uriLoaded = new Audio532629TrackInfoCallback(this, item);

               if (item.isAsset())
               {
                  AssetMetadataTask assetTask = new AssetMetadataTask(uriLoaded);
                  trackInfoTask = assetTask;
                  try
                  {
                     String trackUri = item.url;
                     // Assets are opened relative to the playlist folder: folder "audio" and URL
                     // "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the URL as it is.
                     String prefixFolder = playlist != null ? playlist.folder : null;
                     if (prefixFolder != null && !"".equals(prefixFolder))
                        trackUri = prefixFolder + "/" + trackUri;
                     AssetFileDescriptor fd = getAssets().openFd(trackUri);
                     assetTask.execute(fd);
                  }
                  catch (IOException e)
                  {
                     // A missing asset still ends in a dialog, posted through
                     // Audio532629ShowTrackInfo.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingItem = null;
                     if (mainHandler != null)
                     {
                        mainHandler.post(new Audio532629ShowTrackInfo(this, item));
                     }
                  }
               }
               else
               {
                  FileMetadataTask fileTask = new FileMetadataTask(uriLoaded);
                  trackInfoTask = fileTask;
                  fileTask.execute(item.url);
               }
            }
         }
         else
         {
            // With no pending item, an error is posted instead of a fetch.
            if (mainHandler != null)
            {
               mainHandler.post(new Audio532629TrackInfoError(this));
            }
         }
      }
   }

   /**
    * Binds both services, registers the three receivers and refreshes the controls.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Read on each start.
      playerType = PodcastPreferences.getPlayerType(this);
      // Binds with the START action and player type 0; serviceBindRequested blocks a second bind
      // until onStop.
      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;
         Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound)
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

      // setup the broadcast receivers
      if (audioReceiver == null)
      {
         IntentFilter audioFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         // Each receiver is registered only when not already present, and onStop clears all three
         // so the next start registers them again.
         if (audioReceiver != null)
            localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }

      if (playlistReceiver == null)
      {
         IntentFilter playlistFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532629.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }

      // If the service is not connected yet, this shows the no-track state; onServiceConnected
      // refreshes the controls again.
      refreshPlayerControls();
   }

   /**
    * Undoes onStart: saves an expandable playlist, stops the cache sync, unbinds both services and
    * unregisters the receivers.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Skipped while the manager is already saving.
      if (playlistExpandable)
         if (!Audio532629_PlaylistManager.isSaving(this))
            savePlaylist();

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (serviceBound || serviceBindRequested)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      // Tear down the audio broadcast receivers
      if (audioReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      // Tear down the ringtone broadcast receiver
      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      // Tear down the playlist broadcast receiver
      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Dropped so they are looked up again after the next start.
      trackTitleView = null;
      seekBar = null;
      hideRefreshItem();
   }

   /**
    * Keeps share only when enabled and refresh only when needed, and starts any deferred refresh
    * progress.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // set up the share menu item
      MenuItem shareItem;
      if (shareMenuEnabled)
      {
         shareItem = menu.findItem(R.id.share);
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
         menu.removeItem(R.id.share);

      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
            showRefreshItem();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu items that match the stored shuffle and repeat modes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // mark the correct shuffle mode menu item
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null)
      {
         SubMenu submenu = shuffleMenuItem.getSubMenu();
         if (submenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            int shuffleItemId = R.id.shuffle_mode_on;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
               shuffleItemId = R.id.shuffle_mode_off;

            MenuItem menuItem = submenu.findItem(shuffleItemId);
            if (menuItem != null)
               menuItem.setChecked(true);
         }
      }

      // mark the correct repeat mode menu item
      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null)
      {
         SubMenu submenu = repeatMenuItem.getSubMenu();
         if (submenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int repeatItemId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  repeatItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatItemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem menuItem = submenu.findItem(repeatItemId);
            if (menuItem != null)
               menuItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onToolbarSwatchReady(int vibrantRgb, int textSwatchRgb)
   {
      // A white vibrant color is treated as no color and leaves the control bar background alone;
      // the text color always goes to applyThemeColors, where white again means the theme's color.
      if (vibrantRgb != Color.WHITE)
      {
         toolbarColor = vibrantRgb;
         LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (controlsLayout != null)
            controlsLayout.setBackgroundColor(toolbarColor);
      }

      applyThemeColors(textSwatchRgb);
   }

   /**
    * Loads the banner again after a delayed ad load.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, contentAdLayout);
   }

   /**
    * retainingInstance is set here and cleared in onPause.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
}
