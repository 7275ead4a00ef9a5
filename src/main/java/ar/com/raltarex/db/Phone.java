/*
 * Holds one phone row, with link ids to an extra record, a contact and an area, and presents it to
 * list code through ListItem, HasObjectId and Selectable. PhoneDao fills it through the long
 * constructor or the setters and then calls attachDaoSession. getContact, getArea, update and
 * delete need that session or DAO and throw DaoException without it. getActionContact picks which
 * link id decides the contact, and getDescription builds on it. writeToParcel and the Parcel
 * constructor copy the fields, the cached relations and their resolved keys in one fixed order,
 * leaving out the session.
 */
package ar.com.raltarex.db;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.net.pojo.PhonePojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Phone implements Parcelable, ListItem, HasObjectId, Selectable {
    /**
     * Null until the row is inserted; PhoneDao.updateKeyAfterInsert then sets it.
     */
    private Long id;

    /**
     * When this and the other object's id are both non-null, equals and hashCode go by this value
     * alone.
     */
    private String objectId;

    private Boolean isUserPhone;

    private String number;

    private String name;

    /**
     * Also the Selectable state: setSelected writes here, and PhoneDao maps the IS_FAVORITE column
     * through getIsFavorite and setSelected.
     */
    private Boolean isFavorite;

    private Boolean hasWhatsapp;

    private Date updatedAt;

    /**
     * extraId, contactId and areaId are primitives to match NOT NULL columns. getActionContact
     * treats a value above 0 as set, so 0 means no link.
     */
    private long extraId;

    private long contactId;

    private long areaId;

    /**
     * Cached relation targets, valid only while the matching __resolvedKey equals the current id
     * field.
     */
    private Contact contact;

    private Area area;

    @Override
    public void setSelected(Boolean select) {
        // Selection and favourite are one flag. A null argument stores null, which
        // PhoneDao.bindValues leaves as SQL NULL.
        this.isFavorite = select;
    }

    @Override
    public String getDescription() {
        // If getArea returns an area, the text is the logo URL of that area's action contact;
        // otherwise it is the logo URL of getActionContact. getArea throws DaoException on a
        // detached phone.
        return getArea() != null ? getArea().getActionContact().getResolvedLogoUrl() : getActionContact().getResolvedLogoUrl();
    }

    @Override
    public Contact getActionContact() {
        // The area takes precedence over the extra record, and the extra record over the contact.
        // For example, with areaId 0 and extraId 5 the contact comes from
        // AppQueries.findContactByExtraId for 5; with both at 0 it is the lazily loaded
        // getContact().
        return areaId > 0 ? getArea().getActionContact() : extraId > 0 ? AppQueries.findContactByExtraId(daoSession, extraId) : getContact();
    }

    @Override
    public String getActionTitle() {
        return getLabel();
    }

    @Override
    public String getActionDescription() {
        return getNumber();
    }

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PhoneDao myDao;


    /**
     * Id that the cached contact was loaded for; null means it was never loaded, so the first
     * getContact call queries the database.
     */
    private transient Long contact__resolvedKey;


    /**
     * Same role as contact__resolvedKey, for the cached area.
     */
    private transient Long area__resolvedKey;


    @Override
    public ListItemType getType() {
        return ListItemType.PHONE;
    }

    @Override
    public List<ListItem> getChildren() {
        // Returns a fresh empty list on each call, since a phone has no child items.
        return new ArrayList<>();
    }

    @Override
    public int getHashedId() {
        // Joins the type hash, id and label into one string and hashes it; for example, id 7 and
        // label Home hash the type hash followed by "-7+Home". Unlike hashCode, the result changes
        // when the id or name changes, and a null id appears as the text null.
        return (ListItemType.PHONE.hashCode() + "-" + getId() + "+" + getLabel()).hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Anything that is not a HasObjectId, null included, is not equal.
        if (!(other instanceof HasObjectId)) return false;
        HasObjectId otherItem = (HasObjectId) other;
        return objectId != null && otherItem.getObjectId() != null ? objectId.equals(otherItem.getObjectId()) : super.equals(other);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

    @Override
    public int compareTo(ListItem other) {
        // Orders by action title, which is the name, using case-sensitive String.compareTo.
        return getActionTitle().compareTo(other.getActionTitle());
    }

    /**
     * Null favourite and WhatsApp flags from the pojo become false, and isUserPhone is always
     * false. The result is detached, has no id and leaves extraId, contactId and areaId at 0, so
     * its relation getters throw until it is attached.
     */
    public static Phone fromPojo(PhonePojo pojo) {
        Phone phone = new Phone();

        phone.setName(pojo.getName());
        phone.setNumber(pojo.getNumber());
        phone.setSelected(pojo.getIsFavorite() == null ? false : pojo.getIsFavorite());
        phone.setHasWhatsapp(pojo.getHasWhatsapp() == null ? false : pojo.getHasWhatsapp());
        phone.setIsUserPhone(false);
        phone.setObjectId(pojo.getObjectId());
        phone.setUpdatedAt(pojo.getUpdatedAt());

        return phone;
    }

    /**
     * Argument order matches the PHONE column order; PhoneDao.readEntity builds phones from a
     * cursor with it.
     */
    public Phone(Long id, String objectId, Boolean isUserPhone,
            String number, String name, Boolean isFavorite,
            Boolean hasWhatsapp, Date updatedAt, long extraId, long contactId,
            long areaId) {
        this.id = id;
        this.objectId = objectId;
        this.isUserPhone = isUserPhone;
        this.number = number;
        this.name = name;
        this.isFavorite = isFavorite;
        this.hasWhatsapp = hasWhatsapp;
        this.updatedAt = updatedAt;
        this.extraId = extraId;
        this.contactId = contactId;
        this.areaId = areaId;
    }

    /**
     * No-argument form used by fromPojo and by callers that fill the fields through setters.
     */
    public Phone() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Boolean getIsUserPhone() {
        return this.isUserPhone;
    }

    public void setIsUserPhone(Boolean isUserPhone) {
        this.isUserPhone = isUserPhone;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getLabel() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsFavorite() {
        return this.isFavorite;
    }


    public Boolean getHasWhatsapp() {
        return this.hasWhatsapp;
    }

    public void setHasWhatsapp(Boolean hasWhatsapp) {
        this.hasWhatsapp = hasWhatsapp;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getExtraId() {
        return this.extraId;
    }

    public void setExtraId(long extraId) {
        this.extraId = extraId;
    }

    public long getContactId() {
        return this.contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public long getAreaId() {
        return this.areaId;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    /** To-one relationship, resolved on first access. */
    public Contact getContact() {
        // Reloads by the current contactId whenever it differs from the cached key. For example,
        // after setContactId changes 3 to 4, the next call loads contact 4; otherwise the cache is
        // returned without a query.
        long __key = this.contactId;
        if (contact__resolvedKey == null || !contact__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            // A detached phone, such as one from fromPojo or from a parcel, cannot load relations.
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            ContactDao targetDao = daoSession.getContactDao();
            Contact contactNew = targetDao.load(__key);
            // The load runs outside the lock. Only the paired assignment is locked, so the cached
            // object and its key change together.
            synchronized (this) {
                contact = contactNew;
            	contact__resolvedKey = __key;
            }
        }
        return contact;
    }

    /** To-one relationship, resolved on first access. */
    public Area getArea() {
        // Same caching as getContact, keyed on areaId.
        long __key = this.areaId;
        if (area__resolvedKey == null || !area__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            AreaDao targetDao = daoSession.getAreaDao();
            Area areaNew = targetDao.load(__key);
            synchronized (this) {
                area = areaNew;
            	area__resolvedKey = __key;
            }
        }
        return area;
    }

    public void setArea(Area area) {
        // areaId is a primitive backed by a NOT NULL column, so a null area has no value to store.
        if (area == null) {
            throw new de.greenrobot.dao.DaoException(
                    "To-one property 'areaId' has not-null constraint; cannot set to-one to null");
        }
        // Setting the object, its id and the resolved key together makes the next getArea return
        // this object without a database load.
        synchronized (this) {
            this.area = area;
            areaId = area.getId();
            area__resolvedKey = areaId;
        }
    }

    /** called by internal mechanisms, do not call yourself. */
    public void attachDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the phone; afterwards update, delete and relation loading throw.
        myDao = daoSession != null ? daoSession.getPhoneDao() : null;
    }

    /** Updates this entity through its DAO; the entity must be attached. */
    public void update() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Deletes this entity through its DAO; the entity must be attached. */
    public void delete() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Must read in exactly writeToParcel's order and byte codes. id has a presence byte (0x00
     * absent, 0x01 present), and each Boolean byte is 0x02 for null, 0x01 for true and 0x00 for
     * false.
     */
    protected Phone(Parcel in) {
        id = in.readByte() == 0x00 ? null : in.readLong();
        objectId = in.readString();
        byte isUserPhoneVal = in.readByte();
        isUserPhone = isUserPhoneVal == 0x02 ? null : isUserPhoneVal != 0x00;
        number = in.readString();
        name = in.readString();
        byte isFavoriteVal = in.readByte();
        isFavorite = isFavoriteVal == 0x02 ? null : isFavoriteVal != 0x00;
        byte hasWhatsappVal = in.readByte();
        hasWhatsapp = hasWhatsappVal == 0x02 ? null : hasWhatsappVal != 0x00;
        updatedAt = (java.util.Date) in.readValue(Date.class.getClassLoader());
        extraId = in.readLong();
        contactId = in.readLong();
        areaId = in.readLong();
        // The session and the DAO are not in the parcel, so the copy comes back detached.
        contact = (Contact) in.readValue(Contact.class.getClassLoader());
        // Marker 0x00 means the key was null, so the contact reloads on first access once the
        // phone is attached.
        if (in.readByte() == 0x00) {
            contact__resolvedKey = null;
        } else {
            contact__resolvedKey = in.readLong();
        }
        area = (Area) in.readValue(Area.class.getClassLoader());
        if (in.readByte() == 0x00) {
            area__resolvedKey = null;
        } else {
            area__resolvedKey = in.readLong();
        }
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id goes out with a presence byte, so a null id survives the round trip instead of
        // becoming 0.
        if (id == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(id);
        }
        dest.writeString(objectId);
        // Three-state byte for a nullable Boolean; the Parcel constructor decodes 0x02 as null.
        if (isUserPhone == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (isUserPhone ? 0x01 : 0x00));
        }
        dest.writeString(number);
        dest.writeString(name);
        if (isFavorite == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (isFavorite ? 0x01 : 0x00));
        }
        if (hasWhatsapp == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (hasWhatsapp ? 0x01 : 0x00));
        }
        // writeValue tags the value with its type, so a null date is written and read back as
        // null.
        dest.writeValue(updatedAt);
        dest.writeLong(extraId);
        dest.writeLong(contactId);
        // The link ids are written as plain longs in the order extra, contact, area, which the
        // Parcel constructor reads back in the same order.
        dest.writeLong(areaId);
        // The cached relations are written through writeValue, which accepts only values the Parcel
        // can serialize; the session and the DAO cannot be, and are left out.
        dest.writeValue(contact);
        if (contact__resolvedKey == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(contact__resolvedKey);
        }
        dest.writeValue(area);
        if (area__resolvedKey == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(area__resolvedKey);
        }
    }

    /**
     * Android looks up this public static field by name to rebuild Phone objects from a parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Phone> CREATOR = new Parcelable.Creator<Phone>() {
        @Override
        public Phone createFromParcel(Parcel in) {
            return new Phone(in);
        }

        @Override
        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };
}
