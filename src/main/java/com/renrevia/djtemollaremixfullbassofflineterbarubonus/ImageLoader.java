package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Reads the picture embedded in a local audio file off the main thread and answers the listener
 * on the main thread: onLoaded with the picture, or onError with -1 when the file has none and -3
 * when it cannot be read.
 */
class ImageLoader {
    interface Listener {
        void onLoaded(LoadedImage image);

        void onError(String message, int code);
    }

    static final int NO_PICTURE = -1;
    static final int UNREADABLE = -3;

    private final String path;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ImageLoader(String path, Listener listener) {
        this.path = path;
        this.listener = listener;
    }

    void start() {
        new Thread(this::load, "ImageLoader").start();
    }

    private void load() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture == null) {
                mainHandler.post(() -> listener.onError("No picture in " + path, NO_PICTURE));
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            if (bitmap == null) {
                mainHandler.post(() -> listener.onError("Unreadable picture in " + path, UNREADABLE));
                return;
            }
            mainHandler.post(() -> listener.onLoaded(new LoadedImage(bitmap)));
        } catch (RuntimeException e) {
            mainHandler.post(() -> listener.onError(e.toString(), UNREADABLE));
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
