/*
 * Shows a FilterItem as an icon and a label, and posts the item itself on the default EventBus
 * when the icon is tapped.
 */
package ar.com.raltarex.adapters.filter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.recyclerview.R;

import org.greenrobot.eventbus.EventBus;

public class FilterViewHolder extends RecyclerView.ViewHolder {

    private final ImageView imageView;
    private final TextView labelView;

    public FilterViewHolder(final View view) {
        super(view);
        imageView = (ImageView) view.findViewById(R.id.map_filter_image);
        labelView = (TextView) view.findViewById(R.id.map_filter_label);
    }

    public void bind(final FilterItem item) {
        // The icon is set as the view's background, not its image source.
        imageView.setBackgroundResource(item.getIcon());
        labelView.setText(item.getLabel());

        // A new listener is attached on every bind so it captures the item now shown; only the
        // image reacts to taps, not the label.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                EventBus.getDefault().post(item);
            }
        });
    }
}
