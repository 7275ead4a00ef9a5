/*
 * Maps Message entities to and from the MESSAGE SQLite table through greenDAO's AbstractDao.
 * bindValues writes statement positions 1 to 7 in the column order that createTable declares.
 * readKey and both readEntity variants read the same columns at offsets from a cursor start, and
 * updateKeyAfterInsert stores the new row id back in the entity. attachEntity calls
 * Message.attach, so every entity this DAO returns can resolve its contact and area and can update
 * or delete itself. Two lookup methods each build one query lazily and reuse it through per-thread
 * copies.
 */
package ar.com.raltarex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.List;

/** 
 * DAO for table "MESSAGE".
*/
public class MessageDao extends de.greenrobot.dao.AbstractDao<Message, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 6 match the column order in createTable and the offsets used by
         * readEntity.
         */
        public final static de.greenrobot.dao.Property Id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
        public final static de.greenrobot.dao.Property ObjectId = new de.greenrobot.dao.Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static de.greenrobot.dao.Property Name = new de.greenrobot.dao.Property(2, String.class, "name", false, "NAME");
        public final static de.greenrobot.dao.Property Text = new de.greenrobot.dao.Property(3, String.class, "text", false, "TEXT");
        public final static de.greenrobot.dao.Property UpdatedAt = new de.greenrobot.dao.Property(4, Date.class, "updatedAt", false, "UPDATED_AT");
        /**
         * ContactId and AreaId are primitive long, matching the NOT NULL foreign-key columns.
         */
        public final static de.greenrobot.dao.Property ContactId = new de.greenrobot.dao.Property(5, long.class, "contactId", false, "CONTACT_ID");
        public final static de.greenrobot.dao.Property AreaId = new de.greenrobot.dao.Property(6, long.class, "areaId", false, "AREA_ID");
    }

    private DaoSession daoSession;

    /**
     * Each query is built on the first call to its lookup method and kept for every later call.
     */
    private de.greenrobot.dao.query.Query<Message> messagesByContactQuery;
    private de.greenrobot.dao.query.Query<Message> messagesByAreaQuery;
    
    public MessageDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The prefix is applied to both the table and the index, so calling again with ifNotExists
        // true leaves both alone.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"TEXT\" TEXT NOT NULL ," + // 3: text
                "\"UPDATED_AT\" INTEGER," + // 4: updatedAt
                "\"CONTACT_ID\" INTEGER NOT NULL ," + // 5: contactId
                "\"AREA_ID\" INTEGER NOT NULL );"); // 6: areaId
        // Indexes OBJECT_ID, the key used to match rows with objects from the network side.
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_OBJECT_ID ON MESSAGE" +
                " (\"OBJECT_ID\");");
    }

    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // The statement is reused, so clearing it stops a skipped nullable field from keeping the
        // previous entity's binding; skipped fields bind as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite picks a new row id for the INTEGER PRIMARY KEY.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
        // NAME and TEXT are NOT NULL, so they are bound without a null check.
        stmt.bindString(3, entity.getName());
        stmt.bindString(4, entity.getText());
 
        Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Dates are stored as epoch milliseconds.
            stmt.bindLong(5, updatedAt.getTime());
        }
        // Both foreign keys are primitives, so they are always bound; 0 is stored when the entity
        // never had them set.
        stmt.bindLong(6, entity.getContactId());
        stmt.bindLong(7, entity.getAreaId());
    }

    protected void attachEntity(Message entity) {
        super.attachEntity(entity);
        // Gives the entity the session and its MessageDao, which its lazy relations and its
        // delete, update and refresh need.
        entity.attach(daoSession);
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public Message readEntity(Cursor cursor, int offset) {
        // The offset lets the same reader work when MESSAGE columns do not start at cursor column
        // 0.
        Message entity = new Message(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.getString(offset + 2), // name
            cursor.getString(offset + 3), // text
            cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)), // updatedAt
            cursor.getLong(offset + 5), // contactId
            cursor.getLong(offset + 6) // areaId
        );
        return entity;
    }
     
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Overwrites every field of an existing entity in place. The cached contact and area are
        // left as they are, and getContact and getArea reload them only if the keys changed.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setText(cursor.getString(offset + 3));
        entity.setUpdatedAt(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setContactId(cursor.getLong(offset + 5));
        entity.setAreaId(cursor.getLong(offset + 6));
     }
    
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // Stores the SQLite row id in the entity, so later update and delete calls find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(Message entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    /** Returns the messages of the given contact. */
    public List<Message> findByContactId(long contactId) {
        // The lock guards only the one-time build, so concurrent first calls cannot create two
        // queries.
        synchronized (this) {
            if (messagesByContactQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<Message> queryBuilder = queryBuilder();
                // eq(null) sets parameter 0 as a placeholder, which is filled with the contact id
                // on each call.
                queryBuilder.where(Properties.ContactId.eq(null));
                messagesByContactQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's own instance, so setting the parameter does not
        // interfere with other threads.
        de.greenrobot.dao.query.Query<Message> query = messagesByContactQuery.forCurrentThread();
        query.setParameter(0, contactId);
        // The results are copied, so the caller gets a list it is free to change.
        return new java.util.ArrayList<>(query.list());
    }

    /** Returns the messages of the given area. */
    public List<Message> findByAreaId(long areaId) {
        // Same one-time build pattern as findByContactId, with its own cached query.
        synchronized (this) {
            if (messagesByAreaQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<Message> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.AreaId.eq(null));
                messagesByAreaQuery = queryBuilder.build();
            }
        }
        de.greenrobot.dao.query.Query<Message> query = messagesByAreaQuery.forCurrentThread();
        // Parameter 0 is the placeholder set by AreaId.eq(null) above.
        query.setParameter(0, areaId);
        return new java.util.ArrayList<>(query.list());
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
