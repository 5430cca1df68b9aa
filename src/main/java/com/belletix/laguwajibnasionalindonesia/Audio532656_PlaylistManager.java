/*
 * Runs playlist loading, expanding and saving as queued background jobs, each selected by the
 * intent action, and reports every outcome as a local broadcast. Status is kept both in a field
 * and in private SharedPreferences, so static helpers can answer isLoading or isSaving from any
 * ContextWrapper without a running instance. A successful load or expand replaces the static
 * current playlist, which a later expand or save request then reads, so load normally comes before
 * expand and save. A cancel request is caught in onStartCommand, ahead of the queue, and flags the
 * loader and expander that the worker thread is polling.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio532656_PlaylistManager extends IntentService {
	private static final String BASE_ACTION =
		"com.belletix.laguwajibnasionalindonesia.Audio532656"
		+ ".PlaylistManager.";
	private static final String ACTION_CANCEL = BASE_ACTION + "action.CANCEL";
	private static final String ACTION_LOAD = BASE_ACTION + "action.LOAD";
	private static final String ACTION_EXPAND = BASE_ACTION + "action.EXPAND";
	private static final String ACTION_SAVE = BASE_ACTION + "action.SAVE";
	private static final String EXTRA_FILES_RES_ID =
		"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra"
		+ ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra"
		+ ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra"
		+ ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra"
		+ ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra"
		+ ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = 
		"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra"
		+ ".FILENAME";
	private static final String EXTRA_STATUS =
		"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra"
		+ ".STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra"
		+ ".MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra"
		+ ".PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_SAVED =
		"com.belletix.laguwajibnasionalindonesia.Audio532656"
		+ ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		"com.belletix.laguwajibnasionalindonesia.Audio532656"
		+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_LOADED =
		"com.belletix.laguwajibnasionalindonesia.Audio532656"
		+ ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.belletix.laguwajibnasionalindonesia.Audio532656"
		+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR =
		"com.belletix.laguwajibnasionalindonesia.Audio532656"
		+ ".PlaylistManager.broadcast.ERROR";
	private static final String PREFS_FILE = 
		"com.belletix.laguwajibnasionalindonesia.Audio532656.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static so it outlives each service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx,
			Audio532656_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the staleness check in loadPlaylist; a load intent without this
		// extra instead gets one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREF_STATUS)) {
				// The stored string is always a PlaylistStatus constant name written by setStatus;
				// with no stored key the result stays UNKNOWN.
				status =
					PlaylistStatus.valueOf(
						prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
					);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading and also as saving (see isSaving), because an expand can end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() { return BASE_ACTION; }
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
			try {
				// Time is taken before the load, so the time the load itself takes is not counted
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if((!playlistFile.isCancelled()) && (!playlistFile.hasFailed())) {
					long lastModified = playlistFile.timestamp;
					long age = now - lastModified;
					// For example, with a max age of 86,400,000 ms and a file stamped 90,000,000
					// ms before now, the age is too large, so the status becomes STALE and null is
					// returned; a timestamp in the future gives a negative age and is also stale.
					if(maxAgeMillis > 0L) {
						if((age < 0L) || (age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							return p;
						}
					}
					p = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// A cancelled or failed load returns null and leaves the status at LOADING.
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING
		// plus an error broadcast; only a successful save returns early.
		if((p != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(p);
			if(playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(IOException ioe) { ioe.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read here, so callers must call setStatus before this method for the
		// broadcast to carry the right status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	public Audio532656_PlaylistManager() {
		super("Audio532656_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is in progress, so destroying the service does
		// not interrupt a file write.
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null) {
				if(playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				if((filename != null) && (!"".equals(filename))) {
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result, so a playlist loaded just before a cancel
					// is dropped and reported as CANCELLED_LOADING.
					if(cancelled
					|| ((playlistFile != null) && playlistFile.isCancelled())
					|| ((playlistExpander != null)
						&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(p != null) {
						if(p != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast so receivers
							// that call getCurrentPlaylist see the new one.
							Audio532656_PlaylistManager.setCurrentPlaylist(p);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// Reached for a stale, missing, failed or unreadable file; the STATUS
						// extra tells receivers which of these happened.
						Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
						loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadFailedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				Playlist p = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist left by an earlier load or expand; without one
				// it ends as ERROR_EXPANDING with no id.
				Playlist sourcePlaylist = Audio532656_PlaylistManager.getCurrentPlaylist();
				if(sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// These four extras are resource ids of string arrays holding the track files,
					// titles, descriptions and types, passed as they are to getStringArray.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean save = false;
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test and reads the save flag; savePlaylist
					// then refuses it and reports ERROR_SAVING.
					if(!("".equals(filename))) {
						save =
							intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false
							);
					}
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if(sourcePlaylist != null) {
						Resources r = getResources();
						if(r != null) {
							playlistExpander =
								new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							if(playlistExpander != null) {
								String[] files =
									r.getStringArray(filesResId);
								String[] titles =
									r.getStringArray(titlesResId);
								String[] descriptions =
									r.getStringArray(descriptionsResId);
								String[] trackTypes =
									r.getStringArray(trackTypesResId);
								// Playlist-level metadata is copied from the source before the
								// tracks are added, so the built playlist keeps the source's
								// description, image, link and author.
								playlistExpander.description =
									sourcePlaylist.description;
								playlistExpander.imageUrl =
									sourcePlaylist.imageUrl;
								playlistExpander.link =
									sourcePlaylist.link;
								playlistExpander.author =
									sourcePlaylist.author;
								p = playlistExpander.addTracks(
									files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// The expander's own cancel flag is checked after the build, since a cancel
					// can arrive on the main thread while the tracks are added.
					if((playlistExpander != null)
					&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if(p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the source playlist, while receivers of
							// the broadcast get the id of the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if(p != null) {
								Intent msg = new Intent();
								msg.setAction(ACTION_PLAYLIST_EXPANDED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								Audio532656_PlaylistManager.setCurrentPlaylist(p);
								msg.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(msg);
							}
							if(save) {
								// Saving runs on the same worker thread, so the status moves from
								// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(p, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist p = Audio532656_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first for broadcastError; commit writes synchronously, so a getStatus
		// call from another component straight after sees the new value.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE,
			Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so this is the only point where a cancel can reach a running job.
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) { playlistExpander.cancel(); }
				stopSelf();
			}
		}
		// The super call still queues the intent, including a cancel, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
