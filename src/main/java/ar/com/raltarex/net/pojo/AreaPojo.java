/*
 * Holds one area as a value that can be passed between Android components: server objectId, local
 * database id, user-area flag, name, number, update time, and lists of phones, interns and
 * messages. The static from builds it from the database Area and converts each child through that
 * child pojo's own from. The Parcel constructor and writeToParcel must read and write the fields
 * in the same order, so a new field needs the same position in both. Through ListItem the area
 * also acts as a list row, with its name as title and its number as description.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.db.Area;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.HasObjectId;
import ar.com.raltarex.db.Intern;
import ar.com.raltarex.db.ListItem;
import ar.com.raltarex.db.Message;
import ar.com.raltarex.db.Phone;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AreaPojo implements Parcelable, ListItem, HasObjectId {

    /**
     * Copies the scalar fields first. Each list is then rebuilt as a new ArrayList of converted
     * children in source order, so the pojo's lists are never the Area's own lists.
     */
    public static AreaPojo from(Area area) {
        AreaPojo a = new AreaPojo();
        a.setName(area.getName());
        a.setNumber(area.getNumber());
        a.setUpdatedAt(area.getUpdatedAt());
        a.setObjectId(area.getObjectId());
        a.setDbId(area.getId());
        a.setIsUserArea(area.getIsUserArea());

        List<PhonePojo> phones = new ArrayList<>();
        for (Phone phone : area.getPhones()) {
            phones.add(PhonePojo.from(phone));
        }
        a.setPhones(phones);

        List<InternPojo> interns = new ArrayList<>();
        for (Intern intern : area.getInterns()) {
            interns.add(InternPojo.from(intern));
        }
        a.setInterns(interns);

        List<MessagePojo> messages = new ArrayList<>();
        for (Message message : area.getMessages()) {
            messages.add(MessagePojo.from(message));
        }
        a.setMessages(messages);

        return a;
    }


    /**
     * Local database id, kept separate from objectId. A null value is sent through the Parcel as a
     * single 0x00 byte, with no long after it.
     */
    private Long dbId;
    private String objectId;
    private Boolean isUserArea;
    private String name;
    private Date updatedAt;
    private List<InternPojo> interns;
    private List<PhonePojo> phones;
    private List<MessagePojo> messages;

    /**
     * Every list starts empty rather than null, so code can add to getPhones, getInterns or
     * getMessages on a new instance without a null check.
     */
    public AreaPojo() {
        phones = new ArrayList<>();
        interns = new ArrayList<>();
        messages = new ArrayList<>();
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

    public Boolean getIsUserArea() {
        return isUserArea;
    }

    public void setIsUserArea(Boolean isUserArea) {
        this.isUserArea = isUserArea;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public Date getUpdatedAt() {
        return updatedAt;
    }
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
    public List<InternPojo> getInterns() {
        return interns;
    }
    public void setInterns(List<InternPojo> interns) {
        this.interns = interns;
    }
    public List<PhonePojo> getPhones() {
        return phones;
    }
    public void setPhones(List<PhonePojo> phones) {
        this.phones = phones;
    }
    public List<MessagePojo> getMessages() {
        return messages;
    }
    public void setMessages(List<MessagePojo> messages) {
        this.messages = messages;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. One field out of place would
     * shift every later read and corrupt the rest of the object.
     */
    protected AreaPojo(Parcel in) {
        dbId = in.readByte() == 0x00 ? null : in.readLong();
        objectId = in.readString();
        updatedAt = (Date) in.readValue(Date.class.getClassLoader());
        byte isUserAreaVal = in.readByte();
        // Three-state flag: 0x02 restores null, 0x00 restores false, and any other byte restores
        // true, which matches the 0x01 written for true.
        isUserArea = isUserAreaVal == 0x02 ? null : isUserAreaVal != 0x00;
        name = in.readString();
        number = in.readString();
        // A 0x01 byte means a list follows, and readList rebuilds its elements with PhonePojo's
        // class loader. Any other byte leaves the field null, so a null list comes back null and
        // an empty list comes back empty.
        if (in.readByte() == 0x01) {
            phones = new ArrayList<>();
            in.readList(phones, PhonePojo.class.getClassLoader());
        } else {
            phones = null;
        }
        if (in.readByte() == 0x01) {
            interns = new ArrayList<>();
            in.readList(interns, InternPojo.class.getClassLoader());
        } else {
            interns = null;
        }
        if (in.readByte() == 0x01) {
            messages = new ArrayList<>();
            in.readList(messages, MessagePojo.class.getClassLoader());
        } else {
            messages = null;
        }
    }


     @Override
     public int describeContents() {
         return 0;
     }

         @Override
     public void writeToParcel(Parcel dest, int flags) {
        if (dbId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(dbId);
        }
        dest.writeString(objectId);
        // writeValue tags the Date with its type and also records null, so updatedAt needs no
        // separate presence byte here.
        dest.writeValue(updatedAt);
        // Byte 0x02 stands for null, so the three states of isUserArea stay distinct across the
        // Parcel.
        if (isUserArea == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (isUserArea ? 0x01 : 0x00));
        }
        dest.writeString(name);
        dest.writeString(number);
        // writeList writes each element through writeValue, so every PhonePojo, InternPojo and
        // MessagePojo in these lists must itself be writable to a Parcel.
        if (phones == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(phones);
        }
        if (interns == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(interns);
        }
        if (messages == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(messages);
        }
    }

    /**
     * Android looks up this static CREATOR field to rebuild an AreaPojo, including when one is
     * read back as an element of another pojo's list.
     */
    public static final Parcelable.Creator<AreaPojo> CREATOR = new Parcelable.Creator<AreaPojo>() {
        @Override
        public AreaPojo createFromParcel(Parcel in) {
            return new AreaPojo(in);
        }

        @Override
        public AreaPojo[] newArray(int size) {
            return new AreaPojo[size];
        }
    };

    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * No contact is tied to an area row, so callers must handle null here.
     */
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
        return getNumber();
    }

    @Override
    public ListItemType getType() {
        return ListItemType.AREA;
    }

    /**
     * Hashes the text made of the AREA enum's hash, then "-", the objectId, "+" and the name. For
     * objectId a1 and name Sales the text ends in -a1+Sales. A null objectId or name appears in it
     * as the word null.
     */
    @Override
    public int getHashedId() {
        return (String.valueOf(ListItem.ListItemType.AREA.hashCode()) +"-"+this.objectId +"+"+getName()).hashCode();
    }


    /**
     * Areas have no nested rows. A fresh empty list is returned on each call, so adding to it does
     * not change the area.
     */
    @Override
    public List<ListItem> getChildren() {
        return new ArrayList<>();
    }

    /**
     * A non-HasObjectId argument, or null, is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId other = ((HasObjectId) o);
        return (this.objectId != null && other.getObjectId()!=null) ? (this.objectId.equals(other.getObjectId())) : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

    /**
     * Orders by action title, which is the name here, in String's case-sensitive order, so Zeta
     * sorts before alpha.
     */
    @Override
    public int compareTo(ListItem another) {
        return this.getActionTitle().compareTo(another.getActionTitle());
    }
}
