/*
 * Plays a playlist through one MediaPlayer that is released and rebuilt for every track.
 * onStartCommand turns each action into play, resume, pause or stop; play sets the data source and
 * calls prepareAsync, and onPrepared starts playback, while onCompletion advances through the
 * playlist or stops and onError goes to fail. Every state change goes through setState, which
 * copies it into the playlist, broadcasts it and restarts the one-second position loop on Playing.
 * A static instance lets playlist managers hand a loaded playlist back through onPlaylistLoaded,
 * which always runs on this service's handler.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: asset tracks from the playlist's folder, remote
 * tracks from the download cache when they are there and by URL otherwise. Screens bind to it,
 * start it with its actions, and follow it through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from play() until onPrepared; setState copies every value into
	 * playlist.playbackState and broadcasts its name.
	 */
	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	static final String ACTION_PREFIX = "com.belletix.laguwajibnasionalindonesia.audio.action.";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	static final String EXTRA_PREFIX = "com.belletix.laguwajibnasionalindonesia.extra.";
	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

	static final String BROADCAST_PREFIX = "com.belletix.laguwajibnasionalindonesia.broadcast.";

	/** The shared download cache that the screens name with AudioCacheService.setCurrentFile. */
	static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Period of the POSITION_CHANGED broadcasts, sent only while the state is Playing.
	 */
	private static final long POSITION_INTERVAL_MILLIS = 1000;

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points here, so the static
	 * playlist callbacks reach the live service or nothing.
	 */
	private static AudioService instance;

	/** Track to play once the playlist of a pending auto-play request has loaded. */
	public int startIndex;
	/**
	 * Set while an ACTION_PLAY waits for its playlist to load; cleared once onPlaylistLoaded plays
	 * it, or when the load intent cannot be sent.
	 */
	private boolean autoStart;

	private Playlist playlist;
	private MediaPlayer player;
	/** The track the player was made for: a paused one resumes only when asked for again. */
	private AudioItem playerItem;
	/**
	 * True only between onPrepared and the next releasePlayer; duration, position and seeking are
	 * guarded by it, as an unprepared MediaPlayer cannot serve them.
	 */
	private boolean prepared;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler();

	/**
	 * Reposts itself only while the state is Playing, so pausing or stopping ends the loop at its
	 * next tick; releasePlayer and setState remove pending posts so no second loop runs.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = newBroadcast("POSITION_CHANGED");
				intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/**
	 * A playlist manager loaded a playlist: a pending auto-play request for it starts now, on the
	 * main thread, as the manager's worker thread and its looper end with the manager.
	 */
	public static void onPlaylistLoaded(Playlist loaded) {
		AudioService service = instance;
		// The local keeps the service even if instance is cleared before the posted task runs on
		// the service's handler.
		if (service != null) service.handler.post(() -> {
			// Only the playlist the pending request waits for replaces the placeholder, and
			// autoStart is cleared first so a second load does not restart playback.
			if (service.autoStart && loaded != null && loaded.isSameAs(service.playlist)) {
				service.autoStart = false;
				service.playlist = loaded;
				service.play(service.startIndex);
			}
		});
	}

	/** A playlist manager expanded a playlist again: a stopped service forgets its old copy. */
	public static void onPlaylistExpanded(Playlist source) {
		AudioService service = instance;
		// Only a stopped service drops its copy; with playlist null, the next ACTION_PLAY carrying
		// a load intent asks the manager to load it again.
		if (service != null && service.isStopped() && source != null && source.isSameAs(service.playlist)) {
			service.playlist = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action)) {
			// Without a track index the current one is replayed, or track 0 when there is no
			// playlist.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Loading is requested only when both extras are present and the held playlist is
			// missing or has another id.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist is not here: its manager loads it, and onPlaylistLoaded plays the track.
				playlist = new Playlist.PlaylistExpander(playlistId, null).build();
				// Kept for onPlaylistLoaded, which plays this index once the real playlist
				// arrives.
				startIndex = index;
				autoStart = true;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent means no playlist will arrive, so the request is
					// dropped; the placeholder stays as the playlist.
					autoStart = false;
				}
			} else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
					&& AudioItem.areSame(playlist.getCurrentItem(), playerItem)) {
				// Resumes only a paused player made for the requested track: paused on track 2,
				// PLAY for index 2 resumes, while index 3 starts track 3 from the beginning
				// through play().
				resume();
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// When the playlist cannot advance, NEXT stops the service instead.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			} else {
				stop();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		// The system does not restart this service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops the position loop and frees the player before the service goes.
		releasePlayer();
		if (instance == this) instance = null;
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether a playlist handed over later is to start playing at startIndex. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlaybackState getState() {
		return state;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/** A track is prepared, so its duration and position are known. */
	public boolean isReady() {
		return player != null && prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The current track comes over the network rather than from an asset or the cache. */
	public boolean isStreaming() {
		return streaming;
	}

	public int getDuration() {
		// -1 until a track is prepared; getPosition does the same.
		return isReady() ? player.getDuration() : -1;
	}

	public int getPosition() {
		return isReady() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (isReady()) player.seekTo(position);
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = mode;
	}

	/** Starts the track at index, or the first one in play order when index is not valid. */
	void play(int index) {
		// With no or an empty playlist nothing happens and the state is left as it was.
		if (playlist == null || playlist.size() == 0) return;
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else {
			// An invalid index, e.g. 7 on a five-track playlist, clears the index so that
			// advancing picks the first track in play order.
			playlist.setCurrentIndex(-1);
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		}
		AudioItem item = playlist.getCurrentItem();
		// The old player is released first, so only one player exists and its position updates
		// stop.
		releasePlayer();
		player = new MediaPlayer();
		// Recorded for the resume check in onStartCommand.
		playerItem = item;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		nowPlayingText = item.title;
		// TRACK_CHANGED goes out before the Preparing state, with nowPlayingText already set to
		// the new title.
		broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				String path = item.url;
				// Asset names are relative to the playlist's folder: folder "lagu" and url "a.mp3"
				// open "lagu/a.mp3".
				if (playlist.folder != null && playlist.folder.length() > 0) path = playlist.folder + "/" + path;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// setDataSource has taken the descriptor's range, so it is closed here.
				descriptor.close();
				streaming = false;
			} else {
				String cachedPath = getCachedPath(item.url);
				// A cached file is preferred; only without one does the URL stream over the
				// network.
				streaming = (cachedPath == null);
				player.setDataSource(streaming ? item.url : cachedPath);
			}
			// Returns at once; onPrepared or onError carries on.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A missing asset or a rejected source ends in the Stopped state with an ERROR
			// broadcast naming the track.
			fail(item);
		}
	}

	/** The cached file of a downloaded remote track, or null. */
	private static String getCachedPath(String url) {
		// Null when no map is registered under the shared cache file, and the track then streams.
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
		if (cache != null && cache.isCached(url)) {
			String path = cache.getFilePath(url);
			// Both the cache entry and the file on disk must exist; a deleted file falls back to
			// streaming.
			if (path != null && new File(path).exists()) return path;
		}
		return null;
	}

	private void resume() {
		if (isReady()) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		// Ignored while Preparing, so a pause during preparation does not stop the track from
		// starting.
		if (state == PlaybackState.Playing && isReady()) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// A screen still bound keeps the service alive after stopSelf.
		stopSelf();
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even when there was no player, so isReady stays false until the next onPrepared.
		prepared = false;
	}

	private void fail(AudioItem item) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, item.title));
		broadcastManager.sendBroadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) playlist.playbackState = newState;
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		// The player type sent is always 0.
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcastManager.sendBroadcast(intent);
		if (newState == PlaybackState.Playing) {
			Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
			textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
			broadcastManager.sendBroadcast(textIntent);
			// Remove then post, so a repeated Playing state restarts the loop instead of adding
			// one; the first position goes out at once.
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		}
	}

	private static Intent newBroadcast(String name) {
		// Receivers' intent filters must list CATEGORY_DEFAULT to match these broadcasts.
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Set before start so the state broadcast below already finds the player ready.
		prepared = true;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The playlist decides, for a completed track, whether another follows; when it does not,
		// the service stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		AudioItem item = getCurrentItem();
		// With no current item, the message names an empty title.
		fail(item != null ? item : AudioItem.empty());
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}
}
