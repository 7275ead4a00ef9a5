/*
 * Maps Extra objects to rows of the EXTRA SQLite table through greenDAO's AbstractDao. The column
 * order in createTable, the Properties ordinals, the bind indexes in bindValues (one higher,
 * because SQLite parameters count from 1) and the cursor offsets in readEntity all follow the same
 * six-field sequence. The daoSession kept at construction is handed to every entity the base class
 * attaches, which lets Extra resolve its areas and phones and call delete, update and refresh on
 * itself.
 */
package ar.com.raltarex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class ExtraDao extends de.greenrobot.dao.AbstractDao<Extra, Long> {

	public static final String TABLENAME = "EXTRA";

	public static class Properties {
		public final static de.greenrobot.dao.Property id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
		public final static de.greenrobot.dao.Property objectId = new de.greenrobot.dao.Property(1, String.class, "objectId", false, "OBJECT_ID");
		public final static de.greenrobot.dao.Property updatedAt = new de.greenrobot.dao.Property(2, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
		/**
		 * Holds the PostMode ordinal written by Extra.setPostMode, stored as a plain INTEGER.
		 */
		public final static de.greenrobot.dao.Property pendingAPIAction = new de.greenrobot.dao.Property(3, Integer.class, "pendingAPIAction", false, "PENDING_APIACTION");
		public final static de.greenrobot.dao.Property notes = new de.greenrobot.dao.Property(4, String.class, "notes", false, "NOTES");
		public final static de.greenrobot.dao.Property refNumber = new de.greenrobot.dao.Property(5, String.class, "refNumber", false, "REF_NUMBER");
	};

	/**
	 * Kept separately because attachEntity must pass it to each entity the base class attaches.
	 */
	private DaoSession daoSession;

	

	public ExtraDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
		this.daoSession = daoSession;
	}
	
	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		db.execSQL("CREATE TABLE " + constraint + "\"EXTRA\" (" +
				"\"_id\" INTEGER PRIMARY KEY ," + // 0: id
				"\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
				"\"UPDATED_AT\" INTEGER," + // 2: updatedAt
				"\"PENDING_APIACTION\" INTEGER," + // 3: pendingAPIAction
				"\"NOTES\" TEXT," + // 4: notes
				"\"REF_NUMBER\" TEXT);"); // 5: refNumber
		db.execSQL("CREATE INDEX " + constraint + "IDX_EXTRA_OBJECT_ID ON EXTRA"
				+ " (\"OBJECT_ID\");");
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, Extra entity) {
		// Clearing is required because null fields below are skipped rather than bound, and a
		// cleared parameter is NULL.
		stmt.clearBindings();
 
		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}
 
		String objectId = entity.getObjectId();
		if (objectId != null) {
			stmt.bindString(2, objectId);
		}
 
		java.util.Date updatedAt = entity.getUpdatedAt();
		if (updatedAt != null) {
			// Stored as epoch milliseconds; readEntity rebuilds the Date from that number.
			stmt.bindLong(3, updatedAt.getTime());
		}
 
		Integer pendingAPIAction = entity.getPendingAPIAction();
		if (pendingAPIAction != null) {
			stmt.bindLong(4, pendingAPIAction);
		}
 
		String notes = entity.getNotes();
		if (notes != null) {
			stmt.bindString(5, notes);
		}
 
		String refNumber = entity.getRefNumber();
		if (refNumber != null) {
			stmt.bindString(6, refNumber);
		}
	}

	/** @inheritdoc */
	@Override
	protected void attachEntity(Extra entity) {
		super.attachEntity(entity);
		// Without this the entity's session stays null, and its relation getters and its delete,
		// update and refresh throw DaoException.
		entity.setSession(daoSession);
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public Extra readEntity(Cursor cursor, int offset) {
		// Every column is nullable here, so each read is guarded by isNull; offset is where this
		// entity's columns begin in the row.
		Extra entity = new Extra(
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
			cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // updatedAt
			cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // pendingAPIAction
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // notes
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // refNumber
		);
		return entity;
	}
	 
	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, Extra entity, int offset) {
		// Overwrites all six fields of an existing instance, using the same offsets as the
		// constructor path above.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setUpdatedAt(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
		entity.setPendingAPIAction(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
		entity.setNotes(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setRefNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
	 }
	
	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(Extra entity, long rowId) {
		// _id is INTEGER PRIMARY KEY, so the SQLite row id is the key; storing it lets later
		// update and delete calls find the row.
		entity.setId(rowId);
		return rowId;
	}
	
    /** @inheritdoc */
    @Override
    public Long getKey(Extra entity) {
        // Returns null for a null entity or for one not yet inserted.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
