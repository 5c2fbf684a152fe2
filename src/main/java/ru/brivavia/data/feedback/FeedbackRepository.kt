/*
 * Sends user feedback to the feedback service and appends a block of app and device details to the
 * text. It reads the package version and Build fields, builds the message and returns a
 * Completable that runs the request on the io scheduler.
 */
package ru.brivavia.data.feedback

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import io.reactivex.Completable
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.FeedbackService
import ru.brivavia.feedback.FeedbackDataSource

class FeedbackRepository(
    private val context: Context,
    private val rxSchedulers: RxSchedulers
) : FeedbackDataSource {
    /**
     * The service is created once for each repository instance and reused by every sendFeedback
     * call.
     */
    private val feedbackService: FeedbackService = RestApi.createService(FeedbackService::class.java)

    override fun sendFeedback(
        appName: String,
        companyTitle: String?,
        email: String?,
        phoneNumber: String?,
        login: String?,
        text: String
    ): Completable {
        // This runs when sendFeedback is called, not on subscription, so it uses the caller's
        // thread.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // trimIndent drops only the first blank line, so the result starts with two line breaks
        // and leaves one empty line between the user's text and the details.
        var message = """


                $appName для Android
                Версия приложения: ${packageInfo.versionName}
                Код версии: ${PackageInfoCompat.getLongVersionCode(packageInfo)}
                Устройство: ${Build.MANUFACTURER} ${Build.MODEL}
                Версия Android: ${Build.VERSION.RELEASE}""".trimIndent()
        if (login != null) message += "\nЛогин: $login"

        // The response value is discarded, so completion means only that the request succeeded,
        // and its errors pass through.
        return Completable.fromSingle(
            RestApi.prepareRequest(
                feedbackService.sendFeedback(
                    appName,
                    companyTitle,
                    email,
                    phoneNumber,
                    text + message
                )
            ).subscribeOn(rxSchedulers.io)
        )
    }
}
