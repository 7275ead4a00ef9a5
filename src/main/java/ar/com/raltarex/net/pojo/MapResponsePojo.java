/*
 * Holds a list of PlacePojo results and passes it through a Parcel as a typed list, rebuilding
 * each element with PlacePojo.CREATOR.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MapResponsePojo implements Parcelable {
    public static final Creator<MapResponsePojo> CREATOR = new Creator<MapResponsePojo>() {
        @Override
        public MapResponsePojo createFromParcel(Parcel in) {
            return new MapResponsePojo(in);
        }

        @Override
        public MapResponsePojo[] newArray(int size) {
            return new MapResponsePojo[size];
        }
    };
    private List<PlacePojo> results;

    public List<PlacePojo> getResults() {
        return results;
    }

    protected MapResponsePojo(Parcel in) {
        // Typed lists store no class names, so the reader must supply the creator. A null list
        // written by writeTypedList comes back as null.
        results = in.createTypedArrayList(PlacePojo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(results);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
