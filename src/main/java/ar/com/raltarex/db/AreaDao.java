/*
 * Maps Area entities to and from the AREA table for greenDAO. createTable builds the schema, and
 * bindValues writes an entity's fields into a statement by column position. The two readEntity
 * overloads rebuild or refill an entity from a cursor row at the same positions. Every entity this
 * DAO loads or inserts is attached to the session it was built with, which lets Area resolve its
 * contact, phones, interns and messages. Two queries, built on first use and then reused, select
 * areas by extra id or by contact id.
 */
package ar.com.raltarex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.List;

/**
 * DAO for table AREA.
*/
public class AreaDao extends de.greenrobot.dao.AbstractDao<Area, Long> {

    public static final String TABLENAME = "AREA";

    /**
     * Properties of entity Area.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first constructor argument is the column's position. bindValues binds at that
         * position plus one, and readEntity reads at offset plus that position, so reordering
         * these properties without changing both breaks the mapping.
         */
        public final static de.greenrobot.dao.Property id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
        public final static de.greenrobot.dao.Property objectId = new de.greenrobot.dao.Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static de.greenrobot.dao.Property isUserArea = new de.greenrobot.dao.Property(2, Boolean.class, "isUserArea", false, "IS_USER_AREA");
        public final static de.greenrobot.dao.Property name = new de.greenrobot.dao.Property(3, String.class, "name", false, "NAME");
        public final static de.greenrobot.dao.Property number = new de.greenrobot.dao.Property(4, String.class, "number", false, "NUMBER");
        public final static de.greenrobot.dao.Property updatedAt = new de.greenrobot.dao.Property(5, Date.class, "updatedAt", false, "UPDATED_AT");
        public final static de.greenrobot.dao.Property extraId = new de.greenrobot.dao.Property(6, long.class, "extraId", false, "EXTRA_ID");
        public final static de.greenrobot.dao.Property contactId = new de.greenrobot.dao.Property(7, long.class, "contactId", false, "CONTACT_ID");
    }

    /**
     * Kept so that attachEntity can hand it to each Area it loads or inserts.
     */
    private DaoSession session;

    /**
     * Built lazily under the lock on this DAO and reused for every later call.
     */
    private de.greenrobot.dao.query.Query<Area> extraIdQuery;
    private de.greenrobot.dao.query.Query<Area> contactIdQuery;

    public AreaDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.session = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the prefix makes both the table and index statements no-ops on an
        // existing schema instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"AREA\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
                "\"IS_USER_AREA\" INTEGER," + // 2: isUserArea
                "\"NAME\" TEXT NOT NULL ," + // 3: name
                "\"NUMBER\" TEXT NOT NULL ," + // 4: number
                "\"UPDATED_AT\" INTEGER," + // 5: updatedAt
                "\"EXTRA_ID\" INTEGER NOT NULL ," + // 6: extraId
                "\"CONTACT_ID\" INTEGER NOT NULL );"); // 7: contactId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_AREA_OBJECT_ID ON AREA" +
                " (\"OBJECT_ID\");");
    }

    protected void bindValues(SQLiteStatement stmt, Area entity) {
        // The statement is reused across rows, so old bindings are cleared first; any field left
        // unbound below is then written as NULL rather than keeping the previous row's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        Boolean isUserArea = entity.getIsUserArea();
        if (isUserArea != null) {
            // Booleans are stored as 1 or 0, and a null Boolean is left as NULL.
            stmt.bindLong(3, isUserArea ? 1L: 0L);
        }
        // name and number have no null check, matching their NOT NULL columns, so both must be set
        // before insert or update.
        stmt.bindString(4, entity.getName());
        stmt.bindString(5, entity.getNumber());
 
        Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Dates are stored as epoch milliseconds; for example, a Date 1000 ms after the epoch
            // is stored as 1000.
            stmt.bindLong(6, updatedAt.getTime());
        }
        stmt.bindLong(7, entity.getExtraId());
        stmt.bindLong(8, entity.getContactId());
    }

    protected void attachEntity(Area entity) {
        super.attachEntity(entity);
        // Without this the entity has no session, and its relation getters and delete, update and
        // refresh throw DaoException.
        entity.attach(session);
    }

    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so the same code can read
        // them from a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public Area readEntity(Cursor cursor, int offset) {
        // Any nonzero IS_USER_AREA reads back as true and NULL reads back as null, reversing the
        // encoding in bindValues.
        Area entity = new Area(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // isUserArea
            cursor.getString(offset + 3), // name
            cursor.getString(offset + 4), // number
            cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)), // updatedAt
            cursor.getLong(offset + 6), // extraId
            cursor.getLong(offset + 7) // contactId
        );
        return entity;
    }
     
    public void readEntity(Cursor cursor, Area entity, int offset) {
        // Refills an existing instance in place, using the same column positions as the
        // constructor-based overload above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIsUserArea(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setName(cursor.getString(offset + 3));
        entity.setNumber(cursor.getString(offset + 4));
        entity.setUpdatedAt(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
        entity.setExtraId(cursor.getLong(offset + 6));
        entity.setContactId(cursor.getLong(offset + 7));
     }
    
    protected Long updateKeyAfterInsert(Area entity, long rowId) {
        // The row id SQLite assigned becomes the entity's key, so an Area inserted with a null id
        // has its id set afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(Area entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** Queries the areas with the given extra id. */
    public List<Area> findByExtraId(long extraId) {
        // The prepared query is built once under the lock, then each call works on its own copy
        // from forCurrentThread() so concurrent callers do not share bound parameters.
        synchronized (this) {
            if (extraIdQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<Area> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real extra id is set on each per-thread
                // copy below.
                queryBuilder.where(Properties.extraId.eq(null));
                extraIdQuery = queryBuilder.build();
            }
        }
        de.greenrobot.dao.query.Query<Area> query = extraIdQuery.forCurrentThread();
        query.setParameter(0, extraId);
        // Each caller receives its own ArrayList holding the results.
        return new java.util.ArrayList<>(query.list());
    }

    /** Queries the areas with the given contact id. */
    public List<Area> findByContactId(long contactId) {
        synchronized (this) {
            if (contactIdQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<Area> queryBuilder = queryBuilder();
                // As above, the null value only reserves parameter 0 for the contact id set per
                // call.
                queryBuilder.where(Properties.contactId.eq(null));
                contactIdQuery = queryBuilder.build();
            }
        }
        de.greenrobot.dao.query.Query<Area> query = contactIdQuery.forCurrentThread();
        query.setParameter(0, contactId);
        return new java.util.ArrayList<>(query.list());
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true marks Area as mutable, so the framework may write into existing
        // instances, as updateKeyAfterInsert and the in-place readEntity do.
        return true;
    }

}
