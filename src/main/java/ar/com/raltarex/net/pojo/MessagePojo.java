/*
 * Carries a message's id, text, name and update time. from copies these from the Message entity,
 * and the object is passed through Parcels. The write and read methods must keep the same field
 * order. Equality and hashing rest on objectId and fall back to identity when an id is missing.
 */
package ar.com.raltarex.net.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.db.HasObjectId;
import ar.com.raltarex.db.Message;

import java.util.Date;

public class MessagePojo implements Parcelable, HasObjectId {
    public static final Creator<MessagePojo> CREATOR = new Creator<MessagePojo>() {
        @Override
        public MessagePojo createFromParcel(Parcel in) {
            return new MessagePojo(in);
        }

        @Override
        public MessagePojo[] newArray(int size) {
            return new MessagePojo[size];
        }
    };
    private String objectId;
    private String text;
    private String name;
    private Date updatedAt;

    public MessagePojo() {
    }

    /**
     * Copies field by field with no checks, so null fields on the entity stay null here.
     */
    public static MessagePojo from(Message message) {
        MessagePojo messagePojo = new MessagePojo();
        messagePojo.setUpdatedAt(message.getUpdatedAt());
        messagePojo.setName(message.getName());
        messagePojo.setObjectId(message.getObjectId());
        messagePojo.setText(message.getText());
        return messagePojo;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    protected MessagePojo(Parcel in) {
        objectId = in.readString();
        text = in.readString();
        name = in.readString();
        // updatedAt is sent as epoch milliseconds, with -1 marking null. Any stored value of -1 is
        // read as null, whatever Date produced it.
        long tmpUpdatedAt = in.readLong();
        updatedAt = tmpUpdatedAt != -1 ? new Date(tmpUpdatedAt) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(text);
        dest.writeString(name);
        // Uses the millisecond encoding the Parcel constructor expects: a Date at 1000 ms writes
        // 1000, and null writes -1.
        dest.writeLong(updatedAt != null ? updatedAt.getTime() : -1L);
    }

    @Override
    public boolean equals(Object o) {
        // A non-HasObjectId, or null, is not equal.
        if (!(o instanceof HasObjectId)) return false;
        HasObjectId otherMessage = (HasObjectId) o;
        // When both ids exist they decide, so any HasObjectId with the same id is equal, including
        // other classes. If either id is missing, only the same instance is equal.
        return objectId != null && otherMessage.getObjectId() != null ?
                objectId.equals(otherMessage.getObjectId())
                : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal objectIds give equal hashes, as equals needs; without one, identity.
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }
}
