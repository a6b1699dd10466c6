// Stand-in for the support library's RecyclerView: a vertical scrolling ViewGroup that makes and
// binds one holder a row through its Adapter and lays the rows out through its LayoutManager.
// It keeps every row made (no recycling of views off screen).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    final LinearLayout rows;
    final List<View> itemViews = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The flag is ignored in this stub, while the support library's RecyclerView keeps it to avoid
     * relayout when adapter contents change.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // A null layout manager fails here with NullPointerException, while the support library's
        // RecyclerView accepts null.
        layoutManager.recyclerView = this;
        populate();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        populate();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        // The flag is ignored and the list is rebuilt, unlike the support library, which uses it
        // to decide whether existing views are recycled.
        setAdapter(adapter);
    }

    @SuppressWarnings("unchecked")
    void populate() {
        rows.removeAllViews();
        itemViews.clear();
        if (adapter == null || layoutManager == null) {
            return;
        }
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // Each item gets a new holder made with view type 0; the support library's
            // RecyclerView asks the adapter for each item's view type and reuses holders.
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            itemViews.add(holder.itemView);
        }
        layoutManager.layoutRows(this);
    }

    /** Top of the row at a position, relative to the scrolled content. */
    int topOf(int position) {
        View view = itemViews.get(position);
        View parent = (View) view.getParent();
        return view.getTop() + (parent == rows ? 0 : parent.getTop());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, new Recycler());
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.populate();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }

        abstract void layoutRows(RecyclerView view);
    }

    /** Holds the views a detached list gives back; this stand-in keeps none. */
    public final class Recycler {
    }
}
