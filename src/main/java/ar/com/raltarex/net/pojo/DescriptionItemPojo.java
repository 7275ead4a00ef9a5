/*
 * Carries one description entry between the local DescriptionItem and Android components. The
 * static from method converts a stored item back to backend codes, while the Parcel constructor
 * and writeToParcel move the entry through a Parcel, with the date sent as milliseconds.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.db.DescriptionItem;

import java.util.Date;

/**
 * One entry of a contact's description list; type is the backend code (0 Email, 1 URL, 2 Twitter,
 * 3 Facebook, 4 Location, 5 Link).
 */
public class DescriptionItemPojo implements Parcelable {
    /**
     * Android rebuilds instances through this field; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Creator<DescriptionItemPojo> CREATOR = new Creator<DescriptionItemPojo>() {
        @Override
        public DescriptionItemPojo createFromParcel(Parcel in) {
            return new DescriptionItemPojo(in);
        }

        @Override
        public DescriptionItemPojo[] newArray(int size) {
            return new DescriptionItemPojo[size];
        }
    };
    private String objectId;
    private int type;
    private String text;
    private Date updatedAt;

    public DescriptionItemPojo() {
    }

    /** The reverse of DescriptionItem.fromPojo: the stored DescriptionType goes back to its backend code. */
    public static DescriptionItemPojo from(DescriptionItem item) {
        DescriptionItemPojo pojo = new DescriptionItemPojo();
        // Each DescriptionType is matched by name to its backend code, so reordering the enum's
        // constants does not change the codes; for example Twitter becomes 2.
        switch (item.getDescriptionType()) {
            case Email: pojo.type = 0; break;
            case URL: pojo.type = 1; break;
            case Twitter: pojo.type = 2; break;
            case Facebook: pojo.type = 3; break;
            case Location: pojo.type = 4; break;
            case Link: pojo.type = 5; break;
        }
        pojo.text = item.getText();
        pojo.objectId = item.getObjectId();
        pojo.updatedAt = item.getUpdatedAt();
        return pojo;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Reads objectId, type, text and then the date, the order writeToParcel writes them.
     */
    protected DescriptionItemPojo(Parcel in) {
        objectId = in.readString();
        type = in.readInt();
        text = in.readString();
        long tmpUpdatedAt = in.readLong();
        // -1 is the marker writeToParcel uses for a missing date, so it comes back as null; any
        // other value is taken as milliseconds.
        updatedAt = tmpUpdatedAt != -1 ? new Date(tmpUpdatedAt) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeInt(type);
        dest.writeString(text);
        // A Parcel has no null long, so a null date is sent as -1L.
        dest.writeLong(updatedAt != null ? updatedAt.getTime() : -1L);
    }
}
