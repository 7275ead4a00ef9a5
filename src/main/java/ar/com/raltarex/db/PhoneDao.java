/*
 * Maps Phone entities to rows of the PHONE table for greenDAO's AbstractDao. bindValues turns a
 * phone into statement parameters, readKey and the two readEntity methods turn cursor rows back
 * into phones, and updateKeyAfterInsert stores the row id assigned on insert. The Properties
 * ordinals, the CREATE TABLE column order, the 1-based bind indexes and the 0-based cursor offsets
 * describe the same eleven columns and must change together. Each phone this DAO attaches receives
 * the shared daoSession, which Phone needs for its contact and area relations. Three finder
 * methods each build one parameterized query lazily and reuse it per thread.
 */
package ar.com.raltarex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.List;

/** 
 * DAO for table "PHONE".
*/
public class PhoneDao extends de.greenrobot.dao.AbstractDao<Phone, Long> {

    /**
     * Must match the quoted table name in createTable.
     */
    public static final String TABLENAME = "PHONE";

    /**
     * Properties of entity Phone.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal n is cursor offset n and bind index n+1; for example, Number is ordinal 3, read
         * at offset 3 and bound at index 4.
         */
        public final static de.greenrobot.dao.Property Id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
        public final static de.greenrobot.dao.Property ObjectId = new de.greenrobot.dao.Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static de.greenrobot.dao.Property IsUserPhone = new de.greenrobot.dao.Property(2, Boolean.class, "isUserPhone", false, "IS_USER_PHONE");
        public final static de.greenrobot.dao.Property Number = new de.greenrobot.dao.Property(3, String.class, "number", false, "NUMBER");
        public final static de.greenrobot.dao.Property Name = new de.greenrobot.dao.Property(4, String.class, "name", false, "NAME");
        public final static de.greenrobot.dao.Property IsFavorite = new de.greenrobot.dao.Property(5, Boolean.class, "isFavorite", false, "IS_FAVORITE");
        /**
         * Unlike the other columns, this one is named in camel case as hasWhatsapp, exactly as
         * createTable creates it, and queries built from this Property use that name.
         */
        public final static de.greenrobot.dao.Property HasWhatsapp = new de.greenrobot.dao.Property(6, Boolean.class, "hasWhatsapp", false, "hasWhatsapp");
        public final static de.greenrobot.dao.Property UpdatedAt = new de.greenrobot.dao.Property(7, Date.class, "updatedAt", false, "UPDATED_AT");
        /**
         * The three link ids are primitive longs matching NOT NULL columns, so they are always
         * bound and read without null checks.
         */
        public final static de.greenrobot.dao.Property ExtraId = new de.greenrobot.dao.Property(8, long.class, "extraId", false, "EXTRA_ID");
        public final static de.greenrobot.dao.Property ContactId = new de.greenrobot.dao.Property(9, long.class, "contactId", false, "CONTACT_ID");
        public final static de.greenrobot.dao.Property AreaId = new de.greenrobot.dao.Property(10, long.class, "areaId", false, "AREA_ID");
    }

    /**
     * Handed to each phone this DAO attaches, so its relations and update/delete work.
     */
    private DaoSession daoSession;

    /**
     * Each finder builds its query on its first call and keeps it; the null checks run under
     * synchronized(this).
     */
    private de.greenrobot.dao.query.Query<Phone> byExtraIdQuery;
    private de.greenrobot.dao.query.Query<Phone> byContactIdQuery;
    private de.greenrobot.dao.query.Query<Phone> byAreaIdQuery;
    
    public PhoneDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Both statements share the prefix, so with ifNotExists true a repeat call leaves the
        // table and its index in place.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NUMBER and NAME are NOT NULL, and bindValues binds both without a null check.
        db.execSQL("CREATE TABLE " + constraint + "\"PHONE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
                "\"IS_USER_PHONE\" INTEGER," + // 2: isUserPhone
                "\"NUMBER\" TEXT NOT NULL ," + // 3: number
                "\"NAME\" TEXT NOT NULL ," + // 4: name
                "\"IS_FAVORITE\" INTEGER," + // 5: isFavorite
                "\"hasWhatsapp\" INTEGER," + // 6: hasWhatsapp
                "\"UPDATED_AT\" INTEGER," + // 7: updatedAt
                "\"EXTRA_ID\" INTEGER NOT NULL ," + // 8: extraId
                "\"CONTACT_ID\" INTEGER NOT NULL ," + // 9: contactId
                "\"AREA_ID\" INTEGER NOT NULL );"); // 10: areaId
        // Speeds lookups by object id. UNIQUE above already refuses a second row with the same
        // non-null OBJECT_ID.
        db.execSQL("CREATE INDEX " + constraint + "IDX_PHONE_OBJECT_ID ON PHONE" +
                " (\"OBJECT_ID\");");
    }

    /** Binds the entity's values to the statement. */
    @Override
    protected void bindValues(SQLiteStatement stmt, Phone entity) {
        // The statement is reused. Clearing it first makes each parameter skipped for a null value
        // bind as SQL NULL, rather than keep the previous phone's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id unbound, so SQLite picks a new row id on insert.
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        Boolean isUserPhone = entity.getIsUserPhone();
        if (isUserPhone != null) {
            stmt.bindLong(3, isUserPhone ? 1L: 0L);
        }
        // Number and label are bound without null checks because their columns are NOT NULL;
        // Android's bindString throws IllegalArgumentException for a null value.
        stmt.bindString(4, entity.getNumber());
        stmt.bindString(5, entity.getLabel());
 
        Boolean isFavorite = entity.getIsFavorite();
        if (isFavorite != null) {
            // Booleans are stored as 1 or 0, and readEntity maps any nonzero value back to true.
            stmt.bindLong(6, isFavorite ? 1L: 0L);
        }
 
        Boolean hasWhatsapp = entity.getHasWhatsapp();
        if (hasWhatsapp != null) {
            stmt.bindLong(7, hasWhatsapp ? 1L: 0L);
        }
 
        Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Stored as epoch milliseconds from getTime; readEntity rebuilds the Date with new
            // Date(long).
            stmt.bindLong(8, updatedAt.getTime());
        }
        // A link id of 0 is bound as is; Phone.getActionContact treats 0 as no link.
        stmt.bindLong(9, entity.getExtraId());
        stmt.bindLong(10, entity.getContactId());
        stmt.bindLong(11, entity.getAreaId());
    }

    /** Attaches the entity to this DAO's session. */
    @Override
    protected void attachEntity(Phone entity) {
        super.attachEntity(entity);
        // Without this step the phone would have no session, and its getContact, getArea, update
        // and delete would throw DaoException.
        entity.attachDaoSession(daoSession);
    }

    /** Reads the primary key from the cursor. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor. A NULL _id gives null rather
        // than the 0 that getLong would return.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Reads a new entity from the cursor. */
    @Override
    public Phone readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order. Nullable columns are tested with isNull first,
        // because getShort and getLong return 0 for NULL, which would read as false or 0.
        Phone entity = new Phone( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // isUserPhone
            cursor.getString(offset + 3), // number
            cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // isFavorite
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // hasWhatsapp
            cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)), // updatedAt
            cursor.getLong(offset + 8), // extraId
            cursor.getLong(offset + 9), // contactId
            cursor.getLong(offset + 10) // areaId
        );
        return entity;
    }
     
    /** Reads the cursor's values into an existing entity. */
    @Override
    public void readEntity(Cursor cursor, Phone entity, int offset) {
        // Overwrites every field of an existing phone, using setName for NAME and setSelected for
        // IS_FAVORITE. The cached contact and area are kept and reload only when their key no
        // longer matches the new ids.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIsUserPhone(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setNumber(cursor.getString(offset + 3));
        entity.setName(cursor.getString(offset + 4));
        entity.setSelected(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setHasWhatsapp(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setUpdatedAt(cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)));
        entity.setExtraId(cursor.getLong(offset + 8));
        entity.setContactId(cursor.getLong(offset + 9));
        entity.setAreaId(cursor.getLong(offset + 10));
     }
    
    /** Stores the row id assigned on insert as the entity's key. */
    @Override
    protected Long updateKeyAfterInsert(Phone entity, long rowId) {
        // For an INTEGER PRIMARY KEY, SQLite's row id is the _id value, so it also serves as the
        // key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** Returns the entity's key, or null for a null entity. */
    @Override
    public Long getKey(Phone entity) {
        // Both a null entity and a phone not yet inserted give null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    /** Returns the phones with the given extra id. */
    public List<Phone> findByExtraId(long extraId) {
        // Only the lazy build is locked, so concurrent first calls still build the query once.
        synchronized (this) {
            if (byExtraIdQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<Phone> queryBuilder = queryBuilder();
                // eq(null) creates placeholder parameter 0, which setParameter fills on each call.
                queryBuilder.where(Properties.ExtraId.eq(null));
                byExtraIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread yields a per-thread instance, so setting its parameter does not race
        // with other threads.
        de.greenrobot.dao.query.Query<Phone> query = byExtraIdQuery.forCurrentThread();
        query.setParameter(0, extraId);
        // Copied into a new ArrayList that the caller may modify; no match gives an empty list.
        return new java.util.ArrayList<>(query.list());
    }

    /** Returns the phones of the given contact. */
    public List<Phone> findByContactId(long contactId) {
        // Same build-once pattern as findByExtraId, filtering on CONTACT_ID.
        synchronized (this) {
            if (byContactIdQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<Phone> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ContactId.eq(null));
                byContactIdQuery = queryBuilder.build();
            }
        }
        de.greenrobot.dao.query.Query<Phone> query = byContactIdQuery.forCurrentThread();
        query.setParameter(0, contactId);
        return new java.util.ArrayList<>(query.list());
    }

    /** Returns the phones of the given area. */
    public List<Phone> findByAreaId(long areaId) {
        // Same build-once pattern, filtering on AREA_ID.
        synchronized (this) {
            if (byAreaIdQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<Phone> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.AreaId.eq(null));
                byAreaIdQuery = queryBuilder.build();
            }
        }
        de.greenrobot.dao.query.Query<Phone> query = byAreaIdQuery.forCurrentThread();
        query.setParameter(0, areaId);
        return new java.util.ArrayList<>(query.list());
    }

    /**
     * true tells the base class that Phone has setters, so the three-argument readEntity can
     * refresh an existing instance in place.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
