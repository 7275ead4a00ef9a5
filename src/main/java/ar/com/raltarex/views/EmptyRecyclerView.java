/*
 * Wraps a RecyclerView in a FrameLayout and adds an optional empty view on top of it. setAdapter
 * moves an observer from the old adapter to the new one, and that observer recomputes the empty
 * view's visibility when items change. setEmptyView and setAdapter may come in either order, since
 * each recomputes visibility at once. The layout manager and scroll listener setters pass straight
 * to the inner RecyclerView.
 */
package ar.com.raltarex.views;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A RecyclerView inside a frame that also holds an optional empty view, shown while the adapter
 * has no items.
 */
public class EmptyRecyclerView extends FrameLayout {

    private final RecyclerView recyclerView;
    private View emptyView;

    /**
     * Covers full changes, insertions and removals, the notifications that alter the item count.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context) {
        this(context, null);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        recyclerView = new RecyclerView(context);
        // MATCH_PARENT makes the list fill the whole frame.
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setEmptyView(@LayoutRes int layout) {
        // Inflating with this frame as parent but not attached applies the layout's own frame
        // params; addView then places it after the RecyclerView, so it draws on top.
        emptyView = LayoutInflater.from(getContext()).inflate(layout, this, false);
        addView(emptyView);
        updateEmptyView();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // Unregistering first stops the old adapter from toggling the empty view after it has been
        // replaced.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().unregisterAdapterDataObserver(observer);
        }
        recyclerView.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyView();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.setOnScrollListener(listener);
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Example: a null adapter or 0 items shows the empty view; 3 items hide it with GONE,
            // so it takes no space.
            emptyView.setVisibility(adapter == null || adapter.getItemCount() == 0 ? VISIBLE : GONE);
        }
    }
}
