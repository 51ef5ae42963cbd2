/*
 * Checks the adaptive-columns setting under Robolectric. One test opens the settings screen from
 * the main activity's menu and turns the preference on by clicking its row. The other checks that
 * ColumnGridLayoutManager goes above its minimum span count only when the preference is on and its
 * attached view is laid out wide enough.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * At mdpi one pixel equals one density-independent pixel, so the layout widths below are dp widths
 * too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class SettingsTest {


    @Test
    public void settingsOpenFromTheMenuWithAWrappedTitleThatTogglesAdaptiveColumns() {
        Host.bindableCache();
        Audioplayer_1616032494_05fac6d298 main = Robolectric.buildActivity(Audioplayer_1616032494_05fac6d298.class).setup().get();
        // clickMenuItem returns true only when the item is handled; the started intent is
        // captured, not run, so the settings activity is built from it by hand.
        assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        // The adaptive-columns preference must be the first row.
        View row = list.getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.adaptive_columns_title), title.getText().toString());
        assertTrue(title.getMaxLines() > 1);

        // The setting starts off, so one click must turn it on.
        assertFalse(DisplayUtils.useAdaptiveColumns(settings));
        row.performClick();
        assertTrue(DisplayUtils.useAdaptiveColumns(settings));
    }

    private static void setAdaptive(boolean on) {
        // commit writes synchronously, so the next span computation sees the new value.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean(DisplayUtils.ADAPTIVE_COLUMNS, on).commit();
    }

    @Test
    public void computeSpanCountKeepsTheMinimumUnlessAdaptiveColumnsFitALaidOutView() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(Host.app(), 3);
        setAdaptive(true);
        // With no laid-out view attached, the manager keeps the minimum of 3 even with the
        // preference on.
        assertEquals(3, manager.computeSpanCount(3));

        RecyclerView view = new RecyclerView(Host.app());
        view.setLayoutManager(manager);
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());
        view.layout(0, 0, 4000, 100);
        // The span count changes only after a global layout pass; at 4000 wide it becomes 6.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(6, manager.getSpanCount());

        view.layout(0, 0, 1080, 100);
        // At 1080 wide the count falls back to 3, and with the preference off it stays 3 even at
        // 4000.
        assertEquals(3, manager.computeSpanCount(3));
        setAdaptive(false);
        view.layout(0, 0, 4000, 100);
        assertEquals(3, manager.computeSpanCount(3));
    }
}
