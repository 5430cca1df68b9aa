/*
 * Keeps an in-memory map of audio downloads keyed by source URI, and hands saving, loading,
 * downloading and per-file updates to separate services (AudioCacheSaver, AudioCacheLoader,
 * FileDownloader, AudioCacheUpdater). It learns their results through local broadcasts and
 * re-announces them as its own. Requests arrive as onStartCommand intents or as direct calls on
 * the bound service. The state shared across these paths is the current cacheMap with its file
 * name, a static registry of maps by file name, and the in-flight save and load names. A set of
 * pending URIs and a download counter decide when the service leaves the foreground and saves a
 * changed map.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.belletix.laguwajibnasionalindonesia.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onStartCommand and the LocalBroadcastManager receivers run on the main thread, so the instance
 * fields below are read and written without locks. Only the static registry uses a concurrent map.
 */
public class AudioCacheService extends Service implements CacheConnectionState {

    /**
     * Each receiver field doubles as a registration flag: it is non-null only between its
     * registration in onCreate and its removal in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds the URIs whose downloads this service started or saw start and that have not yet
     * finished, been cancelled or failed. It is created lazily by addPendingUrl and reset to null
     * when the last entry is removed, and isPending treats null as empty.
     */
    private Set<String> pendingUrls;

    /**
     * Registry of cache maps by cache file name, shared by every instance and kept after the
     * service is destroyed. startSaver puts a map here before starting the saver, and switchCache
     * and the loader's LOADED handler read maps back from it by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each of these holds the name of the file whose save or load is in flight, or "" when idle.
     * startSaver and loadFile skip a second request for the same name, and the receivers act only
     * on results whose file name matches, so stale replies are dropped.
     */
    private String savingFile;
    private String loadingFile;

    /**
     * Counts the download() calls that still hold the foreground notification. It is decremented
     * on completion, cancellation, error or immediate release and clamped at zero; reaching zero
     * calls stopForeground.
     */
    private int activeDownloads;

    /**
     * Built once by getNotificationBuilder and reused, so each progress update rebuilds the same
     * notification instead of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Name of the cache file that cacheMap belongs to; it is "" until the first setCurrentFile or
     * load. Save and load commands without a file name fall back to it, and downloads carry it so
     * their replies can be matched after a switch.
     */
    private String currentFile = "";
    /**
     * Name of a file whose load waits for the in-flight save to end. Each saver outcome loads it
     * and clears it, and loadFile clears it when that file is loaded directly.
     */
    private String pendingFile = "";

    /**
     * Dirty tracking compares times rather than using a flag. A save records its start time, and
     * SAVED copies that start time into lastSaveTime. For example, a change at t=100, a save
     * started at 150 and another change at 170 give lastSaveTime=150 < lastChangeTime=170, so the
     * map is still dirty after SAVED.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;

    /**
     * Given to every map that becomes current. It turns the map's file deletion results into
     * DELETED broadcasts, or into ERROR broadcasts that carry the URI.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(final String fromUri, final String path, boolean success) {
            if(success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at field initialisation. onCreate replaces it when it is null or the shared EMPTY_MAP,
     * and switchCache or a loaded preload can replace it later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Attached to every map that becomes current. For every per-URI state change it broadcasts
     * first and then notifies the optional listener field.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheState state) {
            // Every state change makes isSaveNeeded true until a save started after it ends.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, state);
            if(listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before any broadcast helper
        // runs, because every helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and later a notification needs a channel. The id "audio_cache" must match the
        // one used in getNotificationBuilder. The channel has low importance, is hidden on the
        // lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge (false);
            chan.enableLights (false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Reuses the map built at field initialisation unless it is missing or the shared
        // EMPTY_MAP, which must not receive this service's listener.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attaching the listener before any receiver is registered means every state change from
        // the first event onward marks the map dirty.
        cacheMap.statusListener = statusListener;

        // The null checks keep each receiver from being registered twice. Each filter lists the
        // result actions that the matching worker service broadcasts.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver starts with no save in flight, so the first
                // startSaver is not blocked by a leftover name.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Registering the loader receiver starts with no load in flight, so the first
                // loadFile is not blocked by a leftover name.
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belletix.laguwajibnasionalindonesia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed first so that no worker result reaches a service being torn down.
     * Clearing savingFile lets saveIfChanged start a new save even if one was in flight. The save
     * gets the map through the static registry, so it can run after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cacheMap != null) {
            // The map may stay in the static registry, so its listeners are cleared to stop it
            // calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        // With cacheMap null, the public getters return their defaults and the setters do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. ACTION_START and ACTION_SET_ITEM do nothing beyond
        // starting the service, and an unknown action falls through to the return.
        final String action = intent.getAction();
        if(action.equals(AudioCacheService.ACTION_START)) {

        } else if(action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // An absent or empty file name falls back to currentFile. If both are empty,
            // startSaver ignores the empty name and nothing is saved.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0) {
                if(currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Without the extra, the save is forced. With EXTRA_ONLY_IF_CHANGED set to true, it is
            // skipped while lastChangeTime is not after lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if(!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if(action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0) {
                if(currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        } else if(action.equals(AudioCacheService.ACTION_SET_ITEM)) {

        } else if(action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The autoplay PendingIntent is passed through to FileDownloader and comes back with
            // the DOWNLOADED result, where it is fired.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(url, overwrite, autoplay, autoplayIntent);
        } else if(action.equals(AudioCacheService.ACTION_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(url);
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed. The line above calls intent.getAction() without a null check.
        return START_NOT_STICKY;
    }

    /**
     * An empty or null name is ignored. A null map removes the entry, and a non-null map replaces
     * any earlier map stored under the same name.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, when no map was ever registered, or when none is stored
     * under that name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if(filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the live map under currentFile only when a state change came after the last completed
     * save's start time.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Stores a per-file "notfound_" flag in private preferences, which preloadFile checks so it
     * does not ask for that file again. apply() writes asynchronously, so the flag is visible in
     * memory at once but reaches disk later.
     */
    private static void setNotFound(Context context, final String filename) {
        if(filename != null && filename.length() > 0) {

            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips empty names, a null map and a file that is already being saved. The map is registered
     * under the name before the saver starts, so it can be reached through getCacheMap. The start
     * time is recorded now, not at SAVED, so changes made during the save keep the map dirty.
     */
    private void startSaver(final String fileName, final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFile = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If the registry has no map for the file, a fresh empty map becomes current and is
     * registered, and a load is started. Otherwise the registered map gets this service's
     * listeners and becomes current. With updateCurrent set to true, the outgoing map is merged
     * into it first so that entries added meanwhile survive.
     */
    private void switchCache(final String filename, final boolean updateCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.listener = mapListener;
            map.statusListener = statusListener;
            if(updateCurrent && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // currentFile changes only after the map switch, so downloads started afterwards are
        // tagged with the new file.
        currentFile = filename;
    }

    // callbacks for events from AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.belletix.laguwajibnasionalindonesia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    // The save start time, not the current time, becomes lastSaveTime, so any
                    // change made while the save ran still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // A deferred load runs after any outcome of the save, including cancel and
                    // error, because savingFile is now cleared.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.belletix.laguwajibnasionalindonesia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.belletix.laguwajibnasionalindonesia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // callbacks for events from AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.belletix.laguwajibnasionalindonesia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // EXTRA_MERGE_AND_DELETE marks results of preloadFile. Those merge another
                    // file's map into the current one. Plain loads replace the current map
                    // instead.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if(mergeAndDelete) {

                        // merge the preloaded cache into the current one and delete its file
                        boolean updated = false;
                        // A preload of the current file is ignored, as is one whose map is missing
                        // from the registry.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if(map != null) {
                                map.listener = mapListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    // The current map is merged into the preloaded map, and the
                                    // combined map then becomes current.
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // Registering the combined map under currentFile means later saves
                                // and switches use it rather than the older map stored under that
                                // name.
                                AudioCacheService.putCacheMap(currentFile, cacheMap);

                                File path = getFileStreamPath(filename);
                                final String filePath = path.getAbsolutePath();
                                if (path.exists()) {
                                    // The preloaded file is deleted in the background and the
                                    // result is ignored. The not-found flag and the registry
                                    // removal below stop the same file being preloaded again.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    }).execute(filePath);
                                }
                                setNotFound(AudioCacheService.this, filename);
                                if(cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                updated = true;
                            }
                        }
                        if(updated) {
                            // Marking the merge as a change ensures the combined map is written on
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else {
                        // A load result is applied only if its file is still current, so a load
                        // that finishes after the user moved to another file is dropped.
                        if (filename.equals(currentFile)) {
                            // Passing true merges entries gathered while the load ran into the
                            // loaded map.
                            switchCache(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if("com.belletix.laguwajibnasionalindonesia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel is reported only for the load in flight.
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("com.belletix.laguwajibnasionalindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a preload, a missing file is only recorded so that preloadFile skips it next
                // time, and no error is broadcast. For a plain load, the load in flight is
                // reported as an error.
                if(mergeAndDelete) {
                    setNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if("com.belletix.laguwajibnasionalindonesia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during a preload are dropped silently. Only the load in flight reports an
                // error.
                if(!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // callbacks for events from AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater. FileDownloaderReceiver starts it for downloads
         * tagged with a cache file other than the current one. Results are keyed by EXTRA_KEY, not
         * EXTRA_FROM_URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.belletix.laguwajibnasionalindonesia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if(fromUri != null && fromUri.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent is fired before any bookkeeping. A PendingIntent
                    // that was already cancelled is ignored.
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // NOOP
                            }
                        }
                    }

                    // Only a URI this service still counts as pending releases a download slot.
                    // Any other URI is just announced as DOWNLOADED.
                    if(isPending(fromUri)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Releasing the last slot saves the map if it changed and removes the
                        // foreground notification.
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if("com.belletix.laguwajibnasionalindonesia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the slot of a pending URI and broadcasts
                // nothing.
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if(fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if("com.belletix.laguwajibnasionalindonesia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update only releases the slot of a pending URI and broadcasts nothing.
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if(fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // callbacks for events from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // forCurrent is true when the download was tagged with the current cache file.
            // Otherwise an event is still applied to the current map only if that map reports the
            // URI as ready.
            String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean forCurrent = (cacheFile != null && cacheFile.equals(currentFile));

            // Marks the URI as downloading and pending, then announces it along with its target
            // path.
            if ("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || cacheMap.isReady(fromUri))) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            if ("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The current map is updated when the download belongs to it or when it also
                    // knows the URI as ready.
                    boolean saveFromCache = forCurrent || cacheMap.isReady(fromUri);
                    if (saveFromCache) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // NOOP
                                }
                            }
                        }

                        // Computed before the URI leaves pendingUrls, because isPending would
                        // return false after the removal.
                        boolean updateActive = forCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        if (updateActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is sent to AudioCacheUpdater,
                    // which receives the original extras plus the file name, key and path. This
                    // can run together with the block above when the current map also knows the
                    // URI.
                    if(!forCurrent) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values must be non-empty, so a download that carried no cache
                        // file name is never forwarded.
                        if (cacheFile != null && !cacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFile);
                            updateIntent.putExtra(EXTRA_KEY, fromUri);
                            updateIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the shared notification. It does not change the map or
                // send a broadcast.
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || cacheMap.isReady(fromUri))) {
                    final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                    final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // extract file name
                    if (path == null) {
                        path = "";
                    } else {
                        // Keeps only the last path segment. For example, "/data/cache/song.mp3"
                        // becomes "song.mp3". If there is no '/', a backslash is tried, and a path
                        // with neither separator stays unchanged.
                        int slashPos = path.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = path.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            path = path.substring(slashPos + 1);
                        }
                    }

                    // setProgress takes int values, so the long byte counts are narrowed and stay
                    // exact only up to Integer.MAX_VALUE.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in download, so progress replaces the
                    // foreground notification's text and bar.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || cacheMap.isReady(fromUri))) {
                    // The state is set to CANCELLED before the slot is released. A download for
                    // the current file releases a slot even when it is no longer in pendingUrls.
                    cacheMap.setState(fromUri, CacheState.CANCELLED);
                    if (forCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || cacheMap.isReady(fromUri))) {
                    cacheMap.setState(fromUri, CacheState.ERROR);
                    // A non-empty message from the downloader is forwarded. Otherwise a generic
                    // error with an empty message is sent.
                    String errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errMsg != null && errMsg.length() > 0) {
                        broadcastErrorMessage(errMsg);
                    } else {
                        broadcastError();
                    }
                    if (forCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A strict comparison: if a change and a save start share the same millisecond, the map counts
     * as saved.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on first use. The channel id matches the one created in onCreate, and the
     * ongoing, alert-once settings keep progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(final String fileName) {
        // Always saves the live current map, whatever file name is given.
        startSaver(fileName, cacheMap);
    }

    /**
     * ArraySet ignores duplicates, so a URI reported twice is still removed by a single
     * completion.
     */
    private void addPendingUrl(final String fromUri) {
        if(pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // BROADCASTS
    ////////////////////////////////////////////////////////////////////////////////////////////////
    LocalBroadcastManager broadcastManager;

    public static final String BROADCAST_SAVED = "com.belletix.laguwajibnasionalindonesia.AudioCache.broadcast.SAVED";
    public static final String EXTRA_FILENAME = "com.belletix.laguwajibnasionalindonesia.extra.FILENAME";

    final void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    public static final String BROADCAST_CANCELLED = "com.belletix.laguwajibnasionalindonesia.AudioCache.broadcast.CANCELLED";

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    public static final String BROADCAST_ERROR = "com.belletix.laguwajibnasionalindonesia.AudioCache.broadcast.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE";

    final void broadcastErrorMessage(final String errMsg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errMsg);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the single-argument variant, this one also carries the URI, under EXTRA_FILE.
     */
    final void broadcastErrorMessage(final String fromUri, final String errMsg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errMsg);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // A generic error is an ERROR broadcast whose message is the empty string.
        broadcastErrorMessage("");
    }

    public static final String BROADCAST_LOADED = "com.belletix.laguwajibnasionalindonesia.AudioCache.broadcast.LOADED";

    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    public static final String BROADCAST_DOWNLOADING = "com.belletix.laguwajibnasionalindonesia.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.belletix.laguwajibnasionalindonesia.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.belletix.laguwajibnasionalindonesia.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.belletix.laguwajibnasionalindonesia.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED = "com.belletix.laguwajibnasionalindonesia.AudioCache.broadcast.DELETED";

    public static final String EXTRA_FROM_URI = "com.belletix.laguwajibnasionalindonesia.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.belletix.laguwajibnasionalindonesia.extra.TO_PATH";

    final void broadcastDownloading(final String fromUri, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    public static final String EXTRA_PROGRESS_BYTES = "com.belletix.laguwajibnasionalindonesia.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.belletix.laguwajibnasionalindonesia.extra.TOTAL_BYTES";

    /**
     * The state travels as its enum name and the URI under EXTRA_FILE, not EXTRA_FROM_URI, so
     * receivers must read those keys.
     */
    final void broadcastStatusChange(final String fromUri, final CacheState state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // ACTIONS
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String ACTION_START = "com.belletix.laguwajibnasionalindonesia.AudioCache.action.START";
    /**
     * Both actions accept an optional EXTRA_FILENAME that falls back to currentFile. Saving also
     * reads EXTRA_ONLY_IF_CHANGED.
     */
    public static final String ACTION_SAVE_CACHE = "com.belletix.laguwajibnasionalindonesia.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.belletix.laguwajibnasionalindonesia.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.belletix.laguwajibnasionalindonesia.AudioCache.action.SET_ITEM";

    public static final String ACTION_DOWNLOAD = "com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD";
    public static final String EXTRA_OVERWRITE = "com.belletix.laguwajibnasionalindonesia.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUTOPLAY = "com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY";

    public static final String ACTION_DELETE = "com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE";
    public static final String EXTRA_TIMESTAMP = "com.belletix.laguwajibnasionalindonesia.extra.TIMESTAMP";
    /**
     * Set on loader requests by preloadFile, and read back from loader results to choose the merge
     * path.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.belletix.laguwajibnasionalindonesia.extra.MERGE_AND_DELETE";
    /**
     * Keys used for the URI and file path when talking to AudioCacheUpdater.
     */
    public static final String EXTRA_KEY = "com.belletix.laguwajibnasionalindonesia.extra.KEY";
    public static final String EXTRA_PATH = "com.belletix.laguwajibnasionalindonesia.extra.PATH";

    public static final String EXTRA_STATUS = "com.belletix.laguwajibnasionalindonesia.extra.STATUS";
    public static final String EXTRA_FILE = "com.belletix.laguwajibnasionalindonesia.extra.FILE";

    public static final String EXTRA_ONLY_IF_CHANGED = "com.belletix.laguwajibnasionalindonesia.extra.ONLY_IF_CHANGED";
    /**
     * Tags each download with the cache file that was current when it started, so
     * FileDownloaderReceiver can route its results.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belletix.laguwajibnasionalindonesia.extra.AUDIO_CACHE_FILENAME";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // LISTENER
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private StatusListener listener;

    public final void setProgress2(final String url, int progress) {
        // The setters below act on the current map only and do nothing once onDestroy has cleared
        // it.
        if(cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setStatus(final String url, CacheState state) {
        if(cacheMap != null) {
            cacheMap.setState(url, state);
        }
    }

    public final void setDownloaded(final String url, boolean downloaded) {
        if(cacheMap != null) {
            cacheMap.setDownloaded(url, downloaded);
        }
    }

    /**
     * Throws NullPointerException on a null name, and ignores an empty one or the current one.
     * With no file chosen yet, it switches with a merge, so entries gathered so far move into the
     * new file's map.
     */
    public final void setCurrentFile(final String newFile) {
        if(newFile.length() > 0) {
            if(cacheMap != null) {
                if(newFile.equals(currentFile)) {
                    return;
                }
                if(currentFile == null || currentFile.length() <= 0) {
                    switchCache(newFile, true);
                    return;
                }
                // keep the current cache in memory and save it
                AudioCacheService.putCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            // Reached even when cacheMap is null after onDestroy, so the switch still runs and
            // sets up a map for the new file.
            switchCache(newFile, false);
        }
    }

    final boolean isPending(final String fromUri) {
        // A null URI and a null set both count as not pending.
        boolean result = false;

        if(pendingUrls != null && fromUri != null) {
            if(pendingUrls.contains(fromUri)) {
                result = true;
            }
        }
        return result;
    }

    public final boolean downloadFile(final String fromUri) {
        // Uses the defaults: no overwrite, no autoplay, no autoplay intent.
        return download(fromUri, false, false, null);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // API ENTRY POINTS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public final void preloadFile(final String filename) {
        // Throws on a null name. A preload is skipped for the current file and for any file
        // previously marked not found. Otherwise the loader runs with the merge flag, and its
        // result goes through the merge path of AudioCacheLoaderReceiver.
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    public final CacheItem getCacheItem(final String url) {
        // Falls back to CacheItem.empty() when no map is current.
        if(cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isReady(final String fromUri) {
        if(cacheMap != null) {
            return cacheMap.isReady(fromUri);
        }
        return false;
    }

    public final boolean isCached(final String fromUri) {
        if(cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getFilePath(final String fromUri) {
        // Falls back to "" when no map is current.
        if(cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    final void loadFile(final String filename) {
        // The name is recorded as loading before the service starts, so a repeated request for the
        // same file is ignored until a result clears it.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            if(filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true at once, without taking a second slot or
        // touching the notification.
        if(isPending(fromUri)) {
            return true;
        }

        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Every other call takes a slot and enters the foreground immediately. Each exit path
        // below either leaves the slot with a pending URI, to be released by a later broadcast, or
        // gives it back through releaseDownload.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only skips this cache check. A URI marked as cached whose file is missing
            // falls through and is downloaded again.
            if(!overwrite && cacheMap.isCached(fromUri)) {
                final String toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if(file.exists()) {
                    // The file is already on disk, so the URI is marked READY and announced with
                    // ALREADY_IN_CACHE instead of DOWNLOADED.
                    cacheMap.setState(fromUri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(intent);
                    releaseDownload();
                    return true;
                }
            }
            // With no network, or with a null map or an empty URI, the call releases its slot and
            // returns false.
            if(NetworkUtils.isAvailable()) {
                cacheMap.setState(fromUri, CacheState.QUEUED);
                new File(cacheMap.getCacheDir()).mkdirs();
                final String path = cacheMap.getTempPath(fromUri);
                // The temporary path is stored as the URI's file path before the download starts,
                // and the downloader is given that same path.
                cacheMap.setFilePath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                intent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current file, so a result that arrives after a switch
                // goes to AudioCacheUpdater instead of the new map.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always receives false here, whatever overwrite was passed in.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.belletix.laguwajibnasionalindonesia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // The URI is added after the downloader starts. From then on, repeat calls for it
                // return early.
                addPendingUrl(fromUri);
                return true;
            }
        }
        releaseDownload();
        return false;
    }

    private void releaseDownload() {
        // Unlike the receivers, releasing the last slot here does not save the map.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    public final void cancelDownload(final String fromUri) {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cacheMap.getState(fromUri);
            // A cancel is sent only while the URI is queued or downloading. The outcome arrives
            // later in FileDownloaderReceiver's CANCELLED branch.
            if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);

                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Requires a current map, a non-empty URI and an available network. A URI that is not
        // cached returns false.
        if(cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable()) {
            if(cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if(file.exists()) {
                        // The deletion runs in the background. When the callback runs, the service
                        // may be destroyed or may hold a different map, hence the null check on
                        // cacheMap.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if(success) {
                                    if(cacheMap != null) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setState(fromUri, CacheState.READY);
                                    }
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                    } else {
                        // A file that is already gone is treated as deleted at once: the URI is
                        // marked not downloaded and READY, and no broadcast is sent.
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setState(fromUri, CacheState.READY);
                    }
                }
                // Returns true for any cached URI, even when its path is empty and nothing is
                // deleted.
                return true;
            }
        }
        return false;
    }
}
