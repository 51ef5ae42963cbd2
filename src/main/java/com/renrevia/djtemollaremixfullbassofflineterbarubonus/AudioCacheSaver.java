/*
 * Persists a registered cache map on the IntentService worker thread. onStartCommand first puts
 * the service in the foreground, then onHandleIntent looks up the map by the FILENAME extra, hands
 * it to write and broadcasts the outcome with the file name. write and startForeground are static,
 * so AudioCacheUpdater reuses both, and AudioCacheLoader.read parses what write produces.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files, then
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.renrevia.djtemollaremixfullbassofflineterbarubonus.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start command before the intent is queued, so the service is already in
        // the foreground while it writes.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // A file name with no registered map is reported as ERROR and its file is left as it was.
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FILENAME", fileName));
    }

    /** Services started with startForegroundService show this quiet notification while they work. */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // AudioCacheUpdater passes the same notification id, so both services use one
        // notification.
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }

    /** One JSON object for each entry, least recently used first, so a load keeps the order. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        JSONArray items = new JSONArray();
        try {
            // The lock stops other threads from adding, removing or reordering entries
            // mid-iteration. Only the JSON is built under it; the file is written after the lock
            // is released.
            synchronized (map) {
                for (Map.Entry<String, CacheItem> entry : map.entrySet()) {
                    CacheItem item = entry.getValue();
                    items.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                            .put("progress", item.progress).put("path", item.path).put("cached", item.cached));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces whatever the file held before.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(items.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
