/*
 * Tests three playlist manager services, AudioplayerPlaylistManager and two numbered variants, by
 * starting their intents directly through Host and collecting their local broadcasts. The Manager
 * record holds each service's action and extra prefixes plus accessors for its static current
 * playlist. This lets expandSaveAndLoad run the same expand, save and load sequence against any of
 * them. The tests cover load results by age and for missing or unreadable files, expand and save
 * errors, cancellation of queued work, and the status persisted in shared preferences. setUp
 * clears every current playlist, since that static state would otherwise carry from test to test.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One day in milliseconds, used as a max age. OLD, stamped at 1000, is then STALE, while a
     * playlist saved during the test is young enough to load.
     */
    private static final long DAY = 86400000L;
    /** Saved long ago, in the format Playlist.PlaylistLoader.save writes. */
    private static final String OLD = "{\"timestamp\":1000,\"id\":\"old\",\"title\":\"Old\","
            + "\"tracks\":[{\"title\":\"A\",\"location\":\"https://example.com/a.mp3\"}]}";

    /** A playlist manager by its own action, broadcast and extra names. */
    private record Manager(Class<?> type, String prefix, String extra, Consumer<Playlist> set,
            Supplier<Playlist> current) {
        /**
         * Builds an explicit component intent whose action is prefix + "action." + name. For
         * example, LOAD for MAIN becomes Host.PKG +
         * "Audioplayer_1616032494_05fac6d298.PlaylistManager.action.LOAD". FILENAME is put even
         * when it is null.
         */
        Intent intent(String action, String filename) {
            return new Intent(prefix + "action." + action, null, Host.app(), type)
                    .putExtra(extra + "FILENAME", filename);
        }

        Intent expand(String saveAs) {
            // Passes the resource ids of the four arrays. SAVE_AFTER_EXPANDING is true only when a
            // file name is given, so expand(null) expands without saving.
            return intent("EXPAND", saveAs).putExtra(extra + "FILES_RES_ID", R.array.audio_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.audio_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
                    .putExtra(extra + "SAVE_AFTER_EXPANDING", saveAs != null);
        }

        /** Starts the intents and waits for n broadcasts of this manager, each given as "NAME STATUS". */
        List<String> run(int n, Intent... intents) {
            // Listening starts before any intent is started, so a broadcast sent during
            // onStartCommand itself is not missed.
            String broadcast = prefix + "broadcast.";
            List<Intent> got = Host.listen(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                    broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
            for (Intent intent : intents) {
                Host.start(intent);
            }
            // Returns once at least n broadcasts have arrived. Any extra broadcast already
            // received is kept too, so an assertion on the whole list also catches surplus ones.
            Host.runUntil(() -> got.size() >= n);
            List<String> said = new ArrayList<>();
            for (Intent intent : got) {
                String status = intent.getStringExtra(extra + "STATUS");
                // Joins the action without the broadcast prefix and the STATUS extra, if any. A
                // not-loaded broadcast with status STALE becomes "PLAYLIST_NOT_LOADED STALE".
                said.add(intent.getAction().substring(broadcast.length()) + (status == null ? "" : " " + status));
            }
            return said;
        }
    }

    /**
     * MAIN and V4723 share the extra prefix under Host.PKG, while V823B has action and extra
     * prefixes of its own; that is why the record carries both.
     */
    private static final Manager MAIN = new Manager(AudioplayerPlaylistManager.class,
            Host.PKG + "Audioplayer_1616032494_05fac6d298.PlaylistManager.", Host.PKG + "PlaylistManager.extra.",
            AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::getCurrentPlaylist);
    private static final Manager V4723 = new Manager(Audioplayer_1616032484_4723838a3d_PlaylistManager.class,
            Host.PKG + "Audioplayer_1616032484_4723838a3d.PlaylistManager.", Host.PKG + "PlaylistManager.extra.",
            Audioplayer_1616032484_4723838a3d_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1616032484_4723838a3d_PlaylistManager::getCurrentPlaylist);
    private static final Manager V823B = new Manager(Audioplayer_1616032494_823b569a22_PlaylistManager.class,
            "com.example.audioapp.Audioplayer_1616032494_823b569a22.PlaylistManager.",
            "com.example.audioapp.PlaylistManager.extra.",
            Audioplayer_1616032494_823b569a22_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1616032494_823b569a22_PlaylistManager::getCurrentPlaylist);

    @Before
    public void setUp() {
        // The current playlists are static, so all three are cleared to keep one test's playlist
        // from appearing in another.
        MAIN.set().accept(null);
        V4723.set().accept(null);
        V823B.set().accept(null);
    }

    private static void write(String filename, String text) throws IOException {
        // Writes into the app's private files directory, the same place the managers read the file
        // names given in intents.
        try (OutputStream out = Host.app().openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Intent load(String filename, long maxAgeMillisecs) {
        // The max age is added under MAIN's extra prefix, on top of what createLoadIntent sets.
        return AudioplayerPlaylistManager.createLoadIntent(Host.app(), filename)
                .putExtra(MAIN.extra() + "MAX_AGE_MILLISECS", maxAgeMillisecs);
    }

    /**
     * Expands a playlist by the four arrays, saves it with the expansion, then loads the file back;
     * a file that holds no playlist is an error.
     */
    private static void expandSaveAndLoad(Manager manager) throws IOException {
        // The album is set before expanding, to check that it survives expand, save and load.
        Playlist mix = new Playlist("mix", "Mix");
        mix.album = "Bass";
        manager.set().accept(mix);
        // A single expand intent produces two broadcasts, expanded then saved, because a file name
        // turns on SAVE_AFTER_EXPANDING.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.run(2, manager.expand("mix.json")));
        // Expansion added three tracks from the resource arrays to the empty playlist.
        assertEquals(3, manager.current().get().tracks.size());
        // The expanded playlist is the very instance held in AudioService's static playlist field.
        assertSame(manager.current().get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        // Cleared first, so a PLAYLIST_LOADED result has to come from the file.
        manager.set().accept(null);
        Intent load = manager.intent("LOAD", "mix.json").putExtra(manager.extra() + "MAX_AGE_MILLISECS", DAY);
        assertEquals(List.of("PLAYLIST_LOADED"), manager.run(1, load));
        Playlist loaded = manager.current().get();
        assertEquals("mix", loaded.id);
        assertEquals("Bass", loaded.album);
        AudioItem third = loaded.tracks.get(2);
        // Each field of the third track makes the round trip from the arrays through the saved
        // file.
        assertEquals("Remix 03 https://example.com/audio/remix-03.mp3 Full bass remix mp3",
                third.title + " " + third.location + " " + third.description + " " + third.trackType);

        write("bad.json", "not json");
        // Content that is not a playlist is reported as PLAYLIST_NOT_LOADED with ERROR_LOADING,
        // not as the ERROR broadcast. This load carries no max age extra.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), manager.run(1, manager.intent("LOAD", "bad.json")));
    }

    @Test
    public void loadReadsTheSavedPlaylistAndReportsWhyNot() throws IOException {
        write("old.json", OLD);
        // A max age of 0 loads the file despite its timestamp of 1000, while DAY in the next load
        // rejects it as STALE.
        assertEquals(List.of("PLAYLIST_LOADED"), MAIN.run(1, load("old.json", 0)));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("old", loaded.id);
        assertEquals("https://example.com/a.mp3", loaded.tracks.get(0).location);

        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), MAIN.run(1, load("old.json", DAY)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), MAIN.run(1, load("missing.json", 0)));
        // An empty file name produces the ERROR broadcast, unlike a missing file, which gets
        // PLAYLIST_NOT_LOADED NOT_FOUND.
        assertEquals(List.of("ERROR ERROR_LOADING"), MAIN.run(1, load("", 0)));
        // None of the failed loads replaced the playlist loaded first.
        assertSame(loaded, AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheResourceTracksAndSavesThem() throws IOException {
        // With no current playlist, as setUp leaves it, expanding reports ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), MAIN.run(1, MAIN.expand(null)));
        expandSaveAndLoad(MAIN);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        // Saving with no current playlist fails. After one is set, saving under an empty file name
        // fails as well.
        assertEquals(List.of("ERROR ERROR_SAVING"), MAIN.run(1, MAIN.intent("SAVE", "saved.json")));
        Playlist mix = new Playlist("mix", "Mix");
        mix.tracks.add(new AudioItem("A", "https://example.com/a.mp3", "Full", "mp3"));
        AudioplayerPlaylistManager.setCurrentPlaylist(mix);
        assertEquals(List.of("ERROR ERROR_SAVING"), MAIN.run(1, MAIN.intent("SAVE", "")));
        assertEquals(List.of("PLAYLIST_SAVED"), MAIN.run(1, MAIN.intent("SAVE", "saved.json")));

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Loaded with a one-day max age, which the file just saved passes.
        assertEquals(List.of("PLAYLIST_LOADED"), MAIN.run(1, load("saved.json", DAY)));
        AudioItem track = AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(0);
        assertEquals("A https://example.com/a.mp3 Full mp3",
                track.title + " " + track.location + " " + track.description + " " + track.trackType);
    }

    @Test
    public void cancelStopsEveryLaterLoadAndExpand() throws IOException {
        write("old.json", OLD);
        Playlist mix = new Playlist("mix", "Mix");
        // A current playlist is set so the final SAVE has something to write. CANCEL comes first,
        // and the load and expand started after it each report their own CANCELLED status.
        AudioplayerPlaylistManager.setCurrentPlaylist(mix);
        // The save after them is not cancelled, so its broadcast comes after all of theirs.
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING", "PLAYLIST_SAVED"),
                MAIN.run(3, MAIN.intent("CANCEL", null), load("old.json", 0), MAIN.expand(null),
                        MAIN.intent("SAVE", "mix.json")));
        // The cancelled load of old.json left the current playlist as it was set.
        assertSame(mix, AudioplayerPlaylistManager.getCurrentPlaylist());
        // The persisted status comes from the last operation, the save that was not cancelled.
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(Host.app()));
    }

    @Test
    public void statusIsReadFromThePersistedValue() {
        Application app = Host.app();
        // A fresh application has no persisted status, and that reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, AudioplayerPlaylistManager.readStatus(app));
        MAIN.run(1, load("missing.json", 0));
        // A PLAYLIST_NOT_LOADED result is persisted as a status too.
        assertEquals(PlaylistStatus.NOT_FOUND, AudioplayerPlaylistManager.readStatus(app));

        // The same preferences file and STATUS key the manager writes, so the values set here are
        // what readStatus reads.
        SharedPreferences prefs =
                app.getSharedPreferences(Host.PKG + "Audioplayer_1616032494_05fac6d298.PlaylistManager", 0);
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // commit writes synchronously, so readStatus sees the value at once.
            prefs.edit().putString("STATUS", status.name()).commit();
            assertEquals(status, AudioplayerPlaylistManager.readStatus(app));
            String flags = (AudioplayerPlaylistManager.isLoading(app) ? "L" : "")
                    + (AudioplayerPlaylistManager.isExpanding(app) ? "E" : "")
                    + (AudioplayerPlaylistManager.isSaving(app) ? "S" : "");
            // EXPANDING counts as loading, expanding and saving at once, LOADING and SAVING set
            // only their own flag, and every other status sets none. The status name labels any
            // mismatch.
            String wanted = status == PlaylistStatus.EXPANDING ? "LES"
                    : status == PlaylistStatus.LOADING ? "L" : status == PlaylistStatus.SAVING ? "S" : "";
            assertEquals(status.name(), wanted, flags);
        }
    }

    @Test
    public void variant4723ExpandsSavesAndLoads() throws IOException {
        // Runs the same sequence as for MAIN, against the variant that shares MAIN's extra prefix.
        expandSaveAndLoad(V4723);
    }

    @Test
    public void variant823bExpandsSavesAndLoads() throws IOException {
        // The helper's last outcome is the bad.json load, so the persisted STATUS is
        // ERROR_LOADING.
        expandSaveAndLoad(V823B);
        // the status is persisted under the name getPrefsName gives
        assertEquals("ERROR_LOADING", Host.app().getSharedPreferences(
                Audioplayer_1616032494_823b569a22_PlaylistManager.getPrefsName(), 0).getString("STATUS", null));
    }
}
