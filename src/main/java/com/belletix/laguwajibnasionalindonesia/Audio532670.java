/*
 * Runs a playlist screen for audio tracks: a RecyclerView lists the tracks, a control bar offers
 * play, pause, previous, next, shuffle and repeat, and playback and file caching go to two bound
 * services, AudioService and AudioCacheService. The playlist is either built at once from resource
 * arrays or obtained from Audio532670_PlaylistManager, which loads, expands and saves it and
 * reports back through local broadcasts. onStart binds both services and registers three
 * receivers, and onStop saves, cancels, unbinds and unregisters in turn. Broadcasts from
 * AudioService drive the seek bar, buttons and title text, and a background CacheSyncTask
 * reconciles cache records with files on disk and the current playback. A long press on a track
 * offers track info, ringtone, notification or alarm sound, sharing, and cache download, cancel or
 * delete. Shuffle and repeat choices persist in shared preferences and are read back through
 * getShuffleMode and getRepeatMode.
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
import android.graphics.drawable.Drawable;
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
 * Serves as the click listener for the control bar buttons and as the PlaylistAdapter's item-click
 * and context-menu callback, so row taps and long presses land in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio532670 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean isDefaultEnabled = true;

	/**
	 * Static, so all instances share one checker; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

	// Configurable options
	private boolean showRingtoneOption = true;
	/**
	 * Together with showRingtoneOption above, these flags decide which entries
	 * onCreateItemContextMenu adds and whether onContextItemSelected acts on groups 1 to 4;
	 * showShareMenuItem instead keeps or removes the toolbar share action.
	 */
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved and
	 * restored across recreation and compared with the no_track string to decide whether a new
	 * title may replace it.
	 */
	private String statusText;

	/**
	 * Created with the activity, so posted work runs on the thread that created it; showTrackInfo
	 * and onPrepareDialog post dialog changes through it.
	 */
	private final Handler uiHandler = new Handler();

	// Pending sound type and track position while permissions are requested
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode holds the requested sound kind (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRequestType the track position; -1 in either means nothing is pending, and both
	 * survive recreation through the saved state.
	 */
	private int pendingRequestType = -1;

	// Cache manager
	private AudioCacheService audioCacheService;
	/**
	 * True from onServiceConnected of the cache connection until it disconnects or onStop unbinds.
	 */
	private boolean cacheBound;
	/**
	 * Ensures bindService for the cache is called once per start; onStop unbinds only when it is
	 * set and then clears it.
	 */
	private boolean cacheBindRequested;
	/**
	 * At most one sync runs: startCacheSync cancels the previous task before starting another, and
	 * onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheConnectionState playlistServiceHandle;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null exactly while it is registered, from onStart to onStop,
	 * which is how onStart avoids registering twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// UI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item whose action view is expanded to show progress; null before the
	 * menu exists or when the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only when this is
	 * set.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can
	 * expand the item once it is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The visibility the next blink tick applies, not the current one: starting false, the first
	 * tick hides the time, sets true, and the second tick shows it again.
	 */
	private boolean progressBlinkVisible = false;
	/**
	 * Blinks the current-time text while playback is paused; it is started from the Paused state
	 * and stopped by showBlinkingTrackText, which also forces the text visible.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (progressBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressBlinkVisible = !progressBlinkVisible;
			}
		}
	});

	private int lastRotation = -1;

	// Color management
	int accentColor = -1;
	/**
	 * Set from onToolbarSwatchReady and painted as the control bar background.
	 */
	private int toolbarColor;
	/**
	 * Replaced in applyThemeColors from the theme or an album color; used for play, pause,
	 * previous and next icons, the time and title texts, and active shuffle and repeat indicators.
	 */
	private int primaryIconColor = -536870913;
	/**
	 * Inactive color for the shuffle and repeat indicators, derived from primaryIconColor in
	 * applyThemeColors.
	 */
	private int secondaryIconColor = -536870913;

	/**
	 * Vertical scroll of the track info dialog; captured in onSaveInstanceState while the dialog
	 * shows and reapplied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Set once bindService has been called for AudioService, before the connection arrives, so
	 * onStart and playTrackAt do not bind twice.
	 */
	private boolean serviceBindRequested = false;
	private boolean serviceBound = false;
	/**
	 * When true and no explicit autoPlayTrack is set, track 0 starts once both the service and the
	 * playlist are present; onCreate clears it.
	 */
	private boolean autoPlayPending;
	private boolean paused;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused so a new message replaces the text of the one shown instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	// Audio service object and receiver
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service through serviceReference; the cast holds only because
			// this connection is bound to AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Refreshes seek bar, times, title and buttons now that the service is known.
			updateServiceState();

			// If the service is paused on this same playlist, the time text resumes blinking after
			// recreation.
			if (audioService != null && Audio532670.this.isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkRunnable != null) {
						blinkRunnable.start();
					}
				}
			}

			// Start playing immediately if desired
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist or an empty one is handed this playlist without
				// auto-starting; a service playing this same source instead keeps its playlist
				// object, which the activity and adapter adopt.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// If we're playing this playlist, adopt the now playing
					// playlist object from the service.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play runs once: an explicit track from the AutoPlayTrack extra wins,
				// otherwise track 0 if pending, and both are cleared. refreshAdapter has the same
				// logic, so whichever of service connection and playlist arrival comes last
				// triggers it.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn here because getShuffleMode and getRepeatMode may fall back
			// to the service once it is bound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			cacheBound = true;
			// The cache service is pointed at its data file and the per-activity file preloaded
			// before the first sync reads it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio532670_cache.dat");
			// Does nothing until a playlist exists; refreshAdapter starts the sync again when the
			// playlist arrives.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistServiceHandle = null;
		}
	};

	// Controls
	private SeekBar seekBar;
	/**
	 * Found lazily in setCurrentTimeText and then shown, hidden or blinked; onStop does not clear
	 * it.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Playlist
	private Playlist playlist;
	/**
	 * True when the track type and file arrays say the playlist must be expanded through the
	 * playlist manager; selects the load and expand path in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;

	// Track Info dialog box
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; dialog 3 reads it in onPrepareDialog. A non-null value
	 * restored in onCreate makes the playlist load use a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * These strings feed the track info dialog; a null or empty value hides its heading, line and
	 * text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata fetch, cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URL compared in isNewTrackInfo; a live item with this URL gets an empty info dialog instead
	 * of a new fetch. Declared volatile, so a write on any thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog each time that dialog
	 * is shown.
	 */
	private View trackInfoView;
	/**
	 * Track to start once service and playlist are ready, read from the launching intent only on
	 * first creation; -1 means none.
	 */
	private int autoPlayTrack = -1;

	// Runnables
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Polls the service once a second: it reposts itself only while the service is
			// playing, so a pause or stop ends the loop until updateServiceState posts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int currPos = audioService.getPosition();
					// A position of -1 means the service has none; the bar still receives -1 and
					// the text shows 0:00.
					if (currPos != -1) {
						seekBar.setProgress(currPos);
						setCurrentTimeText(TimeFormatter.format(currPos));
					} else {
						seekBar.setProgress(currPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio532670_activity_title);
	}

	/**
	 * Lowercasing "Audio" and appending "_event" yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the control bar, restores saved state, then gets the playlist one of three ways: ask
	 * the manager to load it, build it directly from resources, or wait for a load already
	 * underway.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio532670_activity_title);

		// The stub in the activity layout is replaced by the music_controls layout;
		// setInflatedId(-1) lets the inflated view keep its own id.
		ViewStub ctrls = (ViewStub) findViewById(R.id.music_controls);
		if (ctrls != null) {
			ctrls.setLayoutResource(R.layout.music_controls);
			ctrls.setInflatedId(-1);
			View inflated = ctrls.inflate();
			if (inflated == null) {
				ctrls.setVisibility(View.GONE);
			}
		}

		// Get button references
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

		// Previous, next, shuffle and repeat buttons are optional in the layout, so each lookup is
		// checked before a listener is set.
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// Initialize the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Filled only once per instance; later passed to AppInfo.getAppName when building share
		// text.
		if (accentColor == -1) {
			accentColor = AppInfo.getLabelResId(this);
		}

		// True when a track info fetch was underway before recreation, which lowers the playlist
		// max age to 0 below.
		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// Keys must match onSaveInstanceState exactly, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			needTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
			// The -1 defaults mean no pending sound request when the keys are absent.
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
		}

		// Process intent
		Intent intent = getIntent();
		// Intent extras are read only on first creation, so rotating the screen does not replay
		// auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Check if the playlist has already been loaded and is saved in an
		// internal file. If it is, we'll get a load callback shortly.
		if (!Audio532670_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track types and files arrays; for the expandable
			// case the manager's answer arrives later by broadcast.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio532670_track_types,
					R.array.Audio532670_track_files);
			if (playlistExpandable) {
				// Playlist is expandable. If the playlist hasn't expired,
				// we'll get a load event shortly. Otherwise, automatically
				// expand the playlist.
				needRefreshAction = true;
				// 86400000 ms is 24 hours; a saved playlist is accepted up to that age, or never
				// when a track info dialog was open or being fetched.
				long maxAge = 86400000;
				if (showingTrackInfo || needTrackInfo) {
					maxAge = 0;
				}
				// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
				// receiver turns into expandPlaylist.
				loadPlaylist(maxAge);
			} else {
				// The playlist is not expandable
				Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(
						this);
				// Same key as in expandPlaylist; both paths must build playlists under one key.
				e.key = "Audio532670/playlist_973729_495624_532670";
				e = e.withResources(this, R.array.Audio532670_track_files,
						R.array.Audio532670_track_titles,
						R.array.Audio532670_track_descriptions,
						R.array.Audio532670_track_types);
				// The non-expandable playlist is built synchronously with the persisted shuffle
				// and repeat modes, then shown at once.
				e.expandMode = Playlist.ExpandMode.AUTOMATIC;
				e.shuffleMode = getShuffleMode();
				e.repeatMode = getRepeatMode();
				e.activityClassName = getClass().getName();
				playlist = e.build();
				refreshAdapter();
			}
		} else {
			// The playlist has already been loaded.
			if (savedInstanceState == null) {
				// No previous state (e.g., the activity is being started by
				// the user, not by being rotated).
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio532670_track_types,
						R.array.Audio532670_track_files);
			}

			// While the manager is still loading or expanding, the refresh progress is shown until
			// its broadcast arrives.
			if (Audio532670_PlaylistManager.isLoadingOrExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Configure ads.
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the last rotation
		Display dpy = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (dpy != null) {
			lastRotation = dpy.getRotation();
		}

		// Theme colors are applied now with no album color; onToolbarSwatchReady applies them
		// again once a swatch is known.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// The playlist broadcast receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the playlist manager's outcomes: a loaded or expanded playlist is adopted, a
			// missing one triggers expansion, and an expansion error stops the progress.
			String action = intent.getAction();

			if ("com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist; a service with no playlist counts as a match.
				boolean isAudioServicePlayingThisPlaylist = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist().isSameAs(
						playlist)));

				// Modes are read from preferences before adopting the loaded playlist, so the
				// persisted choices override what the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio532670_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's current track is carried over to the new playlist when both
					// come from the same source.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved right away; the expanded branch below skips this
					// because expansion was started with SAVE_AFTER_EXPANDING.
					savePlaylist();

					// When the service was on the old playlist or had none, it is handed the new
					// object and its start index reset.
					if (isAudioServicePlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateServiceState();

					if (audioService != null && Audio532670.this.isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkRunnable != null) {
								blinkRunnable.start();
							}
						}
					}
				}
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was saved, so the playlist is built fresh.
				expandPlaylist();
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isAudioServicePlayingThisPlaylist = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist().isSameAs(
						playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio532670_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isAudioServicePlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Progress is stopped whether or not the manager returned a playlist.
				hideRefreshItem();
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// This local shadows the statusText field; the field is left untouched here.
				String statusText = intent
						.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf needs an exact PlaylistStatus name; only ERROR_EXPANDING changes the
					// UI by stopping the refresh progress.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to AudioService broadcasts for state, position, now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist, so playback of
			// another playlist does not move these controls.
			if (!Audio532670.this.isPlayingThisPlaylist()) {
				return;
			} else if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
				intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name, since valueOf accepts only exact
				// enum names.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
					// Paused shows the play button and starts the time text blinking.
					case Paused:
						Audio532670.this
								.updatePlayPauseButtons(false);
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
						break;
					// updateServiceState also reposts the progress polling that stopped when
					// playback paused.
					case Playing:
						Audio532670.this.updateServiceState();
						Audio532670.this
								.updatePlayPauseButtons(true);
						Audio532670.this
								.showBlinkingTrackText();
						break;
					// A track being prepared shows its now-playing text, the pause button and a
					// zeroed seek bar and time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService
									.getNowPlayingText());
						}
						Audio532670.this
								.updatePlayPauseButtons(true);
						Audio532670.this
								.showBlinkingTrackText();
						if (Audio532670.this.seekBar != null) {
							Audio532670.this.seekBar.setProgress(0);
						}
						Audio532670.this
								.setCurrentTimeText("0:00");
						break;
					// The seek bar may have been cleared by onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (Audio532670.this.seekBar == null) {
							Audio532670.this.seekBar = (SeekBar) Audio532670.this
									.findViewById(R.id.seekbar);
						}
						if (Audio532670.this.seekBar != null) {
							Audio532670.this.seekBar.setProgress(0);
						}
						Audio532670.this
								.setCurrentTimeText("0:00");
						Audio532670.this
								.updatePlayPauseButtons(false);
						Audio532670.this
								.showBlinkingTrackText();
						// A stopped player clears any title other than the no_track text, leaving
						// no_track in place.
						if (statusText != null
								&& !statusText
								.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Rows are redrawn so their per-track play state follows the new state.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio532670.this.seekBar != null) {
					int currPos = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
					Audio532670.this.seekBar.setProgress(currPos);
					Audio532670.this.setCurrentTimeText(TimeFormatter.format(currPos));
				}
			} else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty one is blanked when the service is
				// stopped and the current title is something other than no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText
								.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line; a missing message leaves the title as is.
				String errorMessage = intent
						.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles cache records with files on disk and, when
	 * the audio service is bound, with the live playback state. doInBackground returns whether any
	 * record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; every access in doInBackground goes through it.
		 */
		Audio532670 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;

			// Nothing is synced until both a playlist and a bound cache service exist.
			if (playlist == null //
					|| activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			} else {
				boolean canDownloadFiles = NetworkUtils.isCacheEnabled();
				boolean shouldStartDownloads = NetworkUtils.isAutoDownloadEnabled();

				// Without the audio service only file presence is reconciled; playback statuses
				// are left alone.
				if (activity.audioService == null) {
					int nTracks = playlist.size();
					for (int index = 0; index < nTracks; index++) {
						// Checked on each track so a cancel from startCacheSync or onStop ends the
						// loop early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(index);

						if (item != null) {
							String uriString = item.url;
							if (activity.audioCacheService.isReady(uriString)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(uriString);
								// A pinned record is marked not downloaded when caching is off,
								// its file name is null or empty, or the file is missing;
								// otherwise it stays as is and nothing changes.
								if (cacheItem.pinned) {
									if (!canDownloadFiles
											|| activity.audioCacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(
											activity.audioCacheService
													.getFilePath(cacheItem.fileName))
													.exists()) {
										activity.audioCacheService
												.setDownloaded(uriString, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record falls back to NONE under the same
									// conditions and is otherwise confirmed as downloaded; both
									// paths count as a change. For example, an empty file name
									// gives NONE.
									if (!canDownloadFiles
											|| activity.audioCacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(
											activity.audioCacheService
													.getFilePath(cacheItem.fileName))
													.exists()) {
										activity.audioCacheService
												.setStatus(
														uriString,
														CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService
												.setDownloaded(uriString, true);
									}
									changed = true;
								}
							}
						}
					}
				} else {
					// With the service bound, the current track is taken only when the service
					// plays this playlist; otherwise an empty item that matches no row is used.
					boolean isPlayingThisPlaylist = playlist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (isPlayingThisPlaylist) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}

					int nTracks = playlist.size();
					for (int index = 0; index < nTracks; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uriString = item.url;
							boolean isCurrentTrack = item
									.isSameAs(currentTrack);

							// Synchronize cache and status
							if (activity.audioCacheService.isReady(uriString)) {
								CacheItem cacheItem2 = activity.audioCacheService
										.getCacheItem(uriString);
								if (cacheItem2.pinned) {
									if (!canDownloadFiles
											|| activity.audioCacheService == null
											|| cacheItem2.fileName == null
											|| cacheItem2.fileName.length() <= 0
											|| !new File(
											activity.audioCacheService
													.getFilePath(cacheItem2.fileName))
													.exists()) {
										activity.audioCacheService
												.setDownloaded(uriString, false);
										changed = true;
									}
								} else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
									if (!canDownloadFiles
											|| activity.audioCacheService == null
											|| cacheItem2.fileName == null
											|| cacheItem2.fileName.length() <= 0
											|| !new File(
											activity.audioCacheService
													.getFilePath(cacheItem2.fileName))
													.exists()) {
										activity.audioCacheService
												.setStatus(
														uriString,
														CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService
												.setDownloaded(uriString, true);
									}
									changed = true;
								}

								// Fix up any incomplete download or playback
								// status
								CacheItem.CacheState status = cacheItem2.state;
								// Queued records are started when auto-download is enabled, but
								// only for cacheable, non-live items.
								if (shouldStartDownloads
										&& status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.type.isLive()) {
										activity.audioCacheService
												.downloadFile(item.url);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING status on any track that is not the
									// service's current one is stale and becomes STOPPED.
									activity.audioCacheService
											.setStatus(
													uriString,
													CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's status follows the service: streaming or playing
							// while it plays, paused while paused; a stopped service leaves the
							// status as reconciled above.
							if (isPlayingThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setStatus(
														uriString,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setStatus(
														uriString,
														CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService
											.setStatus(
													uriString,
													CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * A cancelled task never redraws; the result is always a Boolean because doInBackground
		 * returns one on every path.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedObj = (Boolean) result;
			if (isCancelled() == false && changedObj.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only when the service and the playlist are both present and isSameAs matches the
	 * service's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	// Hands the given playlist to the audio service, restoring the current
	// track from the service's playlist when both refer to the same source.
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The check uses the field while later steps use the parameter; callers pass the
				// field, so both are the same object.
				if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
					// A service playlist from another source is left alone: the method returns
					// without handing this playlist over.
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// The service's index is trusted only when it points at the service's current
					// item; otherwise that item is searched in the new playlist, first as an item
					// and then by URL. With service index 3 on an item not found in either way,
					// index ends at -1 and the current index is not set.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOf(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the service's playback state so saveListState records
				// it.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The playlist is published through setCurrentPlaylist before the service starts, because the
	 * manager's SAVE action takes it from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.action.SAVE", null,
				this, Audio532670_PlaylistManager.class);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
				"Audio532670_playlist.json");
		Audio532670_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions, such as a row no longer bound, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * SEQUENTIAL, and any unexpected mode, sets the shuffle icon in the inactive color; SHUFFLE
	 * keeps the current drawable and uses the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			Drawable d = getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp);
			int color;
			switch (mode) {
				default:
				case SEQUENTIAL:
					color = secondaryIconColor;
					b.setImageDrawable(d);
					break;
				case SHUFFLE:
					color = primaryIconColor;
					break;
			}
			b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Empty or null messages are dropped; the shared toast is created on first use.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, redraws the indicator,
	 * persists it under PLAYLIST_MODE and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		// The service playlist is shuffled separately only when hasSameTracks says it does not
		// hold the same tracks as this playlist.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isCurrentPlaylist = this.playlist != null ? servicePlaylist
						.hasSameTracks(this.playlist) : false;
				if (!isCurrentPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// commit writes synchronously, so a following getShuffleMode already reads the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF, and any unexpected mode, shows the repeat icon in the inactive color; ONE_TRACK shows
	 * repeat-one and ALL_TRACKS repeat, both in the active color set by the last setColorFilter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView b = (ImageView) findViewById(R.id.indicator_repeat);
		if (b != null) {
			Drawable d = null;
			int color = secondaryIconColor;

			switch (mode) {
				default:
				case OFF:
					d = getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp);
					break;
				case ONE_TRACK:
					d = getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp);
					color = primaryIconColor;
					break;
				case ALL_TRACKS:
					d = getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp);
					b.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryIconColor;
					break;
			}

			b.setImageDrawable(d);
			b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service, the playlist, the indicator and the REPEAT_MODE preference are all updated, so
	 * every later getRepeatMode read agrees.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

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
	 * Both buttons share one listener that tells them apart by its which argument; cancelListener
	 * covers dismissal by back or outside touch.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dlg = new AlertDialog.Builder(
				this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();
		dlg.show();
	}

	/**
	 * Menu items carry the track position as their item id and the action as their group id,
	 * matching the groups added in onCreateItemContextMenu; an id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				// Track info stores the item and shows progress dialog 3, whose onPrepareDialog
				// starts the metadata fetch.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLive();
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Download-and-play builds a PendingIntent that plays this position from this
				// playlist, and hands it to the cache so playback starts once the file is fetched.
				case 11: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (selectedItem.isCacheable()
									&& !selectedItem.type.isLive()) {
								// A fresh request code keeps this PendingIntent from matching and
								// reusing an earlier one for the same service.
								int requestCode = IdGenerator.next();
								Playlist playlist = this.playlist;
								String trackTitle = selectedItem.title;
								Intent playIntent = new Intent(
										"com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra(
										"com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX",
										position);
								playIntent.putExtra(
										"com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE",
										0);

								if (playlist != null) {
									playIntent.putExtra(
											"com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID",
											playlist.id);
								}
								playIntent
										.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX",
												Audio532670_PlaylistManager.getActionPrefix());

								if (trackTitle != null
										&& !trackTitle.isEmpty()) {
									playIntent.putExtra(
											"com.belletix.laguwajibnasionalindonesia.extra.TITLE",
											trackTitle);
								}

								// The load intent lets the receiving service reload the saved
								// playlist when it needs it.
								Intent loadIntent = Audio532670_PlaylistManager
										.buildLoadIntent(this,
												"Audio532670_playlist.json");
								PendingIntent loadPendingIntent = PendingIntent
										.getService(this, IdGenerator.next(),
												loadIntent, 0);
								playIntent.putExtra(
										"com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
										loadPendingIntent);

								PendingIntent pendingIntent = PendingIntent
										.getService(this, requestCode,
												playIntent, 0);
								// A null PendingIntent is reported and nothing is downloaded.
								if (pendingIntent == null) {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								} else {
									// A bound cache service is called directly; otherwise the
									// cache service is started with a DOWNLOAD intent carrying the
									// URL and the autoplay intent.
									if (audioCacheService != null) {
										audioCacheService.download(
												selectedItem.url, false, true,
												pendingIntent);
									} else {
										Intent startCacheService = new Intent(
												"com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										String url = selectedItem.url;
										startCacheService.putExtra(
												"com.belletix.laguwajibnasionalindonesia.extra.FROM_URI",
												url);
										startCacheService
												.putExtra(
														"com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY",
														true);
										startCacheService
												.putExtra(
														"com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT",
														pendingIntent);
										startService(startCacheService);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
				}
				break;

				// Download-only follows the same bound or started path, with autoplay set to
				// false.
				case 12: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (selectedItem.isCacheable()
									&& !selectedItem.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(selectedItem.url);
								} else {
									Intent intent = new Intent(
											"com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									String url = selectedItem.url;
									intent.putExtra(
											"com.belletix.laguwajibnasionalindonesia.extra.FROM_URI",
											url);
									intent.putExtra(
											"com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
				}
				break;

				// Cancelling needs the bound cache service; without it the entry does nothing.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.url);
						}
					}
					break;

				// Delete goes straight to a bound cache service, or else starts it with a DELETE
				// intent for the URL.
				case 19:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.url);
							} else {
								Intent intent = new Intent(
										"com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.belletix.laguwajibnasionalindonesia.extra.FROM_URI",
										selectedItem.url);
								startService(intent);
							}
						}
					}
					break;

				// Resets the saved progress of a track to 0; when that track is the one being
				// played, the player also seeks to 0. The list redraws only if something was
				// reset.
				case 18: {
					boolean gone = false;

					if (audioService != null && playlist != null) {
						boolean isTrackBeingPlayed = (playlist
								.isSameAs(audioService.getPlaylist()) && playlist
								.isCurrentIndex(position));
						if (isTrackBeingPlayed) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService
										.setProgress2(
												playlist.getUrl(position),
												0);
							}
							gone = true;
						} else if (audioCacheService != null) {
							audioCacheService
									.setProgress2(
											playlist.getUrl(position),
											0);
							gone = true;
						}
						if (gone) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				// Both play entries start the track at this position.
				case 14:
				case 15:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause applies only when this position is the service's current track in this
				// playlist.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean isTrackBeingPlayed = (playlist
								.isSameAs(audioService.getPlaylist()) && playlist
								.isCurrentIndex(position));
						if (isTrackBeingPlayed) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(
									audioService.getPauseAction(),
									null, this,
									audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;
				// Stop applies only to the current track of this playlist, as pause does.
				case 17: {
					if (audioService != null && playlist != null) {
						boolean isTrackBeingPlayed = (playlist
								.isSameAs(audioService.getPlaylist()) && playlist
								.isCurrentIndex(position));
						if (isTrackBeingPlayed) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
				// Each set-as entry first makes sure system settings may be written, then the
				// storage permission; group 1 is ringtone, 2 notification, 3 alarm.
				case 1:
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							checkPermissionThenSetSound(1, position);
						} else {
							checkWriteSettingsThenSetSound(1, position);
						}
					}
					break;
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							checkPermissionThenSetSound(2, position);
						} else {
							checkWriteSettingsThenSetSound(2, position);
						}
					}
					break;
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							checkPermissionThenSetSound(3, position);
						} else {
							checkWriteSettingsThenSetSound(3, position);
						}
					}
					break;
				// Sharing sends the track text as plain text, or shows a toast when the playlist
				// or item is missing.
				case 4:
					if (showShareOption) {
						Intent intent = null;

						int messageId = 0;

						// Share options
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String buf = buildTrackText(audioItem);
								// An item with neither title nor URL is shared as the listening_to
								// text around the app name.
								if (buf.length() == 0) {
									buf = getString(
											R.string.listening_to,
											AppInfo.getAppName(this,
													accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, buf);
							} else {
								messageId = R.string.error_could_not_get_selected_item;
							}
						} else {
							messageId = R.string.error_no_playlist;
						}

						if (messageId != 0) {
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						} else if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
	}

	/**
	 * Example: title "Song", no album, artist "Band" and year "1945" give "Song (Band, 1945)", and
	 * a shareable item then adds a space and its URL. With no title the URL alone is used, and
	 * with neither an empty string. A non-empty result is wrapped in the listening_to format.
	 */
	private String buildTrackText(AudioItem item) {
		String buf = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					title = title + " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += (", " + artist);
						}
						if (haveYear) {
							title += (", " + year);
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += (", " + year);
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				buf = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					buf = item.url;
				}
			}
		}
		if (buf.length() > 0) buf = getString(R.string.listening_to, buf);
		return buf;
	}

	/**
	 * Below API level 23 there is no separate write-settings grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Records the request, then asks the user; accepting opens the system write-settings screen
	 * for this package with request code 50, while declining or cancelling clears the pending
	 * request.
	 */
	private void checkWriteSettingsThenSetSound(final int ringtoneType,
												final int position) {
		pendingRequestCode = ringtoneType;
		pendingRequestType = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri
										.parse("package:com.belletix.laguwajibnasionalindonesia"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	/**
	 * Returning from the write-settings screen resumes the pending request with the storage
	 * permission check, or drops it when access was still not given.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();

			if (canWrite) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					checkPermissionThenSetSound(pendingRequestCode,
							pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the sound at once when storage permission is granted; otherwise requests it, after an
	 * explanation dialog when the platform suggests one. The sound kind 1, 2 or 3 doubles as the
	 * permission request code, so onRequestPermissionsResult knows which sound to set.
	 */
	private void checkPermissionThenSetSound(final int ringtoneType,
											 final int position) {
		// Make sure we have permission to save the file
		pendingRequestCode = ringtoneType;
		pendingRequestType = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (ringtoneType) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared only after an immediate success; on the request paths the values wait for
			// onRequestPermissionsResult.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still equals ringtoneType here,
										// unless the dialog's other buttons cleared it first.
										ActivityCompat
												.requestPermissions(
														Audio532670.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								ringtoneType);
			}
		}
	}

	/**
	 * Request codes 1 to 3 come from checkPermissionThenSetSound and map to ringtone, notification
	 * and alarm; the position comes from pendingRequestType. Code 2 granted, for example, calls
	 * setAsSound(position, TYPE_NOTIFICATION).
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		// The pending request is cleared after any result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Checks external storage, the playlist, the position and the track kind in that order,
	 * showing a toast for the first failure; only then does SetRingtoneService receive the item,
	 * the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		} else {
			AudioItem item = null;
			// An invalid position leaves item null, which is reported like a missing item.
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item == null) {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else {
				// Live streams cannot become a sound, and a ringtone needs a device with a phone
				// radio.
				if (item.type.isLive()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									soundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else if (!isPhoneCapable()
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE, a device without a
	 * phone radio, does not.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Adds one entry per enabled action, each with this position as item id; invalid positions or
	 * a missing playlist add nothing. The ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (showRingtoneOption && isPhoneCapable()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}

		if (showNotificationOption) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (showAlarmOption) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (showShareOption) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
		// Remote files can be downloaded into the cache (groups 11 and 12), and a download
		// can be cancelled (13) or deleted (19).
		if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() && audioCacheService != null) {
			// The cache state is checked before isCached, so a queued or downloading track offers
			// only cancel even if a file already exists.
			CacheItem.CacheState cacheState = audioCacheService.getCacheItem(audioItem.url).state;
			if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (audioCacheService.isCached(audioItem.url)) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}

	}

	/**
	 * Moves the playlist's current index, then, only when the adapter has an item and the service
	 * is bound, hands the playlist to the service and starts it with this track index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter, which holds the same playlist after refreshAdapter.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Dropping the cached view makes the next setTrackTitle look it up again.
			this.trackTitleView = null;

			// The play intent doubles as the bind intent when the service is not yet bound.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, //
						Context.BIND_AUTO_CREATE);
			} else {
				updateServiceState();
			}
		}
	}

	/**
	 * Stops the blink timer and leaves the current-time text visible; it does nothing until that
	 * text view has been found.
	 */
	void showBlinkingTrackText() {
		if (blinkRunnable != null && currentTimeView != null) {
			blinkRunnable.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The view is looked up on first use, so a missing view makes this a no-op.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the view is absent, so saved state and later comparisons see
	 * the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * A playing flag counts only when the service plays this playlist; the result shows exactly
	 * one of the play and pause buttons.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing &= isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			int visibility = View.VISIBLE;
			if (playing) {
				visibility = View.GONE;
			}
			playButton.setVisibility(visibility);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			int visibility = View.VISIBLE;
			if (!playing) {
				visibility = View.GONE;
			}
			pauseButton.setVisibility(visibility);
		}
	}

	/**
	 * When the menu item exists its action view expands now; otherwise the flag asks
	 * onCreateOptionsMenu to do it later.
	 */
	private void showRefreshItem() {
		boolean startProgressWhenReady = true;
		if (refreshItem != null) {
			startProgressWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		this.startProgressWhenReady = startProgressWhenReady;
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service: idle controls when
	 * nothing of this playlist plays, live values otherwise.
	 */
	private void updateServiceState() {
		// Looked up on every call because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showBlinkingTrackText();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// Until the service is ready only the progress is reset; duration, times and title
				// wait for a later call.
				if (audioService.isReady()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The title is replaced only when there is none yet or it is the no_track
					// text, so an error message already shown stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currPos = audioService.getPosition();
					String currTimeText = "0:00";
					if (currPos != -1) {
						seekBar.setProgress(currPos);
						currTimeText = TimeFormatter.format(currPos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currTimeText);

					// A duration of -1 shows as 0:00; otherwise TimeFormatter formats it.
					String totalTimeText = "0:00";
					max = audioService.getDuration();
					if (max != -1) {
						totalTimeText = TimeFormatter.format(max);
					}
					setTotalTimeText(totalTimeText);

					// Posting here starts the once-a-second polling, which stops by itself when
					// playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags move playback, and only when this playlist is playing; the time
				// text follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser && audioService != null) {
							if (Audio532670.this.isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							Audio532670.this
									.setCurrentTimeText(TimeFormatter
											.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}

	}

	/**
	 * Routes the control bar buttons: play, pause and stop go to the service, previous and next go
	 * to the service only when it plays this playlist, and shuffle and repeat change the persisted
	 * modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play starts at the playlist's current index, or at 0 when no playlist exists.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent.putExtra(
							"com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(
							"com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When another playlist or nothing is playing, previous and next only move this
				// playlist's current index and redraw the rows.
				if (!isPlayingThisPlaylist()) {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Intent prevIntent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				}
			} else if (id == R.id.next) {
				if (!isPlayingThisPlaylist()) {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Each press moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF,
				// with a toast naming the new mode.
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Every key written here is read back in onCreate; the pending track info item is written only
	 * when one exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The scroll offset is captured only while the track info dialog is showing and its view
		// exists.
		if (this.showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView
						.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);

		// Save the pending set-as request.
		savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingRequestType", pendingRequestType);
	}

	/**
	 * Keeps the list position and playback state so refreshAdapter can scroll back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListState();

		paused = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Expandable playlists are brought up to date after returning: an EXPANDED status expands
	 * again, a SAVED one loads with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio532670_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Marks the instance as paused when it is kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		paused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reads the player type, binds AudioService with a START intent and the cache service,
	 * registers the three local receivers and refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already requested, so a pending bind from playTrackAt
		// is not repeated.
		if (serviceBound == false && serviceBindRequested == false) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE",
					0);
			bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
		// reach them.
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager
						.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateServiceState();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds both services, unregisters the receivers and clears view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio532670_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The sync is cancelled before the cache is unbound, so it stops reading through the cache
		// service.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		// A bind that was requested but not yet connected is still unbound, since bindService was
		// called.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// The title view and seek bar are looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Cancels any track info fetch and stops the blink timer before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkRunnable != null) {
			blinkRunnable.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The manager reports the outcome by broadcast; see PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.action.LOAD", null, this,
				Audio532670_PlaylistManager.class);
		String fileName = "Audio532670_playlist.json";
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra(
				"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Seeds the manager with an expander built without resource arrays, passes the array ids as
	 * extras, asks it to save after expanding, and shows progress until PLAYLIST_EXPANDED or an
	 * error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.belletix.laguwajibnasionalindonesia.Audio532670.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio532670_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.key = "Audio532670/playlist_973729_495624_532670";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		// The seed playlist must be set before the service starts, as in savePlaylist.
		Audio532670_PlaylistManager.setCurrentPlaylist(expander
				.build());

		intent.putExtra(
				"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio532670_track_files);
		intent.putExtra(
				"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio532670_track_titles);
		intent.putExtra(
				"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio532670_track_descriptions);
		intent.putExtra(
				"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio532670_track_types);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
				"Audio532670_playlist.json");
		intent.putExtra(
				"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		showRefreshItem();
	}

	/** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
	private void startCacheSync() {
		if (audioCacheService == null || playlist == null) {
			return;
		}
		// A sync already running is cancelled so only the newest runs.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Starts a cache sync, creates the adapter once or swaps its playlist, scrolls to the saved
	 * list position and runs any pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		startCacheSync();

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					this.playlist, R.layout.audio_list_row_audio532670));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences(0) is private to this activity and holds the list position saved by
		// saveListState, separate from the shared file in getPrefs.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play starts only when the service is stopped, or paused on another playlist; the
		// request is cleared either way so it never fires twice.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isAlreadyPlaying = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isAlreadyPlaying)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isAlreadyPlaying = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isAlreadyPlaying)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The first fully visible row is stored, or 0 when none is fully visible; with a playlist, its
	 * playback state and current index are stored too.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(
				"com.belletix.laguwajibnasionalindonesia.AudioActivity",
				MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as default; the stored text must be an exact ShuffleMode
	 * name for valueOf to accept it.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		// Read the shuffle mode from shared preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String storedShuffleMode = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(storedShuffleMode);
		}

		// This fallback chain, playlist then service then SEQUENTIAL, is reached only if getPrefs
		// returns null.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getShuffleMode, with REPEAT_MODE and OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		// Read the repeat mode from shared preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String storedRepeatMode = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(storedRepeatMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * An accent color of -1 means none: the control bar background keeps its color, while icon
	 * colors are always reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int accentColor,
										int albumColor) {
		if (accentColor != -1) {
			this.toolbarColor = accentColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(albumColor);
	}

	/**
	 * Chooses the active color from the album color, or from the toolbar theme when albumColor is
	 * -1, derives the inactive color from it, and paints every control.
	 */
	private void applyThemeColors(int albumColor) {
		if (albumColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.primaryIconColor = ThemeUtils.getPrimaryColor(ThemeUtils
						.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.primaryIconColor = albumColor;
		}

		// Without a toolbar theme the inactive color stays equal to the active one.
		secondaryIconColor = primaryIconColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.secondaryIconColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarTheme),
					primaryIconColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryIconColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryIconColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryIconColor);
		}

		// The indicators are redrawn last because their color depends on the current modes, not
		// only on the theme.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The share item is forced onto the toolbar or removed, and the refresh item is kept only when
	 * needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenuItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// A progress request made before the menu existed is applied now that the refresh item can
		// be found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleMenu.findItem(resId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (mode) {
					default:
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatMode = repeatMenu.findItem(resId);
				if (repeatMode != null) {
					repeatMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the shared checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return sharedState.isReachable(this, "material");
	}

	/**
	 * Posts to the UI thread, removes the progress dialog, builds the dialog fields and shows
	 * dialog 2; live stream metadata adds a stream line to the title and a status block.
	 */
	void showTrackInfo(final AudioItem audioItem,
							   final TrackInfo2 trackInfo2) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String buf = "";
					String trackInfoTitle = audioItem.title;

					// Only real metadata adds content; null or the empty TrackInfo2 leaves the
					// stream block empty, which hides that section.
					if (trackInfo2 != null
							&& trackInfo2 != TrackInfo2.empty()) {
						String nl = System.getProperty("line.separator");
						String streamTitle = trackInfo2.getSongTitle();
						if (streamTitle.length() > 0) {
							trackInfoTitle = audioItem.title + nl + nl
									+ streamTitle;
						}

						{
							// An online value of 0 reports offline and any other value online;
							// each following line ends with the line separator except the bitrate
							// line.
							int resId = trackInfo2.online == 0 ? R.string.metadata_status_offline
									: R.string.metadata_status_online;
							buf += getString(resId) + nl;
						}

						{
							int currentListeners = trackInfo2.currentListeners;
							int uniqueListeners = trackInfo2.uniqueListeners;
							buf += getString(
									R.string.metadata_current_listeners,
									currentListeners, uniqueListeners) + nl;
						}

						{
							int peakListeners = trackInfo2.peakListeners;
							buf += getString(
									R.string.metadata_peak_listeners,
									peakListeners) + nl;
						}

						{
							int maxListeners = trackInfo2.maxListeners;
							buf += getString(R.string.metadata_max_listeners,
									maxListeners) + nl;
						}

						{
							int bitrate = trackInfo2.bitrate;
							buf += getString(R.string.metadata_bitrate,
									bitrate);
						}
					}

					// Artist, album and year are blanked so their sections hide, and the scroll
					// starts at the top.
					Audio532670.this.trackInfoTitle = trackInfoTitle;
					Audio532670.this.trackInfoShoutcast = buf;
					Audio532670.this.trackInfoArtist = "";
					Audio532670.this.trackInfoAlbum = "";
					Audio532670.this.trackInfoYear = "";
					Audio532670.this.trackInfoDescription = audioItem.description;
					Audio532670.this.trackInfoScrollY = 0;
					Audio532670.this.showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfo(audioItem.url);
				}
			});
		}
	}

	/**
	 * A null URL, or one equal to lastBadHtml, is not new; any other URL is.
	 */
	private boolean isNewTrackInfo(String url) {
		if (url != null) {
			if (url.equals(lastBadHtml) == true) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Dialog 2 is the track info view with an OK button and dialog 3 an indeterminate progress;
	 * closing either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog alert = builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										Audio532670.this.showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio532670.this.showingTrackInfo = false;
							}
						}).create();
				dialog = alert;
			}
			break;

			// Cancelling the progress cancels the fetch and clears the pending item, but only
			// while a task is set.
			case 3: {
				ProgressDialog progBusy = new ProgressDialog(this);
				progBusy.setMessage(getString(R.string.getting_track_info));
				progBusy.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				};
				progBusy.setOnCancelListener(cancelListener);
				dialog = progBusy;
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Dialog 2 fills its sections from the stored fields; dialog 3 starts the fetch that later
	 * calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Nothing is filled unless the dialog is meant to show and its view exists.
				if (showingTrackInfo == false || trackInfoView == null) {
					return;
				}

				{
					TextView tv = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (tv != null) {
						String trackTitle = trackInfoTitle;
						if (trackTitle == null || trackTitle.length() <= 0) {
							trackTitle = getString(R.string.track_has_no_title);
						}
						tv.setText(trackTitle);
					}
				}

				{
					// Artist, album, year, stream and description sections follow one rule: a
					// non-empty value shows its heading, line and text, an empty or null one hides
					// all three.
					View subhead = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView
							.findViewById(R.id.artist_line);
					TextView tv = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					String trackArtist = trackInfoArtist;
					if (trackArtist != null && trackArtist.length() > 0) {
						if (subhead != null) {
							subhead.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (subhead != null) {
							subhead.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}

				{
					View subhead = trackInfoView
							.findViewById(R.id.album_heading);
					View line = trackInfoView
							.findViewById(R.id.album_line);
					TextView tv = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					String trackAlbum = trackInfoAlbum;
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (subhead != null) {
							subhead.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (subhead != null) {
							subhead.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}

				{
					View subhead = trackInfoView
							.findViewById(R.id.year_heading);
					View line = trackInfoView
							.findViewById(R.id.year_line);
					TextView tv = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					String trackYear = trackInfoYear;
					if (trackYear != null && trackYear.length() > 0) {
						if (subhead != null) {
							subhead.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (subhead != null) {
							subhead.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}

				{
					View subhead = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView tv = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					String trackShoutcast = trackInfoShoutcast;
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (subhead != null) {
							subhead.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (subhead != null) {
							subhead.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}

				{
					final View subhead = trackInfoView
							.findViewById(R.id.description_heading);
					View line = trackInfoView
							.findViewById(R.id.description_line);
					TextView tv = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					String podcastDescription = trackInfoDescription;
					if (podcastDescription != null
							&& podcastDescription.length() > 0) {
						if (subhead != null) {
							subhead.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(podcastDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the text has been laid out,
							// otherwise the offset could exceed the current content height.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView
												.scrollTo(
														0,
														trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (subhead != null) {
							subhead.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			// With no pending item the progress dialog is removed on a later message, not during
			// prepare.
			case 3: {
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem == null) {
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				} else {
					// Live items fetch stream metadata unless their URL equals lastBadHtml, in
					// which case the dialog shows with no metadata.
					if (audioItem.type.isLive()) {
						if (isNewTrackInfo(audioItem.url) == false) {
							showTrackInfo(audioItem, TrackInfo2.empty());
						} else {
							pendingTrackInfoItem = audioItem;

							MetadataTask2 task = new MetadataTask2(new Audio532670MetadataCallback(this, audioItem));
							trackInfoTask = task;
							task.execute(new String[]{audioItem.url});
						}
					} else {
						pendingTrackInfoItem = audioItem;
						final TrackInfoCallback listener = new Audio532670TrackInfoCallback(this, audioItem);

						// Bundled assets are read through an AssetFileDescriptor; other items are
						// read from their URL by FileMetadataTask.
						if (audioItem.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(
									listener);
							trackInfoTask = task;

							try {
								String filePath = audioItem.url;
								// A non-empty playlist folder is prefixed to the path: folder
								// "songs" and URL "a.mp3" open "songs/a.mp3".
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null
										&& "".equals(audioFolder) == false) {
									filePath = audioFolder + "/"
											+ filePath;
								}
								task.execute(new AssetFileDescriptor[]{getAssets()
										.openFd(filePath)});
							} catch (IOException e) {
								// If the asset cannot be opened, the fetch is dropped and the
								// dialog is shown from the item alone.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler
											.post(new Audio532670ShowTrackInfo(this, audioItem));
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.url});
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Handles share, refresh, stop, shuffle, repeat and go-to-current-track; anything not marked
	 * handled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String buf = "";
				// While the service is ready the share text uses its now-playing text and current
				// URL; otherwise the playlist's current item is described by buildTrackText.
				if (audioService != null && audioService.isReady()) {
					String streamTitle = audioService.getNowPlayingText();
					if (streamTitle != null && streamTitle.length() > 0
							&& !streamTitle.equals(getString(R.string.no_track))) {
						buf = getString(R.string.listening_to, streamTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (buf.length() > 0) {
							buf += " ";
						}
						buf += audioItem.url;
					}
				} else {
					// A current index of -1 leaves the text empty, so the app-name fallback below
					// is used.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						buf = buildTrackText(playlist.getCurrentItem());
					}
				}
				if (buf.length() == 0) {
					buf = getString(R.string.listening_to,
							AppInfo.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, buf);
				startActivity(intent);

				handled = true;
				break;
			}

			// The list position is saved first so the rebuilt list reopens at the same rows.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			// Scrolls only when this playlist is playing and not stopped; otherwise a toast says
			// there is no current track.
			case R.id.goto_current_track: {
				if (isPlayingThisPlaylist() && !audioService.isStopped()) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

			default:
				handled = false;
				break;
		}

		// Unhandled items return whatever the superclass reports.
		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

}
