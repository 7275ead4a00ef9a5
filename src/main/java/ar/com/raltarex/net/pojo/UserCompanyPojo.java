/*
 * Represents a user's company with a name, logo URL, color, update date, a contact and a contact
 * count. It is built from a db UserCompany by from and passed as a Parcelable. Although contacts
 * is a list, the accessors treat it as holding one contact: setContact replaces it with a
 * one-element list, and getContact reads the first item. Equality and hashing follow objectId. The
 * parcel code writes a marker byte before the nullable list and writes the count last.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.db.HasObjectId;
import ar.com.raltarex.db.UserCompany;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserCompanyPojo implements Parcelable, HasObjectId {

    private String objectId;

    private String name;

    private String logoUrl;

    private String color;

    private Date updatedAt;

    private List<ContactPojo> contacts;

    /**
     * Stored apart from contacts; from fills it from company.hasContact(), not from the list size.
     */
    private int contactCount;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public UserCompanyPojo() {
        // Starts empty, so getContact returns null rather than failing before any contact is set.
        contacts = new ArrayList<ContactPojo>();
    }

    public static UserCompanyPojo from(UserCompany company) {
        UserCompanyPojo companyPojo = new UserCompanyPojo();
        companyPojo.setObjectId(company.getObjectId());
        companyPojo.setUpdatedAt(company.getUpdatedAt());
        companyPojo.setName(company.getTitle());
        companyPojo.setContactCount(company.hasContact());
        companyPojo.setColor(company.getColor());
        companyPojo.setLogoUrl(company.getLogoUrl());
        // ContactPojo.from converts the db contact, and the result becomes the only entry in
        // contacts.
        companyPojo.setContact(ContactPojo.from(company.getContact()));
        return companyPojo;
    }

    public ContactPojo getContact() {
        // An empty list gives null; otherwise the first item, which after setContact is the only
        // one.
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    public void setContact(ContactPojo contact) {
        // A fresh list drops any earlier contacts; passing null leaves a one-element list whose
        // item is null, so getContact also returns null.
        contacts = new ArrayList<ContactPojo>();
        contacts.add(contact);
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

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected UserCompanyPojo(Parcel in) {
        objectId = in.readString();
        name = in.readString();
        logoUrl = in.readString();
        color = in.readString();
        updatedAt = (Date) in.readValue(Date.class.getClassLoader());
        // 0x01 means the list follows; any other byte restores null contacts.
        if (in.readByte() == 0x01) {
            contacts = new ArrayList<ContactPojo>();
            in.readList(contacts, ContactPojo.class.getClassLoader());
        } else {
            contacts = null;
        }
        contactCount = in.readInt();
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(name);
        dest.writeString(logoUrl);
        dest.writeString(color);
        dest.writeValue(updatedAt);
        if (contacts == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(contacts);
        }
        // Written last, so the constructor must read it after the list.
        dest.writeInt(contactCount);
    }

    /**
     * Equal by objectId when both ids are set; otherwise identity. Arguments that are not
     * HasObjectId are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId otherHasId = (HasObjectId) o;
        // Both ids must be non-null to compare by value; a ServicePojo with the same objectId also
        // counts as equal.
        if (objectId != null && otherHasId.getObjectId() != null) {
            return objectId.equals(otherHasId.getObjectId());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

    public static final Parcelable.Creator<UserCompanyPojo> CREATOR = new Parcelable.Creator<UserCompanyPojo>() {
        @Override public UserCompanyPojo createFromParcel(Parcel in) { return new UserCompanyPojo(in); }
        @Override public UserCompanyPojo[] newArray(int size) { return new UserCompanyPojo[size]; }
    };

    public int getContactCount() {
        return contactCount;
    }

    public void setContactCount(int contactCount) {
        this.contactCount = contactCount;
    }

}
