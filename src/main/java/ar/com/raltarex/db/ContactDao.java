/*
 * ContactDao maps Contact entities to the CONTACT table for the DAO library. Properties and
 * createTable define ten columns in a fixed order. bindValues writes an entity into a statement by
 * 1-based index, and both readEntity variants read a row by offset plus the column position, so
 * all three must stay in the same order. attachEntity passes the session to each loaded or
 * inserted entity so its lazy relations work. findByCompanyId serves the contacts list on the
 * Company side of that relation.
 */
package ar.com.raltarex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.List;

/** 
 * DAO for table CONTACT.
 */
public class ContactDao extends de.greenrobot.dao.AbstractDao<Contact, Long> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each property's ordinal must match its column position: bindValues binds it at ordinal +
         * 1 and readEntity reads it at offset + ordinal.
         */
        public final static de.greenrobot.dao.Property Id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
        public final static de.greenrobot.dao.Property ObjectId = new de.greenrobot.dao.Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static de.greenrobot.dao.Property Name = new de.greenrobot.dao.Property(2, String.class, "name", false, "NAME");
        public final static de.greenrobot.dao.Property LogoUrl = new de.greenrobot.dao.Property(3, String.class, "logoUrl", false, "LOGO_URL");
        public final static de.greenrobot.dao.Property CoverUrl = new de.greenrobot.dao.Property(4, String.class, "coverUrl", false, "COVER_URL");
        public final static de.greenrobot.dao.Property PendingApiAction = new de.greenrobot.dao.Property(5, Integer.class, "pendingAPIAction", false, "PENDING_APIACTION");
        public final static de.greenrobot.dao.Property UpdatedAt = new de.greenrobot.dao.Property(6, Date.class, "updatedAt", false, "UPDATED_AT");
        public final static de.greenrobot.dao.Property CompanyId = new de.greenrobot.dao.Property(7, long.class, "companyId", false, "COMPANY_ID");
        public final static de.greenrobot.dao.Property UserCompanyId = new de.greenrobot.dao.Property(8, long.class, "userCompanyId", false, "USER_COMPANY_ID");
        public final static de.greenrobot.dao.Property ExtraId = new de.greenrobot.dao.Property(9, long.class, "extraId", false, "EXTRA_ID");
    }

    private DaoSession daoSession;

    /**
     * Built on first use by findByCompanyId and reused after that; it is guarded by synchronizing
     * on this DAO.
     */
    private de.greenrobot.dao.query.Query<Contact> companyQuery;
    
    public ContactDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, both the table and the index statements skip creation when the
        // object already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // OBJECT_ID is UNIQUE, so a second row with the same backend id fails to insert. NAME and
        // the three foreign-key columns are NOT NULL, which matches the unguarded binds in
        // bindValues.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"LOGO_URL\" TEXT," + // 3: logoUrl
                "\"COVER_URL\" TEXT," + // 4: coverUrl
                "\"PENDING_APIACTION\" INTEGER," + // 5: pendingAPIAction
                "\"UPDATED_AT\" INTEGER," + // 6: updatedAt
                "\"COMPANY_ID\" INTEGER NOT NULL ," + // 7: companyId
                "\"USER_COMPANY_ID\" INTEGER NOT NULL ," + // 8: userCompanyId
                "\"EXTRA_ID\" INTEGER NOT NULL );"); // 9: extraId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTACT_OBJECT_ID ON CONTACT" +
                " (\"OBJECT_ID\");");
    }

    /** Binds the entity values to the insert or update statement. */
    @Override
    protected void bindValues(SQLiteStatement stmt, Contact entity) {
        // Clearing first keeps a reused statement from carrying values of the previous entity into
        // columns skipped as null. SQLite treats unbound parameters as NULL.
        stmt.clearBindings();
 
        Long localId = entity.getLocalId();
        if (localId != null) {
            // A null localId leaves _id unbound, so SQLite assigns a new row id on insert;
            // updateKeyAfterInsert then copies it back.
            stmt.bindLong(1, localId);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
        // Bound without a null check; a null name would fail here, since the column is NOT NULL.
        stmt.bindString(3, entity.getName());
 
        String logoUrl = entity.getLogoUrl();
        if (logoUrl != null) {
            stmt.bindString(4, logoUrl);
        }
 
        String coverUrl = entity.getCoverUrl();
        if (coverUrl != null) {
            stmt.bindString(5, coverUrl);
        }
 
        Integer pendingAPIAction = entity.getPendingAPIAction();
        if (pendingAPIAction != null) {
            stmt.bindLong(6, pendingAPIAction);
        }
 
        Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Dates are stored as epoch milliseconds, and readEntity rebuilds them with new
            // Date(long).
            stmt.bindLong(7, updatedAt.getTime());
        }
        stmt.bindLong(8, entity.getCompanyId());
        stmt.bindLong(9, entity.getUserCompanyId());
        stmt.bindLong(10, entity.getExtraId());
    }

    /** Attaches the entity and gives it this DAO's session. */
    @Override
    protected void attachEntity(Contact entity) {
        super.attachEntity(entity);
        // Without this step the entity would have no session, and its lazy getters, update and
        // delete would throw.
        entity.attachSession(daoSession);
    }

    /** Reads the row key at the given cursor offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Creates an entity from the row at the given cursor offset. */
    @Override
    public Contact readEntity(Cursor cursor, int offset) {
        // name and the three foreign ids are read without isNull checks because those columns are
        // NOT NULL.
        Contact entity = new Contact(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // logoUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // coverUrl
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // pendingAPIAction
            cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)), // updatedAt
            cursor.getLong(offset + 7), // companyId
            cursor.getLong(offset + 8), // userCompanyId
            cursor.getLong(offset + 9) // extraId
        );
       return entity;
    }
     
    /** Fills an existing entity from the row at the given cursor offset. */
    @Override
    public void readEntity(Cursor cursor, Contact entity, int offset) {
        // Fills an existing entity in the same column order. Relation caches and their keys are
        // not touched, so the lazy getters reload only when an id changed.
        entity.setLocalId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setLogoUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCoverUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPendingAPIAction(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUpdatedAt(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
        entity.setCompanyId(cursor.getLong(offset + 7));
        entity.setUserCompanyId(cursor.getLong(offset + 8));
        entity.setExtraId(cursor.getLong(offset + 9));
     }
    
    /** Stores the row id assigned on insert as the entity's key. */
    @Override
    protected Long updateKeyAfterInsert(Contact entity, long rowId) {
        // Called after insert so the in-memory entity holds the new key; later to-many queries use
        // it as the contact id.
        entity.setLocalId(rowId);
        return rowId;
    }
    
    /** Returns the entity's key, or null for a null entity. */
    @Override
    public Long getKey(Contact entity) {
        if(entity != null) {
            return entity.getLocalId();
        } else {
            return null;
        }
    }
    
    /** Internal query to resolve the "company" to-many relationship of Company. */
    public List<Contact> findByCompanyId(long companyId) {
        // The query is built once with a null placeholder in the company condition. Each call
        // takes a thread-local copy via forCurrentThread and binds companyId as parameter 0. The
        // result is copied into a new ArrayList that the caller may modify.
        synchronized (this) {
            if (companyQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<Contact> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.CompanyId.eq(null));
                companyQuery = queryBuilder.build();
            }
        }
        de.greenrobot.dao.query.Query<Contact> query = companyQuery.forCurrentThread();
        query.setParameter(0, companyId);
        return new java.util.ArrayList<>(query.list());
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true enables update on this DAO, which Contact.update relies on.
        return true;
    }

}
