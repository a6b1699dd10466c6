/*
 * Picks a grid column count for a RecyclerView from its measured width once the manager is
 * attached. Attaching stores a weak reference to the view and applies computeSpanCount to the
 * current span count. If the view has no width yet, a one-shot LayoutListener reruns that
 * calculation after the next global layout. Detaching clears the reference, so later calculations
 * leave the span count unchanged.
 */
package com.garravel.characters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Mirrors the span count last passed to setSpanCount; computeSpanCount starts from it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A zero width means no layout pass has happened yet, so the result is deferred to the
        // listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if(DisplayUtils.isLargeScreen(context)) {
            /* Calculate a span count that best approximates the ideal fit targeted for the device */
            int bestFit = Integer.MAX_VALUE;
            int fitSpan = spanCount;
            int bestSize = Integer.MAX_VALUE;
            int displayWidth = recyclerView.getWidth();
            int displayWidthDp = DisplayUtils.getScreenWidth(context);
            // Target column width: the DisplayUtils screen width split across the base span count.
            int idealColWidthPx = displayWidthDp / spanCount;
            // Tries spanCount through spanCount+8 and stops once the difference grows over the
            // previous one. Base 2, width 1600, screen 800 gives a target of 400; spans 2, 3 and 4
            // give diffs 400, 133 and 0, then 5 gives 80 and stops, so 4 wins.
            for(int i = 0; i < 9; i++) {
                int candidateSpan = spanCount + i;
                int fitSize = displayWidth / candidateSpan;
                int diff = Math.abs(fitSize - idealColWidthPx);
                if (diff < bestFit) {
                    bestFit = diff;
                    fitSpan = candidateSpan;
                } else if (diff > bestSize) {
                    break;
                }
                bestSize = diff;
            }
            return fitSpan;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if(Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
