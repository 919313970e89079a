/*
 * Stand-in for the support library's LinearLayoutManager: remembers the position scrolled to.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /**
     * Gives the clamped scrolled-to position, not the visible rows like the real manager.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || recyclerView.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        return Math.min(Math.max(firstPosition, 0), recyclerView.getChildCount() - 1);
    }
}
