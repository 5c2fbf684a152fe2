/*
 * Timber tree that sends each message both to the standard debug log and to XLog at the same
 * priority, prefixed by its tag.
 */
package ru.brivavia.utils

import android.util.Log
import com.elvishew.xlog.XLog
import timber.log.Timber

class XLoggingTree : Timber.DebugTree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        super.log(priority, tag, message, t)
        XLog.log(priority, getMessage(tag, message, t))
    }

    private fun getMessage(tag: String?, message: String?, e: Throwable?): String {
        var n = "$tag: "
        n += message

        if (e != null) {
            val errorMsg = Log.getStackTraceString(e)
            // With a throwable, the caller's message is dropped and replaced by the error's
            // details and stack trace.
            n = "$tag: !!!ERROR!!! \n${e.message}\n$errorMsg\n${e.cause}\n${e.localizedMessage}"
        }
        return n
    }
}
