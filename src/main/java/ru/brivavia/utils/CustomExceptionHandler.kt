/*
 * Handles uncaught exceptions by only logging them through Timber at info level, as one string
 * joining message, stack trace, cause and localized message.
 */
package ru.brivavia.utils

import android.util.Log

import timber.log.Timber

class CustomExceptionHandler : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread?, e: Throwable) {
        Timber.i(format(e))
    }

    fun format(e: Throwable): String =
            "!!!Custom ERROR!!!: \n${e.message}\n${Log.getStackTraceString(e)}\n${e.cause}\n${e.localizedMessage}"
}
