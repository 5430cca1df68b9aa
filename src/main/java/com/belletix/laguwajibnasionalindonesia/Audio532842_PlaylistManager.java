/*
 * Runs playlist work on a background worker thread, one request at a time, and reports the results
 * through local broadcasts. Each request is an intent whose action is getActionPrefix plus LOAD,
 * EXPAND, SAVE or CANCEL, and onHandleIntent sends it to loadPlaylist, the expander or
 * savePlaylist. Each step records its progress with setStatus, which keeps the value in a field
 * and in private shared preferences, so the static helpers getStatus, isLoading and isSaving can
 * read it from any context. A load or expand leaves its result in a static field, and EXPAND and
 * SAVE work on that field, so a load or setLoadedPlaylist must come first. CANCEL is caught in
 * onStartCommand before it is queued.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio532842_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus. It is volatile because the worker thread writes it
     * and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Points to the loader of the latest load or save. It is volatile so that onStartCommand and
	 * onDestroy on the main thread see the current task when they cancel it.
	 */
	private volatile Playlist.PlaylistLoader ioTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a CANCEL request on the main thread. The worker checks it after a load returns and
	 * before an expand starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with getLoadedPlaylist
	 * and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Assigned in onCreate; every broadcast sent by this service goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * An IntentService must always have a constructor that calls the super constructor.
	 * The constructor takes a name for the worker thread.
	 */
	public Audio532842_PlaylistManager() {
		super("Audio532842_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent whose action equals getActionPrefix plus "action.LOAD". Max
	 * age 0 turns off the staleness check, because loadPlaylist compares ages only when the limit
	 * is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.action.LOAD", null, context, Audio532842_PlaylistManager.class);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given file. If maxAgeMillisecs is positive and the loaded
	 * data is older than that (or its time lies in the future), the playlist is not parsed.
	 * @param maxAgeMillisecs
	 * @param filename
	 * @return Playlist that was loaded, or null if it was stale, could not be loaded or loading was cancelled
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		com.belletix.laguwajibnasionalindonesia.Playlist playlist = null;

		ioTask = new Playlist.PlaylistLoader();
		if (ioTask != null) {
			try {
                // The current time is read before loading starts, and the elapsed time is measured
                // against the loader's timestamp. Example: with a limit of 86,400,000 ms and a
                // timestamp 90,000,000 ms before now, the elapsed time is over the limit, so the
                // result is STALE and null.
                long mToday = System.currentTimeMillis();
                ioTask.load(this, filename);
                // Only bother checking the age of the contents if this loader hasn't been cancelled
				// and if the loader did not encounter an error.
				if (!ioTask.isCancelled() && !ioTask.hasFailed()) {
                    long mStartTime = ioTask.timestamp;
                    long mElapsedTime = mToday - mStartTime;
                    if (maxAgeMillisecs > 0
                            && (mElapsedTime < 0 || mElapsedTime > maxAgeMillisecs)) {
                        // It's been too long or the device clock is wrong. Do not parse the file.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Status becomes FRESH before AudioService is told, so a status read during
                    // that call already sees the finished load.
                    playlist = ioTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
			} catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // first. A missing file then reports NOT_FOUND instead of ERROR_LOADING, and
                // either way the method returns null.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status of the work that is done by this IntentService.
	 * @return PlaylistStatus value indicating whether this Service is loading or done loading.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet. valueOf needs the stored text to
		// be a constant name, and setStatus meets that by writing name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Shared prefix for every action and broadcast name, so callers and receivers build the same
	 * strings.
	 */
	public static String getActionPrefix() {
		return "com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager.";
	}

	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE request works on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio532842_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, the status becomes
	 * ERROR_SAVING and an error broadcast is sent. On success the status becomes SAVED and
	 * PLAYLIST_SAVED carries the filename. An IOException during the save also ends in
	 * ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean errorEncountered = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist being written and replaces any earlier loader in
			// ioTask.
			ioTask = new Playlist.PlaylistLoader(playlist);
			if (ioTask != null) {
				try {
					ioTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSaved = new Intent();
					playlistSaved.setAction(Audio532842_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistSaved);
				} catch (IOException e) {
                    e.printStackTrace();
					errorEncountered = true;
				}
			} else {
                return;
            }
		} else {
			errorEncountered = true;
		}
		if (errorEncountered) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes to shared preferences synchronously, so a getStatus call made right after
	 * this returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532842.PlaylistManager", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status is sent as an extra so receivers can tell which failure happened.
	 * Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio532842_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
            errorIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus loadingStatus = getStatus(context);
		return loadingStatus == PlaylistStatus.LOADING || loadingStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus loadingStatus = getStatus(context);
		return loadingStatus == PlaylistStatus.SAVING || loadingStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/* Cancel any loader work in progress unless a save is under way, and cancel any
		 * expanding that is still running.
		 */
		if (status != PlaylistStatus.SAVING && ioTask != null && (ioTask.isRunning() || ioTask.isPending())) {
			// Marking the loader CANCELLED means the isCancelled check in onHandleIntent reports
			// CANCELLED_LOADING if the load still returns.
			ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 *
	 * @param intent the Intent passed in to the IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time on the single worker thread, so a request never
		// overlaps another request's work.
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio532842_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
				// The one-day default of 86,400,000 ms applies only when the extra is missing;
				// createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns and wins over any result.
                    // loadPlaylist may already have told AudioService about a playlist before this
                    // branch reports CANCELLED_LOADING.
                    if (cancelled || (ioTask != null && ioTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(Audio532842_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast goes out, so
                                // receivers that call getLoadedPlaylist get this playlist.
                                Audio532842_PlaylistManager.loadedPlaylist = playlist;
                                playlistLoaded.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
                                playlistLoaded.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(playlistLoaded);
                            }
                        } else {
                            // The STATUS extra says why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING. It stays LOADING when the loader reported failure
                            // without throwing.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(Audio532842_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", status.name());
                            errorIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    }
                }
            } else if ((Audio532842_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion builds on whatever playlist the static field holds at this moment.
                com.belletix.laguwajibnasionalindonesia.Playlist existingPlaylist = Audio532842_PlaylistManager.loadedPlaylist;
                if (existingPlaylist != null) {
                    final String playlistId = existingPlaylist.id;
                    // Each id picks a string array for the new tracks, and the four arrays are
                    // passed to addTracks in this order.
                    final int pathsResId = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a filename that is not empty. A
                    // null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this request runs stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            String[] paths;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            // The expander takes the existing id and title, and the lines below
                            // copy the remaining metadata, so the expanded playlist keeps the same
                            // id as the original.
                            expandTask = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                            if (expandTask != null) {
                                paths = resources.getStringArray(pathsResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expandTask.description = existingPlaylist.description;
                                expandTask.author = existingPlaylist.author;
                                expandTask.imageUrl = existingPlaylist.imageUrl;
                                expandTask.link = existingPlaylist.link;
                                playlist = expandTask.addTracks(paths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null expandTask counts as not cancelled here.
                    if (expandTask == null || !expandTask.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist as it was before expansion, while the
                            // static field below gets the expanded one.
                            AudioService.onPlaylistExpanded(existingPlaylist);
                            if (playlist != null) {
                                Intent playlistExpanded = new Intent();
                                playlistExpanded.setAction(Audio532842_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio532842_PlaylistManager.loadedPlaylist = playlist;
                                playlistExpanded.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(playlistExpanded);
                            }
                            // The save runs on the same worker thread, after the PLAYLIST_EXPANDED
                            // broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // Task was cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Audio532842_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is set here for every save request; savePlaylist sets it again only when
                // its input is valid.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio532842_PlaylistManager.loadedPlaylist, filename);
            } else if ((Audio532842_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, before it joins
		// the worker queue, so a running load or expand can be cancelled while it is still in
		// progress.
		if (intent != null && (Audio532842_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (ioTask != null) {
				ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed to the superclass, which queues it, and onHandleIntent
		// then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
