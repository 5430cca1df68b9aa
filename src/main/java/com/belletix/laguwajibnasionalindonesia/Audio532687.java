/*
 * Runs one audio playlist screen. It lists the tracks, sends play, pause, seek and skip requests
 * to a bound playback service, offers per-track downloads through a bound cache service, and can
 * set a track as the ringtone, notification sound or alarm sound. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by a playlist manager service, whose
 * results come back as local broadcasts. onStart binds both services and registers the receivers,
 * and onStop undoes each of these. The connection and receiver callbacks keep the activity's
 * playlist and the service's playlist in step. Shuffle and repeat choices live in shared
 * preferences and are copied into both playlists.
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

import com.belletix.laguwajibnasionalindonesia.AudioService.PlaybackState;
import com.belletix.laguwajibnasionalindonesia.Playlist.AdvanceReason;
import com.belletix.laguwajibnasionalindonesia.Playlist.ExpandMode;
import com.belletix.laguwajibnasionalindonesia.Playlist.RepeatMode;
import com.belletix.laguwajibnasionalindonesia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport and mode buttons, and as the list adapter's item-click
 * and context-menu listener. This is why refreshList passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio532687 extends AndromoActivity implements
	View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{	
	private static boolean enabled = true;
	
	/**
	 * One checker shared by every instance of this screen; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getLabelResId. The share actions pass it to
	 * AppInfo.getAppName to build their fallback text.
	 */
	int appId = -1;
	
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	
	private View trackInfoView;

	/**
	 * The trackInfo fields hold what dialog 2 displays. showTrackInfo fills them and
	 * onPrepareDialog copies them into the views. onSaveInstanceState and onCreate carry them
	 * across recreation, so a reopened dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched while progress dialog 3 is up; onPrepareDialog(3)
	 * reads it to pick and start the fetch. A saved non-null value makes onCreate treat track info
	 * as showing.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch, kept so that cancelling the progress dialog and onDestroy can cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * Read by isDifferentFromLast and carried across recreation under the LastBad7Html key. It is
	 * volatile, so each read sees the latest write from any thread.
	 */
	volatile String lastBad7Html;
	
	/**
	 * A pending set-as-sound request: the sound type code (1 ringtone, 2 notification, 3 alarm)
	 * and the playlist index, both -1 when nothing is waiting. They survive the permission and
	 * system-settings round trips and are saved in the instance state.
	 */
	private int pendingRequest = -1;
	private int pendingTrack = -1;
	
	/**
	 * True when the playlist manager service handles the track list instead of onCreate building
	 * it straight from resources. It decides whether onStop saves, whether onRestart reloads or
	 * re-expands, and whether the menu keeps its refresh entry.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList or onServiceConnected plays track 0 once both the playlist and the
	 * service are there. onCreate clears it.
	 */
	private boolean autoPlayPending;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	private String statusText;
		
	private PlayerType playerType = PlayerType.STREAM;
		
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceBindPending is set when bindService is called and cleared by onStop. onStop unbinds
	 * when either flag is set, so a bind that has not connected yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Holds bindService's return value from onStart. A failed bind leaves it false, so the next
	 * onStart tries again.
	 */
	private boolean cacheBound;	
	private AudioCacheService audioCacheService;
	private CacheConnectionState cacheConnectionState;
	
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private Toast toast = null;
	
	/**
	 * Overwritten by applyThemeColor, which onCreate and onToolbarSwatchReady call. Active shuffle
	 * and repeat icons use accentColor; inactive ones use inactiveColor.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean contextRingtone = true;
	private boolean contextNotification = true;
	private boolean contextAlarm = true;
	private boolean contextShare = true;
	private boolean shareMenu = true;

	/**
	 * The blink timer's current phase as it toggles the current-time text.
	 */
	private boolean blinkOn = false;
	/**
	 * Used to post track info results and errors to the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Set when the instance is retained across a configuration change; onPause clears it again.
	 */
	private boolean retainingInstance;
	
	/**
	 * refreshItem is the menu's refresh entry. It is null until onCreateOptionsMenu runs, or when
	 * the menu has no refresh entry. startProgressWhenReady records a progress request made before
	 * then, so the spinner can start once the menu is built.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh entry. onCreate sets it for manager-handled
	 * playlists, and it is saved with the instance state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh create. It is
	 * reset to -1 once used, so the track starts at most once.
	 */
	private int autoPlayTrack = -1;
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands over a reference that may yield null, so each later step checks
			// audioService.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			
			// Controls are refreshed before the playlist reconciliation below; playTrack refreshes
			// them again when an autoplay starts.
			updateControls();

			// If the service is paused on this playlist, the blinking current-time display
			// resumes, as the Paused broadcast also does.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				} 
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A service with no tracks gets this playlist without starting playback. If the
				// service already holds the same list, the activity adopts the service's instance,
				// so both share one current index and state, and the adapter is pointed at it. A
				// service busy with another list is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// An explicit track from the launch intent wins over the pending start at track 0.
				// Either one is cleared after use, so a reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// The icons follow the saved preferences, not the playlist fields.
			setShuffleIcon(getShuffleModeSetting());
			setRepeatIcon(getRepeatModeSetting());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			
			// The cache service is pointed at its state files before startCacheSync reads any
			// cache item. The sync itself waits until a playlist is also present.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio532687_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheConnectionState = null;
		}
	};
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio532687_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The names of possible parent screens come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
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
	
	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------
	
	private String getNowPlayingText(AudioItem audioItem)
	{
		// Example: title "A", no album, artist "B", year "1945" gives "A (B, 1945)". A linked item
		// adds " " and its URL. With no title, only the URL is used. A non-empty result goes
		// through the listening_to format string.
		String s = "";
		
		if (audioItem != null) {
			String title = audioItem.title;
			
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
					
				boolean featAlbum = album != null && album.length() > 0;
				boolean featArtist = artist != null && artist.length() > 0;
				boolean featYear = year != null && year.length() > 0;
				
				if (featAlbum || featArtist || featYear) {
					// comma records whether a part is already inside the parentheses, so a
					// separator goes only between parts. With album "C" and year "1950" alone,
					// title "T" gives "T (C, 1950)".
					boolean comma = false;
					
					s = title + " (";
					
					if (featAlbum) { 
						s += album;
						comma = true;
					}

					if (featArtist) { 
						if (comma) { s += ", "; }
						s += artist;
						comma = true;
					}

					if (featYear) { 
						if (comma) { s += ", "; }
						s += year;
						comma = true;
					}
					
					s += ")";
				} else {
					s = title;
				}
					
				// Only the titled branch checks hasUrl; the untitled branch below uses any
				// non-empty URL.
				if (audioItem.hasUrl()) {
					if (s.length() > 0) {
						s += " ";
					}
					
					s += audioItem.url;
				}
			} else {
				String url = audioItem.url;
				
				if (url != null && url.length() > 0) {
					s = audioItem.url;
				}
			}
		}
		
		// An empty result is returned unformatted, so callers such as the share entry can detect
		// it and fall back to the app name.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}
	
	/**
	 * The sound type code doubles as the permission request code, so onRequestPermissionsResult
	 * can map a grant back to ringtone, notification or alarm. The pending fields are stored first
	 * because the grant arrives later, through that callback.
	 */
	private void setSoundWithPermission(int ringtone, int pendingTrack__)
	{
		pendingRequest = ringtone;
		pendingTrack = pendingTrack__;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the explanation dialog comes first. OK
			// requests the permission; Cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio532687.this,
							    		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
							    		pendingRequest);
									break;
							    case DialogInterface.BUTTON_NEGATIVE:
							    default:
									pendingRequest = -1;
									pendingTrack = -1;
							    	break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequest = -1;
							pendingTrack = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
		    		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    		ringtone);
			}
		} else {
			// With the permission already granted, the sound is set now and the pending state
			// cleared. A code other than 1 to 3 sets nothing but still clears it.
			switch (ringtone) {
				case 1:
					setRingtone(pendingTrack__, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pendingTrack__, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pendingTrack__, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingRequest = -1;
			pendingTrack = -1;	
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON file; the answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis is 86400000 (24 hours) from
	 * onRestart and usually from onCreate, but 0 from onCreate when track info was showing.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.action.LOAD", null,
				this, Audio532687_PlaylistManager.class);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532687_playlist.json");
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}

	/**
	 * Clears the fetch markers first. Then, on the UI thread, it removes progress dialog 3, fills
	 * the trackInfo fields and shows dialog 2, whose onPrepareDialog copies the fields into the
	 * views.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		metadataTask = null;		
		gettingTrackInfo = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					
			        // With no info, only the item title is shown. Otherwise a non-empty song title
			        // goes two line breaks below the item title: "Stream" and "Song" give
			        // "Stream", a blank line, then "Song". The status, listener counts and bitrate
			        // fill the trackInfoShoutcast section.
			        if (info == null || info == TrackInfo2.empty()) {
			        	trackInfoTitle = item.title;
			        } else {
			        	String eol = System.getProperty("line.separator");
			        	String serverName = info.getSongTitle();
			        	trackInfoTitle = serverName.length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
			        					        	
			        	shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
			        	shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
			        	shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
			        	shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
			        	shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
			        }

		        	trackInfoShoutcast = shoutcast;
			        // Artist, album and year are emptied so onPrepareDialog hides their sections,
			        // and the scroll offset starts at the top.
			        trackInfoArtist = "";
			        trackInfoAlbum = "";
			        trackInfoYear = "";
			        trackInfoDescription = item.description;
			        trackInfoScrollY = 0;
			        
			        showingTrackInfo = true;
			        showDialog(2);
			        
			    	isDifferentFromLast(item.url);
				}
			});
		}
	}
	
	private void setShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (button != null) {
			int color = -1;
			
			// An unknown mode falls through to the sequential case. SHUFFLE keeps whatever
			// drawable the button already has and only changes the tint to accentColor.
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
					
			}
			
			button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to both the activity's playlist and the service's, updates the icon, stores
	 * the mode under PLAYLIST_MODE and shows the message if one is given. Menu calls pass null, so
	 * no toast appears.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
	    if (playlist != null) {
        	playlist.shuffleMode = shuffleMode;
		
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}			
	    }
		
	    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
	    	
		if (servicePlaylist != null) {
	    	servicePlaylist.shuffleMode = shuffleMode;
			
			// The service's list is shuffled only when it is not reported to have the same tracks
			// as the activity's list, which was shuffled just above.
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		
		setShuffleIcon(shuffleMode);
		
		SharedPreferences prefs = getPrefs();		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				// Stored with commit, which writes synchronously. getShuffleModeSetting reads this
				// value back, and it takes precedence over the playlist fields.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatIcon(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (indicator != null) {
			int color = -1;
			
			// ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain
			// repeat drawable and differ only in the final tint: inactive for OFF, accent
			// otherwise.
			switch (repeatMode) {
				default:
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
			}
			
			indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);	
		}
	}

	/**
	 * Passes the mode to the service and to the activity's playlist, repaints the icon and stores
	 * the mode under REPEAT_MODE, where getRepeatModeSetting reads it back.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
			
		}
		
		if (playlist != null) {
	    	playlist.repeatMode = repeatMode;
		}
		
		setRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showPermissionDialog(
		String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener
	) {
    	// Both buttons share one listener, which tells them apart by its which argument. Back or a
    	// touch outside goes to cancelListener instead.
    	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		
    	builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}
	
	private void updatePlayPauseButtons(boolean animate)
	{		
		// The argument says whether the service is playing. The pause button shows only when that
		// holds and the service is on this playlist; otherwise the play button shows. Both buttons
		// are looked up once and cached.
		boolean playing = animate && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean isDifferentFromLast(String html)
	{
		// A null URL counts as not different, so onPrepareDialog shows empty info for it instead
		// of starting a fetch.
		if (html != null && !html.equals(lastBad7Html)) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isCachedFileReady(String path)
	{
		// False when no cache service is bound or the name is empty. Otherwise the file must exist
		// at the path the cache service maps the name to. CacheSyncTask calls this from its
		// background thread.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Used when the system write-settings permission is missing. OK opens the system screen for
	 * this package with request code 50, and onActivityResult then resumes the pending request.
	 * Cancel or back drops it.
	 */
	private void requestWriteSettings(int ringtone, int pendingTrack__)
	{
		pendingRequest = ringtone;
		pendingTrack = pendingTrack__;
		
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
								startActivityForResult(intent, 50);
								break;
						    case DialogInterface.BUTTON_NEGATIVE:
						    default:
								pendingRequest = -1;
								pendingTrack = -1;
						    	break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequest = -1;
						pendingTrack = -1;
					}
			    });
	}
	
	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its place. Both
	 * callers set the playlist field to newPlaylist first, so the isEqualTo check below compares
	 * the service's list with the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.prepare();
				
				if (!servicePlaylist.isEqualTo(playlist)) {
					// When the service plays some other list that is not the same as the new one,
					// the method returns and the service keeps its own list.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// The resume index is the service's current index if the item there is the one
					// the service reports as current. Otherwise the current item is looked up in
					// the new list, first as an item and then by URL. Example: service at index 3
					// with a mismatching item that sits at 5 in the new list, so playback resumes
					// at 5.
					int resumeIndex = servicePlaylist.getCurrentIndex();
					
					if (resumeIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(resumeIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null) {
							resumeIndex = newPlaylist.indexOf(item);
							
							if (resumeIndex == -1) {
								resumeIndex = newPlaylist.indexOf(item.url);
							}
						} else {
							resumeIndex = -1;
						}
					}
					
					// An index that was not found (-1) or is out of range leaves the new list's
					// current index as it was built.
					if (newPlaylist.isValidIndex(resumeIndex)) {
						newPlaylist.setCurrentIndex(resumeIndex);
					}
				}
				
				newPlaylist.playbackState = audioService.getState();
			}
			
			// Reached whenever the early return was not taken, including when the service had no
			// list at all. The start index is reset to 0, as in the other hand-offs.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// One Toast is made and reused, so a quick series of messages replaces the text
			// instead of queueing separate toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void applyThemeColor(int toolbarBackgroundColor)
	{
		// -1 means no swatch. The accent then comes from the primary color of the toolbar theme,
		// or stays as it was when that theme attribute resolves to 0.
		if (toolbarBackgroundColor == -1) {
		    int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		    if (resId != 0) {
		    	accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
		    }
		} else {
			accentColor = toolbarBackgroundColor;
		}
		
		// inactiveColor defaults to the accent, and ThemeUtils.getInactiveColor replaces it when
		// the toolbar theme resolves.
		inactiveColor = accentColor;
		
	    int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
	    if (resId != 0) {
	    	inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), accentColor);
	    }
		
		ImageView playButton__ = (ImageView)findViewById(R.id.play);
		if (playButton__ != null) {
			playButton__.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton__ = (ImageView)findViewById(R.id.pause);
		if (pauseButton__ != null) {
			pauseButton__.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
	    TextView trackTitleView__ = (TextView)findViewById(R.id.track_title);
	    if (trackTitleView__ != null) {
	    	trackTitleView__.setTextColor(accentColor);
	    }
	    
	    TextView currentTimeView__ = (TextView)findViewById(R.id.time_current);
	    if (currentTimeView__ != null) {
	    	currentTimeView__.setTextColor(accentColor);
	    }
	    
	    ImageView prevButton = (ImageView)findViewById(R.id.prev);
	    if (prevButton != null) {
	    	prevButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	    
	    ImageView nextButton = (ImageView)findViewById(R.id.next);
	    if (nextButton != null) {
	    	nextButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	    
	    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (shuffleIndicator != null) {
	    	shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	    
	    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
	    if (repeatIndicator != null) {
	    	repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView totalTimeView__ = (TextView)findViewById(R.id.time_total);
	    if (totalTimeView__ != null) {
	    	totalTimeView__.setTextColor(accentColor);
	    }

		// Runs last because the mode icons pick accent or inactive colors from the saved modes,
		// replacing the plain inactive tint set just above.
		setShuffleIcon(getShuffleModeSetting());
		setRepeatIcon(getRepeatModeSetting());
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, and a non-live
	 * item; each failure shows a long toast. A ringtone also needs a device with a phone type,
	 * while notification and alarm sounds do not. SetRingtoneService does the work, given the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int pendingTrack__, int type)
	{
		String externalStorageState = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState) ) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(pendingTrack__) ? playlist.getItem(pendingTrack__) : null;
				
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						String typeString = getTypeLabel(type);
						String message = getString(R.string.unable_to_set_live_stream, typeString);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (hasCellularNetwork() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);					
							serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeString = getTypeLabel(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeString);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTime)
	{
		// Views are found once and cached. onStop leaves both time views cached.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Moves the activity's cursor first. If the adapter has an item at that index and the service
	 * is known, it hands the list to the service without auto start and sends a play request for
	 * that index. Using startService keeps the service running after unbinding.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
		
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Cleared so the next setTrackTitle looks the view up again, and so updateControls
			// sees no title yet and shows the now-playing text.
			trackTitleView = null;
			
			// When not yet bound, the same intent is used to bind, and onServiceConnected
			// refreshes the controls; otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			} 
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeLabel(int type)
	{
		// Only the three RingtoneManager types used in this class are accepted; any other value
		// throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private void setTrackTitle(String title)
	{
		// statusText keeps the text even before the view exists. updateControls and the service
		// receiver compare it with the no_track string, and it is saved in the instance state.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void expandPlaylist()
	{		
		Intent intent = new Intent(
			"com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532687_PlaylistManager.class);
		
		// The builder describes the playlist under the same key onCreate uses for the
		// resource-built list, with the saved modes. It reaches the manager through
		// setCurrentPlaylist before the EXPAND request, which names the resource arrays and asks
		// for the result to be saved to the JSON file.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio532687/playlist_973729_495624_532687";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.activityClassName = getClass().getName();
		
		Audio532687_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532687_track_files);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532687_track_titles);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532687_track_descriptions);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532687_track_types);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532687_playlist.json");
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The refresh spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
		// ERROR_EXPANDING, calls stopProgress.
		startProgress();
	}
	
	/** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
	private void startCacheSync()
	{
		if (audioCacheService == null || playlist == null) return;
		// Any earlier run is cancelled, so at most one task walks the playlist at a time.
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void refreshList()
	{
		if (recyclerView == null) return;
		startCacheSync();

		PlaylistAdapter adapter;
		
		// The adapter is created once; later calls swap in the current playlist.
		if (recyclerView.getAdapter() == null) {			
			adapter = new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio532687);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// getPreferences(0) is this activity's own preferences file, separate from getPrefs;
		// listIndex is the row that saveListState stored.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
		
		// Autoplay starts only when the service is stopped, or paused on a different list, so a
		// track that is already playing is not interrupted. autoPlayTrack and autoPlayPending are
		// cleared even when nothing starts. With neither pending, the method returns early.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			} else {
				return;
			}
			
			autoPlayPending = false;
		}
	}
	
	private SharedPreferences getPrefs() 
	{
		// This file holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences(
			"com.belletix.laguwajibnasionalindonesia.AudioActivity", 0);
	}
	
	private RepeatMode getRepeatModeSetting()
	{
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			// The stored name wins, with OFF as the default when none is stored. A stored name
			// that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
			String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(name);
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	private ShuffleMode getShuffleModeSetting()
	{
		ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			// The stored name wins, with SEQUENTIAL as the default when none is stored. A stored
			// name that is not a ShuffleMode constant makes valueOf throw
			// IllegalArgumentException.
			String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(name);
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	private void saveListState()
	{
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when no row is fully visible (-1). With a
			// playlist, its playback state name and current index are stored too. Called from
			// onPause and before a refresh.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (firstVisibleIndex == -1) {
				firstVisibleIndex = 0;
			}
					
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}			
		}
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// True only when both the service and the playlist are known and the activity's list is
		// the same as the service's.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}	
	
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		
		// Before API 23 (M), writing system settings needs no runtime grant, so the answer there
		// is always true.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		
		return canWriteSettings;
	}
	
	private boolean hasCellularNetwork()
	{
		boolean hasCellularNetwork = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// Without a TelephonyManager the device is assumed to have a cellular network; otherwise
		// PHONE_TYPE_NONE means it has none.
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			
			hasCellularNetwork = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return hasCellularNetwork;
	}
	
	private void updateControls()
	{
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);		
				
				// When the service is ready, the bar's range is the duration and its position is
				// the current one; a position of -1 shows as 0:00. The title is set only when no
				// title view is cached yet or it shows no_track, so broadcast or error text is not
				// overwritten.
				if (audioService.isReady()) {
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					String currentTime;
					
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTime(currentTime);			
					position = audioService.getDuration();
					setTotalTime(position != -1 ? TimeFormatter.format(position) : "0:00");
					
					if (audioService.isPlaying()) {
						// While playing, progressRunnable advances the bar once a second.
						seekBar.postDelayed(progressRunnable, 1000);
					}
					
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service is still on this
						// playlist; the time label follows the drag either way.
						if (!fromUser || audioService == null) return;
						
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));	
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// When the service is not on this list, the controls return to their idle look and
				// the list is redrawn.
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
	
	private void startProgress()
	{
		// If the menu does not exist yet, the request is remembered for onCreateOptionsMenu;
		// otherwise expanding the refresh entry's action view shows the spinner.
		startProgressWhenReady = refreshItem != null ? false : true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	private void stopProgress()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		
		startProgressWhenReady = false;
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.action.SAVE", null, this, Audio532687_PlaylistManager.class);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532687_playlist.json");
		// The playlist reaches the manager through the static setCurrentPlaylist slot, not through
		// the intent, so it must be set before the SAVE request is sent.
		Audio532687_PlaylistManager.setCurrentPlaylist(playlist);		
		startService(intent);
	}

	private void stopBlinking()
	{
		// Needs a cached currentTimeView. The text is made visible again in case the timer stopped
		// mid-blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// ------------------------------------------------------------------------
	// Event handlers
	// ------------------------------------------------------------------------
	
	@Override
	public void onItemClick(int position) 
	{
	    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	    if (position < 0) {  
	    	return;
	    }
	    
	    playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry encodes the action in its group id and the playlist position in its item id,
		// which onContextItemSelected decodes. Groups 1 to 3 match the sound type codes used by
		// pendingRequest.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with a phone type.
			if (contextRingtone && hasCellularNetwork()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);				
			}
			
			if (contextNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (contextAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (contextShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}			
			// Remote files can be downloaded into the cache (groups 11 and 12), and a download
			// can be cancelled (13) or deleted (19).
			if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null) {
				// Queued or downloading files offer cancel. Cached files offer delete. All others
				// offer download-and-play and download-only.
				CacheItem.CacheState cacheState = audioCacheService.getCacheItem(item.url).state;
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (audioCacheService.isCached(item.url)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) 
	{
		// The item id carries the playlist position and the group id the action, as set in
		// onCreateItemContextMenu.
		int position = menuItem.getItemId();
		int groupId = menuItem.getGroupId();
		
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
	    Intent intent = null;
		
		switch (groupId) {
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					
					if (item != null) {
						// gettingTrackInfo is set before showDialog(3) because onPrepareDialog
						// reads it for that dialog to choose and start the fetch.
						gettingTrackInfo = item;
				        showDialog(3);
					}
				}
				break;
			case 1:
				if (contextRingtone) {
					// The system write-settings permission is checked first;
					// setSoundWithPermission then deals with the storage permission.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);	
					}
				}
				break;
			case 2:
				if (contextNotification) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);	
					}
				}
				break;
			case 3:
				if (contextAlarm) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);	
					}	
				}
				break;
			case 4:
				if (contextShare) {
					String text = null;
					
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						
						if (item != null) {
							text = getNowPlayingText(item);
							
							// An item with neither title nor URL gives empty text, which is
							// replaced by the listening_to string with the app name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLive()) {
						// Separate request codes from IdGenerator keep the two PendingIntents from
						// matching earlier ones, since PendingIntent matching ignores extras. The
						// PLAY intent carries the track index, playlist id, manager prefix and
						// title. A second PendingIntent reloads the playlist file. The cache
						// service receives the PLAY PendingIntent with the download request.
						int requestCode = IdGenerator.next();
						String title = item.title;						
						Playlist currentPlaylist = playlist;
						
						Intent cacheServiceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);					
						cacheServiceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
						cacheServiceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
						
						if (currentPlaylist != null) {
							cacheServiceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", currentPlaylist.id);	
						}
						
						cacheServiceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532687_PlaylistManager.getActionPrefix());					
								
						if (title != null && !title.isEmpty()) {
							cacheServiceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);	
						}
						
						Intent loadIntent = Audio532687_PlaylistManager.createLoadIntent(this, "Audio532687_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						cacheServiceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent uiPendingIntent = PendingIntent.getService(this, requestCode, cacheServiceIntent, 0);
						
						if (uiPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item.url, false, true, uiPendingIntent);
							} else {
								// Without a bound cache service, the same request goes out as a
								// DOWNLOAD intent with the autoplay flag and the PendingIntent as
								// extras.
								Intent intent1 = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent1.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item.url);
								intent1.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
								intent1.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", uiPendingIntent);
								startService(intent1);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}					
				}
				break;		
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					
					if (item != null && item.isCacheable() && !item.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.url);
						} else {
							Intent intent1 = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item.url);
							intent1.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
							startService(intent1);
						}
					}					
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}					
				}
				break;
			// Groups 14 and 15 play the track. Groups 16 and 17 pause or stop, but only when the
			// service holds this playlist and the position is valid.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);						
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);						
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Group 18 rewinds. On this playlist the service seeks to 0, and in either case a
				// bound cache service gets the stored progress for that URL set to 0. The list is
				// redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUrl(position), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUrl(position), 0);
						updated = true;
					}
					
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.url);
						} else {
							Intent intent1 = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", item.url);
							startService(intent1);
						}
					}					
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		
		// Every group handled above returns true, even when its checks made it do nothing.
		return true;
	}
	
	@Override 
	public void onClick(View view)
	{
		if (view == null) { 
			return;
		}
		
		switch (view.getId()) {
			case R.id.play:
				// Play hands the list to the service and starts at the list's current index, or at
				// 0 with no playlist, using player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// With the service on this list, previous and next go to the service. Otherwise
				// only the activity's cursor moves and the list is redrawn, without playing
				// anything.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;		
			case R.id.indicator_shuffle:
				// Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF. Each change shows a toast.
				if (getShuffleModeSetting() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatModeSetting();
				
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio532687_activity_title);
		
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which keeps whatever id the inflated layout already has.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            
            if (inflated == null) {
            	viewStub.setVisibility(View.GONE);
            }
        }
		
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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);			
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);			
		}
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);			
		}
		
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);			
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (appId == -1) {
			appId = AppInfo.getLabelResId(this);
		}
		
		boolean showingInfo;
		
		// On restore, a fetch in progress (a saved gettingTrackInfo) also counts as showing track
		// info; further down, this makes the playlist load with age 0.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;	
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");	
			if (gettingTrackInfo != null) {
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
		    if (statusText != null) {
		    	setTrackTitle(statusText);
		    }
		    
		    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequest = savedInstanceState.getInt("PendingRequest", -1);
			pendingTrack = savedInstanceState.getInt("PendingTrack", -1);
		} else {
			showingInfo = false;
		}
		
		Intent intent = getIntent();
		
		// Launch extras are read only on a fresh create, so recreation does not autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
    	// When the manager is not already loading, a manager-handled playlist is requested from
    	// its saved file, while a resource-only one is built here and shown at once. If loading is
    	// already under way, the result arrives as a broadcast. A fresh create works out
    	// expandability first, and the spinner starts if an expand is running.
    	if (!Audio532687_PlaylistManager.isLoading(this)) {
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio532687_track_types, R.array.Audio532687_track_files);
	
	    	if (playlistExpandable) {
	    		needRefreshAction = true;
	    		loadPlaylist(showingTrackInfo || showingInfo ? 0 : 86400000L);
	    	} else {
	    		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	    		builder.key = "Audio532687/playlist_973729_495624_532687";
	    		Playlist.PlaylistExpander resourceBuilder = builder.withResources(
	    	    		this, 
	    	    		R.array.Audio532687_track_files, 
	    	    		R.array.Audio532687_track_titles, 
	    	    		R.array.Audio532687_track_descriptions, 
	    	    		R.array.Audio532687_track_types);
	    		resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
	    		resourceBuilder.shuffleMode = getShuffleModeSetting();
	    		resourceBuilder.repeatMode = getRepeatModeSetting();
	    		resourceBuilder.activityClassName = getClass().getName();
	    	    playlist = resourceBuilder.build();
	    	    refreshList();
	    	}
    	} else {			
			if (savedInstanceState == null) {
		    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio532687_track_types, R.array.Audio532687_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio532687_PlaylistManager.isExpanding(this)) {
				startProgress();			
			}
		}
        
		// Volume button should change media volume, not ringer volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// Theme colors are applied now; if a swatch comes later, onToolbarSwatchReady applies its
		// colors.
		applyThemeColor(-1);
	}

	/**
	 * Runs in the background to bring cache entries in line with the files on disk and with the
	 * playback service. It reads the activity's fields directly. Its Boolean result says whether
	 * any entry changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio532687 activity;
		
		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean canDownload = NetworkUtils.isAutoDownloadEnabled();
				
				// When the playback service is known, this pass also marks the current item's
				// playing state and starts queued downloads. Without it, only downloaded files are
				// checked.
				if (activity.audioService != null) {
					boolean playingThis = playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list is playing, currentItem is AudioItem.empty(), and the
					// isCurrent branch below also requires playingThis.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {
							String url = item.url;
							boolean isCurrent = item.isSameAs(currentItem);
							
							if (activity.audioCacheService.isReady(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								
								// A pinned entry is marked not downloaded when caching is off or
								// its file is gone. An unpinned DOWNLOADED entry is marked
								// downloaded again if its file exists; otherwise it is reset to
								// NONE.
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.isCachedFileReady(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileReady(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								// Queued entries start downloading only when auto download is
								// allowed. A PLAYING or STREAMING entry that is not the service's
								// current item becomes STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current item becomes STREAMING or PLAYING while playing and
							// PAUSED while paused; otherwise it is left unchanged.
							if (playingThis && isCurrent) {
								CacheItem.CacheState newState;
								
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								
								activity.audioCacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Runs the same file checks as above, without touching playback states or
					// downloads.
					int count = playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {
							String url = item.url;
							
							if (activity.audioCacheService.isReady(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								
								if (cacheItem.pinned) {
									if (cacheEnabled && activity.isCachedFileReady(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									
									if (cacheEnabled && activity.isCachedFileReady(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onStop cancels the task, so a cancelled run does not touch the adapter.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) {
			case 2:
			    // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog
			    // can fill it and onSaveInstanceState can read its scroll offset. Closing it
			    // clears showingTrackInfo, so it is not reopened after recreation.
			    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			    return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) 
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) 
						{
							showingTrackInfo = false;
						}
					}).create();
			case 3:	
				// Dialog 3 is the indeterminate wait shown during a metadata fetch. Cancelling it
				// cancels the fetch and removes the dialog.
				ProgressDialog dialog = new ProgressDialog(Audio532687.this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});

				return dialog;	
						
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) 
		{
			case 2:
				// Runs every time the dialog is shown, including after recreation. Without
				// showingTrackInfo or a view, there is nothing to fill.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				
				TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title_text != null) {
				    title_text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
			
				// Each section's heading, line and text are shown together only when its field is
				// non-empty, and hidden together otherwise.
				View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
				View artist_line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);	
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}
					if (artist_text != null) {
						artist_text.setText(trackInfoArtist);
						artist_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}
					if (artist_text != null) {
						artist_text.setVisibility(View.GONE);
					}
				}
			
				View album_heading = trackInfoView.findViewById(R.id.album_heading);
				View album_line = trackInfoView.findViewById(R.id.album_line);
				TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (album_heading != null) {
						album_heading.setVisibility(View.VISIBLE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.VISIBLE);
					}
					if (album_text != null) {
						album_text.setText(trackInfoAlbum);
						album_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (album_heading != null) {
						album_heading.setVisibility(View.GONE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.GONE);
					}
					if (album_text != null) {
						album_text.setVisibility(View.GONE);
					}
				}
			
				View year_heading = trackInfoView.findViewById(R.id.year_heading);
				View year_line = trackInfoView.findViewById(R.id.year_line);
				TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (year_heading != null) {
						year_heading.setVisibility(View.VISIBLE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.VISIBLE);
					}
					if (year_text != null) {
						year_text.setText(trackInfoYear);
						year_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (year_heading != null) {
						year_heading.setVisibility(View.GONE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.GONE);
					}
					if (year_text != null) {
						year_text.setVisibility(View.GONE);
					}
				}
			
				View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.VISIBLE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.VISIBLE);
					}
					if (shoutcast_text != null) {
						shoutcast_text.setText(trackInfoShoutcast);
						shoutcast_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.GONE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.GONE);
					}
					if (shoutcast_text != null) {
						shoutcast_text.setVisibility(View.GONE);
					}
				}
				
				View description_heading = trackInfoView.findViewById(R.id.description_heading);
				View description_line = trackInfoView.findViewById(R.id.description_line);
				TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (description_heading != null) {
						description_heading.setVisibility(View.VISIBLE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.VISIBLE);
					}
					if (description_text != null) {
						description_text.setText(trackInfoDescription);
						description_text.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog is laid out, restoring
						// the offset that onSaveInstanceState saved.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (description_heading != null) {
						description_heading.setVisibility(View.GONE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.GONE);
					}
					if (description_text != null) {
						description_text.setVisibility(View.GONE);
					}
				}
				
				break;
				
			case 3:
				final AudioItem audioItem = gettingTrackInfo;
				
				// A null item shows a "no info" result through Audio532687TrackInfoError instead of
				// starting a fetch.
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Audio532687TrackInfoError(this));
					}
					return;
				}
				
				// For live streams, a fetch starts only when isDifferentFromLast reports that the
				// URL differs from lastBad7Html. Otherwise the info dialog shows at once with
				// empty info.
				if (audioItem.type.isLive()) {
					if (isDifferentFromLast(audioItem.url)) {
						gettingTrackInfo = audioItem;

						Audio532687MetadataCallback callback = new Audio532687MetadataCallback(this, audioItem);
						MetadataTask2 task = new MetadataTask2(callback);
						metadataTask = task;
						task.execute(audioItem.url);
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					// Other items are read from the app's assets, or otherwise through
					// FileMetadataTask with the URL; both tasks report to the same callback.
					gettingTrackInfo = audioItem;
					
					TrackInfoCallback callback = new Audio532687TrackInfoCallback(this, audioItem);					
					
					if (audioItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						metadataTask = task;
											
						try { 
							String audioUrl = audioItem.url;
							// Asset paths get the playlist folder in front: folder "tracks" and
							// URL "a.mp3" open "tracks/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								audioUrl = folder + "/" + audioUrl;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(audioUrl);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the markers are cleared and the
							// item goes to Audio532687ShowTrackInfo on the UI thread.
							metadataTask = null;
							gettingTrackInfo = null;
							
							if (handler != null) {
								handler.post(new Audio532687ShowTrackInfo(this, audioItem));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(callback);
						metadataTask = task;
						task.execute(audioItem.url);
					}
				}
				break;
				
			default: 
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    // With shareMenu set, the share entry always shows in the bar with its icon; otherwise it
	    // is removed.
	    if (shareMenu) {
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
	    
		// The refresh entry stays only when needRefreshAction is set, and a spinner requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}		    
	    
	    boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);	    
	    
	    return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	// This gets called when the instance state is saved.
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// no offset is saved, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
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
		savedInstanceState.putInt("PendingRequest", pendingRequest);
		savedInstanceState.putInt("PendingTrack", pendingTrack);
	}
	
    @Override
	protected void onDestroy()
	{
		// The metadata fetch is cancelled, the fetch item and service reference are dropped, and
		// the blink timer is stopped, all before the base class tears down.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		gettingTrackInfo = null;
		
		audioService = null;
		
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onStop()
	{		
		super.onStop();
		// Undoes the work of onStart. It unbinds the cache service and saves a manager-handled
		// list unless a save is already running. It cancels the sync task and unbinds the player
		// even if the bind has not connected. It removes the receivers and drops cached views that
		// onStart's updateControls looks up again.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (playlistExpandable && !Audio532687_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		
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
		
		// Clearing seekBar also ends progressRunnable's loop, which does nothing while the field
		// is null.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}
	
	@Override
	protected void onRestart()
	{
	 	super.onRestart();	 
		// For a manager-handled list, the manager's status decides what happens: EXPANDED leads to
		// a new expand, and SAVED to a load with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio532687_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override  
	protected void onUserLeaveHint() 
	{
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Checks the submenu entries that match the saved shuffle and repeat modes.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleModeSetting();
                int id = R.id.shuffle_mode_on;
			    
			    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
			    	id = R.id.shuffle_mode_off;
			    }

			    MenuItem subItem = subMenu.findItem(id);
			    
			    if (subItem != null) {
					subItem.setChecked(true);
			    }
			}
		}
		
	    menuItem = menu.findItem(R.id.repeat_mode);
	    if (menuItem != null) {
		    SubMenu subMenu = menuItem.getSubMenu();
		    if (subMenu != null) {
		    	RepeatMode repeatMode = getRepeatModeSetting();
			    int id = R.id.repeat_mode_off;
			    
			    switch (repeatMode) {
			    	case OFF:
			    		id = R.id.repeat_mode_off;
			    		break;
			    	case ONE_TRACK:
			    		id = R.id.repeat_mode_single;
			    		break;
			    	case ALL_TRACKS:
			    		id = R.id.repeat_mode_all;
			    		break;
			    }

			    MenuItem subItem = subMenu.findItem(id);
			    
			    if (subItem != null) {
					subItem.setChecked(true);
			    }
		    }
	    }
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) 
	{
		boolean handled = false;
		
	    switch (item.getItemId()) 
	    {
	        case R.id.refresh: {
	        	// The list position is saved first, so refreshList can scroll back to it after the
	        	// expand.
	        	saveListState();
	        	expandPlaylist();
	        	
	    		getEventName();
	    		getActivityTitleForAnalytics();
	     		handled = true;
	    	} break;
	    	
	        case R.id.goto_current_track:
				// Scrolls only when the service is on this list and not stopped.
				if (isPlayingThisPlaylist() && !audioService.isStopped()) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
	     		handled = true;
				break;
	      
	        case R.id.share: 
		    	String text = "";
		    	
		    	// Prefers the service's now-playing text, unless it is the no_track string,
		    	// followed by the current item's URL. Without a ready service, getNowPlayingText
		    	// formats the playlist's current item. Empty text falls back to the app name.
		    	if (audioService != null && audioService.isReady()) {
		    		String title = audioService.getNowPlayingText();
		    		
		    		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
		    			text = getString(R.string.listening_to, title);
		    		}
		    		
	    			AudioItem audioItem = audioService.getCurrentItem();
	    			
		    		if (audioItem != null && audioItem.hasUrl()) {
		    			if (text.length() > 0) {
		    				text += " ";
		    			}
		    			
		        		text += audioItem.url;
		    		}
		    	} else {
		    		if (playlist != null && playlist.getCurrentIndex() != -1) {
		    			AudioItem currentItem = playlist.getCurrentItem();
		    			text = getNowPlayingText(currentItem);
		    		}
		    	}
	    	
		    	if (text.length() == 0) {
		    		text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
		    	}

		        Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, text);
		        startActivity(intent);
		    	
		 		handled = true;
	    	break;
	    
	        case R.id.repeat_mode_off: 
	        	// The repeat entries act only when a playlist exists.
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.OFF, null);
	        		handled = true;
	        	}
	        	break;
	        	
	        case R.id.repeat_mode_single: 
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ONE_TRACK, null);
	        		handled = true;
	        	}
	        	break;
	        	
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        		handled = true;
	        	}
	        	break;
	        	
		    case R.id.shuffle_mode_off: {    
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
	    	} break;
	    	
		    case R.id.shuffle_mode_on: {    
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
	    	} break;
	    	
	        case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
	     		handled = true;
	            break;
	      
	        default:
	        	break;
	    }

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
					
		return true;
	}

	// When user presses BACK button (if this Activity is top of the stack)
	@Override 
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The cache service is bound while the screen is visible, for the download entries.
		if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		playerType = PodcastPreferences.getPlayerType(this);
		
		// The player service is bound with a START action and player type 0, unless a bind is
		// already connected or pending.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent serviceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered with the local broadcast manager only when it is not already
		// present; onStop unregisters and clears them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
	
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}	
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}			
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}				
		}
		
		// Controls refresh now with whatever service state is known, and onServiceConnected
		// refreshes them again once bound.
		updateControls();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the sound type code from setSoundWithPermission, and a grant sets
		// that sound for pendingTrack. A denial or any other code sets nothing, and the pending
		// request is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequest = -1;
		pendingTrack = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode) {
			// Back from the system write-settings screen. If writing is now allowed, the pending
			// request moves on to the storage permission step; otherwise it is dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingRequest != -1 && pendingTrack != -1) {
						setSoundWithPermission(pendingRequest, pendingTrack);				
					}
				} else {
					pendingRequest = -1;
					pendingTrack = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The list position and playback cursor are saved each time the screen leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override 
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) 
	{		
		// -1 means there is no primary color. The accent is passed on either way, and
		// applyThemeColor falls back to the theme when it is -1.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}			
		}
		
		applyThemeColor(accentColor);
	}

	/**
	 * Handles the playlist manager's replies to load, expand and save requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			    // Computed before the playlist field is replaced: true when the service has no
			    // list or holds the same list as the old field. In that case the service also
			    // receives the new list below.
			    boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			    Playlist.RepeatMode mode = getRepeatModeSetting();
			    Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
			    Playlist playlist0 = Audio532687_PlaylistManager.getCurrentPlaylist();
			    
			    if (playlist0 != null) {
			    	// The manager's list replaces the field and takes the saved modes. It is then
			    	// synced into the service, shown and saved back.
			    	playlist = playlist0;
			    	playlist.repeatMode = mode;
			    	playlist.shuffleMode = shuffleMode;
			    	
			    	syncServicePlaylist(playlist);
		    		
					refreshList();
					setShuffleIcon(getShuffleModeSetting());
					setRepeatIcon(getRepeatModeSetting());
			        savePlaylist();
					
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateControls();
            		// If the service is paused on this list, the blink restarts, as in
            		// onServiceConnected.
            		if (audioService != null && isPlayingThisPlaylist()) {
                		if (audioService.getState() == PlaybackState.Paused) {
                			if (blinkTimer != null) {
                				blinkTimer.start();
                			}
                		} 
                	}
			    }	
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist(); // expand and save
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			    // Same as the loaded case, but without saving or blinking; afterwards the refresh
			    // spinner stops.
			    boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			    Playlist.RepeatMode mode = getRepeatModeSetting();
			    Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
			    Playlist playlist0 = Audio532687_PlaylistManager.getCurrentPlaylist();
			    
			    if (playlist0 != null) {
			    	playlist = playlist0;
			    	playlist.repeatMode = mode;
			    	playlist.shuffleMode = shuffleMode;
			    	
			    	syncServicePlaylist(playlist);
		    		
					refreshList();
					setShuffleIcon(getShuffleModeSetting());
					setRepeatIcon(getRepeatModeSetting());
					
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
			    }		

			    stopProgress();
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532687.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
				PlaylistStatus status;
				
				if (statusString != null) {
					// An unknown status name makes valueOf throw. Of the error statuses, only
					// ERROR_EXPANDING has an effect: it stops the spinner.
					status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
						case ERROR_EXPANDING:
						    stopProgress();
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}	
	
	/**
	 * Reacts to playback service broadcasts, but only while the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) return;
			
			if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
				intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
				
				// Stopped resets the bar and time, shows play, stops blinking and blanks the title
				// unless it shows no_track. Preparing shows the now-playing text and the pause
				// button. Playing runs a full updateControls, which restarts the once-a-second
				// progress. Paused starts the blink. The list is redrawn afterwards for every
				// state.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);	
						stopBlinking();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());	
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
			    			blinkTimer.start();
						}
						break;
					default:
						break;
				}
			
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Applied only when the seek bar is cached; a missing extra reads as 0.
					int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));	
				}
			} else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows no_track. While the service is stopped, a title other than
				// no_track is blanked instead of showing the new text.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);	
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				
				setTrackTitle(nowPlaying);
			} else if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)) {
				;
			} else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");

				// An error replaces the title line; a missing message leaves the title as it is.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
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
	 * Updates the bar and time once, then posts itself again after 1000 ms while the service is
	 * playing. The loop therefore ends on pause or stop, or when onStop clears seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			
			if (seekBar != null) {
				int position = audioService.getPosition();
				String currentTime;
				
				if (position != -1) {
					seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					currentTime = "0:00";
				}
				
				setCurrentTime(currentTime);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; stopBlinking stops the
	 * timer and leaves the text visible. It acts only once currentTimeView has been cached.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
}
