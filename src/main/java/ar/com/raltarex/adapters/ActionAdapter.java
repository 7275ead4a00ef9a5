/*
 * Shows ListItem actions as title/subtitle rows with a delete icon and reports delete taps to an
 * ActionListener supplied after construction. refreshLayout sets the RecyclerView's height to the
 * total height of all rows.
 */
package ar.com.raltarex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.ListItem;

import java.util.List;

public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> {

    /**
     * Held by reference, so changes the caller makes to the list appear after a notify call and a
     * new refreshLayout.
     */
    private final List<ListItem> actions;
    private ActionListener listener;

    public ActionAdapter(List<ListItem> actions) {
        this.actions = actions;
        this.listener = null;
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public ActionAdapter.ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_area_number, parent, false);
        return new ActionViewHolder(v);
    }

    /**
     * Sets a fixed height of short row height times item count; for example, 3 items with a 48px
     * row give 144px, and an empty list gives 0. Call it again whenever the list changes size.
     */
    public void refreshLayout(RecyclerView view) {
        view.getLayoutParams().height = view.getContext().getResources()
                .getDimensionPixelSize(R.dimen.item_row_height_short) * getItemCount();
        view.requestLayout();
    }

    @Override
    public void onBindViewHolder(ActionAdapter.ActionViewHolder holder, final int position) {
        ListItem action = actions.get(position);
        holder.title.setText(action.getActionTitle());
        holder.subtitle.setText(action.getActionDescription());
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    public class ActionViewHolder extends RecyclerView.ViewHolder {

        protected TextView title;
        protected TextView subtitle;
        protected ImageView delete;

        public ActionViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            delete = (ImageView) itemView.findViewById(R.id.delete);
            // The listener and the position are both read at tap time, so the tap uses the current
            // listener and the row's present position rather than those at bind time.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRemove(actions.get(getAdapterPosition()));
                }
            });
        }
    }

    /**
     * Callback for the delete icon; it receives the ListItem of the tapped row.
     */
    public interface ActionListener {
        void onRemove(ListItem action);
    }
}
