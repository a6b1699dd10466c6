// Stand-in for the support library's LinearLayoutManager: lays a RecyclerView's rows out in one
// column.
package android.support.v7.widget;

import android.content.Context;

/**
 * Ignores its context and adds every item view as a row, unlike the support class, which lays out
 * and recycles only the rows in view.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    @Override
    void layoutRows(RecyclerView view) {
        for (android.view.View item : view.itemViews) {
            view.rows.addView(item);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView view = recyclerView;
        if (view == null) {
            return RecyclerView.NO_POSITION;
        }
        for (int position = 0; position < view.itemViews.size(); position++) {
            int top = view.topOf(position);
            if (top >= view.getScrollY()
                    && top + view.itemViews.get(position).getHeight() <= view.getScrollY() + view.getHeight()) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        RecyclerView view = recyclerView;
        if (view != null && position >= 0 && position < view.itemViews.size()) {
            view.scrollTo(0, view.topOf(position));
        }
    }
}
