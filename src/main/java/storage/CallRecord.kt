package storage

// One screened call: type "1" blocked, "5" allowed (others: see ScreeningService); typeData is
// status, source marker and category, such as "103".
data class CallRecord(
    val phone: String,
    val time: String,
    var name: String,
    var type: String,
    var typeData: String,
    val extra: String = ""
) {
    // Set when the answer came from the online lookup, so that it is kept in CallsCache.
    var fromOnline = false
}
