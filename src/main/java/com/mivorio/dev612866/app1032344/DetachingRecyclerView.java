/*
 * RecyclerView that drops its adapter each time it is detached from its window, so the detached
 * list keeps no adapter or bound item views.
 */
package com.mivorio.dev612866.app1032344;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with true removes and recycles the current item views; this
        // runs after the base detach handling has finished.
        swapAdapter(null, true);
    }
}
