/*
 * Maps UserCompany objects to the USER_COMPANY table for greenDAO: it creates the table and its
 * objectId index, binds entity fields to insert and update statements, and reads rows back from
 * cursors. Column positions come from the Properties ordinals, which createTable, bindValues
 * (shifted by one) and both readEntity methods all follow. Entities are attached to the session
 * given to the constructor.
 */
package ar.com.raltarex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

public class UserCompanyDao extends de.greenrobot.dao.AbstractDao<UserCompany, Long> {

    public static final String TABLENAME = "USER_COMPANY";

    /**
     * Each Property's ordinal is the column index that readEntity reads, and AppQueries builds its
     * where and order clauses on these properties.
     */
    public static class Properties {
        public final static de.greenrobot.dao.Property Id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
        public final static de.greenrobot.dao.Property ObjectId = new de.greenrobot.dao.Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static de.greenrobot.dao.Property Name = new de.greenrobot.dao.Property(2, String.class, "name", false, "NAME");
        public final static de.greenrobot.dao.Property LogoUrl = new de.greenrobot.dao.Property(3, String.class, "logoUrl", false, "LOGO_URL");
        public final static de.greenrobot.dao.Property Color = new de.greenrobot.dao.Property(4, String.class, "color", false, "COLOR");
        public final static de.greenrobot.dao.Property PendingApiAction = new de.greenrobot.dao.Property(5, Integer.class, "pendingAPIAction", false, "PENDING_APIACTION");
        public final static de.greenrobot.dao.Property UpdatedAt = new de.greenrobot.dao.Property(6, Date.class, "updatedAt", false, "UPDATED_AT");
        public final static de.greenrobot.dao.Property ContactId = new de.greenrobot.dao.Property(7, Long.class, "contactId", false, "CONTACT_ID");
    }

    private DaoSession daoSession;

    public UserCompanyDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, both statements leave an existing table and index untouched; with
        // false, running them a second time fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER_COMPANY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"LOGO_URL\" TEXT," + // 3: logoUrl
                "\"COLOR\" TEXT," + // 4: color
                "\"PENDING_APIACTION\" INTEGER," + // 5: pendingAPIAction
                "\"UPDATED_AT\" INTEGER," + // 6: updatedAt
                "\"CONTACT_ID\" INTEGER);"); // 7: contactId
        // Create index
        db.execSQL("CREATE INDEX " + constraint + "IDX_USER_COMPANY_OBJECT_ID" + " ON " +
                "USER_COMPANY" + " (" + //
                "\"OBJECT_ID\");"); // 1: objectId
    }

    /**
     * The bind index is the column ordinal plus one, because SQLite parameters start at 1;
     * pendingAPIAction, at ordinal 5, goes to slot 6.
     */
    protected void bindValues(SQLiteStatement stmt, UserCompany entity) {
        // The statement is reused from one entity to the next, and clearing it first makes every
        // field skipped below bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getRowId();
        // A null id leaves slot 1 NULL, so SQLite assigns the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
        // NAME is NOT NULL and is bound without a check, so getTitle must return a non-null value;
        // Android's bindString throws IllegalArgumentException on null.
        stmt.bindString(3, entity.getTitle());
 
        String logoUrl = entity.getLogoUrl();
        if (logoUrl != null) {
            stmt.bindString(4, logoUrl);
        }
 
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(5, color);
        }
 
        Integer pendingActionCode = entity.getActionCode();
        if (pendingActionCode != null) {
            stmt.bindLong(6, pendingActionCode);
        }
 
        java.util.Date updatedDate = entity.getUpdatedAt();
        if (updatedDate != null) {
            // Dates are stored as epoch milliseconds and rebuilt the same way when read.
            stmt.bindLong(7, updatedDate.getTime());
        }
 
        Long contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindLong(8, contactId);
        }
    }

    /**
     * Gives each entity this DAO hands out the session it belongs to.
     */
    protected void attachEntity(UserCompany entity) {
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, which is non-zero when
        // several entities are read from one joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Constructor arguments must follow the Properties order; name is read without a NULL check
     * because its column is NOT NULL.
     */
    public UserCompany readEntity(Cursor cursor, int offset) {
        UserCompany entity = new UserCompany( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // logoUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // color
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // pendingAPIAction
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // updatedAt
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // contactId
        );
        return entity;
    }
     
    /**
     * Refreshes an existing entity in place from the cursor, in the same column order as the
     * constructor version.
     */
    public void readEntity(Cursor cursor, UserCompany entity, int offset) {
        entity.setRowId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setLogoUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setColor(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setActionCode(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUpdatedAt(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setContactId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /**
     * Copies the row id that SQLite assigned back into the entity after an insert, so the entity
     * and the identity scope agree on its key.
     */
    protected Long updateKeyAfterInsert(UserCompany entity, long rowId) {
        entity.setRowId(rowId);
        return rowId;
    }
    
    /**
     * A null entity yields a null key instead of throwing.
     */
    public Long getKey(UserCompany entity) {
        if(entity != null) {
            return entity.getRowId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO run update() on these entities.
        return true;
    }

}
