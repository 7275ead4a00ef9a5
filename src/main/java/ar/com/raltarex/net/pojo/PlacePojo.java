/*
 * Models a place with its location, contact details, photos, reviews, types and opening hours, and
 * moves between Android components as a Parcelable. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, so a new field must go at the same position in both.
 * Besides getters, the class computes distances from its geometry. distanceTo returns kilometres
 * by the spherical law of cosines. distanceInMeters uses the haversine formula, and
 * setDistanceFrom caches its result in distanceInMetersFromUser.
 */
package ar.com.raltarex.net.pojo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ar.com.raltarex.utils.PlaceTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a Place
 */
public class PlacePojo implements Parcelable {

    private String id;

    private String placeId;

    private GeometryPojo geometry;

    private String icon;

    private String name;

    private String formattedPhoneNumber;

    private String formattedAddress;

    private String website;

    private String url;

    private float rating;

    private String vicinity;

    private List<PlacePhotoPojo> photos;

    private List<PlaceReviewPojo> reviews;

    private List<String> types;

    private PlaceOpenHoursPojo openingHours;

    /**
     * Cached result of setDistanceFrom, in metres; it is also written to the parcel, so it
     * survives a round trip.
     */
    private float distanceInMetersFromUser;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public static final Creator<PlacePojo> CREATOR = new Creator<PlacePojo>() {
        @Override
        public PlacePojo createFromParcel(Parcel in) {
            return new PlacePojo(in);
        }

        @Override
        public PlacePojo[] newArray(int size) {
            return new PlacePojo[size];
        }
    };

    protected PlacePojo(Parcel in) {
        id = in.readString();
        placeId = in.readString();
        geometry = in.readParcelable(GeometryPojo.class.getClassLoader());
        icon = in.readString();
        name = in.readString();
        formattedPhoneNumber = in.readString();
        formattedAddress = in.readString();
        website = in.readString();
        url = in.readString();
        // The distance float sits between url and photos in the stream; moving it here without
        // moving it in writeToParcel shifts every later read.
        distanceInMetersFromUser = in.readFloat();
        photos = in.createTypedArrayList(PlacePhotoPojo.CREATOR);
        reviews = in.createTypedArrayList(PlaceReviewPojo.CREATOR);
        rating = in.readFloat();
        vicinity = in.readString();
        types = in.createStringArrayList();
        openingHours = in.readParcelable(PlaceOpenHoursPojo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(placeId);
        dest.writeParcelable(geometry, flags);
        dest.writeString(icon);
        dest.writeString(name);
        dest.writeString(formattedPhoneNumber);
        dest.writeString(formattedAddress);
        dest.writeString(website);
        dest.writeString(url);
        dest.writeFloat(distanceInMetersFromUser);
        dest.writeTypedList(photos);
        dest.writeTypedList(reviews);
        dest.writeFloat(rating);
        dest.writeString(vicinity);
        dest.writeStringList(types);
        dest.writeParcelable(openingHours, flags);
    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written to the parcel.
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<PlacePhotoPojo> getPhotos() {
        return photos;
    }

    public String getVicinity() {
        return vicinity;
    }

    public GeometryPojo getGeometry() {
        return geometry;
    }

    public List<String> getTypes() {
        return types;
    }

    public String getIcon() {
        return icon;
    }

    public String getFormattedPhoneNumber() {
        return formattedPhoneNumber;
    }

    public String getPlaceId() {
        return placeId;
    }

    public PlaceOpenHoursPojo getOpeningHours() {
        return openingHours;
    }

    public float getRating() {
        return rating;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getWebsite() {
        return website;
    }

    public String getUrl() {
        return url;
    }

    public List<PlaceReviewPojo> getReviews() {
        return reviews;
    }

    public float getDistanceInMetersFromUser() {
        return distanceInMetersFromUser;
    }

    /**
     * Maps each raw type through PlaceTypes.getLocalizedPlaceType and keeps only non-empty labels,
     * so unknown types are dropped and the result can be shorter than types; types must not be
     * null.
     */
    public List<String> getFormattedTypes(Context context) {
        final List<String> result = new ArrayList<String>();
        for (String type : this.types) {
            final String placeType = PlaceTypes.getLocalizedPlaceType(context, type);
            if (!TextUtils.isEmpty(placeType)) {
                result.add(placeType);
            }
        }
        return result;
    }

    public double distanceTo(double lat2, double lon2) {
        final double lon1 = geometry.getLocation().getLng();
        final double lat1 = geometry.getLocation().getLat();
        final double theta = lon1 - lon2;
        // Spherical law of cosines: the central angle comes from the acos of this sum. For two
        // points one degree of latitude apart on the same meridian, the angle is 1 degree.
        double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
        dist = Math.acos(dist);
        dist = Math.toDegrees(dist);
        // Degrees times 60 gives nautical miles, times 1.1515 gives statute miles, and times
        // 1.609344 gives kilometres; the 1-degree example comes to 60 × 1.1515 × 1.609344 ≈ 111.19
        // km.
        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344;
        return dist;
    }

    public void setDistanceFrom(float latitude, float longitude) {
        this.distanceInMetersFromUser = distanceInMeters(latitude, longitude);
    }

    /**
     * Narrows both coordinates to float before computing, so precision beyond about seven
     * significant digits is lost.
     */
    public void setDistanceFrom(double latitude, double longitude) {
        this.distanceInMetersFromUser = distanceInMeters((float) latitude, (float) longitude);
    }

    /*
     * This code calculates the distance between two points in spherical coordinates (latitude, longitude)
     * It is based in the Haversine formula
     */
    public float distanceInMeters(float latitude, float longitude) {
        final float placeLatitude = getGeometry().getLocation().getLat();
        final float placeLongitude = getGeometry().getLocation().getLng();
        // Mean Earth radius; with it, two points one degree of latitude apart give c ≈ 0.017453
        // rad and a distance of about 111195 m.
        final int earthRadiusInMeters = 6371000;
        double dLat = Math.toRadians(placeLatitude - latitude);
        double dLon = Math.toRadians(placeLongitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(placeLatitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians, and atan2 of the two square roots yields it without
        // calling acos.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        float dist = (float) (earthRadiusInMeters * c);
        return dist;
    }

}
