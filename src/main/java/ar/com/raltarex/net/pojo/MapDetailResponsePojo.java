/*
 * Wraps one PlacePojo result so a place-detail response can be passed in a Parcel. The result is
 * the only state, and it is read back through readParcelable with PlacePojo's class loader.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class MapDetailResponsePojo implements Parcelable {
    public static final Creator<MapDetailResponsePojo> CREATOR = new Creator<MapDetailResponsePojo>() {
        @Override
        public MapDetailResponsePojo createFromParcel(Parcel in) {
            return new MapDetailResponsePojo(in);
        }

        @Override
        public MapDetailResponsePojo[] newArray(int size) {
            return new MapDetailResponsePojo[size];
        }
    };
    private PlacePojo result;

    protected MapDetailResponsePojo(Parcel in) {
        result = in.readParcelable(PlacePojo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the class name before the content, and readParcelable needs it
        // to rebuild a PlacePojo. A null result is written and read back as null.
        dest.writeParcelable(result, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PlacePojo getResult() {
        return result;
    }
}
