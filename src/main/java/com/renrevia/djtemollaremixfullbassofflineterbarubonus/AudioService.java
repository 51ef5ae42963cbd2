package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

/**
 * Keeps the playlist that playback is taken from. The playlist managers tell it of every load and
 * expansion; nothing here plays audio.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The expanded playlist replaces the one it was built from, added tracks and all.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
