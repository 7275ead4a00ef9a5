/*
 * Builds a Places photo URL from a photo reference, defaulting to 500x500 and adding the API key.
 * An empty or null reference returns null.
 */
package ar.com.raltarex.activities.map;

import android.content.Context;
import android.text.TextUtils;

import android.support.v7.recyclerview.R;

public final class PlacePhotoUrls {
    public static String getPhotoUrl(Context context, String photoRef) {
        return getPhotoUrl(context, photoRef, 500, 500);
    }

    public static String getPhotoUrl(Context context, String photoRef, int maxHeight, int maxWidth) {
        if (TextUtils.isEmpty(photoRef)) {
            return null;
        }

        return "https://maps.googleapis.com/maps/api/place/photo?"
                + "photoreference="+photoRef
                + "&sensor=false"
                + "&maxheight=" + maxHeight
                + "&maxwidth=" + maxWidth
                + "&key="+context.getString(R.string.map_places_api_key);
    }
}
