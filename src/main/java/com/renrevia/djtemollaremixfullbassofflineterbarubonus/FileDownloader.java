/*
 * Runs HTTP(S) downloads one intent at a time on the IntentService worker thread. Each download is
 * written to a temporary .part file beside its target and renamed into place only when complete.
 * Cancels take two paths: onStartCommand records the cancel time on the main thread at once, and
 * both the running copy loop and any later queued request compare their own request time against
 * it. Every outcome goes out as a local broadcast built by result, which copies the request's
 * routing extras so receivers can tie it to their request. A temp file left by a failure or cancel
 * is deleted in the finally block.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and reports each step as a
 * local FileDownloader broadcast carrying the request's extras. CANCEL stops a queued or running
 * download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.renrevia.djtemollaremixfullbassofflineterbarubonus.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * Progress broadcasts are throttled to at most one per 250 ms during the copy, plus one final
     * broadcast after it, so a 2-second download sends about eight plus the last.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of each URL's latest cancel. A download requested before it is cancelled. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    /**
     * The name given to super names the IntentService's worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach the download that runs now, so it is noted here, on the main thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP counts from now, so it stops every download of that URL
            // requested up to this moment; put keeps only the latest cancel time per URL.
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                cancels.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel is still queued like any other intent, and onHandleIntent clears its entry
        // when the worker reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long requested) {
        Long cancelled = cancels.get(url);
        // Example: a download requested at 1000 and a cancel at 1500 give 1500 >= 1000, so it is
        // cancelled; a request made at 2000, after that cancel, runs. Equal times count as
        // cancelled.
        return cancelled != null && cancelled >= requested;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The downloads queued before this cancel have been handled.
            if (from != null) {
                // The two-argument remove drops the entry only while it still holds this cancel's
                // time, so a newer cancel noted meanwhile on the main thread stays to stop its own
                // downloads.
                cancels.remove(from, intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
            }
            return;
        }
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        // A request cancelled while it waited in the queue ends here without opening a connection.
        if (isCancelled(from, requested)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target is reported as DOWNLOADED with no network access unless OVERWRITE is
        // true.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        File temp = null;
        try {
            URL url = new URL(from);
            // Any other scheme, such as ftp, is rejected; MalformedURLException is an IOException,
            // so it ends in the ERROR broadcast like a network failure.
            if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
                throw new MalformedURLException("Not an HTTP URL: " + from);
            }
            connection = (HttpURLConnection) url.openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 206 give 2 and pass, 404 gives
            // 4 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are cut off and case is folded, so "Text/HTML; charset=UTF-8" is
                // matched as text/html.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + from);
                }
            }
            // Is -1 when the server sends no length; it is passed on unchanged in TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            File folder = target.getAbsoluteFile().getParentFile();
            folder.mkdirs();
            // The temp file sits in the target's own folder, so the final rename stays within one
            // file system and a half-written download never carries the target's name.
            temp = File.createTempFile(target.getName(), ".part", folder);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                long lastProgress = SystemClock.elapsedRealtime();
                // read returns -1 at end of stream, which ends the loop.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel takes effect within one 16 KB buffer;
                    // the return still runs the finally block, which removes the partial temp
                    // file.
                    if (isCancelled(from, requested)) {
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (SystemClock.elapsedRealtime() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = SystemClock.elapsedRealtime();
                        broadcastProgress(intent, bytes, total);
                    }
                }
                // Sent after the loop regardless of the throttle, so receivers always see the
                // final byte count.
                broadcastProgress(intent, bytes, total);
            }
            // When OVERWRITE replaces a file, the old one is removed first so the rename does not
            // land on an existing file.
            if (target.exists() && !target.delete()) {
                throw new IOException("Unable to replace " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move the download to " + target);
            }
            // Cleared so the finally block does not delete the file now at the target path.
            temp = null;
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // e.toString() prefixes the exception class, so ERROR_MESSAGE reads, for example,
            // "java.io.IOException: HTTP 404 Not Found: " followed by the URL.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (temp != null) {
                temp.delete();
            }
        }
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result("PROGRESS", request)
                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private void broadcast(String event, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(event, request));
    }

    /**
     * Every result carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match; the copied FROM_URI, TO_PATH, cache file name and autoplay extras let it tie the
     * event to its request.
     */
    private static Intent result(String event, Intent request) {
        return new Intent(BROADCAST + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"))
                .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
    }
}
