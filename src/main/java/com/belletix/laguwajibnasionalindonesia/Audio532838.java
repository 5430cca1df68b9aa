/*
 * Runs an Android screen that lists a playlist of audio tracks, shows play, pause and seek
 * controls, and lets the user share tracks, set them as ringtone, notification or alarm sounds,
 * and download them into a cache. In onStart the activity binds to AudioService for playback and
 * to AudioCacheService for cached files, and in onStop it unbinds from both. It talks to them
 * through direct calls, started intents, and local broadcasts that its inner receivers handle. The
 * playlist is either built straight from resource arrays or loaded and expanded by
 * Audio532838_PlaylistManager, whose broadcasts replace the playlist field and push the new list
 * into the player. Shuffle and repeat modes are kept in shared preferences and copied onto both
 * the local and the service playlists, while a background CacheSyncTask matches each track's cache
 * state to the files on disk and to the player's current track.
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

public class Audio532838 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares one checker; it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Playlist index to start once both the playlist and the bound service exist, read from the
     * launch intent's "AutoPlayTrack" extra; -1 means none, and it is reset to -1 after
     * onServiceConnected or refreshTrackList acts on it.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh menu item found in onCreateOptionsMenu; null when no refresh is needed or the
     * menu has not been built yet, in which case showRefreshAction only records progressPending.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item; it is set when the playlist can be expanded
	 * and is saved across recreation under "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * True when the resource track list must be expanded by the playlist manager instead of being
	 * built directly; onStop, onRestart and onCreate choose their playlist path by it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when showRefreshAction ran before the menu item existed, so onCreateOptionsMenu can
	 * expand the refresh action once the item is created.
	 */
	private boolean progressPending;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available; onCreate sets it false, so only code that sets it later can trigger this start.
     */
    private boolean autoStartPending;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private TextView trackTitleView;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one already
	 * shown instead of queueing behind it.
	 */
	private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionState playbackTask;
    /**
     * Both colours start from the same fixed value and are replaced by applyToolbarColors once the
     * toolbar theme or swatch is known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Label resource id from AppInfo, used to name the app in share text when no track text can be
     * built; -1 until onCreate fills it.
     */
    int stationId = -1;
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * The running cache reconciliation task; startCacheSync cancels any older one before starting
     * a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
	/**
	 * Vertical scroll offset of the track info description, captured in onSaveInstanceState and
	 * restored by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 (track info) is meant to be visible; cleared by its OK button or by
	 * cancelling it, and saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Metadata task in flight for the track info dialog; the progress dialog's cancel listener and
	 * onDestroy cancel it, and showTrackInfo clears it when results arrive.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Track whose info is being fetched; saved as a parcelable so that, after recreation, onCreate
	 * treats the dialog as still open and onPrepareDialog(3) can start the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
    /**
     * Text sections of dialog 2; showTrackInfo sets them and onPrepareDialog reads them, hiding
     * any section whose text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Compared by isNewHtml against a live stream's URL to decide whether to fetch metadata; saved
     * under the key "LastBad7Html", and volatile so a write on any thread is seen by readers on
     * the main thread.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    /**
     * Connection to AudioService; onStart or playTrackAt creates it through bindService, and it
     * keeps the activity's playlist and the service's playlist in step.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; the service is taken from its serviceReference,
            // and every later use checks audioService for null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are compared, so they show the
            // service's state as soon as it connects.
            refreshPlaybackUi();

            // A paused service that holds this playlist makes the current-time view blink.
            if (audioService != null && isServicePlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                startTitleBlink();

            // Nothing is synchronised until both the local playlist and the service exist; when
            // the playlist arrives later, the playlist receiver pushes it in instead.
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();

                if (p != null && p.size() != 0)
                {
                    // Adopting the service's own object means the list and the player share one
                    // current index and playback state.
                    if (playlist.isSameAs(p))
                    {
                        // Service's playlist matches ours, so use it.
                        playlist = p;
                        // startIndex 0 and auto-start off keep the service from starting by
                        // itself; playback starts only through playTrackAt below.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                else
                {
                    // Service has empty playlist. Give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launch intent wins over autoStartPending, and both
                // are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }

                else if (autoStartPending)
                {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }

            // Mode icons depend on the service's modes as a fallback, so they are redrawn once it
            // is connected.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection arrives; onStop unbinds when this or serviceBound is set.
	 */
	private boolean bindRequested = false;
    /**
     * These four flags gate the set-as and share entries of the item context menu and their
     * handlers; all start true here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Tone type of a set-as request that waits for a permission: 1 ringtone, 2 notification, 3
     * alarm, and -1 for none. The same number is used as the permission request code, and it is
     * saved across recreation.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track that the waiting set-as request applies to; -1 when no request
     * is waiting.
     */
    private int pendingTrackIndex = -1;
    private AudioCacheService cacheService;
    /**
     * Connection to AudioCacheService, made in onStart; connecting starts a cache sync, since the
     * sync needs both this service and a playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder's reference yields the cache service, after which the current and
            // preloaded cache file names are set before any sync runs.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio532838_cache.dat");
            // If the playlist is not loaded yet, this returns at once and refreshTrackList starts
            // the sync later.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The sync task is not cancelled here; it checks owner.cacheService for null itself.
            cacheBound = false;
            playbackTask = null;
        }
    };

    /**
     * Taken from bindService's return value in onStart, so true means the bind was accepted, not
     * that onServiceConnected has run.
     */
    private boolean cacheBound;
    /**
     * Created on the thread that builds the activity, so runnables posted from metadata callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Next visibility for the current-time view; the blinker flips it on each tick.
     */
    private boolean blinkVisible = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

    /**
     * Setting a system ringtone needs the WRITE_SETTINGS grant from API 23 on; earlier versions
     * need no runtime grant.
     */
    private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT < 23)
			return true;

		else if (Settings.System.canWrite(this))
			return true;

		return false;
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having a phone. A false result hides the ringtone entry and blocks setting
	 * a ringtone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * Example: title "A", album "B", year "1945", url "u" gives "A (B, 1945) u". With no title,
     * only the URL is used. A non-empty result is passed through the listening_to format.
     */
    private String describeTrack(AudioItem item)
	{
		String text = "";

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

				// The bracketed part is built in the order album, artist, year with ", " between
				// them; for example, artist "C" and year "1945" with no album give "A (C, 1945)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
							title += ", " + artist;

						if (hasYear)
							title += ", " + year;
					}

					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
							title += ", " + year;
					}

					else if (hasYear)
						title += year;

					title += ")";
				}

				// The URL is appended after a space, so title "A" with URL "u" and no other fields
				// gives "A u".
				if (item.hasUrl())
				{
					if (title.length() > 0)
						title += " ";

					title += item.url;
				}

				text = title;
			}

			else
			{
				// Without a title the text is the URL alone, or empty when there is no URL either.
				String url = item.url;

				if (url != null && url.length() > 0)
					text = item.url;
			}
		}

		// An empty result is returned unformatted, so callers can tell that nothing could be
		// described and fall back to the app name.
		if (text.length() > 0) text = getString(com.belletix.laguwajibnasionalindonesia.R.string.listening_to, text);
		return text;
	}

    /**
     * Second step of a set-as request, reached once write-settings access is in place: it checks
     * storage permission, then hands off to setTrackAsTone.
     */
    private void requestStorageAndSetTone(int type, int requestCode)
	{
		// Type and index are stored before asking, because the answer comes back later in
		// onRequestPermissionsResult, which reads pendingTrackIndex.
		pendingPermissionType = type;
		pendingTrackIndex = requestCode;

		// Storage permission is needed because SetRingtoneService is handed the track to write
		// out; setTrackAsTone also requires mounted external storage.
		if (ContextCompat.checkSelfPermission(this,
			   android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			   != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, the request goes out only after the user confirms
			// the explanatory dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(com.belletix.laguwajibnasionalindonesia.R.string.file_save_permission_request);

				showPermissionDialog(message,
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the tone type 1–3, which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Audio532838.this, new String[] {
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);

								return;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing drops the waiting request, so a later
								// settings result cannot act on it.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}

			else
			{
				// No rationale is needed, so the system permission prompt is shown directly, with
				// the tone type as the request code.
				ActivityCompat.requestPermissions(this, new String[] {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}

		else
		{
			// The permission is already granted, so the tone is set immediately; type 1, 2 or 3
			// selects the ringtone, notification or alarm type.
			switch (type)
			{
				case 1:
					setTrackAsTone(requestCode, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsTone(requestCode, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsTone(requestCode, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// The request is finished here, so the waiting state is cleared.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; its answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.action.LOAD", null,
				this, Audio532838_PlaylistManager.class);

		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532838_playlist.json");
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called with the metadata result for an item; it builds the dialog 2 text fields and shows
	 * the dialog on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Clearing these first means onSaveInstanceState no longer saves the item and the progress
		// dialog's cancel listener finds no task to cancel.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			// Posted, so the dialog work runs on the UI thread even when this is called from a
			// worker callback.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing dialog 3 drops the "getting track info" progress dialog before the
					// result dialog appears.
					removeDialog(3);

					String shoutcast, description;
					String separator = System.getProperty("line.separator");
					String title;
					// TrackInfo2.empty() is compared by identity, as a sentinel for "no metadata".
					// Example: title "Song" with description "D" becomes "Song", two line
					// separators, then "D".
					title = (info != null && info != TrackInfo2.empty() ?
						info.getSongTitle() : "");

					// The song title from the stream, when present, appears below the item's own
					// title, separated by a blank line.
					if (title.length() > 0)
						title = item.title + separator + separator + title;

					else
						title = item.title;

					// Stream details are shown only for real metadata: online status, current and
					// unique listeners, peak, maximum and bitrate, one per line from string
					// resources.
					shoutcast = (info != null && info != TrackInfo2.empty() ?
							(getString((info.online != 0) ? com.belletix.laguwajibnasionalindonesia.R.string.metadata_status_online :
							com.belletix.laguwajibnasionalindonesia.R.string.metadata_status_offline)
							+ separator
							+ getString(com.belletix.laguwajibnasionalindonesia.R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
							+ separator + getString(com.belletix.laguwajibnasionalindonesia.R.string.metadata_peak_listeners,
								info.peakListeners)
							+ separator + getString(com.belletix.laguwajibnasionalindonesia.R.string.metadata_max_listeners,
								info.maxListeners) + separator +
							getString(com.belletix.laguwajibnasionalindonesia.R.string.metadata_bitrate, info.bitrate)) : "");

					// The description comes from the playlist item, not from the fetched metadata.
					description = item.description;

					trackInfoTitle = title;
					// Album, artist and year are blanked, so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog(2), which copies these fields into
					// the view.
					showDialog(2);

					isNewHtml(item.url);
				}
			});
		}
	}

    /**
     * Applies the mode to both the local playlist and the service's playlist, stores it, updates
     * the icon and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Switching to SHUFFLE reorders the local list at once; switching to SEQUENTIAL only
		// changes the mode field.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// The service's list gets the same mode, so playback order follows the choice even if the
		// service holds a different playlist object.
		Playlist p = null;

		if (audioService != null)
			p = audioService.getPlaylist();

		if (p != null)
		{
			p.shuffleMode = mode;

			// The service's list is reshuffled only when hasSameTracks reports it differs from the
			// local one, so a list matching the local one is not shuffled again.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffle = true;
				if (playlist != null)
					shuffle = !p.hasSameTracks(playlist);

				if (shuffle)
					p.shuffle();
			}
		}

		applyShuffleIcon(mode);
		// The enum name is stored, and getShuffleMode reads it back with valueOf.
		SharedPreferences prefs = getAppPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive colour; SHUFFLE only
     * switches to the active colour and keeps the current drawable.
     */
    private void applyShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.indicator_shuffle);

		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(com.belletix.laguwajibnasionalindonesia.R.drawable.ic_shuffle_black_24dp));
		            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
		            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(com.belletix.laguwajibnasionalindonesia.R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    /**
     * The repeat mode goes to the service first, so playback follows the change even if the local
     * playlist is null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		// The stored enum name is what getRepeatMode reads back with valueOf.
		applyRepeatIcon(mode);
		SharedPreferences prefs = getAppPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

    /**
     * ONE_TRACK shows the repeat-one drawable; OFF and ALL_TRACKS share the repeat drawable and
     * differ only in colour.
     */
    private void applyRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.indicator_repeat);

		if (button != null)
		{
			switch (mode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(com.belletix.laguwajibnasionalindonesia.R.drawable.ic_repeat_black_24dp));
		            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(com.belletix.laguwajibnasionalindonesia.R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(com.belletix.laguwajibnasionalindonesia.R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, com.belletix.laguwajibnasionalindonesia.R.attr.colorPrimary));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(com.belletix.laguwajibnasionalindonesia.R.drawable.ic_repeat_black_24dp));
		            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    /**
     * Builds a plain OK/Cancel dialog; one click listener serves both buttons and tells them apart
     * by the which argument, while the cancel listener handles back or outside taps.
     */
    private void showPermissionDialog(String message,
										DialogInterface.OnClickListener clickListener,
										DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Pause is shown only when the service is playing and holds this playlist; otherwise play is
     * shown, and exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
	{
		// isPlaying comes from the caller, so state broadcasts can set the buttons before the
		// service reports the new state.
		boolean servicePlayingPlaylist = (isPlaying && isServicePlayingPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.play);

		if (playButton != null)
		{
			if (servicePlayingPlaylist)
				playButton.setVisibility(View.GONE);

			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.pause);

		if (pauseButton != null)
		{
			if (servicePlayingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);

			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a cache service or a file name; otherwise checks whether the cache service's
	 * path for the name exists on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Returns true for a non-null value that differs from lastBadHtml and false for null;
	 * onPrepareDialog uses it on a live stream URL to decide whether to fetch metadata.
	 */
	private boolean isNewHtml(String html)
	{
		if (html != null &&
			!html.equals(lastBadHtml))
			return true;

		return false;
	}

    /**
     * First step of a set-as request when the app cannot write system settings: it explains why
     * and then opens the system screen for this package.
     */
    private void requestWriteSettingsAndSetTone(int type, int requestCode)
	{
		pendingPermissionType = type;
		pendingTrackIndex = requestCode;
		String message = getString(com.belletix.laguwajibnasionalindonesia.R.string.write_settings_permission_request);

		showPermissionDialog(message,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The settings screen's result returns in onActivityResult under
						// REQUEST_SYSTEM_SETTINGS, which continues to the storage permission step
						// if access was given.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.belletix.laguwajibnasionalindonesia");
						intent.setData(uri);
						startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
						return;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Points the service at the new playlist, keeping the current track where possible
	void setPlaylistInService(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens; without a current service playlist,
		// the new one is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service already holds the activity's playlist, only the playback state
				// is copied; otherwise the new list must be the same playlist as the service's, or
				// the method returns without handing it over.
				if (!servicePlaylist.isEqualTo((Object)playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// The service's current index is kept while it still points at the playing
					// item; otherwise the playing item is looked up in the new list by item and
					// then by URL.
					int index = servicePlaylist.getCurrentIndex();

					// For example, if the service's index is 3 but a reload moved the playing
					// track to row 5, index becomes 5 through indexOf.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();

						if (current != null)
						{
							index = newPlaylist.indexOf(current);

							if (index == -1)
								index = newPlaylist.indexOf(current.url);
						}

						else
							index = -1;
					}

					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new list takes over the service's state, so row display and
				// refreshPlaybackUi match the player.
				newPlaylist.playbackState = audioService.getState();
			}

			// startIndex 0 is written after every hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The Toast is created empty once and later only has its text replaced.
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
     * Sets the control colours: a swatchColor of -1 means no swatch is available, so the toolbar
     * theme's primary colour is used; when the theme attribute is missing, activeColor keeps its
     * earlier value.
     */
    private void applyToolbarColors(int swatchColor)
	{
		int theme;

		// For example, a swatch value of 5 becomes activeColor 5, and inactiveColor is then
		// derived from it by ThemeUtils.
		if (swatchColor == -1)
		{
			// deal with default toolbar theme
			theme = ThemeUtils.resolveThemeAttr(this, com.belletix.laguwajibnasionalindonesia.R.attr.toolbar_theme);

			if (theme != 0)
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
		}

		else
			activeColor = swatchColor;

		// Without a toolbar theme, the inactive colour stays equal to the active one.
		inactiveColor = activeColor;
		theme = ThemeUtils.resolveThemeAttr(this, com.belletix.laguwajibnasionalindonesia.R.attr.toolbar_theme);

		if (theme != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);

		// Play, pause, previous, next, title and both time labels take the active colour; the
		// shuffle and repeat indicators start inactive.
		ImageView imgView = (ImageView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.play);

		if (imgView != null)
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imgView = (ImageView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.pause);

		if (imgView != null)
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.track_title);

		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.time_current);

		if (textView != null)
			textView.setTextColor(activeColor);

		imgView = (ImageView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.prev);

		if (imgView != null)
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imgView = (ImageView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.next);

		if (imgView != null)
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imgView = (ImageView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.indicator_shuffle);

		if (imgView != null)
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imgView = (ImageView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.indicator_repeat);

		if (imgView != null)
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.time_total);

		if (textView != null)
			textView.setTextColor(activeColor);

		// Redrawing the mode icons recolours shuffle and repeat by their current modes, overriding
		// the inactive tint just applied.
		updateModeIcons();
	}

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid index, a non-live
     * track, and phone capability for ringtones; each failure shows a long toast and only a
     * passing request reaches SetRingtoneService.
     */
    private void setTrackAsTone(int requestCode, int type)
	{
		// The label from typeLabel names the tone kind in the message.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String typeString = typeLabel(type);
			Toast.makeText(this, getString(com.belletix.laguwajibnasionalindonesia.R.string.unable_to_set_no_external_storage,
				typeString), Toast.LENGTH_LONG).show();
		}

		else if (playlist == null)
			Toast.makeText(this, com.belletix.laguwajibnasionalindonesia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		else
		{
            // An out-of-range index gives null, which leads to the "could not get selected item"
            // toast.
            AudioItem item = (playlist.isValidIndex(requestCode) ? playlist.getItem(requestCode) : null);

			if (item == null)
				Toast.makeText(this, com.belletix.laguwajibnasionalindonesia.R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();

			else if (item.type.isLive())
			{
				String typeString = typeLabel(type);
				Toast.makeText(this,
						getString(com.belletix.laguwajibnasionalindonesia.R.string.unable_to_set_live_stream, typeString),
						Toast.LENGTH_LONG).show();
			}

			else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
				Toast.makeText(this, com.belletix.laguwajibnasionalindonesia.R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();

			else
			{
				// The service receives the item, the playlist folder and the RingtoneManager type;
				// it reports back by broadcast to SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
	}

    /**
     * Each tick flips the current-time view between visible and invisible; startTitleBlink starts
     * it while paused and resetTitleBlink stops it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The view is found lazily by setCurrentTime, so ticks before then do nothing.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * The view is looked up once and cached; onStop does not clear this cache, unlike
     * trackTitleView and seekBar.
     */
    private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

    private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Builds "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.belletix.laguwajibnasionalindonesia.R.string.Audio532838_activity_title);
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
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(com.belletix.laguwajibnasionalindonesia.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Starts playing the track at index: the local current index is set, the playlist is handed to
	 * the service, and a play intent carrying TRACK_INDEX is sent.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		// The item comes from the adapter; with no adapter or no item at that index, nothing is
		// started.
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

		// Without a connected service nothing is started, though the local current index was
		// already changed.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view lets refreshPlaybackUi look it up again and write the
			// service's now-playing text.
			trackTitleView = null;

			// When not yet bound, the same intent is used to bind; onServiceConnected then
			// refreshes the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Maps a RingtoneManager type to a display label and throws IllegalArgumentException for any
	 * other value; callers pass only the three constants handled here.
	 */
	private String typeLabel(int type)
	{
		int resourceId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = com.belletix.laguwajibnasionalindonesia.R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = com.belletix.laguwajibnasionalindonesia.R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = com.belletix.laguwajibnasionalindonesia.R.string.alarm_sound;
				break;

			// An unknown type is a programming error, not user input, so it is thrown rather than
			// shown.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	/**
	 * Writes the title to the screen and remembers it in statusText, which is saved across
	 * recreation and compared with the no_track text elsewhere.
	 */
	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards; the result comes back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio532838_PlaylistManager.class);

        // The manager is first given an empty builder-made playlist with this activity's key and
        // current modes, before startService, so the service picks it up.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio532838/playlist_973729_495624_532838";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio532838_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID",
				com.belletix.laguwajibnasionalindonesia.R.array.Audio532838_track_files);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID",
				com.belletix.laguwajibnasionalindonesia.R.array.Audio532838_track_titles);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.belletix.laguwajibnasionalindonesia.R.array.Audio532838_track_descriptions);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.belletix.laguwajibnasionalindonesia.R.array.Audio532838_track_types);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532838_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the JSON file once expansion finishes.
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh progress now; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	/**
	 * Tapping a row plays that track.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0)
			return;

		playTrackAt(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a row: the group id selects the action and the item id
	 * carries the row position, which onContextItemSelected decodes.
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
				menu.add(6, position, 0, com.belletix.laguwajibnasionalindonesia.R.string.audio_context_menu_track_info);
			}

			else
			{
				menu.setHeaderTitle(com.belletix.laguwajibnasionalindonesia.R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with phone service, matching the check in
			// setTrackAsTone.
			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, position, 0, com.belletix.laguwajibnasionalindonesia.R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(2, position, 0, com.belletix.laguwajibnasionalindonesia.R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(3, position, 0, com.belletix.laguwajibnasionalindonesia.R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, position, 0, com.belletix.laguwajibnasionalindonesia.R.string.audio_context_menu_share);

			// Remote files can be downloaded into the cache (11, 12), a download cancelled (13) or
			// deleted (19).
			if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null)
			{
				// The entry shown depends on the cache state: queued or downloading offers cancel,
				// cached offers delete, anything else offers download, with or without playing.
				CacheItem.CacheState cacheState = cacheService.getCacheItem(item.url).state;
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, position, 0, com.belletix.laguwajibnasionalindonesia.R.string.audio_context_menu_cancel_download);
				else if (cacheService.isCached(item.url))
					menu.add(19, position, 0, com.belletix.laguwajibnasionalindonesia.R.string.audio_context_menu_delete_download);
				else
				{
					menu.add(11, position, 0, com.belletix.laguwajibnasionalindonesia.R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, com.belletix.laguwajibnasionalindonesia.R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Handles the return from the write-settings screen: with access granted, a waiting set-as
	 * request moves on to the storage step; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_SYSTEM_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both parts must still be set, because a cancelled dialog or the permission
				// handler may already have cleared them.
				if (pendingPermissionType != -1 &&
					pendingTrackIndex != -1)
					requestStorageAndSetTone(pendingPermissionType, pendingTrackIndex);
			}

			else
			{
				// Access was not granted, so the waiting request is dropped.
				pendingPermissionType = -1;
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

	/**
	 * Dispatches taps on the player controls by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == com.belletix.laguwajibnasionalindonesia.R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the service this playlist and asks it to start at the list's
					// current index.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Without a playlist, track 0 is requested.
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					eventName();
                    getActivityTitleForAnalytics();
				}
			}

			else if (id == com.belletix.laguwajibnasionalindonesia.R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}
			}

			else if (id == com.belletix.laguwajibnasionalindonesia.R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}
			}

			else if (id == com.belletix.laguwajibnasionalindonesia.R.id.prev)
			{
				// When the service holds this playlist, the service moves to the previous track;
				// otherwise only the local selection moves and the rows are redrawn.
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}

				else if (playlist == null)
					Toast.makeText(this, com.belletix.laguwajibnasionalindonesia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				else
				{
					// The service is not told about this move; the next play tap starts from the
					// new index.
					playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();

					if (adapter != null)
					{
                        adapter.notifyDataSetChanged();
					}
				}
			}

			else if (id == com.belletix.laguwajibnasionalindonesia.R.id.next)
			{
				// Mirrors the previous-track logic, with the local move marked as a manual
				// advance.
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}

				else if (playlist == null)
					Toast.makeText(this, com.belletix.laguwajibnasionalindonesia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				else
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();

					if (adapter != null)
					{
                        adapter.notifyDataSetChanged();
					}
				}
			}

			else if (id == com.belletix.laguwajibnasionalindonesia.R.id.indicator_shuffle)
			{
				// The shuffle button toggles between the two modes, and the toast says which one
				// is now active.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.belletix.laguwajibnasionalindonesia.R.string.audio_shuffle_is_on));

				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.belletix.laguwajibnasionalindonesia.R.string.audio_shuffle_is_off));
			}

			else if (id == com.belletix.laguwajibnasionalindonesia.R.id.indicator_repeat)
			{
				// The mode is read from preferences, so the cycle continues from the stored value
				// even when no playlist is loaded.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:   // turn on repeat mode for current track
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.belletix.laguwajibnasionalindonesia.R.string.repeating_current_song));
						break;

					case ONE_TRACK:     // turn on repeat mode for all tracks
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.belletix.laguwajibnasionalindonesia.R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:    // turn off repeat mode
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.belletix.laguwajibnasionalindonesia.R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs the action chosen in a row's context menu: the group id picks the action and the item
	 * id is the playlist index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Sub-menu entries carry id -1 and are left to the base class.
		if (id == -1)
		{   // subitems
			return super.onContextItemSelected(item);
		}

		else
		{
			// Groups 1–4, 6, 11–13 and 19 are added by onCreateItemContextMenu in this class.
			switch (item.getGroupId())
			{
				case 1:   // ringtone
				{
					if (ringtoneAllowed)
					{
						// Without write-settings access, the request goes through the system
						// settings screen first, and onActivityResult resumes it from there.
						if (canWriteSettings())
							requestStorageAndSetTone(1, id);

						else
							requestWriteSettingsAndSetTone(1, id);
					}

					break;
				}

				case 2:   // notification
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
							requestStorageAndSetTone(2, id);

						else
							requestWriteSettingsAndSetTone(2, id);
					}

					break;
				}

				case 3:   // alarm
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
							requestStorageAndSetTone(3, id);

						else
							requestWriteSettingsAndSetTone(3, id);
					}

					break;
				}

				case 4:   // share
				{
					if (shareAllowed)
					{
						// The share text is the track's description, or "listening to" with the
						// app name when that description is empty.
						Intent intent = null;
						String text = "";

						if (playlist != null)
						{
							AudioItem track = playlist.getItem(id);

							if (track != null)
							{
								text = describeTrack(track);
								// For example, a track with only a URL "u" yields the listening_to
								// format applied to "u", so this fallback is skipped.
								if (text.length() == 0)
									text = getString(com.belletix.laguwajibnasionalindonesia.R.string.listening_to,
											AppInfo.getAppName(this, stationId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}

							else
								Toast.makeText(this, com.belletix.laguwajibnasionalindonesia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

						else
							Toast.makeText(this, com.belletix.laguwajibnasionalindonesia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}

					break;
				}

				case 6:   // track info
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);

						if (track != null)
						{
							track.type.isLive();
							// Showing dialog 3 calls onPrepareDialog(3), which starts the metadata
							// fetch for this item.
							pendingTrackInfoItem = track;
							showDialog(3);
						}
					}

					break;
				}

				case 11:  // queue for download and play
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);

						if (track != null && track.isCacheable() && !track.type.isLive())
						{
							// Builds a PLAY intent for AudioService and wraps it in a
							// PendingIntent, so the cache service can start playback when the
							// download finishes.
							int intentId = IdGenerator.next();
							Playlist p = playlist;
							String trackTitle = track.title;
							Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null,
								               this, AudioService.class);

							intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", id);
							intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

							if (p != null)
								intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", p.id);

							intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX",
									Audio532838_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty())
								intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", trackTitle);

							// A second PendingIntent lets the player reload the saved playlist
							// file through the playlist manager.
							Intent loadIntent =
									Audio532838_PlaylistManager.createLoadIntent(this, "Audio532838_playlist.json");

							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// one does not replace another with a matching intent.
							PendingIntent plmIntent = PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0);

							intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
								plmIntent);

                            // A null PendingIntent leads to the "unable to start audio service"
                            // toast.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, intentId, intent, 0);

							if (autoplayIntent != null)
							{
								// With the cache service bound, the download is requested
								// directly; otherwise the same request is sent as a started
								// DOWNLOAD intent.
								if (cacheService != null)
								{
									String fromUri = track.url;
									boolean isPlaylist = false;
									boolean autoplay = true;
									cacheService.download(fromUri, isPlaylist, autoplay, autoplayIntent);
								}

								else
								{
									Context context = getApplicationContext();
									intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
											null, context, AudioCacheService.class);
									intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", track.url);
									intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
									intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}

								// The event name and title are built when a download is queued.
								eventName();
	                            getActivityTitleForAnalytics();
							}

							else
								Toast.makeText(this, com.belletix.laguwajibnasionalindonesia.R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}

					break;
				}

				case 12:  // download
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);

						if (track != null && track.isCacheable() && !track.type.isLive())
						{
							// A plain download uses the same direct-or-intent choice, with
							// AUTOPLAY false and no autoplay intent.
							if (cacheService != null)
							{
								cacheService.downloadFile(track.url);
							}

							else
							{
								Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", track.url);
								intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				case 13:  // cancel download
				{
					if (playlist != null && cacheService != null)
					{
						// Cancelling needs the bound cache service; there is no intent fallback.
						AudioItem track = playlist.getItem(id);

						if (track != null)
							cacheService.cancelDownload(track.url);
					}

					break;
				}

				case 14:
				case 15:  // play
				{
					// Both group ids play the chosen row through playTrackAt.
					this.playTrackAt(id);
					eventName();
                    getActivityTitleForAnalytics();
					break;
				}

				case 16:  // pause
				{
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track.
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						this.startService(intent);
					}

					break;
				}

				case 17:  // stop
				{
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						this.startService(intent);
					}

					break;
				}

				case 18:  // replay from the start
				{
					if (audioService != null && playlist != null)
					{
						// Replay counts as handled when either the playing track was rewound or
						// the cache service could clear saved progress.
						boolean handled = false;

						// For the current track of this playlist, the player seeks to 0 and the
						// stored progress for its URL is reset to 0.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setProgress2(playlist.getUrl(id), 0);

							handled = true;
						}

						else if (cacheService != null)
						{
							// For any other row, only the stored progress is reset.
							cacheService.setProgress2(playlist.getUrl(id), 0);
							handled = true;
						}

						// Rows are redrawn so the reset progress shows.
						if (handled)
						{
                            RecyclerView.Adapter adapter = trackList.getAdapter();

							if (adapter != null)
							{
                                adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case 19:  // delete
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);

						if (track != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(track.url);
							}

							else
							{
								Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", track.url);
								startService(intent);
							}
						}
					}

					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			// Every group handled above returns true, even when its action was skipped for missing
			// state.
			return true;
		}
	}

	/**
	 * Builds the controls and list, restores saved dialog and permission state, then either builds
	 * the playlist or asks the manager to load or expand it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean savedShowingTrackInfo = false;

		setToolbarTitle(com.belletix.laguwajibnasionalindonesia.R.string.Audio532838_activity_title);
		ViewStub stub = (ViewStub)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.music_controls);

		if (stub != null)
		{
			// The stub is replaced by the music controls layout.
			stub.setLayoutResource(com.belletix.laguwajibnasionalindonesia.R.layout.music_controls);
			// An inflated id of -1 lets the inflated view keep the id from its own layout.
			stub.setInflatedId(-1);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.play);
		}

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.pause);
		}

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.prev);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.next);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.indicator_shuffle);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.indicator_repeat);

		if (button != null)
			button.setOnClickListener(this);

		// The list view is expected in the audio_main layout; setContentView supplies that layout.
		trackList = (RecyclerView)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.recycler);
		// Fixed size lets the list skip relayout when only row contents change.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// stationId is filled only once.
		if (stationId == -1)
			stationId = AppInfo.getLabelResId(this);

		if (savedInstanceState != null)
		{
			// Dialog state is restored first, because it controls the maxAge passed to
			// loadPlaylist below.
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was in progress counts as an open dialog, which also forces maxAge 0
			// below.
			if (pendingTrackInfoItem != null)
				savedShowingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Restoring the title text puts the last title back on screen before the service
			// connects.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}

		Intent intent = getIntent();

		// The auto-play track is read only on a fresh launch, so recreation does not restart
		// playback.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// autoStartPending is cleared on every create.
		autoStartPending = false;

		// When the manager is idle, this activity decides how to obtain the playlist; when it is
		// busy, the playlist arrives later by broadcast.
		if (!Audio532838_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					com.belletix.laguwajibnasionalindonesia.R.array.Audio532838_track_types,
					com.belletix.laguwajibnasionalindonesia.R.array.Audio532838_track_files);

			if (playlistExpandable)
			{
				// With the info dialog closed, a saved playlist younger than 86400000 ms (one day)
				// is requested; with it open or pending, maxAge is 0.
				long maxAge = (!showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L);
				refreshNeeded = true;
				loadPlaylist(maxAge);
			}

			else
			{
                // A playlist that cannot be expanded is built straight from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio532838/playlist_973729_495624_532838";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
							com.belletix.laguwajibnasionalindonesia.R.array.Audio532838_track_files,
							com.belletix.laguwajibnasionalindonesia.R.array.Audio532838_track_titles,
							com.belletix.laguwajibnasionalindonesia.R.array.Audio532838_track_descriptions,
							com.belletix.laguwajibnasionalindonesia.R.array.Audio532838_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = getClass().getName();
				playlist = trackBuilder.build();

				// refreshTrackList also starts the cache sync once the cache service is bound.
				refreshTrackList();
			}
		}

		else
		{    // Check if copy task already active
			// On a fresh launch while the manager is busy, expandability is recomputed; after
			// recreation the saved value is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					com.belletix.laguwajibnasionalindonesia.R.array.Audio532838_track_types,
					com.belletix.laguwajibnasionalindonesia.R.array.Audio532838_track_files);
                refreshNeeded = playlistExpandable;
			}

			// An expansion already running keeps its progress indicator shown.
			if (Audio532838_PlaylistManager.isExpanding(this))
                showRefreshAction();
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.contentAdLayout));
		// A null display leaves displayRotation at -1.
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// Default theme colours apply until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it loads;
	 * other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch (id)
		{
			case 2:
			{    // track info
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = factory.inflate(com.belletix.laguwajibnasionalindonesia.R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this).setTitle(com.belletix.laguwajibnasionalindonesia.R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Clearing the flag when the dialog closes means it is not restored after
						// recreation.
						showingTrackInfo = false;
					}
				}
				).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}
				);
				dialog = builder.create();
				break;
			}

			case 3:
			{    // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.belletix.laguwajibnasionalindonesia.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d)
					{
						// Cancelling the progress dialog stops the fetch and clears the pending
						// item, so no result dialog follows.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the options menu and keeps or removes the share and refresh items by the flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.belletix.laguwajibnasionalindonesia.R.menu.audio_list_options_menu, menu);

		// With shareInMenu set, share is forced onto the toolbar with its icon; otherwise it is
		// removed.
		if (shareInMenu)
		{
			MenuItem item = menu.findItem(com.belletix.laguwajibnasionalindonesia.R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(com.belletix.laguwajibnasionalindonesia.R.drawable.ic_share_black_24dp);
                }
			}
		}

		else
			menu.removeItem(com.belletix.laguwajibnasionalindonesia.R.id.share);

		// The refresh item is kept only when refreshNeeded is set, and is stored for
		// showRefreshAction and hideRefreshAction.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(com.belletix.laguwajibnasionalindonesia.R.id.refresh);

			// A refresh that started before the menu existed now expands its action view.
			if (progressPending)
			{
                showRefreshAction();
			}
		}

		else
		{
			refreshMenuItem = null;
			menu.removeItem(com.belletix.laguwajibnasionalindonesia.R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata fetch, drops the service reference and stops blinking before the
	 * activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// The pending item is dropped as well.
		pendingTrackInfoItem = null;
		audioService = null;
		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Items that set handled to false are also passed to the base class, and its answer becomes
	 * the result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		// Shuffle items set handled to false after applying, so the base class also sees them.
		boolean handled = true;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId())
		{
			case com.belletix.laguwajibnasionalindonesia.R.id.share:
			{
				String text = "";

				// While the service is ready, its now-playing text and current URL are shared; for
				// example, text "Song" and URL "u" give the listening_to format applied to "Song",
				// then " u".
				if (audioService != null && audioService.isReady())
				{    // we're playing something now
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 &&
							!title.equals(getString(com.belletix.laguwajibnasionalindonesia.R.string.no_track)))
						text = getString(com.belletix.laguwajibnasionalindonesia.R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasUrl())
					{
						if (text.length() > 0)
							text += " ";

						text += currentItem.url;
					}
				}

				else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = describeTrack(playlist.getCurrentItem());

				// With nothing to share, the app name from stationId is used.
				if (text.length() == 0)
					text = getString(com.belletix.laguwajibnasionalindonesia.R.string.listening_to,
							AppInfo.getAppName(this, stationId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

			case com.belletix.laguwajibnasionalindonesia.R.id.refresh:
			{
				// The list position is saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				eventName();
                getActivityTitleForAnalytics();
				break;
			}

			case com.belletix.laguwajibnasionalindonesia.R.id.goto_current_track:
			{
				// Scrolls only when the service holds this playlist and is not stopped; otherwise
				// a toast says there is no current track.
				if (isServicePlayingPlaylist() && !audioService.isStopped())
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, com.belletix.laguwajibnasionalindonesia.R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case com.belletix.laguwajibnasionalindonesia.R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}

				break;
			}

			case com.belletix.laguwajibnasionalindonesia.R.id.shuffle_mode_off:
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				// A null message means no toast, since the menu's checked item already shows the
				// mode.
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}

			case com.belletix.laguwajibnasionalindonesia.R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}

			case com.belletix.laguwajibnasionalindonesia.R.id.repeat_mode_off:
			{
				// Repeat choices need a loaded playlist; without one, the item goes to the base
				// class.
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}

				else
					handled = false;

				break;
			}

			case com.belletix.laguwajibnasionalindonesia.R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}

				else
					handled = false;

				break;
			}

			case com.belletix.laguwajibnasionalindonesia.R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}

				else
					handled = false;

				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		// result is true when the item was handled here or the base class handled it.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				result = true;
		}

		else
			result = true;

		return result;
	}

	/**
	 * Saves the list position and playback state whenever the screen is left.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// It is saved after super.onPause.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Before dialog 2 is shown, copies the track info fields into its view; before dialog 3,
	 * starts the metadata fetch suited to the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// The view is filled only when the dialog is meant to be visible and its view
				// exists.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.title_text);

					if (titleText != null)
					{
						// An empty title shows the "track has no title" text instead.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(com.belletix.laguwajibnasionalindonesia.R.string.track_has_no_title));

						titleText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.artist_text);

					// Each section — heading, divider and text — is shown only when its field has
					// text; album, artist and year follow the same pattern.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.album_heading);
					View albumLine = trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.year_heading);
					View yearLine = trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted because the ScrollView can only be scrolled
								// after layout has measured the new text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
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

						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}

				break;
			}

			// Picks the metadata source by the kind of item: live streams, bundled assets, or
			// files and URLs.
			case 3:
			{
				// The field may be restored from saved state, which lets a fetch resume after
				// recreation.
				final AudioItem item = pendingTrackInfoItem;

				if (item != null)
				{
					if (item.type.isLive())
					{
						// For a live stream whose URL matches lastBadHtml, the dialog is shown
						// with empty info instead of fetching again.
						boolean newDownload = isNewHtml(item.url);

						// TrackInfo2.empty() is the marker showTrackInfo checks to leave out the
						// stream details.
						if (!newDownload)
							showTrackInfo(item, TrackInfo2.empty());

						else
						{
							pendingTrackInfoItem = item;
							MetadataTask2 streamTask = new MetadataTask2(new Audio532838TrackInfoDialogCallback(this, item));
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.url });
						}
					}

					else    // not live stream
					{
						// Non-live items use the load callback, which receives the metadata
						// result.
						pendingTrackInfoItem = item;
						Audio532838TrackInfoLoadCallback callback = new Audio532838TrackInfoLoadCallback(this, item);

						// Assets are opened from the playlist folder when one is set; folder
						// "audio" and URL "a.mp3" give "audio/a.mp3".
						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							trackInfoTask = assetTask;

							try
							{
								String assetName = item.url;
								String folder = (playlist != null ? playlist.folder : null);

								if (folder != null && !"".equals(folder))
									assetName = folder + "/" + assetName;

								// openFd can throw IOException, for example for a missing asset,
								// which the catch handles.
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
							}

							catch (IOException e)
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// a posted runnable shows the dialog for the item.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new TrackInfoShowRunnable(this, item));
								}
							}
						}

						else
						{
							// Other non-live items are read by a task given the item's URL.
							FileMetadataTask fileTask = new FileMetadataTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] { item.url });
						}
					}
				}
				else if (handler != null)
				{
					// With no item to describe, an error runnable is posted.
					handler.post(new Audio532838TrackInfoErrorRunnable(this));
				}

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean superResult = false;
		MenuItem menuItem = menu.findItem(com.belletix.laguwajibnasionalindonesia.R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
					com.belletix.laguwajibnasionalindonesia.R.id.shuffle_mode_off : com.belletix.laguwajibnasionalindonesia.R.id.shuffle_mode_on);

				MenuItem item = subMenu.findItem(itemId);

				if (item != null)
					item.setChecked(true);
			}
		}

		menuItem = menu.findItem(com.belletix.laguwajibnasionalindonesia.R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// The OFF entry is checked unless the mode is ONE_TRACK or ALL_TRACKS.
				int itemId = com.belletix.laguwajibnasionalindonesia.R.id.repeat_mode_off;

				switch (mode)
				{
					case ONE_TRACK:
						itemId = com.belletix.laguwajibnasionalindonesia.R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = com.belletix.laguwajibnasionalindonesia.R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem item = subMenu.findItem(itemId);

				if (item != null)
					item.setChecked(true);
			}
		}

		superResult = super.onPrepareOptionsMenu(menu);
		return superResult;
	}

	/**
	 * Request codes 1–3 are the tone types used by requestStorageAndSetTone; a grant sets the tone
	 * for the stored track index.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
									String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// An empty grantResults array, as when the request was interrupted, counts as
				// denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The waiting request is cleared after every result, granted or not, including codes
		// passed to the base class.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When returning to a stopped screen with an expandable playlist, work continues from the
	 * manager's status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
            AdManager.refresh();
            PlaylistStatus status = Audio532838_PlaylistManager.getStatus(this);

			// EXPANDED runs expansion again; SAVED reloads the file only if it is older than the
			// given age; other statuses do nothing here.
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();

			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);     // reload if older than 1 day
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


	/**
	 * Marks that the activity is being recreated with a retained instance; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog, title, menu and permission state; the keys must match those read in onCreate,
	 * including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		// The pending item is saved only when non-null, and onCreate reads it back as null
		// otherwise.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.scrollview);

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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);

		// Save the pending set-as request.
		savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
		savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
	}

	/**
	 * Puts the seek bar at 0 and shows "0:00".
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Starting the blinker while paused makes the current time flash.
	 */
	private void startTitleBlink()
	{
		if (titleBlinker != null)
			titleBlinker.start();
	}

	/**
	 * Stops the blink and forces the time view visible, so it is not left hidden halfway through a
	 * blink; nothing happens until the view has been looked up.
	 */
	private void resetTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both icons follow the modes as read from preferences.
	 */
	private void updateModeIcons()
	{
		applyShuffleIcon(getShuffleMode());
		applyRepeatIcon(getRepeatMode());
	}

	/**
	 * Asks the playlist manager to save the current playlist to its JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.action.SAVE",
				null, this, Audio532838_PlaylistManager.class);

		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532838_playlist.json");
		// The playlist is handed over through the manager's static slot before startService, so
		// the service saves this object.
		Audio532838_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds both services and registers the three local receivers, then refreshes the controls;
	 * onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		Intent intent;

		// The player type is read from the podcast preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The player is bound with a START intent, and the binding is skipped when one is
		// connected or already requested.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			intent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound separately; a failed bind leaves cacheBound false, so the
		// next onStart tries again.
		if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// The null checks keep a receiver from being registered twice; onStop unregisters each one
		// and sets it back to null.
		if (audioServiceReceiver == null)
		{   // not yet registered
			IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Ringtone results arrive as RINGTONE_SET or ERROR broadcasts from SetRingtoneService.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Playlist manager results arrive as loaded, not loaded, saved, expanded or error
		// broadcasts.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// The controls are refreshed with whatever service state is known, which may be none
		// before the connection arrives.
		refreshPlaybackUi();
	}

	/**
	 * True when a service is connected and holds the same playlist as this activity, whether or
	 * not it is playing.
	 */
	private boolean isServicePlayingPlaylist()
	{
        boolean result = false;

		// isSameAs compares playlists; an identical object is not required.
		if (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()))
			result = true;

		return result;
	}

	/**
	 * Saves the playlist, stops the cache sync, unbinds both services, unregisters the receivers
	 * and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio532838_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The sync is cancelled before the cache service is unbound.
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

		// bindRequested also covers a bind whose connection has not arrived yet, so every
		// bindService call is matched by an unbind.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// These views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		// The refresh indicator is collapsed and progressPending is cleared.
		hideRefreshAction();
	}

	/**
	 * Called with toolbar colours: -1 for toolbarColor leaves the controls' background as it is,
	 * and the swatch is passed on to applyToolbarColors, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		// Called even without a toolbar colour, so a swatch alone still recolours the controls.
		applyToolbarColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.belletix.laguwajibnasionalindonesia.R.layout.audio_main);
	}

	/**
	 * Polls the service position once a second while it plays, updating the seek bar and time
	 * label; refreshPlaybackUi schedules the first run.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Without a service or seek bar the updater stops without rescheduling.
			if (audioService != null && seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				seekBar.setProgress(currentPosition);

				// A position of -1 shows "0:00".
				if (currentPosition != -1)
				{
					String time = TimeFormatter.format(currentPosition);
					setCurrentTime(time);
				}

				else
					setCurrentTime("0:00");

				// The updater reschedules itself only while the service is playing, so it stops by
				// itself on pause or stop.
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000L);
			}
		}
	};

	/** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
	private void startCacheSync()
	{
		// Both the cache service and the playlist must exist; whichever arrives second starts the
		// sync.
		if (cacheService == null || playlist == null)
			return;
		// A newer sync replaces an older one, so only the latest result redraws the list.
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.owner = this;
		cacheTask.execute();
	}

	/**
	 * Binds or updates the adapter with the current playlist, restores the saved scroll position,
	 * starts the cache sync, and may auto-start a track.
	 */
	private void refreshTrackList()
	{
		if (trackList == null)
			return;
		// The sync runs on every list refresh, so cache states follow a newly loaded playlist.
		startCacheSync();

		// The adapter is created once; later calls only swap its playlist.
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				com.belletix.laguwajibnasionalindonesia.R.layout.audio_list_row_audio532838));
		}

		else
		{
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// "listIndex" is the first fully visible row stored by savePlaybackState, and it defaults
		// to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Auto-play needs both a playlist and a service, so it waits for onServiceConnected
		// otherwise.
		if (playlist == null || audioService == null)
		{
			return;
		}

		// An explicit auto-play track is handled before autoStartPending, and the track is
		// consumed whether or not it was played.
		if (autoPlayTrack >= 0)
		{
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());

			// A track is started only when the service is stopped, or paused on another playlist;
			// for example, a paused service on this same playlist is left paused and the request
			// is dropped.
			if (audioService.isStopped() ||
				(audioService.isPaused() && !sameList))
				playTrackAt(autoPlayTrack);

			autoPlayTrack = -1;
		}

		else
		{
			// Without a pending auto-start there is nothing more to do, and the flag stays as it
			// is.
			if (!autoStartPending)
				return;

			boolean sameList = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() ||
				(audioService.isPaused() && !sameList))
				playTrackAt(0);
		}

		// The flag is cleared once the decision has been made.
		autoStartPending = false;
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the per-activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getAppPrefs()
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads the repeat mode from preferences with OFF as the default; the playlist and service
	 * values are used only when no preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
        Playlist.RepeatMode result = null;
		SharedPreferences prefs = getAppPrefs();

		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
			// setRepeatMode stores only enum names.
			String temp = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(temp);
		}

		// With preferences present, the result is already non-null, so this fallback applies only
		// when getAppPrefs returns null.
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;

			else if (audioService != null)
				result = audioService.getRepeatMode();

			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same valueOf rule for
	 * stored names.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
        Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAppPrefs();

		if (prefs != null)
		{
			String temp = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

			result = Playlist.ShuffleMode.valueOf(temp);
		}

		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;

			else if (audioService != null)
				result = audioService.getShuffleMode();

			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Stores the first fully visible row, and the playlist's playback state and current index, in
	 * the activity's own preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// When no row is fully visible, NO_POSITION is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						// The state is stored by enum name next to the current index, which is -1
						// when there is no current track.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Rebuilds the seek bar, times, title and buttons from the service: idle when the service does
	 * not hold this playlist, otherwise from its position and duration.
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up again on every call; without one, nothing else is updated.
		seekBar = (SeekBar)findViewById(com.belletix.laguwajibnasionalindonesia.R.id.seekbar);

		if (seekBar != null)
		{
			// When no service holds this playlist, the controls show no track, zero times and the
			// play button, and the rows are redrawn.
			if (audioService == null || !isServicePlayingPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(com.belletix.laguwajibnasionalindonesia.R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else    // player is using this playlist
			{
				// The seek bar is enabled whenever the service holds this playlist, even before it
				// is ready.
				seekBar.setEnabled(true);

				// Position and duration are read only from a ready service, and each -1 shows as
				// "0:00".
				if (audioService.isReady())
				{
					seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was not cached, no title is known,
                    // or the no_track placeholder is showing, so text set by broadcasts stays.
                    if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(com.belletix.laguwajibnasionalindonesia.R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					String time = null;
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						time = TimeFormatter.format(currentPosition);
					}

					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}

					setCurrentTime(time);
					int duration = audioService.getDuration();

					if (duration != -1)
						time = TimeFormatter.format(duration);

					else
						time = "0:00";

					setTotalTime(time);

					// The progress updater is started only while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}

				else
					seekBar.setProgress(0);

				// The listener is replaced on each refresh; only drags by the user seek, and only
				// while the service holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBarCallback, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isServicePlayingPlaylist())
									audioService.seekTo(progress);

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {}
				});

				// The buttons follow the service's own playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

    /**
     * Registered in onStart for RINGTONE_SET and ERROR broadcasts from SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action);
		}
	}

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one and
     * is pushed to the service, a missing saved playlist starts expansion, and expansion errors
     * hide the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{    // called when the playlist is loaded or saved, or an error occurs
			String action = intent.getAction();

			if ("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // Decided before the field is replaced: the service counts as playing this
                // playlist when it has none or holds the old one, so the new list can be handed
                // over below.
                boolean audioServicePlayingPlaylist = false;

				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();

					if (p == null || p.isSameAs(playlist))
						audioServicePlayingPlaylist = true;
				}

				// Modes are read from preferences first and then override whatever the loaded
				// playlist carried.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist p = Audio532838_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// setPlaylistInService carries the playing track's index over to the new list
					// where it can.
					setPlaylistInService(playlist);
					refreshTrackList();
					updateModeIcons();
                    // The loaded list is saved back at once through the manager.
                    savePlaylist();

					// The service receives the new list again directly when it had none or held
					// the old one.
					if (audioServicePlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

                    refreshPlaybackUi();

					if (audioService != null && isServicePlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
						startTitleBlink();
				}
			}

			else if ("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
			}

			else if ("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                // The expanded case mirrors the loaded one but does not save or refresh the
                // controls, since SAVE_AFTER_EXPANDING already asked the manager to save.
                boolean audioServicePlayingPlaylist = false;

				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();

					if (p == null || p.isSameAs(playlist))
						audioServicePlayingPlaylist = true;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist p = Audio532838_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					setPlaylistInService(playlist);
					refreshTrackList();
                    updateModeIcons();

					if (audioServicePlayingPlaylist)
					{    // playlist has changed
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh indicator is hidden even when the manager supplied no playlist.
				hideRefreshAction();
			}

			else if ("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.belletix.laguwajibnasionalindonesia.Audio532838.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Errors carry a PlaylistStatus name; a missing status is ignored.
				String status = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws IllegalArgumentException for text that is not a
					// PlaylistStatus name.
					PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
					switch (plStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
                            break;
						}

						// Only expansion errors change the screen, by hiding the refresh progress.
						case ERROR_EXPANDING:
						{
                            hideRefreshAction();
                            break;
						}

						default:
							break;
					}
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
     * Updates the controls from AudioService broadcasts about state, position, now-playing text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, so another list's
			// playback does not change this screen.
			if (!isServicePlayingPlaylist())
				return;

			if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
				intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState name, since valueOf throws for anything
				// else.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// While preparing, the new title and the pause button are shown, blinking
					// stops and progress resets.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						resetTitleBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;

					// On stop, progress resets and any real title is cleared to an empty string;
					// the no_track placeholder is kept.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						resetTitleBlink();

						// For example, a title "Song" becomes "", while the placeholder stays.
						if (statusText != null &&
							!statusText.equals(getString(com.belletix.laguwajibnasionalindonesia.R.string.no_track)))
							setTrackTitle("");

						break;

					// On playing, a full refresh restarts the progress updater and sets duration
					// and title.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;

					// On pause, the play button returns and the time starts blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so each row can show the new state.
				RecyclerView.Adapter adapter = trackList.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			// Position broadcasts move the seek bar and time label, and do nothing before the seek
			// bar is found.
			if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

				return;
			}

			// Empty now-playing text becomes the no_track placeholder; non-empty text is blanked
			// when the service is stopped and a real title is showing.
			if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");

				// For example, text "Next" while stopped with title "Song" shows ""; while
				// playing, "Next" is shown.
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(com.belletix.laguwajibnasionalindonesia.R.string.no_track)))
						text = "";
				}

				else
					text = getString(com.belletix.laguwajibnasionalindonesia.R.string.no_track);

				setTrackTitle(text);
				return;
			}

			// Only ERROR broadcasts reach this block, and their message, when present, replaces
			// the title.
			if (!"com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action) &&
				"com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");

				if (message != null)
					setTrackTitle(message);
			}
		}
	}

    /**
     * Expands the refresh item's action view as a progress indicator; if the menu is not built
     * yet, the request is recorded for onCreateOptionsMenu.
     */
    private void showRefreshAction()
	{
		boolean deferred = false;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		else
		{
			deferred = true;
		}

		// progressPending ends up true only when the item did not exist.
		progressPending = deferred;
	}

	/**
	 * Collapses the refresh action view if it exists and clears any deferred request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

    /**
     * Local broadcast manager, assigned in onCreate and used by onStart and onStop for the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

	// Brings the cache state of each track in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services the task reads; startCacheSync sets it before
		 * execute.
		 */
		Audio532838 owner;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Runs in the background and returns true when any cache state was changed, which
			// makes onPostExecute redraw the rows.
			Playlist playlist = owner.playlist;
			boolean result = false;

			if (playlist != null && owner.cacheService != null)
			{
                // allowCache decides whether files on disk count as cached; allowNetwork decides
                // whether queued items may start downloading.
                boolean allowCache = NetworkUtils.isCacheEnabled();
                boolean allowNetwork = NetworkUtils.isAutoDownloadEnabled();

				// With a player connected, playback states are matched as well; without one, only
				// the files on disk are checked.
				if (owner.audioService != null)
				{
                    boolean sameList = playlist.isSameAs(owner.audioService.getPlaylist());
                    // Using an empty item when the service holds another playlist makes sameTrack
                    // false for every row.
                    AudioItem streamingItem = (sameList ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();

					// The loop also checks isCancelled, so a replaced or stopped sync ends early.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
	                    AudioItem item = playlist.getItem(i);
	                    if (item == null)
							continue;

						String url = item.url;
						boolean sameTrack = item.isSameAs(streamingItem);

						// Only URLs the cache service reports as ready are examined for file
						// state.
						if (owner.cacheService.isReady(url))
						{
	                        CacheItem cacheItem = owner.cacheService.getCacheItem(url);

							// A pinned item whose file is missing, or whose caching is disabled,
							// is marked not downloaded.
							if (cacheItem.pinned)
							{
								if (!(allowCache && owner.cachedFileExists(cacheItem.fileName)))
								{
									owner.cacheService.setDownloaded(url, false);
									result = true;
								}
							}

							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED item is confirmed when its file exists and caching
								// is allowed; otherwise it is reset to NONE.
								if (allowCache && owner.cachedFileExists(cacheItem.fileName))
									owner.cacheService.setDownloaded(url, true);

								else
									owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);

								result = true;
							}

							// The next checks use the state read from cacheItem.
							CacheItem.CacheState state = cacheItem.state;

							// Queued cacheable, non-live items start downloading when automatic
							// downloads are allowed.
							if (allowNetwork && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLive())
									owner.cacheService.downloadFile(item.url);
							}

							else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) && (!sameList || !sameTrack))
							{
								// A row still marked playing or streaming is set to STOPPED once
								// it is no longer the service's current track.
								owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}

						// The service's current track is marked STREAMING or PLAYING while
						// playing, and PAUSED while paused; a stopped current track is left
						// unchanged.
						if (sameList && sameTrack)
						{
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
									owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);

								else
									owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							}

							else
							{
								// Neither playing nor paused, so the row is skipped and result
								// stays as it was.
								if (!owner.audioService.isPaused())
									continue;

								owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							}

							result = true;
						}
					}
				}

				else
				{
					// Without a player, only the pinned and downloaded file checks run.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
	                    AudioItem item = playlist.getItem(i);
	                    if (item == null)
							continue;

						String url = item.url;

						if (owner.cacheService.isReady(url))
						{
	                        CacheItem cacheItem = owner.cacheService.getCacheItem(url);

							// Pinned items with an existing file and caching allowed are left
							// alone; otherwise they are marked not downloaded.
							if (cacheItem.pinned)
							{
								if (allowCache && owner.cachedFileExists(cacheItem.fileName))
									continue;

								owner.cacheService.setDownloaded(url, false);
							}

							else
							{
								// Unpinned items matter here only when they are marked DOWNLOADED.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (allowCache && owner.cachedFileExists(cacheItem.fileName))
									owner.cacheService.setDownloaded(url, true);

								else
									owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
							}

							result = true;
						}
					}
				}
			}

			// The flag is boxed because this raw AsyncTask passes Object results.
			return new Boolean(result);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread with the flag from doInBackground.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updateTrackList = (Boolean)result;
			// Rows are redrawn only for a sync that finished uncancelled, changed something, and
			// still has a list view.
			if (!isCancelled() && updateTrackList && owner.trackList != null)
			{
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Preference file and keys for the stored shuffle and repeat modes.
	 */
	private static final String PREF_FILENAME = "com.belletix.laguwajibnasionalindonesia.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Request code for the write-settings screen, kept apart from the tone request codes 1–3 used
	 * for the permission requests.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS = 50;
}
