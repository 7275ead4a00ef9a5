/*
 * Lists the user's favorites as rows with a logo and a label; each is a Selectable that may be a
 * Phone, an Intern or another kind. The placeholder logo depends on the kind and on whether it
 * belongs to the user. The item's description, when present, is loaded as an image URL with
 * Picasso over that placeholder. A tap hands the row's item to the listener given at construction.
 */
package ar.com.raltarex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.Intern;
import ar.com.raltarex.db.Phone;
import ar.com.raltarex.db.Selectable;
import ar.com.raltarex.fragments.FavoritesFragment.Listener;

import com.squareup.picasso.Picasso;

import java.util.List;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder> {

    private final List<Selectable> favorites;
    private final Listener listener;

    public FavoriteAdapter(List<Selectable> favorites, Listener listener) {
        this.favorites = favorites;
        this.listener = listener;
    }

    public FavoriteViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Inflate the view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_favorite, parent, false);
        // Create the holder
        return new FavoriteViewHolder(view);
    }

    public void bindFavorite(FavoriteViewHolder holder, int position) {
        Selectable item = favorites.get(position);

        // Default placeholder. Only a Phone marked as the user's phone, or an Intern whose area is
        // the user's area, switches to the user placeholder.
        int placeholderRes = R.drawable.placeholder_logo;

        if (item instanceof Phone) {
            if (((Phone)item).getIsUserPhone()) {
                placeholderRes = R.drawable.placeholder_user_logo;
            } else {
                placeholderRes = R.drawable.placeholder_logo;
            }
        } else if (item instanceof Intern) {
            if (((Intern)item).getArea().getIsUserArea()) {
                placeholderRes = R.drawable.placeholder_user_logo;
            } else {
                placeholderRes = R.drawable.placeholder_logo;
            }
        }

        // Text
        holder.title.setText(item.getLabel());

        // Logo
        if (item.getDescription() != null) {
            // The description is used as the image address. Picasso shows the placeholder until it
            // loads, then scales the image to 150 by 150 pixels and crops the centre to fill.
            Picasso.with(holder.itemView.getContext())
                .load(item.getDescription())
                .placeholder(placeholderRes)
                .resize(150, 150)
                .centerCrop()
                .into(holder.logo);
        } else {
            // Without a description the placeholder is set directly, replacing whatever image the
            // recycled row showed before.
            holder.logo.setImageResource(placeholderRes);
        }
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        bindFavorite(holder, position);
    }

    /**
     * View holder for favorites.
     * Has click listener to notify the listener.
     */
    public class FavoriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ImageView logo;
        protected TextView title;

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.logo);
            title = (TextView) itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The item is looked up at the holder's current position, so it matches the row
            // tapped.
            listener.onFavoriteSelected(favorites.get(getPosition()));
        }
    }

}
