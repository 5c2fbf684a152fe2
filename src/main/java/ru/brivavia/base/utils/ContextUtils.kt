package ru.brivavia.base.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.jetbrains.anko.browse

object ContextUtils {

    /** Opens this app's page in the system settings, e.g. to grant a denied permission. */
    fun openAppSettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** False when no app can open [url]. */
    fun showBrowserLink(context: Context, url: String): Boolean = context.browse(url, true)

    /** Launches the installed app [packageName]; false when it is not installed. */
    fun openApp(context: Context, packageName: String): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    /**
     * The store app's page is tried first, then the web page; false when neither can be opened.
     */
    fun openAppPageInGooglePlay(context: Context, packageName: String): Boolean =
        context.browse("market://details?id=$packageName", true) ||
            context.browse("https://play.google.com/store/apps/details?id=$packageName", true)
}
