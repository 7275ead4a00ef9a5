package ar.com.raltarex.db;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.net.pojo.ExtraPojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds notes and a reference number, with related areas and phones.
 */
public class Extra implements Parcelable, HasObjectId {

    private Long id;
    
    @Override
    public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	// used on servers
    private String objectId;
    
    private java.util.Date updatedAt;

	// ordinal of PostMode
    private Integer pendingAPIAction;

    private String notes;

    private String refNumber;

    /** Used to resolve relations */
    private transient DaoSession daoSession;
    
    /** Used for active entity operations. */
    private transient ExtraDao myDao;   
    
    public enum PostMode { NONE, POST }

	private List<Area> areas;
	private List<Phone> phones;

    public Extra() {
    }

    public Extra(Long id, String objectId, java.util.Date updatedAt, Integer pendingAPIAction, String notes, String refNumber) {
        this.id = id;
        this.objectId = objectId;
        this.updatedAt = updatedAt;
        this.pendingAPIAction = pendingAPIAction;
        this.notes = notes;
        this.refNumber = refNumber;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getExtraDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Integer getPendingAPIAction() {
        return pendingAPIAction;
    }

    public void setPendingAPIAction(Integer pendingAPIAction) {
        this.pendingAPIAction = pendingAPIAction;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }
    
    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Area> getAreas() {
        if (areas == null) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            // id must be non-null here; an entity that was never inserted throws a
            // NullPointerException on unboxing.
            List<Area> areasNew = daoSession.getAreaDao().findByExtraId(id.longValue());
            // The query runs outside the lock; if another thread filled the list meanwhile, its
            // result is kept and this one dropped.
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
    public List<Phone> getPhones() {
        if (phones == null) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            List<Phone> phonesNew = daoSession.getPhoneDao().findByExtraId(id.longValue());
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

    /** Deletes this entity. Entity must be attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }    
        // Throws when the entity was not attached by the DAO, for example after fromPojo or after
        // unparcelling without a session.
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
	public static final Parcelable.Creator<Extra> CREATOR = new Parcelable.Creator<Extra>() {
        @Override
        public Extra createFromParcel(Parcel source){
            return new Extra(source);
        }
        @Override
        public Extra[] newArray(int size){
            return new Extra[size];
        }
    };
    
    protected Extra(Parcel in) {
        // Read order must match writeToParcel field by field; a flag byte of 0 marks a null id.
        this.id = in.readByte() == 0 ? null : in.readLong();
        this.objectId = in.readString();
        this.updatedAt = (java.util.Date) in.readValue(java.util.Date.class.getClassLoader());
        this.pendingAPIAction = (Integer) in.readValue(Integer.class.getClassLoader());
        this.notes = in.readString();
        this.refNumber = in.readString();
        // Flag byte 0x01 means a list follows; anything else leaves the relation unresolved so it
        // is queried again on access.
        if (in.readByte() == 0x01) {
	        areas = new ArrayList<Area>();
	        in.readList(areas, Area.class.getClassLoader());
        } else {
        	areas = null;	        	
        }
        if (in.readByte() == 0x01) {
	        phones = new ArrayList<Phone>();
	        in.readList(phones, Phone.class.getClassLoader());
        } else {
        	phones = null;   	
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
        dest.writeValue(updatedAt);
        dest.writeValue(pendingAPIAction);
        dest.writeString(notes);
        dest.writeString(refNumber);
        if (areas == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(areas);
        }
        if (phones == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(phones);
        }
	}
	
    /**
     * Builds an unsaved entity from server data; id stays null and the entity is not attached, so
     * relation getters throw until it is loaded through a session.
     */
    public static Extra fromPojo(ExtraPojo pojo) {
    	Extra data = new Extra();
    	data.setNotes(pojo.getNotes());
    	data.setRefNumber(pojo.getRefNumber());
    	data.setObjectId(pojo.getObjectId());
    	data.setUpdatedAt(pojo.getUpdatedAt());
    	// Data coming from the server starts with no pending upload.
    	data.setPostMode(PostMode.NONE);
    	return data;
    }	

	/**
	 * Null is stored as NONE, so pendingAPIAction is never null after this call.
	 */
	public void setPostMode(PostMode mode) {
		if (mode != null)
			pendingAPIAction = mode.ordinal();
		else
			pendingAPIAction = PostMode.NONE.ordinal();
	}	
	
	/** Deletes this entity; with removeAreas, its phones are removed and its areas flagged as user areas first. */
    public void deleteWithRelated(boolean removeAreas) {
        if (daoSession == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        if (removeAreas) {
        	// Phones are removed from the database before the cached list is cleared; areas are
        	// flagged and saved.
        	daoSession.getPhoneDao().deleteInTx(getPhones());
        	getPhones().clear();
	        for (Area area : getAreas()) {
	        	area.setIsUserArea(true);
	        	area.update();
	        }
	        getAreas().clear();			        	
        }
        // Runs for both values of removeAreas.
        delete();
    }

	@Override
	public boolean equals(Object o) {
		
		// Anything that is not a HasObjectId, null included, is not equal.
		if (!(o instanceof HasObjectId)) return false;
		HasObjectId another = (HasObjectId) o;
		
		// Two entities with the same objectId are equal even if their local ids differ; when
		// either side lacks one, identity is used.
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
