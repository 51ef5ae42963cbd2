/*
 * A GridLayoutManager that chooses its column count from the attached RecyclerView's width,
 * treating the current span count as the minimum. It holds the view only through a weak reference
 * that is cleared on detach. If the view has no width yet, a one-shot global layout listener
 * recomputes the count once layout has run, and DisplayUtils decides whether adaptive columns
 * apply at all.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> viewRef = new WeakReference<>(null);

    /**
     * Mirrors the last value given to setSpanCount, so onAttachedToWindow and SpanCountUpdater can
     * start from it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns minSpanCount when the view is gone, not yet laid out or adaptive columns are off;
     * otherwise tries counts from minSpanCount upward for a column width closest to longEdge /
     * minSpanCount. Example: long edge 1200, minimum 2, view width 3000 gives target 600; counts 2
     * to 5 give widths 1500, 1000, 750, 600 (diff 0), count 6 gives 500 with diff 100, so 5 is
     * returned.
     */
    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView view = viewRef.get();
        if (view == null) {
            return minSpanCount;
        }
        if (view.getWidth() == 0) {
            // view not laid out: register listener
            ViewTreeObserver treeObs = view.getViewTreeObserver();
            treeObs.addOnGlobalLayoutListener(
                    new SpanCountUpdater(view));
            return minSpanCount;
        }
        Context context = view.getContext();
        if (!DisplayUtils.useAdaptiveColumns(context)) {
            return minSpanCount;
        }

        int viewWidth = view.getWidth();
        int longEdge = DisplayUtils.getLongEdge(context);
        int targetWidthPerSpan = longEdge / minSpanCount;

        // try up to 9 span counts starting at minSpanCount and keep the one whose span width is closest to the target
        int spans;
        int lastDiff = Integer.MAX_VALUE;
        int closestSpans = minSpanCount;
        int closestDiff = lastDiff;
        for (int step = 0; step < 9; step++) {
            spans = minSpanCount + step;
            int estimatedWidth = viewWidth / spans;
            int widthDiff = Math.abs(estimatedWidth - targetWidthPerSpan);
            if (widthDiff < closestDiff) {
                closestSpans = spans;
                closestDiff = widthDiff;
            } else if (widthDiff > lastDiff) {
                return closestSpans;
            }
            lastDiff = widthDiff;
        }

        return closestSpans;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        viewRef = new WeakReference<>(view);

        // Recomputes as soon as a view is known, using the current span count as the minimum.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(
            RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        viewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs once; the older removeGlobalOnLayoutListener name is
            // used below API 16.
            RecyclerView view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().
                        removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(
                    computeSpanCount(spanCount));
        }

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
    }
}
