package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

/**
 * One track of a playlist. The location is the URL the offline cache downloads it from.
 */
class AudioItem {
    String title;
    String location;
    String description;
    String trackType;

    AudioItem(String title, String location, String description, String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
