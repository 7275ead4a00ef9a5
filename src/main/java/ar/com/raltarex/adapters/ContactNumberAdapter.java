/*
 * Shows a header row with add-phone and add-area buttons, followed by one row per ListItem, each
 * with edit and delete icons. Adapter position 0 is always the header and position n maps to
 * actions index n-1. For that reason getItemCount, getItemViewType, onBindViewHolder and the click
 * handlers all shift by one together. Header buttons report to a HeaderListener and row icons to
 * an ItemListener, both fixed at construction. refreshLayout sizes the RecyclerView to the header
 * plus every row.
 */
package ar.com.raltarex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.ListItem;

import java.util.List;

public class ContactNumberAdapter extends RecyclerView.Adapter<ContactNumberAdapter.BaseViewHolder> {

    private final List<ListItem> actions;
    private final ItemListener itemListener;
    private final HeaderListener headerListener;

    public ContactNumberAdapter(List<ListItem> actions, ItemListener itemListener, HeaderListener headerListener) {
        this.actions = actions;
        this.itemListener = itemListener;
        this.headerListener = headerListener;
    }

    @Override
    public ContactNumberAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        View v;
        // The integer codes must match getItemViewType: 0 inflates an item row and 1 the header;
        // any other value leaves the holder null.
        switch (viewType) {
            case 0: //item
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_contact_number, parent, false);
                viewHolder = new ItemViewHolder(v);
                break;
            case 1: //header
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_contact_header, parent, false);
                viewHolder = new HeaderViewHolder(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, so even an empty list shows it.
        return position == 0 ? 1 : 0; //header first, then items
    }

    public void refreshLayout(RecyclerView view) {
        // Example: with 3 actions getItemCount is 4, so the rows take 3 item heights; at 72px each
        // plus a 100px header, the total is 316px.
        int height = view.getContext().getResources()
                .getDimensionPixelSize(R.dimen.item_row_height) * (getItemCount() - 1); //exclude header
        int headerHeight = view.getContext().getResources()
                .getDimensionPixelSize(R.dimen.contact_numbers_header_height);
        view.getLayoutParams().height = height + headerHeight;
        view.requestLayout();
    }

    @Override
    public void onBindViewHolder(ContactNumberAdapter.BaseViewHolder holder, int position) {
        // The switch uses the holder's own type rather than the position. Header rows need no
        // binding because their buttons are wired in the constructor.
        switch (holder.getViewType()) {
            case ITEM:
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // Position 1 reads actions index 0, position 2 reads index 1, and so on.
                ListItem action = actions.get(position - 1); //minus header
                itemHolder.title.setText(action.getActionTitle());
                itemHolder.subtitle.setText(action.getActionDescription());
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, so an empty list still counts 1.
        return actions.size() + 1; //add header
    }

    public interface ItemListener {
        void onDelete(ListItem action);
        void onEdit(ListItem action);
    }

    public interface HeaderListener {
        void onAddPhone();
        void onAddArea();
    }

    /**
     * Gives each holder its own type, so onBindViewHolder can tell header and item holders apart
     * without instanceof.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
        abstract ViewType getViewType();
    }

    public class HeaderViewHolder extends BaseViewHolder {

        protected Button addPhone;
        protected Button addArea;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            addPhone = (Button) itemView.findViewById(R.id.addPhone);
            addPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    headerListener.onAddPhone();
                }
            });
            addArea = (Button) itemView.findViewById(R.id.addArea);
            addArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    headerListener.onAddArea();
                }
            });
        }

        @Override
        ViewType getViewType() {
            return ViewType.HEADER;
        }
    }

    public class ItemViewHolder extends BaseViewHolder {

        protected TextView title;
        protected TextView subtitle;
        protected ImageView delete;
        protected ImageView edit;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            delete = (ImageView) itemView.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at tap time, so after insertions or removals the
                    // action still matches the tapped row.
                    itemListener.onDelete(actions.get(getAdapterPosition() - 1)); //minus header
                }
            });
            edit = (ImageView) itemView.findViewById(R.id.edit);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemListener.onEdit(actions.get(getAdapterPosition() - 1)); //minus header
                }
            });
        }

        @Override
        ViewType getViewType() {
            return ViewType.ITEM;
        }
    }

    /**
     * Private, and reported only by the holders in this adapter; the integer view type codes used
     * in onCreateViewHolder are separate from it.
     */
    private enum ViewType {ITEM, HEADER}
}
