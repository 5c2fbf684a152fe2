package ru.brivavia.firebase.helper

import android.content.Context

import org.jetbrains.anko.toast

import ru.brivavia.base.utils.ContextUtils
import ru.team.R

class UrlPushNavigator : AbstractPushNavigator() {

    override fun processNotification(context: Context, notificationData: Map<String, String>) {
        // Opens the url of the push in a browser; with no url or no browser the main screen opens.
        val url = notificationData[ARG_URL]
        if (url == null || !ContextUtils.showBrowserLink(context, url)) {
            context.toast(R.string.notifications_browser_not_exist)
            DefaultPushNavigator().processNotification(context, notificationData)
        }
    }

    companion object {
        private const val ARG_URL = "url"
    }
}
