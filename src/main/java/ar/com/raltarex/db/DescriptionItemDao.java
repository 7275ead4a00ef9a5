/*
 * Maps DescriptionItem objects to rows of the DESCRIPTION_ITEM SQLite table through greenDAO's
 * AbstractDao base class. The six columns in createTable match the Properties ordinals and the
 * cursor offsets in readKey and both readEntity methods, so all of these must change together. On
 * insert the base class calls bindValues, and updateKeyAfterInsert then copies the new row id into
 * the entity's local id. findByContactId runs one cached, parameterised query for a contact's
 * items.
 */
package ar.com.raltarex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.List;

public class DescriptionItemDao extends de.greenrobot.dao.AbstractDao<DescriptionItem, Long> {

	public static final String TABLENAME = "DESCRIPTION_ITEM";

	public static class Properties {
		/**
		 * Each Property ordinal is its column's position in the table and in a cursor row, counted
		 * from the read offset; the last argument is the SQL column name.
		 */
		public final static de.greenrobot.dao.Property id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
		public final static de.greenrobot.dao.Property objectId = new de.greenrobot.dao.Property(1, String.class, "objectId", false, "OBJECT_ID");
		public final static de.greenrobot.dao.Property type = new de.greenrobot.dao.Property(2, Integer.class, "type", false, "TYPE");
		public final static de.greenrobot.dao.Property text = new de.greenrobot.dao.Property(3, String.class, "text", false, "TEXT");
		public final static de.greenrobot.dao.Property updatedAt = new de.greenrobot.dao.Property(4, Date.class, "updatedAt", false, "UPDATED_AT");
		public final static de.greenrobot.dao.Property contactId = new de.greenrobot.dao.Property(5, long.class, "contactId", false, "CONTACT_ID");
	};


	public DescriptionItemDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}
	
	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		db.execSQL("CREATE TABLE " + constraint + "\"DESCRIPTION_ITEM\" (" +
				"\"_id\" INTEGER PRIMARY KEY ," + // 0: id
				"\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
				"\"TYPE\" INTEGER," + // 2: type
				"\"TEXT\" TEXT," + // 3: text
				"\"UPDATED_AT\" INTEGER," + // 4: updatedAt
				"\"CONTACT_ID\" INTEGER NOT NULL );"); // 5: contactId
		db.execSQL("CREATE INDEX " + constraint + "IDX_DESCRIPTION_ITEM_OBJECT_ID ON DESCRIPTION_ITEM"
				+ " (\"OBJECT_ID\");");
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, DescriptionItem entity) {
		// The statement is reused, and null fields below are skipped rather than bound, so
		// clearing first is what makes them insert SQL NULL.
		stmt.clearBindings();
 
		Long id = entity.getLocalId();
		if (id != null) {
			stmt.bindLong(1, id);
		}
 
		String objectId = entity.getObjectId();
		if (objectId != null) {
			stmt.bindString(2, objectId);
		}
 
		Integer type = entity.getType();
		if (type != null) {
			stmt.bindLong(3, type);
		}
 
		String text = entity.getText();
		if (text != null) {
			stmt.bindString(4, text);
		}
 
		Date updatedAt = entity.getUpdatedAt();
		if (updatedAt != null) {
			stmt.bindLong(5, updatedAt.getTime());
		}
		// CONTACT_ID is NOT NULL, so this value is bound with no null check; it comes from
		// getPosition, and readEntity restores it through setPosition.
		stmt.bindLong(6, entity.getPosition());
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public DescriptionItem readEntity(Cursor cursor, int offset) {
		// Builds a new entity from one row. Every column except CONTACT_ID is null-checked,
		// because that column is NOT NULL and maps to a primitive long.
		DescriptionItem entity = new DescriptionItem(  
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
			cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // type
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // text
			cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)), // updatedAt
			cursor.getLong(offset + 5) // contactId
		);
		return entity;
	}
	 
	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, DescriptionItem entity, int offset) {
		entity.setLocalId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
		entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setUpdatedAt(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
		entity.setPosition(cursor.getLong(offset + 5));
	 }
	
	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(DescriptionItem entity, long rowId) {
		// _id is INTEGER PRIMARY KEY, so the SQLite row id is the key that later updates and
		// deletes use.
		entity.setLocalId(rowId);
		return rowId;
	}
	
    /** @inheritdoc */
    @Override
    public Long getKey(DescriptionItem entity) {
        return entity != null ? entity.getLocalId() : null;
    }
    
    /** Internal query for the items that belong to the contact with the given id. */
    public List<DescriptionItem> findByContactId(long contactId) {
        // The query is built once, lazily, and then shared; the lock keeps two threads from
        // building it at the same time.
        synchronized (this) {
            if (contactQuery == null) {
                de.greenrobot.dao.query.QueryBuilder<DescriptionItem> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; each call sets its value below.
                queryBuilder.where(Properties.contactId.eq(null));
                contactQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter
        // cannot race with other threads.
        de.greenrobot.dao.query.Query<DescriptionItem> query = contactQuery.forCurrentThread();
        query.setParameter(0, contactId);
        // The result is copied so the caller gets a list it can change on its own.
        return new java.util.ArrayList<>(query.list());
    }
 
    private de.greenrobot.dao.query.Query<DescriptionItem> contactQuery;

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
