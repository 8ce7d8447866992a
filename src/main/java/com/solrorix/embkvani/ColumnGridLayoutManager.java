/*
 * Adapts a grid's column count to the width of its RecyclerView, so columns stay close to the
 * width they would have across the full screen. Attaching stores a weak reference to the view and
 * recomputes the count. If the view has no width yet, a one-shot layout listener repeats the
 * computation after layout. The spanCount field holds the last value passed to setSpanCount and is
 * the base for each recomputation.
 */
package com.solrorix.embkvani;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; while empty, computeSpanCount
     * returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    /**
     * Registered only while the view still has zero width; it unregisters itself before acting, so
     * it fires once, then sets the recomputed count on the view's GridLayoutManager.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }

    }

    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
    }

    //Compute the span count according to the width of the container
    //The RecyclerView is required for the width
    protected final int computeSpanCount(int spanCount) {
        int newSpanCount;
        RecyclerView view = recyclerRef.get();
        if (view != null) {
            if (view.getWidth() == 0) {
                //Layout has not been computed yet
                view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(view));
                newSpanCount = spanCount;
            }
            else {
                //Measurements have been made, compute span count
                Context context = view.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    int width = view.getWidth();
                    // Target column width: the screen width split into spanCount columns.
                    int columnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
                    int minDelta = Integer.MAX_VALUE;
                    int lastDelta = minDelta; //need lastDelta to detect min or max
                    newSpanCount = spanCount; //choose at least a valid count
                    // Tries spanCount through spanCount + 8, never fewer than spanCount, and stops
                    // once the gap grows. Example: spanCount 2, screen 1200, view 1800 gives
                    // target 600; 2 spans gives 900 (gap 300), 3 gives 600 (gap 0), 4 gives 450
                    // (gap 150, rising), so the result is 3.
                    for (int c = 0; c < 9; c++) {
                        int spans = spanCount + c;
                        int columnWidthAtSpans = width / spans;
                        int delta = Math.abs(columnWidthAtSpans - columnWidth);
                        if (delta < minDelta) {
                            //continue looking until the delta ceases to decrease
                            //i.e., we found the min
                            minDelta = delta;
                            newSpanCount = spans;
                        } else if (delta > lastDelta) {
                            //Delta is increasing
                            break;
                        }
                        lastDelta = delta;
                    }
                } else
                {
                    newSpanCount = spanCount;
                }
            }
        }
        else {
            //RecyclerView not attached
            newSpanCount = spanCount;
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        //Recompute the span count for the attached view's width
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so later computations return their input instead of measuring a detached view.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field equal to the count in use, so the next computeSpanCount starts from it.
        this.spanCount = spanCount;
    }

}
