/*
 * Marks one URL as downloaded in a named cache file on the IntentService worker thread.
 * onHandleIntent ignores any other action without broadcasting, picks or builds the map, sets its
 * path, cached flag and status, and saves it with AudioCacheSaver.write. The result broadcast
 * echoes the file name, key, path and autoplay extras so its receiver can follow up.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME, which need
 * not be the active one, saves that file and broadcasts SAVED, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.renrevia.djtemollaremixfullbassofflineterbarubonus.";
    private static final String EXTRA = PREFIX + "extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            // The file's registered map, else the file itself, else a new one.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A registered map is changed in place, so the live cache sees the update; a map read
            // from the file is not registered, and only the saved file changes.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // AUTOPLAY defaults to false, and AUTOPLAY_INTENT is passed through as received, null if
        // it was absent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", fileName)
                .putExtra(EXTRA + "KEY", key)
                .putExtra(EXTRA + "PATH", path)
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
    }
}
