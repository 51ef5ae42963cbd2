package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

/**
 * The state of one URL in the audio cache: where its file is, whether that file is downloaded,
 * and how far a download has come.
 */
public class CacheItem {
    public enum CacheItemStatus {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    CacheItemStatus status = CacheItemStatus.READY;
    int progress;
    String path = "";
    boolean cached;

    /** A fresh item for a URL the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
