/*
 * Holds a contact's extra block as a Parcelable value: objectId, update time, notes, reference
 * number, phones and areas. The static from converts a database Extra and builds each phone and
 * area through its own pojo. The Parcel constructor and writeToParcel keep the same field order,
 * store the date as epoch milliseconds with -1 for none, and put a presence byte before each list.
 * Equality and hashing follow objectId when both sides have one.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.db.Area;
import ar.com.raltarex.db.Extra;
import ar.com.raltarex.db.HasObjectId;
import ar.com.raltarex.db.Phone;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExtraPojo implements Parcelable, HasObjectId{

    /**
     * Both lists are rebuilt as new ArrayLists in source order. Each AreaPojo.from call also
     * converts that area's phones, interns and messages.
     */
    public static ExtraPojo from(Extra extra) {
        ExtraPojo e = new ExtraPojo();
        e.setUpdatedAt(extra.getUpdatedAt());
        e.setObjectId(extra.getObjectId());
        e.setNotes(extra.getNotes());
        e.setRefNumber(extra.getRefNumber());

        List<PhonePojo> phones = new ArrayList<>();
        for (Phone phone : extra.getPhones()) {
            phones.add(PhonePojo.from(phone));
        }
        e.setPhones(phones);

        List<AreaPojo> areas = new ArrayList<>();
        for (Area area : extra.getAreas()) {
            areas.add(AreaPojo.from(area));
        }
        e.setAreas(areas);

        return e;
    }

    private String objectId;
    private Date updatedAt;
    private String notes;
    private String refNumber;
    private List<PhonePojo> phones;
    private List<AreaPojo> areas;

    /**
     * Unlike from, this leaves phones and areas null until they are set. writeToParcel handles
     * that with a 0x00 byte, and the Parcel constructor restores them as null.
     */
    public ExtraPojo() {

    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public boolean equals(Object o) {
        // objectId equality applies only when both ids are non-null, otherwise identity.
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId other = ((HasObjectId) o);
        return (this.objectId != null && other.getObjectId()!=null) ? (this.objectId.equals(other.getObjectId())) : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public List<AreaPojo> getAreas() {
        return areas;
    }

    public void setAreas(List<AreaPojo> areas) {
        this.areas = areas;
    }

    public List<PhonePojo> getPhones() {
        return phones;
    }

    public void setPhones(List<PhonePojo> phones) {
        this.phones = phones;
    }

    /**
     * Reads in the order written: objectId, the date as a long, notes, refNumber, then the two
     * flagged lists.
     */
    protected ExtraPojo(Parcel in) {
        objectId = in.readString();
        long tmpUpdatedAt = in.readLong();
        // -1 marks a missing date. A stored 0, by contrast, gives a Date at the epoch, not null.
        updatedAt = tmpUpdatedAt != -1 ? new Date(tmpUpdatedAt) : null;
        notes = in.readString();
        refNumber = in.readString();
        // A 0x01 byte means the list follows and is rebuilt with PhonePojo's class loader.
        // Otherwise the field stays null, matching a list that was null when written.
        if (in.readByte() == 0x01) {
            phones = new ArrayList<>();
            in.readList(phones, PhonePojo.class.getClassLoader());
        } else {
            phones = null;
        }
        if (in.readByte() == 0x01) {
            areas = new ArrayList<>();
            in.readList(areas, AreaPojo.class.getClassLoader());
        } else {
            areas = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        // Epoch milliseconds, or -1 when updatedAt is null.
        dest.writeLong(updatedAt != null ? updatedAt.getTime() : -1L);
        dest.writeString(notes);
        dest.writeString(refNumber);
        if (phones == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(phones);
        }
        if (areas == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(areas);
        }
    }

    /**
     * Android uses this static CREATOR to rebuild an ExtraPojo, including when ContactPojo reads
     * its extra back through readValue.
     */
    public static final Creator<ExtraPojo> CREATOR = new Creator<ExtraPojo>() {
        @Override
        public ExtraPojo createFromParcel(Parcel in) {
            return new ExtraPojo(in);
        }

        @Override
        public ExtraPojo[] newArray(int size) {
            return new ExtraPojo[size];
        }
    };
}
