/*
 * Intern is a persisted entity for a named extension that belongs to one Area, and it also serves
 * as a list row with a selectable favorite flag. Its area is a lazy to-one relation: getArea loads
 * the Area for areaId through the session's AreaDao and caches it until areaId changes. The action
 * contact and the description both go through getArea, so those calls need an attached session.
 * fromPojo builds an unsaved instance from server data, and the Parcel constructor and
 * writeToParcel must keep the same field order. Equality and hashing follow objectId whenever it
 * is present.
 */
package ar.com.raltarex.db;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.net.pojo.InternPojo;

import java.util.ArrayList;
import java.util.List;

public class Intern implements Parcelable, ListItem, HasObjectId, Selectable {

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
    
    private String extension;

    private String name;

    private Boolean isFavorite;
    
    private java.util.Date updatedAt;

    /**
     * Foreign key to Area. It is primitive, so it can never be null, and setArea rejects a null
     * area.
     */
    private long areaId;
    
    /** Used for active entity operations. */
    private transient InternDao myDao;

    private Area area;
    /**
     * The areaId that area was loaded for; null means nothing has been resolved yet.
     */
    private Long resolvedAreaId;
    
    public Intern() {
    }

    public Intern(Long id, String objectId, String extension, String name, Boolean isFavorite, java.util.Date updatedAt, long areaId) {
        this.id = id;
        this.objectId = objectId;
        this.extension = extension;
        this.name = name;
        this.isFavorite = isFavorite;
        this.updatedAt = updatedAt;
        this.areaId = areaId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
    
    @Override
    public String getLabel() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsFavorite() {
        return isFavorite;
    }

    @Override
    public void setSelected(Boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getAreaId() {
        return areaId;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    /** To-one relationship, resolved on first access. */
    public Area getArea() {
        long __key = this.areaId;
        // Loads again whenever areaId changed since the last resolve; for example, setAreaId(7)
        // after area 3 was cached makes 7 differ from resolvedAreaId 3.
        if (resolvedAreaId == null || !resolvedAreaId.equals(__key)) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock; only the two-field update below is synchronized, so
            // area and resolvedAreaId change together.
            Area areaNew = daoSession.getAreaDao().load(Long.valueOf(__key));
            synchronized (this) {
                area = areaNew;
                resolvedAreaId = __key;
            }
        }
        return area;
    }

    public void setArea(Area area) {
        if (area == null) {
            throw new de.greenrobot.dao.DaoException("To-one property 'areaId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.area = area;
            // Marks the given area as resolved for its id, so the next getArea returns it without
            // a query.
            areaId = area.getId();
            resolvedAreaId = areaId;
        }
    }    
    
    private transient DaoSession daoSession;
    
    /** called by internal mechanisms, do not call yourself. */
    public void setSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears the DAO, after which delete and update throw.
        myDao = daoSession != null ? daoSession.getInternDao() : null;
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

    // KEEP METHODS - put your custom methods here
	public static final Parcelable.Creator<Intern> CREATOR = new Parcelable.Creator<Intern>() {
        @Override
        public Intern createFromParcel(Parcel source){
            return new Intern(source);
        }
        @Override
        public Intern[] newArray(int size){
            return new Intern[size];
        }
    };
    
    protected Intern(Parcel in) {
        // Reads must follow writeToParcel's order exactly: flag byte and id, three strings,
        // favorite byte, date, areaId, area, then flag byte and resolved id.
        this.id = in.readByte() == 0x00 ? null : in.readLong();
        this.objectId = in.readString();
        this.extension = in.readString();
        this.name = in.readString();
        byte isFavoriteVal = in.readByte();
        // Favorite byte: 0x02 means null, 0x00 means false, and any other value means true.
        this.isFavorite = isFavoriteVal == 0x02 ? null : isFavoriteVal != 0x00;
        this.updatedAt = (java.util.Date) in.readValue(java.util.Date.class.getClassLoader());
        this.areaId = in.readLong();
        this.area = (Area) in.readValue(Area.class.getClassLoader());
        this.resolvedAreaId = in.readByte() == 0x00 ? null : in.readLong();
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
        dest.writeString(extension);
        dest.writeString(name);
        if (isFavorite == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (isFavorite ? 0x01 : 0x00));
        }
        dest.writeValue(updatedAt);
        dest.writeLong(areaId);
        // The cached Area goes into the parcel too, so while areaId is unchanged the copy's
        // getArea returns it without needing a session.
        dest.writeValue(area);
        if (resolvedAreaId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(resolvedAreaId);
        }
	}

	@Override
	public int compareTo(ListItem another) {
		return compareByName(another);
	}
	
	public static Intern fromPojo(InternPojo pojo) {
    	Intern entity = new Intern();
    	entity.setName(pojo.getName());
    	entity.setExtension(pojo.getNumber());
    	// A missing favorite flag from the server becomes false; areaId keeps its default of 0
    	// until it is set.
    	if (pojo.getIsFavorite() == null)
    		entity.setSelected(false);
    	else
    		entity.setSelected(pojo.getIsFavorite());
    	entity.setObjectId(pojo.getObjectId());
    	entity.setUpdatedAt(pojo.getUpdatedAt());
    	return entity;
    }		
	
	@Override
	public String getDescription() {
		// Needs the area and its action contact, and throws DaoException if the area has to be
		// loaded while the entity is detached.
		return getArea().getActionContact().getResolvedLogoUrl();
	}

	public int compareByName(ListItem lhs) {
		// Orders by action title, which for an Intern is its name, using case-sensitive
		// String.compareTo.
		return getActionTitle().compareTo(lhs.getActionTitle());
	}
	
	public String getFormattedExtension() {
		
		String sExtension = extension;
		
		if (sExtension == null) {
			sExtension = ""; 
		} else {
			// Longer runs are replaced first, so each run of up to nine commas becomes a single
			// dash; for example ",,,12,,5" gives "-12-5", and the loop below strips it to "12-5".
			sExtension = sExtension.replaceAll(",,,,,,,,,", "-");
			sExtension = sExtension.replace(",,,,,,,,", "-");
			sExtension = sExtension.replace(",,,,,,,", "-");
			sExtension = sExtension.replace(",,,,,,", "-");
			sExtension = sExtension.replace(",,,,,", "-");
			sExtension = sExtension.replace(",,,,", "-");
			sExtension = sExtension.replace(",,,", "-");
			sExtension = sExtension.replace(",,", "-");
			sExtension = sExtension.replace(",", "-");
			while (sExtension.startsWith("-")) {
				sExtension = sExtension.substring(1);
			}
		}
		
		return  sExtension;
	}	
	
	@Override
	public Contact getActionContact() {
		return getArea().getActionContact();
	}

	@Override
	public String getActionTitle() {
		return getLabel();
	}
	
	@Override
	public String getActionDescription() {
		return "Ext. " + getFormattedExtension();
	}

	@Override
	public ListItem.ListItemType getType() {
		return ListItemType.INTERN;
	}

	@Override
	public int getHashedId() {
		// Hashes a string such as "<type hash>-5+Ann", so the value changes if the id or name
		// changes; a null id appears as "null".
		return (String.valueOf(ListItemType.INTERN.hashCode()) 
				+ "-" 
				+ getId()
				+ "+"
				+ getLabel())
				.hashCode();
	}

	@Override
	public List<ListItem> getChildren() {
		// An intern has no child rows, and each call returns a fresh empty list.
		return new ArrayList<ListItem>();
	}
	
	@Override
	public boolean equals(Object o) {
		
		// Anything that is not a HasObjectId, null included, is not equal.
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
