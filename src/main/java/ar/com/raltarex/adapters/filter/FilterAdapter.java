/*
 * Feeds a fixed list of FilterItems to FilterViewHolder rows, all built from one layout.
 */
package ar.com.raltarex.adapters.filter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.R;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

    /**
     * Holds its own list, filled once in the constructor, so later changes to the caller's list,
     * such as the shared repository list, do not reach the adapter.
     */
    private final List<FilterItem> items = new ArrayList<>();

    public FilterAdapter(List<FilterItem> items){
        this.items.addAll(items);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same layout id, so all rows share one view type.
        return R.layout.map_filter_view;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // The view type is the layout resource to inflate
    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        // Binding delegates entirely to the holder, which also sets the tap listener.
        FilterItem item = items.get(position);
        holder.bind(item);
    }
}
