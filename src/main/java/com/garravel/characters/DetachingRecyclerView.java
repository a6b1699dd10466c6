/*
 * A RecyclerView that empties itself when it leaves the window, swapping in a null adapter once
 * the normal detach work is done.
 */
package com.garravel.characters;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views instead of keeping them for the next
        // adapter.
        swapAdapter(null, true);
    }
}
