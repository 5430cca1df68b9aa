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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio532685_PlaylistManager extends IntentService {
	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread in onHandleIntent, so they are volatile and a cancel is seen mid-task.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the last loaded or expanded playlist outlives this service instance; EXPAND and
     * SAVE work on it, not on anything carried in their intent.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	public Audio532685_PlaylistManager() {
		super("Audio532685_PlaylistManager");
	}

	    
    /**
     * Creates an intent to load a playlist from a file.
     *
     * @return an intent with all task parameters set. All you have to 
     * do is pass it to the intent service's start method.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	Intent i = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.action.LOAD", null, ctx, 
    			Audio532685_PlaylistManager.class);
    	i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
    	// A max age of 0 turns off the staleness check; an intent without this extra gets 86400000
    	// ms (24 × 60 × 60 × 1000) in onHandleIntent.
    	i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return i;
    }
    
    /**
     * Loads the playlist stored in the given file.
     * @param error_if_older_ms an amount of millisecs before the current time that
     * the caller is willing to accept as the criteria for how "stale" the playlist
     * file can be. If 0 will load whatever is in the filesystem at filename. If greater than 0
     * will check the playlist file's age and error out if older than this amount.
     * @return the loaded playlist, or null if loading was cancelled or failed, the file
     * was not found, or the playlist was stale.
     */
    private Playlist loadPlaylist(String filename, long error_if_older_ms) {
    	long start_load_ms;
    	Playlist p = null;
    	
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before open, so the age is measured from when this load began.
				start_load_ms = System.currentTimeMillis();

				this.loader.load(this, filename);
    			
				// Returns without setting a status, so the caller's LOADING stays recorded.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return p;
				}
    			
				// A negative age (file timestamp later than now) also counts as stale. With a
				// limit of 86400000, a file written 90000000 ms earlier is STALE.
				long playlist_age_ms = start_load_ms - this.loader.timestamp;
				
				// If we are checking for staleness:
				if (error_if_older_ms > 0) {
					// check for playlist age > error_if_older_ms:
					if (playlist_age_ms < 0 || 
							playlist_age_ms > error_if_older_ms) {
						this.setStatus(PlaylistStatus.STALE);
						
						return p;
					}    				
				}
    			
				// IOExceptions from getPlaylist reach the catches below too;
				// FileNotFoundException must stay first because it is an IOException subclass.
				p = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
    	return p;
    }
    
	

    /**
     * Used by other objects to read the last status of the playlist tasks
     * saved in the shared preferences.
     * @param context the calling context.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.
        		getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager", 
		 				Context.MODE_PRIVATE);
        
        if (prefs != null) {
        	if (prefs.contains("STATUS")) {
        		// valueOf throws IllegalArgumentException for a string that is not a constant
        		// name; setStatus stores name(), so renaming a constant breaks reading an old
        		// value. A missing key gives UNKNOWN.
        		status = PlaylistStatus.valueOf(prefs.getString(
        				"STATUS", 
        				PlaylistStatus.UNKNOWN.name()));
        	}
        }
        
    	return status;
    }
    
    public static String getPackagePrefix() {
    	// The shared-preferences name followed by a trailing dot.
    	return "com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager" + ".";
    }
    
    static void setLoadedPlaylist(Playlist p) {
    	Audio532685_PlaylistManager.loadedPlaylist = p;
    }
    
    private void savePlaylist(Playlist p, String filename) {
    	// A null playlist covers SAVE arriving before any LOAD or EXPAND has set loadedPlaylist.
    	if (p == null || filename == null || "".equals(filename)) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(filename, null);
    		return;
    	}
		
		this.setStatus(PlaylistStatus.SAVING);

		// The save reuses the loader field; onDestroy skips cancelling it while the status is
		// SAVING.
		this.loader = new Playlist.PlaylistLoader(p);
		if (this.loader == null) {
			return;
		}
		
		try {
			this.loader.save(this, filename);
	
			this.setStatus(PlaylistStatus.SAVED);
			
			Intent i = new Intent();
			i.setAction("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
	    	this.setStatus(PlaylistStatus.ERROR_SAVING);
	    	this.broadcastError(filename, null);
		}
    }
    
    private void setStatus(PlaylistStatus new_status) {
    	this.status = new_status;
        SharedPreferences prefs = this.getSharedPreferences(
        		"com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager", 
 				Context.MODE_PRIVATE);        
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		// commit writes synchronously, so readStatus in another component sees the new
        		// status before any broadcast sent after this call.
        		editor.putString("STATUS", new_status.name());
            	editor.commit();        		
        	}
        }
    }
    
    /**
     * The STATUS extra comes from the current status, so callers must set the failure status
     * first. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlist_id) {
		Intent error_intent = new Intent();
		error_intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.ERROR");
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			error_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			error_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		this.broadcaster.sendBroadcast(error_intent);        	
    }

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
    static boolean isExpanding(ContextWrapper context) {
    	return Audio532685_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;     
    }

    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus loading_status = Audio532685_PlaylistManager.readStatus(context);
    	// EXPANDING also counts as loading, and isSaving counts it too because an expand may end
    	// in a save.
    	return loading_status == PlaylistStatus.LOADING ||
    			loading_status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus saving_status = Audio532685_PlaylistManager.readStatus(context);
    	return saving_status == PlaylistStatus.SAVING ||
    			saving_status == PlaylistStatus.EXPANDING;
    }
        
    /**
     * Initialize services.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Clean up.
     */
    @Override
    public void onDestroy() {
    	
		// Cancel the part of the loading task that hasn't completed yet. Don't try
		// to stop the save task.
				if (this.status != PlaylistStatus.SAVING) {
					if (this.loader != null) {
						if (this.loader.isRunning() || this.loader.isPending()) {
							this.loader.state = 
									Playlist.PlaylistLoader.LoaderState.CANCELLED;
						}
					}
				}
		
			if (this.expander != null && (this.expander.isRunning()
		    				|| this.expander.isPending())) {
				// Cancel the expander.
		    	this.expander.cancel();
			}
		super.onDestroy();
	}

	/**
	 * Handles intents representing tasks to load, expand or save playlists.
	 * @param intent the intent representing the task to do. Its action
	 * selects the task; the extras carry the task's parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loaded_playlist;
		
		if (intent == null) return;
		
		String action = intent.getAction();
		if ("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.action.LOAD".equals(action)) {
			// Recorded first so isLoading is true for the whole task.
			this.setStatus(PlaylistStatus.LOADING);

			// Load playlist w/ callee-specified parameters.
			String filename = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
			long max_age = intent.getLongExtra(
					"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				
				return;
			}
			// Returns null on cancel, failure, missing file or staleness; the status then tells
			// which.
			loaded_playlist = this.loadPlaylist(filename, max_age);
			
			// Stop if the task was cancelled.
			if (this.cancelled || 
					(this.loader != null && this.loader.isCancelled()) ||
		    		(this.expander != null && 
		    		this.expander.isCancelled())) {
				
		    	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				
				return;
			}
			
			// If no error loading.
			if (loaded_playlist != null) {
				if (loaded_playlist != null) {
					Intent i = new Intent();
					i.setAction("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored only on success, so a failed load keeps the previous playlist for
					// EXPAND and SAVE.
					this.loadedPlaylist = loaded_playlist;
					i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", loaded_playlist.id);
					broadcaster.sendBroadcast(i);
				}
			} else {
				// On fatal load error send error dialog intent.
		    	Intent i = new Intent();
		    	i.setAction("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    	i.addCategory(Intent.CATEGORY_DEFAULT);
		    	// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
		    	i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", this.status.name());
				i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", filename);
		    	this.broadcaster.sendBroadcast(i);
			}
		} else if ("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			
			Playlist p = null;
			Resources resources;
			// EXPAND needs an earlier LOAD or EXPAND; without one it reports ERROR_EXPANDING with
			// no filename or id.
			loaded_playlist = this.loadedPlaylist;
			int files_res_id, titles_res_id, descriptions_res_id, 
				track_types_res_id;
			String filename;

			if (loaded_playlist != null) {
				String playlist_id = loaded_playlist.id;
				// All four resource ids must be supplied; a missing one reads as 0, which
				// getStringArray rejects with Resources.NotFoundException.
				files_res_id = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
				titles_res_id = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptions_res_id = intent.getIntExtra(
						"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				track_types_res_id = intent.getIntExtra(
						"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, and savePlaylist then records ERROR_SAVING.
				boolean save_playlist = 
						!"".equals(filename) && 
						intent.getBooleanExtra(
							"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, loaded_playlist.id);
					return;
				} else {
					resources = this.getResources();
					
					if (resources != null) {
						// Set the other loader members and run expander.
						this.expander = 
								new Playlist.PlaylistExpander(loaded_playlist.id, 
										loaded_playlist.title);
						if (this.expander != null) {
							String[] files = resources
									.getStringArray(files_res_id);
							String[] titles = resources
									.getStringArray(titles_res_id);
							String[] descriptions = resources
									.getStringArray(descriptions_res_id);
							String[] track_types = resources
									.getStringArray(track_types_res_id);
							
							// Copied across so the expanded playlist keeps the loaded playlist's
							// description, image, link and author.
							this.expander.description = loaded_playlist.description;
							this.expander.imageUrl = loaded_playlist.imageUrl;
							this.expander.link = loaded_playlist.link;
							this.expander.author = loaded_playlist.author;
							
							p = this.expander.addTracks(files, 
												titles,
												descriptions, 
												track_types)
												.build();								
						}
					}
				}
				
				// Check for cancellation again.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist_id);
					
					return;
				}
				
				// If no error expanding.
				if (p != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loaded_playlist);
					// Broadcast the expanded playlist:
					if (p != null) {
						Intent i = new Intent();
						i.setAction("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						this.loadedPlaylist = p;
						i.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", p.id);
						broadcaster.sendBroadcast(i);
					}
					if (save_playlist) {
						this.savePlaylist(p, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlist_id);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		} 
		else if ("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.action.SAVE".equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
			
			// Saves the static loadedPlaylist, whichever LOAD or EXPAND set it last.
			this.savePlaylist(this.loadedPlaylist, filename);
		} 
		else if ("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.action.CANCEL".equals(action)) {
			// Ignore cancellation intents.
		}
	}
	
	/**
	 * Handles cancellation requests as soon as they arrive, before they
	 * would be queued for the onHandleIntent method.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.belletix.laguwajibnasionalindonesia.Audio532685.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled here on the main thread as the intent arrives, because the worker thread
				// is busy with the running task and would only see it afterwards.
				this.cancelled = true;
				
		    	// If loading the playlist, cancel the loader. Same for expander. Then
				// stop the service.
				if (this.loader != null) {
					// Only flags the state; the running load has to check it and stop itself.
					this.loader.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
					
				// super still queues this intent, so onHandleIntent must treat CANCEL as a no-op.
				return super.onStartCommand(intent, flags, startId);
			}
			
			return super.onStartCommand(intent, flags, startId);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
