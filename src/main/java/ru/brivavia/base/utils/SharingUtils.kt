package ru.brivavia.base.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import ru.team.R

object SharingUtils {
    /**
     * Offers [text] and the image at [uri] (a content uri, readable by the chosen app) to any app
     * that takes shared images.
     */
    fun sharingTextAndImage(activity: Activity, text: String, uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("image/*")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.publication_share)))
    }
}
