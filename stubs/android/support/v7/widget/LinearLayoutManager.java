// Small working replacement for the Android support library class of this name (not served by any registry):
// only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private int pendingPosition = -1;

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row into view through any scrolling parent, now if laid out, else after the next layout. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recycler != null && recycler.isLaidOut()) {
            onLaidOut();
        }
    }

    @Override
    void onLaidOut() {
        View row = recycler.getChildAt(pendingPosition);
        if (row != null) {
            pendingPosition = -1;
            row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
        }
    }

    /** The first row shown whole on screen, or -1. */
    public int findFirstCompletelyVisibleItemPosition() {
        Rect visible = new Rect();
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Judged against the screen, not the list's own bounds as in the support library.
            if (row.isShown() && row.getGlobalVisibleRect(visible)
                    && visible.width() == row.getWidth() && visible.height() == row.getHeight()) {
                return i;
            }
        }
        return -1;
    }
}
