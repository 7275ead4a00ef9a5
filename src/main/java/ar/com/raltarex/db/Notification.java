/*
 * Holds one notification record that can be passed between Android components as a Parcelable. It
 * lazily loads its Service through the DaoSession that attach sets, and keeps the loaded service
 * together with the key it was loaded for. writeToParcel and the Parcel constructor must keep the
 * same field order. Nullable numbers use a presence byte, and isRead uses a three-state byte.
 * Equality follows objectId when both sides have one, and sorting puts later dates first.
 */
package ar.com.raltarex.db;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.net.pojo.NotificationPojo;

import java.util.Date;

/** 
 * Notification entity, persisted through NotificationDao.
 */
public class Notification implements  Parcelable, HasObjectId, Comparable  {
    
    /**
     * Android finds this Creator through CREATOR; the raw methods delegate to the typed helpers.
     */
    public static final Creator<Notification> CREATOR = new Creator() {
        public Notification fromParcel(Parcel source) {
            return new Notification(source);
        }

        public Notification[] newNotificationArray(int size) {
            return new Notification[size];
        }


		@Override
		public Object[] newArray(int size) {
			return this.newNotificationArray(size);
		}


		@Override
		public Object createFromParcel(Parcel source) {
			return this.fromParcel(source);
		}
    };

    private Long id;
    private String objectId;
    private String title;
    private String text;
    private String fileUrl;
    private String fileName;
    /**
     * sourceId is a nullable Long and is parceled behind a presence byte.
     */
    private Long sourceId;
    private Boolean isRead;
    private Date date;
    private Date updatedAt; 
    private long serviceId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient NotificationDao myDao;

    /**
     * serviceKey records the serviceId that service was loaded for, and getService reloads when
     * the two differ.
     */
    private Service service;
    private Long serviceKey;

    public Notification() {
    }

    public Notification(Long id, String objectId, String title, String text, String fileUrl, String fileName, Long sourceId, Boolean isRead, Date date, Date updatedAt, long serviceId) {
        this.id = id;
        this.objectId = objectId;
        this.title = title;
        this.text = text;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.sourceId = sourceId;
        this.isRead = isRead;
        this.date = date;
        this.updatedAt = updatedAt;
        this.serviceId = serviceId;
    }

    /** Attaches this entity to the given DAO session. */
    public void attach(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao.
        myDao = daoSession != null ? daoSession.getNotificationDao() : null;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    /** To-one relationship, resolved on first access. */
    public Service getService() {
        long __key = this.serviceId;
        // Loads when nothing is cached or when serviceId has changed. For example, with serviceKey
        // 4 and serviceId 4 the held service is returned without touching the session.
        if (serviceKey == null || !serviceKey.equals(__key)) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }            
            ServiceDao targetDao = daoSession.getServiceDao();
            Service serviceNew = targetDao.load(__key);
            // The load runs unlocked, and only the paired assignment is locked, so service and
            // serviceKey stay consistent.
            synchronized (this) {
                service = serviceNew;
            	serviceKey = __key;
            }
        }
        return service;
    }
    
    protected Notification(Parcel in) {
        // Reads fields in the exact order writeToParcel writes them, and any change to one side
        // must be mirrored on the other.
        this.id = in.readByte() == 0x00 ? null : in.readLong();
        this.objectId = in.readString();
        this.title = in.readString();
        this.text = in.readString();
        this.fileUrl = in.readString();
        this.fileName = in.readString();
        this.sourceId = in.readByte() == 0x00 ? null : in.readLong();
        byte isReadVal = in.readByte();
        // A byte of 2 means null, 0 means false, and any other value means true.
        this.isRead = isReadVal == 0x02 ? null : isReadVal != 0x00;
        this.date = (Date) in.readValue(Date.class.getClassLoader());
        this.updatedAt = (Date) in.readValue(Date.class.getClassLoader());
        this.serviceId = in.readLong();
        // The cached service travels inside the parcel, but daoSession and myDao are not written,
        // so a copy is detached until attach.
        this.service = (ar.com.raltarex.db.Service) in.readValue(ar.com.raltarex.db.Service.class.getClassLoader());
        this.serviceKey = in.readByte() == 0x00 ? null : in.readLong();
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
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(fileUrl);
        dest.writeString(fileName);
        if (sourceId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(sourceId);
        }
        // isRead uses three states: 0x02 for null, 0x01 for true and 0x00 for false.
        if (isRead == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (isRead ? 0x01 : 0x00));
        }
        dest.writeValue(date);
        dest.writeValue(updatedAt);
        dest.writeLong(serviceId);
        // writeValue writes the service object together with its type, and the constructor reads
        // it back with readValue.
        dest.writeValue(service);
        if (serviceKey == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(serviceKey);
        }
    }
    
    /**
     * Marks each notification built from a pojo as read. id, sourceId and serviceId stay unset,
     * and serviceId defaults to 0.
     */
    public static Notification fromPojo(NotificationPojo pojo) {
        Notification notification = new Notification();
        
        notification.setTitle(pojo.getTitle());
        notification.setText(pojo.getText());
        notification.setFileName(pojo.getFileName());
        notification.setFileUrl(pojo.getFileUrl());
        notification.setIsRead(true);
        notification.setDate(pojo.getDate());
        notification.setObjectId(pojo.getObjectId());
        notification.setUpdatedAt(pojo.getUpdatedAt());
        
        return notification ;
    }
    
    /**
     * Prefixes a fixed server base to the relative fileUrl. It returns an empty string when
     * fileUrl is null or empty, so callers can test for an empty string.
     */
    public String getFullFileUrl() {
        if (this.fileUrl != null && !this.fileUrl.isEmpty()) {
    		return "http://files.server.example:8080/" + this.fileUrl ;
    	} else {
    		return "" ;
    	}
    }
    
    @Override
    public boolean equals(Object o) {
        // Accepts any HasObjectId. When either side lacks an objectId, the result falls back to
        // identity.
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId otherNotification = (HasObjectId) o;
        
        if (this.objectId != null && otherNotification.getObjectId() != null) {
        	return this.objectId.equals(otherNotification.getObjectId());
        } else {
        	return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

    /**
     * Compares with the operands reversed, so later dates sort first. For example, if this.date is
     * 20 and the other's is 10, 10.compareTo(20) is negative and this one comes first.
     */
    @Override
    public int compareTo(Object arg0) {
        Notification otherNotification = (Notification) arg0;
        
        return otherNotification.date.compareTo(this.date);
    }

}
