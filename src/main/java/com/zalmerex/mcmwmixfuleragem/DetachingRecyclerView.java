/*
 * A RecyclerView that lets go of its adapter whenever it leaves the window, so a reattached
 * instance shows nothing until an adapter is set again.
 */
package com.zalmerex.mcmwmixfuleragem;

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
        // The true flag makes RecyclerView remove and recycle the child views it currently holds.
        swapAdapter(null, true); // Null out the adapter when detached from the window.
    }

}
