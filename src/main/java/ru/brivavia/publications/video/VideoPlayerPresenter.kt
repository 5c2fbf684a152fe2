/*
 * Decides how a video is played and passes the result to the View. With a non-empty auth token, it
 * builds an Authorization header and sends the URL straight to the view: as M3U8 for the Azure
 * provider, and as an ordinary stream otherwise. Without a token, it shows loading and asks
 * GetTempFileLink for a link to fileId. It then observes the result on the UI scheduler and shows
 * it without headers. That request's subscription is kept in the inherited subscriptions
 * collection.
 */
package ru.brivavia.publications.video

import android.net.Uri

import io.reactivex.Scheduler

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.files.GetTempFileLink
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

open class VideoPlayerPresenter(
  private val view: View,
  private val getTempFileLink: GetTempFileLink?,
  @UiThread private val uiScheduler: Scheduler?,
  private val provider: String?,
  private val fileId: String?,
  private val url: String?,
  private val authToken: String?
) : SubscriptionsPresenter() {

  /**
   * Each branch needs different inputs: the Azure branch needs url, and the tokenless branch needs
   * getTempFileLink and fileId; any of these that is null makes the !! operator throw.
   */
  open fun generateVideo() {
    Timber.i("I am in standart player, playing $provider")
    val headers = HashMap<String, String>().apply {
      // The header value is the literal "Bearer=" followed by the token, and is built before the
      // token is checked.
      put("Authorization", "Bearer=$authToken")
    }
    Timber.i("Authtoken: ***, it is not empty? ${!authToken.isNullOrEmpty()}")
    if (!authToken.isNullOrEmpty()) {
      // Only Azure URLs are rewritten, swapping the manifest(encryption=cbc) segment for one
      // asking for the m3u8-aapl format with aes=true; a URL without that segment is passed
      // through unchanged.
      if (provider == PROVIDER_AZURE) {
        view.showHeadersM3U8(
          headers, Uri.parse(
            url!!.replace(
              "manifest(encryption=cbc)",
              "manifest(format=m3u8-aapl)?aes=true"
            )
          )
        )
      } else {
        view.showHeadersOrdinary(headers, Uri.parse(url))
      }
    } else {
      view.showLoading()
      subscriptions += getTempFileLink!!.execute(GetTempFileLink.Params(fileId!!))
        .map { Uri.parse(it) }
        .observeOn(uiScheduler)
        .subscribe(
          { tempFileUri ->
            Timber.i("Getting temp file link: ${tempFileUri.path}")
            // In the tokenless path only the CDN provider plays as M3U8; every other value,
            // including Azure and null, gets ordinary playback.
            if (provider != PROVIDER_CDN) {
              view.showNoHeadersOrdinary(tempFileUri)
            } else {
              view.showNoHeadersM3U8(tempFileUri)
            }
          },
          {
            Timber.e(it)
            // The message may be null, and the view receives it as is.
            view.showError(it.message)
          })
    }
  }

  override fun start() {}

  interface View {
    fun showError(message: String?)
    fun showLoading()

    fun showNoHeadersOrdinary(url: Uri)
    fun showNoHeadersM3U8(url: Uri)

    fun showHeadersOrdinary(headers: HashMap<String, String>, url: Uri)
    fun showHeadersM3U8(headers: HashMap<String, String>, url: Uri)
  }

  companion object {
    const val PROVIDER_AZURE = "AzureMediaServices"
    const val PROVIDER_CDN = "VideoMicroservice"
  }
}
