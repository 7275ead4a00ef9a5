/*
 * Wraps one LocationPojo so it can be passed inside an Android Parcel. The nested object is
 * written with writeParcelable and rebuilt with readParcelable. Only the Parcel constructor
 * assigns location.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class GeometryPojo implements Parcelable {
    public static final Creator<GeometryPojo> CREATOR = new Creator<GeometryPojo>() {
        @Override
        public GeometryPojo createFromParcel(Parcel in) {
            return new GeometryPojo(in);
        }

        @Override
        public GeometryPojo[] newArray(int size) {
            return new GeometryPojo[size];
        }
    };
    private LocationPojo location;

    public LocationPojo getLocation() {
        return location;
    }

    protected GeometryPojo(Parcel in) {
        // LocationPojo's class loader lets readParcelable resolve the class name written with the
        // object. A null location that was written comes back as null.
        location = in.readParcelable(LocationPojo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(location, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
