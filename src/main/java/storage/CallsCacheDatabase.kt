package storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// Answers of the online lookup, kept so that the number is found offline afterwards.
class CallsCacheDatabase(context: Context) : SQLiteOpenHelper(context, "callscache.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun ensureCreated() {
        writableDatabase.execSQL(CREATE)
    }

    companion object {
        private const val CREATE =
            "CREATE TABLE IF NOT EXISTS CallsCache (phone TEXT, timestamp INTEGER, type TEXT, type_data TEXT)"
    }
}
