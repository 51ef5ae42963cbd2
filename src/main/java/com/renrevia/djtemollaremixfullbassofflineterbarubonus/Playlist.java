/*
 * Holds a playlist's metadata and ordered tracks, and two helpers that produce one. PlaylistLoader
 * serialises a playlist to a private JSON file or parses it back on a worker thread. Its volatile
 * state lets the main thread cancel, and the synchronized start and finish keep that cancel from
 * being overwritten by the worker's result. PlaylistExpander fills a new playlist from parallel
 * resource arrays and applies the shared fields last, in build.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it as JSON in the app's private files, and
 * PlaylistExpander builds one from the string arrays of the resources.
 */
class Playlist {
    String id;
    String title;
    String description;
    String album;
    String artist;
    String artwork;
    /**
     * Tracks keep the order in which they were added or read from the JSON array.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a saved playlist, or saves the one it wraps. The playlist managers cancel it from the
     * main thread by setting state to CANCELLED while the worker thread runs it.
     */
    static class PlaylistLoader {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so the worker sees a cancel set from the main thread without locking.
         */
        volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it cannot be
         * read. Content that is not a saved playlist leaves the loader failed.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does nothing and leaves its playlist as it was.
            if (!start()) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Returns without a result; the state stays CANCELLED because finish keeps it.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // A missing id, tracks, location or timestamp raises JSONException and leaves the
                // loader FAILED; the optional fields default to null.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist(json.getString("id"), json.optString("title", null));
                read.description = json.optString("description", null);
                read.album = json.optString("album", null);
                read.artist = json.optString("artist", null);
                read.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null), track.getString("location"),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // The timestamp and playlist are set only after every track has parsed, so a
                // failed or cancelled load changes neither.
                timestamp = json.getLong("timestamp");
                playlist = read;
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
            } finally {
                // Runs on every path, but finish changes only a RUNNING state: an IOException
                // becomes FAILED while a DONE or CANCELLED result stays.
                finish(State.FAILED);
            }
        }

        /**
         * The loaded playlist, the one given to the constructor, or null when neither exists.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // One clock reading is both written into the file and kept in timestamp, so the
                // two agree.
                long now = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                JSONObject json = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("album", playlist.album).put("artist", playlist.artist)
                        .put("artwork", playlist.artwork).put("tracks", tracks);
                // Written as UTF-8, the charset load decodes with.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                timestamp = now;
                finish(State.DONE);
            } catch (JSONException e) {
                // JSON errors reach the caller as IOException; the finally block then marks the
                // save FAILED.
                throw new IOException(e);
            } finally {
                finish(State.FAILED);
            }
        }

        /**
         * Moves any state but CANCELLED to RUNNING, so a loader can run again after DONE or
         * FAILED.
         */
        private synchronized boolean start() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        /** Ends a running job; a cancel from the main thread is kept. */
        private synchronized void finish(State end) {
            if (state == State.RUNNING) {
                state = end;
            }
        }
    }

    /**
     * Builds a playlist with the given id and title from the tracks added to it.
     */
    static class PlaylistExpander {
        String description;
        String album;
        String artist;
        String artwork;
        private final Playlist playlist;
        /**
         * Reuses the loader's states; volatile so a cancel from another thread is seen by the
         * track loop.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /** Adds one track for each file; the other arrays give its title, description and type. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander becomes RUNNING; a cancelled one stays cancelled and the
            // loop adds nothing.
            start();
            // The cancel is checked before each track, so a cancel midway leaves a partial list
            // that build then refuses to return.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), entry(trackTypes, i)));
            }
            return this;
        }

        /** Returns null once cancelled. */
        synchronized Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Shared fields are copied only here, so they may be set on the expander at any time
            // before build.
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            // Marks DONE even if addTracks was never called, in which case the playlist is empty.
            state = PlaylistLoader.State.DONE;
            return playlist;
        }

        void cancel() {
            // Takes effect at the next track check in addTracks or at build, and no later call
            // clears it.
            state = PlaylistLoader.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        private synchronized void start() {
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
        }

        private static String entry(String[] values, int index) {
            // Shorter arrays give null for the missing entries: with three files and two titles,
            // the third track has a null title.
            return index < values.length ? values[index] : null;
        }
    }
}
