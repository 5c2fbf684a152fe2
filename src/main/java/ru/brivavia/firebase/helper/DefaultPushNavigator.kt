package ru.brivavia.firebase.helper

import android.content.Context

import ru.brivavia.main.MainActivity

/**
 * For pushes that point at nothing in particular: opens the main screen.
 */
class DefaultPushNavigator : AbstractPushNavigator() {

    override fun processNotification(context: Context, notificationData: Map<String, String>) {
        context.startActivity(MainActivity.createIntent(context))
    }
}
