/*
 * Holds one company entry (name, logo, color), with an optional link to a Contact, and converts it
 * between the database, a parcel and a network record. The contact is loaded lazily through the
 * DaoSession set by attach and cached together with the id it was loaded for; setContact updates
 * the cache, id and key together. The sync state is stored as a SyncAction ordinal in actionCode.
 * deleteLocalFiles schedules removal of local files that the entry or its contact point to, then
 * deletes the row. Equality follows objectId when it is set.
 */
package ar.com.raltarex.db;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.net.pojo.UserCompanyPojo;
import ar.com.raltarex.services.AppUtils;

import java.io.File;

/**
 * Its TitledItem title is the name, and its subtitle is the resolved logo location.
 */
public class UserCompany implements Parcelable, TitledItem, HasObjectId {

    private Long rowId;
    private String objectId;
    private String name;
    private String logoUrl;
    private String color;
    private Integer actionCode;
    private java.util.Date updatedAt;
    /**
     * Nullable, unlike Service.contactId: null means no linked contact.
     */
    private Long contactId;

    public UserCompany() {
    }

    public UserCompany(Long rowId, String objectId, String name, String logoUrl, String color, Integer actionCode, java.util.Date updatedAt, Long contactId) {
        this.rowId = rowId;
        this.objectId = objectId;
        this.name = name;
        this.logoUrl = logoUrl;
        this.color = color;
        this.actionCode = actionCode;
        this.updatedAt = updatedAt;
        this.contactId = contactId;
    }

    /** Called by the DAO when the entity is attached to a session. */
    public void attach(DaoSession daoSession) {
        // Passing null detaches the entity, after which update, delete and uncached getContact
        // calls throw.
        this.daoSession = daoSession;
        dao = daoSession != null ? daoSession.getUserCompanyDao() : null;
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

    @Override
    public String getTitle() {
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

    public Integer getActionCode() {
        return actionCode;
    }

    public void setActionCode(Integer actionCode) {
        this.actionCode = actionCode;
    }

    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    /** To-one relationship, resolved on first access. */
    public Contact getContact() {
        // __key is a Long and may be null. If contactId is null, contactKey is also null after the
        // load, so the check below passes again and each call goes back to the DAO.
        Long __key = this.contactId;
        if (contactKey == null || !contactKey.equals(__key)) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            ContactDao targetDao = daoSession.getContactDao();
            Contact contactNew = targetDao.load(__key);
            // The lock keeps contact and contactKey assigned as a pair; the load itself runs
            // outside it.
            synchronized (this) {
                contact = contactNew;
            	contactKey = __key;
            }
        }
        return contact;
    }

    /**
     * Sets the cache, id and key under one lock, so the next getContact returns this contact
     * without a load; a null contact clears the link.
     */
    public void setContact(Contact contact) {
        synchronized (this) {
            this.contact = contact;
            contactId = contact == null ? null : contact.getLocalId();
            contactKey = contactId;
        }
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
    private transient UserCompanyDao dao;

    private Contact contact;

    private Long contactKey;

    /**
     * Set by fromPojo and carried through the parcel.
     */
    private Integer contactCount;

    /**
     * Field order must match writeToParcel. Nullable numbers use a presence byte (0x00 absent,
     * 0x01 present) followed by the value. The session and dao are not parcelled, so the copy is
     * detached until attach is called.
     */
    protected UserCompany(Parcel in) {
        rowId = in.readByte() == 0x00 ? null : in.readLong();
        objectId = in.readString();
        name = in.readString();
        logoUrl = in.readString();
        color = in.readString();
        actionCode = in.readByte() == 0x00 ? null : in.readInt();
        updatedAt = (java.util.Date) in.readValue(java.util.Date.class.getClassLoader());
        contactId = in.readByte() == 0x00 ? null : in.readLong();
        // The cached contact travels with the parcel, so Contact must be a value that
        // Parcel.writeValue can write.
        contact = (Contact) in.readValue(Contact.class.getClassLoader());
        contactKey = in.readByte() == 0x00 ? null : in.readLong();
        contactCount = in.readByte() == 0x00 ? null : in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors the Parcel constructor field by field; a new field must go at the same position
        // in both.
        if (rowId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(rowId);
        }
        dest.writeString(objectId);
        dest.writeString(name);
        dest.writeString(logoUrl);
        dest.writeString(color);
        if (actionCode == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(actionCode);
        }
        dest.writeValue(updatedAt);
        if (contactId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(contactId);
        }
        dest.writeValue(contact);
        if (contactKey == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(contactKey);
        }
        if (contactCount == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(contactCount);
        }
    }

    public static final Parcelable.Creator<UserCompany> CREATOR = new Parcelable.Creator<UserCompany>() {
        @Override
        public UserCompany createFromParcel(Parcel in) {
            return new UserCompany(in);
        }

        @Override
        public UserCompany[] newArray(int size) {
            return new UserCompany[size];
        }
    };

    /**
     * Builds an unsaved, detached entity: rowId and contactId stay null, and the sync state is
     * NONE, which means actionCode 0.
     */
    public static UserCompany fromPojo(UserCompanyPojo remoteCompany) {
        UserCompany result = new UserCompany();
        result.setName(remoteCompany.getName());
        result.setLogoUrl(remoteCompany.getLogoUrl());
        result.setColor(remoteCompany.getColor());
        result.setContactCount(remoteCompany.getContactCount());
        result.setObjectId(remoteCompany.getObjectId());
        result.setUpdatedAt(remoteCompany.getUpdatedAt());
        result.setSyncAction(UserCompany.SyncAction.NONE);
        return result;
    }

    public String getBackupUrl() {
        return null;
    }

    @Override
    public String getSubtitle() {
        if (logoUrl == null || logoUrl.isEmpty()) {
            return null;
        } else if (logoUrl.startsWith("content://") || logoUrl.startsWith("file:///")) {
            return logoUrl;
        } else {
            return "http://backend.example:8080/" + logoUrl;
        }
    }

    /**
     * When withContacts is true, getContact and the contact's getters are called directly, so the
     * entity needs a session and a linked contact.
     */
    public void deleteLocalFiles(Context context, boolean withContacts) {
        // Only locations containing this directory's path are scheduled for deletion, so remote
        // URLs and files elsewhere are left alone.
        File internalDir = context.getFilesDir();
        if (withContacts) {
            Contact contact = getContact();
            if (contact.getResolvedLogoUrl() != null && contact.getResolvedLogoUrl().contains(internalDir.getPath())) {
                AppUtils.scheduleFileDelete(context, Uri.parse(contact.getResolvedLogoUrl()));
            }
            if (contact.getResolvedCoverUrl() != null && contact.getResolvedCoverUrl().contains(internalDir.getPath())) {
                AppUtils.scheduleFileDelete(context, Uri.parse(contact.getResolvedCoverUrl()));
            }
            contact.clearAllRelations(true);
        }
        if (getSubtitle() != null && getSubtitle().contains(internalDir.getPath())) {
            AppUtils.scheduleFileDelete(context, Uri.parse(getSubtitle()));
        }
        if (getBackupUrl() != null && getBackupUrl().contains(internalDir.getPath())) {
            AppUtils.scheduleFileDelete(context, Uri.parse(getBackupUrl()));
        }
        // Deletes the entity at the end, which requires it to be attached to a DAO.
        delete();
    }

    public SyncAction getSyncAction() {
        // A null actionCode reads as 0, which is NONE; for example, 2 reads as PUT. A stored code
        // outside 0 to 3 makes the array lookup throw.
        int code = actionCode != null ? actionCode : 0;
        return SyncAction.values()[code];
    }

    public void setSyncAction(SyncAction syncAction) {
        if (syncAction != null) {
            // A null action is stored as NONE's code 0 instead of leaving actionCode null.
            this.actionCode = syncAction.ordinal();
        } else {
            this.actionCode = SyncAction.NONE.ordinal();
        }
    }

    /**
     * Stored codes are ordinals, so reordering or inserting constants changes how rows that are
     * already saved are read.
     */
    public enum SyncAction {
        NONE, POST, PUT, DELETE
    }

    /**
     * Returns 1 or 0 as an Integer. It calls getContact, so it may query the database and needs a
     * session when the cache does not match.
     */
    public Integer hasContact() {
        return (this.getContact() == null)? 0: 1;
    }

    public void setContactCount(Integer contactCount) {
        this.contactCount = contactCount;
    }

    @Override
    public boolean equals(Object other) {
        // Same rule as Service.equals: objectId decides when both are set, identity otherwise; a
        // non-HasObjectId argument is not equal.
        if (!(other instanceof HasObjectId)) return false;
        HasObjectId otherUserCompany = (HasObjectId) other;
        // Any HasObjectId counts, so objects of different classes with the same objectId compare
        // equal.
        return (this.objectId != null && otherUserCompany.getObjectId() != null) ?
                this.objectId.equals(otherUserCompany.getObjectId()):
                super.equals(other);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

}
