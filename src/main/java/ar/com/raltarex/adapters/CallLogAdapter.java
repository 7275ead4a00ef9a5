/*
 * Renders call log entries as rows with a logo, a title and a "description - relative date"
 * subtitle, and posts a CallLogResult on the default EventBus when a row is tapped. The
 * application serves as the context both for Picasso and for date formatting.
 */
package ar.com.raltarex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.CallLogEntry;
import ar.com.raltarex.events.CallLogResult;
import ar.com.raltarex.services.AppUtils;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {

    private final List<CallLogEntry> entries;
    private final DexApplication application;

    public CallLogAdapter(final DexApplication application, final List<CallLogEntry> entries) {
        this.application = application;
        this.entries = entries;
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call_log_entry, parent, false);
        return new CallLogViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
        CallLogEntry entry = entries.get(position);
        // Entries without a contact use the generic logo; a contact with a user company switches
        // the placeholder to the user image.
        int placeholder = R.drawable.placeholder_logo;
        if (entry.getContact() != null) {
            if (entry.getContact().hasUserCompany()) {
                placeholder = R.drawable.placeholder_user_logo;
            }
            // The contact's logo URL is downscaled to 150 by 150 pixels and center-cropped; the
            // chosen placeholder shows while it loads.
            Picasso.with(application)
                    .load(entry.getContact().getLogoUrl())
                    .noFade()
                    .placeholder(placeholder)
                    .resize(150, 150)
                    .centerCrop()
                    .into(holder.logo);
        } else {
            // Reset explicitly so a recycled row does not keep another entry's logo.
            holder.logo.setImageResource(R.drawable.placeholder_logo);
        }
        holder.title.setText(entry.getTitle());
        // For example, a description "Missed" and a relative date text "2 hours ago" produce
        // "Missed - 2 hours ago".
        String subtitle = String.format("%s - %s",
                entry.getDescription(), AppUtils.formatRelativeDate(application, entry.getDate()));
        holder.subtitle.setText(subtitle);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public class CallLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected CircleImageView logo;
        protected TextView title;
        protected TextView subtitle;

        public CallLogViewHolder(View itemView) {
            super(itemView);
            logo = (CircleImageView) itemView.findViewById(R.id.logo);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The entry is looked up by the row's position at tap time; this adapter always passes
            // true as the second argument.
            EventBus.getDefault().post(new CallLogResult(entries.get(getPosition()), true));
        }
    }
}
