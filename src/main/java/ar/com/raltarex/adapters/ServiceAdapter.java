/*
 * Lists services, each with a subscribe checkbox and a progress spinner in the same spot. Changing
 * the checkbox swaps it for the spinner and posts a ServiceHolder carrying the service and the new
 * checked state on the default EventBus. Tapping the row posts a ServiceHolder with just the
 * service. Calling notifyServiceChanged rebinds that row, which brings the checkbox back with the
 * service's stored subscription state and hides the spinner.
 */
package ar.com.raltarex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.Service;
import ar.com.raltarex.events.ServiceHolder;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Adapter for the list of services the user can subscribe to.
 */
public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder> {

    /**
     * Held by reference, so changes to a Service object show once its row is rebound.
     */
    private final List<Service> services;

    public ServiceAdapter(final List<Service> services) {
        this.services = services;
    }

    /**
     * Finds the row with indexOf, which relies on the service's equals, and rebinds it through
     * onBindViewHolder.
     */
    public void notifyServiceChanged(final Service service) {
        this.notifyItemChanged(this.services.indexOf(service));
    }

    public class ServiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView nameText;
        protected CheckBox subscribeCheckBox;
        protected ProgressBar progressBar;

        public ServiceViewHolder(final View root) {
            super(root);
            root.setClickable(false);
            this.nameText = (TextView) root.findViewById(R.id.title);
            this.subscribeCheckBox = (CheckBox) root.findViewById(R.id.subscribe);
            this.progressBar = (ProgressBar) root.findViewById(R.id.progress);
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // Posts the service at the row's layout position, using the one-argument ServiceHolder
            // constructor.
            EventBus.getDefault().post(new ServiceHolder(services.get(getLayoutPosition())));
        }
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service, parent, false);
        return new ServiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ServiceViewHolder holder, final int position) {
        final Service service = this.services.get(position);
        holder.nameText.setText(service.getName());
        // Every bind resets the checkbox and spinner, because a recycled holder may still show the
        // spinner from an earlier change.
        holder.subscribeCheckBox.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.INVISIBLE);
        // The old listener is removed before setChecked; otherwise setting the stored value would
        // fire the previous row's listener and post a change nobody made.
        holder.subscribeCheckBox.setOnCheckedChangeListener(null);
        holder.subscribeCheckBox.setChecked(service.getIsSubscribed());
        holder.subscribeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                // The spinner stays visible until the row is rebound, for example through
                // notifyServiceChanged.
                holder.subscribeCheckBox.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new ServiceHolder(service, isChecked));
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.services.size();
    }

}
