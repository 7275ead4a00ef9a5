/*
 * Holds a list of places, builds a card for each and sets every card's width to 90% of the list's
 * width. setPlaces replaces the whole content and redraws every row.
 */
package ar.com.raltarex.adapters.place;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.net.pojo.PlacePojo;

import java.util.ArrayList;
import java.util.List;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceViewHolder> {

    /**
     * The adapter's own list; setPlaces copies into it, and getPlaces hands it out directly.
     */
    private final List<PlacePojo> places = new ArrayList<>();
    /**
     * Stays 0 until a parent with non-zero width has been measured, then is reused for every card.
     */
    private int itemWidth;

    public PlaceAdapter() {
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.map_place_view;
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        // Each item takes 90% of the list width
        if (itemWidth < 1) {
            // The width is retried on each creation while it is below 1, so a parent that is not
            // yet laid out does not fix it at 0; a 1080 px wide parent gives 972 px cards.
            itemWidth = (int) (parent.getWidth() * .9);
        }
        // These layout params come from inflating with the parent, so they can be changed and set
        // back before the holder is built.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = itemWidth;
        view.setLayoutParams(layoutParams);

        return new PlaceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PlaceViewHolder holder, final int position) {
        PlacePojo place = places.get(position);
        holder.bind(place, position);
    }

    /**
     * Changes made to the returned list are not shown until the adapter is notified.
     */
    public List<PlacePojo> getPlaces() {
        return places;
    }

    public void setPlaces(final List<PlacePojo> items) {
        this.places.clear();
        this.places.addAll(items);
        // Redraws every row, since the whole list may have changed.
        this.notifyDataSetChanged();
    }
}
