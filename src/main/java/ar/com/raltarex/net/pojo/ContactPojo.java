/*
 * Holds one contact as a Parcelable value: server objectId, name, logo and cover paths, update
 * time, an optional extra block, and lists of phones, areas, messages, services and description
 * items. The static from converts a database Contact and hands each child to that child pojo's own
 * from. As a result, each area of a contact also brings its phones, interns and messages. The
 * Parcel constructor and writeToParcel share one field order: presence bytes before each list, and
 * writeValue for the date and the extra.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.db.Area;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.DescriptionItem;
import ar.com.raltarex.db.HasObjectId;
import ar.com.raltarex.db.Message;
import ar.com.raltarex.db.Phone;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactPojo implements Parcelable, HasObjectId, Comparable<ContactPojo> {

    /**
     * Scalar fields are copied first. Phones, areas, messages and description items each become
     * new lists in source order. services is not filled here and keeps the empty list made by the
     * constructor.
     */
    public static ContactPojo from(Contact contact) {
        ContactPojo c = new ContactPojo();
        c.setObjectId(contact.getObjectId());
        c.setUpdatedAt(contact.getUpdatedAt());
        c.setName(contact.getName());
        c.setLogoUrl(contact.getLogoUrl());
        c.setCoverUrl(contact.getCoverUrl());

        // Extra is converted only when the source has one, so a contact without it keeps a null
        // extra.
        if (contact.getExtra() != null) {
            c.setExtra(ExtraPojo.from(contact.getExtra()));
        }

        List<PhonePojo> phones = new ArrayList<>();
        for (Phone phone : contact.getPhones()) {
            phones.add(PhonePojo.from(phone));
        }
        c.setPhones(phones);

        List<AreaPojo> areas = new ArrayList<>();
        for (Area area : contact.getAreas()) {
            areas.add(AreaPojo.from(area));
        }
        c.setAreas(areas);

        List<MessagePojo> messages = new ArrayList<>();
        for (Message message : contact.getMessages()) {
            messages.add(MessagePojo.from(message));
        }
        c.setMessages(messages);

        List<DescriptionItemPojo> descs = new ArrayList<>();
        for (DescriptionItem descriptionItem : contact.getDescriptionItems()) {
            descs.add(DescriptionItemPojo.from(descriptionItem));
        }
        c.setDescription(descs);

        return c;
    }

    private String objectId;
    private String name;
    private String logoUrl;
    private Date updatedAt;
    private List<PhonePojo> phones;
    private List<AreaPojo> areas;
    private List<MessagePojo> messages;
    private List<ServicePojo> services;
    /**
     * The getter for this list is getDescriptions and the setter is setDescription; both work on
     * this same field.
     */
    private List<DescriptionItemPojo> description;
    /**
     * Optional extra block, null when the source contact had none. It is written through
     * writeValue, which also records null.
     */
    private ExtraPojo extra;
    private String coverUrl;

    /**
     * Every list starts empty rather than null, while extra, the strings and the date start null.
     */
    public ContactPojo() {
        phones = new ArrayList<>();
        areas = new ArrayList<>();
        messages = new ArrayList<>();
        services = new ArrayList<>();
        description = new ArrayList<>();
    }

    public List<DescriptionItemPojo> getDescriptions() {
        return description;
    }

    public void setDescription(List<DescriptionItemPojo> description) {
        this.description = description;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getLogoUrl() {
        return logoUrl;
    }
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
    public String getCoverUrl() { return coverUrl; }
    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }
    public Date getUpdatedAt() {
        return updatedAt;
    }
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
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
    public List<MessagePojo> getMessages() {
        return messages;
    }
    public void setMessages(List<MessagePojo> messages) {
        this.messages = messages;
    }

    public List<ServicePojo> getServices() {
        return services;
    }

    public void setServices(List<ServicePojo> services) {
        this.services = services;
    }

    public ExtraPojo getExtra() {
        return extra;
    }

    public void setExtra(ExtraPojo extra) {
        this.extra = extra;
    }


    /**
     * Reads in the order writeToParcel writes: four strings, the date, five flagged lists, then
     * extra. Changing only one side would misalign every later read.
     */
    protected ContactPojo(Parcel in) {
        objectId = in.readString();
        name = in.readString();
        logoUrl = in.readString();
        coverUrl = in.readString();
        // readValue returns the Date that writeValue stored, or null if null was written.
        updatedAt = (Date) in.readValue(Date.class.getClassLoader());
        // A 0x01 byte means a list follows, rebuilt with that element type's class loader. Any
        // other byte leaves the field null, so null lists and empty lists stay distinct across the
        // Parcel.
        if (in.readByte() == 0x01) {
            phones = new ArrayList<>();
            in.readList(phones, PhonePojo.class.getClassLoader());
        } else {
            phones = null;
        }
        if (in.readByte() == 0x01) {
            areas = new ArrayList<>();
            // Each AreaPojo element is rebuilt through its own Parcel constructor, which in turn
            // reads that area's phones, interns and messages.
            in.readList(areas, AreaPojo.class.getClassLoader());
        } else {
            areas = null;
        }
        if (in.readByte() == 0x01) {
            messages = new ArrayList<>();
            in.readList(messages, MessagePojo.class.getClassLoader());
        } else {
            messages = null;
        }
        if (in.readByte() == 0x01) {
            services = new ArrayList<>();
            in.readList(services, ServicePojo.class.getClassLoader());
        } else {
            services = null;
        }
        if (in.readByte() == 0x01) {
            description = new ArrayList<>();
            in.readList(description, DescriptionItemPojo.class.getClassLoader());
        } else {
            description = null;
        }
        // extra is read last because writeToParcel writes it last. readValue rebuilds it through
        // ExtraPojo's CREATOR, or returns null when null was written.
        extra = (ExtraPojo) in.readValue(ExtraPojo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(name);
        dest.writeString(logoUrl);
        dest.writeString(coverUrl);
        // writeValue tags the Date so that readValue can restore it, including a null value.
        dest.writeValue(updatedAt);
        // Each list is preceded by 0x01 when present and 0x00 when null. writeList then writes
        // every element with writeValue.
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
        if (messages == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(messages);
        }
        if (services == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(services);
        }
        if (description == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(description);
        }
        dest.writeValue(extra);
    }

    /**
     * Android uses this static CREATOR to rebuild a ContactPojo from a Parcel, including contacts
     * inside a company's contact list.
     */
    public static final Parcelable.Creator<ContactPojo> CREATOR = new Parcelable.Creator<ContactPojo>() {
        @Override
        public ContactPojo createFromParcel(Parcel in) {
            return new ContactPojo(in);
        }

        @Override
        public ContactPojo[] newArray(int size) {
            return new ContactPojo[size];
        }
    };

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
     * Orders by name in case-sensitive String order, so Zoe sorts before adam.
     */
    @Override
    public int compareTo(ContactPojo another) {
        return name.compareTo(another.getName());
    }
}
