/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService handling downloads. onCreate either builds the playlist straight from
 * resource arrays or asks Audio532642_PlaylistManager to load or expand it; results come back as
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist. onStart binds both
 * services and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them. Playback commands go to the service as startService intents, and its state broadcasts
 * update the seek bar, title and play/pause buttons. Shuffle and repeat modes are stored in shared
 * preferences and copied to both the activity's playlist and the service's. Setting a track as a
 * ringtone first obtains write-settings permission, then storage permission, with the request kept
 * in pendingPermRequest and pendingPermAction until SetRingtoneService takes it.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so refreshList passes this instance three times when
 * it builds the adapter.
 */
public class Audio532642
   extends AndromoActivity
   implements
   View.OnClickListener,
   PlaylistAdapter.ItemClickListener ,
   PlaylistAdapter.ContextMenuListener
{
   /**
    * Permission request codes given to requestPermissions. onRequestPermissionsResult switches on
    * them to choose the RingtoneManager type, and they are also stored in pendingPermRequest so
    * the storage step can be replayed after the write-settings screen returns.
    */
   private static final int REQ_PERM_SET_AS_RINGTONE = 1;
   private static final int REQ_PERM_SET_AS_NOTIFICATION = 2;
   private static final int REQ_PERM_SET_AS_ALARM = 3;
   /**
    * Request code for the system write-settings screen. onActivityResult matches it and, if
    * writing is now allowed, continues to the storage-permission step with the stored request.
    */
   private static final int REQ_CODE_WRITE_SETTINGS = 50;

   /**
    * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
    * DLG_PROGRESS starts the metadata lookup, and DLG_TRACK_INFO shows its result.
    */
   private static final int DLG_TRACK_INFO = 2;
   private static final int DLG_PROGRESS = 3;

   /**
    * Context-menu group ids. Each menu entry carries one of these as its group and the playlist
    * position as its item id, and onContextItemSelected dispatches on the group.
    */
   private static final int MENU_GRP_RINGTONE = 1;
   private static final int MENU_GRP_NOTIFICATION = 2;
   private static final int MENU_GRP_ALARM = 3;
   private static final int MENU_GRP_SHARE_TRACK = 4;
   private static final int MENU_GRP_TRACK_INFO = 6;
   /**
    * Download and playback groups. onCreateItemContextMenu adds only the download, cancel and
    * delete entries for cacheable items, while onContextItemSelected handles every group listed
    * here.
    */
   private static final int MENU_GRP_DOWNLOAD_AND_PLAY = 11;
   private static final int MENU_GRP_DOWNLOAD = 12;
   private static final int MENU_GRP_CANCEL_DOWNLOAD = 13;
   private static final int MENU_GRP_PLAY = 14;
   private static final int MENU_GRP_PLAY_STREAM = 15;
   private static final int MENU_GRP_PAUSE = 16;
   private static final int MENU_GRP_STOP = 17;
   private static final int MENU_GRP_START_OVER = 18;
   private static final int MENU_GRP_DELETE_DOWNLOAD = 19;

   /**
    * Both are created in onCreate. layoutManager also stores and restores the scroll position:
    * savePlaylistState writes the first fully visible row under "listIndex", and refreshList
    * scrolls back to it.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private static boolean firstRun = true;

   /**
    * Static, so all instances of this activity share one checker. isParentReachable asks it with
    * the "material" tag.
    */
   private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();


   /**
    * The activity's current playlist. onServiceConnected replaces it with the service's own
    * instance when isSameAs matches, so both then share one index and state.
    * PlaylistManagerReceiver replaces it when a load or expand finishes.
    */
   private Playlist playlist;

   /**
    * autoPlayTrack comes from the "AutoPlayTrack" extra, and only on a fresh launch. It is used
    * and reset to -1 either in refreshList or in onServiceConnected, whichever runs when both the
    * playlist and the service are present. onCreate sets autoPlayPending to false.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;


   /**
    * Re-read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;


   /**
    * updatePlaybackUi looks this up again on each call and onStop nulls it. Position broadcasts
    * and progressUpdater update the bar only while it is non-null, which stops the one-second
    * polling once the activity is stopped.
    */
   private SeekBar seekBar;

   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * The last text passed to setTrackTitle, saved as "StatusText" across recreation. Several paths
    * compare it with the no_track string to decide whether a real title is already showing.
    */
   private String statusText;

   private int toolbarColor;

   private ImageButton playButton;
   private ImageButton pauseButton;


   /**
    * refreshItem is the refresh menu item, and is non-null only if needRefreshAction was true when
    * the menu was created. needRefreshAction becomes true when the playlist is expandable, that
    * is, when it must be loaded or expanded through the manager service.
    */
   private MenuItem refreshItem;
   private boolean needRefreshAction;
   private boolean playlistExpandable;

   /**
    * Found through AppInfo.getLabelResId in onCreate while it is still -1, and passed to
    * AppInfo.getAppName to build the share text used when there is nothing else to share.
    */
   int themeIndex = -1;

   /**
    * Request code and playlist position of a set-as request still in progress, with -1 meaning
    * none. Every denial, cancel and completion resets both, and both are saved in the instance
    * state so a recreated activity can finish the chain.
    */
   private int pendingPermRequest = -1;
   private int pendingPermAction = -1;

   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingInstance;
   /**
    * Texts for the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
    * they are saved and restored so the dialog can be rebuilt after recreation.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   private View trackInfoView;
   int trackInfoScrollY;
   /**
    * The item whose metadata is being fetched and the task fetching it. Cancelling the progress
    * dialog or destroying the activity cancels the task. pendingItem is saved as a parcelable so
    * the lookup can resume.
    */
   AudioItem pendingItem;
   MetadataTask pendingTask;
   /**
    * volatile guarantees that a write from any thread is seen by the main thread. isNewBadHtml
    * compares a stream URL against it, and on a match the live-stream metadata query is skipped.
    */
   volatile String lastBadHtml;
   /**
    * Remembers that the refresh progress should show even though the menu item does not exist yet.
    * onCreateOptionsMenu checks it and replays showRefreshAction.
    */
   private boolean startProgressFlag;
   /**
    * One Toast reused by showToast, so a quick run of mode changes replaces the text on screen
    * instead of queueing several toasts.
    */
   private Toast toast=null;
   /**
    * Starting tints, which applyThemeColors replaces with theme-derived colors during onCreate.
    */
   private int activeTint = -536870913;
   private int inactiveTint = -536870913;

   /**
    * bindRequested is set just before bindService and serviceBound once onServiceConnected runs.
    * onStop unbinds when either is true and then clears both, so a bind that has not connected yet
    * is still released.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;

   /**
    * These flags decide which context-menu entries onCreateItemContextMenu adds and are checked
    * again when an entry is chosen. showShareAction decides whether the toolbar share item is
    * pinned or removed.
    */
   private boolean allowRingtone = true;
   private boolean allowNotification = true;
   private boolean allowAlarm = true;
   private boolean allowShare = true;
   private boolean showShareAction = true;

   /**
    * Taken from the binder and cleared in onDestroy. It is not cleared on disconnect, which is why
    * most callers null-check it before every use.
    */
   private AudioService audioService;
   /**
    * cacheBound first holds the return value of bindService, then becomes true when the connection
    * arrives. onStop unbinds only while it is true.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;

   /**
    * Each receiver is null while unregistered. onStart creates and registers one only when it is
    * null, and onStop unregisters and nulls it, so a receiver is never registered twice.
    */
   private AudioServiceReceiver serviceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   private boolean blinkVisible = false;

   /**
    * While playback is paused, each tick flips the elapsed-time view between visible and
    * invisible. resetBlink stops the timer and leaves the view visible.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // The view stays null until setCurrentTimeText first looks it up, so early ticks do
         // nothing.
         if( currentTimeView != null )
         {
            currentTimeView.setVisibility( blinkVisible? View.VISIBLE: View.INVISIBLE );
            // Toggled after each tick, so the next tick applies the opposite visibility.
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Created while the activity is being constructed on the main thread, so runnables posted to
    * it, such as the track info results, run on the main thread.
    */
   private final Handler handler = new Handler();
   /**
    * The display rotation recorded in onCreate.
    */
   private int lastRotation=-1;


   /**
    * Local broadcasts stay inside this process. All three receivers are registered through this
    * manager.
    */
   private LocalBroadcastManager broadcastManager;


   private static String getEventName()
   {
      // "Audio".toLowerCase() gives "audio", so the result is "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Builds the share text for one item. Example: title "A", album "B", artist "C" and an empty
    * year give "A (B, C)". A cacheable item then gets " " plus its URL. An item without a title
    * falls back to its URL alone. The result is wrapped in the listening_to string, or is empty
    * when there is nothing to show.
    */
   private String describeItem(AudioItem item)
   {
      String description = "";

      if( item != null )
      {
         String title = item.title;

         if( (title != null) && (title.length() > 0) )
         {
            String album = item.album;
            String artist = item.artist;
            // The third detail slot is filled from the item's year field.
            String trackNum = item.year;
            boolean hasAlbum = ( album != null && album.length() > 0 );
            boolean hasArtist = ( artist != null && artist.length() > 0 );
            boolean hasTrackNum = ( trackNum != null && trackNum.length() > 0 );

            // Parentheses are added only when at least one detail exists. Title "A" alone stays
            // "A", and album "B" with year "Y" gives "A (B, Y)".
            if( hasAlbum || hasArtist || hasTrackNum )
            {
               String details = title + " (";

               if( hasAlbum )
               {
                  details += album;

                  if( hasArtist )
                  {
                     details += ( ", " + artist );
                  }

                  if( hasTrackNum )
                  {
                     details += ( ", " + trackNum );
                  }
               }
               else if( hasArtist )
               {
                  details += artist;

                  if( hasTrackNum )
                  {
                     details += ( ", " + trackNum );
                  }
               }
               else if( hasTrackNum )
               {
                  details += trackNum;
               }

               title = details + ")";
            }

            description = title;

            // Only cacheable items get their URL appended after the title text.
            if( item.isCacheable() )
            {
               if( description.length() > 0 )
               {
                  description += " ";
               }

               description += item.url;
            }
         }
         else
         {
            // Without a title, the description is the URL, or stays empty when the URL is null or
            // empty.
            String source = item.url;

            if( (source != null) && (source.length() > 0) )
            {
               description = item.url;
            }
         }
      }

      // An empty result is returned unformatted, and callers test for length 0 to substitute the
      // app-name message.
      return ( description.length() > 0 )? getString( R.string.listening_to, description ): "";
   }

   private SharedPreferences getPrefs()
   {
      // A file named after the package plus ".AudioActivity" holds REPEAT_MODE and PLAYLIST_MODE.
      // It is separate from the activity-private getPreferences file that keeps the list position
      // and player state.
      return getSharedPreferences( getPackageName() + ".AudioActivity", MODE_PRIVATE );
   }

   /**
    * Reads the stored repeat mode, defaulting to OFF. valueOf never returns null and throws for an
    * unknown name, so the fallback chain to the playlist, then the service, then OFF runs only
    * when getPrefs returns null.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();

      if( prefs != null )
      {
         String repeatModeName = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
         repeatMode = Playlist.RepeatMode.valueOf( repeatModeName );
      }

      if( repeatMode == null )
      {
         if( playlist != null )
         {
            repeatMode = playlist.repeatMode;
         }
         else if( audioService != null )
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
    * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL. The fallback to the
    * playlist, the service or SEQUENTIAL runs only when getPrefs returns null.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();

      if( prefs != null )
      {
         String shuffleModeName = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
         mode = Playlist.ShuffleMode.valueOf( shuffleModeName );
      }

      if( mode == null )
      {
         if( playlist != null )
         {
            mode = playlist.shuffleMode;
         }
         else if( audioService != null )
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
    * Stores the request first, because the dialog callback and onRequestPermissionsResult read it
    * from the fields. If storage write is already granted, the ringtone work runs at once and the
    * fields are cleared. Otherwise the system prompt is shown, preceded by an explanation dialog
    * when Android says the user declined before.
    */
   private void requestStoragePermission( int id, int actionId )
   {
      pendingPermRequest = id;
      pendingPermAction = actionId;

      // A granted permission skips every prompt and goes straight to the else branch.
      if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
      {
         // should we ask the user again?

         if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
         {
            //yes, app has previously asked for permission

            showConfirmDialog( getString( R.string.file_save_permission_request ),
               new DialogInterface.OnClickListener()
            {
               // OK requests the permission with the stored pendingPermRequest, so the field must
               // still be set when the button is pressed. The answer arrives in
               // onRequestPermissionsResult.
               @Override
               public void onClick( DialogInterface dialog, int butn )
               {
                  switch( butn )
                  {
                     case Dialog.BUTTON_POSITIVE:
                     {
                        // ok to request permission again
                        ActivityCompat.requestPermissions( Audio532642.this, new String[]
                           {
                              Manifest.permission.WRITE_EXTERNAL_STORAGE
                           }, pendingPermRequest );
                     }
                     break;

                     // Cancel, or any button other than OK, drops the pending request.
                     case Dialog.BUTTON_NEGATIVE:
                     default:
                     {
                        pendingPermRequest = -1;
                        pendingPermAction = -1;
                     }
                     break;
                  }
               }
            },
               new DialogInterface.OnCancelListener()
               {
                  // Dismissing the dialog with back or an outside tap also drops the pending
                  // request.
                  @Override
                  public void onCancel( DialogInterface dialog )
                  {
                     pendingPermRequest = -1;
                     pendingPermAction = -1;
                  }
               }
            );
         }
         else
         {
            // don't have permission but we haven't asked yet; go ahead and ask

            ActivityCompat.requestPermissions( this, new String[]
               {
                  Manifest.permission.WRITE_EXTERNAL_STORAGE
               }, id );
         }
      }
      else
      {
         // Maps the request code to a RingtoneManager type. An unknown code starts nothing, but
         // the pending fields are still cleared below.
         switch( id )
         {
            case REQ_PERM_SET_AS_RINGTONE:
               setAsRingtone( actionId, RingtoneManager.TYPE_RINGTONE );
               break;

            case REQ_PERM_SET_AS_NOTIFICATION:
               setAsRingtone( actionId, RingtoneManager.TYPE_NOTIFICATION );
               break;

            case REQ_PERM_SET_AS_ALARM:
               setAsRingtone( actionId, RingtoneManager.TYPE_ALARM );
               break;
         }

         pendingPermRequest = -1;
         pendingPermAction = -1;
      }
   }

   /**
    * Before API 23 (M), writing system settings is granted at install time, so the method reports
    * true.
    */
   private boolean canWriteSettings()
   {
      boolean ok = true;

      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
      {
         ok = Settings.System.canWrite( this );
      }

      return ok;
   }

   /**
    * Stores the request, then explains why the permission is needed. OK opens the system
    * write-settings screen for this package. The result comes back through onActivityResult under
    * REQ_CODE_WRITE_SETTINGS, which checks again and continues to requestStoragePermission.
    */
   private void requestWriteSettingsPermission( int id, int actionId )
   {
      pendingPermRequest = id;
      pendingPermAction = actionId;

      showConfirmDialog( getString( R.string.write_settings_permission_request ),
         new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick( DialogInterface dialog, int butn )
         {
            switch( butn )
            {
               case Dialog.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                  // The "package:" URI makes the settings screen open on this app's own entry.
                  intent.setData( Uri.parse( "package:" + getPackageName() ) );
                  startActivityForResult( intent, REQ_CODE_WRITE_SETTINGS );
               }
               break;

               case Dialog.BUTTON_NEGATIVE:
               default:
               {
                  pendingPermRequest = -1;
                  pendingPermAction = -1;
               }
               break;
            }
         }
      },
         new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel( DialogInterface dialog )
         {
            pendingPermRequest = -1;
            pendingPermAction = -1;
         }
      }
      );
   }

   /**
    * Gives the localized label used in the error toasts. It throws for any value other than the
    * three RingtoneManager types, so callers may pass only those.
    */
   private String getRingtoneTypeName( int type )
   {
      String name;

      switch( type )
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            name = getString( R.string.ringtone );
         }
         break;

         case RingtoneManager.TYPE_NOTIFICATION:
         {
            name = getString( R.string.notification_sound );
         }
         break;

         case RingtoneManager.TYPE_ALARM:
         {
            name = getString( R.string.alarm_sound );
         }
         break;

         default:
         {
            throw new IllegalArgumentException( "Invalid type: " + type );
         }
      }

      return name;
   }

   /**
    * pos is a playlist index. External storage must be mounted and the playlist present, and the
    * index must be valid. Live streams are refused, and on devices without a phone the ringtone
    * type is refused. Otherwise SetRingtoneService is started with the item, the playlist folder
    * and the type, and reports back through the SetRingtoneReceiver actions.
    */
   private void setAsRingtone( int pos, final int type )
   {
      if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
      {
         if( playlist != null )
         {
            AudioItem item = null;

            // An out-of-range index leaves item null, which leads to the "could not get selected
            // item" toast.
            if( playlist.isValidIndex( pos ) )
            {
               item = playlist.getItem( pos );
            }

            if( item != null )
            {
               // A live stream has no finite file that could be used as a sound.
               if( item.type.isLive() )
               {
                  String msg = getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) );
                  Toast.makeText( Audio532642.this, msg, Toast.LENGTH_LONG ).show();
               }
               else if( !hasTelephony() && ( type == RingtoneManager.TYPE_RINGTONE ) )
                  {
                     Toast.makeText( Audio532642.this,
                     R.string.unable_to_set_ringtone_on_wifi,
                                     Toast.LENGTH_LONG
                                   )
                                   .show();
                  }
               else
                  {
                     Intent setRingtoneIntent = new Intent( Audio532642.this, SetRingtoneService.class );
                     setRingtoneIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", item );
                     // The folder is sent along with the item so the service can resolve an item
                     // path relative to the playlist folder.
                     setRingtoneIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                     setRingtoneIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", type );
                     Audio532642.this.startService( setRingtoneIntent );
                  }
            }
            else
            {
               Toast.makeText( Audio532642.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG )
                    .show();
            }
         }
         else
         {
            Toast.makeText( Audio532642.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
         }
      }
      else
      {
         String msg = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) );
         Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
      }
   }

   /**
    * Assumes a phone when no TelephonyManager is available. Only PHONE_TYPE_NONE makes the result
    * false. It is also used to hide the ringtone menu entry.
    */
   private boolean hasTelephony()
   {
      boolean hasTelephony = true;
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

      if( telephonyManager != null )
      {
         if( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
         {
            // this is a Wifi-only tablet

            hasTelephony = false;
         }
      }

      return hasTelephony;
   }

   /**
    * Sets the mode on the activity's playlist and on the service's playlist, shuffling each when
    * the mode is SHUFFLE. It then updates the indicator, stores the mode under PLAYLIST_MODE and
    * shows toastMsg if that is non-empty. Menu paths pass null, so they show no toast.
    */
   private void setPlaylistMode( Playlist.ShuffleMode mode, String toastMsg )
   {
      if( playlist != null )
      {
         playlist.shuffleMode = mode;

         if( mode == Playlist.ShuffleMode.SHUFFLE )
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;

      if( audioService != null )
      {
         servicePlaylist = audioService.getPlaylist();
      }

      if( servicePlaylist != null )
      {
         servicePlaylist.shuffleMode = mode;

         if( mode == Playlist.ShuffleMode.SHUFFLE )
         {
            if( playlist != null )
            {
               // The service's playlist gets a shuffle of its own only when isEqualTo reports it
               // differs from the activity's. With no activity playlist, the service's is always
               // shuffled.
               if( !servicePlaylist.isEqualTo( playlist ) )
               {
                  // don't shuffle the same playlist a second time

                  servicePlaylist.shuffle();
               }
            }
            else
            {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator( mode );

      SharedPreferences prefs = getPrefs();
      // commit writes synchronously, so the new mode is on disk before a later getShuffleMode or
      // getRepeatMode reads it back.
      SharedPreferences.Editor editor = ( prefs != null )? prefs.edit(): null;

      if( editor != null )
      {
         editor.putString( "PLAYLIST_MODE", mode.name() );
         editor.commit();
      }

      if( ( toastMsg != null ) && ( toastMsg.length() > 0 ) )
      {
         showToast( toastMsg );
      }
   }

   /**
    * Pushes the mode to the service first, then to the local playlist and the indicator, and
    * stores it under REPEAT_MODE. A null toastMsg from the options menu suppresses the toast.
    */
   private void setRepeatMode( Playlist.RepeatMode mode, String toastMsg )
   {
      if( audioService != null )
      {
         audioService.setRepeatMode( mode );
      }

      if( playlist != null )
      {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator( mode );

      SharedPreferences prefs = getPrefs();
      SharedPreferences.Editor editor = ( prefs != null )? prefs.edit(): null;

      if( editor != null )
      {
         editor.putString( "REPEAT_MODE", mode.name() );
         editor.commit();
      }

      if( ( toastMsg != null ) && ( toastMsg.length() > 0 ) )
      {
         showToast( toastMsg );
      }
   }

   /**
    * Creates the Toast on first use and then only changes its text. A null or empty message is
    * ignored.
    */
   private void showToast( String msg )
   {
      if( ( msg != null ) && ( msg.length() > 0 ) )
      {
         if( toast == null )
         {
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
         }

         if( toast != null )
         {
            toast.setText( msg );
            toast.show();
         }
      }
   }

   /**
    * The same listener serves both buttons and tells them apart by its which-button argument. Back
    * or an outside tap goes to cancelListener instead, so callers have to handle all three
    * outcomes.
    */
   private void showConfirmDialog( String msg,
                             DialogInterface.OnClickListener listener,
                             DialogInterface.OnCancelListener cancelListener
   )
   {
      new android.support.v7.app.AlertDialog.Builder( this )
      .setMessage( msg )
      .setPositiveButton( android.R.string.ok, listener )
      .setNegativeButton( android.R.string.cancel, listener )
      .setOnCancelListener( cancelListener )
      .create()
      .show();
   }

   /**
    * True only when both objects exist and the activity's playlist isSameAs the service's.
    * Transport buttons, seeking, service broadcasts and the playback UI all rely on this check.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return ( audioService != null )
      &&  ( playlist != null )
      && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only when the caller reports a track
    * and the service is playing this playlist. Button references are found lazily and cached.
    */
   private void updatePlayPauseButtons( boolean haveTrackTitle )
   {
      boolean hasTrack = haveTrackTitle && isPlayingCurrentPlaylist();

      if( playButton == null )
      {
         playButton = (ImageButton) findViewById( R.id.play );
      }

      if( playButton != null )
      {
         if( hasTrack )
         {
            playButton.setVisibility( View.GONE );
         }
         else
         {
            playButton.setVisibility( View.VISIBLE );
         }
      }

      if( pauseButton == null )
      {
         pauseButton = (ImageButton) findViewById( R.id.pause );
      }

      if( pauseButton != null )
      {
         if( hasTrack )
         {
            pauseButton.setVisibility( View.VISIBLE );
         }
         else
         {
            pauseButton.setVisibility( View.GONE );
         }
      }
   }

   private void setTrackTitle( String title )
   {
      // The text is stored in statusText even when the view cannot be found, so it is still saved
      // across recreation.
      statusText = title;

      if( trackTitleView == null )
      {
         trackTitleView = (TextView) findViewById( R.id.track_title );
      }

      if( trackTitleView != null )
      {
         trackTitleView.setText( title );
      }
   }

   /**
    * Cached lookup. playTrack and onStop clear trackTitleView, and onStop clears seekBar, which
    * forces fresh lookups later.
    */
   private void setCurrentTimeText( String s )
   {
      if( currentTimeView == null )
      {
         currentTimeView = (TextView) findViewById( R.id.time_current );
      }

      if( currentTimeView != null )
      {
         currentTimeView.setText( s );
      }
   }

   private void setTotalTimeText( String s )
   {
      if( totalTimeView == null )
      {
         totalTimeView = (TextView) findViewById( R.id.time_total );
      }

      if( totalTimeView != null )
      {
         totalTimeView.setText( s );
      }
   }

   /**
    * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis as its age
    * limit. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
    * receiver fall back to expandPlaylist. onCreate passes 0 instead of one day while track info
    * is showing or pending.
    */
   private void loadPlaylist( long maxAgeMillis )
   {
      Intent intent = new Intent( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.action.LOAD", null, this, Audio532642_PlaylistManager.class );
      intent.putExtra( "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532642_playlist.json" );
      intent.putExtra( "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
      startService( intent );
   }


   /**
    * OFF and unknown modes use the plain repeat icon with the inactive tint. ONE_TRACK uses the
    * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
    */
   private void updateRepeatIndicator( Playlist.RepeatMode mode )
   {
      ImageView button = (ImageView) findViewById( R.id.indicator_repeat );

      if( button != null )
      {
         switch( mode )
         {
            case OFF:
            {
               button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
               button.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
            }
            break;

            case ONE_TRACK:
            {
               button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
               button.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
            }
            break;

            case ALL_TRACKS:
            {
               button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
               button.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
               button.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
            }
            break;

            default:
            {
               button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
               button.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
            }
            break;
         }
      }
   }

   /**
    * SHUFFLE changes only the tint and keeps the current drawable. SEQUENTIAL and unknown modes
    * reset the icon and use the inactive tint.
    */
   private void updateShuffleIndicator( Playlist.ShuffleMode mode )
   {
      ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );

      if( button != null )
      {
         switch( mode )
         {
            case SEQUENTIAL:
            {
               button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
               button.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
            }
            break;

            case SHUFFLE:
            {
               button.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
            }
            break;

            default:
            {
               button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
               button.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
            }
            break;
         }
      }
   }

   /**
    * Moves the playlist's index to idx, then takes the row's item from the adapter, so
    * recyclerView must already exist. Only when that item and the service both exist does it hand
    * the playlist to the service and send the play action with TRACK_INDEX. After that it binds if
    * needed, or refreshes the UI when already bound.
    */
   private void playTrack( int idx )
   {
      if( playlist != null )
      {
         playlist.setCurrentIndex( idx );
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = ( adapter != null )? (AudioItem) adapter.getItem( idx ): null;

      if( ( item != null ) && ( audioService != null ) )
      {
         audioService.setPlaylist( playlist );
         audioService.startIndex = 0;
         audioService.setAutoStart( false );

         Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
         intent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", idx );

         startService( intent );

         // Clearing the cached view makes the next setTrackTitle look it up again.
         trackTitleView = null;

         if( !serviceBound )
         {
            bindRequested = true;
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
         }
         else
         {
            updatePlaybackUi();
         }
      }
   }

   /**
    * Stores the first fully visible row, using 0 when no row is fully visible, plus the playlist's
    * playback state name and current index, in the activity-private preferences. It runs in
    * onPause and before a manual refresh.
    */
   private void savePlaylistState()
   {
      if( layoutManager != null )
      {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();

         if( index == RecyclerView.NO_POSITION )
         {
            index = 0;
         }

         SharedPreferences prefs = getPreferences( MODE_PRIVATE );
         SharedPreferences.Editor editor = ( prefs != null )? prefs.edit(): null;

         if( editor != null )
         {
            editor.putInt( "listIndex", index );

            if( playlist != null )
            {
               editor.putString( "playerState", playlist.playbackState.name() );
               editor.putInt( "currentTrack", playlist.getCurrentIndex() );
            }

            editor.commit();
         }
      }
   }

   /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
   private void startCacheSync()
   {
      if( (cacheService == null) || (playlist == null) )
      {
         return;
      }
      // A sync already running is cancelled and replaced, so only the newest playlist is checked.
      // refreshList and the cache connection both call this, and whichever comes second finds both
      // pieces present.
      if( cacheTask != null )
      {
         cacheTask.cancel( true );
      }
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
   }

   /**
    * Starts a cache sync, creates the adapter or hands it the new playlist, scrolls back to the
    * saved row, and then plays a pending auto-play request when both the playlist and the service
    * are present.
    */
   void refreshList()
   {
      if( recyclerView == null )
      {
         return;
      }
      startCacheSync();

      PlaylistAdapter adapter;

      if( recyclerView.getAdapter() == null )
      {
         // The adapter receives this activity as context, as row-click listener and as
         // context-menu listener, plus the row layout for this playlist.
         adapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio532642 );
         recyclerView.setAdapter( adapter );
      }
      else
      {
         adapter = (PlaylistAdapter) recyclerView.getAdapter();

         if( adapter != null )
         {
            adapter.setPlaylist( playlist );
         }
      }

      SharedPreferences prefs = getPreferences( MODE_PRIVATE );

      if( prefs != null )
      {
         // Restores the row that savePlaylistState stored, or 0 the first time.
         int index = prefs.getInt( "listIndex", 0 );

         if( layoutManager != null )
         {
            layoutManager.scrollToPosition( index );
         }
      }

      // Auto-play needs both the playlist and the service. When the service is not yet bound,
      // onServiceConnected performs the pending request later.
      if( ( playlist != null ) && ( audioService != null ) )
      {
         if( autoPlayTrack >= 0 )
         {
            boolean fromService = playlist.isSameAs( audioService.getPlaylist() );

            // play the requested track unless the service is paused on this same playlist

            if( audioService.isStopped() || ( audioService.isPaused() && !fromService ) )
            {
               // Example: if the service is paused on this same playlist, fromService is true, so
               // the requested track does not interrupt it. autoPlayTrack is still reset to -1 so
               // the request is not repeated.
               playTrack( autoPlayTrack );
            }

            autoPlayTrack = -1;
         }
         else if( autoPlayPending )
         {
            boolean fromService = playlist.isSameAs( audioService.getPlaylist() );

            if( audioService.isStopped() || ( audioService.isPaused() && !fromService ) )
            {
               playTrack( 0 );
            }
         }
         else
         {
            // Leaving early when nothing is pending skips the reset below, which would have no
            // effect anyway.
            return;
         }

         autoPlayPending = false;
      }
   }

   // brings the service's playlist in line with a newly loaded one
   private void syncServicePlaylist( Playlist newPlaylist )
   {
      // With no service playlist, the new playlist is handed over directly. Otherwise, if the
      // service's list differs from the activity's and is not the same list as the new one, the
      // method returns without handing anything over. When it is the same list, the service's
      // current track is located in the new list and the playback state is copied.
      if( ( audioService != null ) && ( newPlaylist != null ) )
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if( servicePlaylist != null )
         {
            // Playlist.prepare() is called before the playlists are compared.
            Playlist.prepare();

            if( !servicePlaylist.isEqualTo( playlist ) )
            {
               if( !servicePlaylist.isSameAs( newPlaylist ) )
               {
                  return;
               }

               // The service's own index is kept while it still points at the item the service
               // reports as current.
               int index = servicePlaylist.getCurrentIndex();

               // Example: the service's index is 3, but the item at 3 is not the item being
               // played. The current item is then searched for in the new list, first as an item
               // and then by URL, and -1 results when nothing matches.
               if( ( index == -1 ) || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
               {
                  AudioItem current = audioService.getCurrentItem();

                  if( current != null )
                  {
                     index = newPlaylist.indexOf( current );

                     if( index == -1 )
                     {
                        index = newPlaylist.indexOf( current.url );
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }

               // An index of -1 or out of range leaves the new playlist's current index as it was.
               if( newPlaylist.isValidIndex( index ) )
               {
                  newPlaylist.setCurrentIndex( index );
               }
            }

            // The new list takes the service's playback state, so the adapter shows the playing or
            // paused status on the right row.
            newPlaylist.playbackState = audioService.getState();
         }

         audioService.setPlaylist( newPlaylist );
         // The service starts from index 0 of the playlist it has just been given.
         audioService.startIndex = 0;
      }
   }

   /**
    * False when there is no cache service or the path is null or empty. Otherwise the cache
    * service maps the name to a file path and the file must exist on disk.
    */
   private boolean cachedFileExists( String path )
   {
      return ( cacheService != null ) && ( path != null ) && ( path.length() > 0 )
         && new File( cacheService.getFilePath( path ) ).exists();
   }

   /**
    * An empty grantResults, which happens when the request was interrupted, counts as a denial. A
    * grant runs setAsRingtone with the stored playlist position. The pending fields are cleared on
    * every path, including codes passed to super.
    */
   @Override
   public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
   {
      switch( requestCode )
          {
          case REQ_PERM_SET_AS_RINGTONE:
              {
              if( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
                  {
                  // permission granted
                  setAsRingtone( pendingPermAction, RingtoneManager.TYPE_RINGTONE );
                  }
            }
            break;

            case REQ_PERM_SET_AS_NOTIFICATION:
            {
               if( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
               {
                  // permission granted
                  setAsRingtone( pendingPermAction, RingtoneManager.TYPE_NOTIFICATION );
               }
            }
            break;

            case REQ_PERM_SET_AS_ALARM:
            {
               if( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
               {
                  // permission granted
                  setAsRingtone( pendingPermAction, RingtoneManager.TYPE_ALARM );
               }
            }
            break;

            default:
            {
               super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            }
      }

      pendingPermRequest = -1;
      pendingPermAction = -1;
   }

   @Override
   protected void onActivityResult( int requestCode, int resultCode, Intent data )
   {
      // resultCode is ignored, because the settings screen does not report a decision.
      // canWriteSettings is checked again, and if writing is now allowed the stored request moves
      // on to the storage step.
      if( requestCode == REQ_CODE_WRITE_SETTINGS )
      {
         if( canWriteSettings() )
         {
            if( ( pendingPermRequest != -1 ) && ( pendingPermAction != -1 ) )
            {
               requestStoragePermission( pendingPermRequest, pendingPermAction );
            }
         }
         else
         {
            pendingPermRequest = -1;
            pendingPermAction = -1;
         }
      }

      super.onActivityResult( requestCode, resultCode, data );
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Dispatches on the clicked view's id. Play hands the activity's playlist to the service and
    * starts at its current index, or 0 with no playlist, using player type 0. Previous and next go
    * to the service when it plays this playlist. Otherwise they move only the local index and
    * redraw the rows. The shuffle and repeat indicators cycle their modes.
    */
   @Override
   public void onClick( View view )
   {
      if( view == null )
      {
         return;
      }

      int id = view.getId();

      if( id == R.id.play )
      {
         if( audioService != null )
         {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            int trackIndex = ( playlist != null )? playlist.getCurrentIndex(): 0;
            intent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", trackIndex );
            intent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0 );
            startService( intent );

            getEventName();
            getActivityTitleForAnalytics();
          }
      }
      else if( id == R.id.pause )
      {
         if( audioService != null )
         {
            startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
         }
      }
      else if( id == R.id.stop )
      {
         if( audioService != null )
         {
            startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
         }
      }
      else if( id == R.id.prev )
      {
         if( isPlayingCurrentPlaylist() )
         {
            startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
         }
         else if( playlist != null )
         {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if( adapter != null )
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText( Audio532642.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
         }
      }
      else if( id == R.id.next )
      {
         if( isPlayingCurrentPlaylist() )
         {
            startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
         }
         else if( playlist != null )
         {
            playlist.advance( Playlist.AdvanceReason.MANUAL );
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if( adapter != null )
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText( Audio532642.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
         }
      }
      else if( id == R.id.indicator_shuffle )
      {
         // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
         // state.
         if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
         {
            setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
         }
         else
         {
            setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
         }
      }
      else if( id == R.id.indicator_repeat )
      {
         // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
         Playlist.RepeatMode mode = getRepeatMode();

         switch( mode )
         {
            case OFF:
            {
               setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
            }
            break;

            case ONE_TRACK:
            {
               setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
            }
            break;

            case ALL_TRACKS:
            {
               setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
            }
            break;

            default:
               break;
         }
      }
   }

   @Override
   public void onDelayedAdLoad()
   {
      // After the base class runs its delayed load, the banner is loaded into contentAdLayout.
      super.onDelayedAdLoad();

      AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
   }

   /**
    * A newColor of -1 asks for the toolbar theme's primary color. If the theme attribute is
    * absent, activeTint keeps its previous value. inactiveTint is derived from activeTint through
    * the toolbar theme, or equals it when there is no theme. After tinting the controls, both
    * indicators are redrawn, because their tint depends on the current mode.
    */
   private void applyThemeColors( int newColor )
   {
      if( newColor == -1 )
      {
         int toolbarTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );

         if( toolbarTheme != 0 )
         {
            newColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
            activeTint = newColor;
         }
      }
      else
      {
         activeTint = newColor;
      }

      // Set equal first, so without a toolbar theme the indicators use the same tint for both
      // states.
      inactiveTint = activeTint;

      int toolbarTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );

      if( toolbarTheme != 0 )
      {
         inactiveTint = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, toolbarTheme ), activeTint );
      }

      ImageView imageView = (ImageView) findViewById( R.id.play );

      if( imageView != null )
      {
         imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
      }

      imageView = (ImageView) findViewById( R.id.pause );

      if( imageView != null )
      {
         imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
      }

      TextView textView = (TextView) findViewById( R.id.track_title );

      if( textView != null )
      {
         textView.setTextColor( activeTint );
      }

      textView = (TextView) findViewById( R.id.time_current );

      if( textView != null )
      {
         textView.setTextColor( activeTint );
      }

      imageView = (ImageView) findViewById( R.id.prev );

      if( imageView != null )
      {
         imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
      }

      imageView = (ImageView) findViewById( R.id.next );

      if( imageView != null )
      {
         imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
      }

      imageView = (ImageView) findViewById( R.id.indicator_shuffle );

      if( imageView != null )
      {
         imageView.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
      }

      imageView = (ImageView) findViewById( R.id.indicator_repeat );

      if( imageView != null )
      {
         imageView.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
      }

      textView = (TextView) findViewById( R.id.time_total );

      if( textView != null )
      {
         textView.setTextColor( activeTint );
      }

      // The indicators were just given the inactive tint, and these calls reapply the active tint
      // where a mode is on.
      updateShuffleIndicator( getShuffleMode() );
      updateRepeatIndicator( getRepeatMode() );
   }

   @Override
   protected void onToolbarSwatchReady( int swatchColor, int accentColor )
   {
      // only use first color

      if( swatchColor != -1 )
      {
         toolbarColor = swatchColor;
         LinearLayout linearLayout = (LinearLayout) findViewById( R.id.music_controls );

         if( linearLayout != null )
         {
            linearLayout.setBackgroundColor( toolbarColor );
         }
      }

      applyThemeColors( accentColor );
   }

   /**
    * The body is empty and super is not called, so the base class does nothing here.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView( R.layout.audio_main );
   }

   @Override
   public void onSaveInstanceState( Bundle outState )
   {
      // Saves the metadata lookup in progress, the track info texts and scroll offset, the
      // refresh-progress and expandability flags, the status text and the pending set-as request.
      // onCreate reads the same keys back.
      super.onSaveInstanceState( outState );

      if( pendingItem != null )
      {
         outState.putParcelable( "GettingTrackInfo", pendingItem );
      }

      outState.putString( "LastBad7Html", lastBadHtml );
      outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

      // The scroll offset is read from the dialog's scroll view only while the dialog is showing,
      // and is saved only when that view exists.
      if( showingTrackInfo && ( trackInfoView != null ) )
      {
         View scrollView = trackInfoView.findViewById( R.id.scrollview );

         if( scrollView != null )
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
         }
      }

      outState.putString( "TrackInfoTitle", trackInfoTitle );
      outState.putString( "TrackInfoAlbum", trackInfoAlbum );
      outState.putString( "TrackInfoArtist", trackInfoArtist );
      outState.putString( "TrackInfoYear", trackInfoYear );
      outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
      outState.putString( "TrackInfoDescription", trackInfoDescription );
      outState.putBoolean( "StartProgressWhenActionReady", startProgressFlag );
      outState.putBoolean( "NeedRefreshAction", needRefreshAction );
      outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
      outState.putString( "StatusText", statusText );

      // Save the pending set-as request.
      outState.putInt( "PendingPermRequest", pendingPermRequest );
      outState.putInt( "PendingPermAction", pendingPermAction );
   }

   private boolean isNewBadHtml( String html )
   {
      // True for a non-null URL that differs from the last one recorded. A null URL gives false.
      return ( html != null ) && !html.equals( lastBadHtml );
   }

   /**
    * Metadata callbacks call this method, and the work is posted to the main-thread handler. The
    * pending fields are cleared first, so a later cancel of the progress dialog finds no task. The
    * posted runnable closes the progress dialog, fills the dialog texts and shows DLG_TRACK_INFO.
    */
   void showTrackInfo( final AudioItem item, final TrackInfo2 info )
   {
      pendingTask = null;
      pendingItem = null;

      if( handler != null )
      {
         handler.post( new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog( DLG_PROGRESS );

               // The == check matches only the shared TrackInfo2.empty() object, which means there
               // is no stream data. Only the item title is shown and the statistics section is
               // blanked.
               if( (info == null) || (info == TrackInfo2.empty()) )
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else
               {
                  String separator = System.getProperty( "line.separator" );

                  if( info.getSongTitle().length() > 0 )
                  {
                     // Example: item title "Radio" and song title "Song" give "Radio", two line
                     // separators, then "Song".
                     trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }

                  // A non-zero online value selects the online text. The statistics text then
                  // lists status, current and unique listeners, peak, maximum and bitrate, one per
                  // line, with no separator after the bitrate.
                  int status = ( info.online != 0 )? R.string.metadata_status_online: R.string.metadata_status_offline;

                  trackInfoShoutcast = getString( status ) + separator;

                  trackInfoShoutcast += getString(
                     R.string.metadata_current_listeners,
                     info.currentListeners,
                     info.uniqueListeners
                  ) + separator;

                  trackInfoShoutcast += getString(
                     R.string.metadata_peak_listeners,
                     info.peakListeners
                  ) + separator;

                  trackInfoShoutcast += getString(
                     R.string.metadata_max_listeners,
                     info.maxListeners
                  ) + separator;

                  trackInfoShoutcast += getString(
                     R.string.metadata_bitrate,
                     info.bitrate
                  );
               }

               // These sections are cleared, so onPrepareDialog hides their headings. scrollY is
               // reset to 0 so the new dialog opens at the top.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;

               showDialog( DLG_TRACK_INFO );

               isNewBadHtml( item.url );
            }
         });
      }
   }

   private void expandPlaylist()
   {
      // Builds a fresh playlist with the current modes and places it in the manager's static slot,
      // then asks the manager service to fill it from the four resource arrays and save it as
      // JSON. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress shows in
      // the meantime.
      Intent intent = new Intent( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532642_PlaylistManager.class );

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
      expander.key = "Audio532642/playlist_973729_495624_532642";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.activityClassName = getClass().getName();

      // The playlist reaches the manager service through this static slot, not through the intent.
      // The receiver reads its result from the same slot.
      Audio532642_PlaylistManager.setCurrentPlaylist( expander.build() );

      intent.putExtra( "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532642_track_files );
      intent.putExtra( "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532642_track_titles );
      intent.putExtra( "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532642_track_descriptions );
      intent.putExtra( "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532642_track_types );
      intent.putExtra( "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532642_playlist.json" );
      intent.putExtra( "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
      startService( intent );

      showRefreshAction();
   }

   /**
    * If the refresh item already exists, its action view is expanded at once. Otherwise the flag
    * is set so that onCreateOptionsMenu shows it once the menu is built.
    */
   private void showRefreshAction()
   {
      if( refreshItem != null )
      {
         android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
         startProgressFlag = false;
      }
      else
      {
         startProgressFlag = true;
      }
   }

   /**
    * Collapses the progress action view and clears the flag, so a menu built later does not show
    * it again.
    */
   private void hideRefreshAction()
   {
      if( refreshItem != null )
      {
         android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
      }

      startProgressFlag = false;
   }

   private void savePlaylist()
   {
      // Puts the current playlist in the manager's static slot and asks the service to write it to
      // the JSON file. This runs from onStop, unless a save is already running, and after every
      // load.
      Intent intent = new Intent( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.action.SAVE", null, this, Audio532642_PlaylistManager.class );
      intent.putExtra( "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532642_playlist.json" );
      Audio532642_PlaylistManager.setCurrentPlaylist( playlist );
      startService( intent );
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString( R.string.Audio532642_activity_title );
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
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isParentReachable()
   {
      // Asks the shared parentHelper whether the parent screen can be reached, using the
      // "material" tag.
      return parentHelper.isReachable( this, "material" );
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray( R.array.activity_000_classes );
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
      // The share item is either pinned to the toolbar with its icon or removed. The refresh item
      // is kept only when needRefreshAction is set, and any progress that was requested before the
      // menu existed is replayed.
      MenuInflater inflater = getMenuInflater();

      inflater.inflate( R.menu.audio_list_options_menu, menu );

      if( showShareAction )
      {
         MenuItem item = menu.findItem( R.id.share );

         if( item != null )
         {
            item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

            if( item != null )
            {
               item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
               item.setIcon( R.drawable.ic_share_black_24dp );
            }
         }
      }
      else
      {
         menu.removeItem( R.id.share );
      }

      if( needRefreshAction )
      {
         refreshItem = menu.findItem( R.id.refresh );

         if( startProgressFlag )
         {
            showRefreshAction();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem( R.id.refresh );
      }

      // Calling super after populating the menu is necessary
      // here to ensure that the action bar helpers have a chance
      // to handle this event.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu( Menu menu )
   {
      // Runs each time the menu opens and checks the radio entries that match the modes now stored
      // in preferences. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
      MenuItem submenuItem = menu.findItem( R.id.shuffle_mode );

      if( submenuItem != null )
      {
         SubMenu submenu = submenuItem.getSubMenu();

         if( submenu != null )
         {
            Playlist.ShuffleMode mode = getShuffleMode();
            int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)?R.id.shuffle_mode_off:R.id.shuffle_mode_on;

            submenuItem = submenu.findItem( id );
            if( submenuItem != null )
            {
               submenuItem.setChecked(true);
            }
         }
      }

      submenuItem = menu.findItem( R.id.repeat_mode );

      if( submenuItem != null )
      {
         SubMenu submenu = submenuItem.getSubMenu();

         if( submenu != null )
         {
            Playlist.RepeatMode mode = getRepeatMode();
            int id;

            // OFF and any unknown repeat mode both check the "off" entry.
            switch( mode )
            {
               case ONE_TRACK:
               {
                  id = R.id.repeat_mode_single;
               }
               break;

               case ALL_TRACKS:
               {
                  id = R.id.repeat_mode_all;
               }
               break;

               case OFF:
               default:
               {
                  id = R.id.repeat_mode_off;
               }
               break;
            }

            submenuItem = submenu.findItem( id );
            if( submenuItem != null )
            {
               submenuItem.setChecked( true );
            }
         }
      }

      return super.onPrepareOptionsMenu( menu );
   }

   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      boolean isHandled = false;

      // Items that leave isHandled false, including both shuffle entries and the repeat entries
      // when there is no playlist, are also passed to super.
      switch( item.getItemId() )
      {
         case R.id.goto_current_track:
         {
         isHandled = true;
         // Scrolling needs the service to be playing or paused on this very playlist. Otherwise
         // there is no current track to show.
         if( isPlayingCurrentPlaylist() && !audioService.isStopped() )
         {
            layoutManager.scrollToPosition( playlist.getCurrentIndex() );
         }
         else
         {
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
         }
         }
         break;

         case R.id.refresh:
         {
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the new list arrives.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            isHandled = true;
         }
         break;

         case R.id.share:
         {
            String description = "";

            // While the service is ready, the text comes from its now-playing line, which is
            // skipped when it shows no_track. The URL is added for cacheable items. Without a
            // ready service, the playlist's current item is described. When both give nothing, the
            // app name is shared.
            if( ( audioService != null ) && audioService.isReady() )
            {
               // song is playing

               String title = audioService.getNowPlayingText();

               // Example: a now-playing text of "Song" becomes the listening_to string with "Song"
               // filled in.
               if( ( title != null ) && ( title.length() > 0 ) && !title.equals( getString( R.string.no_track ) ) )
               {
                  description = getString( R.string.listening_to, title );
               }

               AudioItem audioItem = audioService.getCurrentItem();

               if( audioItem != null )
               {
                  if( audioItem.isCacheable() )
                  {
                     if( description.length() > 0 )
                     {
                        description += " ";
                     }

                     description += audioItem.url;
                  }
               }
            }
            else if( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
            {
               description = describeItem( playlist.getCurrentItem() );
            }

            description = ( description.length() == 0 )? getString( R.string.listening_to, AppInfo.getAppName( this, themeIndex ) ): description;

            Intent intent = new Intent( Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( Intent.EXTRA_TEXT, description );
            startActivity( intent );
         }
         isHandled = true;
         break;

         case R.id.shuffle_mode_off:
         {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode( mode, null );
         }
         break;

         case R.id.shuffle_mode_on:
         {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode( mode, null );
         }
         break;

         case R.id.repeat_mode_off:
         {
            // Without a playlist, the repeat entry is not handled here and goes to super.
            if( playlist == null )
            {
               break;
            }

            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

            setRepeatMode( mode, null );
            isHandled = true;
         }
         break;

         case R.id.repeat_mode_single:
         {
            if( playlist == null )
            {
               break;
            }

            Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

            setRepeatMode( mode, null );
            isHandled = true;
         }
         break;

         case R.id.repeat_mode_all:
         {
            if( playlist == null )
            {
               break;
            }

            Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

            setRepeatMode( mode, null );
            isHandled = true;
         }
         break;

         case R.id.stop:
         {
            // Sends the stop action to the service when it is bound. The click counts as handled
            // either way.
            if( audioService != null )
            {
               startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
            isHandled = true;
         }
         break;
      }

      // If the item was handled, consume the click
      return isHandled ? true: super.onOptionsItemSelected( item );
   }

   @Override
   public void onCreateItemContextMenu( ContextMenu menu, int position )
   {
      // position comes from the adapter. An invalid index builds no menu at all, so the handler
      // below only sees positions that were valid when the menu was built.
      if( (playlist == null) || !playlist.isValidIndex( position ) )
      {
         return;
      }

      AudioItem item = playlist.getItem( position );

      if( item != null )
      {
         menu.setHeaderTitle( item.title );
         // Each entry carries its group id and uses the playlist position as its item id, which
         // onContextItemSelected reads back.
         menu.add( MENU_GRP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
      }
      else
      {
         menu.setHeaderTitle( R.string.audio_context_menu_title );
      }

      // The ringtone entry is hidden on devices without a phone, matching the check in
      // setAsRingtone.
      if( allowRingtone && hasTelephony() )
      {
         menu.add( MENU_GRP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
      }

      if( allowNotification )
      {
         menu.add( MENU_GRP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
      }

      if( allowAlarm )
      {
         menu.add( MENU_GRP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
      }

      if( allowShare )
      {
         menu.add( MENU_GRP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share );
      }

      // Remote files can be downloaded into the cache, and a download can be cancelled or deleted.
      if( (item != null) && item.isCacheable() && !item.type.isLive() && (cacheService != null) )
      {
         CacheItem.CacheState cacheState = cacheService.getCacheItem( item.url ).state;
         if( (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING) )
         {
            menu.add( MENU_GRP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download );
         }
         else if( cacheService.isCached( item.url ) )
         {
            menu.add( MENU_GRP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download );
         }
         else
         {
            menu.add( MENU_GRP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play );
            menu.add( MENU_GRP_DOWNLOAD, position, 0, R.string.audio_context_menu_download );
         }
      }
   }

   @Override
   public boolean onContextItemSelected( MenuItem item )
   {
      // The item id holds the playlist position. An id of -1 belongs to a menu not built here, so
      // super handles it.
      int position = item.getItemId();

      if( position == -1 )
      {
         return super.onContextItemSelected( item );
      }

      int groupId = item.getGroupId();

      switch( groupId )
      {
         case MENU_GRP_TRACK_INFO:
         {
            if( playlist != null )
            {
               AudioItem audioItem = playlist.getItem( position );

               if( audioItem != null )
               {
                  audioItem.type.isLive();

                  // pendingItem is read when DLG_PROGRESS is prepared, and that is what starts the
                  // metadata lookup.
                  pendingItem = audioItem;
                  showDialog( DLG_PROGRESS );
               }
            }
         }
         break;

         case MENU_GRP_RINGTONE:
         {
            if( allowRingtone )
            {
               // The write-settings permission is obtained before the storage permission. The
               // position travels through the chain as the action id.
               if( canWriteSettings() )
               {
                  requestStoragePermission( REQ_PERM_SET_AS_RINGTONE, position );
               }
               else
               {
                  requestWriteSettingsPermission( REQ_PERM_SET_AS_RINGTONE, position );
               }
            }
         }
         break;

         case MENU_GRP_NOTIFICATION:
         {
            if( allowNotification )
            {
               if( canWriteSettings() )
               {
                  requestStoragePermission( REQ_PERM_SET_AS_NOTIFICATION, position );
               }
               else
               {
                  requestWriteSettingsPermission( REQ_PERM_SET_AS_NOTIFICATION, position );
               }
            }
         }
         break;

         case MENU_GRP_ALARM:
         {
            if( allowAlarm )
            {
               if( canWriteSettings() )
               {
                  requestStoragePermission( REQ_PERM_SET_AS_ALARM, position );
               }
               else
               {
                  requestWriteSettingsPermission( REQ_PERM_SET_AS_ALARM, position );
               }
            }
         }
         break;

         case MENU_GRP_SHARE_TRACK:
         {
            if( allowShare )
            {
               Intent shareIntent = null;

               if( playlist != null )
               {
                  AudioItem audioItem = playlist.getItem( position );

                  if( audioItem != null )
                  {
                     String description = describeItem( audioItem );

                     // Nothing describable is found when the item has neither title nor URL.
                     if( description.length() == 0 )
                     {
                        // don't know what to share so share the app instead

                        description = getString( R.string.listening_to, AppInfo.getAppName( this, themeIndex ) );
                     }

                     shareIntent = new Intent( Intent.ACTION_SEND );
                     shareIntent.setType( "text/plain" );
                     shareIntent.putExtra( Intent.EXTRA_TEXT, description );
                  }
                  else
                  {
                     Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                  }
               }
               else
               {
                  Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
               }

               if( shareIntent != null )
               {
                  startActivity( shareIntent );
               }
            }
         }
         break;

         case MENU_GRP_DOWNLOAD_AND_PLAY:
         {
            if( playlist != null )
            {
               AudioItem audioItem = playlist.getItem( position );

               if( ( audioItem != null ) && audioItem.isCacheable() && !audioItem.type.isLive() )
               {
                  // Each PendingIntent gets a fresh request code from IdGenerator. With flags 0
                  // the system returns an existing PendingIntent whose intent is equal apart from
                  // extras, and a new code prevents an earlier track's extras from being reused.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;

                  // The play intent carries the position, player type, playlist id, manager prefix
                  // and title, plus a PendingIntent that reloads the JSON playlist. The cache
                  // service fires it after the download finishes.
                  Intent playIntent = new Intent( "com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class );
                  playIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position );
                  playIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0 );

                  if( currentPlaylist != null )
                  {
                     playIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", currentPlaylist.id );
                  }

                  playIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532642_PlaylistManager.getPrefix() );

                  if( ( title != null ) && !title.isEmpty() )
                  {
                     playIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.TITLE", title );
                  }

                  Intent loadIntent = Audio532642_PlaylistManager.createLoadIntent( this, "Audio532642_playlist.json" );
                  playIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

                  PendingIntent service = PendingIntent.getService( this, requestCode, playIntent, 0 );

                  // With no PendingIntent to run after the download, nothing is downloaded and the
                  // item still counts as handled.
                  if( service == null )
                  {
                     Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                     return true;
                  }

                  // A bound cache service is called directly. Otherwise the DOWNLOAD action is
                  // sent with autoplay on and the play intent attached.
                  if( cacheService != null )
                  {
                     cacheService.download( audioItem.url, false, true, service );
                  }
                  else
                  {
                     Intent downloadIntent = new Intent( "com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                     downloadIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url );
                     downloadIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true );
                     downloadIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", service );
                     startService( downloadIntent );
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
         }
         break;

         case MENU_GRP_DOWNLOAD:
         {
            if( playlist != null )
            {
               AudioItem audioItem = playlist.getItem( position );

               if( ( audioItem != null ) && audioItem.isCacheable() && !audioItem.type.isLive() )
               {
                  // A plain download without autoplay, done directly when the cache service is
                  // bound, or through a DOWNLOAD intent with AUTOPLAY false.
                  if( cacheService != null )
                  {
                     cacheService.downloadFile( audioItem.url );
                  }
                  else
                  {
                     Intent downloadIntent = new Intent( "com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                     downloadIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url );
                     downloadIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false );
                     startService( downloadIntent );
                  }
               }
            }
         }
         break;

         case MENU_GRP_CANCEL_DOWNLOAD:
         {
            // Cancelling a download needs the bound cache service, because no intent-based
            // alternative exists here.
            if( ( playlist != null ) && ( cacheService != null ) )
            {
               AudioItem audioItem = playlist.getItem( position );

               if( audioItem != null )
               {
                  cacheService.cancelDownload( audioItem.url );
               }
            }
         }
         break;

         case MENU_GRP_PLAY:
         case MENU_GRP_PLAY_STREAM:
         {
            playTrack( position );

            getEventName();
            getActivityTitleForAnalytics();
         }
         break;

         case MENU_GRP_PAUSE:
         {
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track. Any other row is ignored.
            if( ( audioService != null ) && ( playlist != null ) &&
               playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position )
            )
            {
               audioService.startIndex = 0;
               audioService.setAutoStart( false );
               Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
               startService( intent );
            }
         }
         break;

         case MENU_GRP_STOP:
         {
            if( ( audioService != null ) && ( playlist != null ) &&
               playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position )
            )
            {
               audioService.startIndex = 0;
               audioService.setAutoStart( false );
               Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
               startService( intent );
            }
         }
         break;

         case MENU_GRP_START_OVER:
         {
            // For the service's current track, playback seeks to 0 and the stored progress for
            // that URL is reset. For any other row, only the stored progress is reset, and only
            // with a bound cache service. The rows are redrawn only when something changed.
            if( ( audioService != null ) && ( playlist != null ) )
            {
               boolean changed = false;

               if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
               {
                  audioService.startIndex = 0;
                  audioService.setAutoStart( false );
                  audioService.seekTo( 0 );

                  if( cacheService != null )
                  {
                     cacheService.setProgress2( playlist.getUrl( position ), 0 );
                  }

                  changed = true;
               }
               else if( cacheService != null )
               {
                  cacheService.setProgress2( playlist.getUrl( position ), 0 );
                  changed = true;
               }

               if( changed )
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if( adapter != null )
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
         break;

         case MENU_GRP_DELETE_DOWNLOAD:
         {
            if( playlist != null )
            {
               AudioItem audioItem = playlist.getItem( position );

               if( audioItem != null )
               {
                  // Deletes the cached file directly, or by sending the DELETE action when the
                  // cache service is not bound.
                  if( cacheService != null )
                  {
                     cacheService.deleteCachedFile( audioItem.url );
                  }
                  else
                  {
                     Intent deleteIntent = new Intent( "com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                     deleteIntent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url );
                     startService( deleteIntent );
                  }
               }
            }
         }
         break;

         default:
         {
            return super.onContextItemSelected( item );
         }
      }

      // Every group handled above consumes the click, even when a null check skipped the work.
      return true;
   }

   @Override
   protected Dialog onCreateDialog( int id )
   {
      // The track info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
      // onSaveInstanceState can reach its children. OK and cancel both clear showingTrackInfo, so
      // the dialog is not restored after recreation.
      switch( id )
      {
         case DLG_TRACK_INFO:
         {
            LayoutInflater inflater = LayoutInflater.from( this );
            trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

            return new android.support.v7.app.AlertDialog.Builder( this )
            .setTitle( R.string.track_info_dialog_title )
            .setView( trackInfoView )
            .setPositiveButton( android.R.string.ok,
                new DialogInterface.OnClickListener()
            {
                  @Override
                  public void onClick( DialogInterface dialog, int butn )
                  {
                  showingTrackInfo = false;
                  }
                  }
            )
            .setOnCancelListener( new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel( DialogInterface dlg )
               {
                  showingTrackInfo = false;
               }
            }
            )
            .create();
         }

         case DLG_PROGRESS:
         {
            ProgressDialog progressDialog = new ProgressDialog( this );
            progressDialog.setMessage( getString( R.string.getting_track_info) );
            progressDialog.setIndeterminate( true );
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel( DialogInterface dlg )
               {
                  // The dialog is removed here only when a task is still running. With no task it
                  // just closes as a normal cancel.
                  if( pendingTask != null )
                  {
                     pendingTask.cancel( true );
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog( DLG_PROGRESS );
                  }
               }
            });

            return progressDialog;
         }

         default:
         {
            return super.onCreateDialog( id );
         }
      }
   }

   @Override
   protected void onPrepareDialog( int id, Dialog dialog )
   {
      super.onPrepareDialog( id, dialog );

      // Fills the track info dialog from the trackInfo fields. Preparing DLG_PROGRESS instead
      // starts the metadata lookup for pendingItem.
      if( id == DLG_TRACK_INFO )
      {
         if( ( showingTrackInfo == true ) && ( trackInfoView != null ) )
         {
            TextView textView;
            View view;

            textView = (TextView) trackInfoView.findViewById( R.id.title_text );

            if( textView != null )
            {
               // An empty or null title shows the track_has_no_title text.
               textView.setText( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 )?
                  trackInfoTitle: getString( R.string.track_has_no_title )
                  );
            }

            // heading
            view = trackInfoView.findViewById( R.id.artist_heading );
            // line
            View view2 = trackInfoView.findViewById( R.id.artist_line );
            // text
            textView = (TextView) trackInfoView.findViewById( R.id.artist_text );

            // Each section is a heading, a divider line and a text view. All three are hidden when
            // the field is empty and shown with the text otherwise. The same pattern repeats for
            // album, year, stream statistics and description.
            if( ( trackInfoArtist == null ) || ( trackInfoArtist.length() <= 0 ) )
            {
               if( view != null )
               {
                  view.setVisibility( View.GONE );
               }

               if( view2 != null )
               {
                  view2.setVisibility( View.GONE );
               }

               if( textView != null )
               {
                  textView.setVisibility( View.GONE );
               }
            }
            else
            {
               if( view != null )
               {
                  view.setVisibility( View.VISIBLE );
               }

               if( view2 != null )
               {
                  view2.setVisibility( View.VISIBLE );
               }

               if( textView != null )
               {
                  textView.setText( trackInfoArtist );
                  textView.setVisibility( View.VISIBLE );
               }
            }

            // heading
            view = trackInfoView.findViewById( R.id.album_heading );
            // line
            view2 = trackInfoView.findViewById( R.id.album_line );
            // text
            textView = (TextView) trackInfoView.findViewById( R.id.album_text );

            if( ( trackInfoAlbum == null ) || ( trackInfoAlbum.length() <= 0 ) )
            {
               if( view != null )
               {
                  view.setVisibility( View.GONE );
               }

               if( view2 != null )
               {
                  view2.setVisibility( View.GONE );
               }

               if( textView != null )
               {
                  textView.setVisibility( View.GONE );
               }
            }
            else
            {
               if( view != null )
               {
                  view.setVisibility( View.VISIBLE );
               }

               if( view2 != null )
               {
                  view2.setVisibility( View.VISIBLE );
               }

               if( textView != null )
               {
                  textView.setText( trackInfoAlbum );
                  textView.setVisibility( View.VISIBLE );
               }
            }

            // heading
            view = trackInfoView.findViewById( R.id.year_heading );
            // line
            view2 = trackInfoView.findViewById( R.id.year_line );
            // text
            textView = (TextView) trackInfoView.findViewById( R.id.year_text );

            if( ( trackInfoYear == null ) || ( trackInfoYear.length() <= 0 ) )
            {
               if( view != null )
               {
                  view.setVisibility( View.GONE );
               }

               if( view2 != null )
               {
                  view2.setVisibility( View.GONE );
               }

               if( textView != null )
               {
                  textView.setVisibility( View.GONE );
               }
            }
            else
            {
               if( view != null )
               {
                  view.setVisibility( View.VISIBLE );
               }

               if( view2 != null )
               {
                  view2.setVisibility( View.VISIBLE );
               }

               if( textView != null )
               {
                  textView.setText( trackInfoYear );
                  textView.setVisibility( View.VISIBLE );
               }
            }

            // heading
            view = trackInfoView.findViewById( R.id.shoutcast_heading );
            // line
            view2 = trackInfoView.findViewById( R.id.shoutcast_line );
            // text
            textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

            if( ( trackInfoShoutcast == null ) || ( trackInfoShoutcast.length() <= 0 ) )
            {
               if( view != null )
               {
                  view.setVisibility( View.GONE );
               }

               if( view2 != null )
               {
                  view2.setVisibility( View.GONE );
               }

               if( textView != null )
               {
                  textView.setVisibility( View.GONE );
               }
            }
            else
            {
               if( view != null )
               {
                  view.setVisibility( View.VISIBLE );
               }

               if( view2 != null )
               {
                  view2.setVisibility( View.VISIBLE );
               }

               if( textView != null )
               {
                  textView.setText( trackInfoShoutcast );
                  textView.setVisibility( View.VISIBLE );
               }
            }

            // heading
            view = trackInfoView.findViewById( R.id.description_heading );
            // line
            view2 = trackInfoView.findViewById( R.id.description_line );
            // text
            textView = (TextView) trackInfoView.findViewById( R.id.description_text );

            if( ( trackInfoDescription == null ) || ( trackInfoDescription.length() <= 0 ) )
            {
               if( view != null )
               {
                  view.setVisibility( View.GONE );
               }

               if( view2 != null )
               {
                  view2.setVisibility( View.GONE );
               }

               if( textView != null )
               {
                  textView.setVisibility( View.GONE );
               }
            }
            else
            {
               if( view != null )
               {
                  view.setVisibility( View.VISIBLE );
               }

               if( view2 != null )
               {
                  view2.setVisibility( View.VISIBLE );
               }

               if( textView != null )
               {
                  textView.setText( trackInfoDescription );
                  textView.setVisibility( View.VISIBLE );

                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );

                  if( scrollView != null )
                  {
                     // Posting delays the scroll until after layout. Scrolling before the text is
                     // measured would clamp the offset to 0.
                     scrollView.post( new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo( 0, trackInfoScrollY );
                        }
                     }
                     );
                  }
               }
            }
         }
      }
      else if( id == DLG_PROGRESS )
      {
         // Chooses a lookup by item type. A live stream queries stream metadata unless its URL
         // matches the one recorded as failed, an asset is read through a file descriptor, and any
         // other item is read as a local file. Each lookup's task is kept in pendingTask so it can
         // be cancelled.
         final AudioItem audioItem = pendingItem;

         if( audioItem != null )
         {
            if( audioItem.type.isLive() )
            {
               // live stream: query the stream metadata unless this link already failed

               if( isNewBadHtml( audioItem.url ) )
               {
                  // The live-stream result comes back through Audio532642MetadataCallback, which
                  // receives the item.
                  pendingItem = audioItem;

                  MetadataTask2 task = new MetadataTask2( new Audio532642MetadataCallback( this, audioItem ) );
                  pendingTask = task;
                  task.execute( new String[] { audioItem.url } );
                  return;
               }

               // no reason to get track info again since it's the same link

               showTrackInfo( audioItem, TrackInfo2.empty() );
               // A repeated failed URL goes straight to the dialog with empty stream data.
               return;
            }

            pendingItem = audioItem;

            // Asset and local-file lookups report through the same callback object.
            Audio532642TrackInfoCallback listener = new Audio532642TrackInfoCallback( this, audioItem );

            if( audioItem.isAsset() )
            {
               // asset file

               AssetMetadataTask task = new AssetMetadataTask( listener );
               pendingTask = task;

               try
               {
                  String fileName = audioItem.url;
                  String assetDirectoryName = ( playlist != null )? playlist.folder: null;
                  // Example: folder "songs" and URL "a.mp3" give "songs/a.mp3". A null or empty
                  // folder leaves "a.mp3".
                  String fullFileName = ( ( assetDirectoryName != null ) && !"".equals( assetDirectoryName ) )?
                  assetDirectoryName + "/" + fileName: fileName;

                  task.execute( new AssetFileDescriptor[] { getAssets().openFd( fullFileName ) } );
                  return;
               }
               catch( IOException e )
               {
                  // If the asset cannot be opened, the pending fields are cleared and
                  // Audio532642ShowTrackInfo is posted for the item.
                  e.printStackTrace();
                  pendingTask = null;
                  pendingItem = null;

                  if( handler != null )
                  {
                     handler.post( new Audio532642ShowTrackInfo( this, audioItem ) );
                  }

                  return;
               }
            }

            // local file

            FileMetadataTask task = new FileMetadataTask( listener );
            pendingTask = task;
            task.execute( new String[] { audioItem.url } );
            return;
         }

         // With no pending item, Audio532642TrackInfoError is posted to the handler.
         if( handler != null )
         {
            handler.post( new Audio532642TrackInfoError( this ) );
         }
      }
   }

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      // Must come before onStart, which registers every receiver through this manager.
      broadcastManager = LocalBroadcastManager.getInstance( this );

      setToolbarTitle( R.string.Audio532642_activity_title );

      ViewStub stub = (ViewStub) findViewById( R.id.music_controls );

      if( stub != null )
      {
         // Inflates the transport controls into the stub. With an inflated id of NO_ID, the new
         // view keeps the id from its own layout.
         stub.setLayoutResource( R.layout.music_controls );
         stub.setInflatedId( View.NO_ID );

         View view = stub.inflate();

         if( view == null )
         {
            stub.setVisibility( View.GONE );
         }
      }

      // Each control gets this activity as its click listener, and onClick tells them apart by
      // view id.
      if( playButton == null )
      {
         playButton = (ImageButton) findViewById( R.id.play );
      }

      if( playButton != null )
      {
         playButton.setOnClickListener( this );
      }

      if( pauseButton == null )
      {
         pauseButton = (ImageButton) findViewById( R.id.pause );
      }

      if( pauseButton != null )
      {
         pauseButton.setOnClickListener( this );
      }

      ImageButton button = (ImageButton) findViewById( R.id.prev );

      if( button != null )
      {
         button.setOnClickListener( this );
      }

      button = (ImageButton) findViewById( R.id.next );

      if( button != null )
      {
         button.setOnClickListener( this );
      }

      button = ( ImageButton ) findViewById( R.id.indicator_shuffle );

      if( button != null )
      {
         button.setOnClickListener( this );
      }

      button = ( ImageButton ) findViewById( R.id.indicator_repeat );

      if( button != null )
      {
         button.setOnClickListener( this );
      }

      // get the list
      recyclerView = (RecyclerView) findViewById( R.id.recycler );

      // use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      recyclerView.setHasFixedSize( true );

      // use a linear layout manager
      layoutManager = new LinearLayoutManager( this );
      // recyclerView is used without a null check here and in several later methods, so the layout
      // must contain R.id.recycler.
      recyclerView.setLayoutManager( layoutManager );

      if( themeIndex == -1 )
      {
         themeIndex = AppInfo.getLabelResId( this );
      }

      boolean trackInfoPending;

      // Restores what onSaveInstanceState wrote. A parcelled pendingItem counts as pending track
      // info even if no dialog was showing.
      if( savedInstanceState != null )
      {
         trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
         pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );

         if( pendingItem != null )
         {
            trackInfoPending = true;
         }

         trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
         trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
         trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
         trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
         trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
         trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
         trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

         statusText = savedInstanceState.getString( "StatusText" );

         // Puts the saved title back on screen before any service state arrives.
         if( statusText != null )
         {
            setTrackTitle( statusText );
         }

         startProgressFlag = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

         needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
         playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
         pendingPermRequest = savedInstanceState.getInt( "PendingPermRequest", -1 );
         pendingPermAction = savedInstanceState.getInt( "PendingPermAction", -1 );
      }
      else
      {
         trackInfoPending = false;
      }

      Intent intent = getIntent();

      // The auto-play extra is read only on a fresh launch, so recreating the activity does not
      // replay it.
      if( intent != null && savedInstanceState == null )
      {
         autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
         intent.getBooleanExtra( "fromNotification", false );
      }

      autoPlayPending = false;

      // If the manager is already loading, no second load starts and its broadcast delivers the
      // result. Otherwise an expandable playlist is loaded from JSON, and a fixed one is built
      // synchronously from the resource arrays and shown at once.
      if( !Audio532642_PlaylistManager.isLoading( this ) )
      {
         playlistExpandable = Playlist.isExpandable( this, R.array.Audio532642_track_types, R.array.Audio532642_track_files );

         if( playlistExpandable )
         {
            needRefreshAction = true;

            // With track info showing or pending, the load is asked for with a maximum age of 0
            // instead of one day.
            long maxAgeMillis = ( !showingTrackInfo && !trackInfoPending )? DateUtils.DAY_IN_MILLIS: 0L;

            loadPlaylist( maxAgeMillis );
         }
         else
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
            expander.key = "Audio532642/playlist_973729_495624_532642";

            Playlist.PlaylistExpander tracks = expander.withResources( this,
                     R.array.Audio532642_track_files,
                     R.array.Audio532642_track_titles,
                     R.array.Audio532642_track_descriptions,
                     R.array.Audio532642_track_types
                  );
            tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracks.shuffleMode = getShuffleMode();
            tracks.repeatMode = getRepeatMode();
            tracks.activityClassName = getClass().getName();

            playlist = tracks.build();

            refreshList();
         }
      }
      else
      {
         if( savedInstanceState == null )
         {
            // Both flags are recomputed only on a fresh launch. After recreation they keep the
            // values restored from the bundle.
            needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio532642_track_types, R.array.Audio532642_track_files );
         }

         // An expansion already running shows its progress again on the new instance.
         if( Audio532642_PlaylistManager.isExpanding( this ) )
         {
            showRefreshAction();
         }
      }

      // hardware volume keys control the music stream

      setVolumeControlStream( AudioManager.STREAM_MUSIC );

      AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

      // The display rotation is recorded so later code can compare against it.
      Display display = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
      if( display != null )
      {
         lastRotation = display.getRotation();
      }

      // -1 selects the toolbar theme's color.
      applyThemeColors( -1 );
   }

   @Override
   protected void onDestroy()
   {
      // Cancels any metadata lookup and drops the service reference, and stops the blinker so its
      // runnable no longer touches this activity's views.
      if( pendingTask != null )
      {
         pendingTask.cancel( true );
         pendingTask = null;
      }

      pendingItem = null;
      audioService = null;
      if( blinker != null )
      {
         blinker.stop();
      }
      super.onDestroy();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Saves the scroll row and the playback state every time the activity leaves the foreground.
      savePlaylistState();
      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is being recreated for a configuration change. The next onPause
      // clears it again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState( Bundle savedInstanceState )
   {
      super.onRestoreInstanceState( savedInstanceState );
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Re-reads the player type, binds the audio and cache services if they are not bound,
      // registers the three local receivers if absent and refreshes the UI. onStop undoes each
      // step.
      playerType = PodcastPreferences.getPlayerType( this );

      if( !serviceBound && !bindRequested )
      {
         // in case the service is killed when we are backgrounded, start it again here but
         // don't tell it to play

         bindRequested = true;
         // BIND_AUTO_CREATE creates the service if it is not running. Binding sends no start
         // command, so the START action is only used to address the service.
         Intent intent = new Intent( "com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class );
         intent.putExtra( "com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0 );
         bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
      }
      if( !cacheBound )
      {
         // The return value is stored, so onStop unbinds only after a bind that succeeded.
         cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
      }

      if( serviceReceiver == null )
      {
         IntentFilter filter = new IntentFilter( "com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED" );
         filter.addAction( "com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED" );
         filter.addAction( "com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED" );
         filter.addAction( "com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED" );
         filter.addAction( "com.belletix.laguwajibnasionalindonesia.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );
         serviceReceiver = new AudioServiceReceiver();

         if( serviceReceiver != null )
         {
            broadcastManager.registerReceiver( serviceReceiver, filter );
         }
      }

      if( ringtoneReceiver == null )
      {
         IntentFilter filter = new IntentFilter( "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET" );
         filter.addAction( "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );
         ringtoneReceiver = new SetRingtoneReceiver();

         if( ringtoneReceiver != null )
         {
            broadcastManager.registerReceiver( ringtoneReceiver, filter );
         }
      }

      if( playlistReceiver == null )
      {
         IntentFilter filter = new IntentFilter( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.broadcast.PLAYLIST_LOADED" );
         filter.addAction( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
         filter.addAction( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.broadcast.PLAYLIST_SAVED" );
         filter.addAction( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
         filter.addAction( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );
         playlistReceiver = new PlaylistManagerReceiver();

         if( playlistReceiver != null )
         {
            broadcastManager.registerReceiver( playlistReceiver, filter );
         }
      }

      // Before the service connects this shows the no-track state, and onServiceConnected
      // refreshes it again.
      updatePlaybackUi();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists are refreshed on restart. An EXPANDED status expands the
      // playlist again and a SAVED status reloads the JSON file with a one-day limit.
      if( playlistExpandable )
      {
         AdManager.refresh();

         PlaylistStatus status = Audio532642_PlaylistManager.readStatus( this );

         if( status == PlaylistStatus.EXPANDED )
         {
            expandPlaylist();
         }
         else if( status == PlaylistStatus.SAVED )
         {
            loadPlaylist( DateUtils.DAY_IN_MILLIS );
         }
      }
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Skips saving while the manager is already saving, so two writes of the same file never
      // overlap.
      if( playlistExpandable && !Audio532642_PlaylistManager.isSaving( this ) )
      {
         savePlaylist();
      }

      // The sync task is cancelled before the cache service is unbound, because the task calls
      // that service.
      if( cacheTask != null )
      {
         cacheTask.cancel( true );
         cacheTask = null;
      }
      if( cacheBound )
      {
         unbindService( cacheConnection );
         cacheBound = false;
      }

      // A bind that was requested but never connected is still unbound here.
      if( serviceBound || bindRequested )
      {
         unbindService( playerConnection );
         serviceBound = false;
         bindRequested = false;
      }

      if( serviceReceiver != null )
      {
         broadcastManager.unregisterReceiver( serviceReceiver );
         serviceReceiver = null;
      }

      if( ringtoneReceiver != null )
      {
         broadcastManager.unregisterReceiver( ringtoneReceiver );
         ringtoneReceiver = null;
      }

      if( playlistReceiver != null )
      {
         broadcastManager.unregisterReceiver( playlistReceiver );
         playlistReceiver = null;
      }

      // The cached views are dropped so they are looked up again after restart. The refresh
      // progress is hidden.
      trackTitleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   @Override
   public void onItemClick( int row )
   {
      // Negative rows, such as RecyclerView.NO_POSITION, are ignored.
      if( row < 0 )
      {
         return;
      }

      playTrack( row );

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * On connect, the UI is refreshed, the blinker starts if the service is paused on this
    * playlist, and the two playlists are reconciled. An empty service receives ours, and a
    * matching one replaces ours so both share one instance. Any auto-play request then runs
    * without the playback-state check that refreshList applies.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected( ComponentName className, IBinder service )
      {
         ServiceBinder binder = ( ServiceBinder ) service;
         // The binder gives a reference to the service. Every later use checks audioService for
         // null.
         audioService = (AudioService) binder.serviceReference.get();
         serviceBound = true;
         updatePlaybackUi();

         if( audioService != null )
         {
            if( isPlayingCurrentPlaylist() )
            {
               if( audioService.getState() == AudioService.PlaybackState.Paused )
               {
                  if( blinker != null )
                  {
                     blinker.start();
                  }
               }
            }
         }
         if( ( playlist != null ) && ( audioService != null) )
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            if( servicePlaylist == null || ( servicePlaylist.size() == 0 ) )
            {
               audioService.setPlaylist( playlist );
               audioService.startIndex = 0;
               audioService.setAutoStart( false );
            }
            else
            {
               if( playlist.isSameAs( servicePlaylist ) )
               {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoStart( false );

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                  if( adapter != null )
                  {
                     adapter.setPlaylist( servicePlaylist );
                  }
               }
            }
            if( autoPlayTrack >= 0 )
            {
               playTrack( autoPlayTrack );
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if( autoPlayPending )
            {
               playTrack( 0 );
               autoPlayPending = false;
            }
         }

         updateShuffleIndicator( getShuffleMode() );
         updateRepeatIndicator( getRepeatMode() );
      }

      // Only the flag is cleared. audioService keeps pointing at the old service until onDestroy.
      @Override
      public void onServiceDisconnected( ComponentName arg0 )
      {
         serviceBound = false;
      }
   };

   private CacheConnectionState pendingCacheService;

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Selects the cache's current data file and preloads this activity's file, then starts a
      // cache sync, which runs only once a playlist is also present.
      @Override
      public void onServiceConnected( ComponentName className, IBinder service )
      {
         ServiceBinder binder = ( ServiceBinder ) service;
         cacheService = (AudioCacheService) binder.serviceReference.get();
         cacheBound = true;
         cacheService.setCurrentFile( "audio_cache.dat" );
         cacheService.preloadFile( "Audio532642_cache.dat" );
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected( ComponentName arg0 )
      {
         cacheBound = false;
         pendingCacheService = null;
      }
   };

   /**
    * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED sets the
    * controls for Preparing, Stopped, Playing or Paused and then redraws the rows. The other
    * actions update the position, the title or the error text.
    */
   public class AudioServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();

         if( !isPlayingCurrentPlaylist() )
         {
            return;
         }

         if( "com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals( action ) )
         {
            String stateName = intent.getStringExtra( "com.belletix.laguwajibnasionalindonesia.extra.STATE" );
            intent.getIntExtra( "com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0 );
            // valueOf throws if the state name is missing or unknown.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

            switch( state )
            {
               case Preparing:
               {
                  if( audioService != null )
                  {
                     setTrackTitle( audioService.getNowPlayingText() );
                  }

                  updatePlayPauseButtons( true );
                  resetBlink();

                  if( seekBar != null )
                  {
                     seekBar.setProgress( 0 );
                  }

                  setCurrentTimeText( "0:00" );
               }
               break;

               case Stopped:
               {
                  // A Stopped state can arrive after onStop has cleared seekBar, so the bar is
                  // looked up again.
                  if( seekBar == null )
                  {
                     seekBar = (SeekBar) findViewById( R.id.seekbar );
                  }

                  if( seekBar != null )
                  {
                     seekBar.setProgress( 0 );
                  }

                  setCurrentTimeText( "0:00" );
                  updatePlayPauseButtons( false );
                  resetBlink();

                  // display blank for stopped

                  if( (statusText != null)
                     && !statusText.equals( getString( R.string.no_track ) )
                  )
                  {
                     setTrackTitle( "" );
                  }
               }
               break;

               case Playing:
               {
                  updatePlaybackUi();
                  updatePlayPauseButtons( true );
                  resetBlink();
               }
               break;

               case Paused:
               {
                  // Paused shows the play button and starts the blinking of the elapsed time.
                  updatePlayPauseButtons( false );

                  if( blinker != null )
                  {
                     blinker.start();
                  }
               }
               break;

               default:
                  break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if( adapter != null )
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if( "com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals( action ) )
         {
            if( seekBar != null )
            {
               // The position uses the same units as the seek bar's maximum, which comes from the
               // service's getDuration.
               int position = intent.getIntExtra( "com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0 );
               seekBar.setProgress( position );
               setCurrentTimeText( TimeFormatter.format( position ) );
            }
         }
         else if( "com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
         {
            String text = intent.getStringExtra( "com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT" );

            // An empty text shows no_track. While the service is stopped and a real title was
            // showing, the title stays blank to match the Stopped handling.
            if( ( text == null ) || ( text.length() == 0 ) )
            {
               text = getString( R.string.no_track );
            }
            else if( ( audioService != null )
               && ( audioService.getState() == AudioService.PlaybackState.Stopped )
               && (statusText != null)
               && !statusText.equals( getString( R.string.no_track ) )
            )
            {
               // the stopped state blanks the title, so keep it blank

               text = "";
            }

            setTrackTitle( text );
         }
         else if( "com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals( action ) )
         {
         }
         else if( "com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals( action ) )
         {
            String msg = intent.getStringExtra( "com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE" );

            // A service error message replaces the title text.
            if( msg != null )
            {
               setTrackTitle( msg );
            }
         }
      }
   }

   public class AudioCacheServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
      }
   }

   public class SetRingtoneReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();

         if( "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals( action ) )
         {
         }
         else if( "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals( action ) )
         {
         }
      }
   }

   /**
    * Handles the manager's results. LOADED and EXPANDED both adopt the new playlist, keep the
    * modes stored in preferences, sync it with the service and redraw. LOADED also saves the list
    * again and refreshes the playback UI, and EXPANDED hides the refresh progress. NOT_LOADED
    * falls back to expanding, and an expansion error hides the progress.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();

         if( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
         {
            boolean updateService = true;

            // This is decided before the playlist is replaced, so the service is compared against
            // the old list. The service is updated only when it holds no playlist or one that
            // isSameAs ours.
            if( ( audioService == null )
               || ( ( audioService.getPlaylist() != null ) && !audioService.getPlaylist().isSameAs( playlist ) ) )
            {
               updateService = false;
            }

            // in case playlist was saved before the user notices and changes either one of these settings, temporarily remember current settings

            Playlist.RepeatMode mode = getRepeatMode();
            Playlist.ShuffleMode smode = getShuffleMode();

            // get the new playlist

            Playlist tmpPlaylist = Audio532642_PlaylistManager.getCurrentPlaylist();

            if( tmpPlaylist != null )
            {
               // The new playlist comes from the manager's static slot, not from the broadcast
               // intent.
               playlist = tmpPlaylist;

               // restore current settings to the new playlist

               playlist.repeatMode = mode;
               playlist.shuffleMode = smode;

               syncServicePlaylist( playlist );

               refreshList();
               updateShuffleIndicator( getShuffleMode() );
               updateRepeatIndicator( getRepeatMode() );
               // Saving writes the list back with the modes just applied.
               savePlaylist();

               if( updateService )
               {
                  audioService.setPlaylist( playlist );
                  audioService.startIndex = 0;
               }

               updatePlaybackUi();

               if( audioService != null )
               {
                  if( isPlayingCurrentPlaylist() )
                  {
                     if( audioService.getState() == AudioService.PlaybackState.Paused )
                     {
                        if( blinker != null )
                        {
                           blinker.start();
                        }
                     }
                  }
               }
            }
         }
         else if( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
         {
            // No usable saved playlist exists, so it is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
         {
            boolean updateService = true;

            if( ( audioService == null )
               || ( ( audioService.getPlaylist() != null ) && !audioService.getPlaylist().isSameAs( playlist ) ) )
            {
               updateService = false;
            }

            // in case playlist was saved before the user notices and changes either one of these settings, temporarily remember current settings

            Playlist.RepeatMode mode = getRepeatMode();
            Playlist.ShuffleMode smode = getShuffleMode();

            // get the new playlist

            Playlist tmpPlaylist = Audio532642_PlaylistManager.getCurrentPlaylist();

            if( tmpPlaylist != null )
            {
               playlist = tmpPlaylist;

               // restore current settings to the new playlist

               playlist.repeatMode = mode;
               playlist.shuffleMode = smode;

               syncServicePlaylist( playlist );

               refreshList();
               updateShuffleIndicator( getShuffleMode() );
               updateRepeatIndicator( getRepeatMode() );

               if( updateService )
               {
                  audioService.setPlaylist( playlist );
                  audioService.startIndex = 0;
               }
            }
            hideRefreshAction();
         }
         else if( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
         {
         }
         else if( "com.belletix.laguwajibnasionalindonesia.Audio532642.PlaylistManager.broadcast.ERROR".equals( action ) )
         {
            String stateName = intent.getStringExtra( "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS" );

            // An error broadcast without a status is ignored, and valueOf below would throw for an
            // unknown name.
            if( stateName == null )
            {
               return;
            }

            switch( PlaylistStatus.valueOf( stateName ) )
            {
               case ERROR_SAVING:
               case ERROR_LOADING:
               {
               }
               break;

               case ERROR_EXPANDING:
               {
                  // Only a failed expansion hides the refresh progress. Load and save errors
                  // change nothing on screen.
                  hideRefreshAction();
               }
               break;

               default:
                  break;
            }
         }
      }
   }

   /**
    * The one running sync task, replaced by startCacheSync and cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * Runs in the background and compares each playlist item's cache record with the files on disk
    * and the service's playback. It returns whether any record changed, and onPostExecute redraws
    * the list only for a change in a task that was not cancelled. activity must be set before
    * execute.
    */
   final class CacheSyncTask
      extends AsyncTask<Object, Object, Object>
   {
      Audio532642 activity;

      @Override
      protected Object doInBackground( Object... params )
      {
         Playlist playlist = activity.playlist;
         boolean updated = false;

         if( (playlist != null) && (activity.cacheService != null) )
         {
            boolean cacheEnabled = NetworkUtils.isCacheEnabled();
            boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();

            if( activity.audioService != null )
            {
               // The current item counts only when the service plays this playlist. Otherwise
               // items are compared against AudioItem.empty().
               boolean fromService = playlist.isSameAs( activity.audioService.getPlaylist() );
               AudioItem currentItem = fromService? activity.audioService.getCurrentItem(): AudioItem.empty();

               int numTracks = playlist.size();

               // isCancelled is checked on every pass, so a sync cancelled by onStop or a newer
               // sync stops between items.
               for( int i=0; i < numTracks && !isCancelled(); ++i )
               {
                  AudioItem item = playlist.getItem( i );

                  if( item != null )
                  {
                     String fileName = item.url;
                     boolean isCurrentTrack = item.isSameAs( currentItem );

                     if( activity.cacheService.isReady( fileName ) )
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem( fileName );

                        // A pinned record is marked not downloaded when caching is off or its file
                        // is missing.
                        if( cacheItem.pinned )
                        {
                           if( !( cacheEnabled && activity.cachedFileExists( cacheItem.fileName ) ) )
                           {
                              activity.cacheService.setDownloaded( fileName, false );
                              updated = true;
                           }
                        }
                        else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                        {
                           // An unpinned record marked downloaded is confirmed when its file
                           // exists and caching is on, and is reset to NONE otherwise.
                           if( cacheEnabled && activity.cachedFileExists( cacheItem.fileName ) )
                           {
                              activity.cacheService.setDownloaded( fileName, true );
                           }
                           else
                           {
                              activity.cacheService.setStatus( fileName, CacheItem.CacheState.NONE );
                           }

                           updated = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;

                        // Queued downloads resume only while autoDownloadEnabled, and never for live streams or
                        // items that cannot be cached.
                        if( autoDownloadEnabled && ( status == CacheItem.CacheState.QUEUED ) )
                        {
                           if( item.isCacheable() && !item.type.isLive() )
                           {
                              activity.cacheService.downloadFile( item.url );
                           }
                        }
                        else if( ( ( status == CacheItem.CacheState.PLAYING )
                           || ( status == CacheItem.CacheState.STREAMING ) )
                           && ( !fromService || !isCurrentTrack )
                        )
                        {
                           // A record still showing PLAYING or STREAMING for a track the service
                           // is not playing is set to STOPPED.
                           activity.cacheService.setStatus( fileName, CacheItem.CacheState.STOPPED );
                           updated = true;
                        }
                     }

                     // For the service's current track, the record follows the service: STREAMING
                     // or PLAYING while playing, PAUSED while paused. A track that is neither is
                     // left unchanged.
                     if( fromService && isCurrentTrack )
                     {
                        CacheItem.CacheState newStatus;

                        if( activity.audioService.isPlaying() )
                        {
                           newStatus = activity.audioService.isStreaming()?
                              CacheItem.CacheState.STREAMING:
                              CacheItem.CacheState.PLAYING;
                        }
                        else
                        {
                           if( !activity.audioService.isPaused() )
                           {
                              continue;
                           }

                           newStatus = CacheItem.CacheState.PAUSED;
                        }

                        activity.cacheService.setStatus( fileName, newStatus );
                        updated = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service, only the file checks run. Unpinned records not marked
               // downloaded are skipped, and pinned records whose file is present are left as they
               // are.
               int numTracks = playlist.size();

               for( int i=0; i < numTracks && !isCancelled(); ++i )
               {
                  AudioItem item = playlist.getItem( i );

                  if( item != null )
                  {
                     String fileName = item.url;

                     if( activity.cacheService.isReady( fileName ) )
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem( fileName );

                        if( cacheItem.pinned )
                        {
                           if( cacheEnabled && activity.cachedFileExists( cacheItem.fileName ) )
                           {
                              continue;
                           }

                           activity.cacheService.setDownloaded( fileName, false );
                        }
                        else
                        {
                           if( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                           {
                              continue;
                           }

                           if( cacheEnabled && activity.cachedFileExists( cacheItem.fileName ) )
                           {
                              activity.cacheService.setDownloaded( fileName, true );
                           }
                           else
                           {
                              activity.cacheService.setStatus( fileName, CacheItem.CacheState.NONE );
                           }
                        }

                        updated = true;
                     }
                  }
               }
            }
         }
         else if( activity.playlist != null )
         {
            AudioCacheService service = activity.cacheService;
         }

         // The boxed flag is passed on to onPostExecute.
         return new Boolean(updated);
      }

      @Override
      protected void onPostExecute( Object result )
      {
         Boolean updated = (Boolean) result;

         if( !isCancelled() && updated && ( activity.recyclerView != null ) )
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if( adapter != null )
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

   //------------------------------------
   // methods used by the audio service
   //------------------------------------

   private void updatePlaybackUi()
   {
      // When there is no service or it plays another playlist, every control is reset to the idle
      // no-track state and the method returns. Otherwise the seek bar gets the duration as its
      // maximum and the current position, the title is set unless a real one is showing, and
      // progress polling starts while playing. The seek listener is installed on every call.
      seekBar = (SeekBar) findViewById( R.id.seekbar );

      if( seekBar != null )
      {
         if( ( audioService == null ) || !isPlayingCurrentPlaylist() )
         {
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );

            setTrackTitle( getString( R.string.no_track ) );

            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if( adapter != null )
            {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         seekBar.setEnabled( true );

         if( audioService.isReady() )
         {
            seekBar.setMax( audioService.getDuration() );

            // The service's text replaces the title only when no view is cached, no title was
            // recorded or the no-track text is showing, so a blank Stopped title or an error is
            // not overwritten here.
            if( ( trackTitleView == null ) || ( statusText == null )
               || statusText.equals( getString( R.string.no_track ) )
            )
            {
               setTrackTitle( audioService.getNowPlayingText() );
            }

            int pos = audioService.getPosition();

            if( pos != -1 )
            {
               seekBar.setProgress( pos);
               setCurrentTimeText( TimeFormatter.format( pos) );
            }
            else
            {
               seekBar.setProgress( 0 );
               setCurrentTimeText( "0:00" );
            }

            int dur = audioService.getDuration();

            // A duration of -1 shows "0:00" as the total.
            setTotalTimeText( (dur != -1)? TimeFormatter.format( dur): "0:00" );

            if( audioService.isPlaying() )
            {
               // Starts the one-second polling. progressUpdater reschedules itself only while the
               // service keeps playing.
               seekBar.postDelayed( progressUpdater, 1000 );
            }
         }
         else
         {
            seekBar.setProgress( 0 );
         }

         seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
         {
            public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
            {
               // update text

               if( ( audioService != null ) && fromUser )
               {
                  // Dragging seeks the service only when it plays this playlist. The elapsed-time
                  // text follows the thumb in every case.
                  if( isPlayingCurrentPlaylist() )
                  {
                     audioService.seekTo( progress);
                  }

                  setCurrentTimeText( TimeFormatter.format( progress) );
               }
            }

            public void onStartTrackingTouch( SeekBar bar) {  }
            public void onStopTrackingTouch( SeekBar bar ) {  }
         });

         updatePlayPauseButtons( audioService.isPlaying() );
      }
   }

   /**
    * Updates the bar and the elapsed time from the service and posts itself again one second later
    * while playing. It stops once playback stops, the service reference is gone or seekBar has
    * been nulled.
    */
   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         if( audioService != null )
         {
            if( seekBar != null )
            {
               int pos = audioService.getPosition();

               if( pos != -1 )
               {
                  seekBar.setProgress( pos );
                  setCurrentTimeText( TimeFormatter.format( pos) );
               }
               else
               {
                  seekBar.setProgress( pos);
                  setCurrentTimeText( "0:00" );
               }

               if( audioService.isPlaying() )
               {
                  seekBar.postDelayed( progressUpdater, DateUtils.SECOND_IN_MILLIS );
               }
            }
         }
      }
   };

   /**
    * Works only once the elapsed-time view has been looked up. It stops the blinker and makes sure
    * the view is left visible rather than stuck in a hidden phase.
    */
   void resetBlink()
   {
      if( blinker != null )
      {
         if( currentTimeView != null )
         {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
         }
      }
   }
}
