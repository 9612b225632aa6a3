/*
 * Screens each incoming call and answers the telephony framework with an allow or reject response,
 * based on user settings and several sources for the number. onScreenCall is the only entry point.
 * It lets outgoing calls and calls during a disable window through and handles hidden numbers. It
 * then normalises the number and checks, in order, NumberChecker's lists, device contacts, an
 * optional online lookup, the CallsCache table and finally on-disk prefix database files. Call
 * records carry a type string ("1" is rejected, "5" allowed, "2", "4" and "6" come from the
 * contact rules) and a typeData string whose third and last characters pick the labels shown to
 * the user. A number whose newest RecentCalls timestamp is under four minutes old is handled as a
 * repeat and gets fewer notices.
 */
package callfilter.app.services

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.PersistableBundle
import android.os.StrictMode
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.CallScreeningService.CallResponse
import android.telephony.PhoneNumberUtils
import android.util.Log
import androidx.core.content.ContextCompat
import callfilter.app.R
import callfilter.app.receivers.UpdateReceiver
import com.google.firebase.crashlytics.FirebaseCrashlytics
import helpers.AskPrompter
import helpers.CacheCleaner
import helpers.Notifier
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import scheduling.UpdateTimer
import storage.CallLogDatabase
import storage.CallRecord
import storage.CallsCacheDatabase
import storage.DatabaseSearch
import storage.NumberChecker

/**
 * Verdicts go out through respondToCall with responses from buildAllowResponse or
 * buildRejectResponse. Every call-related preference is read from the "Settings" file, except the
 * block counter ("Main") and the lookup key ("Security").
 */
class ScreeningService : CallScreeningService() {
    /**
     * Reports whether the line "db<code>.zdata" appears in zzdata/index.dat under the app's files
     * directory. Any exception while reading, such as a missing index file, counts as found, so
     * the callers' follow-up (a Crashlytics report or a cache clean) still runs.
     */
    private fun isInIndexFile(substring: String): Boolean {
        // Compared to each whole line for equality: substring "123" matches only a line reading
        // exactly db123.zdata.
        val findValue = "db" + substring + ".zdata"
        val indexFilePath = applicationContext.filesDir.toString() + "/" + "zzdata/index.dat"
        return try {
            val indexFile = File(indexFilePath)
            // forEach is inline, so the return inside the lambda exits isInIndexFile at the first
            // match.
            indexFile.readLines().forEach { element ->
                if (element == findValue) return true
            }
            false
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Maps one character of typeData, its last one at the call sites, to a display label. For
     * example, typeData "193" ends in "3" and yields sCat_3. "0" gives the literal "undef", which
     * notifyAlert treats as nothing to show, and any character outside 0–9 falls back to the
     * hidden-number label.
     */
    private fun getCategoryName(id: String): String {
        return when (id) {
            "1" -> getString(R.string.sCat_1)
            "2" -> getString(R.string.sCat_2)
            "3" -> getString(R.string.sCat_3)
            "4" -> getString(R.string.sCat_4)
            "5" -> getString(R.string.sCat_5)
            "6" -> getString(R.string.sCat_6)
            "7" -> getString(R.string.sCat_7)
            "8" -> getString(R.string.sCat_8)
            "9" -> getString(R.string.sScreenBlackList)
            "0" -> "undef"
            else -> getString(R.string.hiddenNum)
        }
    }

    /**
     * Treats a number as recent when its newest RecentCalls timestamp, in epoch seconds, is under
     * 240 seconds old. For example, a last call at t=1000 checked at t=1200 gives 200 < 240, so
     * the call is recent. With no row, rc stays 1, so rightNow − 1 is far above 240 and the result
     * is false.
     */
    private fun isRecentCall(telNumber: String): Boolean {
        val callsLogDatabase = CallLogDatabase(this)
        val rightNow = (System.currentTimeMillis() / 1000).toInt()
        val db = callsLogDatabase.readableDatabase
        var rc = 1
        val query = "SELECT timestamp FROM RecentCalls WHERE phone = ? ORDER BY timestamp DESC LIMIT 1"
        var cur: Cursor? = null
        try {
            cur = db.rawQuery(query, arrayOf(telNumber))
        } catch (e: SQLiteException) {
            // A failed query leaves rc at 1, so this path also reports the call as not recent.
            return (rightNow - rc) < 4 * 60
        }
        // LIMIT 1 makes the count 0 or 1, and only a hit replaces the default of 1.
        if(cur.count == 1) {
            cur.moveToFirst()
            rc = cur.getInt(cur.getColumnIndex("timestamp"))
        }
        cur.close()
        db.close()
        return (rightNow - rc) < 4 * 60
    }

    /**
     * Returning false tells the system not to call onRebind when a client binds again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        return false
    }

    /**
     * Schedules a job that receives the number without its leading '+' and the block time in
     * epoch seconds. The number must not be empty.
     */
    private fun scheduleBlockNotifier(sphone: String) {
        // Epoch seconds truncated to Int, the same unit isRecentCall compares against.
        val now = (System.currentTimeMillis() / 1000).toInt()
        val shortNum = if(sphone[0].toString() == "+") sphone.substring(1) else sphone
        val b = PersistableBundle().apply {
            putString("phone", shortNum)
            putInt("timestamp", now)
        }

        // The job id is fixed, so scheduling again replaces a pending notifier job with the same
        // id. If several numbers are blocked before the job starts, only the latest number's
        // extras remain.
        val builder = JobInfo.Builder(1766, ComponentName(packageName, BlockNotifierService::class.java.name))
        val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler

        // Any network type is accepted, but the job still waits until some connectivity exists.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        builder.setExtras(b)

        jobScheduler.schedule(builder.build())
    }

    // Notify user about current call if we decided to accept the call
    private fun notifyAlert(callDetails : Call.Details, text: String, codeStatus: Int, who: String) {
        // The "undef" label, which getCategoryName returns for category "0", suppresses every
        // alert.
        if(text != "undef") {
            // Passive mode shows the alert for any codeStatus and sends an allow response at once.
            if (applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                        .getBoolean("passiveMode", false)
            ) {
                startAlertService(
                    this,
                    text,
                    codeStatus,
                    who
                )
                respondToCall(callDetails, buildAllowResponse())
            } else {
                val sharedPreference: SharedPreferences? =
                    applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                // Without passive mode, only hybrid mode combined with codeStatus 5 shows the
                // alert. With neither mode on, or with code 1 in hybrid mode, the method does
                // nothing.
                if (sharedPreference?.getBoolean("hybridMode", false)!!) {
                    if (codeStatus == 5) {
                        startAlertService(
                            this,
                            text,
                            codeStatus,
                            who
                        )
                        respondToCall(callDetails, buildAllowResponse())
                    }
                }
            }
        }
    }

    // Logging call logic for outgoing, incoming or completed calls
    private fun logCall(c: CallRecord, isRecent: Int) {
        val callLogDatabase = CallLogDatabase(this)
        val tz = TimeZone.getDefault()
        // Local time as day.month.year hour:minute, with no leading zero on the hour.
        var df = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault())
        df.timeZone = tz
        var callTime: String = df.format(Date())
        var rec = CallRecord(c.phone, callTime, c.name, c.type, c.typeData)
        // fromOnline is set after construction, so the copy keeps the online flag of c.
        rec.fromOnline = c.fromOnline
        val sharedPreferences: SharedPreferences? =
            applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        val notAsk = sharedPreferences?.getBoolean("notAsk", false) ?: false
        // Types 1, 2, 4, 5 and 6 count as already categorised. Any other type, such as "0" for a
        // number no source knew, prompts the user for a category on a first call (isRecent 0)
        // unless notAsk is set.
        if(c.type != "1" && c.type != "5" && c.type != "6" && c.type != "2" && c.type != "4") {
            if(isRecent == 0 && !notAsk) {
                // Ask user for new category of unknown phone
                AskPrompter(applicationContext).ask(c.phone)
            }
        }
        // The record is inserted whether or not the prompt was shown.
        callLogDatabase.insertRecord(rec, isRecent)
    }

    // Logging call but with additional status (as known contact or blocked call)
    private fun logCallWithType(c: CallRecord, type: Int) {
        // Only type 1 logs a blocked record. Every other value, including the 5 passed for
        // contacts, logs a known-contact record. Only the phone and time of c are kept, and the
        // name is left empty.
        val callLogDatabase = CallLogDatabase(this)
        val tz = TimeZone.getDefault()
        var df = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault())
        df.timeZone = tz
        var callTime: String = df.format(Date())
        var rec: CallRecord = if(type == 1) CallRecord(c.phone, callTime, "", "2", "209") // blocked call
        else CallRecord(c.phone, callTime, "", "4", "409") // known  contact
        callLogDatabase.insertRecord(rec, 0)
    }

    /**
     * Picks the label from the third character of typeData, so typeData needs at least three
     * characters. For example, "1091" gives '9' (blacklist label), "1000" gives '0' (hidden
     * number) and an offline "103" gives '3'.
     */
    private fun notifyBlockedCall(c: CallRecord) {
        val sharedPreferences: SharedPreferences? =
            applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // Defaults to true when the key was never written.
        val notifyIfBlocking: Boolean = sharedPreferences?.getBoolean("notifyIfBlocking", true) ?: false
        if(notifyIfBlocking) {
            val notifier = Notifier(applicationContext)
            val reason = when (c.typeData[2].toString()) {
                "1" -> getString(R.string.sCat_1)
                "2" -> getString(R.string.sCat_2)
                "3" -> getString(R.string.sCat_3)
                "4" -> getString(R.string.sCat_4)
                "5" -> getString(R.string.sCat_5)
                "6" -> getString(R.string.sCat_6)
                "7" -> getString(R.string.sCat_7)
                "8" -> getString(R.string.sCat_8)
                "9" -> getString(R.string.sScreenBlackList)
                "0" -> getString(R.string.hiddenNum)
                else -> ""
            }
            // A name of "0" or "" shows the label alone; any other name is appended after a comma.
            var showName = true
            if (c.name == "0")
                showName = false
            notifier.show(c.phone, if (c.name != "" && showName) reason + ", " + c.name else reason)
        }
    }

    /**
     * Read-modify-write of the lifetime block count in the "Main" preferences. apply() commits in
     * memory at once and writes to disk asynchronously.
     */
    private fun incrementBlockCounter() {
        val sharedPreferences = applicationContext.getSharedPreferences("Main", Context.MODE_PRIVATE)
        val blockCounter = sharedPreferences.getInt("blockCounter", 0)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putInt("blockCounter", blockCounter + 1)
        editor.apply()
    }

    /**
     * startAlertService and buildAllowResponse are public and need no service instance; isContact
     * is private to this class.
     */
    companion object {
        /**
         * Looks the number up through the PhoneLookup filter URI, which matches by phone number
         * rather than by exact text, and any returned row means a contact exists. A null cursor
         * yields false. The callers check READ_CONTACTS first, because this query needs that
         * permission.
         */
        private fun isContact(context: Context, phoneNumber: String) : Boolean {
            var contactExists = false
            // encode the phone number and build the filter URI
            val contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))

            // query time
            val cur =
                context.contentResolver.query(
                    contactUri,
                    arrayOf(ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME),
                    null, null, null
                )

            try {
                if (cur != null && cur.moveToFirst()) {
                    contactExists = true
                }
            } finally {
                // Runs even if moveToFirst throws, so the cursor is always released.
                cur?.close()
            }
            return contactExists
        }

        /**
         * Starts AlertService with the label, code and name as extras. From Android O the
         * foreground variant is used, and any failure to start is logged and swallowed so
         * screening carries on.
         */
        fun startAlertService(context: Context, text: String, type: Int, who: String) {
            val serviceIntent = Intent(context, AlertService::class.java)
            if (!"CALL".isBlank()) {
                serviceIntent.putExtra("CALL", "CALL")
                serviceIntent.putExtra("text", text)
                serviceIntent.putExtra("type", type)
                serviceIntent.putExtra("who", who)
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(serviceIntent)
                else
                    context.startService(serviceIntent)
            } catch (e: Exception) {
                Log.d("Callfilter", "Service is already down")
            }
        }

        /**
         * Lets the call ring normally and keeps it in the call log and in notifications.
         */
        fun buildAllowResponse(): CallResponse {
            return CallResponse.Builder()
                .setDisallowCall(false)
                .setRejectCall(false)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build()
        }
    }

    /**
     * Every variant disallows the call and keeps it out of the call log and notifications. On Q
     * and later, muteCalls silences the call instead of rejecting it. The version check guards
     * setSilenceCall, which exists only from Q.
     */
    private fun buildRejectResponse(): CallResponse {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val sharedPreferences: SharedPreferences? = applicationContext.getSharedPreferences("Settings",
                Context.MODE_PRIVATE)
            val muteCalls = sharedPreferences?.getBoolean("muteCalls", false) ?: false
            return if(muteCalls){
                CallResponse.Builder()
                    .setDisallowCall(true)
                    .setSilenceCall(true)
                    .setSkipCallLog(true)
                    .setSkipNotification(true)
                    .build()
            }else{
                CallResponse.Builder()
                    .setDisallowCall(true)
                    .setRejectCall(true)
                    .setSkipCallLog(true)
                    .setSkipNotification(true)
                    .build()
            }
        } else {
            return CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSkipCallLog(true)
                .setSkipNotification(true)
                .build()
        }
    }

    /**
     * Each check that reaches a verdict responds and returns, so later sources run only when the
     * earlier ones found nothing.
     */
    override fun onScreenCall(callDetails: Call.Details) {
        var rawNumber: String
        val updateSchedulerFlag = UpdateTimer.isScheduled(this)

        if(!updateSchedulerFlag) {
            val sharedPreferences = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            var updateTimeDelay: Long = sharedPreferences?.getInt("updateTime", 24)?.toLong() ?: 24
            // Converts the hours in updateTime (default 24) to milliseconds: 24 × 3600 × 1000 =
            // 86,400,000.
            updateTimeDelay *= 3600*1000
            UpdateTimer.schedule(this, updateTimeDelay)
        }

        UpdateReceiver().register(applicationContext)

        if (SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, outgoing calls are allowed without any lookup or logging.
            if (callDetails.callDirection == Call.Details.DIRECTION_OUTGOING) {
                respondToCall(callDetails, buildAllowResponse())
                return
            }
        }

        // A missing or unreadable handle is handled as a hidden number.
        rawNumber = try {
            callDetails.handle.schemeSpecificPart
        } catch (e: NullPointerException) {
            "hidden"
        } catch (e: IllegalStateException) {
            "hidden"
        }

        val sharedPreferences: SharedPreferences? = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // disable holds a deadline in epoch milliseconds. Until then every call is allowed without
        // screening or logging, and 0 (unset) never disables.
        val disabledUntil = sharedPreferences?.getLong("disable", 0) ?: 0L
        val currentTime = System.currentTimeMillis()

        if(disabledUntil > currentTime) {
            respondToCall(callDetails, buildAllowResponse())
        } else {
            if(rawNumber == "hidden") {
                val sharedPreferences: SharedPreferences? =
                    applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                // Hidden calls are recorded as type "1" when blocked and "5" when allowed. Only a
                // blocked one gets the block notice, where the '0' third character of its
                // typeData selects the hidden-number label.
                val blockHidden = sharedPreferences?.getBoolean("blockHiddenSet", false) ?: false
                // blockHiddenSet decides the verdict, and both records use the hidden-number label
                // as their phone value.
                if (blockHidden) {
                    val recHiddenCall =
                        CallRecord(getString(R.string.hiddenNum), "", "", "1", "1000")
                    notifyBlockedCall(recHiddenCall)
                    logCall(recHiddenCall, 0)
                    // Both branches pass codeStatus 1, so in hybrid mode no alert is shown for
                    // hidden calls.
                    notifyAlert(callDetails, getString(R.string.hiddenNum), 1, "")
                    respondToCall(callDetails, buildRejectResponse())
                } else {
                    val recHiddenCall =
                        CallRecord(getString(R.string.hiddenNum), "", "", "5", "5000")
                    logCall(recHiddenCall, 0)
                    notifyAlert(callDetails, getString(R.string.hiddenNum), 1, "")
                    respondToCall(callDetails, buildAllowResponse())
                }
                return
            }

            // Normalises to E.164 with the app's default country ISO. If that fails, only the
            // digits of the raw text are kept, e.g. "(123) 45-67" becomes "1234567".
            var incPhone = PhoneNumberUtils.formatNumberToE164(
                rawNumber,
                getString(R.string.defaultCountryIso)
            )
            if (incPhone == null) {
                incPhone = rawNumber.toCharArray().filter { Character.isDigit(it) }.joinToString("")
            }
            // Numbers shorter than two characters skip every check and are allowed. Later code
            // reads incPhone[0], so it must not be empty.
            if(incPhone.length < 2) {
                respondToCall(callDetails, buildAllowResponse())
                return
            }

            // checkedCall starts as type "0" with typeData "0". The repeat branches below log it
            // unchanged, so list matches that repeat are recorded with type "0".
            var checkedCall = CallRecord(incPhone, "", "", "0", "0")
            val numChecker = NumberChecker(applicationContext)

            // A status of 1 is handled as a block-list hit and any other positive status as an
            // allow-list hit. A status of 0 or less falls through to the contact rules.
            val (codeStatus, who) = numChecker.check(
                applicationContext,
                incPhone,
                true
            )

            if (codeStatus > 0) {
                if (codeStatus == 1) {
                    if (!isRecentCall(incPhone)) {
                        checkedCall.name = who
                        checkedCall.type = "1"
                        // The third character, '9', selects the blacklist label in
                        // notifyBlockedCall.
                        checkedCall.typeData = "1091"
                        notifyBlockedCall(checkedCall)
                        logCall(checkedCall, 0)
                    } else {
                        logCall(checkedCall, 1)
                    }
                    // Runs for first and repeat calls alike, and with code 1 only passive mode
                    // shows it.
                    notifyAlert(callDetails, getString(R.string.sRecentBlackList), 1, who)
                    respondToCall(callDetails, buildRejectResponse())
                } else {
                    if (!isRecentCall(incPhone)) {
                        checkedCall.name = who
                        checkedCall.type = "5"
                        checkedCall.typeData = "5091"
                        logCall(checkedCall, 0)
                    } else {
                        logCall(checkedCall, 1)
                    }
                    // Code 5 makes this alert visible in both passive and hybrid mode.
                    notifyAlert(
                        callDetails,
                        getString(R.string.sRecentWhiteList),
                        5,
                        who
                    )
                    respondToCall(callDetails, buildAllowResponse())
                }
                return
            }

            // ANDROID CONTACTS CHECKING
            val sharedPreferences = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            val ignoreContacts = sharedPreferences?.getBoolean("ignoreContacts", false) ?: false
            val expectContacts = sharedPreferences?.getBoolean("expectContacts", false) ?: false
            val hideContacts = sharedPreferences?.getBoolean("hideContacts", false) ?: false
            val notifyIfBlocking = sharedPreferences?.getBoolean("notifyIfBlocking", true) ?: false

            var contactsChecking = true

            // expectContacts allows only contacts and rejects everyone else. It takes effect only
            // when READ_CONTACTS is granted; otherwise contactsChecking stays true and normal
            // screening runs.
            if(expectContacts) {
                if(ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    contactsChecking = false
                    if (isContact(applicationContext, incPhone)) {
                        if(!hideContacts)
                            logCallWithType(checkedCall, 5) // record about known contact
                        respondToCall(callDetails, buildAllowResponse())
                    } else {
                        if(notifyIfBlocking) {
                            val mNotification = Notifier(applicationContext)
                            mNotification.show(
                                incPhone,
                                getString(R.string.sBlockAllExpectContacts)
                            )
                        }
                        logCallWithType(checkedCall, 1) // record about soft block
                        // Soft blocks raise the counter but schedule no notifier job.
                        incrementBlockCounter()
                        respondToCall(callDetails, buildRejectResponse())
                    }
                }
            } else {
                // ignoreContacts lets contacts through unscreened, and non-contacts continue to
                // the lookups below.
                if(ignoreContacts && ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    if (isContact(applicationContext, incPhone)) {
                        contactsChecking = false
                        if(!hideContacts) {
                            checkedCall.name = ""
                            // Type "6" is on logCall's list of known types, so no category prompt
                            // appears for contacts.
                            checkedCall.type = "6"
                            checkedCall.typeData = "6091"
                            logCall(checkedCall, 0)
                        }
                        respondToCall(callDetails, buildAllowResponse())
                    }
                }
            }

            // Reached only when no contact rule produced a verdict.
            if(contactsChecking) {
                // Type "0" and typeData "0" mean nothing found. getCategoryName then returns
                // "undef" and no alert follows.
                var screenedCall = CallRecord(incPhone, "", "", "0", "0")

                // Online checking routine

                val isSubscribed = sharedPreferences?.getBoolean("isSubscribed", false) ?: false
                val onlineMode = sharedPreferences?.getBoolean("onlineMode", true) ?: true
                // The online lookup runs only for subscribers with online mode on. Its result
                // replaces screenedCall, so a hit skips the offline checks.
                if(onlineMode && isSubscribed) {
                    Log.d("Callfilter", "Start online checking...")

                    var url_s = ""
                    // Drops a leading '+' for the request path. incPhone is non-empty because of
                    // the length check above.
                    val cleaned = if(incPhone[0].toString() == "+") incPhone.substring(1) else incPhone
                    val sharedPreferences: SharedPreferences? = applicationContext.getSharedPreferences("Security", Context.MODE_PRIVATE)
                    // The id parameter is empty when no key has been stored.
                    val keyId = sharedPreferences?.getString("key", "") ?: ""
                    Log.d("Callfilter", "https://lookup.example/int-api/" + cleaned)

                    url_s = "https://lookup.example/int-api/" + cleaned + "?id=" + keyId

                    val getReq = Request.Builder().url(URL(url_s)).build()
                    val client = OkHttpClient.Builder()
                        .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                        .readTimeout(5000L, TimeUnit.MILLISECONDS)
                        .writeTimeout(5000L, TimeUnit.MILLISECONDS)
                        .build()
                    var respBody = ""
                    var respStatus = false
                    try {
                        // Lifts StrictMode thread checks on this thread so the blocking execute()
                        // call is not flagged. The permissive policy stays in place afterwards.
                        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
                        StrictMode.setThreadPolicy(policy)
                        // Synchronous request. Connecting, reading and writing may each take up to
                        // 5 seconds before the call fails.
                        val response = client.newCall(getReq).execute()
                        val statusCode = response.code
                        respBody = response.body?.string() ?: "0"
                        Log.d("Callfilter", "HTTP client: " + statusCode + ", " + respBody)
                        if(statusCode == 200)
                            respStatus = true

                    } catch (e: Exception) {
                        Log.d("CallFilter", "not OK! ")
                    }
                    // Any status other than 200, or any exception, turns the body into "0", which
                    // means no online result.
                    if(!respStatus)
                        respBody = "0"

                    if(respBody != "0") {
                        // The body is read by position, with the status first and the category
                        // third, so it needs at least three characters. For example, "1,3" gives
                        // type "1" and typeData "193", and "2,4" gives type "5" and typeData
                        // "294". The middle '9' differs from the '0' that the offline search
                        // writes.
                        var callStatus = respBody[0].toString()
                        if(callStatus != "1") {
                            callStatus = "5"
                        }
                        var callData = respBody[0].toString() + "9" + respBody[2]
                        screenedCall = CallRecord(incPhone, "", "", callStatus, callData, "")
                        screenedCall.fromOnline = true
                        Log.d("Callfilter", screenedCall.toString())
                    }
                }

                if(screenedCall.type == "0") {
                    screenedCall = CallRecord(incPhone, "", "", "0", "0")
                    Log.d("Callfilter", "Start offline checking...")

                    val cacheDatabase = CallsCacheDatabase(applicationContext)
                    // Makes sure the cache table exists before the read.
                    cacheDatabase.ensureCreated()
                    val db = cacheDatabase.readableDatabase

                    val query2 = "SELECT * FROM CallsCache WHERE phone = ? ORDER BY timestamp DESC LIMIT 1"
                    var cur2: Cursor? = null
                    try {
                        cur2 = db.rawQuery(query2, arrayOf(incPhone))
                    } catch (e: SQLiteException) {
                        // A failed query is reported to Crashlytics and leaves cur2 null, which
                        // counts as a cache miss.
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.recordException(e)
                    }

                    // Only type and type_data are taken from a hit; a miss gives type "0".
                    var cachedCall = if(cur2 == null) {
                        CallRecord(incPhone, "0", "0", "0", "0", "0")
                    } else {
                        if(cur2.count == 1) {
                            cur2.moveToFirst()
                            val cType = cur2.getString(cur2.getColumnIndex("type"))
                            val cTypeData = cur2.getString(cur2.getColumnIndex("type_data"))
                            CallRecord(incPhone, "0", "", cType, cTypeData, "0")
                        } else {
                            CallRecord(incPhone, "0", "0", "0", "0", "0")
                        }
                    }
                    cur2?.close()
                    db.close()

                    // A cache hit sets the verdict directly and skips the file databases.
                    if(cachedCall.type != "0") {
                        screenedCall.type = cachedCall.type
                        screenedCall.typeData = cachedCall.typeData
                    } else run offlineSearch@{
                        var cleaned = if(incPhone[0].toString() == "+") incPhone.substring(1) else incPhone
                        // Needs at least seven characters after the '+' is dropped, and shorter
                        // numbers stay unknown. The main lookup below takes a six-character
                        // prefix.
                        if(cleaned.length > 6) {
                            // First tries a three-character database under dddata, e.g.
                            // db123.zdata for 1234567.
                            var code3digits = cleaned.substring(0, 3)
                            var databaseFileName = applicationContext.filesDir.toString() + "/" + "dddata/db" + code3digits + ".zdata"
                            var dbFile = File(databaseFileName)
                            var dddbFileExists = dbFile.exists()
                            if(dddbFileExists) {
                                val bufferedInputStream = try {
                                    BufferedInputStream(FileInputStream(databaseFileName), 1024)
                                } catch (f: FileNotFoundException) {
                                    Log.d("Callfilter", "Not found: ddd")
                                    // The file existed a moment ago. If the zzdata index also
                                    // lists this code, the failure goes to Crashlytics. Either way
                                    // the search stops with the number unknown.
                                    val isInIndex2 = isInIndexFile(code3digits)
                                    if (isInIndex2) {
                                        val crashlytics = FirebaseCrashlytics.getInstance()
                                        crashlytics.log("This is the ScreeningService file not found exception!")
                                        crashlytics.log("Filename: $databaseFileName")
                                        crashlytics.recordException(f)
                                    }
                                    return@offlineSearch
                                }
                                // Process to calls searching
                                val databaseSearch = DatabaseSearch(cleaned, bufferedInputStream, databaseFileName)
                                var found = databaseSearch.search()
                                // With no match here, the search continues with the main database
                                // below.
                                if(found != "0") {
                                    var callStatus = found[0].toString()
                                    if(callStatus != "1") {
                                        callStatus = "5"
                                    }
                                    // found holds the status in its first character and the category
                                    // in its second. For example, "13" gives type "1" and typeData
                                    // "103".
                                    var callData = found[0].toString() + "0" + found[1]
                                    screenedCall = CallRecord(incPhone, "", "", callStatus, callData, "")
                                    // A match in the short-code database skips the main database lookup
                                    return@offlineSearch
                                }
                            }
                            // Tries zzdata files named after the first 6, 5 and then 4 characters,
                            // and falls back to 3 without checking that file exists. For
                            // 12345678901 it looks for db123456, db12345 and db1234, then opens
                            // db123.
                            var code = cleaned.substring(0, 6)
                            var databaseFileName2 = applicationContext.filesDir.toString() + "/" + "zzdata/db" + code + ".zdata"
                            var dbFile2 = File(databaseFileName2)
                            var dbFileExists = dbFile2.exists()
                            if(!dbFileExists) {
                                code = cleaned.substring(0, 5)
                                databaseFileName2 = applicationContext.filesDir.toString() + "/" + "zzdata/db" + code + ".zdata"
                                dbFile2 = File(databaseFileName2)
                                dbFileExists = dbFile2.exists()
                                if(!dbFileExists) {
                                    code = cleaned.substring(0, 4)
                                    databaseFileName2 = applicationContext.filesDir.toString() + "/" + "zzdata/db" + code + ".zdata"
                                    dbFile2 = File(databaseFileName2)
                                    dbFileExists = dbFile2.exists()
                                    if(!dbFileExists) {
                                        code = cleaned.substring(0, 3)
                                        databaseFileName2 = applicationContext.filesDir.toString() + "/" + "zzdata/db" + code + ".zdata"
                                    }
                                }
                            }
                            val bufferedInputStream2 = try {
                                BufferedInputStream(FileInputStream(databaseFileName2), 1024)
                            } catch (e: FileNotFoundException) {
                                Log.d("Callfilter", "Not found: main " + code)
                                // If the main file cannot be opened and its code is in the index,
                                // or the index is unreadable, CacheCleaner.clean() runs. The
                                // number then stays unknown.
                                val isInIndex = isInIndexFile(code)
                                if (isInIndex) {
                                    val filesCleaner = CacheCleaner(applicationContext)
                                    filesCleaner.clean()
                                }
                                return@offlineSearch
                            }
                            // Process to calls searching
                            val databaseSearch2 = DatabaseSearch(cleaned,
                                bufferedInputStream2, databaseFileName2)
                            var found = databaseSearch2.search()
                            if(found != "0") {
                                var callStatus = found[0].toString()
                                if(callStatus != "1") {
                                    callStatus = "5"
                                }
                                // Same encoding as the short-code search: found "54" gives type
                                // "5" and typeData "504".
                                var callData = found[0].toString() + "0" + found[1]
                                screenedCall = CallRecord(incPhone, "", "", callStatus, callData, "")
                            }
                        }
                    }
                }

                Log.d("Callfilter", "cc: " + screenedCall.toString())

                if (SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later only calls reported as incoming reach a verdict here. The
                    // branch below Q does not check direction.
                    if (callDetails.callDirection == Call.Details.DIRECTION_INCOMING) {
                        val isRecent = isRecentCall(incPhone)
                        // A first call is logged with isRecent 0, which may prompt for a category,
                        // and gets the full set of notices.
                        if(!isRecent) { // first call
                            logCall(screenedCall, 0)
                            if(screenedCall.type == "1") { // block call
                                scheduleBlockNotifier(incPhone)
                                incrementBlockCounter()
                                notifyBlockedCall(screenedCall)
                                // The category label comes from the last character of typeData.
                                // With code 1, hybrid mode shows no alert.
                                notifyAlert(callDetails, getCategoryName(screenedCall.typeData.takeLast(1)), 1, "")
                                respondToCall(callDetails, buildRejectResponse())
                            } else { // accept call
                                notifyAlert(callDetails, getCategoryName(screenedCall.typeData.takeLast(1)), 5, "")
                                respondToCall(callDetails, buildAllowResponse())
                            }
                        } else {
                            // A repeat within four minutes is logged with isRecent 1. A blocked
                            // repeat is rejected with no notices. An allowed repeat waits two
                            // seconds on this thread before the alert and the allow response.
                            logCall(screenedCall, 1)
                            if (screenedCall.type == "1")
                                respondToCall(callDetails, buildRejectResponse()) // block call
                            else {
                                Thread.sleep(2000)
                                notifyAlert(callDetails, getCategoryName(screenedCall.typeData.takeLast(1)),
                                    5, "")
                                respondToCall(callDetails, buildAllowResponse())
                            }
                        }
                    }
                } else {
                    // Same first-call and repeat handling as the branch above, applied to calls in
                    // any direction.
                    val isRecent = isRecentCall(incPhone)
                    if(!isRecent) { // first call
                        logCall(screenedCall, 0)
                        if(screenedCall.type == "1") { // block call
                            scheduleBlockNotifier(incPhone)
                            incrementBlockCounter()
                            notifyBlockedCall(screenedCall)
                            notifyAlert(callDetails, getCategoryName(screenedCall.typeData.takeLast(1)), 1, "")
                            respondToCall(callDetails, buildRejectResponse())
                        } else { // accept call
                            notifyAlert(callDetails, getCategoryName(screenedCall.typeData.takeLast(1)), 5, "")
                            respondToCall(callDetails, buildAllowResponse())
                        }
                    } else {
                        logCall(screenedCall, 1)
                        if (screenedCall.type == "1")
                            respondToCall(callDetails, buildRejectResponse()) // block call
                        else {
                            Thread.sleep(2000)
                            notifyAlert(callDetails, getCategoryName(screenedCall.typeData.takeLast(1)), 5, "")
                            respondToCall(callDetails, buildAllowResponse())
                        }
                    }
                }
            }
        }
    }
}
