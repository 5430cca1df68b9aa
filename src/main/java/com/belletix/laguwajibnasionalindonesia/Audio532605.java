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

public class Audio532605 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	//
	// Activity members
	//

	int appTheme = -1;
	/**
	 * Each receiver is null while unregistered; onStart creates and registers one only when its
	 * field is null, and onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onCreate and used by onStart and onStop to register and unregister the local
	 * receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * A set-as-sound request waiting on a permission: pendingType is the context menu group (1
	 * ringtone, 2 notification, 3 alarm) and pendingTrack the playlist position; -1 in both means
	 * nothing is pending. Both are saved in onSaveInstanceState so the request survives recreation
	 * during a permission round trip.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by setRepeatMode and setShuffleMode, so each new mode message replaces the text of
	 * the previous toast instead of queuing another.
	 */
	private Toast toast = null;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * At most one cache pass is tracked; startCacheSync cancels the old one before starting a new
	 * one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Defaults until applyToolbarTheme runs: activeColor tints the playback controls and text,
	 * inactiveColor tints shuffle and repeat indicators that are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog from the trackInfo
	 * strings.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Filled by setTrackInfo, read by onPrepareDialog for dialog 2, and saved and restored across
	 * recreation so the dialog can be redrawn.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose metadata is being fetched; it is set before showDialog(3), read by
	 * onPrepareDialog(3) to pick the fetch task, and cleared by showTrackInfo, by a cancel of the
	 * progress dialog and by onDestroy.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	MetadataTask trackInfoTask;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean bound = false;
	private boolean binding = false; // true when we've started binding, but not yet bound

	/**
	 * Each flag gates both adding an entry to the item context menu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Toggled by the blink runnable to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Used to post dialog changes from metadata task callbacks so that they run on the main
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Written from the metadata callback and read by isNewHtml; holds "" after a successful stream
	 * fetch or the callback's html value after a failed one.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be shown; cleared when the dialog is dismissed
	 * or cancelled, saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * True when Playlist.isExpandable reports that the resource tracks need expanding; then the
	 * playlist goes through the manager's load and expand services and is saved in onStop.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the first track starts once both the service and the playlist are ready; each
	 * autoplay branch clears it after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set when the activity retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist this screen shows; onServiceConnected may swap it for the service's own
	 * instance when both are the same playlist.
	 */
	private Playlist currentPlaylist;
	/**
	 * The refresh menu item whose action view is expanded as a progress indicator while the
	 * playlist expands; null when the menu has no refresh item.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh started before the menu existed, so onCreateOptionsMenu can expand the
	 * refresh item later.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * The last text passed to setTrackTitle, including the no_track string; used to decide whether
	 * a stopped player should blank the title.
	 */
	private String statusText;

	private CacheConnectionState cacheConnection;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private AudioService audioService;

	/**
	 * The display rotation read in onCreate; -1 if no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is played
	 * once the service and the playlist are ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	//
	// Activity receivers
	//

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts; both branches
	 * take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist becomes
	 * currentPlaylist, a missing saved playlist triggers an expand, and an expand error stops the
	 * refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean reset;
			// reset below is computed against the previous currentPlaylist, before it is replaced
			// by the loaded one.
			if ("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hand the playlist to the service only if it has none or already plays this one
				reset = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(currentPlaylist)));
				// The modes are read from preferences before the new playlist is taken, so the
				// saved user choices override whatever modes the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result over through a static holder rather than through
				// the intent; a null there leaves the current state untouched.
				Playlist playlist = Audio532605_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlaylist(Audio532605.this, currentPlaylist);
					refreshPlaylistView();
					refreshModeIcons();
					// Writes the playlist back so the stored copy carries the modes just applied.
					savePlaylist();
					if (reset) {
						audioService.setPlaylist(currentPlaylist);
						// Every hand-off of a playlist to the service in this class also resets
						// startIndex to 0.
						audioService.startIndex = 0;
					}
					refreshPlayback();
					// If the service is already paused on this playlist, the current time starts
					// blinking just as a Paused state broadcast would make it.
					if (audioService != null && isPlaylistActive()) {
						AudioService.PlaybackState playerState = audioService.getState();
						if (playerState == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so the tracks are expanded afresh; expandPlaylist
				// also starts the refresh indicator, which the EXPANDED or ERROR branch stops.
				expandPlaylist();
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// hand the playlist to the service only if it has none or already plays this one
				reset = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(currentPlaylist)));
				// Same hand-off as the loaded case, without saving here (the expand request
				// already asks the manager to save) and without refreshing playback.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio532605_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlaylist(Audio532605.this, currentPlaylist);
					refreshPlaylistView();
					refreshModeIcons();
					if (reset) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when the manager holds no playlist, so the refresh indicator never
				// stays expanded after an expand result.
				stopRefresh();
			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra carries the name of a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other name.
				String statusString = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only an expand error needs handling, because only an expand starts the
					// refresh indicator; save and load errors are ignored.
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefresh();
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors service broadcasts onto the controls: playback state, seek position, now-playing
	 * text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// playback of another playlist cannot change these controls.
			if (!isPlaylistActive()) return;
			String statusText;

			if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
				intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
				// stateName must be the name of a PlaybackState constant.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
				switch (playerState) {
					// A new track is being prepared: show its title, show the pause button, stop
					// blinking and reset the seek bar and time to zero.
					case Preparing:
						if (Audio532605.this.audioService != null) {
							statusText = Audio532605.this.audioService.getNowPlayingText();
							setTrackTitle(statusText);
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// refreshPlayback re-reads duration and position and schedules the
					// once-a-second progress updates.
					case Playing:
						refreshPlayback();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					// A stopped player keeps the no_track text but blanks any real track title;
					// for example a statusText of "Song A" becomes "".
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if (Audio532605.this.statusText != null && !Audio532605.this.statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}
				// Rows are redrawn on every state change so the list's marking of the current
				// track follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same value drives the bar's progress and, formatted by TimeFormatter,
					// the current-time label.
					int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track; a non-empty text is replaced by "" when
				// the service is stopped and a real title is on screen, matching the Stopped
				// branch above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (Audio532605.this.statusText != null && !Audio532605.this.statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
				// This local shadows the field; setTrackTitle then updates the field as well.
				statusText = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
				if (statusText != null) {
					setTrackTitle(statusText);
				}
			}
		}
	}

	//
	// Activity helper methods
	//

	static boolean isCachedFile(Audio532605 audioActivity, String path) {
		// True only when the cache service is bound, the path is non-empty and a file exists at
		// the path the cache service maps it to; false whenever the cache service is not bound.
		boolean result = false;
		if (audioActivity.cacheService != null && path != null && path.length() > 0) {
			if (new File(audioActivity.cacheService.getFilePath(path)).exists()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Background pass that brings each cache item's recorded state in line with the files on disk
	 * and with the current playback, and returns whether it changed anything so onPostExecute can
	 * redraw the list. It reads the activity's playlist and services from the worker thread, and
	 * stops early between items once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		/** Reference to the enclosing activity instance. */
		Audio532605 activity;

		@SuppressWarnings("unchecked")
		@Override
		protected final Object doInBackground(Object[] notUsed) {
			boolean modified = false;
			// Without a cache service or playlist the pass changes nothing and reports false.
			Playlist pl = activity.currentPlaylist;
			if (pl != null && activity.cacheService != null) {
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean enabled = NetworkUtils.isAutoDownloadEnabled();
				// With a bound audio service the pass also starts queued downloads and records
				// playing, streaming and paused states; without one it only checks downloaded
				// files.
				if (activity.audioService != null) {
					boolean isActivePlaylist = pl.isSameAs(activity.audioService.getPlaylist());
					// For a playlist the service is not playing, currentItem is AudioItem.empty(),
					// and isActiveItem is only acted on together with isActivePlaylist.
					AudioItem currentItem = (isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int total = pl.size();
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem audioItem = pl.getItem(i);
						if (audioItem != null) {
							String audioFile = audioItem.url;
							boolean isActiveItem = audioItem.isSameAs(currentItem);
							// Items the cache service is not ready for skip the disk check, but
							// the active item still gets its playback state below.
							if (activity.cacheService.isReady(audioFile)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioFile);
								// If caching is disabled, cacheEnabled is false and every
								// downloaded flag gets cleared, whether or not the file still
								// exists.
								if (cacheItem.pinned) {
									// A pinned item whose file is found is left unchanged and does
									// not count as a change; only a missing file clears its
									// downloaded flag.
									boolean fileExists = false;
									if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
										fileExists = true;
									}
									if (!fileExists) {
										activity.cacheService.setDownloaded(audioFile, false);
										modified = true;
									}
								} else {
									// An unpinned item recorded as downloaded is either marked
									// downloaded again (file found) or reset to NONE (file gone),
									// and both outcomes count as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

										boolean fileExists = false;
										if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
											fileExists = true;
										}
										if (fileExists) {
											activity.cacheService.setDownloaded(audioFile, true);
										} else {
											activity.cacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
								// The state used from here on is read from the same cacheItem
								// after the checks above.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only while auto download is
								// enabled, and only when cacheable and not a live stream.
								if (enabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										activity.cacheService.downloadFile(audioItem.url);
									}
								} else {
									// A PLAYING or STREAMING mark on any item other than the one
									// the service is playing is stale and is reset to STOPPED.
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!isActivePlaylist || !isActiveItem) {
											activity.cacheService.setStatus(audioFile, CacheItem.CacheState.STOPPED);
											modified = true;
										}
									}
								}
							}
							// The item the service is on gets STREAMING or PLAYING while playing,
							// PAUSED while paused; in any other player state the item is skipped
							// with no change.
							if (isActivePlaylist && isActiveItem) {
								AudioCacheService cacheService;
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService = activity.cacheService;
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = activity.cacheService;
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									cacheService = activity.cacheService;
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								cacheService.setStatus(audioFile, cacheState);
								modified = true;
							}
						}
					}
				} else {
					// Without the audio service only the on-disk check runs; items left unchanged
					// reach continue so they are not counted as modified.
					int total = pl.size();
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem audioItem = pl.getItem(i);
						if (audioItem != null) {
							String audioFile = audioItem.url;
							if (activity.cacheService.isReady(audioFile)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioFile);
								if (cacheItem.pinned) {
									boolean fileExists = false;
									if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
										fileExists = true;
									}
									if (!fileExists) {
										activity.cacheService.setDownloaded(audioFile, false);
									} else {
										continue;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
											fileExists = true;
										}
										if (fileExists) {
											activity.cacheService.setDownloaded(audioFile, true);
										} else {
											activity.cacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			// The flag is boxed because the task works with raw Object results.
			return new Boolean(modified);
		}

		/**
		 * Runs on the main thread; the list is redrawn only when the pass changed some cache state
		 * and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean modified = (Boolean) result;
			if (!isCancelled()) {
				if (modified && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}

	}

	//
	// Implemented activity interfaces
	//

	private String getTrackDescription(AudioItem audioItem) {
		// Builds the share text. For example, title "A", album "B", no artist, year "C" gives "A
		// (B, C)". A space and the URI are appended when the URL is shareable. With no title the
		// text is just the URI. A non-empty result is wrapped in the listening_to string.
		String description = "";
		// A null item yields "", which the callers replace with the listening_to text built from
		// the app name.
		if (audioItem != null) {
			String title = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;
			boolean hasTitle = false, hasAlbum = false, hasArtist = false, hasYear = false;
			if (title != null && title.length() > 0) hasTitle = true;
			if (album != null && album.length() > 0) hasAlbum = true;
			if (artist != null && artist.length() > 0) hasArtist = true;
			if (year != null && year.length() > 0) hasYear = true;
			if (hasTitle) {
				description = title;
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					boolean comma = false;
					if (hasAlbum) {
						description += album;
						comma = true;
					}
					if (hasArtist) {
						if (comma) description += ", ";
						description += artist;
						comma = true;
					}
					if (hasYear) {
						if (comma) description += ", ";
						description += year;
					}
					description += ")";
				}
				// Only hasUrl() decides whether the URI follows the title part, so a titled item
				// without a shareable URL gives just the title and its details.
				if (audioItem.hasUrl()) {
					if (description.length() > 0) description += " ";
					description += audioItem.url;
				}
			} else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					description = audioItem.url;
				}
			}
		}
		if (description.length() > 0) description = getString(R.string.listening_to, description);
		return description;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();

	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only for a row that has an item; the header falls back to
				// a generic title otherwise.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check setTrackSound makes
			// before setting a ringtone.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Remote files can be downloaded into the cache (groups 11 and 12), and a download
			// can be cancelled (13) or deleted (19).
			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() && cacheService != null) {
				// Exactly one cache action set is offered: cancel while queued or downloading,
				// delete once cached, otherwise download-and-play and download.
				CacheItem.CacheState cacheState = cacheService.getCacheItem(audioItem.url).state;
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheService.isCached(audioItem.url)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" key is passed to the shared ParentChecker.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio532605_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	//
	// Activity overrides
	//

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the system write-settings screen opened by requestWriteSettings; if the
		// permission is now granted, the pending set-as request resumes, otherwise it is dropped.
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingTrack != -1) {
						setAsSoundWithPermission(pendingType, pendingTrack);
					}
				} else {
					pendingType = -1;
					pendingTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					Intent bufferingRadioService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the PLAY request asks for index 0; otherwise the playlist's
					// current index, for example 4 after the user moved to the fifth row.
					int trackIndexToPlay = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					bufferingRadioService.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", trackIndexToPlay);
					bufferingRadioService.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
					startService(bufferingRadioService);
					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();

				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent bufferingRadioService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(bufferingRadioService);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent bufferingRadioService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(bufferingRadioService);
				}
			} else if (viewId == R.id.prev) {
				if (isPlaylistActive()) {
					Intent bufferingRadioService = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(bufferingRadioService);
				} else {
					// When the service plays another playlist or none, the move is local to this
					// list and only the highlighted row changes.
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					Intent bufferingRadioService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(bufferingRadioService);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			AudioItem audioItem;
			boolean handled;
			Intent intent;
			String eventName;
			String activityTitle;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneMenuEnabled) {
						// On Android M and later setting a system sound needs the write-settings
						// permission; without it requestWriteSettings stores the request and opens
						// the settings screen, and onActivityResult resumes it.
						if (canWriteSettings()) {
							setAsSoundWithPermission(1, id);
						} else {
							requestWriteSettings(1, id);
						}
						return true;
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(2, id);
						} else {
							requestWriteSettings(2, id);
						}
						return true;
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(3, id);
						} else {
							requestWriteSettings(3, id);
						}
						return true;
					}
					break;

				case 6:
					if (currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(id);
						if (audioItem != null) {
							audioItem.type.isLive();
							// The item must be stored before showDialog(3), because
							// onPrepareDialog for that dialog reads it to choose how to fetch
							// metadata.
							gettingTrackInfo = audioItem;
							showDialog(3);
						}
					}
					break;

				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (currentPlaylist != null) {
							audioItem = currentPlaylist.getItem(id);
							if (audioItem != null) {
								String description = getTrackDescription(audioItem);
								// An item with nothing to describe still shares the listening_to
								// text, filled with the app name.
								if (description.length() == 0)
									description = getString(R.string.listening_to, AppInfo.getAppName(this, appTheme));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);

							return true;
						}
					}
					break;

				case 11:
					if (currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(id);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							// Builds a PLAY intent for the tapped track, carrying the playlist id,
							// the manager's action prefix, the title and a PendingIntent that
							// reloads the saved playlist file. Wrapped in its own PendingIntent,
							// it is handed to the cache service as the autoplay intent, either
							// through download() when bound or inside a DOWNLOAD intent otherwise.
							int requestCode = IdGenerator.next();
							Playlist playlist = currentPlaylist;
							String title = audioItem.title;
							Intent audioServiceIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);
							audioServiceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", id);
							audioServiceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								audioServiceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", playlist.id);
							}
							audioServiceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532605_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								audioServiceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
							}
							Intent playlistLoadIntent = Audio532605_PlaylistManager.createLoadIntent(this, "Audio532605_playlist.json");
							audioServiceIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
							// A null PendingIntent means nothing can be started after the
							// download, so the user gets an error toast and the event is still
							// consumed.
							if (autoPlayIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.url, false, true, autoPlayIntent);
								} else {
									intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
									intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}
								eventName = getEventName();
								activityTitle = getActivityTitleForAnalytics();

								return true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;

				case 12:
					if (currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(id);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							// The bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY false starts the service.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.url);
							} else {
								intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
								startService(intent);
							}

							return true;
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; without it the event is consumed
					// with no action.
					if (currentPlaylist != null && cacheService != null) {
						audioItem = currentPlaylist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
					break;

				case 19:
					if (currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(id);
						if (audioItem != null) {
							// Deleting works either way: a direct call when bound, or a DELETE
							// intent that starts the cache service.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
							} else {
								intent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", audioItem.url);
								startService(intent);
							}

							return true;
						}
					}
					break;

				case 14:
				case 15:
					playTrack(id);
					eventName = getEventName();
					activityTitle = getActivityTitleForAnalytics();

					return true;

				case 16:
					// Pause applies only when this playlist is the service's and the row is its
					// current track; otherwise nothing is sent.
					if (audioService != null && currentPlaylist != null) {
						boolean isActivePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
						boolean isSelectedTrack = (isActivePlaylist && currentPlaylist.isCurrentIndex(id));
						if (isActivePlaylist && isSelectedTrack) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);

							return true;
						}
					}
					break;

				case 17:
					if (audioService != null && currentPlaylist != null) {
						boolean isActivePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
						boolean isSelectedTrack = (isActivePlaylist && currentPlaylist.isCurrentIndex(id));
						if (isActivePlaylist && isSelectedTrack) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);

							return true;
						}
					}
					break;

				case 18:
					if (audioService != null && currentPlaylist != null) {
						boolean isActivePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
						boolean isSelectedTrack = (isActivePlaylist && currentPlaylist.isCurrentIndex(id));
						// For the current track the service seeks to 0 and its cached progress is
						// reset; for any other track only the cached progress is reset, and only
						// when the cache service is bound. The list is redrawn when something was
						// reset.
						if (isActivePlaylist && isSelectedTrack) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							handled = true;
							if (cacheService != null) {
								cacheService.setProgress2(currentPlaylist.getUrl(id), 0);
							}
						} else {
							handled = false;
							if (cacheService != null) {
								cacheService.setProgress2(currentPlaylist.getUrl(id), 0);
								handled = true;
							}
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio532605_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
			musicControls.setInflatedId(-1);
			View controlsView = musicControls.inflate();
			if (controlsView == null) musicControls.setVisibility(View.GONE);
		}

		// Buttons may already be cached; any missing from the layout stay null and every later use
		// checks for that.
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean getTrackInfo = false;
		// The label resource id is later passed to AppInfo.getAppName for the share fallback text.
		if (appTheme == -1) appTheme = AppInfo.getLabelResId(this);

		if (savedInstanceState != null) {
			// Track info counts as in progress when the dialog was showing or a fetch was running;
			// the saved playlist is then accepted at any age.
			showingTrackInfo = getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) getTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The last title comes back on screen before the service connects.
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingType = savedInstanceState.getInt("PendingType", -1);
			pendingTrack = savedInstanceState.getInt("PendingTrack", -1);
		}

		Intent intent = getIntent();
		// Only a fresh launch reads the autoplay extra, so recreating the activity does not start
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// If the manager is already loading or expanding, no second request is made; the result
		// reaches PlaylistManagerReceiver, and an ongoing expand shows the refresh indicator
		// meanwhile.
		if (!Audio532605_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio532605_track_types, R.array.Audio532605_track_files);
			// Expandable playlists go through the manager: a LOAD answered by PLAYLIST_LOADED, or
			// by PLAYLIST_NOT_LOADED, which then triggers an expand.
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// accept a saved playlist up to a day old, unless track info is being restored
				long maxAgeMillis = (!showingTrackInfo && !getTrackInfo ? 86400000L : 0);
				loadPlaylist(maxAgeMillis);
			} else {
				// Plain playlists are built at once from the track resource arrays, with no
				// manager round trip and no saving.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio532605/playlist_973729_495624_532605";
				expander = expander.withResources(this, R.array.Audio532605_track_files,
						R.array.Audio532605_track_titles,
						R.array.Audio532605_track_descriptions,
						R.array.Audio532605_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				currentPlaylist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation these two flags were already restored from the bundle, so they are
			// computed only on a fresh start.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio532605_track_types, R.array.Audio532605_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio532605_PlaylistManager.isExpanding(this)) startRefresh();
		}

		int adViewId = R.id.contentAdLayout;
		LinearLayout adViewLayout = (LinearLayout)findViewById(adViewId);
		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, adViewLayout);
		WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the primary color of the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle(R.string.track_info_dialog_title);
				alertBuilder.setView(trackInfoView);
				alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on OK or cancel stops onPrepareDialog from refilling
						// the view and is what gets saved across recreation.
						showingTrackInfo = false;
					}
				});
				alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = alertBuilder.create();
				break;
			case 3:
				dialog = new ProgressDialog(Audio532605.this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the fetch and removes the dialog, so the next
						// showDialog(3) creates a fresh one and onPrepareDialog starts a new
						// fetch.
						if (Audio532605.this.trackInfoTask != null) {
							Audio532605.this.trackInfoTask.cancel(true);
							Audio532605.this.trackInfoTask = null;
							Audio532605.this.gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) startRefresh();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending metadata fetch, drops the service reference and stops the blink timer
		// before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				// Jumping needs the service to be playing or paused on this playlist; otherwise a
				// toast says there is no current track.
				if (isPlaylistActive() && !audioService.isStopped()) layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
				else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent bufferingRadioService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(bufferingRadioService);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// The scroll position and current track are stored first, then the playlist is
				// rebuilt through the manager.
				savePlaybackState();
				expandPlaylist();
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				String shareText = "";
				// With a ready service the text is the now-playing title (unless it is no_track)
				// plus the current item's URL; otherwise it is the description of the list's
				// current item, and with neither the listening_to text is filled with the app
				// name.
				if (audioService != null && audioService.isReady()) {
					{
						String trackTitle;
						trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += audioItem.url;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					AudioItem audioItem = currentPlaylist.getCurrentItem();
					shareText += getTrackDescription(audioItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appTheme));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
								textView.setText(getString(R.string.track_has_no_title));
							} else {
								textView.setText(trackInfoTitle);
							}
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						// Each optional section hides its heading, divider and text together when
						// its value is empty, and shows all three otherwise.
						if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
							if (artistHeading != null) artistHeading.setVisibility(View.GONE);
							if (artistLine != null) artistLine.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						} else {
							if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
							if (albumHeading != null) albumHeading.setVisibility(View.GONE);
							if (albumLine != null) albumLine.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						} else {
							if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear == null || trackInfoYear.length() <= 0) {
							if (yearHeading != null) yearHeading.setVisibility(View.GONE);
							if (yearLine != null) yearLine.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						} else {
							if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						boolean hasShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
						if (!hasShoutcast) {
							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						} else {
							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
							if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						} else {
							if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the dialog lays out;
									// it is restored only when a description is shown.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
					}
				}
				break;
			case 3:
				if (gettingTrackInfo != null) {
					final AudioItem selectedItem = gettingTrackInfo;
					// Live streams use MetadataTask2; other items use an asset or file metadata
					// task; every path ends in showTrackInfo or an equivalent posted runnable.
					if (selectedItem.type.isLive()) {
						// A stream whose URI equals lastBadHtml skips the fetch and is shown with
						// empty metadata.
						if (isNewHtml(selectedItem.url)) {
							MetadataTask.Listener callback = new MetadataTask.Listener() {
								@Override
								public void onResult(final String html, final TrackInfo2 metadata, Exception exception) {
									// lastBadHtml becomes "" after real metadata, otherwise the
									// callback's html value, which isNewHtml later compares with
									// stream URIs.
									lastBadHtml = (metadata != null && metadata != TrackInfo2.empty() ? "" : html);
									showTrackInfo(selectedItem, metadata);
								}
							};

							MetadataTask2 metadataTask2 = new MetadataTask2(callback);
							trackInfoTask = metadataTask2;
							metadataTask2.execute(new String[]{selectedItem.url});
						} else {
							showTrackInfo(selectedItem, TrackInfo2.empty());
						}
					} else {
						MetadataTask.Listener callback = new MetadataTask.Listener() {
							@Override
							public void onResult(final String html, final TrackInfo2 metadata, Exception exception) {
								showTrackInfo(selectedItem, metadata);
							}
						};

						if (selectedItem.isAsset()) {
							AssetMetadataTask assetInfoTask = new AssetMetadataTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								// Asset paths are prefixed with the playlist folder when it is
								// non-empty; for example folder "songs" and url "a.mp3" open
								// "songs/a.mp3".
								String source = selectedItem.url;
								String folder = currentPlaylist != null ? currentPlaylist.folder : null;
								if (folder != null && !"".equals(folder)) source = folder + "/" + source;
								AssetFileDescriptor fileDescriptor = getAssets().openFd(source);
								assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											setTrackInfo(selectedItem, TrackInfo2.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							// Non-asset, non-live items are read by FileMetadataTask from their
							// URL.
							FileMetadataTask remoteMetadataTask = new FileMetadataTask(callback);
							trackInfoTask = remoteMetadataTask;
							remoteMetadataTask.execute(new String[]{selectedItem.url});
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed in a posted runnable
					// rather than inside this callback.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = R.id.shuffle_mode_off;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeId = R.id.shuffle_mode_off;
				} else {
					shuffleModeId = R.id.shuffle_mode_on;
				}
				menuItem = subMenu.findItem(shuffleModeId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
				}
				menuItem = subMenu.findItem(repeatModeId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes are the context menu groups passed to requestPermissions; group 3 maps to
		// sound type 4, matching setAsSoundWithPermission. The pending request is cleared after
		// any result, granted or not.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingTrack, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingTrack, 2);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingTrack, 4);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio532605_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);

		// Save the pending set-as request.
		savedInstanceState.putInt("PendingType", pendingType);
		savedInstanceState.putInt("PendingTrack", pendingTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// binding marks a bind still waiting for onServiceConnected, so onStart and playTrack do
		// not bind twice.
		if (!bound && !binding) {
			binding = true;
			Intent bufferingRadioService = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class);
			bufferingRadioService.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
			this.bindService(bufferingRadioService, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		// cacheBound holds whether the bind was accepted, so onStop unbinds only a connection that
		// was made.
		if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		refreshPlayback();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Audio532605_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (bound || binding) {
			// The connection is unbound even while only binding, since bindService already
			// registered it.
			this.unbindService(audioConnection);
			bound = false;
			binding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	//
	// Activity methods
	//

	private void applyToolbarTheme(int themeAccentColor) {
		if (themeAccentColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				themeAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				activeColor = themeAccentColor;
			}
		} else {
			activeColor = themeAccentColor;
		}

		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		button = (ImageView)findViewById(R.id.prev);
		if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.next);
		if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);

		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding the shuffle and repeat modes, separate from the
		// activity's own preferences used by savePlaybackState.
		String mainPreferences = "com.belletix.laguwajibnasionalindonesia.AudioActivity";
		return getSharedPreferences(mainPreferences, MODE_PRIVATE);
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws for a stored name that is not
	 * a constant and never returns null, so the fallbacks below run only if getPrefs() returns
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getShuffleMode, using REPEAT_MODE with OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private boolean isPlaylistActive() {
		// True only when the bound service's playlist is the same playlist as currentPlaylist.
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()));
	}

	private void savePlaybackState() {
		// Stores the first fully visible row (0 when none is fully visible) and, with a playlist,
		// its playback state name and current index; refreshPlaylistView scrolls back to
		// listIndex.
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (currentPlaylist != null) {
						String playerState = currentPlaylist.playbackState.name();
						int currentTrack = currentPlaylist.getCurrentIndex();
						editor.putString("playerState", playerState);
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before Android M the permission is granted at install, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	private void startRefresh() {
		// Without a refresh item yet, progressPending makes onCreateOptionsMenu expand the
		// indicator once the menu exists.
		progressPending = (refreshItem == null);
		if (refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
	}

	private void stopRefresh() {
		if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved file
		// is younger than maxAgeMillis.
		Intent playlistIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.action.LOAD", null, this, Audio532605_PlaylistManager.class);
		playlistIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532605_playlist.json");
		playlistIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Redraws the control bar from the service: for this playlist it enables seeking, sets range,
	 * position and times, fills the title if none is shown and starts per-second updates while
	 * playing; otherwise it shows an idle, disabled bar with no_track.
	 */
	private void refreshPlayback() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				String statusText;

				seekBar.setEnabled(true);
				if (audioService.isReady()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view has not been looked up yet, no text
					// was shown, or the shown text is no_track.
					if (trackTitleView == null || (statusText = this.statusText) == null || statusText.equals(getString(R.string.no_track))) {
						statusText = audioService.getNowPlayingText();
						setTrackTitle(statusText);
					}
					int currentPosition = audioService.getPosition();
					String currentTime;
					// A position of -1 means unknown and shows as 0:00 at the start of the bar.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					String totalTime = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						// progressRunnable reposts itself every second until the service stops
						// playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek the service; progress set by code has
						// fromUser false and is ignored here.
						if (fromUser && Audio532605.this.audioService != null) {
							if (isPlaylistActive()) {
								Audio532605.this.audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist() {
		// The intent carries only the file name; the playlist itself goes through the manager's
		// static holder, set just before the service starts.
		Intent playlistIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.action.SAVE", null, this, Audio532605_PlaylistManager.class);
		playlistIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532605_playlist.json");
		Audio532605_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(playlistIntent);
	}

	/**
	 * Makes position the current index, hands the playlist to the service and sends PLAY for that
	 * index; nothing is sent when the adapter has no item there or the service is not connected.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent bufferingRadioService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				bufferingRadioService.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", position);
				startService(bufferingRadioService);
				// Forgetting the title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// If the service is not bound yet, the same intent binds it and onServiceConnected
				// redraws; otherwise the controls are redrawn now.
				if (!bound) {
					binding = true;
					bindService(bufferingRadioService, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayback();
				}
			}
		}
	}

	/** Brings the service's playlist in line with a freshly loaded one and hands it to the service. */
	private static void syncPlaylist(Audio532605 activity, Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service plays a different playlist it keeps it and nothing is handed
				// over; when it plays this one, the current index is carried into the new copy.
				// Example: service's list at index 3 holds a different item than the one playing,
				// so the playing item is searched in the new list, first as an item and then by
				// URL, giving for example 5.
				if (!servicePlaylist.isEqualTo((Object) activity.currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// in place.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's state before being handed over; with no
				// service playlist it is handed over unchanged.
				playlist.playbackState = activity.audioService.getState();
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.startIndex = 0;
		}
	}

	/**
	 * Keeps the seek bar and current-time label in step while playing, rescheduling itself every
	 * second and stopping once the service is no longer playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String currentTime = TimeFormatter.format(currentPosition);
						setCurrentTime(currentTime);
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {

			// The service is taken from the binder's reference; the later null checks cover a null
			// result.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			bound = true;
			refreshPlayback();
			if (audioService != null && isPlaylistActive()) {
				AudioService.PlaybackState playerState = audioService.getState();
				if (playerState == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist serviceActivePlaylist = audioService.getPlaylist();
				// A service already holding a non-empty copy of this playlist wins, and the
				// adapter switches to that instance; otherwise the service receives this
				// activity's playlist.
				if (serviceActivePlaylist != null && serviceActivePlaylist.size() != 0) {
					if (currentPlaylist.isSameAs(serviceActivePlaylist)) {
						currentPlaylist = serviceActivePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceActivePlaylist);
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A pending autoplay request from the launching intent is served once and then
				// cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			refreshModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			bound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the cache service is pointed at its data files and a cache pass is
			// started, since a playlist may already be present.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Audio532605_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheConnection = null;
		}
	};

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the title view is missing from the layout.
		statusText = trackTitle;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	private void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Starts a rebuild of the playlist by the manager: a playlist with only the key and modes is
	 * placed in the manager's holder, and the intent carries the track resource ids, the file name
	 * and a request to save after expanding. The reply is PLAYLIST_EXPANDED or ERROR, either of
	 * which stops the refresh indicator started here.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532605.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532605_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio532605/playlist_973729_495624_532605";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio532605_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532605_track_files);
		playlistIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532605_track_titles);
		playlistIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532605_track_descriptions);
		playlistIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532605_track_types);
		playlistIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", "Audio532605_playlist.json");
		playlistIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefresh();
	}

	/** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
	private void startCacheSync() {
		if (cacheService == null || currentPlaylist == null) return;
		// Only the latest pass runs, so an older pass cannot report results for a replaced
		// playlist.
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Shows currentPlaylist: starts a cache pass, creates the adapter once and reuses it
	 * afterwards, scrolls to the stored row and serves any pending autoplay request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		startCacheSync();
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Audio532605.this, Audio532605.this, Audio532605.this, currentPlaylist, R.layout.audio_list_row_audio532605));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int listIndex = 0;
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isActivePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so it never interrupts playback; the request is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean isActivePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}

		}
	}

	private void stopBlinking() {
		// Stopping also forces the label visible so it is not left hidden mid-blink; with no label
		// looked up yet nothing happens.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void refreshModeIcons() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button shows only when playing and the service is on this playlist; in every
		// other case the play button shows.
		boolean on = (playing && isPlaylistActive());
		if (playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
		if (playButton != null) {
			if (on) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (pauseButton != null) {
			if (on) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the icon and tints
			// it active.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView == null) return;
		int color;
		// OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
		// ALL_TRACKS the plain icon active.
		switch (mode) {
			case OFF:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the service, the playlist and the icon, stores it under REPEAT_MODE, and
	 * shows a toast only for a non-empty message (menu selections pass null).
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (currentPlaylist != null) currentPlaylist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(toastString);
			toast.show();
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
		// Turning shuffle on reshuffles this playlist; turning it off only changes the mode field.
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled separately only when there is no
				// currentPlaylist or hasSameTracks reports different tracks.
				if (currentPlaylist == null || !servicePlaylist.hasSameTracks(currentPlaylist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(toastString);
			toast.show();
		}
	}

	private boolean isNewHtml(String html) {
		// True for any non-null URI that differs from lastBadHtml.
		return (html != null && !html.equals(lastBadHtml));
	}

	/** Clears the pending task and shows the track info dialog on the main thread. */
	private void showTrackInfo(final AudioItem selectedItem, final TrackInfo2 metadata) {
		// The task fields are cleared on the callback's thread; the dialog swap is posted to the
		// main thread.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(selectedItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(selectedItem.url);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem audioItem, TrackInfo2 metadata) {
		String shoutcastInfo;
		// Example: title "Radio" and song title "Tune" give "Radio", two line separators, then
		// "Tune"; an empty song title leaves just "Radio".
		if (metadata != null && metadata != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: audioItem.title;
			// Only live items get the status block: online or offline, current and unique
			// listeners, peak, maximum and bitrate, one per line.
			shoutcastInfo = !audioItem.type.isLive() ? "" : new StringBuilder()
					.append(getString(metadata.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// A file track's tags fill artist, album and year; sections left blank stay hidden.
		boolean hasTags = (metadata != null && metadata != TrackInfo2.empty());
		trackInfoArtist = hasTags ? metadata.artist : "";
		trackInfoAlbum = hasTags ? metadata.album : "";
		trackInfoYear = hasTags ? metadata.year : "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Names the sound types setTrackSound accepts: 1, 2 and 4; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Starts SetRingtoneService for the chosen track only when external storage is mounted, the
	 * index is valid, the track is not a live stream and, for type 1, the device has telephony;
	 * each failed check shows a toast instead. The service reports back through
	 * SetRingtoneReceiver.
	 */
	private void setTrackSound(int trackIndex, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (currentPlaylist != null) {
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(trackIndex)) {
					audioItem = currentPlaylist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(Audio532605.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(Audio532605.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio532605.this, SetRingtoneService.class);
					intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(Audio532605.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio532605.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
			Toast.makeText(Audio532605.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * calls cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(message);
		alert.setPositiveButton(android.R.string.ok, listener);
		alert.setNegativeButton(android.R.string.cancel, listener);
		alert.setOnCancelListener(cancelListener);

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Stores the request, then asks for confirmation: OK opens the write-settings screen for this
	 * package with request 50, and any other answer or a cancel drops the request.
	 */
	private void requestWriteSettings(final int ringtoneType, final int position) {
		pendingType = ringtoneType;
		pendingTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent changeAlertIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								changeAlertIntent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
								startActivityForResult(changeAlertIntent, 50);
								break;
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				}
		);
	}

	/**
	 * Records the request, then either sets the sound at once when storage writing is allowed,
	 * mapping group 3 to type 4, or asks for the permission with the group as request code, first
	 * through a rationale dialog when Android says one should be shown. The answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void setAsSoundWithPermission(int ringtoneType, int position) {
		pendingType = ringtoneType;
		pendingTrack = position;
		int permission = PackageManager.PERMISSION_DENIED;
		permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission == PackageManager.PERMISSION_GRANTED) {
			switch (ringtoneType) {
				case 1:
					setTrackSound(position, 1);
					break;
				case 2:
					setTrackSound(position, 2);
					break;
				case 3:
					setTrackSound(position, 4);
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		} else {
			boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldProvideRationale) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingTrack = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio532605.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									default:
										pendingType = -1;
										pendingTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrack = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
	}

	/**
	 * Each run flips the current-time label between visible and invisible; startBlinking and
	 * stopBlinking start and stop the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

}
