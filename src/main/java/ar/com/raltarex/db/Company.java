package ar.com.raltarex.db;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.net.pojo.CompanyPojo;

import java.util.List;

/**
 * A company of the shared catalog, with its contacts and services.
 */
public class Company implements Parcelable, TitledItem, HasObjectId {

    private Long dbId;
    // used on servers
    private String objectId;
    private String name;
    private String logoUrl;
    private String coverUrl;
    private String color;
    private Integer contactCount;
    private java.util.Date updatedAt;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient CompanyDao myDao;

    private List<Contact> contacts;
    private List<Service> services;

    public Company() {
    }

    public Company(Long dbId, String objectId, String name, String logoUrl, String coverUrl, String color, Integer contactCount, java.util.Date updatedAt) {
        this.dbId = dbId;
        this.objectId = objectId;
        this.name = name;
        this.logoUrl = logoUrl;
        this.coverUrl = coverUrl;
        this.color = color;
        this.contactCount = contactCount;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getCompanyDao() : null;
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

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Integer getContactCount() {
        return contactCount;
    }

    public void setContactCount(Integer contactCount) {
        this.contactCount = contactCount;
    }

    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Contact> getContacts() {
        if (contacts == null) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            List<Contact> contactsNew = daoSession.getContactDao().findByCompanyId(dbId.longValue());
            synchronized (this) {
                if(contacts == null) {
                    contacts = contactsNew;
                }
            }
        }
        return contacts;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetContacts() {
        contacts = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Service> getServices() {
        if (services == null) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            List<Service> servicesNew = daoSession.getServiceDao().queryByCompanyId(dbId.longValue());
            synchronized (this) {
                if(services == null) {
                    services = servicesNew;
                }
            }
        }
        return services;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetServices() {
        services = null;
    }

    /** Deletes this entity. Entity must be attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Updates this entity. Entity must be attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Reloads this entity. Entity must be attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel source) {
            return new Company(source);
        }
        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };

    protected Company(Parcel in) {
        this.dbId = in.readByte() == 0 ? null : in.readLong();
        this.objectId = in.readString();
        this.name = in.readString();
        this.logoUrl = in.readString();
        this.coverUrl = in.readString();
        this.color = in.readString();
        this.contactCount = in.readByte() == 0 ? null : in.readInt();
        this.updatedAt = (java.util.Date) in.readValue(java.util.Date.class.getClassLoader());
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
        dest.writeString(name);
        dest.writeString(logoUrl);
        dest.writeString(coverUrl);
        dest.writeString(color);
        if (contactCount == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(contactCount);
        }
        dest.writeValue(updatedAt);
    }

    /**
     * Builds an unsaved entity from server data; dbId stays null until it is inserted.
     */
    public static Company fromPojo(CompanyPojo pojo) {
        Company data = new Company();
        data.setObjectId(pojo.getObjectId());
        data.setName(pojo.getName());
        data.setLogoUrl(pojo.getLogoUrl());
        data.setCoverUrl(pojo.getCoverUrl());
        data.setColor(pojo.getColor());
        data.setContactCount(pojo.getContactCount());
        data.setUpdatedAt(pojo.getUpdatedAt());
        return data;
    }

    /** The full logo URL, resolved like CompanyPojo.getLogo. */
    @Override
    public String getSubtitle() {
        return (logoUrl == null || logoUrl.isEmpty()) ? null :
                (logoUrl.startsWith("content://") || logoUrl.startsWith("file:///")) ? logoUrl :
                "http://admin.example:8080/" + logoUrl;
    }

    /** The full cover URL, resolved like CompanyPojo.getCover. */
    public String getCoverFullUrl() {
        return (coverUrl == null || coverUrl.isEmpty()) ? null :
                (coverUrl.startsWith("content://") || coverUrl.startsWith("file:///")) ? coverUrl :
                "http://admin.example:8080/" + coverUrl;
    }

    /** Deletes this company; with deleteRelations, its contacts and its services are removed first. */
    public void deleteCascade(boolean deleteRelations) {
        if (daoSession == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        if (deleteRelations) {
            for (Contact contact : getContacts()) {
                contact.clearAllRelations(true);
            }
            getContacts().clear();
            for (Service service : getServices()) {
                service.deleteWithNotifications(true);
            }
            getServices().clear();
        }
        delete();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId another = (HasObjectId) o;
        if (objectId != null && another.getObjectId() != null) {
            return objectId.equals(another.getObjectId());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

    // KEEP METHODS END

}
