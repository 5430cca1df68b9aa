package com.belletix.laguwajibnasionalindonesia;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The in-memory download cache of one cache file: a map from a track's URL to its CacheItem. All
 * access is synchronized on the map, since the saver and updater read and write it on their
 * worker threads. Listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    /** Shared stand-in for "no map"; AudioCacheService replaces it before writing anything. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    private static final String CACHE_DIR = "/Android/data/com.belletix.laguwajibnasionalindonesia/cache/audio";

    public volatile FileDeleteListener listener;
    public volatile StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * Takes in a copy of each of the other map's entries whose URL this map lacks.
     */
    public void mergeFrom(final AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** True when the map holds an entry for the URL. */
    public synchronized boolean isReady(final String url) {
        return url != null && items.containsKey(url);
    }

    /** True when the URL's file is downloaded and its path known. */
    public synchronized boolean isCached(final String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null && item.pinned && item.fileName != null && item.fileName.length() > 0;
    }

    /** Tells the status listener when the state really changes. */
    public void setState(final String url, final CacheItem.CacheState state) {
        if (url == null || state == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(url);
            changed = item.state != state;
            item.state = state;
        }
        final StatusListener statusListener = this.statusListener;
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    /** NONE when the URL has no entry. */
    public synchronized CacheItem.CacheState getState(final String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(final String url, final boolean downloaded) {
        if (url != null) {
            obtain(url).pinned = downloaded;
        }
    }

    /** Stores the playback position in milliseconds. */
    public synchronized void setProgress(final String url, final int progress) {
        if (url != null) {
            obtain(url).progress = progress;
        }
    }

    /** The URL's entry, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(final String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The full path of a cached file, from its URL or from its item's file name (the screens ask
     * with CacheItem.fileName); "" when the URL has no entry or no file.
     */
    public synchronized String getFilePath(final String urlOrFileName) {
        if (urlOrFileName == null || urlOrFileName.length() == 0) return "";
        CacheItem item = items.get(urlOrFileName);
        if (item == null) return getCacheDir() + "/" + urlOrFileName;
        return item.fileName != null && item.fileName.length() > 0 ? getCacheDir() + "/" + item.fileName : "";
    }

    /** Records the file of a URL; the file is in getCacheDir(), so only its name is kept. */
    public synchronized void setFilePath(final String url, final String path) {
        if (url != null) {
            obtain(url).fileName = path != null && path.length() > 0 ? new java.io.File(path).getName() : "";
        }
    }

    /**
     * The file in getCacheDir() that a download of the URL goes to: the URL's hash and its last
     * path segment, so that equal file names from different URLs do not meet.
     */
    public String getTempPath(final String url) {
        String name = url != null ? url : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        return getCacheDir() + "/" + Integer.toHexString(url != null ? url.hashCode() : 0) + "_" + name;
    }

    /** The folder of the downloaded files on external storage. */
    public String getCacheDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + CACHE_DIR;
    }

    /** The map as JSON: an object from each URL to its item's fields. */
    public synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("state", item.state.name());
            value.put("pinned", item.pinned);
            value.put("fileName", item.fileName != null ? item.fileName : "");
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        return json.toString();
    }

    /** Reads what toJson wrote; an unknown state reads as NONE. The map has no listeners yet. */
    public static AudioCacheMap fromJson(final String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String url = keys.next();
            JSONObject value = json.getJSONObject(url);
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(value.optString("state", "NONE"));
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.pinned = value.optBoolean("pinned", false);
            item.fileName = value.optString("fileName", "");
            item.progress = value.optInt("progress", 0);
            map.items.put(url, item);
        }
        return map;
    }

    private CacheItem obtain(final String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private static CacheItem copyOf(final CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.pinned = item.pinned;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
