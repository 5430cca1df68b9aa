/*
 * Runs playlist work on the IntentService worker thread: a load, expand or save request arrives as
 * an Intent, is handled one at a time in onHandleIntent, and its outcome is announced through
 * local broadcasts. Each phase is recorded in a private SharedPreferences file by writeStatus, so
 * readStatus and the isLoading, isExpanding and isSaving helpers can check progress from another
 * context. The loaded or expanded playlist is kept in the static currentPlaylist, which expand and
 * save then read, so those requests depend on an earlier successful load or a call to
 * setCurrentPlaylist. A cancel request is caught in onStartCommand on the main thread, which flags
 * the running loader and expander.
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

/*
 * 
 * Class extending IntentService to load, expand and save playlists.
 * 
 */
public class Audio532617_PlaylistManager extends IntentService {

	private static final String PREFS_NAME= "com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager";
	private static final String PREFS_KEY_STATUS= "STATUS";
	private static final String EXTRA_FILENAME= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD= "com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE= "com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND= "com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL= "com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED= "com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED= "com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED= "com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR= "com.belletix.laguwajibnasionalindonesia.Audio532617.PlaylistManager.broadcast.ERROR";
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value writeStatus stored; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request; checked after a load finishes and before an expand starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; expand and save requests and the static accessors all share it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio532617_PlaylistManager() {
		super("Audio532617_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist. A load intent that lacks the extra falls back to 86400000 ms, one day.
	 */
	static Intent newLoadIntent(Context context,String filename) {
		Intent intent= new Intent(ACTION_LOAD,null,context,Audio532617_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager= LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone; otherwise a pending or running
		// loader is marked cancelled when the service is torn down.
		if ((status!=PlaylistStatus.SAVING) && (loader!=null) && (loader.isRunning() || loader.isPending())) {
			loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander!=null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) {
			return;
		}
		final String action= intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			writeStatus(PlaylistStatus.LOADING);
			final String filename= intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty filename ends the request with ERROR_LOADING before any loader is
			// created.
			if ((filename==null) || "".equals(filename)) {
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist= loadPlaylist(filename,maxAgeMillisecs);
			// Cancellation takes priority over a result: even if a playlist came back, it is
			// dropped and CANCELLED_LOADING is broadcast as an error.
			if (cancelled || ((loader!=null) && loader.isCancelled()) || ((expander!=null) && expander.isCancelled())) {
				writeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist!=null) {
				if (playlist!=null) {
					Intent broadcast= new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers can fetch the playlist with
					// getCurrentPlaylist.
					currentPlaylist= playlist;
					broadcast.putExtra(EXTRA_FILENAME,filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			// Reached when loadPlaylist returned null. The status it left behind tells receivers
			// why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
			// failure without throwing.
			Intent broadcast= new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME,filename);
			broadcastManager.sendBroadcast(broadcast);
		} else if (ACTION_EXPAND.equals(action)) {
			writeStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist= currentPlaylist;
			if (playlist==null) {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
			}
			boolean saveAfterwards= false;
			Playlist expandedPlaylist= null;
			final String playlistId= playlist.id;
			// The four string arrays are read from the array resources whose ids the intent
			// carries; a missing extra gives id 0.
			final int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID,0);
			final int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
			final int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
			final int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
			final String filename= intent.getStringExtra(EXTRA_FILENAME);
			// Saving afterwards needs the flag and a filename that is not empty. A null filename
			// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)) {
				saveAfterwards= true;
			}
			if (cancelled) {
				expandedPlaylist= null;
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlist.id);
				return;
			} else {
				final Resources resources= getResources();
				if (resources!=null) {
					// Assigning the field before addTracks runs lets a cancel request arriving on
					// the main thread reach this expander.
					expander= new Playlist.PlaylistExpander(playlist.id,playlist.title);
					if (expander!=null) {
						final String files[]= resources.getStringArray(filesResId);
						final String titles[]= resources.getStringArray(titlesResId);
						final String descriptions[]= resources.getStringArray(descriptionsResId);
						final String trackTypes[]= resources.getStringArray(trackTypesResId);
						// Carries the modes over, so expanding does not
						// reset them.
						expander.repeatMode= playlist.repeatMode;
						expander.shuffleMode= playlist.shuffleMode;
						expandedPlaylist= expander.addTracks(files,titles,descriptions,trackTypes).build();
					}
				}
			}
			// A cancel that arrives while tracks are being added wins over a built result.
			if ((expander!=null) && expander.isCancelled()) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistId);
			} else if (expandedPlaylist!=null) {
				writeStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist!=null) {
					Intent broadcast= new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before receivers are told.
					currentPlaylist= expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterwards) {
					// The save runs inside the same request, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			writeStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
			// reports ERROR_SAVING.
			final Playlist playlist= currentPlaylist;
			final String filename= intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else 	if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
		// once instead of waiting behind the work in progress. The cancel intent is still passed
		// on to super, and onHandleIntent takes no action for it.
		if ((intent!=null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled= true;
			if (loader!=null) {
				loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander!=null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename,long maxAgeMillisecs) {
		loader= new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// Taken before load so the time spent reading the file does not count toward the
				// playlist's age.
				final long now= System.currentTimeMillis();
				loader.load(this,filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long lastSaved= loader.timestamp;
					final long lastSavedAge= now - lastSaved;
					// With a max age of 86400000 and a file saved 90000000 ms ago, the age exceeds
					// the limit, the status becomes STALE and null is returned. A negative age,
					// meaning a timestamp in the future, also counts as stale. A max age of 0 or
					// less skips the check.
					if ((maxAgeMillisecs>0L) && ((lastSavedAge<0L) || (lastSavedAge>maxAgeMillisecs))) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						Playlist playlist= loader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException fnfex) {
				// A missing file gets its own NOT_FOUND status. This catch must come before the
				// IOException one because FileNotFoundException is a subclass of it.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(final Playlist playlist,final String filename) {
		if ((playlist==null) || (filename==null) || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			writeStatus(PlaylistStatus.SAVING);
		}
		// A loader built around the playlist does the writing. Replacing the field means a later
		// cancel request targets this loader.
		loader= new Playlist.PlaylistLoader(playlist);
		if (loader==null) {
			return;
		}
		try {
			loader.save(this,filename);
			writeStatus(PlaylistStatus.SAVED);
			Intent broadcast= new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME,filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void writeStatus(final PlaylistStatus status) {
		this.status= status;
		// commit writes synchronously, so the new status is stored before any broadcast that
		// follows it.
		final SharedPreferences prefs= getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if (prefs!=null) {
			final SharedPreferences.Editor editor= prefs.edit();
			if (editor!=null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename,String expandedId) {
		Intent broadcast= new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Error broadcasts always carry the current status; the filename and playlist id are added
		// only when they are not null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandedId!=null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret= PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs= context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if ((prefs!=null) && prefs.contains(PREFS_KEY_STATUS)) {
			final String val= prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			ret= PlaylistStatus.valueOf(val);
		}
		return ret;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status= readStatus(context);
		// EXPANDING counts as loading here as well as LOADING.
		return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status= readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status= readStatus(context);
		// EXPANDING counts as saving here too, as well as SAVING.
		return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING); 
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests will read.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist= playlist;
	}

	public static String getPrefsName() {
		// Returns the preferences file name with a trailing dot appended.
		return PREFS_NAME + ".";
	}

}
