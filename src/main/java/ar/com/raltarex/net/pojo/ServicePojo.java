/*
 * Holds a service's id, name, subscription flag, update date and notifications. It is built from a
 * db Service by from and passed around as a Parcelable. Equality and hashing go by objectId, so
 * instances can be matched against other HasObjectId values in collections. The Parcel constructor
 * and writeToParcel share one field order and use marker bytes for the nullable Boolean and the
 * nullable list.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.db.HasObjectId;
import ar.com.raltarex.db.Notification;
import ar.com.raltarex.db.Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServicePojo implements Parcelable, HasObjectId {

    private String objectId;

    private String name;

    /**
     * Boxed so it can be null as well as true or false; the parcel code keeps all three states.
     */
    private Boolean isSubscribed;

    private Date updatedAt;

    private List<NotificationPojo> notifications;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public ServicePojo() {
        // Starts with an empty list, so getNotifications returns a non-null list until a setter,
        // or a parcel carrying the null marker, replaces it.
        notifications = new ArrayList<NotificationPojo>();
    }

    public static ServicePojo from(Service service) {
        ServicePojo servicePojo = new ServicePojo();
        servicePojo.setObjectId(service.getObjectId());
        servicePojo.setIsSubscribed(service.getIsSubscribed());
        servicePojo.setName(service.getName());
        servicePojo.setUpdatedAt(service.getUpdatedAt());
        List<NotificationPojo> notificationPojos = new ArrayList<NotificationPojo>();
        // Converts each db Notification with NotificationPojo.from into a new list;
        // service.getNotifications() must not be null.
        for (Notification notification : service.getNotifications()) {
            notificationPojos.add(NotificationPojo.from(notification));
        }
        servicePojo.setNotifications(notificationPojos);
        return servicePojo;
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

    public Boolean getIsSubscribed() {
        return isSubscribed;
    }

    public void setIsSubscribed(Boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public List<NotificationPojo> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<NotificationPojo> notifications) {
        this.notifications = notifications;
    }

    protected ServicePojo(Parcel in) {
        objectId = in.readString();
        name = in.readString();
        byte isSubscribedVal = in.readByte();
        // Byte 0x02 means null, 0x00 means false and any other value means true, mirroring the
        // writer below.
        isSubscribed = isSubscribedVal == 0x02 ? null : isSubscribedVal != 0x00;
        updatedAt = (Date) in.readValue(Date.class.getClassLoader());
        // 0x01 means a list follows; any other byte restores null.
        if (in.readByte() == 0x01) {
            notifications = new ArrayList<NotificationPojo>();
            in.readList(notifications, NotificationPojo.class.getClassLoader());
        } else {
            notifications = null;
        }
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(name);
        if (isSubscribed == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (isSubscribed ? 0x01 : 0x00));
        }
        // writeValue records either null or the Date, and readValue in the constructor restores
        // the same.
        dest.writeValue(updatedAt);
        if (notifications == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(notifications);
        }
    }

    /**
     * Equal by objectId when both ids are non-null; otherwise falls back to identity. A
     * non-HasObjectId argument, or null, is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId otherHasId = (HasObjectId) o;
        // Any HasObjectId type takes part, so a UserCompanyPojo with the same objectId also
        // compares equal.
        if (objectId != null && otherHasId.getObjectId() != null) {
            return objectId.equals(otherHasId.getObjectId());
        }
        // super.equals is Object's identity check.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }

    public static final Parcelable.Creator<ServicePojo> CREATOR = new Parcelable.Creator<ServicePojo>() {
        @Override public ServicePojo createFromParcel(Parcel in) { return new ServicePojo(in); }
        @Override public ServicePojo[] newArray(int size) { return new ServicePojo[size]; }
    };

}
