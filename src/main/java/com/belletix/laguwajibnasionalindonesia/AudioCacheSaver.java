package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a filename (AudioCacheService.getCacheMap) to the app's
 * private file of that name, and answers with a SAVED, CANCELLED (no map registered any more) or
 * ERROR local broadcast. Started as a foreground service, it shows a small notification while it
 * runs.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.belletix.laguwajibnasionalindonesia.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.belletix.laguwajibnasionalindonesia.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.belletix.laguwajibnasionalindonesia.AudioCacheSaver.broadcast.ERROR";

    /** Not R.id.audio_download_notification: stopping this one must not remove the download's. */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService call is answered here on the main thread, not when the
        // queued intent's turn comes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, buildNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent != null ? intent.getStringExtra(AudioCacheService.EXTRA_FILENAME) : null;
        if (filename == null || filename.length() == 0) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            writeFile(this, filename, map);
            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    private void broadcast(final String action, final String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Writes the map to a temporary private file and renames it over the file of that name, so a
     * failed write leaves the previous file whole. Synchronized, as the updater writes too.
     */
    static synchronized void writeFile(final Context context, final String filename, final AudioCacheMap map) throws IOException, JSONException {
        final byte[] bytes = map.toJson().getBytes("UTF-8");
        final String tempName = filename + ".tmp";
        FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        final File temp = context.getFileStreamPath(tempName);
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            temp.delete();
            throw new IOException("Unable to write " + filename);
        }
    }

    /** The notification of the saver and the updater, on the "audio_cache" channel. */
    static Notification buildNotification(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
