/*
 * Callback told of a cache entry's new status, by its key.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
