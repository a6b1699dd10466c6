// Stand-in for the support library's GridLayoutManager: lays a RecyclerView's rows out in
// spanCount columns of equal width.
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class GridLayoutManager extends LinearLayoutManager {

    private int spanCount = 1;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount != this.spanCount) {
            // A span count below 1 becomes 1 here, where the support library's GridLayoutManager
            // throws IllegalArgumentException.
            this.spanCount = Math.max(1, spanCount);
            if (recyclerView != null) {
                recyclerView.populate();
            }
        }
    }

    @Override
    void layoutRows(RecyclerView view) {
        LinearLayout row = null;
        for (int position = 0; position < view.itemViews.size(); position++) {
            if (position % spanCount == 0) {
                row = new LinearLayout(view.getContext());
                row.setWeightSum(spanCount);
                view.rows.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            row.addView(view.itemViews.get(position),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
