package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: takes the map
 * registered under EXTRA_AUDIO_CACHE_FILENAME (or reads that file, or starts an empty map when
 * there is none), marks EXTRA_KEY downloaded at EXTRA_PATH, writes the file and broadcasts SAVED
 * or ERROR with all the request's extras. Started as a foreground service, it shows a small
 * notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.belletix.laguwajibnasionalindonesia.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.belletix.laguwajibnasionalindonesia.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.belletix.laguwajibnasionalindonesia.AudioCacheUpdater.broadcast.ERROR";

    /** Apart from the saver's and the download's, so each service removes only its own. */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.readFile(this, filename) : new AudioCacheMap(null);
            }
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, map);
            broadcast(BROADCAST_SAVED, intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    private void broadcast(final String action, final Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
