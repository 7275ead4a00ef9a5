/*
 * Maps Company entities to and from the COMPANY table for greenDAO's AbstractDao. createTable
 * builds the schema, and bindValues writes an entity into an insert or update statement. readKey
 * and the two readEntity methods turn cursor rows back into entities, and updateKeyAfterInsert
 * copies SQLite's row id into dbId. attachEntity gives each entity the shared DaoSession, which
 * Company needs for its lazy relations and for delete, update and refresh.
 */
package ar.com.raltarex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Maps Company rows to the COMPANY table; Properties ordinals, bind indexes (ordinal + 1) and
 * cursor offsets must stay in the same order.
 */
public class CompanyDao extends de.greenrobot.dao.AbstractDao<Company, Long> {

	public static final String TABLENAME = "COMPANY";

	/**
	 * Each Property carries its ordinal, Java type, field name, whether it is the primary key
	 * (only DbId) and its column name; queries built from these name the columns below.
	 */
	public static class Properties {
		public final static de.greenrobot.dao.Property DbId = new de.greenrobot.dao.Property(0, Long.class, "dbId", true, "_id");
		public final static de.greenrobot.dao.Property ObjectId = new de.greenrobot.dao.Property(1, String.class, "objectId", false, "OBJECT_ID");
		public final static de.greenrobot.dao.Property Name = new de.greenrobot.dao.Property(2, String.class, "name", false, "NAME");
		public final static de.greenrobot.dao.Property LogoUrl = new de.greenrobot.dao.Property(3, String.class, "logoUrl", false, "LOGO_URL");
		public final static de.greenrobot.dao.Property CoverUrl = new de.greenrobot.dao.Property(4, String.class, "coverUrl", false, "COVER_URL");
		public final static de.greenrobot.dao.Property Color = new de.greenrobot.dao.Property(5, String.class, "color", false, "COLOR");
		public final static de.greenrobot.dao.Property ContactCount = new de.greenrobot.dao.Property(6, Integer.class, "contactCount", false, "CONTACT_COUNT");
		public final static de.greenrobot.dao.Property UpdatedAt = new de.greenrobot.dao.Property(7, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
	};

	/**
	 * Kept here as well as in the superclass so attachEntity can hand it to each entity.
	 */
	private DaoSession daoSession;

	public CompanyDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
		this.daoSession = daoSession;
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// The same prefix goes on both the table and the index, so with true a second call on an
		// existing schema does nothing, while with false SQLite rejects it because the objects
		// already exist.
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		// OBJECT_ID is UNIQUE, so inserting a second row with an objectId already stored violates
		// the constraint; UPDATED_AT holds epoch milliseconds.
		db.execSQL("CREATE TABLE " + constraint + "\"COMPANY\" (" +
				"\"_id\" INTEGER PRIMARY KEY ," + // 0: dbId
				"\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
				"\"NAME\" TEXT," + // 2: name
				"\"LOGO_URL\" TEXT," + // 3: logoUrl
				"\"COVER_URL\" TEXT," + // 4: coverUrl
				"\"COLOR\" TEXT," + // 5: color
				"\"CONTACT_COUNT\" INTEGER," + // 6: contactCount
				"\"UPDATED_AT\" INTEGER);"); // 7: updatedAt
		db.execSQL("CREATE INDEX " + constraint + "IDX_COMPANY_OBJECT_ID ON COMPANY"
				+ " (\"OBJECT_ID\");");
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, Company entity) {
		// Statements are reused between entities, so earlier bindings are cleared first; a null
		// field then stays unbound and is written as NULL instead of the previous entity's value.
		stmt.clearBindings();
 
		Long dbId = entity.getDbId();
		if (dbId != null) {
			// Bind indexes start at 1, one above the column ordinals; a null dbId leaves the key
			// NULL, so SQLite assigns a new row id on insert.
			stmt.bindLong(1, dbId);
		}
 
		String objectId = entity.getObjectId();
		if (objectId != null) {
			stmt.bindString(2, objectId);
		}
 
		// The name is read through getTitle, which returns the name field.
		String name = entity.getTitle();
		if (name != null) {
			stmt.bindString(3, name);
		}
 
		String logoUrl = entity.getLogoUrl();
		if (logoUrl != null) {
			stmt.bindString(4, logoUrl);
		}
 
		String coverUrl = entity.getCoverUrl();
		if (coverUrl != null) {
			stmt.bindString(5, coverUrl);
		}
 
		String color = entity.getColor();
		if (color != null) {
			stmt.bindString(6, color);
		}
 
		Integer contactCount = entity.getContactCount();
		if (contactCount != null) {
			stmt.bindLong(7, contactCount);
		}
 
		java.util.Date updatedAt = entity.getUpdatedAt();
		if (updatedAt != null) {
			// Stored as epoch milliseconds; readEntity rebuilds the Date with new Date(long), so a
			// date of 1000 ms round-trips as 1000.
			stmt.bindLong(8, updatedAt.getTime());
		}
	}

	/** @inheritdoc */
	@Override
	protected void attachEntity(Company entity) {
		super.attachEntity(entity);
		// Without this session the entity's getContacts, getServices, delete, update and refresh
		// throw DaoException.
		entity.setSession(daoSession);
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, 0 for a plain query on this
        // table; the key is its first column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public Company readEntity(Cursor cursor, int offset) {
		// Builds a fresh entity; each isNull check keeps an SQL NULL as a Java null, which getLong
		// or getInt alone would not give.
		Company entity = new Company(
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // dbId
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // logoUrl
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // coverUrl
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // color
			cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // contactCount
			cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // updatedAt
		);
		return entity;
	}
	 
	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, Company entity, int offset) {
		// Overwrites an existing instance in place instead of creating one, so holders of that
		// reference see the reloaded values.
		entity.setDbId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setLogoUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setCoverUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setColor(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setContactCount(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
		entity.setUpdatedAt(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
	 }
	
	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(Company entity, long rowId) {
		// Example: inserting an entity with a null dbId that SQLite stores as row 42 sets dbId to
		// 42 and returns 42 as the key.
		entity.setDbId(rowId);
		return rowId;
	}
	
    /** @inheritdoc */
    @Override
    public Long getKey(Company entity) {
        // A null entity yields a null key instead of throwing.
        return entity != null ? entity.getDbId() : null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
        
}
