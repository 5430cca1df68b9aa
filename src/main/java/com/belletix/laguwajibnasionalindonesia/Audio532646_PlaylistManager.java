/*
 * Runs playlist load, expand and save jobs as a background intent service and reports each outcome
 * through local broadcasts. Work arrives as intents whose action picks the branch in
 * onHandleIntent, while a cancel intent is intercepted earlier in onStartCommand to flip shared
 * volatile flags and stop the worker objects. Every step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static query methods can read progress from any
 * Context. The static loadedPlaylist links the jobs: a load or expand stores its result there, and
 * a later expand or save reads it.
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

public class Audio532646_PlaylistManager extends IntentService
{	
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE act on whatever it holds when
	 * their intent is handled.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these workers on the main
	 * thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio532646_PlaylistManager()
	{
		super("Audio532646_PlaylistManager");		
	}
	
	/**
	 * Builds the intent that starts a LOAD job for the given file.
	 */
	static Intent createLoadIntent(Context context, String mediaFilename)
	{
		Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.action.LOAD",
				null, context, Audio532646_PlaylistManager.class);
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", mediaFilename);
		// A max age of 0 switches off the staleness check in loadPlaylist, whose test needs maxAge
		// > 0, so the file is used however old it is.
		intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the file is stale, missing, unreadable, cancelled
	 * or failed, with the status set to match.
	 */
	private Playlist loadPlaylist(String mediaFilename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try
			{
				// The clock is read before load runs, so the age is measured against the moment
				// the request started.
				long currentModified = System.currentTimeMillis();
				loader.load(this, mediaFilename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = currentModified - loader.timestamp;
					// A negative age (timestamp after now) counts as stale too. For example, with
					// maxAge 86400000 and a timestamp 172800000 ms old, age > maxAge, so the
					// result is STALE and null.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// If the loader is cancelled or fails without throwing, no status is set here
					// and the caller's LOADING remains.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} 
			} 
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return playlist;
	}	
	
	/**
	 * Reads the persisted status, so callers in other components need no reference to the service.
	 * valueOf accepts the stored text because setStatus writes name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences settings = context.getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager", 
	    		Context.MODE_PRIVATE);
	    if (settings != null && settings.contains("STATUS"))
	    	status = PlaylistStatus.valueOf(settings.getString("STATUS", 
	    			PlaylistStatus.UNKNOWN.name()));
	    return status;
	}
		
	public static String getActionPrefix()
	{
		return "com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saves to mediaFilename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name,
	 * or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String mediaFilename)
	{
		if (playlist != null && mediaFilename != null && !"".equals(mediaFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, mediaFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent _intent = new Intent();
                _intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.PLAYLIST_SAVED");
                _intent.addCategory(Intent.CATEGORY_DEFAULT);					
                _intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", mediaFilename);
                broadcastManager.sendBroadcast(_intent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(mediaFilename, null);		
	}	
	
	/**
	 * Updates the field and the stored copy. commit() writes synchronously, so getStatus sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
	    SharedPreferences settings = getSharedPreferences("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager", 
	    		Context.MODE_PRIVATE);
	    if (settings != null)
	    {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null)
		    {
			    editor.putString("STATUS", value.name());		    
			    editor.commit();		    	    	
		    }
	    }
	}
	
	/**
	 * Sends the ERROR broadcast. It carries the current status field, so setStatus must run first
	 * to report the right cause.
	 */
	private void broadcastError(String mediaFilename, String playlistId)
	{
		Intent _intent = new Intent();
        _intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.ERROR");
        _intent.addCategory(Intent.CATEGORY_DEFAULT);					
        _intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", status.name());
        if (mediaFilename != null)
        	_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", mediaFilename);
        if (playlistId != null)
        	_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(_intent);        		
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving here and as loading in isLoading, so an expansion reads as
		// busy to both checks.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is running, the loader is left alone and is not marked cancelled; the
		// expander below is cancelled in every state.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String mediaFilename = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
			// Intents built without the extra get a one-day limit of 86400000 ms, whereas
			// createLoadIntent always passes 0.
			long maxAge = intent.getLongExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (mediaFilename == null || "".equals(mediaFilename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(mediaFilename, null);
				return;				
			}
			Playlist playlist = loadPlaylist(mediaFilename, maxAge);
			// Checked after the load returns, because a cancel intent can set these flags on the
			// main thread while the load is running.
			if (cancelled || (loader != null && loader.isCancelled()) || 
				(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(mediaFilename, null);
				return;
			}
			if (playlist != null)
			{
	            if (playlist != null)
	            {
                    Intent _intent = new Intent();
                    _intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver that calls getLoadedPlaylist sees
                    // the new playlist.
                    loadedPlaylist = playlist;
					_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", mediaFilename);
					_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(_intent);
	            }
			}
			else
			{
                Intent _intent = new Intent();
                _intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                _intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the loader gave up without an exception.
                _intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", status.name());
				_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", mediaFilename);
				broadcastManager.sendBroadcast(_intent);
			}
		}
		else if ("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist playlistExpanded = null;
			// EXPAND does not read a file; a LOAD or setLoadedPlaylist must already have filled
			// loadedPlaylist.
			playlist = loadedPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// The four array ids default to 0 when absent, so callers must send every one for
			// getStringArray to find them.
			int filesResId = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String mediaFilename = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
			// "".equals(null) is false, so a missing name with the save flag set still triggers
			// savePlaylist, which then reports ERROR_SAVING.
			boolean autoSave = !"".equals(mediaFilename) && 
					intent.getBooleanExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
			        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			        if (expander != null)
			        {
		        		// The four arrays are handed to addTracks together, which pairs their
		        		// entries as files, titles, descriptions and track types.
		        		String[] files = resources.getStringArray(filesResId);
		        		String[] titles = resources.getStringArray(titlesResId);
		        		String[] descriptions = resources.getStringArray(descriptionsResId);
		        		String[] trackTypes = resources.getStringArray(trackTypesResId);
		        		
		        		// The expander starts with the playlist's metadata before the resource arrays
		        		// are applied.
		        		expander.description = playlist.description;
		        		expander.imageUrl = playlist.imageUrl;
		        		expander.link = playlist.link;
		        		expander.author = playlist.author;
		        		
		        		playlistExpanded = expander.
		        				addTracks(files, titles, descriptions, trackTypes).
		        				build();
			        }                    
				}
			}
			
			// A cancel can arrive while build runs, so this check wins over a finished result.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;				
			}
			if (playlistExpanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				
	            if (playlistExpanded != null)
	            {
                    Intent _intent = new Intent();
                    _intent.setAction("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE writes the
                    // expanded tracks.
                    loadedPlaylist = playlistExpanded;
					_intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
					broadcastManager.sendBroadcast(_intent);
	            }

				// Saving runs only after the EXPANDED broadcast, so receivers learn of the
				// expansion before SAVING or SAVED is recorded.
				if (autoSave)
					savePlaylist(playlistExpanded, mediaFilename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.action.SAVE".equals(action))
		{
			// Saves whatever loadedPlaylist holds at this moment.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME"));
		}
        else if ("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.action.CANCEL".equals(action))
        {
        	// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels the same workers again if
				// they are still running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but its onHandleIntent branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
