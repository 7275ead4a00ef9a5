/*
 * Maps Service entities to the SERVICE table through greenDAO: it creates the table, binds entity
 * fields into insert and update statements, and rebuilds entities from cursor rows. Column
 * positions 0 to 6 are shared by createTable, bindValues (as bind index plus one), both readEntity
 * methods and the Properties ordinals, so they must change together. Each entity the DAO attaches
 * gets the DAO's session, which the lazy relation getters in Service rely on. Two lazily built,
 * cached queries fetch services by company id or contact id.
 */
package ar.com.raltarex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/**
 * The key type is the Long row id held in Service.rowId.
 */
public class ServiceDao extends de.greenrobot.dao.AbstractDao<Service, Long> {

    public static final String TABLENAME = "SERVICE";

    /**
     * Kept so attachEntity can hand the session to each entity.
     */
    private DaoSession daoSession;


    public ServiceDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

/** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, both the table and the index statements skip objects that already
        // exist, so repeated calls do not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite assigns it when a row is inserted without one.
        // OBJECT_ID is UNIQUE, so two rows cannot share a non-null objectId. IS_SUBSCRIBED holds 0
        // or 1 and UPDATED_AT holds epoch milliseconds, and both are nullable.
        db.execSQL("CREATE TABLE " + constraint + "\"SERVICE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"IS_SUBSCRIBED\" INTEGER," + // 3: isSubscribed
                "\"UPDATED_AT\" INTEGER," + // 4: updatedAt
                "\"COMPANY_ID\" INTEGER NOT NULL ," + // 5: companyId
                "\"CONTACT_ID\" INTEGER NOT NULL );"); // 6: contactId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_SERVICE_OBJECT_ID ON SERVICE" +
                " (\"OBJECT_ID\");");
    }

    /** Binds the entity's columns to the statement. */
    @Override
    protected void bindValues(SQLiteStatement stmt, Service entity) {
        // The statement is reused across rows and null fields are left unbound, so earlier
        // bindings must be cleared or they would leak into this row; an unbound parameter is
        // written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getRowId();
        if (id != null) {
            // A null rowId stays unbound, so SQLite picks the id on insert.
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
        // name must be non-null, because it is bound unconditionally into a NOT NULL column.
        stmt.bindString(3, entity.getName());
 
        Boolean isSubscribed = entity.getIsSubscribed();
        if (isSubscribed != null) {
            // Stored as 1 or 0; readEntity maps any non-zero value back to true.
            stmt.bindLong(4, isSubscribed ? 1l: 0l);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(5, updatedAt.getTime());
        }
        stmt.bindLong(6, entity.getCompanyId());
        stmt.bindLong(7, entity.getContactId());
    }

    /** Attaches the entity to this DAO's session. */
    @Override
    protected void attachEntity(Service entity) {
        // Besides the base registration, this hands the session to the entity so its relation
        // getters, update and delete work.
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /** Reads the row id at the given cursor offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin; offset + 0 is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Creates a new entity from the cursor row. */
    @Override
    public Service readEntity(Cursor cursor, int offset) {
        // Column order matches createTable. Nullable columns are checked with isNull first, while
        // name, companyId and contactId are read directly because their columns are NOT NULL.
        Service entity = new Service( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // isSubscribed
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // updatedAt
            cursor.getLong(offset + 5), // companyId
            cursor.getLong(offset + 6) // contactId
        );
        return entity;
    }
     
    /** Fills an existing entity from the cursor row. */
    @Override
    public void readEntity(Cursor cursor, Service entity, int offset) {
        // Same mapping as the constructor form, but it overwrites an existing entity in place.
        // Cached to-one relations recheck their key, so a changed companyId still triggers a
        // reload, while the notifications cache is not reset.
        entity.setRowId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setIsSubscribed(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setUpdatedAt(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setCompanyId(cursor.getLong(offset + 5));
        entity.setContactId(cursor.getLong(offset + 6));
     }
    
    /** Stores the row id assigned on insert. */
    @Override
    protected Long updateKeyAfterInsert(Service entity, long rowId) {
        // Writes the SQLite-assigned id back so the entity can later be updated or deleted by key.
        entity.setRowId(rowId);
        return rowId;
    }
    
    /** Returns the entity's key, or null for a null entity. */
    @Override
    public Long getKey(Service entity) {
        if(entity != null) {
            return entity.getRowId();
        } else {
            return null;
        }
    }

    /** Returns the services that belong to the given company. */
    public List<Service> queryByCompanyId(long companyId) {
        // The query is built only once, under the DAO lock so two threads do not both build it.
        // eq(null) only reserves a placeholder that setParameter fills on each call.
        synchronized (this) {
            if (companyQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<Service> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.companyId.eq(null));
                companyQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting parameter 0 does
        // not race with other threads using the same cached query.
        de.greenrobot.dao.query.Query<Service> query = companyQuery.forCurrentThread();
        query.setParameter(0, companyId);
        // The results are copied into a new ArrayList, which the caller gets as its own list.
        return new java.util.ArrayList<>(query.list());
    }

    /**
     * Built on first use by queryByCompanyId and reused after that.
     */
    private de.greenrobot.dao.query.Query<Service> companyQuery;

    /** Returns the services that belong to the given contact. */
    public List<Service> queryByContactId(long contactId) {
        // Same pattern as queryByCompanyId, applied to the CONTACT_ID column.
        synchronized (this) {
            if (contactQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<Service> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.contactId.eq(null));
                contactQuery = queryBuilder.build();
            }
        }
        de.greenrobot.dao.query.Query<Service> query = contactQuery.forCurrentThread();
        query.setParameter(0, contactId);
        return new java.util.ArrayList<>(query.list());
    }

    private de.greenrobot.dao.query.Query<Service> contactQuery;

    /** Properties of entity Service.<br/>
     * Can be used for queries and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position used by readEntity, and true marks the primary
         * key.
         */
        public final static de.greenrobot.dao.Property id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
        public final static de.greenrobot.dao.Property objectId = new de.greenrobot.dao.Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static de.greenrobot.dao.Property name = new de.greenrobot.dao.Property(2, String.class, "name", false, "NAME");
        public final static de.greenrobot.dao.Property isSubscribed = new de.greenrobot.dao.Property(3, Boolean.class, "isSubscribed", false, "IS_SUBSCRIBED");
        public final static de.greenrobot.dao.Property updatedAt = new de.greenrobot.dao.Property(4, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        /**
         * Declared long.class because both the column and the entity field are non-nullable.
         */
        public final static de.greenrobot.dao.Property companyId = new de.greenrobot.dao.Property(5, long.class, "companyId", false, "COMPANY_ID");
        public final static de.greenrobot.dao.Property contactId = new de.greenrobot.dao.Property(6, long.class, "contactId", false, "CONTACT_ID");
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
