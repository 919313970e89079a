/*
 * Robolectric tests of two custom views. MaxTextureSizeLinearLayout copies a canvas's maximum
 * bitmap size into TextureLimits' static fields only when that canvas reports hardware
 * acceleration. DetachingRecyclerView is expected to drop its adapter and its child views once it
 * is removed from its parent.
 */
package com.zalmerex.mcmwmixfuleragem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A plain Activity is the host, giving the views a context and a content frame to attach to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void textureLimitsAreRecordedOnlyFromAHardwareCanvas() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // The limits are seeded with 2048 so that an unchanged value shows the software canvas was
        // ignored; being static, they keep whatever value the test leaves.
        TextureLimits.maxWidth = TextureLimits.maxHeight = 2048;
        // A plain Canvas is not hardware accelerated.
        layout.onDraw(new Canvas());
        assertEquals(2048, TextureLimits.maxWidth);

        // Width 8192 and height 4096 differ, so swapping the two fields would fail the checks
        // below.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 8192;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 4096;
            }
        });
        assertEquals(8192, TextureLimits.maxWidth);
        assertEquals(4096, TextureLimits.maxHeight);
        // After the hardware draw, the layout is expected to be left with willNotDraw set.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void detachedRecyclerViewHoldsNoAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The list is attached before its adapter is set, so both items become children while it
        // is on screen.
        content.addView(list);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        assertEquals(2, list.getChildCount());

        // Removing the view detaches it from the window, which is what should clear the adapter
        // and the children.
        content.removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }
}
