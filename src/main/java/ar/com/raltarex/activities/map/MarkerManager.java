/*
 * Draws search results as numbered markers on a Google map and keeps one of them highlighted.
 * showPlaces replaces every marker and fits the camera to them, and markers are stored in the same
 * order as the place list. Each position gets a pair of icons, normal with a white number and
 * selected with a black one. The pair is drawn once and cached by index, so later searches reuse
 * it. Selection comes from marker taps or from selectPlace, and both go through updateSelection,
 * which swaps icons and tells the listener.
 */
package ar.com.raltarex.activities.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Pair;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.net.pojo.LocationPojo;
import ar.com.raltarex.net.pojo.PlacePojo;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MarkerManager {
    public static interface OnMarkerSelectedListener {
        public void onMarkerSelected(Marker marker, int position);
    }

    private final GoogleMap map;
    private final Context context;
    /**
     * Keyed by list position. The first bitmap is the normal icon and the second the selected one.
     * Entries are never removed, since position 0 is always labelled "1" whatever the place.
     */
    final Map<Integer, Pair<Bitmap, Bitmap>> bitmapCache;
    /**
     * Index i is the marker for place i of the last showPlaces call.
     */
    final List<Marker> markers;
    OnMarkerSelectedListener selectionListener;
    Marker selectedMarker;


    public MarkerManager(Context context, GoogleMap map) {
        this.map = map;
        this.context = context;

        // Hides the map toolbar that normally appears when a marker is tapped.
        this.map.getUiSettings().setMapToolbarEnabled(false);

        bitmapCache = new HashMap<>();
        markers = new ArrayList<>();

        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false keeps the map's default tap behaviour, which shows the info
                // window and centres on the marker, on top of the selection update.
                int indexOf = markers.indexOf(marker);
                updateSelection(indexOf, marker);
                return false;
            }
        });
    }

    public void showPlaces(List<PlacePojo> places) {
        // Clears the map, the list and the selection together, so no stale marker can stay
        // highlighted.
        map.clear();

        markers.clear();

        selectedMarker = null;

        if (!places.isEmpty()) {

            LatLngBounds.Builder bounds = LatLngBounds.builder();

            int position = 0;
            for (PlacePojo place: places) {
                LocationPojo location = place.getGeometry().getLocation();
                LatLng latLng = new LatLng(location.getLat(), location.getLng());
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLng)
                        .title(place.getName());

                Pair<Bitmap, Bitmap> icons = bitmapCache.get(position);
                if (icons == null) {
                    icons = createMarkerIcons(position);
                }

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icons.first));

                bounds.include(latLng);
                Marker marker = map.addMarker(markerOptions);
                this.markers.add(marker);

                position++;
            }

            // Fits every marker with 80 px of padding. With a single place the bounds shrink to
            // one point.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.build(), 80);
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Expects an index from the last showPlaces list. It shows the info window and animates the
     * camera over 250 ms even when the marker is already selected.
     */
    public void selectPlace(int i) {
        Marker marker = this.markers.get(i);
        marker.showInfoWindow();
        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 250, null);

        updateSelection(i, marker);
    }

    void updateSelection(int i, Marker marker) {
        // Reselecting the current marker changes nothing and does not call the listener, which
        // breaks the loop between marker taps and list scrolling.
        if (selectedMarker == null || !selectedMarker.equals(marker)) {
            Pair<Bitmap, Bitmap> bitmaps = bitmapCache.get(i);

            // An IllegalArgumentException while setting icons is ignored, and the selection below
            // is still recorded.
            try {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmaps.second));
                if (selectedMarker != null) {
                    int indexOf = markers.indexOf(selectedMarker);
                    Pair<Bitmap, Bitmap> last = bitmapCache.get(indexOf);
                    selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(last.first));
                }
            } catch (IllegalArgumentException ex) {
                // icon could not be updated; ignored
            }

            // The listener runs before selectedMarker is updated, so a nested call back into
            // updateSelection would still see the old marker.
            if (selectionListener != null) {
                selectionListener.onMarkerSelected(marker, i);
            }
            selectedMarker = marker;
        }
    }

    /**
     * Both drawables are copied as mutable ARGB_8888 bitmaps because Canvas can only draw into a
     * mutable bitmap. Labels are one-based, so position 0 shows "1".
     */
    private Pair<Bitmap, Bitmap> createMarkerIcons(int position) {
        Resources resources = context.getResources();

        int tSize = resources.getDimensionPixelSize(R.dimen.map_marker_text_size);
        int tSelectedSize = resources.getDimensionPixelSize(R.dimen.map_marker_selected_text_size);

        int h1 = resources.getDimensionPixelSize(R.dimen.map_marker_height);
        int w1 = resources.getDimensionPixelSize(R.dimen.map_marker_width);
        Bitmap bitmap1 = BitmapFactory.decodeResource(resources, R.drawable.map_icon_marker)
                .copy(Bitmap.Config.ARGB_8888, true);

        bitmap1 = Bitmap.createScaledBitmap(bitmap1, w1, h1, false);

        bitmap1 = drawLabelWithColor(bitmap1, String.valueOf(position+1), Color.WHITE, tSize);

        int h2 = resources.getDimensionPixelSize(R.dimen.map_marker_selected_height);
        int w2 = resources.getDimensionPixelSize(R.dimen.map_marker_selected_width);
        Bitmap bitmap2 = BitmapFactory.decodeResource(resources, R.drawable.map_icon_marker_selected)
                .copy(Bitmap.Config.ARGB_8888, true);
        bitmap2 = Bitmap.createScaledBitmap(bitmap2, w2, h2, false);

        bitmap2 = drawLabel(bitmap2, String.valueOf(position+1), tSelectedSize);

        Pair<Bitmap, Bitmap> pair = new Pair<>(bitmap1, bitmap2);
        bitmapCache.put(position, pair);

        return pair;
    }

    private Bitmap drawLabel(Bitmap bitmap, String text, float textSize) {
        return drawLabelWithColor(bitmap, text, Color.BLACK, textSize);
    }

    private Bitmap drawLabelWithColor(Bitmap bitmap, String text, int color, float textSize) {

        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);


        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        paint.setTextSize(textSize);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        Canvas canvas = new Canvas(bitmap);

        // shrink the label when it does not fit the marker
        if (bounds.width() >= canvas.getWidth() - 4) {
            paint.setTextSize(dpToPixels(7));
        }

        // With CENTER alignment x is the text's midpoint, shifted 2 px left. y is the baseline at
        // half height, so the digits sit above the vertical middle.
        int xPos = (canvas.getWidth() / 2) - 2;


        int yPos = canvas.getHeight() / 2;
        canvas.drawText(text, xPos, yPos, paint);

        return bitmap;
    }

    private int dpToPixels(int dp) {
        // Rounds to the nearest pixel; 7 dp at density 2.0 gives 14.5, truncated to 14.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setSelectionListener(OnMarkerSelectedListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
