package ru.brivavia.firebase.helper

import android.content.Context

import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.main.MainActivity
import ru.brivavia.splash.SplashActivity

/**
 * Private messages when the chat lives in the companion messenger app: opens that app, or the
 * messenger tab (which offers to install it) when it is not installed.
 */
class MessagePushNavigator : AbstractPushNavigator() {

    override fun processNotification(context: Context, notificationData: Map<String, String>) {
        if (!ContextUtils.openApp(context, SplashActivity.getMessengerPackage(context))) {
            context.startActivity(MainActivity.createIntentWithOpenMessage(context))
        }
    }
}
