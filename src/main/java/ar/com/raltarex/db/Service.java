/*
 * Holds one service row with its optional company and contact links, and converts it between the
 * database, a parcel and a network record. The company, contact and notification list are loaded
 * lazily through the DaoSession handed over by attach and cached in fields. Relation getters on a
 * cache miss, update and delete throw DaoException while the entity is detached. writeToParcel and
 * the Parcel constructor must keep the same field order. fromPojo builds an unsaved, detached
 * entity, and equality and hashing follow objectId when it is set.
 */
package ar.com.raltarex.db;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.net.pojo.ServicePojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Comparable is used raw, so compareTo receives Object and casts it itself.
 */
public class Service implements Parcelable, HasObjectId, Comparable {

    /**
     * Null until the row is inserted; ServiceDao.updateKeyAfterInsert writes the assigned id back
     * here.
     */
    private Long rowId;
    private String objectId;
    private String name;
    private Boolean isSubscribed;
    private java.util.Date updatedAt;
    /**
     * A value of 0 or below means no company, as hasCompany reads it; 0 is also the default for
     * new entities.
     */
    private long companyId;
    private long contactId;

    public Service() {
    }

    public Service(Long rowId, String objectId, String name, Boolean isSubscribed, java.util.Date updatedAt, long companyId, long contactId) {
        this.rowId = rowId;
        this.objectId = objectId;
        this.name = name;
        this.isSubscribed = isSubscribed;
        this.updatedAt = updatedAt;
        this.companyId = companyId;
        this.contactId = contactId;
    }

    /** Called by the DAO when the entity is attached to a session. */
    public void attach(DaoSession daoSession) {
        // Passing null detaches the entity: both the session and dao become null, so update and
        // delete throw afterwards.
        this.daoSession = daoSession;
        dao = daoSession != null ? daoSession.getServiceDao() : null;
    }

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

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

    public Boolean getIsSubscribed() {
        return isSubscribed;
    }

    public void setIsSubscribed(Boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    /** To-one relationship, resolved on first access. */
    public Company getCompany() {
        // The cache is valid only while companyKey matches the current companyId. For example,
        // companyId 7 with companyKey null loads company 7 and caches key 7; a later
        // setCompanyId(9) makes the next call load again.
        long __key = this.companyId;
        // __key is boxed to Long for equals, so a cached key of 7 matches a companyId of 7.
        if (companyKey == null || !companyKey.equals(__key)) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            CompanyDao targetDao = daoSession.getCompanyDao();
            Company companyNew = targetDao.load(__key);
            // The load runs outside the lock; the lock only keeps company and companyKey assigned
            // as a pair.
            synchronized (this) {
                company = companyNew;
            	companyKey = __key;
            }
        }
        return company;
    }

    /** To-one relationship, resolved on first access. */
    public Contact getContact() {
        long __key = this.contactId;
        // Same key check as getCompany, keyed on contactId.
        if (contactKey == null || !contactKey.equals(__key)) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            ContactDao targetDao = daoSession.getContactDao();
            Contact contactNew = targetDao.load(__key);
            synchronized (this) {
                contact = contactNew;
            	contactKey = __key;
            }
        }
        return contact;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<Notification> getNotifications() {
        // Unlike the to-one getters there is no key check: once loaded, the list is returned until
        // resetNotifications clears it, even if rows change in the database.
        if (notifications == null) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            NotificationDao targetDao = daoSession.getNotificationDao();
            // rowId is unboxed here, so the service must have been inserted.
            List<Notification> notificationsNew = targetDao.findByServiceId(rowId.longValue());
            synchronized (this) {
                // Rechecked under the lock, so a list stored by another thread between the first
                // check and here is kept rather than replaced.
                if(notifications == null) {
                    notifications = notificationsNew;
                }
            }
        }
        return notifications;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetNotifications() {
        notifications = null;
    }

    /** Updates this entity through its DAO. The entity must be attached to a DAO context. */
    public void update() {
        if (dao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        dao.update(this);
    }

    /** Deletes this entity through its DAO. The entity must be attached to a DAO context. */
    public void delete() {
        if (dao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        dao.delete(this);
    }

    /** Used for active entity operations. */
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    private transient ServiceDao dao;

    private Company company;

    /**
     * Id the cached company was loaded for; null means nothing is cached yet.
     */
    private Long companyKey;

    private Contact contact;

    private Long contactKey;

    /**
     * Null means not loaded; getNotifications fills it and resetNotifications clears it.
     */
    private List<Notification> notifications;

    /**
     * Reads fields in exactly the order writeToParcel writes them. A nullable Long is a presence
     * byte (0x00 absent, 0x01 present) followed by the value. daoSession and dao are not
     * parcelled, so the copy is detached until attach is called.
     */
    protected Service(Parcel in) {
        rowId = in.readByte() == 0x00 ? null : in.readLong();
        objectId = in.readString();
        name = in.readString();
        byte isSubscribedVal = in.readByte();
        // Tri-state flag: 0x02 is null, 0x00 is false, and any other byte is true.
        isSubscribed = isSubscribedVal == 0x02 ? null : isSubscribedVal != 0x00;
        updatedAt = (java.util.Date) in.readValue(java.util.Date.class.getClassLoader());
        companyId = in.readLong();
        contactId = in.readLong();
        // Cached relations travel with the parcel too, so Company and Contact must be values that
        // Parcel.writeValue can write.
        company = (Company) in.readValue(Company.class.getClassLoader());
        companyKey = in.readByte() == 0x00 ? null : in.readLong();
        contact = (Contact) in.readValue(Contact.class.getClassLoader());
        contactKey = in.readByte() == 0x00 ? null : in.readLong();
        // The presence byte separates a never-loaded list (null) from a loaded, possibly empty
        // one.
        if (in.readByte() == 0x01) {
            notifications = new ArrayList<Notification>();
            in.readList(notifications, Notification.class.getClassLoader());
        } else {
            notifications = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors the Parcel constructor step by step; adding a field means adding it at the same
        // position in both.
        if (rowId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(rowId);
        }
        dest.writeString(objectId);
        dest.writeString(name);
        if (isSubscribed == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (isSubscribed ? 0x01 : 0x00));
        }
        dest.writeValue(updatedAt);
        dest.writeLong(companyId);
        dest.writeLong(contactId);
        dest.writeValue(company);
        if (companyKey == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(companyKey);
        }
        dest.writeValue(contact);
        if (contactKey == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(contactKey);
        }
        if (notifications == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(notifications);
        }
    }

    public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel in) {
            return new Service(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    /**
     * Builds an unsaved entity. rowId stays null and companyId and contactId stay 0, so hasCompany
     * and hasContact return false until those ids are set. A missing subscription flag becomes
     * false rather than null.
     */
    public static Service fromPojo(ServicePojo remoteService) {
        Service result = new Service();
        result.setName(remoteService.getName());
        if (remoteService.getIsSubscribed() == null) {
            result.setIsSubscribed(false);
        } else {
            result.setIsSubscribed(remoteService.getIsSubscribed());
        }
        result.setObjectId(remoteService.getObjectId());
        result.setUpdatedAt(remoteService.getUpdatedAt());
        return result;
    }

    /**
     * daoSession is used directly, so the entity must be attached. Notifications are deleted in
     * one transaction. The cached list is then emptied, so later getNotifications calls do not
     * return deleted rows. The service row is deleted last.
     */
    public void deleteWithNotifications(boolean deleteNotifications) {
        if (deleteNotifications) {
            List<Notification> notifications = getNotifications();
            daoSession.getNotificationDao().deleteInTx(notifications);
            notifications.clear();
        }
        delete();
    }

    @Override
    public boolean equals(Object other) {
        // Objects that do not implement HasObjectId, and null, are not equal. When both objectIds
        // are set they decide equality; otherwise only identity does.
        if (!(other instanceof HasObjectId)) return false;
        HasObjectId otherService = (HasObjectId) other;
        // Any HasObjectId counts, so a Service equals an object of another HasObjectId class that
        // has the same objectId.
        return (this.objectId!= null && otherService.getObjectId()!=null)?
                this.objectId.equals(otherService.getObjectId()):
                super.equals(other);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

    /**
     * Orders by name. The argument must be a Service and both names must be non-null, otherwise
     * the cast or String.compareTo throws.
     */
    @Override
    public int compareTo(Object another) {
        return this.getName().compareTo(((Service)another).getName());
    }

    /**
     * Because contactId is a primitive defaulting to 0, an id of 0 stands for no linked contact.
     */
    public boolean hasContact() {
        return this.getContactId() > 0;
    }

    public boolean hasCompany() {
        return this.getCompanyId() > 0;
    }

}
