/*
 * Carries one phone entry (number, label, favourite and WhatsApp flags, ids and update time) from
 * the Phone entity into list screens and through Parcels. from copies the entity's fields, and
 * writeToParcel and the Parcel constructor share a fixed order. The ListItem methods show the
 * label as title and the raw number as description. Both flags are tri-state internally but read
 * as false when unset. Equality and hashing follow objectId with identity as the fallback, and
 * sorting goes by name.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.HasObjectId;
import ar.com.raltarex.db.ListItem;
import ar.com.raltarex.db.Phone;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhonePojo implements Parcelable, ListItem, HasObjectId {
    public static final Creator<PhonePojo> CREATOR = new Creator<PhonePojo>() {
        @Override
        public PhonePojo createFromParcel(Parcel in) {
            return new PhonePojo(in);
        }

        @Override
        public PhonePojo[] newArray(int size) {
            return new PhonePojo[size];
        }
    };
    private Long dbId;
    private String objectId;
    private String number;
    private String name;
    /**
     * Null means unset. getIsFavorite turns null into false, while parcelling keeps the null.
     */
    private Boolean isFavorite;
    /**
     * Gson maps the JSON key hasWhatsapp onto this field. Because the annotation fixes the key,
     * renaming the field does not change it.
     */
    @SerializedName("hasWhatsapp")
    private Boolean hasWhatsapp;
    private Date updatedAt;

    public PhonePojo() {
    }

    public static PhonePojo from(Phone phone) {
        PhonePojo phonePojo = new PhonePojo();
        phonePojo.setUpdatedAt(phone.getUpdatedAt());
        // The entity's label becomes name, which is both the title and the sort key.
        phonePojo.setName(phone.getLabel());
        phonePojo.setDbId(phone.getId());
        phonePojo.setObjectId(phone.getObjectId());
        phonePojo.setIsFavorite(phone.getIsFavorite());
        phonePojo.setHasWhatsapp(phone.getHasWhatsapp());
        phonePojo.setNumber(phone.getNumber());
        return phonePojo;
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

    public Boolean getHasWhatsapp() {
        return this.hasWhatsapp != null ? this.hasWhatsapp : Boolean.FALSE;
    }

    public void setHasWhatsapp(Boolean hasWhatsapp) {
        this.hasWhatsapp = hasWhatsapp;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Read order: dbId presence byte and long, three strings, the favourite byte, the WhatsApp
     * byte, then updatedAt. Any change here must be mirrored in writeToParcel.
     */
    protected PhonePojo(Parcel in) {
        if (in.readByte() == 0) {
            dbId = null;
        } else {
            dbId = in.readLong();
        }
        objectId = in.readString();
        number = in.readString();
        name = in.readString();
        byte tmpIsFavorite = in.readByte();
        isFavorite = tmpIsFavorite == 2 ? null : tmpIsFavorite != 0;
        byte tmpHasWhatsapp = in.readByte();
        // Uses the same three-way byte as the favourite flag: 2 is null, 1 is true and 0 is false.
        hasWhatsapp = tmpHasWhatsapp == 2 ? null : tmpHasWhatsapp != 0;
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
        // Written after isFavorite, and the reader relies on this order to tell the two flag bytes
        // apart.
        if (this.hasWhatsapp == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (this.hasWhatsapp ? 1 : 0));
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
        // Returns the raw number, without the comma-to-dash formatting InternPojo applies.
        return getNumber();
    }

    @Override
    public ListItemType getType() {
        return ListItemType.PHONE;
    }

    @Override
    public int getHashedId() {
        // Uses the same formula as InternPojo but with PHONE's hash, so a phone and an extension
        // with the same id and name still get different values. Null parts become the text "null".
        return (String.valueOf(ListItemType.PHONE.hashCode()) + "-" + this.getObjectId() + "+" + this.getName()).hashCode();
    }

    @Override
    public List<ListItem> getChildren() {
        return new ArrayList<>(); // phones do not have children
    }

    @Override
    public boolean equals(Object o) {
        // A non-HasObjectId, or null, is not equal.
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId otherPhone = (HasObjectId) o;
        // When both ids exist they decide, so any HasObjectId with the same id is equal. If either
        // id is null, only the same instance is equal.
        return this.objectId != null && otherPhone.getObjectId() != null
                ? this.objectId.equals(otherPhone.getObjectId())
                : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

    @Override
    public int compareTo(ListItem another) {
        // Orders by name, case-sensitively. A null name on this item throws NullPointerException.
        return this.getActionTitle().compareTo(another.getActionTitle());
    }
}
