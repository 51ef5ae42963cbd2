package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

/**
 * The metadata of a track read from its cached file.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
