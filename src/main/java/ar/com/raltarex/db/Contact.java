/*
 * Contact is the local database entity for one CONTACT row, and it can also be written to and read
 * from an Android Parcel. It keeps its scalar columns together with foreign-key ids for a company,
 * a user company and an extra. It loads those three objects, plus five to-many lists, lazily
 * through the DaoSession that ContactDao hands over via attachSession, so every lazy getter,
 * update, delete and clearAllRelations needs an attached session first. fromPojo builds an unsaved
 * contact from network data, and the two URL resolvers turn stored relative paths into absolute
 * URLs.
 */
package ar.com.raltarex.db;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ar.com.raltarex.net.pojo.ContactPojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Contact implements Parcelable, HasObjectId {
    /**
     * Foreign key of the Company row, read by getCompany. Being a primitive, it is 0 until set,
     * and it is always written to the NOT NULL COMPANY_ID column.
     */
    private long companyId;
    /**
     * Foreign key of the UserCompany row. hasUserCompany treats any value of 0 or below as having
     * no user company, so the company is used instead.
     */
    private long userCompanyId;
    private long extraId;

    /** Internal ID = SQL row id for "CONTACT" table. */
    private Long localId;
    /** ObjectID = backend object id. */
    private String objectId;
    private String name;

    private String logoUrl;
    private String coverUrl;

    /**
     * Holds an ApiAction ordinal, which is how it is stored in the PENDING_APIACTION column. Null
     * is read as NONE by getPendingAction.
     */
    private Integer pendingAPIAction;
    /**
     * Last update date of this object, as received from the backend */
    private Date updatedAt;

    /**
     * The ordinals of these constants are persisted, so reordering them would change the meaning
     * of rows already stored.
     */
    public enum ApiAction {NONE, POST, DELETE}


    /** Used to resolve relations */
    private transient DaoSession session;

    /** Used for active entity operations. */
    private transient ContactDao dao;

    /**
     * Cached related object. companyKey records which companyId it was loaded for; while the two
     * differ, getCompany reloads.
     */
    private Company company;
    private Long companyKey;
    private UserCompany userCompany;
    private Long userCompanyKey;
    private Extra extra;
    private Long extraKey;

    /**
     * Each to-many cache is null until its getter first queries it, and again after the matching
     * reset method runs.
     */
    private List<DescriptionItem> descriptionItems;
    private List<Service> services;
    private List<Phone> phones;
    private List<Area> areas;
    private List<Message> messages;


    public Contact() {

    }

    /**
     * Used by ContactDao.readEntity with columns in table order. Relation caches stay empty and no
     * session is attached here.
     */
    public Contact(Long localId, String objectId, String name, String logoUrl, String coverUrl, Integer pendingAPIAction, Date updatedAt, long companyId, long userCompanyId, long extraId) {
        this.localId = localId;
        this.objectId = objectId;
        this.name = name;
        this.logoUrl = logoUrl;
        this.coverUrl = coverUrl;
        this.pendingAPIAction = pendingAPIAction;
        this.updatedAt = updatedAt;
        this.companyId = companyId;
        this.userCompanyId = userCompanyId;
        this.extraId = extraId;
    }

   /** called by internal mechanisms, do not call yourself. */  public void attachSession(DaoSession daoSession) {
       this.session = daoSession;
       this.dao = session != null ? session.getContactDao() : null;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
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

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public Integer getPendingAPIAction() {
        return pendingAPIAction;
    }

    public void setPendingAPIAction(Integer pendingAPIAction) {
        this.pendingAPIAction = pendingAPIAction;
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

    public long getUserCompanyId() {
        return userCompanyId;
    }

    public void setUserCompanyId(long userCompanyId) {
        this.userCompanyId = userCompanyId;
    }

    public long getExtraId() {
        return extraId;
    }

    public void setExtraId(long extraId) {
        this.extraId = extraId;
    }

    /** To-one relationship, resolved on first access. */
    public Company getCompany() {
        // The cache is refreshed whenever the id no longer matches the id it was loaded for. For
        // example, after setCompanyId(7) while companyKey is 5, the next call loads row 7. The
        // load runs outside the lock and only the paired assignment is synchronized, so concurrent
        // callers may both load, but company and companyKey are always set together.
        long __key = this.companyId;
        if (companyKey == null || !companyKey.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            CompanyDao targetDao = session.getCompanyDao();
            Company companyNew = targetDao.load(__key);
            synchronized (this) {
                company = companyNew;
            	companyKey = __key;
            }
        }
        return company;
    }

    /**
     * Null is rejected because COMPANY_ID is NOT NULL. companyId is taken from the object's
     * getDbId and the key is marked current, so the next getCompany returns this object without a
     * reload.
     */
    public void setCompany(Company company) {
        if (company == null) {
            throw new de.greenrobot.dao.DaoException("To-one property 'companyId' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.company = company;
            companyId = company.getDbId();
            companyKey = companyId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public UserCompany getUserCompany() {
        // This works the same way as getCompany, keyed on userCompanyId.
        long __key = this.userCompanyId;
        if (userCompanyKey == null || !userCompanyKey.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            UserCompanyDao targetDao = session.getUserCompanyDao();
            UserCompany userCompanyNew = targetDao.load(__key);
            synchronized (this) {
                userCompany = userCompanyNew;
            	userCompanyKey = __key;
            }
        }
        return userCompany;
    }

    /**
     * userCompanyId comes from getRowId, and the key is set so the given object stays cached.
     */
    public void setUserCompany(UserCompany userCompany) {
        if (userCompany == null) {
            throw new de.greenrobot.dao.DaoException("To-one property 'userCompanyId' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.userCompany = userCompany;
            userCompanyId = userCompany.getRowId();
            userCompanyKey = userCompanyId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Extra getExtra() {
        // This works the same way as getCompany, keyed on extraId.
        long __key = this.extraId;
        if (extraKey == null || !extraKey.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            ExtraDao targetDao = session.getExtraDao();
            Extra extraNew = targetDao.load(__key);
            synchronized (this) {
                extra = extraNew;
            	extraKey = __key;
            }
        }
        return extra;
    }

    /**
     * extraId comes from the extra's getId, and extraKey is set to match so no reload happens.
     */
    public void setExtra(Extra extra) {
        if (extra == null) {
            throw new de.greenrobot.dao.DaoException("To-one property 'extraId' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.extra = extra;
            extraId = extra.getId();
            extraKey = extraId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DescriptionItem> getDescriptionItems() {
        // The query is keyed on localId, so an unsaved contact (null localId) gets no items of its
        // own. The second null check inside the lock keeps whichever list another thread stored
        // first and drops this thread's result. The cached list itself is returned, so callers who
        // edit it change the cache, not the database.
        if (descriptionItems == null) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            DescriptionItemDao targetDao = session.getDescriptionItemDao();
            List<DescriptionItem> descriptionItemsNew = targetDao.findByContactId(localId);
            synchronized (this) {
                if(descriptionItems == null) {
                    descriptionItems = descriptionItemsNew;
                }
            }
        }
        return descriptionItems;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDescriptionItems() {
        descriptionItems = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Service> getServices() {
        if (services == null) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            ServiceDao targetDao = session.getServiceDao();
            // Unlike the other lists, services are fetched with queryByContactId. The cache and
            // locking rules are the same as for description items.
            List<Service> servicesNew = targetDao.queryByContactId(localId);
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

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Phone> getPhones() {
        if (phones == null) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            PhoneDao targetDao = session.getPhoneDao();
            // Loaded and cached with the same double-checked pattern, keyed on localId.
            List<Phone> phonesNew = targetDao.findByContactId(localId);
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
    public List<Area> getAreas() {
        if (areas == null) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            AreaDao targetDao = session.getAreaDao();
            // Same lazy pattern; clearAllRelations iterates this list to cascade each area.
            List<Area> areasNew = targetDao.findByContactId(localId);
            synchronized (this) {
                if(areas == null) {
                    areas = areasNew;
                }
            }
        }
        return areas;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetAreas() {
        areas = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Message> getMessages() {
        if (messages == null) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = session.getMessageDao();
            // Same lazy pattern; the next access after resetMessages queries again.
            List<Message> messagesNew = targetDao.findByContactId(localId);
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

    /** Convenient call for updating this entity through its DAO. Entity must be attached to an entity context. */
    public void update() {
        // dao is set only by attachSession, so an entity created with new or read from a Parcel
        // must be attached first.
        if (dao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        dao.update(this);
    }

    /** Convenient call for deleting this entity through its DAO. Entity must be attached to an entity context. */
    public void delete() {
        if (dao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        dao.delete(this);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. A 0 byte before each
     * nullable Long, Integer or list marks null. session and dao are not parceled, so the result
     * is detached until it is attached again.
     */
    protected Contact(Parcel in) {
        localId = in.readByte() == 0x00 ? null : in.readLong();
        objectId = in.readString();
        name = in.readString();
        logoUrl = in.readString();
        coverUrl = in.readString();
        pendingAPIAction = in.readByte() == 0x00 ? null : in.readInt();
        updatedAt = (java.util.Date) in.readValue(java.util.Date.class.getClassLoader());
        companyId = in.readLong();
        userCompanyId = in.readLong();
        extraId = in.readLong();
        company = (Company) in.readValue(Company.class.getClassLoader());
        // Restoring the keys alongside the cached objects lets the lazy getters return the
        // parceled relations without querying, as long as the ids still match.
        companyKey = in.readByte() == 0x00 ? null : in.readLong();
        userCompany = (UserCompany) in.readValue(UserCompany.class.getClassLoader());
        userCompanyKey = in.readByte() == 0x00 ? null : in.readLong();
        extra = (Extra) in.readValue(Extra.class.getClassLoader());
        extraKey = in.readByte() == 0x00 ? null : in.readLong();
        // A flag of 1 means the list was loaded when written, even if it was empty, so an empty
        // loaded list stays loaded instead of being queried again.
        if (in.readByte() == 0x01) {
            descriptionItems = new ArrayList<DescriptionItem>();
            in.readList(descriptionItems, DescriptionItem.class.getClassLoader());
        } else {
            descriptionItems = null;
        }
        if (in.readByte() == 0x01) {
            services = new ArrayList<Service>();
            in.readList(services, Service.class.getClassLoader());
        } else {
            services = null;
        }
        if (in.readByte() == 0x01) {
            phones = new ArrayList<Phone>();
            in.readList(phones, Phone.class.getClassLoader());
        } else {
            phones = null;
        }
        if (in.readByte() == 0x01) {
            areas = new ArrayList<Area>();
            in.readList(areas, Area.class.getClassLoader());
        } else {
            areas = null;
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
        // A presence byte precedes every nullable Long or Integer, because writeLong and writeInt
        // cannot carry null. The constructor above checks the same byte.
        if (localId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(localId);
        }
        dest.writeString(objectId);
        dest.writeString(name);
        dest.writeString(logoUrl);
        dest.writeString(coverUrl);
        if (pendingAPIAction == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(pendingAPIAction);
        }
        dest.writeValue(updatedAt);
        dest.writeLong(companyId);
        dest.writeLong(userCompanyId);
        dest.writeLong(extraId);
        dest.writeValue(company);
        if (companyKey == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(companyKey);
        }
        dest.writeValue(userCompany);
        if (userCompanyKey == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(userCompanyKey);
        }
        dest.writeValue(extra);
        if (extraKey == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(extraKey);
        }
        // Lists that were never loaded are written as absent, so the unparceled copy queries them
        // lazily once it is attached.
        if (descriptionItems == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(descriptionItems);
        }
        if (services == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(services);
        }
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
    }

    /**
     * Android uses this to rebuild Contact objects and arrays from a Parcel via the protected
     * constructor.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Returns a local Contact DB entity built from the given pojo.
     */
    public static Contact fromPojo(ContactPojo pojo) {
        // localId stays null, so insertion assigns a row id. companyId, userCompanyId and extraId
        // stay 0 until the caller sets them. The pending action is stored as NONE, ordinal 0.
        Contact contact = new Contact();
        contact.setName(pojo.getName());
        contact.setLogoUrl(pojo.getLogoUrl());
        contact.setCoverUrl(pojo.getCoverUrl());
        contact.setObjectId(pojo.getObjectId());
        contact.setUpdatedAt(pojo.getUpdatedAt());
        contact.setPendingAction(ApiAction.NONE);
        return contact;
    }
    
    /**
     * Returns the full cover URL (exclusive resources in assets or
     * from the internet (http://, https://)
     */
    public String getResolvedCoverUrl() {
    	String ret = coverUrl;
    	
    	if(TextUtils.isEmpty(ret))
    		return null;
    	else if(ret.startsWith("content://") || coverUrl.startsWith("file:///"))
    		return ret;
    	else if(ret.startsWith("http"))
    		return ret;
    	else
    		return "http://admin.server.example:8080/" + ret;
    }
    
    /**
     * Returns the full logo ULR (exclusive resources in assets (file:/// or
     * from the internet (http://, https://)
     */
    public String getResolvedLogoUrl() {
    	String ret = logoUrl;
    	
    	// With no logo, the subtitle of the user company (when userCompanyId > 0) or of the
    	// company is used instead. Loading either one may need an attached session.
    	if(TextUtils.isEmpty(logoUrl)) {
    		String subtitle;
    		if(hasUserCompany())
    			subtitle = getUserCompany().getSubtitle();
    		else
    			subtitle = getCompany().getSubtitle();
	    	// The subtitle goes through the same prefix rules as a logo, except that only null,
	    	// not an empty string, gives null.
	    	if(subtitle == null)
	    		ret = null;
	    	else if(subtitle.startsWith("content://") || subtitle.startsWith("file:///"))
	    		ret = subtitle;
	    	else if(subtitle.startsWith("http"))
	    		ret = subtitle;
	    	else
	    		ret = "http://admin.server.example:8080/" + subtitle;
    	}    		
    	else {
    		// A non-empty logoUrl returns directly from here; the shared return below is reached
    		// only through the subtitle branch.
    		if(ret.startsWith("content://") || ret.startsWith("file:///"))
        		return ret;
        	else if(ret.startsWith("http"))
        		return ret;
        	else
        		return "http://admin.server.example:8080/" + ret;
    	}
    	
    	return ret;
    }

    /**
     * Deletes the related rows when deleteRelations is true. The contact row itself is always
     * deleted, so a session is required either way.
     */
    public void clearAllRelations(boolean deleteRelations) {
        if (session == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // Each list is deleted from the database and then cleared, so the cached list no longer
        // holds deleted rows. The getters load any list not yet cached, which requires the session
        // checked above.
        if (deleteRelations) {
            session.getPhoneDao().deleteInTx(getPhones()); // delete phones
            getPhones().clear();

            // Areas are removed one by one through their own cascade method instead of in a batch.
            for (Area area: getAreas()) {
                area.deleteCascade(true);
            }
            getAreas().clear();

            session.getMessageDao().deleteInTx(getMessages()); // delete messages
            getMessages().clear();

            // Each service is deleted together with its notifications.
            for (Service service : getServices()) {
                service.deleteWithNotifications(true);
            }
            getServices().clear();

            session.getDescriptionItemDao().deleteInTx(getDescriptionItems()); // delete description items
            getDescriptionItems().clear();

            // getExtra loads the row by extraId. Only a row that exists is cascaded.
            if (getExtra() != null) {
                getExtra().deleteWithRelated(true);
            }

            // Call logs are not a cached relation of this entity, so they are queried by localId
            // and removed in one transaction.
            List<CallLogEntry> callLogs = AppQueries.listCallLogsByContact(session, localId);
            session.getCallLogEntryDao().deleteInTx(callLogs); // delete callLogs
        }
        // The contact row is deleted whether or not relations were, and this needs the dao from
        // attachSession.
        this.delete();
    }

    /**
     * A stored null counts as 0, which is NONE; 1 gives POST and 2 gives DELETE. Any other stored
     * integer throws ArrayIndexOutOfBoundsException.
     */
    public ApiAction getPendingAction() {
        int posPendingAction = 0;
        if(pendingAPIAction != null)
            posPendingAction = pendingAPIAction;
        return ApiAction.values()[posPendingAction];
    }

    /**
     * Null becomes NONE, so this setter never leaves the field null.
     */
    public void setPendingAction(ApiAction pendingAction) {
        if(pendingAction!=null)
            this.pendingAPIAction = pendingAction.ordinal();
        else
            this.pendingAPIAction = ApiAction.NONE.ordinal();
    }

    public boolean hasUserCompany() {
        return getUserCompanyId() > 0;
    }

    /**
     * The color string comes from the user company when one is set, otherwise from the company.
     * Color.parseColor throws IllegalArgumentException if the string cannot be parsed.
     */
    public int getColor() {
        if(hasUserCompany()) {
            return Color.parseColor(getUserCompany().getColor());
        } else {
            return Color.parseColor(getCompany().getColor());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId i = (HasObjectId)o;
        if(this.objectId != null && i.getObjectId() != null) {
            return this.objectId.equals(i.getObjectId());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

}
