package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

/**
 * The calls the app's screens make on the bound AudioCacheService.
 */
public interface AudioCacheApi {
    void switchCacheFile(String fileName);

    boolean download(String url);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    boolean isInCache(String url);

    String getCachedPath(String url);
}
