package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AudioCacheService cache;

    @Before
    public void setUp() {
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        cache = Host.bindableCache();
    }

    private Audioplayer_1616032494_05fac6d298 launch() {
        ActivityController<Audioplayer_1616032494_05fac6d298> controller =
                Robolectric.buildActivity(Audioplayer_1616032494_05fac6d298.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.tracks);
        Host.runUntil(() -> list.getChildCount() > 0);
        return controller.get();
    }

    private static String titleAt(Audioplayer_1616032494_05fac6d298 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.tracks);
        return ((TextView) list.getChildAt(position)).getText().toString();
    }

    @Test
    public void firstRunBuildsAndSavesThePlaylistThenTheNextRunLoadsIt() {
        Audioplayer_1616032494_05fac6d298 first = launch();
        assertEquals("Remix 01", titleAt(first, 0));
        Host.runUntil(() -> AudioplayerPlaylistManager.readStatus(first) == PlaylistStatus.SAVED);
        assertTrue(first.getFileStreamPath(Audioplayer_1616032494_05fac6d298.PLAYLIST_FILE).exists());
        assertTrue(((RecyclerView) first.findViewById(R.id.tracks)).getLayoutManager() instanceof ColumnGridLayoutManager);

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1616032494_05fac6d298 next = launch();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(next));
        assertEquals("Remix 03", titleAt(next, 2));
    }
}
