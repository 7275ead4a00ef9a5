/*
 * Binds AndroidContact entries to rows with a circular photo and a name, loading photos through
 * Picasso. A tapped contact is published on the default EventBus as an AndroidContactHolder rather
 * than passed to a listener, so any subscriber can react.
 */
package ar.com.raltarex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.AndroidContact;
import ar.com.raltarex.events.AndroidContactHolder;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class AndroidContactAdapter extends RecyclerView.Adapter<AndroidContactAdapter.ContactViewHolder> {

    private final List<AndroidContact> contacts;
    private final Context context;

    public AndroidContactAdapter(final Context context, final List<AndroidContact> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public AndroidContactAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_android_contact, parent, false);
        return new ContactViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AndroidContactAdapter.ContactViewHolder holder, int position) {
        AndroidContact contact = contacts.get(position);
        // Picasso rejects an empty path, so both null and empty URIs fall back to the placeholder.
        if (contact.getPhotoUri() != null && !contact.getPhotoUri().isEmpty()) {
            // fit() scales to the view's measured size and centerCrop fills the circle; the
            // placeholder shows until the image loads.
            Picasso.with(context)
                    .load(contact.getPhotoUri())
                    .noFade()
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.placeholder_user_logo)
                    .into(holder.logo);
        } else {
            // Setting the placeholder explicitly keeps a recycled row from showing the previous
            // contact's photo.
            holder.logo.setImageResource(R.drawable.placeholder_user_logo);
        }
        holder.title.setText(contact.getName());
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected CircleImageView logo;
        protected TextView title;

        public ContactViewHolder(View itemView) {
            super(itemView);
            logo = (CircleImageView) itemView.findViewById(R.id.logo);
            title = (TextView) itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getPosition gives the row's layout position at tap time; the event carries the
            // matching contact from the shared list.
            EventBus.getDefault().post(new AndroidContactHolder(contacts.get(getPosition())));
        }
    }
}
