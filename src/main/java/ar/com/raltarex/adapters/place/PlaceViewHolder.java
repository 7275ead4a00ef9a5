/*
 * Fills one place card from a PlacePojo: a ranked title, its formatted types, the distance from
 * the user and the rating. The add button posts a PlaceAddEvent and a tap on the whole card posts
 * the PlacePojo itself, so subscribers tell the two actions apart by event type. The first photo,
 * if any, is loaded with Picasso; otherwise a placeholder is shown.
 */
package ar.com.raltarex.adapters.place;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.activities.map.PlacePhotoUrls;
import ar.com.raltarex.net.pojo.PlacePhotoPojo;
import ar.com.raltarex.net.pojo.PlacePojo;

import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class PlaceViewHolder extends RecyclerView.ViewHolder {

    private final ImageView imageView;
    private final TextView nameText;
    private final TextView reviewsText;
    private final TextView typeText;
    private final TextView ratingText;
    private final View addButton;

    private final View rootView;

    public PlaceViewHolder(final View view) {
        super(view);
        rootView = view;
        imageView = (ImageView) view.findViewById(R.id.map_place_image);
        nameText = (TextView) view.findViewById(R.id.map_place_name);
        reviewsText = (TextView) view.findViewById(R.id.map_place_reviews);
        typeText = (TextView) view.findViewById(R.id.map_place_type);
        addButton = view.findViewById(R.id.map_place_view_add);
        ratingText = (TextView) view.findViewById(R.id.map_place_rating);
    }

    public void bind(final PlacePojo place, final int position) {
        // The rank is position plus one, so the first card, position 0, is titled with 1.
        String rankedName = nameText.getResources().getString(R.string.map_place_title_format, position + 1, place.getName());
        nameText.setText(rankedName);

        // The reviews view shows the place's formatted types joined by commas, for example "bank,
        // atm".
        String types = TextUtils.join(", ", place.getFormattedTypes(reviewsText.getContext()));
        reviewsText.setText(types);

        // The cast drops the fraction, so 123.9 meters is shown as 123; the distance goes into the
        // type view.
        int meters = (int) place.getDistanceInMetersFromUser();
        String distance = nameText.getResources().getString(R.string.place_distance_in_meters, meters);
        typeText.setText(distance);

        ratingText.setText(String.valueOf(place.getRating()));

        // Both listeners are replaced on each bind so they capture the place now shown, not one
        // from an earlier row.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new PlaceAddEvent(place));
            }
        });

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Sending the place object
                EventBus.getDefault().post(place);
            }
        });

        List<PlacePhotoPojo> photos = place.getPhotos();
        // Only the first photo is used, and only when the list is neither null nor empty.
        if (photos != null && !photos.isEmpty()) {
            // Passed to PlacePhotoUrls as the requested width and height.
            int width = 100;
            int height = 100;
            String photoUrl = PlacePhotoUrls.getPhotoUrl(rootView.getContext(), photos.get(0).getPhotoReference(), width, height);

            // The image is scaled to fit the view and cropped from the center, with no fade, and
            // shows the placeholder while loading.
            Picasso.with(imageView.getContext())
                    .load(photoUrl)
                    .fit()
                    .centerCrop()
                    .noFade()
                    .placeholder(R.drawable.placeholder_user_logo)
                    .into(imageView);
        } else {
            // Without photos the placeholder is set as the background instead of being loaded
            // through Picasso; a photo still loading, or shown, for the card's earlier place goes.
            Picasso.with(imageView.getContext()).cancelRequest(imageView);
            imageView.setImageDrawable(null);
            imageView.setBackgroundResource(R.drawable.placeholder_user_logo);
        }
    }
}
