/*
 * Shows Contact names as single-line rows and passes the tapped Contact to a
 * ContactSelectedListener supplied by the fragment. The list is bound by reference, so the rows
 * reflect the caller's changes only after the adapter is notified.
 */
package ar.com.raltarex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.fragments.CompanyContactsFragment;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactItemViewHolder> {

    private final List<Contact> contacts;
    private final CompanyContactsFragment.ContactSelectedListener listener;

    public ContactAdapter(final List<Contact> contacts,
                          final CompanyContactsFragment.ContactSelectedListener listener) {
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    public ContactAdapter.ContactItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact, parent, false);
        return new ContactItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ContactAdapter.ContactItemViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        // Only the name is bound; each row's click handler is attached once, in the holder
        // constructor.
        holder.title.setText(contact.getName());
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public class ContactItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView title;

        public ContactItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The contact is resolved from the row's position at tap time, so it matches the
            // current list order.
            listener.onContactSelected(contacts.get(getPosition()));
        }
    }
}
