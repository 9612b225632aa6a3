package storage

import android.util.Log
import java.io.InputStream

// Looks a number (digits without '+') up in an offline data file of lines
// "<digits>;<status>;<category>". Returns status and category, such as "13", or "0".
class DatabaseSearch(private val number: String, private val stream: InputStream, private val fileName: String) {
    fun search(): String {
        stream.bufferedReader().use { reader ->
            reader.lineSequence().forEach { line ->
                val fields = line.split(";")
                if (fields.size == 3 && fields[0] == number) {
                    Log.d("Callfilter", "Found " + number + " in " + fileName)
                    return fields[1] + fields[2]
                }
            }
        }
        Log.d("Callfilter", "Not in " + fileName)
        return "0"
    }
}
