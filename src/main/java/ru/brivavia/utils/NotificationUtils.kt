/*
 * Posts and removes chat notifications. Both send methods build the same notification: titled with
 * the app name, auto-cancelling, and expanding to the full text. They differ only in whether the
 * PendingIntent is the tap action or a labelled button, and sendMessage also returns the id. The
 * id is the chat id truncated to Int, so a new message in the same chat replaces the earlier
 * notification, and deleteNotifications cancels it by chat id.
 */
package ru.brivavia.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.Date
import ru.team.R

object NotificationUtils {

    private const val NOTIFICATION_ID = "notification_id"
    private const val NOTIFICATION_CHANNEL = "ru.brivavia.messenger.default"

    private fun generateNotificationId() = (Date().time % 10000).toInt()

    fun sendMessage(
        chatId: Long,
        message: String?, defaultSoundUri: Uri?, pendingIntent: PendingIntent?,
        icon: Int, context: Context
    ): Int {
        // Long to Int keeps only the low 32 bits, so chat ids that differ by a multiple of 2^32
        // share one notification.
        val notificationId = chatId.toInt()
        // From Android O a channel id is required, and a notification posted to a channel that
        // does not exist is not shown.
        val notificationBuilder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
        } else {
            NotificationCompat.Builder(context)
        }
        // Before O, importance comes from the priority of each notification. From O on, the
        // channel's importance governs instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
        }
        notificationBuilder
            .setSmallIcon(icon)
            .setColor(ContextCompat.getColor(context, R.color.brivavia_blue))
        notificationBuilder.setContentTitle(context.getString(R.string.app_name))
            .setAutoCancel(true).setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, notificationBuilder.build())
        return notificationId
    }

    fun sendMessageWithAction(
        chatId: Long,
        message: String?, defaultSoundUri: Uri?, pendingIntent: PendingIntent?,
        icon: Int, context: Context, actionIcon: Int, actionText: String?
    ) {
        val notificationId = chatId.toInt()
        val notificationBuilder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
        } else {
            NotificationCompat.Builder(context)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
        }
        notificationBuilder
            .setSmallIcon(icon)
            .setColor(ContextCompat.getColor(context, R.color.brivavia_blue))
        notificationBuilder.setContentTitle(context.getString(R.string.app_name))
            .setAutoCancel(true).setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSound(defaultSoundUri)
            .addAction(actionIcon, actionText, pendingIntent)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, notificationBuilder.build())
    }

    fun deleteNotifications(context: Context, chainId: Long) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same truncation as the send methods, so it cancels the same id.
        manager.cancel(chainId.toInt())
    }

    fun deleteAllNotifications(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancelAll()
    }
}
