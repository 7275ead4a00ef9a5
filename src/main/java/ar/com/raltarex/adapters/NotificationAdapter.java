/*
 * Lists notifications with a round logo, a title, a relative date and an icon shown when a file is
 * attached. The logo comes from the notification's service: from its company when it has one, and
 * from its contact otherwise. Picasso loads it over a placeholder. The title is bold while the
 * stored flag read by getIsRead is set. Tapping a row lowers the unread counter when that flag is
 * set, posts the notification on the default EventBus, clears the flag and rebinds the row so it
 * is redrawn.
 */
package ar.com.raltarex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.Notification;
import ar.com.raltarex.events.NotificationHolder;
import ar.com.raltarex.services.AppUtils;
import ar.com.raltarex.services.gcm.GcmIntentService;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private final DexApplication application;
    private final Context context;
    private final List<Notification> notifications;

    public NotificationAdapter(DexApplication application, List<Notification> notifications) {
        this.application = application;
        // Picasso loads and date formatting use this application context, taken from the
        // application once at construction.
        this.context = application.getApplicationContext();
        this.notifications = notifications;
    }

    public NotificationViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Inflate the view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_notification, parent, false);
        // Create the holder
        return new NotificationViewHolder(view);
    }

    public void bindNotification(NotificationViewHolder holder, int position) {
        Notification notification = notifications.get(position);

        // Stays null when the notification has no service, which sends the bind to the placeholder
        // branch.
        String logoUrl = null;

        if (notification.getService() != null) {
            if (notification.getService().hasCompany()) {
                logoUrl = notification.getService().getCompany().getLogoUrl();
            } else {
                logoUrl = notification.getService().getContact().getLogoUrl();
            }
        }

        // Logo
        if (logoUrl != null) {
            // noFade skips Picasso's fade-in. fit sizes the image to the logo view once it has
            // been laid out, so the loaded bitmap matches the circle's size.
            Picasso.with(context)
                .load(logoUrl)
                .noFade()
                .placeholder(R.drawable.placeholder_logo)
                .fit()
                .centerCrop()
                .into(holder.logo);
        } else {
            holder.logo.setImageResource(R.drawable.placeholder_logo);
        }

        // Text
        holder.title.setText(notification.getTitle());
        // A notification whose getIsRead() is true shows a bold title, and after a tap clears the
        // flag the rebind shows it normal.
        holder.title.setTypeface(null, (notification.getIsRead()) ? Typeface.BOLD : Typeface.NORMAL);

        holder.date.setText(AppUtils.formatRelativeDate(context, notification.getDate()));

        // File
        if (notification.getFullFileUrl().isEmpty()) {
            holder.file.setVisibility(View.GONE);
        } else {
            holder.file.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return newViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        bindNotification(holder, position);
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected CircleImageView logo;
        protected TextView title;
        protected ImageView file;
        protected TextView date;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            logo = (CircleImageView) itemView.findViewById(R.id.logo);
            title = (TextView) itemView.findViewById(R.id.title);
            file = (ImageView) itemView.findViewById(R.id.file);
            date = (TextView) itemView.findViewById(R.id.date);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Notification notification = notifications.get(getPosition());

            // The unread counter is decremented only for a notification still unread (isRead holds
            // the stored IS_NEW flag).
            if (notification.getIsRead())
                GcmIntentService.decrementUnreadCount(application);

            // Post the notification event
            EventBus.getDefault().post(new NotificationHolder(notification));

            // Order matters: the flag is read for the counter before it is cleared, and it is
            // cleared before notifyItemChanged so the rebind draws the normal typeface.
            notification.setIsRead(false);

            NotificationAdapter.this.notifyItemChanged(getPosition());
        }
    }
}
