/*
 * Turns the extras Bundle of a GCM message into a notification object through the static from
 * method, which reads seven string keys and a created-at date. Each string field defaults to an
 * empty string when its key is missing. The date is parsed by AppUtils.parseUtcDate, and the
 * current time is used when parsing fails. After that the object is a plain holder of getters and
 * setters.
 */
package ar.com.raltarex.net.pojo;

import android.os.Bundle;
import android.util.Log;

import ar.com.raltarex.services.AppUtils;

import java.text.ParseException;

public class GcmNotificationPojo {

    /**
     * Bundle keys read by from; they must match the key names in the incoming message data for the
     * fields to be filled.
     */
    private static final String KEY_SERVICE_NAME = "service_name";
    private static final String KEY_SERVICE_OBJECTID = "service_object_id";
    private static final String KEY_ENTITY_NAME = "entity_name";
    private static final String KEY_ENTITY_OBJECTID = "entity_object_id";
    private static final String KEY_CONTACT_NAME = "contact_name";
    private static final String KEY_CONTACT_OBJECTID = "contact_object_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CREATED_AT = "created_at";

    private String serviceName;
    private String serviceObjectId;
    private String entityName;
    private String entityObjectId;
    private String contactName;
    private String contactObjectId;
    private String title;

    /**
     * Creation time as a long; when parsing fails it holds System.currentTimeMillis taken while
     * the object is built.
     */
    private long createdAt;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public static GcmNotificationPojo from(Bundle extras) {
        // Bundle.getString with a default returns that default when the key is absent or mapped to
        // null, so each of these seven strings ends up non-null.
        GcmNotificationPojo notification = new GcmNotificationPojo();
        notification.setServiceName(extras.getString(KEY_SERVICE_NAME, ""));
        notification.setServiceObjectId(extras.getString(KEY_SERVICE_OBJECTID, ""));
        notification.setEntityName(extras.getString(KEY_ENTITY_NAME, ""));
        notification.setEntityObjectId(extras.getString(KEY_ENTITY_OBJECTID, ""));
        notification.setContactName(extras.getString(KEY_CONTACT_NAME, ""));
        notification.setContactObjectId(extras.getString(KEY_CONTACT_OBJECTID, ""));
        notification.setTitle(extras.getString(KEY_TITLE, ""));
        // Read without a default, so a missing key hands null to parseUtcDate.
        final String rawDate = extras.getString(KEY_CREATED_AT);
        try {
            notification.setCreatedAt(AppUtils.parseUtcDate(rawDate).getTime());
        } catch (ParseException e) {
            // Only ParseException is caught: the error is logged and printed, and the notification
            // is stamped with the current time instead of failing.
            Log.e("GCMNotificationPojo", "Error parsing the IsoDate from the GCM Data.");
            e.printStackTrace();
            notification.setCreatedAt(System.currentTimeMillis());
        }
        return notification;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceObjectId() {
        return serviceObjectId;
    }

    public void setServiceObjectId(String serviceObjectId) {
        this.serviceObjectId = serviceObjectId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityObjectId() {
        return entityObjectId;
    }

    public void setEntityObjectId(String entityObjectId) {
        this.entityObjectId = entityObjectId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactObjectId() {
        return contactObjectId;
    }

    public void setContactObjectId(String contactObjectId) {
        this.contactObjectId = contactObjectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }


}
