/*
 * Renders a list of description items, one row each with an icon and a line of text, and posts the
 * tapped item on the default EventBus. The text depends on the item's type. Location and Link
 * items hold several ';'-separated fields and show only one of them, while other types show their
 * text as is. iconFor maps each type to a drawable, and the inner holder reads the adapter's items
 * list to find the tapped item.
 */
package ar.com.raltarex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.DescriptionItem;
import ar.com.raltarex.events.DescriptionItemHolder;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class DescriptionAdapter extends RecyclerView.Adapter<DescriptionAdapter.DescriptionViewHolder> {

    private final Context context;
    /**
     * Read by the holders' click handler as well as by binding, so it has to match what the
     * RecyclerView shows.
     */
    private List<DescriptionItem> items;

    public DescriptionAdapter(Context context, List<DescriptionItem> items) {
        this.context = context;
        this.items = items;
    }

    public DescriptionViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Inflate the view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_description, parent, false);
        // Create the holder
        return new DescriptionViewHolder(view);
    }

    public void bindItemView(DescriptionViewHolder holder, int position) {
        DescriptionItem item = items.get(position);
        String[] parts;

        switch (item.getDescriptionType()) {
            case Location:
            /*
             * Location text is split on ';', the address being the third part.
             */
                parts = item.getText().split(";");
                // String.split drops trailing empty fields, so "a;b;c" shows "c", while "a;b;"
                // gives two parts and shows the invalid address text.
                if (parts.length == 3) {
                    holder.text.setText(parts[2]);
                } else {
                    holder.text.setText(context.getString(R.string.invalid_description_address));
                }
                break;
            case Link:
                parts = item.getText().split(";");
                // A Link holds a name and one more field, so "Docs;x" shows "Docs". Text with no
                // ';' or with extra fields shows the invalid name text.
                if (parts.length == 2) {
                    holder.text.setText(parts[0]);
                } else {
                    holder.text.setText(context.getString(R.string.invalid_description_name));
                }
                break;
            default:
                holder.text.setText(item.getText());
        }
        holder.icon.setImageResource(iconFor(item.getDescriptionType()));
    }

    /**
     * Any type without a case here returns 0, and that 0 is then passed to setImageResource.
     */
    private int iconFor(DescriptionItem.DescriptionType type) {
        int icon = 0;

        switch (type) {
            case Location:
                icon = R.drawable.ic_info_location;
                break;
            case Link:
                icon = R.drawable.ic_info_link;
                break;
            case Email:
                icon = R.drawable.ic_info_mail;
                break;
            case Facebook:
                icon = R.drawable.ic_info_fb;
                break;
            case Twitter:
                icon = R.drawable.ic_info_tw;
                break;
            case URL:
                icon = R.drawable.ic_info_web;
                break;
        }

        return icon;
    }

    @Override
    public void onBindViewHolder(DescriptionViewHolder holder, int position) {
        bindItemView(holder, position);
    }

    @Override
    public DescriptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class DescriptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ImageView icon;
        protected TextView text;

        public DescriptionViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getPosition gives the holder's current adapter position, so the posted event carries
            // the item now shown in this row.
            EventBus.getDefault().post(new DescriptionItemHolder(items.get(getPosition())));
        }
    }

}
