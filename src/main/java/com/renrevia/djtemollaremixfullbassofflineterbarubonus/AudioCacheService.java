/*
 * Keeps a map of audio URLs to cached-download state for one named cache file at a time. It drives
 * other services for the actual work: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader persist and read maps, and AudioCacheUpdater records results for a file that is
 * no longer current. Requests go out by starting those services, and their results come back as
 * local broadcasts to four receivers. The receivers update the current map and rebroadcast under
 * AudioCache actions. Maps reach the saver and loader by name through the static cacheMaps
 * registry, and savingFileName, loadingFileName, queuedUrls and activeDownloads hold the progress
 * of those exchanges. onCreate must run before anything else, because it sets up
 * localBroadcastManager, notificationManager and the receivers.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind through onBind and call the public methods directly, or start the service
 * with an AudioCache action that onStartCommand dispatches; both routes act on whichever map is
 * current at the time of the call.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Capacity given to every AudioCacheMap this service creates, at field setup, in selectFile
     * and in onCreate; getDefaultCacheSize exposes it to other classes in the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    private static final String PREFERENCES_FILENAME = "AudioCacheService";
    /**
     * Joined with a cache file name to form the boolean preference key that setNotFound writes and
     * mergeAndDeleteCache reads; once set for a name, later merge requests for that name return
     * without starting the loader.
     */
    private static final String PREFERENCE_NOT_FOUND = "notfound_";
    /**
     * Static, so registered maps outlive a single service instance. It is created lazily by
     * putCacheMap, so readers must handle null before the first put. putCacheMap and getCacheMap
     * filter null and empty keys, and putCacheMap turns a null value into a removal, which matters
     * because ConcurrentHashMap rejects null keys and values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the one save whose result is awaited, or empty when none; the saver receiver ignores
     * reports for any other name, and startSaver will not start a second save of this same name
     * while it is set.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the one load whose result is awaited, or empty; startLoader skips a repeat request
     * for this name, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches act
     * only on this name.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs whose completion should lower activeDownloads. It is set back to null when it empties,
     * so every reader checks for null first, which isQueued does for callers.
     */
    private Set<String> queuedUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started through startForegroundNotification that have not yet finished,
     * been cancelled or failed; never left below zero.
     */
    private int activeDownloads;
    /**
     * Stamped by every item status change and by each load or merge; hasPendingChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Optional outside listener; itemListener forwards every status change to it when it is
     * non-null.
     */
    private StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file that cacheMap belongs to; empty until switchCacheFile selects one.
     * requestDownload and cancelDownload send it as AUDIO_CACHE_FILENAME, and
     * FileDownloaderReceiver compares the echoed value with it to decide isCurrent.
     */
    private String currentFileName = "";
    private String pendingLoadName = "";
    /**
     * Handed to each map as its delete listener. A successful delete becomes a DELETED broadcast,
     * and a failure becomes an ERROR broadcast whose message names the path and whose FILE extra
     * holds the key.
     */
    private AudioCacheMap.Listener cacheMapListener = new AudioCacheMap.Listener() {

        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map every public method works on. It is replaced by selectFile and by a merge-and-delete
     * load and set to null in onDestroy, which is why the public methods check it for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);
    /**
     * Attached as the status listener of each map that becomes current. Stamping lastChangeTime
     * here means any status change at all marks the cache as needing a save.
     */
    private StatusListener itemListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            // The qualified this refers to the enclosing service, since an unqualified name here
            // could resolve inside the anonymous listener instead.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            broadcastItemStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Takes the replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a file other than the current one; in these replies the KEY extra carries the
     * downloaded URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The autoplay intent is sent before any bookkeeping. A DOWNLOADED broadcast goes out
            // whether or not the URL was queued here, but only a queued URL lowers the download
            // count.
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    String cachedPath = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.PATH");
                    if (intent.getBooleanExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.AUTOPLAY", false)) {
                        PendingIntent pendingPlayIntent = intent.getParcelableExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.AUTOPLAY_INTENT");
                        if (pendingPlayIntent != null) {
                            try {
                                pendingPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Here fileName holds the URL from the KEY extra, so this is the same
                    // membership test the downloader receiver makes on its URLs.
                    if (isQueued(fileName)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fileName);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(fileName, cachedPath);
                        // activeDownloads goes up once for each started download and comes
                        // down here, and on every cancelled or failed download of the current or a
                        // queued item. It is clamped at zero. The last one to finish persists
                        // unsaved changes and drops the foreground notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    broadcastDownloaded(fileName, cachedPath);
                }
                return;
            }
            // A cancelled or failed update sends no broadcast of its own; it only releases the
            // count held for a queued URL, so the notification can still be dropped.
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.KEY");
                if (fileName != null && fileName.length() > 0 && isQueued(fileName)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(fileName);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.KEY");
                if (fileName != null && fileName.length() > 0 && isQueued(fileName)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(fileName);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Every call raises the count once and posts under the same notification id that PROGRESS
     * updates reuse, so progress replaces this notification instead of adding a second one; each
     * completion path lowers the count and leaves the foreground at zero.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null item removes the entry and an empty or null key is ignored, so callers may pass an
     * unset currentFileName without effect.
     */
    public static void putCacheMap(String key, AudioCacheMap item) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (item != null) {
                cacheMaps.put(key, item);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * isCurrent is true when the AUDIO_CACHE_FILENAME carried by the request equals
     * currentFileName. A result for another file is still applied to the current map when its URL
     * already exists there. The action checks have no else, but each intent carries one action, so
     * one branch at most does work.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url;
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                url = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI");
                // Results for unknown URLs of other files are skipped here; such files are only
                // updated through the DOWNLOADED branch below.
                if (url != null && url.length() > 0 &&
                        (isCurrent || cacheMap.hasItem(url))) {
                    String path = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);
                    // This puts the URL into queuedUrls without raising activeDownloads; a URL
                    // that requestDownload queued is already there, and ArraySet keeps it only
                    // once.
                    trackDownload(url);
                    broadcastDownloading(url, path);
                }
            }
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(url)) {
                        String path = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.TO_PATH");
                        // The cached flag is set before the status, so a status listener that
                        // reacts to DOWNLOADED already sees the item as cached.
                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.AUTOPLAY", false)) {
                            PendingIntent pendingPlayIntent = intent.getParcelableExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.AUTOPLAY_INTENT");
                            if (pendingPlayIntent != null) {
                                try {
                                    pendingPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // only count downloads of the current cache file or ones queued here
                        boolean shouldCount = isCurrent || isQueued(url);
                        // shouldCount was read before this removal; afterwards isQueued would no
                        // longer find the URL, and the count would never come down.
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (shouldCount) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs for any download tagged with another file, even one whose URL was
                    // also applied to the current map above, so that file's saved map records the
                    // result as well. It needs both a file name and a destination path.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Every extra of the downloader broadcast, such as AUTOPLAY and its
                            // intent, is copied first; the three explicit extras that follow then
                            // set the file name, KEY and PATH that AudioCacheUpdater is given.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.KEY", url);
                            updaterIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.PATH", path);
                            // Started as a foreground service, and its SAVED, CANCELLED or ERROR
                            // reply comes back to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.FileDownloader.broadcast.PROGRESS".equals(action)) {
                url = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrent || cacheMap.hasItem(url))) {
                    // Both values default to 0 when missing. For example, 512000 of 1024000 bytes
                    // draws the bar half full.
                    long bytes = intent.getLongExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.TOTAL_BYTES", 0L);
                    String destPath = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.TO_PATH");
                    // The text shown is the last path segment. For example, "/data/cache/a.mp3"
                    // gives "a.mp3", a Windows-style path falls back to the last backslash, and a
                    // path with no separator is shown whole.
                    String name = "";
                    if (destPath != null) {
                        int lastSlash = destPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = destPath.lastIndexOf('\\');
                        }
                        name = lastSlash >= 0 ? destPath.substring(lastSlash + 1) : destPath;
                    }
                    // The builder is shared, so the text set here stays on it until
                    // requestDownload clears it for the next download.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The status becomes CANCELLED for any known URL, but the count only drops for the
            // current file or for URLs queued here, matching how they were counted.
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrent || cacheMap.hasItem(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                    if (isCurrent || isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrent || cacheMap.hasItem(url))) {
                    // The status is set before the error broadcast, so listeners reading the item
                    // on receipt of the error see ERROR.
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded in the ERROR_MESSAGE extra. Without one, a
                    // generic error with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // This intent omits the FILE extra, unlike the ones built by
                        // broadcastErrorMessage and broadcastError.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on reports whose FILENAME equals savingFileName. Each of the three outcomes clears
     * it, which lets a later save of that name start, and then starts a pending load if one is
     * recorded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only success advances lastSaveTime; a cancelled or failed save leaves
                    // lastChangeTime ahead, so the next saveCacheIfChanged writes again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE the loaded map absorbs the current one and the
     * old file is removed; without it the load is for the current file, or for a file that was
     * switched away from meanwhile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge naming the current file is skipped, since it would merge a map
                        // into itself and delete the live file.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The map is looked up in the registry by name; if none is registered
                            // under that name, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap item = AudioCacheService.getCacheMap(fileName);
                            if (item != null) {
                                item.deleteListener = cacheMapListener;
                                item.statusListener = itemListener;
                                if (item != cacheMap && cacheMap != null) {
                                    // The entries flow from the map in use into the loaded one,
                                    // and the loaded one then takes its place, so the result keeps
                                    // both sets.
                                    item.mergeFrom(cacheMap);
                                }
                                cacheMap = item;
                                // If no file is current, putCacheMap ignores the empty key and the
                                // merged map is not registered.
                                putCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory, where the cache file is expected to
                                // live.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion runs in the background and its result is
                                    // ignored, because the file is marked not found just below
                                    // either way.
                                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {

                                        @Override
                                        public final void onDeleteFinished(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Flagging the name makes later mergeAndDeleteCache calls for it
                                // return at once, and the registry entry is dropped so a later
                                // lookup does not find the absorbed map again.
                                AudioCacheService.setNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change makes the merged map count as unsaved, so the
                            // next saveCacheIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // selectFile registered a map under this name before starting the load, so
                        // this call goes to its registered-map branch and merges the map in use
                        // into the one found.
                        selectFile(fileName, true);
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // Stamped after the selection, so the merged entries count as unsaved
                        // changes.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // A load that finished for a file no longer current only releases the
                        // tracking; nothing is broadcast and the map is left untouched.
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME");
                // A merge source that is missing is flagged so it is not asked for again; merge
                // loads are never tracked in loadingFileName, so they produce no error broadcast.
                if (intent.getBooleanExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.setNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME");
                // Errors from merge loads are dropped without setting the not-found flag, so a
                // later mergeAndDeleteCache for that name tries again.
                if (!intent.getBooleanExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * apply writes the preference asynchronously, and an empty or null name writes nothing.
     */
    private static void setNotFound(Context context, String fileName) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(AudioCacheService.PREFERENCE_NOT_FOUND + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * The map is registered in cacheMaps under the file name before the saver starts, and only the
     * name travels in the intent. A save for a different name replaces savingFileName, after which
     * reports for the earlier save are ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(fileName, map);
            intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver starts, so a change stamped after this instant still counts
            // as pending once SAVED moves lastSaveTime here.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Started with plain startService, unlike the saver. A request for the name already loading is
     * ignored, and a matching pendingLoadName is cleared so the saver receiver does not start this
     * load a second time.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    private void selectFile(String fileName, boolean autoMerge) {
        // A file with no registered map gets a fresh map, registered at once, and a load is
        // started. With autoMerge the fresh map takes the current entries. When LOADED arrives,
        // this method runs again for the same name, finds the registered map and takes the
        // autoMerge path.
        AudioCacheMap item = AudioCacheService.getCacheMap(fileName);
        if (item == null) {
            AudioCacheMap previous = cacheMap;
            // The constructor attaches the delete listener, but the status listener has to be set
            // separately, as onCreate also does.
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);
            cacheMap.statusListener = itemListener;
            if (autoMerge && previous != null) {
                cacheMap.mergeFrom(previous);
            }
            AudioCacheService.putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // A registered map may come from the loader or from an earlier service instance whose
            // onDestroy cleared its listeners, so both listeners are attached again.
            item.deleteListener = cacheMapListener;
            item.statusListener = itemListener;
            if (autoMerge && cacheMap != null && item != cacheMap) {
                item.mergeFrom(cacheMap);
            }
            cacheMap = item;
        }
        // The name is updated last, so requests made afterwards tag their downloads with the new
        // file.
        currentFileName = fileName;
    }

    /**
     * Saves under currentFileName; while that is empty, startSaver does nothing, so no save is
     * started.
     */
    private void saveCacheIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves without checking for changes; the name may differ from currentFileName, but the map
     * written is always the current one.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this app process with that category see it.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private boolean hasPendingChanges() {
        // Every item status change stamps lastChangeTime through itemListener, and a load or merge
        // stamps it too. Only a SAVED report for the file being saved moves lastSaveTime, to the
        // time that save started, so changes made while it runs stay pending. Example: a change
        // at 1000 ms and a save started at 1200 ms leave nothing pending; a further change at
        // 1300 ms makes the next check write again.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for every download notification, on the "audio_cache" channel that
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use and holds each URL only once; lowering the count still
     * depends on the callers' isQueued checks.
     */
    private void trackDownload(String url) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(url);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The key goes in the FILE extra; broadcastError sends an empty FILE and no message, and the
     * downloader error path sends a message without FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * False for a null URL or when nothing is queued, which lets callers skip their own null
     * checks.
     */
    final boolean isQueued(String url) {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    /**
     * This and the two setters after it do nothing when no map is in use, as after onDestroy.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatusWithProgress(String key, int progress, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Asks for a plain download: no overwrite, no autoplay and no intent to send when done.
     */
    public final boolean download(String url) {
        return requestDownload(url, false, false, null);
    }

    /**
     * Checks are made in order. A URL already queued returns true without a second request. A
     * cached URL whose file still exists is marked READY, announced as ALREADY_IN_CACHE and
     * returns true. Otherwise the download starts only when the network is available; offline it
     * returns false with the status left unchanged.
     */
    public final boolean requestDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(url)) {
            return true;
        }
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }
        // If the cached flag is set but the file is gone, the code falls through and downloads the
        // URL again.
        if (!overwrite && cacheMap.isCached(url)) {
            String path = cacheMap.getPath(url);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }
        if (NetworkChecker.isAvailable()) {
            cacheMap.setStatus(url, CacheItem.CacheItemStatus.QUEUED);
            // The result of mkdirs is ignored; it also returns false when the directory already
            // exists.
            File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();
            // The new path is stored in the map first, and the intent reads it back from the map.
            String path = cacheMap.createPath(url);
            cacheMap.setPath(url, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI", url);
            intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.TO_PATH", cacheMap.getPath(url));
            intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.AUTOPLAY", autoplay);
            // This ties the result to the file that is current now; if switchCacheFile runs before
            // the download ends, the result is handled as belonging to a non-current file.
            intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // With overwrite set, the downloader replaces a file already at the path.
            intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.OVERWRITE", overwrite);
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            this.startService(intent);
            // The foreground notification and the download count are started only with the
            // downloader, so a request that starts none leaves no notification up.
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            // Queued after the foreground start, so the completion paths find the URL and lower
            // the count raised just before.
            trackDownload(url);
            return true;
        }
        return false;
    }

    /**
     * Returns true for any cached item, even before the background delete finishes; the outcome
     * arrives later as a DELETED or ERROR broadcast. Uncached or unknown URLs return false.
     */
    public final boolean deleteCachedFile(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }
        if (cacheMap.isCached(url)) {
            String path = cacheMap.getPath(url);
            // A cached item with an empty path changes nothing, yet the method still returns true.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {

                        @Override
                        public final void onDeleteFinished(boolean success) {
                            // The callback reads the cacheMap field when it runs, not when the
                            // delete was started.
                            if (success) {
                                cacheMap.setCached(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A file that is already gone only clears the flag; no DELETED broadcast is
                    // sent.
                    cacheMap.setCached(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final boolean hasItem(String url) {
        return cacheMap != null && cacheMap.hasItem(url);
    }

    /**
     * Sets the same cached flag a finished download sets, which isInCache and the skip in
     * requestDownload read.
     */
    public final void setItemPersistent(String url, boolean isPersistent) {
        if (cacheMap != null) {
            cacheMap.setCached(url, isPersistent);
        }
    }

    public final boolean isInCache(String url) {
        return cacheMap != null && cacheMap.isCached(url);
    }

    /**
     * With no map in use, an empty item is returned instead of null.
     */
    public final CacheItem getCacheItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final String getCachedPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    public final String getItemName(String url) {
        return cacheMap != null ? cacheMap.getName(url) : "";
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The service only asks FileDownloader to
     * stop; the status and count change when its CANCELLED broadcast returns.
     */
    public final void cancelDownload(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) {
            return;
        }
        CacheItem.CacheItemStatus status = cacheMap.getStatus(url);
        if (status == CacheItem.CacheItemStatus.QUEUED ||
                status == CacheItem.CacheItemStatus.DOWNLOADING) {
            Intent intent = new Intent("com.renrevia.djtemollaremixfullbassofflineterbarubonus.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI", url);
            intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.AUDIO_CACHE_FILENAME", currentFileName);
            this.startService(intent);
        }
    }

    public final void switchCacheFile(String fileName) {
        // fileName must not be null, since length is read here; an empty name is ignored.
        if (fileName.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (!fileName.equals(currentFileName)) {
                // When no file is current yet, the new file is selected with merging, so entries
                // gathered before any file was chosen carry into it.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectFile(fileName, true);
                    return;
                }
                // The outgoing map is registered and saved under its old name before the switch.
                // For example, switching from "a" to "b" starts a save of "a", then selects "b"
                // without merging, giving it a fresh map and starting its load if "b" is not
                // registered.
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            } else {
                return;
            }
        }
        selectFile(fileName, false);
    }

    /**
     * Asks the loader for another cache file so that LOADED folds its entries into the current map
     * and deletes it. loadingFileName is not set, so only the MERGE_AND_DELETE branches of the
     * loader receiver handle the reply.
     */
    public final void mergeAndDeleteCache(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(AudioCacheService.PREFERENCE_NOT_FOUND + fileName, false);
            }
        }
        // Files already flagged as not found, and the current file, are never merged.
        if (notFound || fileName.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME", fileName);
        intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.MERGE_AND_DELETE", true);
        this.startService(intent);
    }

    /**
     * The status is sent by its enum name, so status must be non-null.
     */
    private void broadcastItemStatusChange(String url, CacheItem.CacheItemStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILE", url);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String url, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Binding hands out a ServiceBinder around this instance, through which clients reach the
     * public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * On Android O and later the channel must exist before the first notification is posted, and
     * it is kept quiet: low importance, hidden on the lock screen, with no badge, lights or
     * vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map created when the field was set up is normally kept; only a null map or the
        // shared empty map is replaced.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);
        }
        cacheMap.statusListener = itemListener;
        // Each receiver is registered once, guarded by its null check, with CATEGORY_DEFAULT in
        // its filter to match the category the senders add.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renrevia.djtemollaremixfullbassofflineterbarubonus.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no late results reach a service that is shutting down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save starts after its receiver is gone, so its reply goes unheard here.
        // savingFileName was just cleared, so startSaver's guard does not block it.
        saveCacheIfChanged();
        // Listeners are detached because the map may stay in the static registry after this
        // instance is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The action is read without a null check, so every start intent needs one. START_NOT_STICKY
     * keeps the system from restarting the service with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.action.START")) {
            // intentionally empty
        } else if (action.equals("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.action.SAVE_CACHE")) {
            String fileToSave = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME");
            // An empty FILENAME falls back to the current file; if both are empty, startSaver
            // ignores the request.
            if ((fileToSave == null || fileToSave.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileToSave = currentFileName;
            }
            // With ONLY_IF_CHANGED the save happens only when hasPendingChanges is true; without
            // it the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(fileToSave);
            }
        } else if (action.equals("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.action.LOAD_CACHE")) {
            String fileToLoad = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FILENAME");
            // The same fallback to the current name applies, and startLoader ignores an empty
            // result.
            if ((fileToLoad == null || fileToLoad.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileToLoad = currentFileName;
            }
            startLoader(fileToLoad);
        } else if (action.equals("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.action.SET_ITEM")) {
            // no-op
        } else if (action.equals("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.action.DOWNLOAD")) {
            // Takes the same path as the bound requestDownload call, but its result is dropped.
            requestDownload(
                    intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI"),
                    intent.getBooleanExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.renrevia.djtemollaremixfullbassofflineterbarubonus.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }
}
