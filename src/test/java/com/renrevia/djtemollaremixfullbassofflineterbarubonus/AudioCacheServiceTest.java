/*
 * Drives AudioCacheService under Robolectric against a local HttpServer built around AUDIO,
 * checking its downloads, deletes, cache-index saves, loads, switches and merges. Each test sets
 * up state through the service's public calls or action intents, collects the AudioCache
 * broadcasts, and runs the loopers until the expected event arrives. Cache maps are registered by
 * file name through AudioCacheService's static putCacheMap and getCacheMap, so each test uses its
 * own file names and URLs.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.renrevia.djtemollaremixfullbassofflineterbarubonus.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EVENT = Host.PKG + "AudioCache.broadcast.";
    private static final String EXTRA = Host.PKG + "extra.";
    /**
     * Sixteen repeats of a 16-character string, 256 bytes, the size the progress notification must
     * report.
     */
    private static final byte[] AUDIO = "ID3 audio bytes ".repeat(16).getBytes(StandardCharsets.US_ASCII);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, stopped in tearDown.
        server = Host.serve(AUDIO);
        service = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return Host.url(server, path);
    }

    private static Intent action(String name) {
        // Addressed explicitly to AudioCacheService, so the action reaches it without an intent
        // filter.
        return new Intent(Host.PKG + "AudioCache.action." + name, null, Host.app(), AudioCacheService.class);
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // Creates the parent folders first, since the cache directory may not exist yet.
        return Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /** Makes name the active cache file, of the given size, holding url downloaded to file. */
    private AudioCacheMap use(String name, int size, String url, File file) {
        // Marking the entry both cached and DOWNLOADED makes the service treat url as already
        // held.
        AudioCacheMap map = new AudioCacheMap(size, null);
        map.setPath(url, file.getPath());
        map.setCached(url, true);
        map.setStatus(url, CacheItemStatus.DOWNLOADED);
        AudioCacheService.putCacheMap(name, map);
        // Registered under name before the switch, so switchCacheFile takes this map instead of
        // reading a file.
        service.switchCacheFile(name);
        return map;
    }

    /** Status changes in lower case, the other AudioCache broadcasts by name. */
    private static String names(List<Intent> events) {
        StringBuilder names = new StringBuilder();
        for (Intent event : events) {
            String status = event.getStringExtra(EXTRA + "STATUS");
            // A STATUS_CHANGE broadcast is named by its STATUS in lower case and any other by the
            // action's suffix after EVENT, so a QUEUED status becomes "queued" and the DOWNLOADED
            // action "DOWNLOADED".
            names.append(' ').append(status != null ? status.toLowerCase(Locale.ROOT) : event.getAction().substring(EVENT.length()));
        }
        return names.toString().trim();
    }

    @Test
    public void downloadActionFetchesTheTrackWithProgressAndAutoplay() throws Exception {
        String url = url("/audio/c1.mp3");
        // Its "play" broadcast is looked for at the end to show that autoplay ran.
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new CopyOnWriteArrayList<>();
        IntentFilter progress = new IntentFilter(Host.PKG + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // registered after the service's receiver, so it sees what the service posted for it
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the download notification as it stands when each progress broadcast
                // arrives.
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        List<Intent> events = Host.listen(EVENT + "STATUS_CHANGE", EVENT + "DOWNLOADING", EVENT + "DOWNLOADED");
        Host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // Checked before any looper runs: the start alone queues the item and puts the service in
        // the foreground.
        assertEquals(CacheItemStatus.QUEUED, service.getCacheItem(url).status);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // Five events: status changes to queued, downloading and downloaded, plus the DOWNLOADING
        // and DOWNLOADED broadcasts.
        Host.runUntil(() -> events.size() == 5);
        assertEquals("queued downloading DOWNLOADING downloaded DOWNLOADED", names(events));
        assertEquals("c1.mp3", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With only 256 bytes, the first progress captured already shows the whole length.
        assertEquals(AUDIO.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        File file = new File(service.getCacheDirectory(), "c1.mp3");
        // The file takes the URL's last path segment as its name inside the service's cache
        // directory.
        assertEquals(file.getPath(), events.get(4).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isInCache(url));
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(sent -> "play".equals(sent.getAction())));
        // With no download left, the service leaves the foreground and removes its notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadErrorsCarryTheDownloadersMessage() {
        // One case per failure path in FileDownloader: bad status, rejected MIME type and non-HTTP
        // scheme.
        String[][] cases = {
                {url("/c1e.mp3"), "HTTP 404"},
                {url("/page.html"), "Unacceptable MIME type text/html"},
                {"ftp://127.0.0.1/c1f.mp3", "Not an HTTP URL"}};
        for (String[] c : cases) {
            // A new listener each round, so errors.get(0) belongs to this case.
            List<Intent> errors = Host.listen(EVENT + "ERROR");
            assertTrue(service.download(c[0]));
            Host.runUntil(() -> !errors.isEmpty());
            assertTrue(c[0], String.valueOf(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE")).contains(c[1]));
            assertEquals(CacheItemStatus.ERROR, service.getCacheItem(c[0]).status);
            // A failed download leaves no file at the cached path.
            assertFalse(new File(service.getCachedPath(c[0])).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cachedTrackIsFetchedAgainOnlyWithOverwrite() throws Exception {
        String url = url("/audio/c2.mp3");
        File file = write(new File(service.getCacheDirectory(), "c2.mp3"), "old");
        // The entry is marked downloaded, though the file holds only "old".
        use("c2", 8, url, file);
        List<Intent> events = Host.listen(EVENT + "STATUS_CHANGE", EVENT + "ALREADY_IN_CACHE", EVENT + "DOWNLOADED");
        assertTrue(service.download(url));
        // nothing started, so no foreground notification either
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        Host.runUntil(() -> events.size() == 2);
        // Only a ready status change and ALREADY_IN_CACHE: the service answers from its map.
        assertEquals("ready ALREADY_IN_CACHE", names(events));
        assertEquals(file.getPath(), events.get(1).getStringExtra(EXTRA + "TO_PATH"));

        // The overwrite request goes through the full download and replaces the "old" contents
        // with AUDIO.
        assertTrue(service.requestDownload(url, true, false, null));
        Host.runUntil(() -> events.get(events.size() - 1).getAction().equals(EVENT + "DOWNLOADED"));
        assertEquals("ready ALREADY_IN_CACHE queued downloading downloaded DOWNLOADED", names(events));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsTheRunningAndTheQueuedDownload() {
        String done = url("/audio/c3a.mp3");
        String running = url("/slow/c3b.mp3");
        String queued = url("/audio/c3c.mp3");
        List<Intent> downloaded = Host.listen(EVENT + "DOWNLOADED");
        service.download(done);
        service.download(running);
        service.download(queued);
        // Waits until the first download is done and the /slow/ one is mid-transfer, with the
        // third still queued.
        Host.runUntil(() -> !downloaded.isEmpty() && service.getCacheItem(running).status == CacheItemStatus.DOWNLOADING);
        // two downloads are left, so the foreground stays
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(CacheItemStatus.QUEUED, service.getCacheItem(queued).status);
        // The queued one is cancelled while it waits and the running one mid-copy; both end
        // CANCELLED with no file.
        service.cancelDownload(queued);
        service.cancelDownload(running);
        Host.runUntil(() -> service.getCacheItem(running).status == CacheItemStatus.CANCELLED
                && service.getCacheItem(queued).status == CacheItemStatus.CANCELLED);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(new File(service.getCachedPath(running)).exists());
        assertFalse(new File(service.getCachedPath(queued)).exists());
        // Only the first download completed.
        assertEquals(1, downloaded.size());
    }

    @Test
    public void deleteRemovesACachedTrackOrReportsWhyItCannot() throws Exception {
        String url = url("/audio/c4.mp3");
        File file = write(new File(service.getCacheDirectory(), "c4.mp3"), "old");
        AudioCacheMap map = use("c4", 8, url, file);
        Host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        Intent deleted = Host.await(EVENT + "DELETED");
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        // A deleted entry reads back as a READY item that is not cached.
        assertEquals(CacheItemStatus.READY, service.getCacheItem(url).status);

        // a non-empty folder at the path cannot be deleted
        String stuck = url("/audio/c4-folder");
        // File.delete cannot remove a directory that still holds a file, which forces the error
        // path.
        File folder = write(new File(service.getCacheDirectory(), "c4-folder/c4.mp3"), "old").getParentFile();
        map.setPath(stuck, folder.getPath());
        map.setCached(stuck, true);
        assertTrue(service.deleteCachedFile(stuck));
        Intent error = Host.await(EVENT + "ERROR");
        assertEquals(Host.app().getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(folder.exists());
        // A failed delete keeps the entry cached.
        assertTrue(service.isInCache(stuck));
    }

    @Test
    public void saveCacheWritesTheIndexOnlyWhenItChanged() throws Exception {
        String url = url("/audio/c5.mp3");
        Intent save = action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c5").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.setItemStatus(url, CacheItemStatus.QUEUED);
        Host.start(save);
        assertEquals("c5", Host.await(EVENT + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The saved index holds the QUEUED status set just before.
        assertEquals(CacheItemStatus.QUEUED, AudioCacheLoader.read(Host.app(), "c5").getStatus(url));
        Host.start(save);
        // Nothing changed since the first save, so the ONLY_IF_CHANGED request starts nothing.
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void loadCacheReadsTheActiveIndexAndAMissingOneIsAnError() throws Exception {
        String url = url("/audio/c6.mp3");
        service.switchCacheFile("c6");
        // No file named c6 exists yet, so activating it reports ERROR.
        Host.await(EVENT + "ERROR");
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setPath(url, "/music/c6.mp3");
        saved.setCached(url, true);
        AudioCacheSaver.write(Host.app(), "c6", saved);
        // LOAD_CACHE without FILENAME reads the active file, c6.
        Host.start(action("LOAD_CACHE"));
        assertEquals("c6", Host.await(EVENT + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isInCache(url));
        assertEquals("/music/c6.mp3", service.getCachedPath(url));
    }

    @Test
    public void switchCacheFileSavesTheOldFileAndActivatesTheNewOne() throws Exception {
        String url = url("/audio/c7.mp3");
        service.setItemPersistent(url, true);
        // the entries from before any file was active go into the first one
        service.switchCacheFile("c7a");
        assertTrue(service.isInCache(url));
        Host.await(EVENT + "ERROR");
        service.switchCacheFile("c7b");
        // The newly active file starts without the c7 entry.
        assertFalse(service.hasItem(url));
        // The old file is saved on the switch.
        assertEquals("c7a", Host.await(EVENT + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.read(Host.app(), "c7a").isCached(url));
        // Switching back reads c7a again and restores the entry.
        service.switchCacheFile("c7a");
        assertTrue(service.isInCache(url));
    }

    @Test
    public void mergeAndDeleteCacheTakesInTheOtherFileAndDeletesIt() throws Exception {
        String mine = url("/audio/c8a.mp3");
        String theirs = url("/audio/c8b.mp3");
        use("c8", 8, mine, new File(service.getCacheDirectory(), "c8a.mp3"));
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setCached(theirs, true);
        AudioCacheSaver.write(Host.app(), "c8-old", other);
        service.mergeAndDeleteCache("c8-old");
        // LOADED names the merged file; afterwards both URLs are cached in the active map c8 and
        // the c8-old map is gone.
        assertEquals("c8-old", Host.await(EVENT + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isInCache(mine) && service.isInCache(theirs));
        assertTrue(AudioCacheService.getCacheMap("c8").isCached(theirs));
        assertNull(AudioCacheService.getCacheMap("c8-old"));
        // The merged file is deleted later, hence the wait.
        Host.runUntil(() -> !Host.app().getFileStreamPath("c8-old").exists());
    }

    @Test
    public void mergeOfAFileMarkedNotFoundLoadsNothing() throws Exception {
        String url = url("/audio/c8n.mp3");
        service.mergeAndDeleteCache("c8n-old");
        // The first merge finds no file and records notfound_ plus the file name in the
        // AudioCacheService preferences.
        Host.runUntil(() -> Host.app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_c8n-old", false));
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setCached(url, true);
        AudioCacheSaver.write(Host.app(), "c8n-old", other);
        service.mergeAndDeleteCache("c8n-old");
        // With that mark set, a second merge starts nothing even though the file now exists.
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        assertFalse(service.hasItem(url));
    }

    @Test
    public void downloadStampedWithAnotherCacheFileIsRecordedThere() throws Exception {
        String url = url("/audio/c9.mp3");
        AudioCacheService.putCacheMap("c9a", new AudioCacheMap(8, null));
        service.switchCacheFile("c9a");
        assertTrue(service.download(url));
        // Taken from the started-service queue without running it, so the download waits while the
        // switch happens.
        Intent download = shadowOf(Host.app()).getNextStartedService();
        // switched while the download waits; c9a is saved first, so only the updater writes it after
        service.switchCacheFile("c9b");
        assertEquals("c9a", Host.await(EVENT + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        List<Intent> downloaded = Host.listen(EVENT + "DOWNLOADED");
        Host.start(download);
        Host.runUntil(() -> !downloaded.isEmpty());
        String path = new File(service.getCacheDirectory(), "c9.mp3").getPath();
        assertEquals(path, downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The finished download is written into c9a's saved file with its path, while the active
        // map c9b never gains the entry.
        AudioCacheMap recorded = AudioCacheLoader.read(Host.app(), "c9a");
        assertTrue(recorded.isCached(url));
        assertEquals(path, recorded.getPath(url));
        assertFalse(service.hasItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersQueriesAndTakesUpdates() throws Exception {
        // onBind returns the ServiceBinder, whose getService gives the service object to call
        // directly.
        AudioCacheService cache = ((ServiceBinder<AudioCacheService>) service.onBind(action("START"))).getService();
        String url = url("/audio/c10.mp3");
        File file = new File(cache.getCacheDirectory(), "c10.mp3");
        use("c10", 8, url, file);
        // The cache directory is the app's folder inside the public Music directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "djtemollaremixfullbassofflineterbarubonus").getPath(), cache.getCacheDirectory());
        assertTrue(cache.hasItem(url) && cache.isInCache(url));
        assertEquals(file.getPath(), cache.getCachedPath(url));
        assertEquals("c10.mp3", cache.getItemName(url));
        List<Intent> events = Host.listen(EVENT + "STATUS_CHANGE");
        cache.setItemPersistent(url, false);
        cache.setItemStatus(url, CacheItemStatus.QUEUED);
        cache.setItemProgress(url, 40);
        assertEquals(40, cache.getCacheItem(url).progress);
        cache.setItemStatusWithProgress(url, 100, CacheItemStatus.DOWNLOADING);
        assertFalse(cache.isInCache(url));
        assertEquals(100, cache.getCacheItem(url).progress);
        // Two status changes, queued and downloading; the progress-only update sends none.
        Host.runUntil(() -> events.size() == 2);
        assertEquals("queued downloading", names(events));
        String none = url("/audio/c10-none.mp3");
        // An unknown URL gets a fresh READY item without being added to the map.
        assertEquals(CacheItemStatus.READY, cache.getCacheItem(none).status);
        assertFalse(cache.hasItem(none));
    }

    @Test
    public void fullCacheMapDropsItsEldestEntryAndDeletesItsFile() throws Exception {
        String eldest = url("/audio/c11a.mp3");
        File file = write(new File(service.getCacheDirectory(), "c11a.mp3"), "old");
        AudioCacheMap map = use("c11", 2, eldest, file);
        List<Intent> deleted = Host.listen(EVENT + "DELETED");
        // The map of size 2 is now full with eldest and c11b.
        map.setStatus(url("/audio/c11b.mp3"), CacheItemStatus.QUEUED);
        // Reading eldest makes it the most recently used, so c11b is now the least recently used.
        map.getItem(eldest);
        // the least recently used entry goes, and it has no file
        map.setStatus(url("/audio/c11c.mp3"), CacheItemStatus.QUEUED);
        assertFalse(map.hasItem(url("/audio/c11b.mp3")));
        assertTrue(file.exists());
        // A further entry now pushes out eldest, whose file is deleted and reported with DELETED.
        map.setStatus(url("/audio/c11d.mp3"), CacheItemStatus.QUEUED);
        Host.runUntil(() -> !deleted.isEmpty());
        assertEquals(eldest, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasItem(eldest));
    }
}
