// Stand-in for androidx.core's ContextCompat (served only as an AAR that Maven can't compile
// against): the one member the app calls, handed on to the framework.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)
}
