/*
 * Loads, expands and saves playlists one queued intent at a time on the IntentService worker
 * thread, and reports each outcome to in-app listeners through LocalBroadcastManager.
 * onHandleIntent branches on the action. A load reads a file through PlaylistLoader and checks its
 * age. An expand rebuilds the shared static current playlist with tracks taken from resource
 * string arrays, and may then save it. A save writes the current playlist to a file. Each phase is
 * stored both in a volatile field and in private SharedPreferences, so the static helpers such as
 * isLoading can read progress from other components. Cancel requests arrive on the main thread
 * through onStartCommand, which sets flags that the worker checks between steps.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belletix.laguwajibnasionalindonesia.Playlist.PlaylistExpander;
import com.belletix.laguwajibnasionalindonesia.Playlist.PlaylistLoader;
import com.belletix.laguwajibnasionalindonesia.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio532660_PlaylistManager
		extends IntentService
{
	/**
	 * Every action string is built from this prefix, and getActionPrefix exposes it to callers.
	 */
	private static final String		ACTION_PREFIX = 
		"com.belletix.laguwajibnasionalindonesia.Audio532660.PlaylistManager.";
	
	private static final String		PREFERENCES_NAME = 
		"com.belletix.laguwajibnasionalindonesia.Audio532660.PlaylistManager";
	
	private static final String		ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String		BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String		EXTRA_PREFIX = 
			"com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.";
	
	private static final String		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Callers may set a maximum playlist age with this extra. A load intent without it falls back
     * to 86400000 ms, and a value of 0 or less turns the age check off.
     */
    public static final String		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String		EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String		BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * These fields are written on the worker thread and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistLoader	playlistStore;
	private volatile PlaylistExpander	playlistExpander;
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	private volatile boolean		cancelled;
	

	private LocalBroadcastManager	broadcaster;
	
	/**
	 * Static, so the value is shared across service instances. It is replaced only after a
	 * successful load or expand, and it is the input for both expand and save.
	 */
	private static Playlist		currentPlaylist;
	
	public Audio532660_PlaylistManager() {
	    super("Audio532660_PlaylistManager");
	}
	
	/**
	 * The max age is set to 0, so a load started with this intent never reports STALE.
	 */
	static Intent createLoadIntent(Context cntx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, cntx, 
				Audio532660_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences	preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor	editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra holds whatever status was set just before, which lets receivers tell
	 * cancellation, missing files and I/O errors apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent	intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING. An
	 * IOException from the write also ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean	error = (playlist == null) || (filename == null) || ("".equals(filename));
			
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
				
			// This replaces playlistStore with a loader for the save. While status is SAVING,
			// onDestroy leaves it running.
			playlistStore = new PlaylistLoader(playlist);
		
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast playlist saved
					
					Intent	intent = new Intent();
					
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, when the playlist is stale, when the
	 * file is missing, or on an I/O error. In the first two cases status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistStore = new PlaylistLoader();
		Playlist	playlist = null;
			
        if (playlistStore != null) {
        	try {
        		// The time is taken before the load, so the age is measured from when the request
        		// started.
        		long	now = System.currentTimeMillis();
        		
        		playlistStore.load(this, filename);
        		
        		if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
        			return playlist;
        		}
        		
        		// For example, a timestamp of 1000 read at now = 90,000,000 gives age 89,999,000.
        		// That exceeds the default 86,400,000, so the result is STALE. A negative age,
        		// meaning a timestamp in the future, is also treated as stale.
        		long	age = now - playlistStore.timestamp;
        		
        		if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
        		}
	
                playlist = playlistStore.getPlaylist(this);
        	    setStatus(PlaylistStatus.FRESH);
        	    // AudioService is told before onHandleIntent stores the playlist as current and
        	    // broadcasts it.
        	    AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
			    setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
	}
	
	/**
	 * The stored string must match a PlaylistStatus constant name, or valueOf throws
	 * IllegalArgumentException. With no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus	status = PlaylistStatus.UNKNOWN;

		SharedPreferences	preferences = 
			context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
			
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", 
				PlaylistStatus.UNKNOWN.name()));
		}
			
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it too, because an expand request can
	 * end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus	status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus	status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is allowed to finish so the file is not left half written. A running load is
	 * stopped by setting its state field directly.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading and expanding, but not saving.
		
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = LoaderState.CANCELLED;
		}
			
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String	action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Intents built by createLoadIntent always carry 0 here, so this default applies
                // only to intents built some other way.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist	playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked after the load returns. It catches both the flag set
					// in onStartCommand and a loader whose state was set to cancelled.
					if (cancelled || 
						((playlistStore != null) && (playlistStore.isCancelled())) ||
						((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						// Cancelled before loading finished
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent	retIntent = new Intent();
				
								retIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								retIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Storing the playlist here is what gives later EXPAND and SAVE
								// requests something to work on.
								currentPlaylist = playlist;
								retIntent.putExtra(EXTRA_FILENAME, filename);								
								retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcaster.sendBroadcast(retIntent);
							}
						}
						else {
							Intent	retIntent = new Intent();

							retIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							retIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Receivers read the cause from this status: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed without an
							// exception.
							retIntent.putExtra(EXTRA_STATUS, status.name());
							retIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(retIntent);
						}
					}
				}
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// Expand the current playlist
	        	
	        	Playlist	currentPlaylist = Audio532660_PlaylistManager.currentPlaylist;
		        
	        	if (currentPlaylist != null) {
			        String	originalPlaylistId = currentPlaylist.id;
			        Playlist	playlist = null;
	        		
		        	// A missing resource extra defaults to 0, and getStringArray then throws
		        	// Resources.NotFoundException, so callers must supply all four ids.
		        	final int	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        final int	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        final int	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        final String	filename = intent.getStringExtra(EXTRA_FILENAME);
			        // An empty filename forces saveAfterExpanding to false. A null filename passes
			        // this test, and savePlaylist then reports ERROR_SAVING.
			        final boolean	saveAfterExpanding = (!"".equals(filename)) ? 
			        	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
	
			        if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources	r = getResources();
						
						if (r != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the remaining metadata is copied field by field below.
                            playlistExpander = new PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
				
							if (playlistExpander != null) {
								String[]	files = r.getStringArray(filesResId);
								String[]	titles = r.getStringArray(titlesResId);
								String[]	descriptions = r.getStringArray(descriptionsResId);
								String[]	trackTypes = r.getStringArray(trackTypesResId);
			
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.link = currentPlaylist.link;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
		
								// build() returns a new Playlist. The original stays untouched
								// until the static field is replaced below.
								playlist = playlistExpander.addTracks(files, titles, descriptions, 
									trackTypes).build();
							}
						}
					}
	
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						// Cancelled before expanding finished
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the pre-expansion playlist here, because the
							// local variable still refers to the old one at this point.
							AudioService.onPlaylistExpanded(currentPlaylist);
							
							if (playlist != null) {
								Intent	retIntent = new Intent();
				
								retIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								retIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								Audio532660_PlaylistManager.currentPlaylist = playlist;
								retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);								
								
								broadcaster.sendBroadcast(retIntent);
							}
							
							// The save runs on the same worker thread, so any queued intents wait
							// until it completes.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
	        	}
	        	else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	        }
	        else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and set again inside savePlaylist when the input is valid.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        	// Handled in onStartCommand
	        }
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String	action = intent.getAction();
    		
    		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
    		// reach an operation already in progress on the worker. stopSelf then leads to
    		// onDestroy.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			
    			if (playlistStore != null) {
					playlistStore.state = LoaderState.CANCELLED;
    			}
    			
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			
    			stopSelf();
    		}
    	}

    	// The superclass queues every intent, including cancels, and onHandleIntent ignores
    	// ACTION_CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }
}
