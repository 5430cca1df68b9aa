/*
 * Shows a list of audio tracks with player controls, while a bound AudioService does the playing
 * and a bound AudioCacheService keeps downloaded copies. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by the Audio532639_PlaylistManager service. That
 * service answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist,
 * which is then handed to the audio service. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them. The seek bar, times, title and
 * play/pause buttons are refreshed by updateSeekBarState, the once-a-second progressRunnable and
 * AudioServiceReceiver. Long-pressing a row can set a track as a ringtone, notification or alarm
 * sound after permission checks, share it, show its metadata or manage its download, and
 * CacheSyncTask matches cache states to the files on disk in the background.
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

import com.belletix.laguwajibnasionalindonesia.Playlist.RepeatMode;
import com.belletix.laguwajibnasionalindonesia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

//
//	This Activity provides the user interface for audio playback. Playing the
//	audio itself is handled by the AudioService; this activity starts it and
//	binds to it to get information about the progress of playback so that it
//	can update the user interface.
//

@SuppressWarnings("deprecation")
public class Audio532639 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
	{
	// Private Data
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether the parent
	 * activity can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * True while the track info dialog (id 2) should show its data; the dialog's OK and cancel
	 * clear it, it is kept across recreation, and onPrepareDialog leaves the dialog unfilled while
	 * it is false.
	 */
	boolean trackInfoShowing;
	/**
	 * Decides whether the options menu keeps the Refresh item; it is set when the playlist is
	 * expandable and is kept across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Set true when the activity hands over a non-configuration instance and reset to false in
	 * onPause.
	 */
	private boolean configurationChanging;
	/**
	 * Main color for the player controls; applyToolbarTheme replaces this starting value with the
	 * toolbar theme's primary color or with the swatch it is given.
	 */
	private int themeColor = 0xdfffffff;
	/**
	 * -1 means not yet set; onCreate fills it once from AppInfo.getLabelResId, and it is passed to
	 * AppInfo.getAppName when sharing text needs the app's name.
	 */
	int accentColor = -1;
	private int toolbarColor;				// Background color on toolbar
	private int toolbarTint = 0xdfffffff;	// Theme color tinted to contrast
	/**
	 * -1 means no request is waiting; the value is kept across recreation so a permission answer
	 * that arrives after a rotation still knows what to set.
	 */
	private int pendingSoundType = -1;				// Type of Ringtone/Sound request if in progress.
	/**
	 * Stays -1 together with pendingSoundType; onActivityResult resumes a request only when both
	 * fields are set.
	 */
	private int pendingTrackIndex = -1;				// Index of audio track to use for Ringtone/Sound if in progress
	/**
	 * When true and no specific track is waiting, track 0 is played once both the service and the
	 * playlist are present; it is cleared after one attempt.
	 */
	private boolean autoPlayPending;
	private boolean playlistExpandable;		// Whether or not this playlist is expandable
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
	 * used once, either when the service connects or when the list is refreshed, and then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Player type read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private String statusText;		// Current text in track title
	/**
	 * True when the refresh animation was asked for before the options menu existed;
	 * onCreateOptionsMenu starts the animation then, and the flag is kept across recreation.
	 */
	private boolean refreshProgress;
	/**
	 * One Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing a second Toast.
	 */
	private Toast toast = null;
	/**
	 * Set when the playback connection reports connected and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection callback arrives, so onStart
	 * does not bind a second time; onStop clears it.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Null until the playback connection delivers the service, and set to null again in onDestroy;
	 * callers check for null before each use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set from the return value of bindService in onStart, so it is already true while the
	 * connection is still pending.
	 */
	private boolean cacheServiceBound;
	/**
	 * Each of these flags gates one context menu entry or the toolbar share action; all start
	 * enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * The toolbar Refresh item while the menu has one, otherwise null; show/hideRefreshAction
	 * expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Flipped on every blink tick to alternate the current time between visible and invisible.
	 */
	private boolean titleVisibleToggle = false;
	/**
	 * Created together with the activity on the main thread, so runnables posted here run on the
	 * UI thread even when a metadata callback arrives from elsewhere.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Screen rotation recorded in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * In-process broadcast manager used to register and unregister the three receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is non-null only between onStart, which registers it, and onStop, which
	 * unregisters it and clears the field.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The tracks this activity shows; it is built in onCreate or replaced by a loaded or expanded
	 * playlist, and it can become the very object the audio service uses after the service
	 * connects.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnectionState cacheBinder;
	/**
	 * The cache reconcile task currently running; startCacheSync cancels it before starting a new
	 * one, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Views
	private ImageButton playButton;
	/**
	 * These views are looked up lazily by their setters; onStop clears trackTitleView and
	 * progressBar so the next use finds them again.
	 */
	private ImageButton pauseButton;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and restored in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what onPrepareDialog shows in dialog 2; an empty or null value
	 * hides that row, and all of them are kept across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;	// Track item that we're getting metadata for
	/**
	 * Running metadata task, or null; canceling the progress dialog or destroying the activity
	 * cancels it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Compared with a live stream's url by isNewMetadata: when equal, no stream metadata is
	 * fetched and empty info is shown; kept across recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	// Recycler view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Connection to the AudioService that brings this activity's playlist and the service's
	 * playlist in line once binding completes.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
			{
			// The binder is expected to be a ServiceBinder holding a reference to the service; if
			// that reference is gone, audioService stays null and the later blocks skip their
			// work.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			// Refreshes the controls at once so they show what the service is doing now.
			updateSeekBarState();

			// If the service is paused on this playlist, start blinking the time
			if (audioService != null && isPlayingCurrentPlaylist())
				{
				// A paused service on this playlist makes the current time blink, the same as a
				// Paused broadcast would.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
					if (progressTicker != null)
						progressTicker.start();
					}
				}

			// Synchronize this playlist with the one the audio service is using
			if (playlist != null && audioService != null)
				{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// A service with no tracks gets this playlist, set to resume without starting
				// playback on its own.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
					{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;	// resume
					audioService.setAutoStart(false);
					}
				else
					{
					// When both lists hold the same tracks, the activity adopts the service's
					// instance so the current index and state are shared, and the adapter is
					// pointed at it too.
					if (playlist.isSameAs(audioServicePlaylist))
						{
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;	// resume
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
						}
					}

				// A specific track takes precedence over autoPlayPending; both are cleared so
				// auto-play happens only once.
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

			// Indicators are redrawn because getShuffleMode and getRepeatMode can fall back to the
			// service's modes when no preferences are available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
			}
		};

	/**
	 * Connection to the AudioCacheService; once bound it selects the cache files and starts a
	 * reconcile pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
			{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			// The shared cache file is made current and this activity's own cache file is
			// preloaded before startCacheSync, which needs both the service and a playlist.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio532639_cache.dat");
			startCacheSync();
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			// cacheBinder is cleared together with the flag.
			cacheServiceBound = false;
			cacheBinder = null;
			}
		};

	/**
	 * Each tick toggles the current time between visible and invisible, so it blinks while
	 * playback is paused; AudioServiceReceiver starts it on Paused and stopTitleBlink stops it.
	 */
	private BlinkTimer progressTicker = new BlinkTimer(new Runnable()
		{
		@Override
		public final void run()
			{
			if (currentTimeView != null)
				{
				if (titleVisibleToggle)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleVisibleToggle = !titleVisibleToggle;
				}
			}});

	/**
	 * Polls the service position and reposts itself every 1000 ms while the service is playing; it
	 * stops by itself once playback stops, the service is gone or there is no progress bar.
	 */
	private Runnable progressRunnable = new Runnable()
		{
		@Override
		public final void run()
			{
			if (audioService == null)
				return;

			if (progressBar != null)
				{
				int progress = audioService.getPosition();
				String progressStr = "0:00";
				// getPosition returns -1 when the position is unknown, which is shown as "0:00";
				// for example 75000 becomes whatever TimeFormatter makes of 75 seconds.
				if (progress != -1)
					{
					progressBar.setProgress(progress);
					progressStr = TimeFormatter.format(progress);
					setCurrentTimeText(progressStr);
					}
				else
					{
					progressBar.setProgress(progress);
					progressStr = "0:00";
					setCurrentTimeText(progressStr);
					}

				// Posting on the seek bar ties the poll to that view; clearing progressBar in
				// onStop ends further reposts through this branch.
				if (audioService.isPlaying())
					progressBar.postDelayed(progressRunnable, 1000);
				}
			}};

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	describeItem
	 *
	 *	Description:
	 *		Returns a string that describes the item. This will include, for example, the artist, album, year, etc,
	 *		if available to describe a song. If the uri is available, that will also be part of the string.
	 *
	 *	Arguments:
	 *		item			An instance of AudioItem
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private String describeItem(AudioItem item)
		{
		// Example: title "Song", album "A", year "1945", uri "x.mp3" gives "Song (A, 1945) x.mp3".
		// An empty or null title uses only the uri, and a null item gives an empty description.
		// A non-empty result is wrapped in the "listening to" text.
		String s = "";

		if (item != null)
			{
			s = item.title;

			if (s == null || s.length() <= 0)
				s = item.url != null && item.url.length() > 0 ? item.url : "";
			else
				{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only the parts that are present go in the parentheses, in the order album,
				// artist, year, separated by ", "; for example artist "B" and year "1945" with no
				// album give " (B, 1945)".
				if (hasAlbum || hasArtist || hasYear)
					{
					s += " (";
					if (hasAlbum)
						{
						s += album;
						if (hasArtist)
							s += ", " + artist;
						if (hasYear)
							s += ", " + year;
						}
					else
						{
						if (hasArtist)
							{
							s += artist;
							if (hasYear)
								s += ", " + year;
							}
						else
							{
							if (hasYear)
								s += year;
							}
						}

					s += ")";
					}

				// The url is appended only when the item reports one through hasUrl, separated by
				// one space.
				if (item.hasUrl())
					{
					if (s.length() > 0)
						s += " ";
					s += item.url;
					}
				}
			}

		// The description is wrapped in the listening_to format string; an empty description gives
		// "" so callers can use their own fallback.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	requestSetSound
	 *
	 *	Description:
	 *		Requests user permission to be able to write to the external storage so a selected Ringtone/Sound can be
	 *		saved and set. If permission is already granted the sound is set right away.
	 *
	 *	Arguments:
	 *		soundType	1 (ringtone), 2 (notification sound) or 3 (alarm); also used as the permission request code
	 *		trackIndex	Index of the track item we're requesting a sound for
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void requestSetSound(int soundType, int trackIndex)
		{
		// Stored first because the rationale dialog and the permission callback finish later and
		// read these fields instead of the arguments.
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		// See if we already have permissions. If not then we're going
		// to have to request permission from the user.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
			// Provide an additional rationale to the user. This would happen if the user denied the
			// request previously, but didn't check the "Don't ask again" checkbox.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				// Rationale path: OK requests the permission with pendingSoundType as the request
				// code, while Cancel, any other button or back clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int id)
					{
					switch (id)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code equals the sound type (1, 2 or 3), which
							// onRequestPermissionsResult maps back to a RingtoneManager type.
							ActivityCompat.requestPermissions(Audio532639.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;

						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface arg0)
						{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						}
					});
				}
			else
				{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
				}
			}
		else
			{
			// Permission already granted: map 1, 2 and 3 to the ringtone, notification and alarm
			// types and set the sound at once; any other value sets nothing.
			switch (soundType)
				{
				case 1:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			// The request is finished, so the pending fields go back to -1.
			pendingSoundType = -1;
			pendingTrackIndex = -1;
			}
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	loadPlaylist
	 *
	 *	Description:
	 *		Starts the playlist manager to load a saved playlist.
	 *
	 *	Arguments:
	 *		maxAge		Maximum age of saved playlist, in milliseconds.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void loadPlaylist(long maxAge)
		{
		// The LOAD request goes to the playlist manager service, which answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes PlaylistManagerReceiver expand
		// the playlist instead.
		Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.action.LOAD", null, this, Audio532639_PlaylistManager.class);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532639_playlist.json");
		// maxAge is passed through unchanged: onCreate uses 86400000 (24 hours) or 0 when the
		// track info dialog is involved, and onRestart uses 24 hours.
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	showTrackInfo
	 *
	 *	Description:
	 *		We just retrieved the metadata for the current track, so pop the dialog where we can show it.
	 *
	 *	Arguments:
	 *		item			AudioItem for track
	 *		trackInfo		Track information
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
		{
		// The request is marked finished before the UI work is posted, so a new track info request
		// can begin.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null)
			{
			// Posted so the dialog work runs on the UI thread even when a metadata task calls back
			// from another thread.
			uiHandler.post(new Runnable()
				{
				@Override
				public void run()
					{
					// Dismisses and discards the "getting track info" progress dialog before the
					// result dialog opens.
					removeDialog(3);

					// Without stream metadata only the item's own title is shown and the stream
					// statistics are left empty.
					if (trackInfo == null || trackInfo == TrackInfo2.empty())
						{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						}
					else
						{
						// If there's a description, it's appended to the title field.
						String separator = System.getProperty("line.separator");
						// A song title from the stream is added below the item title after a blank
						// line, for example "Radio" and "Song" give "Radio", an empty line, then
						// "Song".
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Builds five lines: online or offline status, current and unique
						// listeners, peak listeners, max listeners and bitrate.
						trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
						}

					// Artist, album and year are blanked so onPrepareDialog hides those rows, and
					// the scroll is reset to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					// showDialog(2) reuses the dialog built by onCreateDialog and refills it
					// through onPrepareDialog.
					showDialog(2);
					isNewMetadata(item.url);
					}
				});
			}
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	updateShuffleIndicator
	 *
	 *	Description:
	 *		Updates the shuffle toolbar icon to reflect whether playlist is set to shuffle or not.
	 *
	 *	Arguments:
	 *		mode					ShuffleMode.SEQUENTIAL or ShuffleMode.SHUFFLE
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void updateShuffleIndicator(ShuffleMode mode)
		{
		// The toolbar layout may lack the indicator, in which case nothing is drawn.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null)
			return;

		int color = toolbarTint;

		// SEQUENTIAL shows the shuffle icon in the inactive tint and SHUFFLE keeps the current
		// icon in the theme color; any other mode gets the icon in the inactive tint and returns
		// early.
		switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = toolbarTint;
				break;

			case SHUFFLE:
				color = themeColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				return;
			}

		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	setShuffleMode
	 *
	 *	Description:
	 *		Sets the shuffle mode of the playlist, writes it to preferences, and shows an optional Toast.
	 *
	 *	Arguments:
	 *		mode					Either ShuffleMode.SEQUENTIAL or ShuffleMode.SHUFFLE
	 *		message					If a valid string it shows it in a Toast. If null or length=0 no Toast.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void setShuffleMode(ShuffleMode mode, String message)
		{
		// The local playlist gets the mode and, when shuffling, a new order.
		if (playlist != null)
			{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			}

		// The service can hold a different Playlist object with the same tracks, so it is updated
		// too.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			{
			servicePlaylist.shuffleMode = mode;

			// The service's playlist is only reshuffled if it isn't already in the same order as ours.
			if (mode == ShuffleMode.SHUFFLE
			&& (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
				{
				servicePlaylist.shuffle();
				}
			}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getPreferences();
		if (settings != null)
			{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
				{
				// Stored by enum name under PLAYLIST_MODE, which getShuffleMode reads back; commit
				// writes synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
				}
			}

		// Menu paths pass null, so only the toolbar button shows a Toast.
		if (message != null && message.length() > 0)
			showToast(message);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	updateRepeatIndicator
	 *
	 *	Description:
	 *		Based on the current repeat mode, we update the indicator in the toolbar.
	 *
	 *	Arguments:
	 *		mode					The repeat mode to show
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void updateRepeatIndicator(RepeatMode mode)
		{
		// Returns without drawing when the layout has no repeat indicator.
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button == null)
			return;

		int color = toolbarTint;

		// OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
		// ALL_TRACKS the plain icon; the last two both end up in themeColor through the final
		// SRC_IN filter.
		switch (mode)
			{
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = toolbarTint;
				break;

			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = themeColor;
				break;

			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				button.setColorFilter(color);
				color = themeColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				return;
			}

		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	setRepeatMode
	 *
	 *	Description:
	 *		Sets the repeat mode of the playlist and the audio service, writes it to preferences, and shows an
	 *		optional Toast.
	 *
	 *	Arguments:
	 *		mode					Either RepeatMode.OFF, RepeatMode.ONE_TRACK, or RepeatMode.ALL_TRACKS
	 *		message					If a valid string it shows it in a Toast. If null or length=0 no Toast.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void setRepeatMode(RepeatMode mode, String message)
		{
		// The service, the local playlist, the indicator and the preferences each get the new
		// mode, so they agree no matter which one is read later.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences settings = getPreferences();
		if (settings != null)
			{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
				{
				// Stored by enum name under REPEAT_MODE for getRepeatMode.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
				}
			}

		if (message != null && message.length() > 0)
			showToast(message);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	showConfirmDialog
	 *
	 *	Description:
	 *		Shows a confirmation dialog with an OK and a Cancel button.
	 *
	 *	Arguments:
	 *		message				What to show in dialog box
	 *		listener			Listener to handle what happens when user selects OK or Cancel.
	 *		cancelListener		Listener to handle what happens when user presses BACK key.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
		{
		DialogInterface.OnClickListener theListener = listener;

		// Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or
		// BUTTON_NEGATIVE; the back key goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, theListener).setNegativeButton(android.R.string.cancel, theListener).setOnCancelListener(cancelListener).create().show();
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	updatePlayPauseButtons
	 *
	 *	Description:
	 *		Shows either the Play or the Pause button, depending on the play state of this playlist.
	 *
	 *	Arguments:
	 *		playing				If true the Pause button will show, if false the Play button will show
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void updatePlayPauseButtons(boolean playing)
		{
		// Pause is shown only when the service is playing this activity's playlist; playback of
		// another list still shows Play here.
		if (playing)
			{
			if (!isPlayingCurrentPlaylist())
				playing = false;
			}

		// Buttons are looked up lazily, and each one is hidden with GONE while the other is shown.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
			}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
			}
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	isNewMetadata
	 *
	 *	Description:
	 *		Returns whether or not the given value differs from the last bad one.
	 *
	 *	Returns:
	 *		true				New
	 *		false				It's the same as before
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private boolean isNewMetadata(String html)
		{
		// A null url counts as not new; any other url is new unless it equals lastBadHtml.
		return (html != null && !html.equals(lastBadHtml));
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	requestWriteSettings
	 *
	 *	Description:
	 *		Requests the user to allow permission to write the device system settings.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void requestWriteSettings(int soundType, int trackIndex)
		{
		// Stored so onActivityResult can resume the same request after the settings screen
		// returns.
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int id)
				{
				switch (id)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user allows this package to change
						// system settings; request code 50 brings the answer to onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
						startActivityForResult(intent, 50);
						break;

					// Cancel, any other button or the back key drop the pending request.
					case DialogInterface.BUTTON_NEGATIVE:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface arg0)
					{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
					}
				});
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	showToast
	 *
	 *	Description:
	 *		Shows a Toast with the specified message. The same Toast is reused for every message.
	 *
	 *	Arguments:
	 *		message				What to show.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void showToast(String message)
		{
		// Empty or null messages are ignored.
		if (message != null && message.length() > 0)
			{
			// The Toast is created once with empty text and afterwards only gets its text
			// replaced.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
				{
				toast.setText(message);
				toast.show();
				}
			}
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	applyToolbarTheme
	 *
	 *	Description:
	 *		Applies the theme found in the toolbar to the player controls: play/pause buttons, times, title, etc.
	 *
	 *	Arguments:
	 *		color					Color to use, or -1 to take it from the toolbar theme
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void applyToolbarTheme(int color)
		{
		// -1 asks for the primary color of the theme named by the toolbar_theme attribute; when
		// that attribute resolves to 0, themeColor keeps its previous value.
		if (color == -1)
			{
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
				{
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				}
			}
		else
			themeColor = color;

		// The tint starts equal to themeColor and is replaced by the theme's inactive variant when
		// a toolbar theme exists; it is used for the shuffle and repeat indicators.
		toolbarTint = themeColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
			{
			toolbarTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), themeColor);
			}

		// Play, pause, prev and next icons, title and times take themeColor, each skipped when the
		// layout lacks that view.
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			{
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			{
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			{
			tv.setTextColor(themeColor);
			}

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			{
			tv.setTextColor(themeColor);
			}

		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			{
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			}

		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			{
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			}

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			{
			view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
			}

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			{
			view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
			}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			{
			tv.setTextColor(themeColor);
			}

		// The indicators are redrawn last so their mode-dependent colors win over the plain tint
		// set just above.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	setAsSound
	 *
	 *	Description:
	 *		Starts the SetRingtoneService to set the selected track as a ringtone, notification or alarm sound.
	 *
	 *	Arguments:
	 *		trackIndex		Index into playlist of track they want to use
	 *		soundType		RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void setAsSound(int trackIndex, int soundType)
		{
		// Checks run in this order: external storage mounted, playlist present, index valid, item
		// present, not a live stream, and for a ringtone a phone on the device; the first failure
		// shows a Toast and returns.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
			// getSoundTypeName throws for any value other than the three RingtoneManager types, so
			// soundType must be one of them here.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
			}

		AudioItem audioItem = null;
		if (playlist != null)
			{
			if (playlist.isValidIndex(trackIndex))
				audioItem = playlist.getItem(trackIndex);
			else
				{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
				}
			}
		else
			{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
			}

		if (audioItem == null)
			{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
			}
		else if (audioItem.type.isLive())
			{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
			}
		else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
			{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
			}

		// Set the user's selected ringtone or notification
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	setTotalTimeText
	 *
	 *	Description:
	 *		Sets the string that shows the total track time.
	 *
	 *	Arguments:
	 *		text			The total track time
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void setTotalTimeText(String text)
		{
		// Looked up lazily; the text is dropped if the layout has no total time view.
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	playTrack
	 *
	 *	Description:
	 *		Begins playing the specified track.
	 *
	 *	Arguments:
	 *		index			Index into current playlist
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void playTrack(int index)
		{
		// The current index is set even when no service is bound, so the list highlights the
		// track.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item comes from the adapter at the same index, so refreshPlaylistView must have
		// attached an adapter; without one nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null)
			{
			if (audioService != null)
				{
				// The service receives this playlist, set to resume without auto-starting, before
				// the play request for the index is sent.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;	// resume
				audioService.setAutoStart(false);

				// The intent is built from the service's own play action and class, and is reused
				// to bind if binding is not done yet.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;

				if (!serviceBound)
					{
					serviceBindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
					}
				else
					updateSeekBarState();
				}
			}
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	setCurrentTimeText
	 *
	 *	Description:
	 *		Sets the string that shows the current play position within the track
	 *
	 *	Arguments:
	 *		text			The current position of the track that is playing or has been stopped
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void setCurrentTimeText(String text)
		{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Audio";
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Audio532639_activity_title);
		}

	private static String getEventAction()
		{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
		}

	@Override
	public void onItemClick(int position)
		{
		// Negative positions, such as a click on a row no longer in the adapter, are ignored.
		if (position >= 0)
			{
			playTrack(position);
			getEventAction();
			getActivityTitleForAnalytics();
			}
		}

	/**
	 * The group id of each entry names the action and the item id carries the row position;
	 * onContextItemSelected switches on the group.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
		{
		// No menu entries are added when there is no playlist or the position is out of range.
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

			if (ringtoneMenuEnabled)
				{
				// The ringtone entry is offered only on devices that appear to have a phone.
				if (hasPhone())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);

			// Remote files can be downloaded into the cache (11, 12), and a download can be
			// cancelled (13) or deleted (19).
			if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null)
				{
				// Queued or downloading shows only Cancel; a cached file shows only Delete;
				// otherwise both Download and play and Download are offered.
				CacheItem.CacheState cacheState = audioCacheService.getCacheItem(item.url).state;
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				else if (audioCacheService.isCached(item.url))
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
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	setTrackTitle
	 *
	 *	Description:
	 *		Sets the string that is shown in the track title at the top
	 *
	 *	Arguments:
	 *		text			The text to use
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void setTrackTitle(String text)
		{
		// The text is remembered even when the view is missing, so updateSeekBarState, the
		// receivers and onSaveInstanceState can compare or keep it.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	expandPlaylist
	 *
	 *	Description:
	 *		Starts PlaylistManager to generate a playlist
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void expandPlaylist()
		{
		// Expanding starts from a fresh expander with this playlist's key and current modes,
		// stored through setLastPlaylist before the EXPAND request is sent.
		Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532639_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio532639/playlist_973729_495624_532639";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio532639_PlaylistManager.setLastPlaylist(expander.build());

		// The manager builds the tracks from these resource arrays and saves the result to the
		// playlist file; it answers with PLAYLIST_EXPANDED, which hides the refresh animation.
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532639_track_files);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532639_track_titles);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532639_track_descriptions);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532639_track_types);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532639_playlist.json");
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Starts the refresh animation, or marks it to start once the menu is created.
		showRefreshAction();
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	refreshPlaylistView
	 *
	 *	Description:
	 *		Shows the current playlist in the list, scrolls to the last position and auto-plays a track if one
	 *		was requested.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	/** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
	private void startCacheSync()
		{
		// Both the cache service and a playlist are needed, so this is called from the cache
		// connection and from refreshPlaylistView, whichever comes second does the work.
		if (audioCacheService == null || playlist == null)
			return;
		// Only one reconcile task runs at a time; the older one is cancelled.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
		}

	private void refreshPlaylistView()
		{
		// Without the list view nothing is refreshed, not even the cache.
		if (recyclerView == null)
			return;
		startCacheSync();

		// The adapter is created once and later only given the new playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532639));
		else
			{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
			}

		// Scroll to where we left off last time
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
			{
			// listIndex is the first fully visible row saved by savePlaylistState, or 0 when
			// nothing was saved.
			int posn = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(posn);
			}

		if (playlist != null && audioService != null)
			{
			if (autoPlayTrack >= 0)
				{
				// The service might have moved on in the meantime, so only auto-play if it's
				// preparing, or paused on another playlist.
				boolean myPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// For example, while the service is playing another list it is neither stopped nor
				// paused, so nothing starts, but the request is cleared anyway.
				if (audioService.isStopped()
				|| (audioService.isPaused() && !myPlaylist))
					{
					playTrack(autoPlayTrack);
					}

				autoPlayTrack = -1;
				autoPlayPending = false;
				}
			else if (autoPlayPending)
				{
				boolean myPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
				|| (audioService.isPaused() && !myPlaylist))
					{
					playTrack(0);
					}

				autoPlayPending = false;
				}
			}
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	getPreferences
	 *
	 *	Description:
	 *		Returns the SharedPreferences shared by the audio activities.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private SharedPreferences getPreferences()
		{
		// A named preferences file shared by the audio activities, unlike
		// getPreferences(MODE_PRIVATE), which is this activity's own file and holds the list
		// position.
		return getSharedPreferences("com.belletix.laguwajibnasionalindonesia.AudioActivity", MODE_PRIVATE);
		}

	private RepeatMode getRepeatMode()
		{
		// A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
		// throw.
		RepeatMode mode = null;
		SharedPreferences settings = getPreferences();
		if (settings != null)
			mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));

		// Reached only when no preferences object is returned; then the playlist's mode, the
		// service's mode or OFF is used, in that order.
		if (mode == null)
			{
			mode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
			}

		return mode;
		}

	private ShuffleMode getShuffleMode()
		{
		// Same rules as getRepeatMode with SEQUENTIAL as the default; a missing key gives
		// SEQUENTIAL.
		ShuffleMode mode = null;
		SharedPreferences settings = getPreferences();
		if (settings != null)
			mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
			{
			mode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
			}

		return mode;
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	savePlaylistState
	 *
	 *	Description:
	 *		Saves the list position, player state and current track to the activity's preferences.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void savePlaylistState()
		{
		if (layoutManager != null)
			{
			// -1 means no row is fully visible, which is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
				{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
					{
					// listIndex is read back by refreshPlaylistView; the player state and current
					// track are stored under playerState and currentTrack.
					editor.putInt("listIndex", index);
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

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	isPlayingCurrentPlaylist
	 *
	 *	Description:
	 *		Returns true if the current playlist of this activity and the AudioService's playlist are the same.
	 *
	 *	Returns:
	 *		true			This activity is playing the same playlist the service is playing
	 *		false			No, they're not the same
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private boolean isPlayingCurrentPlaylist()
		{
		// True only when the service and a playlist exist and isSameAs accepts the service's
		// playlist.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	canWriteSettings
	 *
	 *	Description:
	 *		Returns whether we're allowed to write to the device system settings.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private boolean canWriteSettings()
		{
		boolean result = true;

		// Before API 23 the permission is granted at install time, so the answer is true.
		if (Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);

		return result;
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	hasPhone
	 *
	 *	Description:
	 *		Returns true if it appears the device has a phone. If it's a wifi only device, it might not have a
	 *		phone, and since it has no phone it might also lack the ability to support a ringtone.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private boolean hasPhone()
		{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone; PHONE_TYPE_NONE marks a device
		// without one.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	// Returns the display name of the type of sound (e.g., Notification Sound).
	private String getSoundTypeName(int soundType)
		{
		String result;

		// Maps a RingtoneManager type to its display string; any other value throws
		// IllegalArgumentException.
		switch (soundType)
			{
			case RingtoneManager.TYPE_RINGTONE:		result = getString(R.string.ringtone);			break;
			case RingtoneManager.TYPE_NOTIFICATION:	result = getString(R.string.notification_sound);	break;
			case RingtoneManager.TYPE_ALARM:		result = getString(R.string.alarm_sound);		break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}

		return result;
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	showRefreshAction
	 *
	 *	Description:
	 *		Animates the Refresh toolbar action. If the action isn't there yet, it's remembered so the animation
	 *		starts once the menu is created.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void showRefreshAction()
		{
		// Without a menu item the request is kept in refreshProgress for onCreateOptionsMenu.
		if (refreshItem != null)
			{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshProgress = false;
			}
		else
			refreshProgress = true;
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	hideRefreshAction
	 *
	 *	Description:
	 *		Stops animating the Refresh toolbar action
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void hideRefreshAction()
		{
		// The pending request is dropped as well, so a later menu creation does not restart the
		// animation.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshProgress = false;
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	updateSeekBarState
	 *
	 *	Description:
	 *		Updates the seek bar, times, title and play/pause buttons depending on whether a track of this
	 *		playlist is playing or not.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void updateSeekBarState()
		{
		// Looked up on every call because onStop clears the cached seek bar.
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null)
			{
			// When the service is absent or playing another list, everything is reset to zero, the
			// title shows no_track, blinking stops and the rows are redrawn.
			if (audioService == null || !isPlayingCurrentPlaylist())
				{
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else
				{
				progressBar.setEnabled(true);
				// Duration and position are read only once the service is ready; before that the
				// bar just sits at 0.
				if (audioService.isReady())
					{
					progressBar.setMax(audioService.getDuration());

					// The title is replaced by the service's now-playing text only when nothing
					// meaningful is shown, so an error message set earlier stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						{
						setTrackTitle(audioService.getNowPlayingText());
						}

					int progress = audioService.getPosition();
					String progressStr = "0:00";
					if (progress != -1)
						{
						progressBar.setProgress(progress);
						progressStr = TimeFormatter.format(progress);
						}
					else
						{
						progressBar.setProgress(0);
						progressStr = "0:00";
						}
					setCurrentTimeText(progressStr);

					// Duration -1 means unknown and is shown as "0:00".
					progress = audioService.getDuration();
					progressStr = "0:00";
					if (progress != -1)
						progressStr = TimeFormatter.format(progress);
					setTotalTimeText(progressStr);

					// Starts the one-second poll while playing.
					if (audioService.isPlaying())
						progressBar.postDelayed(progressRunnable, 1000);
					}
				else
					{
					progressBar.setProgress(0);
					}

				// A user drag seeks only when the service is playing this playlist; otherwise just
				// the time text follows the thumb.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
					if (fromUser && audioService != null)
						{
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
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

				// Set the play/pause button if the audio is playing/paused, respectively.
				updatePlayPauseButtons(audioService.isPlaying());
				}
			}
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	savePlaylist
	 *
	 *	Description:
	 *		Has the PlaylistManager service save the playlist to the device.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void savePlaylist()
		{
		// The playlist is passed through the manager's static setLastPlaylist, and the SAVE
		// request names the file to write.
		Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.action.SAVE", null, this, Audio532639_PlaylistManager.class);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532639_playlist.json");
		Audio532639_PlaylistManager.setLastPlaylist(playlist);

		startService(intent);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	syncServicePlaylist
	 *
	 *	Description:
	 *		Takes over the current track and play state of the audio service's playlist into the given playlist,
	 *		if both hold the same tracks, and hands the playlist to the audio service.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void syncServicePlaylist(Playlist newPlaylist)
		{
		// Nothing happens without a service or a new playlist.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null)
			{
			Playlist.prepare();

			// When the service holds a different list than the activity had, the current position
			// is carried over only if the new list holds the same tracks; otherwise the method
			// returns and the service keeps its own list.
			if (!audioServicePlaylist.isEqualTo(playlist))
				{
				if (!audioServicePlaylist.isSameAs(newPlaylist))
					return;

				// The service's current index is trusted only when it points at the item the
				// service reports as current; otherwise the item is searched in the new list,
				// first as an item and then by its url.
				int index = audioServicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
					// Look for the service's current track within the new playlist
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
						{
						index = newPlaylist.indexOf(audioItem);
						if (index == -1)
							index = newPlaylist.indexOf(audioItem.url);
						}
					else
						index = -1;
					}

				// An index of -1 or out of range leaves the new list's current index unchanged.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
				}
			// The play state follows the service whenever it already had a playlist.
			newPlaylist.playbackState = audioService.getState();
			}
		// The service then uses the new list, set to resume.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;	// resume
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	stopTitleBlink
	 *
	 *	Description:
	 *		Stops the blinking of the current time that shows when the audio is paused.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	private void stopTitleBlink()
		{
		// Stopping leaves the current time visible, whatever phase the blink was in.
		if (progressTicker != null && currentTimeView != null)
			{
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	@Override
	protected boolean isParentReachable()
		{
		// Reachability is checked against the "material" setting of the shared checker.
		return parentChecker.isReachable(this, "material");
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// 50 is the code used by requestWriteSettings for the system write-settings screen.
		if (requestCode == 50)
			{
			// With the setting now allowed, the pending request continues through requestSetSound,
			// which checks the storage permission next; otherwise it is dropped.
			if (canWriteSettings())
				{
				// We requested the permission for the write settings
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
					requestSetSound(pendingSoundType, pendingTrackIndex);
				}
			else
				{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	setContentView
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	onClick
	 *
	 * Called when the buttons are clicked
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	public void onClick(View view)
		{
		if (view != null)
			{
			int id = view.getId();

			// Play hands this playlist to the service and asks it to play the current track, or
			// track 0 without a playlist; nothing happens while the service is unbound.
			if (id == R.id.play)
				{
				if (audioService != null)
					{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;	// resume
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventAction();
					getActivityTitleForAnalytics();
					}
				}

			else if (id == R.id.pause)
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}

			else if (id == R.id.stop)
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}

			else if (id == R.id.prev)
				{
				// While the service plays this list it moves to the previous track; otherwise only
				// the local current index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist())
					{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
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
				// Same as previous: the service advances when it owns this list, otherwise the
				// local list advances manually.
				if (isPlayingCurrentPlaylist())
					{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
				// Toggles between SEQUENTIAL and SHUFFLE and shows a Toast naming the new state.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			else if (id == R.id.indicator_repeat)
				{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode mode = getRepeatMode();
				switch (mode)
					{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	onContextItemSelected
	 *
	 *	Description:
	 *		User has selected (through long press) the item in the list.
	 *
	 *	Arguments:
	 *		item					MenuItem selected
	 *
	 *	Returns:
	 *		true					We handled it
	 *		false					Something else
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		// The item id is the row position set in onCreateItemContextMenu; -1 means the entry did
		// not come from a row.
		int id = item.getItemId();

		if (id == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId)
			{
			case 4:		// Share
				{
				if (shareMenuEnabled)
					{
					Intent intent = null;

					if (playlist != null)
						{
						// The share text comes from describeItem, falling back to the listening_to
						// text with the app name.
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
							{
							String msg = describeItem(audioItem);
							if (msg.length() == 0)
								msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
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

					if (intent != null)
						startActivity(intent);
					}
				break;
				}

			case 1:		// Ringtone
				{
				// Setting a sound needs the write-settings permission first; requestWriteSettings
				// asks for it and onActivityResult resumes the same request.
				if (ringtoneMenuEnabled)
					{
					if (canWriteSettings())
						requestSetSound(1, id);
					else
						requestWriteSettings(1, id);
					}
				break;
				}

			case 2:		// Notification sound
				{
				if (notificationMenuEnabled)
					{
					if (canWriteSettings())
						requestSetSound(2, id);
					else
						requestWriteSettings(2, id);
					}
				break;
				}

			case 3:		// Alarm sound
				{
				if (alarmMenuEnabled)
					{
					if (canWriteSettings())
						requestSetSound(3, id);
					else
						requestWriteSettings(3, id);
					}
				break;
				}

			case 6:		// Track info
				{
				if (playlist != null)
					{
					// The item is stored for onPrepareDialog, which starts the metadata task when
					// the progress dialog 3 appears.
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
						{
						audioItem.type.isLive();
						pendingTrackItem = audioItem;
						showDialog(3);
						}
					}
				break;
				}

			case 14:	// Play
			case 15:
				{
				playTrack(id);

				getEventAction();
				getActivityTitleForAnalytics();
				break;
				}

			case 16:	// Pause
				{
				// Pause and stop act only when the service plays this list and the row is its
				// current track.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
					audioService.startIndex = 0;	// resume
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				break;
				}

			case 17:	// Stop
				{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
					audioService.startIndex = 0;	// resume
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				break;
				}

			case 18:	// Restart
				{
				if (audioService != null && playlist != null)
					{
					boolean changed = false;

					// For the current track the service seeks to the start; for any other row only
					// the cached resume position is reset, which needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
						audioService.startIndex = 0;	// resume
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUrl(id), 0);
						changed = true;
						}
					else if (audioCacheService != null)
						{
						audioCacheService.setProgress2(playlist.getUrl(id), 0);
						changed = true;
						}

					// The item's state changed, so refresh the list
					if (changed)
						{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					}
				break;
				}

			case 12:	// Queue for download
				{
				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(id);
					// Queues a download through the bound cache service, or by starting the cache
					// service with a DOWNLOAD intent that does not auto-play.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
						{
						if (audioCacheService != null)
							audioCacheService.downloadFile(audioItem.url);
						else
							{
							Intent cacheIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
							startService(cacheIntent);
							}
						}
					}
				break;
				}

			case 13:	// Remove from download queue
				{
				if (playlist != null && audioCacheService != null)
					{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.url);
					}
				break;
				}

			case 11:	// Download and play
				{
				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
						{
						// Start the cache downloading, and when it's ready to play, have the cache service start the player.
						int requestCode = IdGenerator.next();

						Playlist p = playlist;

						String title = audioItem.title;

						// The play request carries the track index, playlist id, manager prefix
						// and title, and a nested PendingIntent that makes the audio service load
						// the saved playlist first.
						Intent audioIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", id);
						audioIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

						if (p != null)
							audioIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", p.id);
						audioIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532639_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							audioIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);

						// The audio service loads the saved playlist before playing.
						Intent loadIntent = Audio532639_PlaylistManager.createLoadIntent(this, "Audio532639_playlist.json");
						audioIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent audioPendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

						// If no PendingIntent could be made, an error Toast is shown and the menu
						// event still counts as handled.
						if (audioPendingIntent == null)
							{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
							}

						if (audioCacheService != null)
							{
							// The cache service fires the PendingIntent when the file is ready,
							// which starts playback.
							audioCacheService.download(audioItem.url, false, true, audioPendingIntent);
							}
						else
							{
							Intent cacheIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", audioPendingIntent);
							startService(cacheIntent);
							}

						getEventAction();
						getActivityTitleForAnalytics();
						}
					}
				break;
				}

			case 19:	// Delete cached file
				{
				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
						{
						if (audioCacheService != null)
							{
							// Deletes the cached file through the bound service, or by starting it
							// with a DELETE intent.
							audioCacheService.deleteCachedFile(audioItem.url);
							}
						else
							{
							Intent cacheIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
							startService(cacheIntent);
							}
						}
					}
				break;
				}

			default:
				return super.onContextItemSelected(item);
			}

		return true;
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	onCreate
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio532639_activity_title);

		// The stub is replaced by the music controls layout; NO_ID lets the inflated view keep the
		// id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
			{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
			}

		// Every control shares this activity as its click listener; onClick tells them apart by
		// view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// setHasFixedSize tells the list that its own size does not depend on the adapter's
		// contents.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// accentColor is filled only while it still holds -1.
		if (accentColor == -1)
			accentColor = AppInfo.getLabelResId(this);

		boolean showingTrackInfo = false;

		if (savedInstanceState != null)
			{
			// The local flag also turns true when a metadata request was pending, so the playlist
			// is loaded without an age limit in that case too.
			trackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title text is shown again right away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingSoundType = savedInstanceState.getInt("PendingSoundType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
			}

		// Do you want to auto-play a specific track on this playlist?
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a rotation does not replay the
		// track.
		if (intent != null && savedInstanceState == null)
			{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
			}

		autoPlayPending = false;

		// When the manager is not busy loading, the playlist is either loaded from its saved file
		// if expandable or built at once from the resource arrays.
		if (!Audio532639_PlaylistManager.isBusyLoading(this))
			{
			// There isn't a saved playlist: load it if it's expandable, else build it from resources.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio532639_track_types, R.array.Audio532639_track_files);
			if (playlistExpandable)
				{
				refreshNeeded = true;
				// A 24-hour limit applies unless the track info dialog is involved, in which case
				// 0 is passed.
				long maxAge = 0;
				if (!trackInfoShowing && !showingTrackInfo)
					maxAge = 86400000L;	// 24 hours
				loadPlaylist(maxAge);
				}
			else
				{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio532639/playlist_973729_495624_532639";
				expander = expander.withResources(
					this,
					R.array.Audio532639_track_files,
					R.array.Audio532639_track_titles,
					R.array.Audio532639_track_descriptions,
					R.array.Audio532639_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();

				// A non-expandable playlist is ready at once, so the list is shown without waiting
				// for a broadcast.
				playlist = expander.build();
				refreshPlaylistView();
				}
			}
		else
			{
			// There's a saved Playlist.
			if (savedInstanceState == null)
				{
				// These are recomputed only on a fresh start; after recreation the restored values
				// stay.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio532639_track_types, R.array.Audio532639_track_files);
				refreshNeeded = playlistExpandable;
				}

			// Show the refresh animation while the playlist manager is still expanding.
			if (Audio532639_PlaylistManager.isExpanding(this))
				showRefreshAction();
			}

		// The hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show banner ads
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
		}

	@Override
	protected Dialog onCreateDialog(int id)
		{
		switch (id)
			{
			// The track info dialog is built once and reused by showDialog; onPrepareDialog fills
			// trackInfoView each time it opens.
			case 2:		// Track info
				{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int id)
						{
						trackInfoShowing = false;
						}
					});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						trackInfoShowing = false;
						}
					});
				return builder.create();
				}

			// Canceling the progress dialog cancels the running metadata task and removes the
			// dialog, so the next request builds a fresh one.
			case 3:		// Getting track info
				{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						if (trackInfoTask != null)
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
			}

		return super.onCreateDialog(id);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	onCreateOptionsMenu
	 *
	 *	Description:
	 *		Creates the activity's options menu
	 *
	 *	Arguments:
	 *		menu					The menu to be inflated
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
		// The share item is forced into the toolbar with its icon while the share action is
		// enabled, and removed otherwise.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Setup the Share menu item
		if (shareActionEnabled)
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
			menu.removeItem(R.id.share);
			}

		// Refresh stays only for expandable playlists; if an animation was requested before the
		// menu existed, it starts now.
		if (refreshNeeded)
			{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgress)
				showRefreshAction();
			}
		else
			{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
			}

		// Menu creation ends in the base activity's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();
		// The banner is loaded again when the base activity reports a delayed ad load.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	onDestroy
	 *
	 *	Description:
	 *		Cancels a running track info task and drops references.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	protected void onDestroy()
		{
		// The running metadata task is cancelled and references dropped so no callback reaches a
		// finished activity.
		if (trackInfoTask != null)
			{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
			}
		pendingTrackItem = null;
		audioService = null;

		if (progressTicker != null)
			{
			progressTicker.stop();
			}

		super.onDestroy();
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	onOptionsItemSelected
	 *
	 *	Description:
	 *		User selected an option.
	 *
	 *	Arguments:
	 *		item				MenuItem that was selected
	 *
	 *	Returns:
	 *		true				The user selected something that we handled
	 *		false				Something else
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = true;

		switch (item.getItemId())
			{
			case R.id.goto_current_track:
				// Scrolls to the current track only while the service plays this list and is not
				// stopped.
				if (isPlayingCurrentPlaylist() && !audioService.isStopped())
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				{
				// The scroll position is saved before expanding, so refreshPlaylistView returns to
				// the same place.
				savePlaylistState();
				expandPlaylist();

				getEventAction();
				getActivityTitleForAnalytics();
				break;
				}

			// Each repeat item needs a playlist; without one the event goes to the base activity.
			case R.id.repeat_mode_all:
				{
				if (playlist != null)
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
				}

			case R.id.repeat_mode_off:
				{
				if (playlist != null)
					setRepeatMode(RepeatMode.OFF, null);
				else
					handled = false;
				break;
				}

			case R.id.repeat_mode_single:
				{
				if (playlist != null)
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
				}

			// Sharing uses the service's now-playing text and current url when it is ready, else
			// the description of the list's current item, else the app name.
			case R.id.share:
				{
				String msg = "";

				// If we're playing, share the now playing text and the URI of the current item.
				if (audioService != null && audioService.isReady())
					{
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, text);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl())
						{
						if (msg.length() > 0)
							msg += " ";
						msg += audioItem.url;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					msg = describeItem(playlist.getCurrentItem());
					}

				if (msg.length() == 0)
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				break;
				}

			case R.id.shuffle_mode_off:
				{
				// The shuffle items leave handled false, so the base activity also gets the event.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
				}

			case R.id.shuffle_mode_on:
				{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
				}

			case R.id.stop:
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				break;
				}

			default:
				{
				handled = false;
				break;
				}
			}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
		}

	@Override
	protected void onPause()
		{
		super.onPause();

		// Saving here keeps the list position even if the activity is never resumed.
		savePlaylistState();
		configurationChanging = false;
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	onPrepareDialog
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		// Called every time a managed dialog is shown, so the rows are refilled on each
		// showDialog.
		if (id == 2)
			{
			// Nothing is filled while no track info is pending or before the dialog view exists.
			if (!trackInfoShowing || trackInfoView == null)
				return;

			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null)
				tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each row group (heading, divider line, text) is shown only when its value is
			// non-empty and hidden with GONE otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (tv != null)
					{
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (tv != null)
					{
					tv.setVisibility(View.GONE);
					}
				}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (tv != null)
					{
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (tv != null)
					{
					tv.setVisibility(View.GONE);
					}
				}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (tv != null)
					{
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (tv != null)
					{
					tv.setVisibility(View.GONE);
					}
				}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (tv != null)
					{
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (tv != null)
					{
					tv.setVisibility(View.GONE);
					}
				}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (tv != null)
					{
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text is laid out; before then
					// the view has no height to scroll.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (tv != null)
					{
					tv.setVisibility(View.GONE);
					}
				}
			}
		else if (id == 3)
			{
			// Dialog 3 is the waiting dialog; showing it starts the metadata fetch for
			// pendingTrackItem.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null)
				{
				// Live streams fetch stream metadata unless their url matches lastBadHtml, in
				// which case empty info is shown at once.
				if (audioItem.type.isLive())
					{
					if (isNewMetadata(audioItem.url))
						{
						// Start the background task to get the stream's track information
						pendingTrackItem = audioItem;
						MetadataTask2 task = new MetadataTask2(new Audio532639MetadataCallback(this, audioItem));
						trackInfoTask = task;
						task.execute(new String[]{audioItem.url});
						return;
						}

					showTrackInfo(audioItem, TrackInfo2.empty());
					return;
					}

				pendingTrackItem = audioItem;
				Audio532639TrackInfoCallback listener = new Audio532639TrackInfoCallback(this, audioItem);

				// Assets are opened from the app package; the playlist folder is prefixed, for
				// example folder "songs" and url "a.mp3" give "songs/a.mp3".
				if (audioItem.isAsset())
					{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try
						{
						String path = audioItem.url;
						String folderPath = playlist != null ? playlist.folder : null;
						if (folderPath != null && !"".equals(folderPath))
							{
							path = folderPath + "/" + path;
							}

						AssetFileDescriptor afd = getAssets().openFd(path);
						task.execute(new AssetFileDescriptor[]{afd});
						}
					catch (IOException e)
						{
						// If the asset cannot be opened, the request is cleared and the item's own
						// title and description are shown.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (uiHandler != null)
							{
							uiHandler.post(new Audio532639ShowTrackInfo(this, audioItem));
							}
						}
					return;
					}

				// Any other item is read from its url by a FileMetadataTask.
				FileMetadataTask task = new FileMetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{audioItem.url});
				}
			else
				{
				// No item to get information for, so turn the waiting dialog back off
				if (uiHandler != null)
					{
					// Without an item the error runnable is posted to close the waiting dialog.
					uiHandler.post(new Audio532639TrackInfoError(this));
					}
				}
			}
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	onPrepareOptionsMenu
	 *
	 *	Description:
	 *		Checks the items on the menu that show the current shuffle and repeat modes.
	 *
	 *	Arguments:
	 *		menu				The menu that might contain the shuffle and repeat modes
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		MenuItem menuItem;
		SubMenu subMenu;
		MenuItem submenuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
			{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
				{
				// The submenu item matching the stored mode is checked each time the menu is
				// prepared.
				submenuItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null)
					submenuItem.setChecked(true);
				}
			}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
			{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
				{
				// OFF is the default, so any unlisted mode also checks repeat_mode_off.
				int itemId = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode)
					{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						break;
					}

				submenuItem = subMenu.findItem(itemId);
				if (submenuItem != null)
					submenuItem.setChecked(true);
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		// The request codes 1, 2 and 3 come from requestSetSound; an empty result array means the
		// request was cancelled.
		switch (requestCode)
			{
			case 1:
				{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				break;
				}

			case 2:
				{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				break;
				}

			case 3:
				{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				break;
				}

			default:
				{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
				}
			}

		// The pending request is cleared whatever the outcome, including requests handled by the
		// base activity.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	onRestart
	 *
	 *	Description:
	 *		Refreshes the ads and, for an expandable playlist, expands it again or reloads the saved one
	 *		depending on the playlist manager's status.
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	protected void onRestart()
		{
		super.onRestart();

		// Only expandable playlists are revisited: an expanded status expands again and a saved
		// one reloads with a 24-hour limit.
		if (playlistExpandable)
			{
			AdManager.refresh();
			PlaylistStatus status = Audio532639_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				}
			else if (status == PlaylistStatus.SAVED)
				{
				loadPlaylist(86400000L);
				}
			}
		}

	@Override
	protected void onUserLeaveHint()
		{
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
		// Marks that the activity is being recreated for a configuration change.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
		super.onSaveInstanceState(savedInstanceState);

		// The item is saved only when a metadata request is in progress; onCreate treats its
		// presence as a showing dialog.
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The dialog scroll offset is captured only while the dialog is showing and its view
		// exists.
		if (trackInfoShowing && trackInfoView != null)
			{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);

		// Save the pending set-as request.
		savedInstanceState.putInt("PendingSoundType", pendingSoundType);
		savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	onStart
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	protected void onStart()
		{
		super.onStart();

		// The player type is read again on each start in case the preference changed.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService so we can get position and duration information
		// as we're playing.
		if (!serviceBound && !serviceBindRequested)
			{
			serviceBindRequested = true;
			Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Audio
		IntentFilter filter;
		// Each receiver is created and registered once per start; onStop unregisters and clears
		// it.
		if (audioServiceReceiver == null)
			{
			filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

		if (setRingtoneReceiver == null)
			{
			filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}

		// Playlist Manager
		if (playlistManagerReceiver == null)
			{
			filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}

		// Refreshes the controls even before the bind completes; onServiceConnected refreshes them
		// again.
		updateSeekBarState();
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 *	onStop
	 *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	protected void onStop()
		{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio532639_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The reconcile task is stopped before the cache service it uses is unbound.
		if (cacheSyncTask != null)
			{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}
		if (cacheServiceBound)
			{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			}

		// Unbind from the AudioService so we won't get notifications of playback any longer.
		if (serviceBound || serviceBindRequested)
			{
			// Both binding flags are reset only here, also while the bind is still pending.

			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
			}

		// Audio
		if (audioServiceReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}

		// SetRingtone
		if (setRingtoneReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
			}

		// Playlist Manager
		if (playlistManagerReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
			}

		// Cleanup resources (Views)
		trackTitleView = null;
		progressBar = null;
		hideRefreshAction();
		}

	@Override
	protected void onToolbarSwatchReady(int color, int swatch)
		{
		// -1 means no toolbar color; the controls background is then left unchanged.
		if (color != -1)
			{
			toolbarColor = color;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			}

		// The swatch becomes the control color, or -1 falls back to the toolbar theme.
		applyToolbarTheme(swatch);
		}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Ringtone receiver broadcast intent receiver
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		/**
		 * Both results are recognized, but no UI change follows either one.
		 */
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

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Audio service broadcast intent receiver
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		/**
		 * Updates the controls from the audio service's broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
			{
			AudioService.PlaybackState playbackState;

			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action))
				{
				String value = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
				intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlaybackState constant name; an unknown or null name
				// makes valueOf throw.
				playbackState = AudioService.PlaybackState.valueOf(value);
				switch (playbackState)
					{
					// Preparing shows Pause, resets the time and stops any blink.
					case Preparing:
						{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
						}

					// Stopped resets bar and time, shows Play and clears a title other than
					// no_track.
					case Stopped:
						{
						if (progressBar == null)
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
						}

					case Playing:
						{
						updateSeekBarState();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
						}

					// Paused shows Play and starts the blinking time.
					case Paused:
						{
						updatePlayPauseButtons(false);
						if (progressTicker != null)
							progressTicker.start();
						break;
						}

					default:
						break;
					}

				// Rows are redrawn after every state change so their play indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action))
				{
				if (progressBar != null)
					{
					// The new position goes to both the bar and the current time text.
					int seekPosition = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
			else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String nowPlayingText = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");

				// Non-empty text is shown unless the service is stopped and a title other than
				// no_track is showing, in which case the title is cleared; empty text shows
				// no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
					{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
						nowPlayingText = "";
						}
					}
				else
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
				}
			else if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action))
				{
				return;
				}
			else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action))
				{
				// An error message replaces the title; a null message leaves the title as it is.
				String message = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
				}
			}
		}

	/**
	 * Broadcast receiver for messages from the AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		/**
		 * Receives messages from the cache service but does nothing with them.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}

	/**
	 * Broadcast receiver that gets messages from the PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		/**
		 * Handles the playlist manager's results for load, expand, save and errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
			{
			boolean needsPlayer;

			String action = intent.getAction();

			if ("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Decided before the playlist is replaced: the service takes the new list when it
				// has none or holds the same tracks as the old one.
				needsPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The modes are read from preferences before the loaded list replaces the old one,
				// so the user's choices override whatever the saved file held.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist thePlaylist = Audio532639_PlaylistManager.getLastPlaylist();
				if (thePlaylist != null)
					{
					// Restore the shuffle and repeat modes
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's position and state are carried into the loaded list before the
					// list view is refreshed.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded list is saved again right away.
					savePlaylist();

					if (needsPlayer)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;	// resume
						}

					updateSeekBarState();

					// If paused on this playlist, blink the current time
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						{
						if (progressTicker != null)
							progressTicker.start();
						}
					}
				}
			else if ("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				// No saved playlist could be loaded, so it is built by expanding instead.
				expandPlaylist();
				}
			else if ("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				needsPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist thePlaylist = Audio532639_PlaylistManager.getLastPlaylist();
				if (thePlaylist != null)
					{
					// Restore the shuffle and repeat modes
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needsPlayer)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;	// resume
						}
					}

				// The refresh animation stops even when no playlist came back.
				hideRefreshAction();
				}
			else if ("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}
			else if ("com.belletix.laguwajibnasionalindonesia.Audio532639.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String s = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
				if (s != null)
					{
					// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
					// the UI, by stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status)
						{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						}
					}
				}
			}
		}

	/**
	 * Runs off the UI thread with the activity reference set before execute; it returns a Boolean
	 * telling onPostExecute whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
		{
		Audio532639 activity;

		@Override
		protected Object doInBackground(Object[] arg)
			{
			boolean refresh = false;
			// The playlist is read once so a later replacement on the UI thread does not change it
			// mid-loop.
			Playlist playlist = activity.playlist;

			if (playlist != null && activity.audioCacheService != null)
				{
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean autoCache = NetworkUtils.isAutoDownloadEnabled();

				if (activity.audioService != null)
					{
					boolean isCurrent = playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is the empty item, so no
					// row counts as the one being played.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();

					// Bring the cache state of every item in line with its files and the player
					for (int i = 0; i < size && !isCancelled(); i++)
						{
						AudioItem item = playlist.getItem(i);
						if (item != null)
							{
							String uri = item.url;
							boolean isShown = item.isSameAs(currentItem);

							if (activity.audioCacheService.isReady(uri))
								{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// A pinned item whose file is missing, or when caching is
								// disabled, is marked not downloaded.
								if (cacheItem.pinned)
									{
									boolean haveFile = false;

									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
										File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										if (file.exists())
											haveFile = true;
										}

									if (!haveFile)
										{
										activity.audioCacheService.setDownloaded(uri, false);
										refresh = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									boolean haveFile = false;
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
										File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										if (file.exists())
											haveFile = true;
										}

									if (haveFile)
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									refresh = true;
									}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download enabled, queued cacheable non-live items
								// start downloading.
								if (autoCache && state == CacheItem.CacheState.QUEUED)
									{
									// Start downloading queued items
									if (item.isCacheable() && !item.type.isLive())
										activity.audioCacheService.downloadFile(item.url);
									}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									{
									// Not the track being played any more
									if (!isCurrent || !isShown)
										{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										refresh = true;
										}
									}
								}

							// The service's current track is marked STREAMING or PLAYING while
							// playing and PAUSED while paused.
							if (isCurrent && isShown)
								{
								if (activity.audioService.isPlaying())
									{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									refresh = true;
									}
								else if (activity.audioService.isPaused())
									{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									refresh = true;
									}
								}
							}
						}
					}
				else
					{
					// Without the audio service only the file checks for pinned and downloaded
					// items are done.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
						{
						AudioItem item = playlist.getItem(i);
						if (item != null)
							{
							String uri = item.url;

							if (activity.audioCacheService.isReady(uri))
								{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.pinned)
									{
									boolean haveFile = false;

									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
										File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										if (file.exists())
											haveFile = true;
										}

									if (!haveFile)
										{
										activity.audioCacheService.setDownloaded(uri, false);
										refresh = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									boolean haveFile = false;
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
										File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										if (file.exists())
											haveFile = true;
										}

									if (haveFile)
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									refresh = true;
									}
								}
							}
						}
					}
				}
			else if (activity.playlist != null)
				{
				// Reached when the cache service is absent; nothing is reconciled and the result
				// stays false.
				AudioCacheService cacheService = activity.audioCacheService;
				}

			// True when the list needs to be redrawn
			return (new Boolean(refresh));
			}

		@Override
		protected void onCancelled()
			{
			}

		@Override
		protected void onPostExecute(Object ret)
			{
			Boolean result = (Boolean)ret;

			// A cancelled task does not redraw, since a newer one may be running.
			if (isCancelled())
				return;

			if (result && activity.recyclerView != null)
				{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
