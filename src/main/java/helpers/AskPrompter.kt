package helpers

import android.content.Context
import callfilter.app.R

// Asks the user to give an unknown number a category.
class AskPrompter(private val context: Context) {
    fun ask(phone: String) {
        Notifier(context).show(phone, context.getString(R.string.sAskCategory))
    }
}
