package storage

import android.content.Context

// Looks a number up in the user's lists: Pair(status, name), or Pair(0, "") when not listed.
// With masks, an entry such as "+7495*" matches every number that starts with "+7495"; an exact
// entry goes before a mask.
class NumberChecker(context: Context) {
    fun check(context: Context, number: String, withMasks: Boolean): Pair<Int, String> {
        val db = CallLogDatabase(context).readableDatabase
        val cur = db.rawQuery("SELECT phone, name, status FROM Lists", null)
        var result = Pair(0, "")
        while (cur.moveToNext()) {
            val phone = cur.getString(0)
            if (phone == number || (withMasks && result.first == 0 && phone.endsWith("*") &&
                        number.startsWith(phone.dropLast(1)))) {
                result = Pair(cur.getInt(2), cur.getString(1))
                if (phone == number) break
            }
        }
        cur.close()
        db.close()
        return result
    }
}
