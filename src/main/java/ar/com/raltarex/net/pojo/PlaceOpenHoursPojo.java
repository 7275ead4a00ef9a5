/*
 * Holds a place's opening hours as one text line per weekday and passes the list through a Parcel.
 * toString prints the list inside the class name.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PlaceOpenHoursPojo implements Parcelable {
    public static final Creator<PlaceOpenHoursPojo> CREATOR = new Creator<PlaceOpenHoursPojo>() {
        @Override
        public PlaceOpenHoursPojo createFromParcel(Parcel in) {
            return new PlaceOpenHoursPojo(in);
        }

        @Override
        public PlaceOpenHoursPojo[] newArray(int size) {
            return new PlaceOpenHoursPojo[size];
        }
    };
    /**
     * Assigned only in the Parcel constructor. A null list written by writeStringList reads back
     * as null.
     */
    private final List<String> weekdayText;

    public List<String> getWeekdayText() {
        return weekdayText;
    }

    @Override
    public String toString() {
        return "PlaceOpenHoursPojo{" +
                "weekdayText=" + weekdayText +
                '}';
    }

    protected PlaceOpenHoursPojo(Parcel in) {
        weekdayText = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(weekdayText);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
