/*
 * Holds one address-book contact as three immutable strings and lets it pass between Android
 * components as a Parcelable: writeToParcel writes name, number and photo uri, and the Parcel
 * constructor, reached through CREATOR, reads them back.
 */
package ar.com.raltarex.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact read from the device's address book: name, number and photo uri.
 */
public class AndroidContact implements Parcelable {

    private final String name;
    private final String number;
    private final String photoUri;

    public AndroidContact(String name, String number, String photoUri) {
        this.name = name;
        this.number = number;
        this.photoUri = photoUri;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; swapping two reads would
     * put, say, the number into name.
     */
    protected AndroidContact(Parcel in) {
        name = in.readString();
        number = in.readString();
        photoUri = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(photoUri);
    }

    /**
     * Android rebuilds instances through this static field; newArray only allocates an empty array
     * for the platform to fill.
     */
    public static final Parcelable.Creator<AndroidContact> CREATOR = new Parcelable.Creator<AndroidContact>() {
        @Override
        public AndroidContact createFromParcel(Parcel in) {
            return new AndroidContact(in);
        }

        @Override
        public AndroidContact[] newArray(int size) {
            return new AndroidContact[size];
        }
    };
}
