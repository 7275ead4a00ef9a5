/*
 * Shows contacts in a RecyclerView with one checkbox per row, keeping which rows are checked in
 * the selection state inherited from SelectableAdapter. A tap on the row or on its checkbox flips
 * the checkbox and calls toggleSelectionAt with the row's adapter position. Binding reads
 * selectedItems back, so a recycled row shows the state of the position it now holds.
 */
package ar.com.raltarex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.net.pojo.ContactPojo;

import java.util.List;

/**
 * Adapter for a list of contacts the user can select.
 * It extends from SelectableAdapter in order to reuse its selection handling.
 */
public class ContactSelectionAdapter extends SelectableAdapter<ContactSelectionAdapter.ContactViewHolder, ContactPojo> {

    public ContactSelectionAdapter(final List<ContactPojo> contacts) {
        super(contacts);
    }

    /**
     * Inner, not static, so its click handler can call the adapter's toggleSelectionAt directly.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView nameText;
        protected CheckBox checkBox;

        public ContactViewHolder(final View root) {
            super(root);
            this.nameText = (TextView) root.findViewById(R.id.title);
            this.checkBox = (CheckBox) root.findViewById(R.id.checkbox);
            this.checkBox.setOnClickListener(this);
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // A click on the checkbox has already toggled it, so only a row click toggles it here;
            // without this check a checkbox click would flip it twice.
            if (view.getId() != R.id.checkbox) {
                this.checkBox.toggle();
            }
            // The adapter position is read at click time, so the row that is currently bound is
            // the one toggled.
            toggleSelectionAt(getAdapterPosition());
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_selectable, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position) {
        final ContactPojo item = this.items.get(position);
        holder.nameText.setText(item.getName());
        // Positions missing from selectedItems default to false, and both branches set the box,
        // because a recycled holder keeps whatever check state its last row had.
        if (this.selectedItems.get(position, false)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
    }

}
