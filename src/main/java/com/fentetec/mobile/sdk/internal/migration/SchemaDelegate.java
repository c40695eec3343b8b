/*
 * Describes schema version 1 to Room's open helper: it creates and drops the three tables, stores
 * the identity hash, and checks on open that each table's live structure matches what is expected.
 * Lifecycle calls reach SdkDatabase_Impl through its static accessors, because RoomDatabase's
 * fields are protected and this class is in another package. onOpen must set the database and the
 * invalidation tracker before it tells the user callbacks.
 */
package com.fentetec.mobile.sdk.internal.migration;

import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.fentetec.mobile.sdk.internal.database.SdkDatabase_Impl;

import java.util.HashMap;
import java.util.HashSet;

public final class SchemaDelegate extends RoomOpenHelper.Delegate {
    public final SdkDatabase_Impl database;

    public SchemaDelegate(SdkDatabase_Impl database) {
        // Passes schema version 1 to the delegate; Room compares it with the version stored in the
        // file to decide whether to migrate.
        super(1);
        this.database = database;
    }

    @Override // androidx.room.RoomOpenHelper.Delegate
    public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
        // IF NOT EXISTS makes each create a no-op for a table that is already there; only token
        // and the event detail columns may hold null.
        supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `device` (`device_id` TEXT NOT NULL, `token` TEXT, `notifications_enabled` INTEGER NOT NULL, PRIMARY KEY(`device_id`))");
        supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `session_events` (`id` BLOB NOT NULL, `date` INTEGER NOT NULL, `code` TEXT NOT NULL, `session_hash` TEXT, `notification_id` TEXT, `notification_action` TEXT, `message_id` TEXT, `value` INTEGER, PRIMARY KEY(`id`))");
        supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `custom_events` (`id` BLOB NOT NULL, `date` INTEGER NOT NULL, `name` TEXT NOT NULL, `source` TEXT, `vars` TEXT, PRIMARY KEY(`id`))");
        // Room keeps its bookkeeping in room_master_table.
        supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the identity hash; INSERT OR REPLACE overwrites any older value instead of
        // failing on the duplicate key.
        supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd10f0995a547248b84516ff1da45a73d')");
    }

    @Override // androidx.room.RoomOpenHelper.Delegate
    public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
        supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `device`");
        supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `session_events`");
        supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `custom_events`");
        // The accessor is called again on every pass, and a null list means no callbacks are
        // registered, so nothing is notified.
        if (SdkDatabase_Impl.getCallbacks(this.database) != null) {
            int size = SdkDatabase_Impl.getCallbacks(this.database).size();
            for (int i = 0; i < size; i++) {
                // Callbacks learn of a destructive migration only after all three tables are gone.
                SdkDatabase_Impl.getCallbacks(this.database).get(i).onDestructiveMigration(supportSQLiteDatabase);
            }
        }
    }

    @Override // androidx.room.RoomOpenHelper.Delegate
    public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
        if (SdkDatabase_Impl.getCallbacks(this.database) != null) {
            int size = SdkDatabase_Impl.getCallbacks(this.database).size();
            for (int i = 0; i < size; i++) {
                // Runs after createAllTables, so callbacks see the new tables.
                SdkDatabase_Impl.getCallbacks(this.database).get(i).onCreate(supportSQLiteDatabase);
            }
        }
    }

    @Override // androidx.room.RoomOpenHelper.Delegate
    public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
        // The order matters: mDatabase and the invalidation tracker must be ready before onOpen
        // callbacks run and possibly query.
        SdkDatabase_Impl.setDatabase(this.database, supportSQLiteDatabase);
        SdkDatabase_Impl.initInvalidationTracker(this.database, supportSQLiteDatabase);
        if (SdkDatabase_Impl.getCallbacks(this.database) != null) {
            int size = SdkDatabase_Impl.getCallbacks(this.database).size();
            for (int i = 0; i < size; i++) {
                SdkDatabase_Impl.getCallbacks(this.database).get(i).onOpen(supportSQLiteDatabase);
            }
        }
    }

    @Override // androidx.room.RoomOpenHelper.Delegate
    public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
        // Drops full-text-search sync triggers before any migration step changes tables.
        DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
    }

    @Override // androidx.room.RoomOpenHelper.Delegate
    public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
        // The Column arguments are name, type, not-null, primary-key position, default and
        // creation source; position 1 puts device_id first in the key, and 0 leaves a column out
        // of it.
        HashMap hashMap = new HashMap(3);
        hashMap.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 1, null, 1));
        hashMap.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, 1));
        hashMap.put("notifications_enabled", new TableInfo.Column("notifications_enabled", "INTEGER", true, 0, null, 1));
        // The two empty sets mean no foreign keys and no indices are expected.
        TableInfo tableInfo = new TableInfo("device", hashMap, new HashSet(0), new HashSet(0));
        // Reads the table's actual structure from the open file so it can be compared with the
        // expected form.
        TableInfo read = TableInfo.read(supportSQLiteDatabase, "device");
        // Returns at the first mismatch, with both descriptions in the message, so later tables
        // are not checked.
        if (!tableInfo.equals(read)) {
            return new RoomOpenHelper.ValidationResult(false, "device(com.fentetec.mobile.sdk.internal.database.data.DeviceData).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
        }
        HashMap hashMap2 = new HashMap(8);
        hashMap2.put("id", new TableInfo.Column("id", "BLOB", true, 1, null, 1));
        hashMap2.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
        hashMap2.put("code", new TableInfo.Column("code", "TEXT", true, 0, null, 1));
        hashMap2.put("session_hash", new TableInfo.Column("session_hash", "TEXT", false, 0, null, 1));
        hashMap2.put("notification_id", new TableInfo.Column("notification_id", "TEXT", false, 0, null, 1));
        hashMap2.put("notification_action", new TableInfo.Column("notification_action", "TEXT", false, 0, null, 1));
        hashMap2.put("message_id", new TableInfo.Column("message_id", "TEXT", false, 0, null, 1));
        hashMap2.put("value", new TableInfo.Column("value", "INTEGER", false, 0, null, 1));
        TableInfo tableInfo2 = new TableInfo("session_events", hashMap2, new HashSet(0), new HashSet(0));
        TableInfo read2 = TableInfo.read(supportSQLiteDatabase, "session_events");
        if (!tableInfo2.equals(read2)) {
            return new RoomOpenHelper.ValidationResult(false, "session_events(com.fentetec.mobile.sdk.internal.database.data.SessionEvent).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
        }
        HashMap hashMap3 = new HashMap(5);
        hashMap3.put("id", new TableInfo.Column("id", "BLOB", true, 1, null, 1));
        hashMap3.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
        hashMap3.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        hashMap3.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, 1));
        hashMap3.put("vars", new TableInfo.Column("vars", "TEXT", false, 0, null, 1));
        TableInfo tableInfo3 = new TableInfo("custom_events", hashMap3, new HashSet(0), new HashSet(0));
        TableInfo read3 = TableInfo.read(supportSQLiteDatabase, "custom_events");
        // A success result with a null message is returned only once all three tables have
        // matched.
        if (tableInfo3.equals(read3)) {
            return new RoomOpenHelper.ValidationResult(true, null);
        }
        return new RoomOpenHelper.ValidationResult(false, "custom_events(com.fentetec.mobile.sdk.internal.database.data.CustomEvent).\n Expected:\n" + tableInfo3 + "\n Found:\n" + read3);
    }

    /**
     * Left empty: nothing is needed after migration.
     */
    @Override // androidx.room.RoomOpenHelper.Delegate
    public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
    }
}
