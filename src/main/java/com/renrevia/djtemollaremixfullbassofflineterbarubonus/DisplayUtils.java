package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class DisplayUtils {
    /** The key of the settings screen's adaptive-columns CustomCheckboxPreference. */
    static final String ADAPTIVE_COLUMNS = "adaptive_columns";

    private DisplayUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ADAPTIVE_COLUMNS, false);
    }

    /** The longer side of the display in pixels. */
    static int getLongEdge(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
