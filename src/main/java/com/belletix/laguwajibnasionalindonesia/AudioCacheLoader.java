package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a cache map from the app's private file of the given name. On success it registers the
 * map with AudioCacheService.putCacheMap and broadcasts LOADED; otherwise FILE_NOT_FOUND or
 * ERROR. Each broadcast carries the filename and passes EXTRA_MERGE_AND_DELETE through. A load
 * has no cancel request, so the CANCELLED that AudioCacheService also listens for is not sent.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.belletix.laguwajibnasionalindonesia.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.belletix.laguwajibnasionalindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.belletix.laguwajibnasionalindonesia.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        if (filename == null || filename.length() == 0) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        if (!getFileStreamPath(filename).exists()) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
            return;
        }
        try {
            AudioCacheService.putCacheMap(filename, readFile(this, filename));
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
        }
    }

    private void broadcast(final String action, final String filename, final boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Reads the map that AudioCacheSaver.writeFile wrote to the private file of that name. */
    static AudioCacheMap readFile(final Context context, final String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        FileInputStream in = context.openFileInput(filename);
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(text.toString());
    }
}
