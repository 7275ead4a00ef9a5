/*
 * Opens the database through DaoMaster.DevOpenHelper and creates all tables on first open, logging
 * under LOG_TAG. On upgrade it steps through one version at a time, so moving from 1 to 3 calls
 * upgradeToVersion for 2 and then for 3.
 */
package ar.com.raltarex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SchemaUpgradeHelper extends DaoMaster.DevOpenHelper {

	public static final String LOG_TAG = SchemaUpgradeHelper.class
			.getSimpleName();

	public SchemaUpgradeHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(LOG_TAG, "Creating tables for schema version 2");
		DaoMaster.createAllTables(db, false);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(LOG_TAG, "Migrating schema from version " + oldVersion + " to "
				+ newVersion);
		for (int targetVersion = oldVersion + 1; targetVersion <= newVersion; targetVersion++) {
			upgradeToVersion(db, targetVersion);
		}
	}

	private void upgradeToVersion(SQLiteDatabase db, int targetVersion) {
	}

}
