/*
 * Runs download requests one at a time on the IntentService worker thread. Each request names a
 * source URI and a target path in its extras; the file is fetched through HttpDownloader while the
 * service reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that
 * carry the request's own extras. A CANCEL intent is checked in onStartCommand on the main thread,
 * which sets the volatile cancelled flags on the service and on the current ProgressReporter.
 * onProgress then hands that flag back to HttpDownloader. The fromUri and timestamp fields
 * identify the running download, so a cancel aimed at another URI or an older request is ignored.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * These three fields are volatile because the worker thread writes them and onStartCommand and
     * onDestroy read or set them on the main thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    /**
     * This is replaced for each download and shared with onStartCommand and onDestroy, which flag
     * it as cancelled. It stays null until the first download starts.
     */
    ProgressReporter listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; each download starts uncancelled.
        if ("com.belletix.laguwajibnasionalindonesia.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        cancelled = false;
        fromUri = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI");
        // A timestamp of 0 means none was given. The freshness test in onStartCommand then lets
        // any cancel through.
        timestamp = intent.getLongExtra("com.belletix.laguwajibnasionalindonesia.extra.TIMESTAMP", 0L);

        String toPath = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.belletix.laguwajibnasionalindonesia.extra.UNACCEPTABLE_MIME_TYPES");
        // The overwrite flag defaults to true. Pass false to keep and report an existing target
        // file instead of fetching it again.
        boolean overwrite = intent.getBooleanExtra("com.belletix.laguwajibnasionalindonesia.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Returns null when the fetch failed with an IOException, after the error has already been
        // broadcast.
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // The cancelled check comes before the completed one. A download cancelled part-way is
        // therefore reported as cancelled even when downloadFile returned a File.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (downloadedFile != null) {
            broadcastCompleted(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // An existing file is returned without any network access or DOWNLOADING broadcast, so the
        // caller reports it as DOWNLOADED straight away.
        if (!overwrite && toFile.exists()) return toFile;

        // keep Wi-Fi awake while the download runs
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (wifiLock != null) {
            // With reference counting off, the single release in the finally block undoes the
            // acquire. A device that refuses the lock only logs the exception, and the download
            // runs without it.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        try {
            // Receivers learn the resolved absolute path before any bytes arrive, which matters
            // when toPath was a directory.
            broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
            // The reporter gets its own copy of the request intent, whose extras it attaches to
            // every PROGRESS broadcast.
            listener = new ProgressReporter(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
        } catch(IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // The isHeld check covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    @Override
    public void onDestroy() {
        // Raising both flags on destroy makes a download that is still running report cancellation
        // at its next progress callback.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    /**
     * The request's extras are copied first, then FROM_URI and ERROR_MESSAGE are written over
     * them, so receivers can match the error to their request.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Called from onHandleIntent with the download request, and from onStartCommand with the
     * CANCEL intent's extras.
     */
    private void broadcastCancelled(final String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCompleted(final String fromUri, final String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts. It keeps the total size for each
     * broadcast and its own cancelled flag, which the service sets.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            return Math.max((int)(totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                // broadcast progress
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            return cancelled;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.belletix.laguwajibnasionalindonesia.FileDownloader.action.CANCEL")) {
                    final String filterFromUri = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.belletix.laguwajibnasionalindonesia.extra.TIMESTAMP", 0L);

                    // ignore cancel requests older than the current download
                    boolean fresh = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                    if (filterFromUri == null || (filterFromUri.length() > 0 && filterFromUri.equals(fromUri) && fresh)) {
                        cancelled = true;
                        if (listener != null) listener.cancelled = true;
                        broadcastCancelled(fromUri, intent);
                        // Calling stopSelf() with no start id stops the service even while other
                        // requests are still queued.
                        stopSelf();
                    }
                }
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent returns on it without doing
        // anything.
        return super.onStartCommand(intent, flags, startId);
    }
}
