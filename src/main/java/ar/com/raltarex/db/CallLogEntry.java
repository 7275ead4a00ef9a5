package ar.com.raltarex.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Entity mapped to table CALL_LOG_ENTRY.
 */
public class CallLogEntry implements Parcelable {

    private Long id;
    /** Not-null value. */
    private String title;
    /** Not-null value. */
    private String description;
    /** Not-null value. */
    private String number;
    /** Not-null value. */
    private Date date;
    private Long contactId;

    /** Used to resolve relations */
    private transient DaoSession session;

    /** Used for active entity operations. */
    private transient CallLogEntryDao dao;

    private Contact contact;
    private Long resolvedContactId;

    public CallLogEntry() {
    }

    public CallLogEntry(Long id, String title, String description, String number, Date date, Long contactId) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.number = number;
        this.date = date;
        this.contactId = contactId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void attach(DaoSession daoSession) {
        this.session = daoSession;
        dao = daoSession != null ? daoSession.getCallLogEntryDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public String getTitle() {
        return title;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** Not-null value. */
    public String getDescription() {
        return description;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setDescription(String description) {
        this.description = description;
    }

    /** Not-null value. */
    public String getNumber() {
        return number;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setNumber(String number) {
        this.number = number;
    }

    /** Not-null value. */
    public Date getDate() {
        return date;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setDate(Date date) {
        this.date = date;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    /** To-one relationship, resolved on first access. */
    public Contact getContact() {
        // contactId is nullable here; a null key never equals a resolved key, so a null contactId
        // triggers the lookup on every call.
        Long __key = this.contactId;
        if (resolvedContactId == null || !resolvedContactId.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            ContactDao targetDao = session.getContactDao();
            Contact contactNew = targetDao.load(__key);
            // Contact and its key are published together under the lock.
            synchronized (this) {
                contact = contactNew;
            	resolvedContactId = __key;
            }
        }
        return contact;
    }

    /**
     * Must read in the same order writeToParcel writes; 0x00 flag bytes mark null id, contactId
     * and resolved key.
     */
    protected CallLogEntry(Parcel in) {
        this.id = in.readByte() == 0x00 ? null : in.readLong();
        this.title = in.readString();
        this.description = in.readString();
        this.number = in.readString();
        this.date = (Date) in.readValue(Date.class.getClassLoader());
        this.contactId = in.readByte() == 0x00 ? null : in.readLong();
        // Session and DAO are not in the parcel, so the copy comes back detached.
        this.contact = (Contact) in.readValue(Contact.class.getClassLoader());
        this.resolvedContactId = in.readByte() == 0x00 ? null : in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here fixes the parcel layout read by the Parcel constructor; changing one
     * requires changing the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(id);
        }
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(number);
        // date is written with writeValue, so null is kept even though the column is NOT NULL.
        dest.writeValue(date);
        if (contactId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(contactId);
        }
        dest.writeValue(contact);
        if (resolvedContactId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(resolvedContactId);
        }
    }

    public static final Parcelable.Creator<CallLogEntry> CREATOR = new Parcelable.Creator<CallLogEntry>() {
        @Override
        public CallLogEntry createFromParcel(Parcel source) {
            return new CallLogEntry(source);
        }

        @Override
        public CallLogEntry[] newArray(int size) {
            return new CallLogEntry[size];
        }
    };
}
