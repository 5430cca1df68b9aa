package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a {@link Playlist} on a separate thread, allowing the app UI
 * to remain responsive while the Playlist is being handled.
 * <p>
 * If desired, the work on a {@link Playlist} can be cancelled before execution
 * of this <tt>PlaylistManager</tt> concludes.
 */
public class Audio532626_PlaylistManager extends IntentService {
	// Actions this class knows about
	private static final String ACTION_PREFIX = "com.belletix.laguwajibnasionalindonesia.Audio532626.PlaylistManager.";
	// Extras use their own prefix, which lacks the "Audio532626" part
	private static final String EXTRA_PREFIX = "com.belletix.laguwajibnasionalindonesia.PlaylistManager.";
	
	/**
	 * Every action and broadcast shares ACTION_PREFIX. The same prefix without its trailing dot
	 * also names the SharedPreferences file that holds the status, so changing it changes where
	 * readStatus() and setStatus() look.
	 */
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Actions this class broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED     =        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   =        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      =        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               =        ACTION_PREFIX + "broadcast.ERROR";

	// Extra data to be send with intents
	private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	// Key of the status value stored in the SharedPreferences
	private static final String STATUS = "STATUS";
	
	// Max age used when a load intent carries no max age (one day)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static, so the playlist outlives each instance of this service; an IntentService instance is
	 * destroyed once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand() and
	 * onDestroy() read or write them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ACTION_CANCEL sets this, and nothing here clears it, so it affects every later request
	 * handled by this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio532626_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio532626_PlaylistManager");
	}
	
	/**
	 * Builds an {@link Intent} which is sent to this Service to request the loading
	 * of a Playlist from a file.  A max age of zero accepts a playlist of any age.
	 * 
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio532626_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a playlist of any age. An intent without this extra gets
		// DEFAULT_MAX_AGE_MILLISECS (one day) instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Attempts to load the playlist found in the file specified by the <tt>filename</tt>
	 * parameter.  If <tt>maxAgeMillis</tt> is positive and the playlist is older than it,
	 * sets the status as {@link PlaylistStatus#STALE} and returns null.
	 * <p>
	 * Sets the status as {@link PlaylistStatus#NOT_FOUND} if the playlist file doesn't exist, setting the status
	 * as {@link PlaylistStatus#ERROR_LOADING} if there is an underlying {@link IOException}.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null and sets no status here; the caller reports the
				// cancellation.
				if((!loader.isCancelled()) && (!loader.hasFailed())) {
					long age = (now - loader.timestamp);
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
					// the age exceeds the limit, so the playlist is STALE. A timestamp in the
					// future gives a negative age, which is also STALE unless the max age is 0 or
					// less.
					if((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Retrieves the status value that this <tt>PlaylistManager</tt> most recently stored
	 * in a {@link SharedPreferences} value.
	 * 
	 * @param context
	 * @return The status value that this <tt>PlaylistManager</tt> most recently stored
	 * in a {@link SharedPreferences} value.  If there is no saved status value,
	 * returns {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one in setStatus(). valueOf() throws
		// IllegalArgumentException if the stored string is no longer a PlaylistStatus constant
		// name.
		SharedPreferences settings = context.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		if((settings != null) && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the prefix shared by the actions and broadcasts of this <tt>PlaylistManager</tt>.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current {@link Playlist}.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Attempts to save the parameter <tt>playlist</tt> in the file named by
	 * the parameter <tt>filename</tt>.
	 * <p>
	 * Broadcasts either <tt>BROADCAST_PLAYLIST_SAVED</tt> or <tt>BROADCAST_ERROR</tt> to let
	 * listeners know whether the save attempt was successful.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, gives ERROR_SAVING, and the error
		// broadcast may carry a null filename.
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// This is set again because the save-after-expanding path arrives with the status at
		// EXPANDED. While the status is SAVING, onDestroy() leaves the loader running, so a write
		// is not cut short.
		setStatus(PlaylistStatus.SAVING);
		// The write goes through the shared loader field so that onStartCommand() and onDestroy()
		// can reach it.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast the fact that the last Playlist was saved so that perhaps someone will notice
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			// This broadcast is sent only after SAVED is committed, so a receiver that calls
			// readStatus() sees SAVED.
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Stores the parameter <tt>status</tt> value in a {@link SharedPreferences} value
	 * so that other components can read it.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(STATUS, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the current <tt>PlaylistManager</tt> status, with the option of also
	 * broadcasting extra data when it is appropriate to provide that additional info.
	 * For example, this method sends the name of a playlist file and the ID of a playlist
	 * when this <tt>PlaylistManager</tt> tries and fails to load or expand a playlist.
	 * 
	 * @param filename The name of a playlist file (possibly null)
	 * @param playlistId The playlist ID (possibly null)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever setStatus() last stored, so callers set the failure status before
		// calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Retrieves the most recently loaded or expanded <tt>Playlist</tt>.
	 * 
	 * @return The current <tt>Playlist</tt>
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the current status for this <tt>PlaylistManager</tt> is
	 * <tt>PlaylistStatus.EXPANDING</tt>, otherwise returns false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the current status for this <tt>PlaylistManager</tt> is
	 * <tt>PlaylistStatus.LOADING</tt> or <tt>PlaylistStatus.EXPANDING</tt>,
	 * otherwise returns false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true if the current status for this <tt>PlaylistManager</tt> is
	 * <tt>PlaylistStatus.SAVING</tt> or <tt>PlaylistStatus.EXPANDING</tt>,
	 * otherwise returns false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Obtains the broadcast manager used to announce results.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager =  android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Forces the current {@link Playlist.PlaylistLoader} or {@link Playlist.PlaylistExpander} to halt
	 * if this {@link IntentService} tries to terminate while either is working.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here; an expansion still is.
		if(status != PlaylistStatus.SAVING) {
			if((loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the <tt>ACTION_LOAD</tt>, <tt>ACTION_EXPAND</tt>,
	 * <tt>ACTION_SAVE</tt> and <tt>ACTION_CANCEL</tt> intents.
	 * <p>
	 * For each <tt>ACTION_LOAD</tt> intent, immediately sets the status as
	 * <tt>LOADING</tt> then attempts to load a {@link Playlist} from a file,
	 * broadcasting whether it was loaded.
	 * <p>
	 * For each <tt>ACTION_EXPAND</tt> intent, immediately sets the status as
	 * <tt>EXPANDING</tt> then expands the current {@link Playlist} using string array
	 * resources, optionally saving the result afterwards.
	 * <p>
	 * For each <tt>ACTION_SAVE</tt> intent, immediately sets the status as
	 * <tt>SAVING</tt> then attempts to save the current {@link Playlist}.
	 * <p>
	 * The ACTION_CANCEL intent is handled in onStartCommand().
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// LOADING is set before the input is checked, so isLoadingOrExpanding() is true
				// from the start of the request.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins even over a successful load, and currentPlaylist then stays
				// unchanged. An expander left cancelled by an earlier expand request also counts
				// here.
				if(cancelled
					|| ((loader != null) && (loader.isCancelled()))
					|| ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(playlist != null) {
					// Broadcast the fact that a Playlist object was loaded
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load that was not
						// cancelled.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example NOT_FOUND,
					// STALE or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					Resources resources = null;
	
					// Determine the ID numbers of the string array resources
					// which are parsed by Playlist.PlaylistExpander.expand()
					int fileStringArrayResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titleStringArrayResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionStringArrayResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeStringArrayResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save happens only when the flag is true and the filename isn't empty. A
					// null filename with the flag set still leads to a save attempt, which ends in
					// ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename)
							|| (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))) ? false : true;
	
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								// Get arrays of string values from the resources
								String[] fileNames = resources.getStringArray(fileStringArrayResId);
								String[] titles = resources.getStringArray(titleStringArrayResId);
								String[] descriptions = resources.getStringArray(descriptionStringArrayResId);
								String[] trackTypes = resources.getStringArray(trackTypeStringArrayResId);
								
								// Copy the fields of the original Playlist into the expander
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;
								
								expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked after expand(), so a cancel that arrives during expansion
					// discards the result.
					if((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							// Broadcast the fact that a Playlist object was expanded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist() get the expanded one.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Saving follows the EXPANDED broadcast. The status then moves on to
							// SAVING, and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Handles <tt>ACTION_CANCEL</tt> intents by forcing the current
	 * {@link Playlist.PlaylistLoader} or {@link Playlist.PlaylistExpander}
	 * to halt and stopping this service.
	 * 
	 * @param intent
	 * @param flags
	 * @param startId
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Tell the loader and the expander that they must stop at the next convenient moment
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// onStartCommand() runs on the main thread while onHandleIntent() runs on the
				// worker, which lets the cancel reach a job that is already running.
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
	    		// stopSelf() leads to onDestroy(), which cancels whatever is still working.
	    		stopSelf();
			}
		}
		// super must still be called for every intent, because it queues the intent for
		// onHandleIntent(); a queued CANCEL does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
