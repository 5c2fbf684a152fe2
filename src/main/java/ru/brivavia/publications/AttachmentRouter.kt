/*
 * Routes a tapped attachment: a type that is a known video extension opens in VideoPlayerActivity,
 * and every other type goes to the fallback passed in. The companion's extension test matches a
 * type against sixteen video extensions without regard to case. getVideoIndex reuses that test to
 * find the first video in a list of URIs.
 */
package ru.brivavia.publications

import android.content.Context
import android.net.Uri
import ru.brivavia.publications.video.VideoPlayerActivity
import timber.log.Timber

class AttachmentRouter(private val fallback: (context: Context, attachment: Attachment) -> Unit) {

	fun process(context: Context, attachment: Attachment) {
		if (isVideoType(attachment.type)) {
			val url = attachment.url
			// A video attachment without a URL is dropped silently, and the fallback is not called
			// for it.
			if (url != null) {
				Timber.i("Loading attachment: ${attachment.id} (${attachment.type})")
				context.startActivity(VideoPlayerActivity.show(context, attachment.id, url, attachment.providerType, attachment.authToken))
			}
		} else {
			fallback.invoke(context, attachment)
		}
	}

	companion object {

		private const val VIDEO_TYPE_MP4 = "mp4"
		private const val VIDEO_TYPE_MOV = "mov"
		private const val VIDEO_TYPE_M4V = "m4v"
		private const val VIDEO_TYPE_AVI = "avi"
		private const val VIDEO_TYPE_ASF = "asf"
		private const val VIDEO_TYPE_DV = "dv"
		private const val VIDEO_TYPE_FLV = "flv"
		private const val VIDEO_TYPE_AVM2 = "avm2"
		private const val VIDEO_TYPE_F4V = "f4v"
		private const val VIDEO_TYPE_WMV = "wmv"
		private const val VIDEO_TYPE_3GP = "3gp"
		private const val VIDEO_TYPE_MKV = "mkv"
		private const val VIDEO_TYPE_3G2 = "3g2"
		private const val VIDEO_TYPE_M2V = "m2v"
		private const val VIDEO_TYPE_MPEG = "mpeg"
		private const val VIDEO_TYPE_MPG = "mpg"

		fun getVideoIndex(list: List<Uri>): Int {
			for (i in list.indices) {
				val uri = list[i]
				val parts = uri.toString().split(".")
				val ext = parts[parts.size - 1]
				if (isVideoType(ext)) {
					return i
				}
			}

			// Returns -1 when the list is empty or no URI has a video extension.
			return -1
		}

		/**
		 * Expects the bare extension without a dot, so ".mp4" does not match.
		 */
		fun isVideoType(type: String): Boolean {
			return type.equals(VIDEO_TYPE_MP4, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_MOV, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_M4V, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_AVI, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_ASF, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_DV, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_FLV, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_AVM2, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_F4V, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_WMV, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_3GP, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_MKV, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_3G2, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_M2V, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_MPEG, ignoreCase = true)
				|| type.equals(VIDEO_TYPE_MPG, ignoreCase = true)
		}
	}
}
