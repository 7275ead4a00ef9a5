/*
 * Holds one photo reference string for a place and passes it through a Parcel. The string is the
 * only field and may be null; writeString and readString carry null through.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class PlacePhotoPojo implements Parcelable {
    public static final Creator<PlacePhotoPojo> CREATOR = new Creator<PlacePhotoPojo>() {
        @Override
        public PlacePhotoPojo createFromParcel(Parcel in) {
            return new PlacePhotoPojo(in);
        }

        @Override
        public PlacePhotoPojo[] newArray(int size) {
            return new PlacePhotoPojo[size];
        }
    };
    private String photoReference;

    public String getPhotoReference() {
        return photoReference;
    }

    protected PlacePhotoPojo(Parcel in) {
        photoReference = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(photoReference);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
