package com.fentetec.mobile.sdk.internal.dao

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.DBUtil
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable

/*
 * The steps that Room's generated DAO code takes, shared by the DAO implementations here.
 */

/** Reads every row of [sql] (its ? bound to [args]) off the main thread; rows read as null are left out. */
internal suspend fun <T> RoomDatabase.readRows(sql: String, vararg args: String?, read: (Cursor) -> T?): List<T> {
    val query = RoomSQLiteQuery.acquire(sql, args.size)
    args.forEachIndexed { i, arg -> if (arg == null) query.bindNull(i + 1) else query.bindString(i + 1, arg) }
    return CoroutinesRoom.execute(this, false, DBUtil.createCancellationSignal()!!, Callable {
        withCursor(query) { cursor -> buildList { while (cursor.moveToNext()) read(cursor)?.let(::add) } }
    })
}

/** Runs [query] and reads its first row, or gives null when there is no row or its first column is null. */
internal fun <T> RoomDatabase.readFirst(query: RoomSQLiteQuery, read: (Cursor) -> T): T? =
    withCursor(query) { if (it.moveToFirst() && !it.isNull(0)) read(it) else null }

/** Runs [query], hands its cursor to [block], then closes the cursor and releases the query. */
private fun <R> RoomDatabase.withCursor(query: RoomSQLiteQuery, block: (Cursor) -> R): R {
    val cursor = DBUtil.query(this, query, false, null)
    try {
        return block(cursor)
    } finally {
        cursor.close()
        query.release()
    }
}

/** Runs [block] in a transaction off the main thread. */
internal suspend fun RoomDatabase.write(block: () -> Unit) {
    CoroutinesRoom.execute(this, true, Callable { block() })
}

/** Binds and runs this statement once. */
internal fun SharedSQLiteStatement.run(bind: (SupportSQLiteStatement) -> Unit = {}) {
    val statement = acquire()
    try {
        bind(statement)
        statement.executeUpdateDelete()
    } finally {
        release(statement)
    }
}

internal fun SupportSQLiteStatement.bindNullable(index: Int, value: String?) {
    if (value == null) bindNull(index) else bindString(index, value)
}

internal fun Cursor.string(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

internal fun statement(db: RoomDatabase, sql: String) = object : SharedSQLiteStatement(db) {
    override fun createQuery() = sql
}
