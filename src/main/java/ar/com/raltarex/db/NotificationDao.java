/*
 * Maps Notification entities to rows of the NOTIFICATION table for greenDAO's AbstractDao, which
 * calls the overrides here. bindValues turns an entity into statement parameters for insert and
 * update, readKey and the two readEntity methods turn cursor rows back into entities, and
 * updateKeyAfterInsert writes the new row id back. Column positions are shared by the Properties
 * ordinals, the CREATE TABLE column order, the 1-based bind indexes and the 0-based cursor
 * offsets, so all four must change together. The daoSession field is handed to each entity this
 * DAO attaches, and findByServiceId builds one query lazily and reuses it per thread.
 */
package ar.com.raltarex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.List;

/** 
 * DAO for table "NOTIFICATION".
*/
public class NotificationDao extends de.greenrobot.dao.AbstractDao<Notification, Long> {

    /**
     * Must match the quoted table name in createTable's CREATE TABLE statement.
     */
    public static final String TABLENAME = "NOTIFICATION";

    /**
     * Properties of entity Notification.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (the true flag) on the _id column. Each Property's ordinal
         * equals its cursor offset in readEntity and is one less than its bind index in
         * bindValues; for example, Title is ordinal 2, read at offset 2 and bound at index 3.
         */
        public final static de.greenrobot.dao.Property Id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
        public final static de.greenrobot.dao.Property ObjectId = new de.greenrobot.dao.Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static de.greenrobot.dao.Property Title = new de.greenrobot.dao.Property(2, String.class, "title", false, "TITLE");
        public final static de.greenrobot.dao.Property Text = new de.greenrobot.dao.Property(3, String.class, "text", false, "TEXT");
        public final static de.greenrobot.dao.Property FileUrl = new de.greenrobot.dao.Property(4, String.class, "fileUrl", false, "FILE_URL");
        public final static de.greenrobot.dao.Property FileName = new de.greenrobot.dao.Property(5, String.class, "fileName", false, "FILE_NAME");
        public final static de.greenrobot.dao.Property DownloadId = new de.greenrobot.dao.Property(6, Long.class, "downloadId", false, "DOWNLOAD_ID");
        public final static de.greenrobot.dao.Property IsNew = new de.greenrobot.dao.Property(7, Boolean.class, "isNew", false, "IS_NEW");
        public final static de.greenrobot.dao.Property Date = new de.greenrobot.dao.Property(8, Date.class, "date", false, "DATE");
        public final static de.greenrobot.dao.Property UpdatedAt = new de.greenrobot.dao.Property(9, Date.class, "updatedAt", false, "UPDATED_AT");
        /**
         * ServiceId is a primitive long to match the NOT NULL SERVICE_ID column, so it is always
         * bound and read without a null check.
         */
        public final static de.greenrobot.dao.Property ServiceId = new de.greenrobot.dao.Property(10, long.class, "serviceId", false, "SERVICE_ID");
    }

    /**
     * Kept so attachEntity can give the session to each entity this DAO attaches.
     */
    private DaoSession daoSession;

    /**
     * Built on the first call to findByServiceId and then reused; its null check runs under
     * synchronized(this).
     */
    private de.greenrobot.dao.query.Query<Notification> serviceIdQuery;

    public NotificationDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Both statements get the same prefix, so with ifNotExists true a repeat call leaves the
        // existing table and index in place instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"NOTIFICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
                "\"TITLE\" TEXT NOT NULL ," + // 2: title
                "\"TEXT\" TEXT," + // 3: text
                "\"FILE_URL\" TEXT," + // 4: fileUrl
                "\"FILE_NAME\" TEXT," + // 5: fileName
                "\"DOWNLOAD_ID\" INTEGER," + // 6: downloadId
                "\"IS_NEW\" INTEGER," + // 7: isNew
                "\"DATE\" INTEGER," + // 8: date
                "\"UPDATED_AT\" INTEGER," + // 9: updatedAt
                "\"SERVICE_ID\" INTEGER NOT NULL );"); // 10: serviceId
        // Speeds lookups by object id. The UNIQUE constraint above already refuses a second row
        // with the same non-null OBJECT_ID, while SQLite lets several rows hold NULL.
        db.execSQL("CREATE INDEX " + constraint + "IDX_NOTIFICATION_OBJECT_ID ON NOTIFICATION" +
                " (\"OBJECT_ID\");");
    }

    /** Binds the entity's values to the statement. */
    @Override
    protected void bindValues(SQLiteStatement stmt, Notification entity) {
        // The statement is reused across entities. Clearing it first makes each parameter skipped
        // below for a null value bind as SQL NULL, rather than keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id unbound, so SQLite assigns a new row id on insert;
            // updateKeyAfterInsert then stores that id.
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
        // Bound without a null check because TITLE is NOT NULL; Android's bindString throws
        // IllegalArgumentException for a null value.
        stmt.bindString(3, entity.getTitle());
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
 
        String fileUrl = entity.getFileUrl();
        if (fileUrl != null) {
            stmt.bindString(5, fileUrl);
        }
 
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(6, fileName);
        }
 
        // DOWNLOAD_ID is bound from getSourceId and IS_NEW below from getIsRead. readEntity writes
        // the two columns back through setSourceId and setIsRead.
        Long downloadId = entity.getSourceId();
        if (downloadId != null) {
            stmt.bindLong(7, downloadId);
        }
 
        Boolean isNew = entity.getIsRead();
        if (isNew != null) {
            // Booleans are stored as 1 or 0 in an INTEGER column, and readEntity turns any nonzero
            // value back into true.
            stmt.bindLong(8, isNew ? 1L: 0L);
        }
 
        Date date = entity.getDate();
        if (date != null) {
            // Dates are stored as epoch milliseconds from getTime and rebuilt with new Date(long)
            // on read.
            stmt.bindLong(9, date.getTime());
        }
 
        Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(10, updatedAt.getTime());
        }
        stmt.bindLong(11, entity.getServiceId());
    }

    /** Attaches the entity to this DAO's session. */
    @Override
    protected void attachEntity(Notification entity) {
        // Keeps the base class behaviour first, then gives the entity this DAO's session.
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /** Reads the primary key from the cursor. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor. A NULL _id yields null
        // rather than the 0 that getLong would return.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Reads a new entity from the cursor. */
    @Override
    public Notification readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order. Each nullable column is tested with isNull first,
        // because getLong and getShort return 0 for NULL, which would look like a stored 0 or
        // false. TITLE is read directly since it is NOT NULL.
        Notification entity = new Notification( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // text
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // fileUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fileName
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // downloadId
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isNew
            cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)), // date
            cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)), // updatedAt
            cursor.getLong(offset + 10) // serviceId
        );
        return entity;
    }
     
    /** Reads the cursor's values into an existing entity. */
    @Override
    public void readEntity(Cursor cursor, Notification entity, int offset) {
        // Uses the same column mapping as the constructing readEntity but writes into an existing
        // entity, so every field is overwritten, nulls included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.getString(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFileUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFileName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSourceId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setIsRead(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setDate(cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)));
        entity.setUpdatedAt(cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)));
        entity.setServiceId(cursor.getLong(offset + 10));
     }
    
    /** Stores the row id assigned on insert as the entity's key. */
    @Override
    protected Long updateKeyAfterInsert(Notification entity, long rowId) {
        // For an INTEGER PRIMARY KEY column, SQLite's row id is the _id value, so the returned
        // rowId is also the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** Returns the entity's key, or null for a null entity. */
    @Override
    public Long getKey(Notification entity) {
        // Both a null entity and an entity not yet inserted, whose id is null, give null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    /** Returns the notifications of the given service. */
    public List<Notification> findByServiceId(long serviceId) {
        // Only the lazy build is locked, so concurrent first calls still build the query just
        // once.
        synchronized (this) {
            if (serviceIdQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<Notification> queryBuilder = queryBuilder();
                // eq(null) leaves placeholder parameter 0, which setParameter below fills on each
                // call.
                queryBuilder.where(Properties.ServiceId.eq(null));
                serviceIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives an instance for the calling thread, so setting its parameter does
        // not race with other threads using the shared query.
        de.greenrobot.dao.query.Query<Notification> query = serviceIdQuery.forCurrentThread();
        query.setParameter(0, serviceId);
        // Copied into a new ArrayList that the caller may modify; no match gives an empty list.
        return new java.util.ArrayList<>(query.list());
    }

    /**
     * true tells the base class that Notification has setters, so the three-argument readEntity
     * can refresh an existing instance in place.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
