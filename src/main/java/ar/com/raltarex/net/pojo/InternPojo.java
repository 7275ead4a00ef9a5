/*
 * Carries one extension entry (number, name, favourite flag, ids and update time) between the
 * Intern database entity, list screens and Parcels. from copies an Intern's fields in, and
 * writeToParcel and the Parcel constructor must keep one shared field order. As a ListItem it
 * shows the name as title and a dash-formatted extension as description, and it sorts by name.
 * Equality and hashing follow objectId when both sides have one and otherwise fall back to
 * identity.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.HasObjectId;
import ar.com.raltarex.db.Intern;
import ar.com.raltarex.db.ListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InternPojo implements Parcelable, ListItem, HasObjectId {
    public static final Creator<InternPojo> CREATOR = new Creator<InternPojo>() {
        @Override
        public InternPojo createFromParcel(Parcel in) {
            return new InternPojo(in);
        }

        @Override
        public InternPojo[] newArray(int size) {
            return new InternPojo[size];
        }
    };
    /**
     * Local row id. It is null when there is no row, and the Parcel format marks this with a
     * leading presence byte.
     */
    private Long dbId;
    private String objectId;
    private String number;
    private String name;
    /**
     * Tri-state flag: null survives parcelling, but getIsFavorite reports it as false.
     */
    private Boolean isFavorite;
    private Date updatedAt;

    public InternPojo() {
    }

    public static InternPojo from(Intern intern) {
        InternPojo internPojo = new InternPojo();
        internPojo.setUpdatedAt(intern.getUpdatedAt());
        internPojo.setName(intern.getLabel());
        internPojo.setDbId(intern.getId());
        internPojo.setObjectId(intern.getObjectId());
        internPojo.setIsFavorite(intern.getIsFavorite());
        internPojo.setNumber(intern.getExtension());
        return internPojo;
    }

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsFavorite() {
        return this.isFavorite != null ? this.isFavorite : Boolean.FALSE;
    }

    public void setIsFavorite(Boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    protected InternPojo(Parcel in) {
        // Presence byte: 0 means no dbId follows and 1 means a long follows, mirroring
        // writeToParcel.
        if (in.readByte() == 0) {
            dbId = null;
        } else {
            dbId = in.readLong();
        }
        objectId = in.readString();
        number = in.readString();
        name = in.readString();
        byte tmpIsFavorite = in.readByte();
        // Byte 2 stands for null, any other non-zero byte for true and 0 for false, matching the
        // three-way write below.
        isFavorite = tmpIsFavorite == 2 ? null : tmpIsFavorite != 0;
        // readValue reads the type tag stored by writeValue, so a null updatedAt comes back as
        // null.
        updatedAt = (Date) in.readValue(Date.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dbId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(dbId);
        }
        dest.writeString(objectId);
        dest.writeString(number);
        dest.writeString(name);
        if (isFavorite == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (isFavorite ? 1 : 0));
        }
        dest.writeValue(updatedAt);
    }

    @Override
    public Contact getActionContact() {
        return null;
    }

    @Override
    public String getActionTitle() {
        return getName();
    }

    @Override
    public String getActionDescription() {
        // getNumberPretty never returns null, so a null number gives just "Ext. ".
        return "Ext. " + getNumberPretty();
    }

    @Override
    public ListItemType getType() {
        return ListItemType.INTERN;
    }

    @Override
    public int getHashedId() {
        // Hashes the text made of the INTERN type hash, "-", objectId, "+" and name. A null
        // objectId or name adds the text "null" instead of failing.
        return (String.valueOf(ListItemType.INTERN.hashCode()) + "-" + this.getObjectId() + "+" + this.getName()).hashCode();
    }

    @Override
    public List<ListItem> getChildren() {
        return new ArrayList<>(); // interns do not have children
    }

    public String getNumberPretty() {
        String prettyNumber;
        if (this.number == null) {
            prettyNumber = "";
        } else {
            // Longer comma runs are replaced first, so each run of up to nine commas becomes one
            // dash: "100,,,25" becomes "100-25". The first call is a regex replaceAll, but a comma
            // has no regex meaning there.
            prettyNumber = this.number.replaceAll(",,,,,,,,,", "-")
                    .replace(",,,,,,,,", "-")
                    .replace(",,,,,,,", "-")
                    .replace(",,,,,,", "-")
                    .replace(",,,,,", "-")
                    .replace(",,,,", "-")
                    .replace(",,,", "-")
                    .replace(",,", "-")
                    .replace(",", "-");

            // Removes every leading dash, whether it came from a comma run or from the number
            // itself: ",,,42" becomes "-42" and then "42".
            while (prettyNumber.startsWith("-")) {
                prettyNumber = prettyNumber.substring(1);
            }

        }
        return prettyNumber;
    }

    @Override
    public boolean equals(Object o) {
        // An object that is not a HasObjectId, or null, is not equal.
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId otherIntern = (HasObjectId) o;
        // When both ids are present they decide, so any HasObjectId of another class with the same
        // id is also equal. If either id is null, only the same instance is equal.
        return this.objectId != null && otherIntern.getObjectId() != null
                ? this.objectId.equals(otherIntern.getObjectId())
                : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

    @Override
    public int compareTo(ListItem another) {
        // Orders by name, case-sensitively, through getActionTitle. A null name on this item
        // throws NullPointerException.
        return this.getActionTitle().compareTo(another.getActionTitle());
    }
}
