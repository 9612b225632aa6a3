/*
 * Creates the three tables of calllog.db and records each screened call. insertRecord adds a
 * CallLog row and a RecentCalls row stamped with the current second. When the answer came from the
 * online lookup, it also adds a CallsCache row in callscache.db, so the number can be answered
 * offline later.
 */
package storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// The app's own call log, the numbers of recent calls and the user's lists (status 1 black, 5 white).
class CallLogDatabase(private val context: Context) : SQLiteOpenHelper(context, "calllog.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE RecentCalls (phone TEXT, timestamp INTEGER)")
        db.execSQL("CREATE TABLE CallLog (phone TEXT, time TEXT, name TEXT, type TEXT, type_data TEXT, recent INTEGER)")
        db.execSQL("CREATE TABLE Lists (phone TEXT, name TEXT, status INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insertRecord(rec: CallRecord, isRecent: Int) {
        // Whole seconds since the epoch, shared by the RecentCalls row and the CallsCache row of
        // this call.
        val now = System.currentTimeMillis() / 1000
        val db = writableDatabase
        db.insert("CallLog", null, ContentValues().apply {
            put("phone", rec.phone)
            put("time", rec.time)
            put("name", rec.name)
            put("type", rec.type)
            put("type_data", rec.typeData)
            put("recent", isRecent)
        })
        db.insert("RecentCalls", null, ContentValues().apply {
            put("phone", rec.phone)
            put("timestamp", now)
        })
        // Closing here ends the helper's shared connection; the next writableDatabase call opens
        // it again.
        db.close()
        if (rec.fromOnline) {
            val cache = CallsCacheDatabase(context).writableDatabase
            cache.insert("CallsCache", null, ContentValues().apply {
                put("phone", rec.phone)
                put("timestamp", now)
                put("type", rec.type)
                put("type_data", rec.typeData)
            })
            cache.close()
        }
    }
}
