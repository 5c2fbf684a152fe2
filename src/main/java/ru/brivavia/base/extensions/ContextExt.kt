/*
 * Launches other apps (dialer, mail, Skype, Maps, store page) from a Context and reads whole text
 * from streams, assets and raw resources. The launch helpers return true once the activity starts,
 * and false otherwise. Most of them catch any exception and log it through Timber, while makeRoute
 * checks for a handling activity before starting.
 */
package ru.brivavia.base.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import androidx.annotation.RawRes
import androidx.fragment.app.Fragment
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import org.jetbrains.anko.browse
import ru.brivavia.R
import timber.log.Timber

/**
 * activity!! throws if the fragment is not attached to an activity.
 */
fun Fragment.makeDial(number: String) = activity!!.makeDial(number)

fun Context.makeDial(number: String): Boolean = try {
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    true
} catch (ex: Exception) {
    Timber.e(ex)
    false
}

fun Context.makeEmail(email: String, subject: String? = null, body: String? = null): Boolean = try {
    val intent = Intent(Intent.ACTION_SENDTO)
    intent.data = Uri.parse("mailto:$email")
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    intent.putExtra(Intent.EXTRA_TEXT, body)
    startActivity(intent)

    true
} catch (ex: Exception) {
    Timber.e(ex)
    false
}

fun Context.makeSkypeCall(userName: String) = try {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("skype:$userName")))
    true
} catch (ex: Exception) {
    Timber.e(ex)
    false
}

fun Context.makeRoute(address: String): Boolean {
    val navigationURI = Uri.parse("google.navigation:q=$address")
    val mapIntent = Intent(Intent.ACTION_VIEW, navigationURI).apply {
        setPackage("com.google.android.apps.maps")
    }

    // Resolving first means a device without the Maps app yields false instead of an exception.
    return if (mapIntent.resolveActivity(packageManager) != null) {
        startActivity(mapIntent)

        true
    } else {
        false
    }
}

/**
 * browse returns false when nothing handles the market URI, and only then is the web store page
 * tried.
 */
fun Context.openGooglePlayAppPage() =
    browse("market://details?id=$packageName") || browse("https://play.google.com/store/apps/details?id=$packageName")

/**
 * use closes the reader, and with it this stream, even if reading throws.
 */
fun InputStream.readText(charset: Charset = Charsets.UTF_8) =
    InputStreamReader(this, charset).buffered().use { it.readText() }

fun Context.readAssetsFile(name: String): String =
    this.assets.open(name).readText()

fun Context.readRawResource(@RawRes resourceId: Int): String =
    this.resources.openRawResource(resourceId).readText()

/**
 * getIdentifier returns 0 when no drawable of that name exists in defPackage.
 */
fun Context.getDrawableResIdByName(name: String, defPackage: String? = this.packageName): Int =
    resources.getIdentifier(name, "drawable", defPackage)

fun Context.getStringResIdByName(name: String, defPackage: String? = this.packageName): Int =
    resources.getIdentifier(name, "string", defPackage)

fun Context.getDimenResIdByName(name: String, defPackage: String? = this.packageName): Int =
    resources.getIdentifier(name, "dimen", defPackage)

fun Context.getThemeAccentColor(): Int {
    val value = TypedValue()
    // With resolveRefs true a reference is followed to its final value, so data holds the color
    // itself.
    theme.resolveAttribute(R.attr.colorAccent, value, true)

    return value.data
}
