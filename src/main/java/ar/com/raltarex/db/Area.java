package ar.com.raltarex.db;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.net.pojo.AreaPojo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Entity mapped to table AREA.
 */
public class Area implements Parcelable, ListItem, HasObjectId {

    @Override
    public int compareTo(ListItem o) {
        return compareTitle(o);
    }

    private Long id;
    private String objectId;
    private Boolean isUserArea;
    /** Not-null value. */
    private String name;
    /** Not-null value. */
    private String number;
    private Date updatedAt;
    private long extraId;
    private long contactId;

    /** Used to resolve relations */
    private transient DaoSession session;

    /** Used for active entity operations. */
    private transient AreaDao dao;

    private Contact contact;
    private Long resolvedContactId;

    private List<Phone> phones;
    private List<Intern> interns;
    private List<Message> messages;

    public Area() {
    }

    public Area(Long id, String objectId, Boolean isUserArea, String name, String number, Date updatedAt, long extraId, long contactId) {
        this.id = id;
        this.objectId = objectId;
        this.isUserArea = isUserArea;
        this.name = name;
        this.number = number;
        this.updatedAt = updatedAt;
        this.extraId = extraId;
        this.contactId = contactId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void attach(DaoSession daoSession) {
        this.session = daoSession;
        dao = daoSession != null ? daoSession.getAreaDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    /** Not-null value. */
    public String getName() {
        return name;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setName(String name) {
        this.name = name;
    }

    /** Not-null value. */
    public String getNumber() {
        return number;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setNumber(String number) {
        this.number = number;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getExtraId() {
        return extraId;
    }

    public void setExtraId(long extraId) {
        this.extraId = extraId;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    /** To-one relationship, resolved on first access. */
    public Contact getContact() {
        long __key = this.contactId;
        // Re-resolves whenever contactId has changed since the last lookup, not just on first
        // access; contactId is a primitive, so a key is always present.
        if (resolvedContactId == null || !resolvedContactId.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            ContactDao targetDao = session.getContactDao();
            Contact contactNew = targetDao.load(__key);
            // Contact and its resolved key are set together under the lock so another thread never
            // sees one without the other.
            synchronized (this) {
                contact = contactNew;
            	resolvedContactId = __key;
            }
        }
        return contact;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Phone> getPhones() {
        if (phones == null) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            PhoneDao targetDao = session.getPhoneDao();
            // The query runs outside the lock; two threads may both query, but only the first
            // result is kept by the re-check below.
            List<Phone> phonesNew = targetDao.findByAreaId(id);
            synchronized (this) {
                if(phones == null) {
                    phones = phonesNew;
                }
            }
        }
        return phones;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPhones() {
        phones = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Intern> getInterns() {
        if (interns == null) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            InternDao targetDao = session.getInternDao();
            List<Intern> internsNew = targetDao.findByAreaId(id);
            synchronized (this) {
                if(interns == null) {
                    interns = internsNew;
                }
            }
        }
        return interns;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetInterns() {
        interns = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Message> getMessages() {
        if (messages == null) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = session.getMessageDao();
            List<Message> messagesNew = targetDao.findByAreaId(id);
            synchronized (this) {
                if(messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMessages() {
        messages = null;
    }

    /** Deletes this entity through its DAO. Entity must be attached to a DAO context. */
    public void delete() {
        if (dao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        dao.delete(this);
    }

    /** Updates this entity through its DAO. Entity must be attached to a DAO context. */
    public void update() {
        if (dao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        dao.update(this);
    }

    /** Reloads this entity through its DAO. Entity must be attached to a DAO context. */
    public void refresh() {
        if (dao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        dao.refresh(this);
    }

    protected Area(Parcel in) {
        // The read order here must match writeToParcel field for field; a leading 0x00 byte marks
        // a null id, otherwise a long follows.
        this.id = in.readByte() == 0x00 ? null : in.readLong();
        this.objectId = in.readString();
        byte isUserAreaVal = in.readByte();
        // Tri-state flag: 0x02 restores null, 0x00 false, any other byte true, so a null
        // isUserArea survives the round trip.
        isUserArea = isUserAreaVal == 0x02 ? null : isUserAreaVal != 0x00;
        this.name = in.readString();
        this.number = in.readString();
        this.updatedAt = (Date) in.readValue(Date.class.getClassLoader());
        this.extraId = in.readLong();
        this.contactId = in.readLong();
        // Session and DAO are not in the parcel: they cannot be marshalled, so the copy comes back
        // detached.
        this.contact = (Contact) in.readValue(Contact.class.getClassLoader());
        // The resolved key is restored together with contact so getContact does not query again
        // when contactId is unchanged.
        this.resolvedContactId = in.readByte() == 0x00 ? null : in.readLong();
        // A 0x01 flag means the list was loaded before writing; 0x00 keeps it null so the next
        // getter queries the DAO.
        if (in.readByte() == 0x01) {
            phones = new ArrayList<Phone>();
            in.readList(phones, Phone.class.getClassLoader());
        } else {
            phones = null;
        }
        if (in.readByte() == 0x01) {
            interns = new ArrayList<Intern>();
            in.readList(interns, Intern.class.getClassLoader());
        } else {
            interns = null;
        }
        if (in.readByte() == 0x01) {
            messages = new ArrayList<Message>();
            in.readList(messages, Message.class.getClassLoader());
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
        if (id == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(id);
        }
        dest.writeString(objectId);
        if (isUserArea == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (isUserArea ? 0x01 : 0x00));
        }
        dest.writeString(name);
        dest.writeString(number);
        dest.writeValue(updatedAt);
        dest.writeLong(extraId);
        dest.writeLong(contactId);
        dest.writeValue(contact);
        if (resolvedContactId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(resolvedContactId);
        }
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

    public static final Parcelable.Creator<Area> CREATOR = new Parcelable.Creator<Area>() {
        @Override
        public Area createFromParcel(Parcel source) {
            return new Area(source);
        }

        @Override
        public Area[] newArray(int size) {
            return new Area[size];
        }
    };

    /**
     * Only isUserArea, name, number, objectId and updatedAt are copied; id, extraId and contactId
     * stay 0 or null. A null isUserArea becomes false, never null.
     */
    public static Area fromPojo(AreaPojo areaPojo) {
        Area area = new Area();
        if (areaPojo.getIsUserArea() == null) {
            area.setIsUserArea(false);
        } else {
            area.setIsUserArea(areaPojo.getIsUserArea());
        }
        area.setName(areaPojo.getName());
        area.setNumber(areaPojo.getNumber());
        area.setObjectId(areaPojo.getObjectId());
        area.setUpdatedAt(areaPojo.getUpdatedAt());
        return area;
    }

    /**
     * When the flag is set, child rows are deleted through their DAOs before this area, and the
     * cached lists are cleared so they no longer hold deleted rows. Otherwise only the area row is
     * removed. Requires an attached session.
     */
    public void deleteCascade(boolean deleteRelations) {
        if (deleteRelations) {
            session.getPhoneDao().deleteInTx(getPhones());
            session.getInternDao().deleteInTx(getInterns());
            session.getMessageDao().deleteInTx(getMessages());
            getPhones().clear();
            getInterns().clear();
            getMessages().clear();
        }
        delete();
    }

    @Override
    public Contact getActionContact() {
        // A positive extraId takes precedence over the to-one contact; zero or a negative value
        // falls back to getContact.
        return extraId > 0 ? AppQueries.findContactByExtraId(session, extraId) : getContact();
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
    public int getHashedId() {
        // The key mixes type, id and name, e.g. "<hash>-5+Sales", so a rename or a newly assigned
        // id changes it.
        return (String.valueOf(ListItemType.AREA.hashCode()) + "-" + getId() + "+" + getName()).hashCode();
    }

    /**
     * Built once and cached; resetting phones, interns or messages afterwards does not rebuild
     * this list.
     */
    @Override
    public List<ListItem> getChildren() {
        if (children != null) return children;
        children = new ArrayList<>();
        children.addAll(getPhones());
        children.addAll(getInterns());
        children.addAll(getMessages());
        Collections.sort(children);
        return children;
    }

    private List<ListItem> children;

    @Override
    public ListItemType getType() {
        return ListItemType.AREA;
    }

    @Override
    public boolean equals(Object o) {
        // A non-HasObjectId, or null, is not equal. Matching uses objectId only when both sides
        // have one, otherwise identity.
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId ho = (HasObjectId)o;
        return (objectId != null && ho.getObjectId() != null) ? objectId.equals(ho.getObjectId()) : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

    public int compareTitle(ListItem o) {
        // Orders by name; a null name on either side throws.
        return getActionTitle().compareTo(o.getActionTitle());
    }
}
