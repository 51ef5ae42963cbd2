package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.graphics.Bitmap;

/**
 * The picture embedded in an audio file.
 */
class LoadedImage {
    final Bitmap bitmap;

    LoadedImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
