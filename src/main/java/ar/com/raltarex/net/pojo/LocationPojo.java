/*
 * Holds a latitude and longitude pair as floats and passes it through a Parcel. Both values are
 * written and read in the same order, latitude first.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationPojo implements Parcelable {
    public static final Creator<LocationPojo> CREATOR = new Creator<LocationPojo>() {
        @Override
        public LocationPojo createFromParcel(Parcel in) {
            return new LocationPojo(in);
        }

        @Override
        public LocationPojo[] newArray(int size) {
            return new LocationPojo[size];
        }
    };
    private float lat;
    private float lng;

    public float getLat() {
        return lat;
    }

    public float getLng() {
        return lng;
    }

    protected LocationPojo(Parcel in) {
        // The order must match writeToParcel; swapping these reads would silently exchange
        // latitude and longitude.
        lat = in.readFloat();
        lng = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(lat);
        dest.writeFloat(lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
