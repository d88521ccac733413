package com.lorrolia.lagugheadangitayoubi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Must stay without an initializer. The super constructor calls the overridden setSpanCount(),
     * which stores the count here before field initializers run, and an initializer would reset it
     * to 0.
     */
    protected int spanCount;
    /**
     * A weak reference, so this layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Override GridLayoutManager setSpanCount(), since this is how spanCount gets changed,
    // and store this value
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        // init spanCount with an appropriate value right after RecyclerView is attached to Window;
        // super's setter keeps the original count here for the next attach
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,  RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    // Need a class that implements OnGlobalLayoutListener to register as a listener to the
    // ViewTreeObserver and recompute the column span count once the RecyclerView has been laid out
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // set through super, like onAttachedToWindow(), so the original count stays
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    // Computes the column count whose cell width best approximates the reference cell width
    // (reference width divided by the original span count), trying up to 9 counts starting
    // from the original one. Without adaptive layout the original span count is kept.
    protected final int computeSpanCount(int originalSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null)
            return originalSpanCount;
        int bestColumnCount = originalSpanCount;
        // getWidth() returns 0 until the RecyclerView has been laid out
        if (recyclerView.getWidth() == 0) {
            // wait until the layout phase has finished, then recompute the span count
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isAdaptiveLayout(context)) {
                int availWidth = recyclerView.getWidth();
                // target width of each cell
                int bestCoverDimension = DisplayUtils.getReferenceWidth(context) / originalSpanCount;
                int minDeltaFromTarget = Integer.MAX_VALUE, prevDeltaFromTarget = minDeltaFromTarget;
                int dim = 0;
                // Only counts from originalSpanCount to originalSpanCount + 8 are tried, so the
                // result is never below the original. Example: reference width 1080 and 3 columns
                // give a target of 360. For availWidth 1600, t=3 gives 533 (off by 173) and t=4
                // gives 400 (off by 40). t=5 gives 320 (off by 40, not better), and t=6 gives 266
                // (off by 94, worse than before), so the loop stops with 4.
                for (int c = 0, t = originalSpanCount; c < 9; c++, t++) {
                    dim = availWidth / t;
                    int diff = Math.abs(dim - bestCoverDimension);
                    if (diff < minDeltaFromTarget) {
                        bestColumnCount = t;
                        minDeltaFromTarget = diff;
                    } else if (diff > prevDeltaFromTarget)
                        break;
                    prevDeltaFromTarget = diff;
                }
            }
        }
        return bestColumnCount;
    }
}
