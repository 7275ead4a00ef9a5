/*
 * Defines the database schema at version 2: it creates the twelve entity tables, registers their
 * DAO classes with greenDAO's master, and opens sessions over the same database. DevOpenHelper
 * creates the tables on first open and leaves onUpgrade to subclasses. DaoMaster's constructor
 * fills daoConfigMap, and each new DaoSession copies its entries.
 */
package ar.com.raltarex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DaoMaster extends de.greenrobot.dao.AbstractDaoMaster {
    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, IF NOT EXISTS keeps tables that already exist; with false, SQLite
        // fails if a table is already there.
        CompanyDao.createTable(db, ifNotExists);
        UserCompanyDao.createTable(db, ifNotExists);
        DescriptionItemDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        ExtraDao.createTable(db, ifNotExists);
        ServiceDao.createTable(db, ifNotExists);
        NotificationDao.createTable(db, ifNotExists);
        PhoneDao.createTable(db, ifNotExists);
        AreaDao.createTable(db, ifNotExists);
        InternDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        CallLogEntryDao.createTable(db, ifNotExists);
    }
    
    /**
     * The class is abstract because SQLiteOpenHelper's onUpgrade is not implemented here, so
     * subclasses must supply it.
     */
    public static abstract class DevOpenHelper extends SQLiteOpenHelper {

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // SQLiteOpenHelper compares this version with the one stored in the file: it calls
            // onCreate for a new file and onUpgrade when the stored version is lower.
            super(context, name, factory, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version 2");
            createAllTables(db, false);
        }
        
    }
    
    public DaoMaster(SQLiteDatabase db) {
        // Each registerDaoClass adds a config for that DAO to daoConfigMap; DaoSession looks up
        // all twelve, so dropping a class here breaks session creation.
        super(db, 2);
        registerDaoClass(CompanyDao.class);
        registerDaoClass(UserCompanyDao.class);
        registerDaoClass(DescriptionItemDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(ExtraDao.class);
        registerDaoClass(ServiceDao.class);
        registerDaoClass(NotificationDao.class);
        registerDaoClass(PhoneDao.class);
        registerDaoClass(AreaDao.class);
        registerDaoClass(InternDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(CallLogEntryDao.class);
    }
    
    public DaoSession newSession() {
        // The Session identity scope keeps one object per key within the session, so loading the
        // same row twice returns the same instance.
        return new DaoSession(db, de.greenrobot.dao.identityscope.IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(de.greenrobot.dao.identityscope.IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
