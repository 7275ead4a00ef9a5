/*
 * Holds one MESSAGE row, and lets that row be passed between Android components as a Parcelable
 * and shown as a ListItem. Its contact and area are loaded lazily through the DaoSession that
 * attach sets. Each is cached together with the key it was loaded for, and it is reloaded only
 * when contactId or areaId changes. delete, update and refresh go through the MessageDao that
 * attach also sets, and they throw when the entity is detached. Two instances are equal when both
 * have an objectId and the objectIds match; otherwise equality is by identity, and hashCode
 * follows the same split.
 */
package ar.com.raltarex.db;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.net.pojo.MessagePojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 
 * Entity mapped to table "MESSAGE".
 */
public class Message implements  Parcelable, ListItem, HasObjectId {

    /**
     * Android finds this Creator through the CREATOR field; the raw newArray and createFromParcel
     * methods delegate to the typed helpers.
     */
    public static final Creator<Message> CREATOR = new Creator() {
        public Message fromParcel(Parcel source) {
            return new Message(source);
        }

        public Message[] newMessageArray(int size) {
            return new Message[size];
        }


		@Override
		public Object[] newArray(int size) {
			return this.newMessageArray(size);
		}


		@Override
		public Object createFromParcel(Parcel source) {
			return this.fromParcel(source);
		}
    };

    private Long id;
    private String objectId;
    private String name;
    private String text;
    private Date updatedAt;
    /** Not-null value. */
    private long contactId;
    /** Not-null value. */
    private long areaId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MessageDao myDao;

    /**
     * contactIdCache records the contactId that contact was loaded for, and a mismatch makes
     * getContact reload it.
     */
    private Contact contact;
    private Long contactIdCache;

    private Area area;
    private Long areaIdCache;

    public Message() {
    }

    /**
     * Takes its arguments in the column order that MessageDao.readEntity reads.
     */
    public Message(Long id, String objectId, String name, String text, Date updatedAt, long contactId, long areaId) {
        this.id = id;
        this.objectId = objectId;
        this.name = name;
        this.text = text;
        this.updatedAt = updatedAt;
        this.contactId = contactId;
        this.areaId = areaId;
    }

    /** Attaches this entity to the given DAO session. */
    public void attach(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh then throw.
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public long getAreaId() {
        return areaId;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    /** To-one relationship, resolved on first access. */
    public Contact getContact() {
        long __key = this.contactId;
        // Reloads when nothing has been loaded yet or when contactId has changed. For example, a
        // cache of 3 with contactId set to 5 loads contact 5; a cache of 5 returns the held
        // contact without needing a session.
        if (contactIdCache == null || !contactIdCache.equals(__key)) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }            
            ContactDao targetDao = daoSession.getContactDao();
            Contact contactNew = targetDao.load(__key);
            // The load runs outside the lock, and only the pair assignment is locked, so contact
            // and contactIdCache always change together.
            synchronized (this) {
                contact = contactNew;
            	contactIdCache = __key;
            }
        }
        return contact;
    }

    public void setContact(Contact contact) {
        // A null contact is rejected because contactId is a primitive backing a NOT NULL column.
        if (contact == null) {
            throw new de.greenrobot.dao.DaoException("To-one property 'contactId' has not-null constraint; cannot set to-one to null");
        }
    
        synchronized (this) {
            this.contact = contact;
            // The key comes from contact.getLocalId(), and the cache is set to match, so the next
            // getContact returns this object without loading.
            contactId = contact.getLocalId();
            contactIdCache = contactId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Area getArea() {
        // Same lazy load as getContact, keyed on areaId and areaIdCache.
        long __key = this.areaId;
        if (areaIdCache == null || !areaIdCache.equals(__key)) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }            
            AreaDao targetDao = daoSession.getAreaDao();
            Area areaNew = targetDao.load(__key);
            synchronized (this) {
                area = areaNew;
            	areaIdCache = __key;
            }
        }
        return area;
    }

    /** Deletes this entity through its DAO. */
    public void delete() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }        
        myDao.delete(this);
    }

    /** Updates this entity through its DAO. */
    public void update() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Reloads this entity through its DAO. */
    public void refresh() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }        
        myDao.refresh(this);
    }

    protected Message(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. A marker byte of 0 means
        // null; any other value means a long follows.
        this.id = in.readByte() == 0x00 ? null : in.readLong();
        this.objectId = in.readString();
        this.name = in.readString();
        this.text = in.readString();
        this.updatedAt = (java.util.Date) in.readValue(java.util.Date.class.getClassLoader());
        this.contactId = in.readLong();
        this.areaId = in.readLong();
        // The cached contact and area travel inside the parcel. daoSession and myDao are not
        // written, so a copy can still return those cached objects but stays detached until attach
        // is called.
        this.contact = (ar.com.raltarex.db.Contact) in.readValue(ar.com.raltarex.db.Contact.class.getClassLoader());
        this.contactIdCache = in.readByte() == 0x00 ? null : in.readLong();
        this.area = (ar.com.raltarex.db.Area) in.readValue(ar.com.raltarex.db.Area.class.getClassLoader());
        this.areaIdCache = in.readByte() == 0x00 ? null : in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is a nullable Long, so a flag byte comes before it; the constructor above reads that
        // flag back.
        if (id == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(id);
        }
        dest.writeString(objectId);
        dest.writeString(name);
        dest.writeString(text);
        dest.writeValue(updatedAt);
        dest.writeLong(contactId);
        dest.writeLong(areaId);
        dest.writeValue(contact);
        if (contactIdCache == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(contactIdCache);
        }
        dest.writeValue(area);
        if (areaIdCache == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(areaIdCache);
        }
    }

    public static Message fromPojo(MessagePojo pojo) {
        // Copies only name, text, objectId and updatedAt. id stays null so an insert assigns one,
        // and contactId and areaId keep their default of 0 until they are set.
        Message newMessage = new Message();
        newMessage.setName(pojo.getName());
        newMessage.setText(pojo.getText());
        newMessage.setObjectId(pojo.getObjectId());
        newMessage.setUpdatedAt(pojo.getUpdatedAt());
        
        return newMessage;
    }
    
    @Override
    public Contact getActionContact() {
        // Uses the message's own contact when it loads one, and otherwise the area's action
        // contact. Each getter may go to the database and throws when detached with no matching
        // cache; the second getContact call is served from the cache.
        return this.getContact() != null ? this.getContact() : this.getArea().getActionContact() ;
    }
    
    @Override
    public int compareTo(ListItem another) {
        // Orders messages by action title, which is the name.
        return this.compareActionTitle(another);
    }

    @Override
    public String getActionTitle() {
        return this.name ;
    }

    @Override
    public String getActionDescription() {
        return "";
    }

    @Override
    public ListItem.ListItemType getType() {
        return ListItem.ListItemType.MESSAGE ;
    }
    
    @Override
    public int getHashedId() {
        // Combines the type's hash, the id and the name. For id 7 and name "A" this gives hash +
        // "-7+A", and an unsaved message gives "-null+A".
        String itemString = ListItem.ListItemType.MESSAGE.hashCode() + 
                "-" + this.getId() + "+" + this.getName() ;
        
        return itemString.hashCode() ;
    }
    
    @Override
    public List<ListItem> getChildren() {
        return new ArrayList<ListItem>();
    }

    @Override
    public boolean equals(Object o) {
        // Any HasObjectId can compare equal, not only a Message. When either side lacks an
        // objectId, the result falls back to identity.
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId otherItem = (HasObjectId) o;
        
        if (this.objectId != null && otherItem.getObjectId() != null) {
        	return this.objectId.equals(otherItem.getObjectId());
        } else {
        	return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }
    
    public int compareActionTitle(ListItem another) {
        return this.getActionTitle().compareTo(another.getActionTitle());
    }
}
