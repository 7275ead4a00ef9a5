/*
 * Maps CallLogEntry entities to and from the CALL_LOG_ENTRY table for greenDAO. createTable builds
 * the schema, bindValues writes fields into a statement by position, and both readEntity overloads
 * read a cursor row back at the same positions. Entities it loads or inserts are attached to the
 * session, so CallLogEntry can resolve its optional contact. Title, description, number and date
 * are all NOT NULL, while the contact link may be null.
 */
package ar.com.raltarex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/**
 * DAO for table CALL_LOG_ENTRY.
*/
public class CallLogEntryDao extends de.greenrobot.dao.AbstractDao<CallLogEntry, Long> {

    public static final String TABLENAME = "CALL_LOG_ENTRY";

    /**
     * Properties of entity CallLogEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are the column positions: the bind index is the ordinal plus one, and the
         * cursor index is offset plus the ordinal.
         */
        public final static de.greenrobot.dao.Property id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
        public final static de.greenrobot.dao.Property title = new de.greenrobot.dao.Property(1, String.class, "title", false, "TITLE");
        public final static de.greenrobot.dao.Property description = new de.greenrobot.dao.Property(2, String.class, "description", false, "DESCRIPTION");
        public final static de.greenrobot.dao.Property number = new de.greenrobot.dao.Property(3, String.class, "number", false, "NUMBER");
        public final static de.greenrobot.dao.Property date = new de.greenrobot.dao.Property(4, Date.class, "date", false, "DATE");
        /**
         * Typed Long rather than long, so an entry may exist without a contact; its column has no
         * NOT NULL.
         */
        public final static de.greenrobot.dao.Property contactId = new de.greenrobot.dao.Property(5, Long.class, "contactId", false, "CONTACT_ID");
    }

    private DaoSession session;

    public CallLogEntryDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.session = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CALL_LOG_ENTRY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TITLE\" TEXT NOT NULL ," + // 1: title
                "\"DESCRIPTION\" TEXT NOT NULL ," + // 2: description
                "\"NUMBER\" TEXT NOT NULL ," + // 3: number
                "\"DATE\" INTEGER NOT NULL ," + // 4: date
                "\"CONTACT_ID\" INTEGER);"); // 5: contactId
    }

    protected void bindValues(SQLiteStatement stmt, CallLogEntry entity) {
        // Cleared first so that a null id or contactId leaves its column NULL instead of keeping a
        // value bound for an earlier row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so SQLite assigns the INTEGER PRIMARY KEY on insert and
            // updateKeyAfterInsert copies it back.
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getDescription());
        stmt.bindString(4, entity.getNumber());
        // date must be set, since a null Date fails here before the row is written; it is stored
        // as epoch milliseconds.
        stmt.bindLong(5, entity.getDate().getTime());
 
        Long contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindLong(6, contactId);
        }
    }

    protected void attachEntity(CallLogEntry entity) {
        super.attachEntity(entity);
        // Gives the entity the session that getContact needs; without it, getContact throws
        // DaoException unless the contact was already resolved.
        entity.attach(session);
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public CallLogEntry readEntity(Cursor cursor, int offset) {
        // DATE is read without a null check because its column is NOT NULL, while CONTACT_ID keeps
        // SQL NULL as a null Long.
        CallLogEntry entity = new CallLogEntry(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // title
            cursor.getString(offset + 2), // description
            cursor.getString(offset + 3), // number
            new Date(cursor.getLong(offset + 4)), // date
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // contactId
        );
        return entity;
    }
     
    public void readEntity(Cursor cursor, CallLogEntry entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setDescription(cursor.getString(offset + 2));
        entity.setNumber(cursor.getString(offset + 3));
        entity.setDate(new Date(cursor.getLong(offset + 4)));
        entity.setContactId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    protected Long updateKeyAfterInsert(CallLogEntry entity, long rowId) {
        // The row id assigned by SQLite becomes the entity's id, so a new entry knows its key
        // after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(CallLogEntry entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the framework write into existing instances, as updateKeyAfterInsert
        // and the in-place readEntity do.
        return true;
    }

}
