/*
 * A Parcelable with no fields: writeToParcel writes nothing and the Parcel constructor reads
 * nothing. Each review therefore crosses a parcel as an empty object, and only the length of a
 * PlacePojo's reviews list carries over.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaceReviewPojo implements Parcelable {

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public static final Creator<PlaceReviewPojo> CREATOR = new Creator<PlaceReviewPojo>() {
        @Override
        public PlaceReviewPojo createFromParcel(Parcel in) {
            return new PlaceReviewPojo(in);
        }

        @Override
        public PlaceReviewPojo[] newArray(int size) {
            return new PlaceReviewPojo[size];
        }
    };

    protected PlaceReviewPojo(Parcel in) {

    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) { }

}
