/*
 * Base type for push handlers: each subclass acts on a notification's data map, and
 * getGcmMessageType reads the map's "type" entry, giving null when it is absent.
 */
package ru.brivavia.firebase.helper

import android.content.Context

abstract class AbstractPushNavigator {

    companion object {
        private const val EXTRA_TYPE = "type"

        fun getGcmMessageType(data: Map<String, String?>?): String? = data?.get(EXTRA_TYPE)
    }

    abstract fun processNotification(context: Context, notificationData: Map<String, String>)
}
