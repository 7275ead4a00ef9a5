/*
 * Holds one company as a Parcelable value: server objectId, name, color, logo and cover paths,
 * update time, contact count, and lists of contacts and services. The static from fills it from
 * the database Company and converts each contact and service through their own pojos. getLogo and
 * getCover turn the stored paths into addresses that can be loaded. The Parcel constructor and
 * writeToParcel share one field order, with -1 marking a missing date and presence bytes before
 * the lists and the count.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.HasObjectId;
import ar.com.raltarex.db.Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CompanyPojo implements Parcelable, HasObjectId, Comparable<CompanyPojo> {

    /**
     * The database Company's title becomes name here. Contacts and services are rebuilt as new
     * lists in source order, and each contact brings its own nested phones, areas, messages and
     * description items.
     */
    public static CompanyPojo from(Company company) {
        CompanyPojo c = new CompanyPojo();
        c.setObjectId(company.getObjectId());
        c.setUpdatedAt(company.getUpdatedAt());
        c.setName(company.getTitle());
        c.setColor(company.getColor());
        c.setLogoUrl(company.getLogoUrl());
        c.setCoverUrl(company.getCoverUrl());
        c.setContactCount(company.getContactCount());

        List<ContactPojo> contacts = new ArrayList<>();
        for (Contact contact : company.getContacts()) {
            contacts.add(ContactPojo.from(contact));
        }
        c.setContacts(contacts);

        List<ServicePojo> services = new ArrayList<>();
        for (Service service : company.getServices()) {
            services.add(ServicePojo.from(service));
        }
        c.setServices(services);

        return c;
    }

    private String objectId;
    private String name;
    private String logoUrl;
    private String color;
    private Date updatedAt;

    private List<ContactPojo> contacts;
    private List<ServicePojo> services;
    /**
     * Boxed so that an unknown count can stay null. writeToParcel marks a null count with a 0x00
     * byte.
     */
    private Integer contactCount;
    private String coverUrl;

    /**
     * Lists start empty, not null, while contactCount, the strings and the date start null.
     */
    public CompanyPojo() {
        contacts = new ArrayList<>();
        services = new ArrayList<>();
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
    public String getColor() {
        return color;
    }
    public void setColor(String color) {
        this.color = color;
    }
    public Date getUpdatedAt() {
        return updatedAt;
    }
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
    public List<ContactPojo> getContacts() {
        return contacts;
    }
    public void setContacts(List<ContactPojo> contacts) {
        this.contacts = contacts;
    }
    public Integer getContactCount() {
        return contactCount;
    }
    public void setContactCount(Integer contactCount) {
        this.contactCount = contactCount;
    }

    public List<ServicePojo> getServices() {
        return services;
    }

    public void setServices(List<ServicePojo> services) {
        this.services = services;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCover() {
        return (this.coverUrl == null || this.coverUrl.isEmpty()) ? null :
                (this.coverUrl.startsWith("content://") || this.coverUrl.startsWith("file:///")) ? this.coverUrl :
                "http://admin.example:8080/" + this.coverUrl;
    }

    public String getLogo() {
        return (logoUrl == null || logoUrl.isEmpty()) ? null :
                (logoUrl.startsWith("content://") || logoUrl.startsWith("file:///")) ? logoUrl :
                "http://admin.example:8080/" + logoUrl;
    }

    protected CompanyPojo(Parcel in) {
        objectId = in.readString();
        name = in.readString();
        logoUrl = in.readString();
        coverUrl = in.readString();
        color = in.readString();
        // -1 is the marker writeToParcel uses for a null date. Any other value is read as
        // milliseconds since the epoch.
        long tmpUpdatedAt = in.readLong();
        updatedAt = tmpUpdatedAt != -1 ? new Date(tmpUpdatedAt) : null;
        if (in.readByte() == 0x01) {
            contacts = new ArrayList<>();
            in.readList(contacts, ContactPojo.class.getClassLoader());
        } else {
            contacts = null;
        }
        if (in.readByte() == 0x01) {
            services = new ArrayList<>();
            in.readList(services, ServicePojo.class.getClassLoader());
        } else {
            services = null;
        }
        // The int is read only after a 0x01 presence byte, so a null count comes back null rather
        // than 0.
        contactCount = in.readByte() == 0x00 ? null : in.readInt();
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
        dest.writeString(color);
        // Stores the date as epoch milliseconds, or -1 when it is absent, so no type tag is
        // written.
        dest.writeLong(updatedAt != null ? updatedAt.getTime() : -1L);
        if (contacts == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(contacts);
        }
        if (services == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(services);
        }
        if (contactCount == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(contactCount);
        }
    }

    /**
     * Android uses this static CREATOR to rebuild a CompanyPojo from a Parcel, including company
     * elements inside a list.
     */
    public static final Parcelable.Creator<CompanyPojo> CREATOR = new Parcelable.Creator<CompanyPojo>() {
        @Override
        public CompanyPojo createFromParcel(Parcel in) {
            return new CompanyPojo(in);
        }

        @Override
        public CompanyPojo[] newArray(int size) {
            return new CompanyPojo[size];
        }
    };

    /**
     * Non-HasObjectId input is not equal; if either objectId is null it falls back to identity.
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
     * Orders companies by name in case-sensitive String order. Two companies with the same name
     * compare as 0 even when their objectIds differ.
     */
    @Override
    public int compareTo(CompanyPojo another) {
        return name.compareTo(another.getName());
    }
}
