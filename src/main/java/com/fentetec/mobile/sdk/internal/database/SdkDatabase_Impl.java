/*
 * Room-generated database implementation for three tables: device, session_events and
 * custom_events. Each DAO getter builds its DAO lazily and keeps it in a volatile field, using
 * double-checked locking. createOpenHelper links a RoomOpenHelper to a SchemaDelegate, which
 * reaches this class's protected RoomDatabase state through the three static accessors when tables
 * are created, dropped or opened. clearAllTables empties every table in one transaction and then
 * compacts the file.
 */
package com.fentetec.mobile.sdk.internal.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.fentetec.mobile.sdk.internal.dao.CustomEventDao;
import com.fentetec.mobile.sdk.internal.dao.CustomEventDaoImpl;
import com.fentetec.mobile.sdk.internal.dao.DeviceDao;
import com.fentetec.mobile.sdk.internal.dao.DeviceDaoImpl;
import com.fentetec.mobile.sdk.internal.dao.RoomSessionEventDao;
import com.fentetec.mobile.sdk.internal.dao.SessionEventDao;
import com.fentetec.mobile.sdk.internal.migration.SchemaDelegate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SdkDatabase_Impl extends SdkDatabase {
    /**
     * Each DAO field stays null until its getter first runs; volatile lets the unlocked fast path
     * see a fully built instance.
     */
    public volatile DeviceDaoImpl deviceDao;
    public volatile RoomSessionEventDao sessionEventDao;
    public volatile CustomEventDaoImpl customEventDao;

    // Accessors for protected RoomDatabase state, used by SchemaDelegate from another package.
    public static List<RoomDatabase.Callback> getCallbacks(SdkDatabase_Impl impl) {
        // Returns the callback list RoomDatabase holds, which can be null, so SchemaDelegate
        // checks for null before it loops.
        return impl.mCallbacks;
    }

    /**
     * SchemaDelegate.onOpen calls this before initInvalidationTracker, so mDatabase is set before
     * the tracker is initialised with the same handle.
     */
    public static void setDatabase(SdkDatabase_Impl impl, SupportSQLiteDatabase mDatabase) {
        impl.mDatabase = mDatabase;
    }

    public static void initInvalidationTracker(SdkDatabase_Impl impl, SupportSQLiteDatabase database) {
        impl.internalInitInvalidationTracker(database);
    }

    @Override // com.fentetec.mobile.sdk.internal.database.SdkDatabase
    public CustomEventDao customEventDao() {
        // Fast path with no lock once the DAO exists.
        if (this.customEventDao != null) {
            return this.customEventDao;
        }
        synchronized (this) {
            // Checked again under the lock so that two threads that both saw null still create
            // only one instance.
            if (this.customEventDao == null) {
                this.customEventDao = new CustomEventDaoImpl(this);
            }
            return this.customEventDao;
        }
    }

    @Override // com.fentetec.mobile.sdk.internal.database.SdkDatabase
    public DeviceDao deviceDao() {
        if (this.deviceDao != null) {
            return this.deviceDao;
        }
        synchronized (this) {
            if (this.deviceDao == null) {
                this.deviceDao = new DeviceDaoImpl(this);
            }
            return this.deviceDao;
        }
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Room forbids this on the main thread and fails here rather than blocking it.
        assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        try {
            // All three DELETEs share one transaction, so a failure part way rolls back every
            // table and none is left half cleared.
            beginTransaction();
            writableDatabase.execSQL("DELETE FROM `device`");
            writableDatabase.execSQL("DELETE FROM `session_events`");
            writableDatabase.execSQL("DELETE FROM `custom_events`");
            setTransactionSuccessful();
        } finally {
            // Runs even when a DELETE throws; setTransactionSuccessful was then skipped, so ending
            // the transaction rolls it back.
            endTransaction();
            // A full checkpoint moves write-ahead-log pages into the main file; the cursor it
            // returns is closed at once.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when this call was nested
            // inside a caller's still-open transaction.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    public InvalidationTracker createInvalidationTracker() {
        // The empty maps mean no shadow tables and no views; only these three table names are
        // watched for changes.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "device", "session_events", "custom_events");
    }

    @Override // androidx.room.RoomDatabase
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The first hash is the same identity hash that SchemaDelegate.createAllTables stores, and
        // RoomOpenHelper compares the two when it opens the file.
        return databaseConfiguration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(new RoomOpenHelper(databaseConfiguration, new SchemaDelegate(this), "d10f0995a547248b84516ff1da45a73d", "49617891a84754570f745381782c74a7")).build());
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // No auto-migrations are declared, so Room gets an empty list.
        return Arrays.asList(new Migration[0]);
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO maps to an empty list, meaning none of the three needs a type converter.
        HashMap hashMap = new HashMap();
        hashMap.put(DeviceDao.class, Collections.emptyList());
        hashMap.put(SessionEventDao.class, Collections.emptyList());
        hashMap.put(CustomEventDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override // com.fentetec.mobile.sdk.internal.database.SdkDatabase
    public SessionEventDao sessionEventDao() {
        if (this.sessionEventDao != null) {
            return this.sessionEventDao;
        }
        synchronized (this) {
            if (this.sessionEventDao == null) {
                this.sessionEventDao = new RoomSessionEventDao(this);
            }
            return this.sessionEventDao;
        }
    }
}
