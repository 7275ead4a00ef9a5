/*
 * Carries a notification's ids, title, text, attached file name and link, a download id and two
 * dates. from fills these from the Notification entity, and the object is passed through Parcels.
 * serviceObjectId keeps only the owning service's id, not the service itself. writeToParcel and
 * the Parcel constructor share one fixed field order. Equality and hashing follow objectId, with
 * identity as the fallback.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.db.HasObjectId;
import ar.com.raltarex.db.Notification;

import java.util.Date;

public class NotificationPojo implements Parcelable, HasObjectId {
    public static final Creator<NotificationPojo> CREATOR = new Creator<NotificationPojo>() {
        @Override
        public NotificationPojo createFromParcel(Parcel in) {
            return new NotificationPojo(in);
        }

        @Override
        public NotificationPojo[] newArray(int size) {
            return new NotificationPojo[size];
        }
    };
    private String objectId;
    private String serviceObjectId;

    private String title;
    private String text;
    private String fileUrl;
    private String fileName;
    /**
     * Nullable. The Parcel format marks whether it is present with a byte before the value.
     */
    private Long downloadId;

    private Date date;
    private Date updatedAt;

    public NotificationPojo() {
    }

    public static NotificationPojo from(Notification notification) {
        NotificationPojo notificationPojo = new NotificationPojo();
        // Reads through getService(), so the entity needs a service attached, or this call fails
        // before the remaining fields are copied.
        notificationPojo.setServiceObjectId(notification.getService().getObjectId());
        notificationPojo.setUpdatedAt(notification.getUpdatedAt());
        notificationPojo.setObjectId(notification.getObjectId());
        notificationPojo.setDate(notification.getDate());
        notificationPojo.setText(notification.getText());
        notificationPojo.setTitle(notification.getTitle());
        notificationPojo.setFileUrl(notification.getFileUrl());
        notificationPojo.setFileName(notification.getFileName());
        // The entity's source id is stored as downloadId.
        notificationPojo.setDownloadId(notification.getSourceId());
        return notificationPojo;
    }

    @Override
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

    public Long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public String getServiceObjectId() {
        return serviceObjectId;
    }

    public void setServiceObjectId(String serviceObjectId) {
        this.serviceObjectId = serviceObjectId;
    }

    /**
     * Reads must follow writeToParcel exactly: six strings, then the downloadId presence byte and
     * optional long, then date and updatedAt.
     */
    protected NotificationPojo(Parcel in) {
        objectId = in.readString();
        serviceObjectId = in.readString();
        title = in.readString();
        text = in.readString();
        fileUrl = in.readString();
        fileName = in.readString();
        // 0 means no downloadId was written; otherwise a long follows.
        if (in.readByte() == 0) {
            downloadId = null;
        } else {
            downloadId = in.readLong();
        }
        // readValue returns what writeValue stored, null included, so either date may be null.
        date = (Date) in.readValue(Date.class.getClassLoader());
        updatedAt = (Date) in.readValue(Date.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(serviceObjectId);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(fileUrl);
        dest.writeString(fileName);
        if (downloadId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(downloadId);
        }
        dest.writeValue(date);
        dest.writeValue(updatedAt);
    }

    @Override
    public boolean equals(Object o) {
        // A non-HasObjectId, or null, is not equal.
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId otherNotification = (HasObjectId) o;
        // Ids decide when both are present, so any HasObjectId with the same id is equal. Without
        // both ids, only the same instance is equal.
        return objectId != null && otherNotification.getObjectId() != null ?
                objectId.equals(otherNotification.getObjectId())
                : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }
}
