/*
 * Holds the download state of each audio URL and caps how many URLs are kept. Writers go through
 * item, which inserts a missing entry, while getItem and isCached answer without inserting.
 * Because the map is access-ordered, a plain get reorders entries, so even the getters hold the
 * lock. createPath and getDirectory only build file locations under the public Music folder and
 * touch no map state.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URL to CacheItem, in access order. Past its size the least recently used entry
 * is dropped and its downloaded file deleted. The savers read it on their worker threads, so every
 * access goes through the map's lock.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    public interface Listener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With maxSize 0 every insertion is evicted at once, so writes to EMPTY_MAP leave it empty.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
    private static final String FOLDER = "djtemollaremixfullbassofflineterbarubonus";

    /**
     * Told only when setStatus actually changes a status; while it is null no one is notified.
     */
    public StatusListener statusListener;
    public Listener deleteListener;
    private final int maxSize;

    public AudioCacheMap(int maxSize, Listener deleteListener) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Example with maxSize 2: after inserting A and B, get(A) moves A to the end, so putting C
        // makes the size 3 and B, now eldest, is dropped.
        if (size() <= maxSize) {
            return false;
        }
        CacheItem item = eldest.getValue();
        // Only a downloaded item with a non-empty path has a file to delete; the entry is dropped
        // either way, and the listener hears whether the file deletion succeeded.
        if (item.cached && item.path.length() > 0) {
            boolean success = new File(item.path).delete();
            if (deleteListener != null) {
                deleteListener.onDeleteResult(eldest.getKey(), item.path, success);
            }
        }
        return true;
    }

    /**
     * Not synchronized itself; every caller is a synchronized method, so the get-then-put runs
     * under the map's lock.
     */
    private CacheItem item(String url) {
        CacheItem item = get(url);
        if (item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String url) {
        return containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = get(url);
        // A missing URL is answered with CacheItem.empty() and nothing is inserted, unlike item.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String url) {
        return getItem(url).status;
    }

    public synchronized void setStatus(String url, CacheItem.CacheItemStatus status) {
        CacheItem item = item(url);
        // Setting the status it already has changes nothing and sends no notification.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.CacheItemStatus status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = get(url);
        return item != null && item.cached;
    }

    public synchronized void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    /** The file name of the item's path. */
    public synchronized String getName(String url) {
        return new File(getPath(url)).getName();
    }

    /** A file in the cache directory named after the URL's last path segment. */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // When the URL has no last path segment, its hash in hex names the file; URLs that share a
        // last segment get the same path.
        if (name == null || name.length() == 0) {
            name = Integer.toHexString(url.hashCode());
        }
        return new File(getDirectory(), name).getPath();
    }

    /** The app's folder under the public Music directory. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), FOLDER).getPath();
    }

    /** Adds the other map's entries that this one lacks. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then the other. Keys already here keep their own item, and added entries
        // go to the end as most recently used, so a merge past maxSize evicts this map's oldest
        // entries. The CacheItem objects are shared with the other map, not copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entrySet()) {
                if (!containsKey(entry.getKey())) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
