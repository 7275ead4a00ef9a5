/*
 * Maps Intern entities to and from the INTERN SQLite table through greenDAO's AbstractDao. On
 * writes, bindValues fills statement positions 1 to 7 in the same column order that createTable
 * declares, and updateKeyAfterInsert copies the new row id back into the entity. On reads, readKey
 * and both readEntity variants take columns at offsets from a cursor start, so the same code works
 * on cursors that join other tables. Every entity the DAO hands out gets the shared DaoSession
 * through attachEntity. findByAreaId builds its query once, keeps it, and reuses a per-thread copy
 * on every call.
 */
package ar.com.raltarex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.List;

/** 
 * DAO for table "INTERN".
*/
public class InternDao extends de.greenrobot.dao.AbstractDao<Intern, Long> {

    public static final String TABLENAME = "INTERN";

    /**
     * Properties of entity Intern.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 6 are the cursor offsets that readEntity uses; the Extension property maps
         * to the NUMBER column.
         */
        public final static de.greenrobot.dao.Property Id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
        public final static de.greenrobot.dao.Property ObjectId = new de.greenrobot.dao.Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static de.greenrobot.dao.Property Extension = new de.greenrobot.dao.Property(2, String.class, "number", false, "NUMBER");
        public final static de.greenrobot.dao.Property Name = new de.greenrobot.dao.Property(3, String.class, "name", false, "NAME");
        public final static de.greenrobot.dao.Property IsFavorite = new de.greenrobot.dao.Property(4, Boolean.class, "isFavorite", false, "IS_FAVORITE");
        public final static de.greenrobot.dao.Property UpdatedAt = new de.greenrobot.dao.Property(5, Date.class, "updatedAt", false, "UPDATED_AT");
        /**
         * AreaId uses primitive long to match the NOT NULL column, so it is never read back as
         * null.
         */
        public final static de.greenrobot.dao.Property AreaId = new de.greenrobot.dao.Property(6, long.class, "areaId", false, "AREA_ID");
    }

    /**
     * Kept so that attachEntity can hand the session to each entity this DAO loads or inserts.
     */
    private DaoSession daoSession;

    /**
     * Built lazily by findByAreaId and then shared; callers use per-thread copies of it, not this
     * instance.
     */
    private de.greenrobot.dao.query.Query<Intern> internsByAreaQuery;

    public InternDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on the table and on the index, so a repeated call with ifNotExists
        // true leaves both in place.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"INTERN\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
                "\"NUMBER\" TEXT NOT NULL ," + // 2: number
                "\"NAME\" TEXT NOT NULL ," + // 3: name
                "\"IS_FAVORITE\" INTEGER," + // 4: isFavorite
                "\"UPDATED_AT\" INTEGER," + // 5: updatedAt
                "\"AREA_ID\" INTEGER NOT NULL );"); // 6: areaId
        db.execSQL("CREATE INDEX " + constraint + "IDX_INTERN_OBJECT_ID ON INTERN" +
                " (\"OBJECT_ID\");");
    }

    protected void bindValues(SQLiteStatement stmt, Intern entity) {
        // The statement is reused, so clearing first makes each nullable field skipped below bind
        // as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // When id is null, _id stays unbound, and because _id is INTEGER PRIMARY KEY, SQLite
        // assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
        // NUMBER and NAME are NOT NULL, so these two values are bound without a null check.
        stmt.bindString(3, entity.getExtension());
        stmt.bindString(4, entity.getLabel());
 
        Boolean isFavorite = entity.getIsFavorite();
        if (isFavorite != null) {
            // The Boolean is stored as 1 or 0, and readEntity turns any non-zero value back into
            // true.
            stmt.bindLong(5, isFavorite ? 1L: 0L);
        }
 
        Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // The Date is stored as epoch milliseconds, and readEntity rebuilds it with new Date
            // of that long.
            stmt.bindLong(6, updatedAt.getTime());
        }
        stmt.bindLong(7, entity.getAreaId());
    }

    protected void attachEntity(Intern entity) {
        super.attachEntity(entity);
        entity.setSession(daoSession);
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public Intern readEntity(Cursor cursor, int offset) {
        Intern entity = new Intern(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.getString(offset + 2), // number
            cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isFavorite
            cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)), // updatedAt
            cursor.getLong(offset + 6) // areaId
        );
        return entity;
    }
     
    public void readEntity(Cursor cursor, Intern entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setExtension(cursor.getString(offset + 2));
        entity.setName(cursor.getString(offset + 3));
        // The IS_FAVORITE column is written into the entity through setSelected.
        entity.setSelected(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setUpdatedAt(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
        entity.setAreaId(cursor.getLong(offset + 6));
     }
    
    protected Long updateKeyAfterInsert(Intern entity, long rowId) {
        // Copies the row id that SQLite assigned, so that later updates and deletes address the
        // same row.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(Intern entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    /** Returns the interns of the given area. */
    public List<Intern> findByAreaId(long areaId) {
        // The lock covers only the one-time build, so two threads cannot both build the query and
        // overwrite each other's result.
        synchronized (this) {
            if (internsByAreaQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<Intern> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder as parameter 0, which is filled with the real area
                // id on each call.
                queryBuilder.where(Properties.AreaId.eq(null));
                internsByAreaQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter
        // cannot race with other callers.
        de.greenrobot.dao.query.Query<Intern> query = internsByAreaQuery.forCurrentThread();
        query.setParameter(0, areaId);
        // The results are copied into a new ArrayList, so the caller gets a list it can change
        // freely.
        return new java.util.ArrayList<>(query.list());
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
