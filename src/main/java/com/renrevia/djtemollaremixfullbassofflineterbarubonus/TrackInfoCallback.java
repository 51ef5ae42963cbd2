package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

interface TrackInfoCallback {
    /** Gets null when the file holds no metadata. */
    void onTrackInfo(TrackInfo trackInfo);
}
