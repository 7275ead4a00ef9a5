/*
 * DescriptionItem is one typed, positioned line of contact details, such as a link, email or
 * location, and it can be sent through a Parcel. Its type is stored as an ordinal of
 * DescriptionType. fromPojo remaps the network type codes to those ordinals, and
 * getDescriptionType turns the stored value back into the enum. Equality follows objectId, as it
 * does for Contact.
 */
package ar.com.raltarex.db;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.net.pojo.DescriptionItemPojo;

public class DescriptionItem implements Parcelable, HasObjectId {

    /**
     * The ordinals are what the type field stores, so reordering the constants would change the
     * meaning of saved values.
     */
    public enum DescriptionType {Link, Email, URL, Location, Facebook, Twitter}
    private Long localId;
    private String objectId;
    /**
     * 0: Link
     * 1: Email,
     * 2: Url
     * 3: Location
     * 4: Facebook,
     * 5: Twitter
     */
    private Integer type;
    private String text;
    private java.util.Date updatedAt;
    /**
     * A primitive, so it is 0 unless set; fromPojo does not set it.
     */
    private long position;

    public DescriptionItem() {
    }

    public DescriptionItem(Long localId, String objectId, Integer type, String text, java.util.Date updatedAt, long position) {
        this.localId = localId;
        this.objectId = objectId;
        this.type = type;
        this.text = text;
        this.updatedAt = updatedAt;
        this.position = position;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * Reads in the same order writeToParcel writes. A 0 byte before localId and type marks null.
     */
    protected DescriptionItem(Parcel in) {
        localId = in.readByte() == 0x00 ? null : in.readLong();
        objectId = in.readString();
        type = in.readByte() == 0x00 ? null : in.readInt();
        text = in.readString();
        updatedAt = (java.util.Date) in.readValue(java.util.Date.class.getClassLoader());
        position = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The presence byte lets a null Long or Integer round-trip, since writeLong and writeInt
        // cannot carry null.
        if (localId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(localId);
        }
        dest.writeString(objectId);
        if (type == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(type);
        }
        dest.writeString(text);
        dest.writeValue(updatedAt);
        dest.writeLong(position);
    }

    public static final Parcelable.Creator<DescriptionItem> CREATOR = new Parcelable.Creator<DescriptionItem>() {
        @Override
        public DescriptionItem createFromParcel(Parcel in) {
            return new DescriptionItem(in);
        }

        @Override
        public DescriptionItem[] newArray(int size) {
            return new DescriptionItem[size];
        }
    };

    /**
     * Returns a local DescriptionItem DB entity
     */
    public static DescriptionItem fromPojo(DescriptionItemPojo dis) {
        DescriptionItem dia = new DescriptionItem();
        // Network codes do not equal the enum ordinals. For example, pojo code 0 becomes Email
        // (ordinal 1), and code 5 becomes Link (ordinal 0). A code outside 0 to 5 matches no case
        // and leaves type null. localId and position are not set.
        switch (dis.getType()) {
            case 0: //Email
                dia.setType(DescriptionType.Email.ordinal());
                break;
            case 1: //URL
                dia.setType(DescriptionType.URL.ordinal());
                break;
            case 2: //Twitter
                dia.setType(DescriptionType.Twitter.ordinal());
                break;
            case 3: //Facebook
                dia.setType(DescriptionType.Facebook.ordinal());
                break;
            case 4: //Location
                dia.setType(DescriptionType.Location.ordinal());
                break;
            case 5: //Link
                dia.setType(DescriptionType.Link.ordinal());
                break;
        }
        dia.setText(dis.getText());
        dia.setObjectId(dis.getObjectId());
        dia.setUpdatedAt(dis.getUpdatedAt());
        return dia;
    }

    /**
     * Requires a non-null type between 0 and 5. A null type throws NullPointerException on
     * unboxing, and a larger value throws ArrayIndexOutOfBoundsException.
     */
    public DescriptionType getDescriptionType() {
        return DescriptionType.values()[type];
    }

    @Override
    public boolean equals(Object o) {
        // Matches any HasObjectId with the same objectId, including other classes. Without
        // objectIds on both sides, it falls back to identity.
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId i = (HasObjectId)o;
        if(this.objectId != null && i.getObjectId() != null) {
            return this.objectId.equals(i.getObjectId());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }
}
