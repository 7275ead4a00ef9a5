package ar.com.raltarex.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends a RecyclerView.Adapter adding selection capabilities.
 *
 * @param <T> Items
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<VH> {

    /**
     * Keys are adapter positions, not items. Inserting or removing items without clearing leaves
     * selections on the wrong rows.
     */
    protected final SparseBooleanArray selectedItems;
    protected final List<T> items;

    public SelectableAdapter(List<T> items) {
        this.items = items;
        this.selectedItems = new SparseBooleanArray();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Toggle the selection status of the given item.
     *
     * @param item Item to toggle the selection status for
     */
    public void toggleSelection(T item) {
        // indexOf uses equals, and returns -1 when the item is missing. That would toggle key -1,
        // and getSelectedItems would later fail on it.
        int position = items.indexOf(item);
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    /**
     * Toggle the selection status of the item at a given position.
     *
     * @param position Position to toggle the selection status for
     */
    public void toggleSelectionAt(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    /**
     * Clear the selection status for all items.
     */
    public void clearSelection() {
        // All rows are refreshed, because any of them may have been drawn as selected.
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Indicates the list of selected items.
     *
     * @return List of selected items
     */
    public List<T> getSelectedItems() {
        // SparseBooleanArray keeps keys sorted, so the result follows list order. For example,
        // selecting 5 and then 2 returns items 2 and 5.
        List<T> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); ++i) {
            items.add(this.items.get(selectedItems.keyAt(i)));
        }
        return items;
    }

}
