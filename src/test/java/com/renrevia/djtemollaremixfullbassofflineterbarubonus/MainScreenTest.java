/*
 * Drives the main activity Audioplayer_1616032494_05fac6d298 under Robolectric through its track
 * list, track-info dialog, artwork view and download menu. Before each test, setUp resets the
 * static playlist and cache map and binds AudioCacheService through Host. Most tests then write a
 * saved playlist and cache index with savePlaylistAndCache before launch, so the activity reads
 * them when it starts. Between user actions, Host.runUntil runs the started services and the main
 * looper, because rows, dialogs and toasts appear only after the services answer. PictureRetriever
 * replaces Robolectric's metadata retriever in the artwork test, so an embedded picture can be
 * handed back.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * No server is started for these URLs. CACHED resolves through the cache index that
     * savePlaylistAndCache writes, and UNCACHED has no entry there.
     */
    private static final String CACHED = "http://127.0.0.1:9/audio/cached.mp3";
    private static final String UNCACHED = "http://127.0.0.1:9/audio/uncached.mp3";
    private AudioCacheService cache;

    /** Robolectric's retriever reads no embedded picture; this one hands out the registered ones. */
    @Implements(MediaMetadataRetriever.class)
    public static class PictureRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Keyed by the path passed to setDataSource. The map is static, so entries outlive a test
         * unless cleared, as the artwork test does before its second click.
         */
        static final Map<String, byte[]> pictures = new HashMap<>();
        private String path;

        @Override
        @Implementation
        protected void setDataSource(String path) {
            super.setDataSource(path);
            // The path is kept so getEmbeddedPicture can find the picture for the last source.
            // super still runs, so Robolectric's registered metadata and exceptions for that path
            // still apply.
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture(int pictureType) {
            // Returns null when nothing is registered for the path; the artwork test relies on
            // this for its error case.
            return pictures.get(path);
        }
    }

    @Before
    public void setUp() {
        // Static state outlives each test. Clearing the current playlist makes launch obtain it
        // again, and dropping the map kept for CACHE_FILE keeps an earlier test's entries from
        // being reused.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(Audioplayer_1616032494_05fac6d298.CACHE_FILE, null);
        // Registered for bindService before launch, so the activity's bind reaches the same
        // instance the tests query.
        cache = Host.bindableCache();
    }

    private Audioplayer_1616032494_05fac6d298 launch() {
        Audioplayer_1616032494_05fac6d298 activity = Robolectric.buildActivity(Audioplayer_1616032494_05fac6d298.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.tracks);
        // setup only runs the lifecycle. Rows appear only after the playlist manager service
        // answers, which runUntil waits for by running the started services and the looper.
        Host.runUntil(() -> list.getChildCount() > 0);
        return activity;
    }

    private static TextView trackView(Audioplayer_1616032494_05fac6d298 activity, int position) {
        // The child index equals the adapter position only while the first rows are all laid out,
        // which the short playlists here keep true.
        return (TextView) ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(position);
    }

    /** A saved playlist of two tracks, the first with a cached file in the saved cache index. */
    private String savePlaylistAndCache(String first, String second) throws Exception {
        // Saved with the loader and file name the activity uses, so launch shows these two tracks
        // instead of the resource ones.
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem("Cached", first, "", "mp3"));
        playlist.tracks.add(new AudioItem("Uncached", second, "", "mp3"));
        new Playlist.PlaylistLoader(playlist).save(Host.app(), Audioplayer_1616032494_05fac6d298.PLAYLIST_FILE);
        File file = new File(Host.app().getFilesDir(), "cached.mp3");
        // The file is empty because it only has to exist for the index entry. assertTrue fails if
        // a file of that name already exists.
        assertTrue(file.createNewFile());
        AudioCacheMap map = new AudioCacheMap(4, null);
        // Only the first URL gets a path and the cached flag, so the second track stays uncached.
        map.setPath(first, file.getPath());
        map.setCached(first, true);
        AudioCacheSaver.write(Host.app(), Audioplayer_1616032494_05fac6d298.CACHE_FILE, map);
        // The returned path is the key under which the retriever shadows look up metadata or
        // pictures.
        return file.getPath();
    }

    @Test
    public void firstRunBuildsAndSavesThePlaylistThenTheNextRunLoadsIt() {
        Audioplayer_1616032494_05fac6d298 first = launch();
        assertEquals("Remix 01", trackView(first, 0).getText().toString());
        // The first run builds the playlist from resources and saves it in the background, so the
        // test waits for the persisted SAVED status before relaunching.
        Host.runUntil(() -> AudioplayerPlaylistManager.readStatus(first) == PlaylistStatus.SAVED);
        assertTrue(((RecyclerView) first.findViewById(R.id.tracks)).getLayoutManager() instanceof ColumnGridLayoutManager);

        // Clearing the static playlist forces the second launch to read the saved file, which it
        // reports as FRESH.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1616032494_05fac6d298 next = launch();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(next));
        assertEquals("Remix 03", trackView(next, 2).getText().toString());
    }

    @Test
    public void trackInfoReadsTheCachedFileOrShowsTitleAndLocationOrReportsFailure() throws Exception {
        String path = savePlaylistAndCache(CACHED, UNCACHED);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Test");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Remix");
        Audioplayer_1616032494_05fac6d298 activity = launch();
        // Waits until the cache service holds the index entry; before that, the first track would
        // count as uncached.
        Host.runUntil(() -> cache.isInCache(CACHED));

        trackView(activity, 0).performClick();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.track_info));
        Host.runUntil(() -> activity.infoDialogShown);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Artist and genre come from the metadata registered for the cached file. Album and
        // comment were never registered, so they are empty, and Location is the track URL, not the
        // file path.
        assertEquals("Title: Cached\nArtist: DJ Test\nAlbum: \nGenre: Remix\nComment: \nLocation: " + CACHED,
                message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Waits for the dismissal to reach the activity, so the next wait on infoDialogShown
        // cannot pass on the old dialog.
        Host.runUntil(() -> !activity.infoDialogShown);

        trackView(activity, 1).performClick();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.track_info));
        Host.runUntil(() -> activity.infoDialogShown);
        // The uncached track gets no metadata: the artist stays empty and the location is the URL.
        assertEquals("", activity.infoArtist);
        assertEquals(UNCACHED, activity.infoLocation);
        ShadowDialog.getLatestDialog().dismiss();
        Host.runUntil(() -> !activity.infoDialogShown);

        // Makes the retriever throw for the cached file, so the activity shows the error toast and
        // no dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        trackView(activity, 0).performClick();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.track_info));
        Host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.infoDialogShown);
    }

    @Test
    @Config(shadows = PictureRetriever.class)
    public void selectingATrackShowsItsEmbeddedPictureOrKeepsTheError() throws Exception {
        String path = savePlaylistAndCache(CACHED, UNCACHED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG is enough for decoding to produce a drawable.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        PictureRetriever.pictures.put(path, png.toByteArray());
        Audioplayer_1616032494_05fac6d298 activity = launch();
        Host.runUntil(() -> cache.isInCache(CACHED));
        ImageView artwork = activity.findViewById(R.id.artwork);

        trackView(activity, 0).performClick();
        // A registered picture decodes into the artwork view and records no error.
        Host.runUntil(() -> artwork.getDrawable() != null);
        assertNull(activity.lastImageError);

        // With nothing registered, getEmbeddedPicture returns null. This leaves lastImageError set
        // and the artwork cleared.
        PictureRetriever.pictures.clear();
        trackView(activity, 0).performClick();
        Host.runUntil(() -> activity.lastImageError != null);
        assertNull(artwork.getDrawable());
    }

    @Test
    public void downloadFromTheMenuReachesTheServiceAndItsErrorShows() throws Exception {
        // The server answers /audio/menu.mp3 with these three bytes. It answers /missing.mp3 with
        // 404, since that path matches none of /audio/, /slow/ or /page.html.
        HttpServer server = Host.serve(new byte[] {1, 2, 3});
        try {
            String url = Host.url(server, "/audio/menu.mp3");
            savePlaylistAndCache(url, Host.url(server, "/missing.mp3"));
            Audioplayer_1616032494_05fac6d298 activity = launch();
            // savePlaylistAndCache marked this URL as cached with an empty file. Waiting for
            // hasItem makes sure the service holds that entry before setItemPersistent changes it.
            Host.runUntil(() -> cache.hasItem(url));
            cache.setItemPersistent(url, false);

            trackView(activity, 0).performClick();
            assertTrue(shadowOf(activity).clickMenuItem(R.id.download));
            Host.runUntil(() -> cache.isInCache(url));
            // A length of three, not zero, shows the downloaded bytes were written rather than the
            // empty file being kept.
            assertEquals(3, new File(cache.getCachedPath(url)).length());

            trackView(activity, 1).performClick();
            assertTrue(shadowOf(activity).clickMenuItem(R.id.download));
            Host.runUntil(() -> ShadowToast.getLatestToast() != null);
            // The 404 reaches the user as a toast that names the HTTP status.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 404"));
        } finally {
            server.stop(0);
        }
    }
}
