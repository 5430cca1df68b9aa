/*
 * Runs playlist work on a background worker thread: LOAD reads a playlist file, EXPAND builds a
 * larger playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus in a volatile field and in
 * SharedPreferences under "STATUS", so the static readStatus and isLoading helpers can check
 * progress from another component. Results go out as local broadcasts whose actions are built from
 * getActionPrefix(). The loaded or expanded playlist is kept in a static field that the EXPAND and
 * SAVE actions read. CANCEL is handled in onStartCommand on the main thread, which flags the
 * loader or expander that is running on the worker thread.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio532675_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; it is replaced after a successful load or
     * expansion and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand; once true it stays true for this instance, so later LOAD or
	 * EXPAND intents handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Last status passed to updateStatus; broadcastError and the not-loaded broadcast copy its
	 * name into their extras.
	 */
	private volatile PlaylistStatus status;

    public Audio532675_PlaylistManager() {
        super("Audio532675_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
    }

    /**
     * MAX_AGE 0 turns off the staleness check in loadPlaylist, which needs a positive age; an
     * intent without this extra instead gets the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context in_context, String in_fileName) {
		Intent retval = new Intent(
			getActionPrefix() + "action.LOAD", null, in_context,
			Audio532675_PlaylistManager.class);

		retval.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", in_fileName);
		retval.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return retval;
	}

	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file, and the caller uses
	 * status to tell these apart. The age is the load start time minus the file's timestamp, taken
	 * before the load so slow loading doesn't add to it.
	 */
	private Playlist loadPlaylist(String in_fileName, long in_maxAge) {
		Playlist retval = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long loadingStarted = System.currentTimeMillis();

				loader.load(this, in_fileName);

				if ((loader.isCancelled() == false) && (loader.hasFailed() == false)) {
					// See if this file is too old.

					long fileAge = loadingStarted - loader.timestamp;

					// With a max age of 86,400,000 ms, a file stamped 90,000,000 ms before loading
					// began is STALE; a negative age, meaning a timestamp in the future, is also
					// treated as stale.
					if ((in_maxAge > 0) && ((fileAge < 0) || (fileAge > in_maxAge))) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						retval = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(retval);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
       }

		return retval;
    }
    
    /**
     * Reads the same preferences file that updateStatus writes, named by the action prefix without
     * its trailing dot. Returns UNKNOWN when nothing has been stored yet; the stored string is
     * always an enum name(), so valueOf maps it back.
     */
    static PlaylistStatus readStatus(ContextWrapper in_context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
			in_context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
				retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return retval;
    }

	public static String getActionPrefix() {
		return "com.belletix.laguwajibnasionalindonesia.Audio532675.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist in_playlist) {
        currentPlaylist = in_playlist;
    }

	/**
	 * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
	 * any file. Otherwise a new loader wrapping the playlist replaces the loader field; onDestroy
	 * skips it while status is SAVING.
	 */
	private void savePlaylist(Playlist in_playlist, String in_fileName) {
        if ((in_playlist == null) || (in_fileName == null) || ("".equals(in_fileName))) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(in_fileName, null);
        } else {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(in_playlist);

			try {
				if (loader != null) {
					loader.save(this, in_fileName);
					updateStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", in_fileName);

					broadcaster.sendBroadcast(broadcastIntent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(in_fileName, null);
			}
        }
    }
    
    /**
     * The field is set first so a following broadcastError carries the new status, and commit()
     * writes synchronously, so readStatus sees the value once this returns.
     */
    private void updateStatus(PlaylistStatus in_status) {
        status = in_status;
        
        SharedPreferences prefs =
			getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            
            if (e != null) {
                e.putString("STATUS", in_status.name());
                e.commit();
            }
        }
    }
    
	/**
	 * Sends the current status field, so callers run updateStatus first; the file name and
	 * playlist id extras are added only when not null.
	 */
	private void broadcastError(String in_fileName, String in_playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS",
			status.name());

		if (in_fileName != null) {
			broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME",
				in_fileName);
		}

		if (in_playlistId != null) {
			broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID",
				in_playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper in_context) {
		PlaylistStatus pStatus = readStatus(in_context);

		return pStatus == PlaylistStatus.EXPANDING;
	}

    /**
     * EXPANDING counts as loading as well, so callers treat an expansion as a load still in
     * progress.
     */
    static boolean isLoading(ContextWrapper in_context) {
		PlaylistStatus pStatus = readStatus(in_context);

		return (pStatus == PlaylistStatus.LOADING) || (pStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper in_context) {
		PlaylistStatus pStatus = readStatus(in_context);

		return (pStatus == PlaylistStatus.SAVING) || (pStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast path uses this instance, and they all run from onHandleIntent after
        // onCreate has set it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// While saving, the loader is left alone so a save in progress isn't marked cancelled;
		// otherwise a running or pending loader or expander is stopped when the service is torn
		// down.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent in_intent) {
        if (in_intent != null) {
            String action = in_intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                
                String fileName = in_intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one
                // day.
                long maxAge = in_intent.getLongExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if ((fileName == null) || ("".equals(fileName))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
					Intent broadcastIntent = new Intent();

					// Cancellation is checked first because a cancelled load also returns null,
					// and would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
                    } else if (playlist == null) {
						// Didn't load.

						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader was cancelled or failed.
						broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", fileName);

						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expansion starts from currentPlaylist and four string-array resources whose IDs
                // come in the intent extras; without a current playlist it ends as
                // ERROR_EXPANDING.
                updateStatus(PlaylistStatus.EXPANDING);

                String fileName = null;
                Playlist newPlaylist = null;
				Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                boolean saveAfter = false;
                // Set when the cancel flag is already reported, so the checks after expansion send
                // no second error.
                boolean cancelledBefore = false;

                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    int filesResId = in_intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = in_intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = in_intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = in_intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = in_intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");
                    // Only an empty name turns saving off; a null name with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    saveAfter = !"".equals(fileName) &&
						in_intent.getBooleanExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						cancelledBefore = true;
					} else if (playlistToExpand != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id,
								playlistToExpand.title);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The shuffle and repeat modes are carried over, so the expanded
								// playlist keeps them.
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expander.repeatMode = playlistToExpand.repeatMode;
								newPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                }

				// A cancel that arrives while tracks are being added or built shows up as
				// expander.isCancelled() and wins over any playlist that was built.
				if (!cancelledBefore && (playlistToExpand != null) && (expander != null) && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the playlist as it was before expansion, since
					// currentPlaylist is only replaced below.
					AudioService.onPlaylistExpanded(playlistToExpand);

					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = newPlaylist;

						broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the expanded broadcast, so status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(newPlaylist, fileName);
					}
                } else if (!cancelledBefore) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String fileName = in_intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL can reach work running in
     * onHandleIntent on the worker thread. The intent is still passed to super, where it is queued
     * and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent in_intent, int in_flags, int in_startId) {
        // Kill any loading, expanding or saving if we get the cancel intent.

        if (in_intent != null) {
            String action = in_intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Set a flag so that work in progress ends as cancelled.

				cancelled = true;

				// Kill loading or expanding.

				if (loader != null) {
					// The loader is stopped by setting its state directly, while the expander has
					// a cancel() method; both are then seen by the isCancelled checks in
					// onHandleIntent.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Kill execution.

				stopSelf();
            }
        }

        return super.onStartCommand(in_intent, in_flags, in_startId);
    }
}
