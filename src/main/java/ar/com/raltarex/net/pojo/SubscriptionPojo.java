/*
 * Pairs an entity id with the ids of the contacts to subscribe. The pair is built from a db
 * Company by from or set directly, and it moves as a Parcelable. Equality and hashing use entityId
 * alone, so two subscriptions for the same entity with different contacts match. The Parcel
 * constructor reads in the order writeToParcel writes, with a marker byte before the nullable
 * contact list.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionPojo implements Parcelable {

    private String entityId;
    private List<String> contactIds;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public SubscriptionPojo() {

    }

    /**
     * Sets only the entity id; contactIds stays null.
     */
    public SubscriptionPojo(String companyId) {
        this.entityId = companyId;
    }

    public static SubscriptionPojo from(Company company) {
        SubscriptionPojo subscription = new SubscriptionPojo();
        subscription.entityId = company.getObjectId();
        List<String> contactIds = new ArrayList<>();
        // Collects each contact's objectId in the order getContacts returns them;
        // company.getContacts() must not be null.
        for (Contact contact : company.getContacts()) {
            contactIds.add(contact.getObjectId());
        }
        subscription.contactIds = contactIds;
        return subscription;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<String> getContactIds() {
        return contactIds;
    }

    public void setContactIds(List<String> contactIds) {
        this.contactIds = contactIds;
    }

    /**
     * Compares entityId only and ignores contactIds. Throws if entityId is null; an argument that
     * is not a SubscriptionPojo is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SubscriptionPojo)) return false;
        SubscriptionPojo subscriptionPojo = (SubscriptionPojo) o;
        return this.entityId.equals(subscriptionPojo.getEntityId());
    }

    @Override
    public int hashCode() {
        // Consistent with equals and, like it, throws NullPointerException when entityId is null.
        return entityId.hashCode();
    }

    public SubscriptionPojo(Parcel in) {
        entityId = in.readString();
        // 0x01 means the list follows; any other byte restores null, matching the writer.
        if (in.readByte() == 0x01) {
            contactIds = new ArrayList<String>();
            // readList with the String class loader rebuilds the ids written by writeList.
            in.readList(contactIds, String.class.getClassLoader());
        } else {
            contactIds = null;
        }
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(entityId);
        if (contactIds == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(contactIds);
        }
    }

    public static final Parcelable.Creator<SubscriptionPojo> CREATOR = new Parcelable.Creator<SubscriptionPojo>() {
        @Override public SubscriptionPojo createFromParcel(Parcel in) { return new SubscriptionPojo(in); }
        @Override public SubscriptionPojo[] newArray(int size) { return new SubscriptionPojo[size]; }
    };

}
