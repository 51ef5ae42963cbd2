/*
 * Everything runs on the IntentService worker thread, one intent at a time. read rebuilds a map
 * from the JSON array that AudioCacheSaver.write produced, and onHandleIntent turns the outcome
 * into one local broadcast. That broadcast carries the file name and echoes the caller's
 * MERGE_AND_DELETE flag, which defaults to false, so the receiver knows what to do with the
 * registered map. Malformed JSON and unknown status names are reported as ERROR, just like a
 * failed read.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService before it
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.renrevia.djtemollaremixfullbassofflineterbarubonus.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result becomes the action's last segment, for example a successful load sends the
        // action ending in AudioCacheLoader.broadcast.LOADED.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FILENAME", fileName)
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false)));
    }

    /** Reads what AudioCacheSaver.write wrote. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
            JSONArray items = new JSONArray(bytes.toString("UTF-8"));
            // Entries are inserted in file order into a map of the default size with no delete
            // listener. If the file holds more entries than that size, removeEldestEntry evicts
            // the earliest ones during reading and deletes their downloaded files when they are
            // marked cached.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String key = item.getString("key");
                map.setPath(key, item.getString("path"));
                map.setCached(key, item.getBoolean("cached"));
                map.setProgressAndStatus(key, item.getInt("progress"), CacheItem.CacheItemStatus.valueOf(item.getString("status")));
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
