package ru.brivavia.data.network

import android.content.Context
import android.content.Intent

import okhttp3.Interceptor
import okhttp3.Response

import ru.brivavia.agreement.AgreementActivity

/**
 * Brings up the updated usage rules when the server refuses a request because the user has not
 * accepted them (HTTP 403 with the error "usage_rules_not_accepted"). The agreement screen cannot be
 * left without accepting; the refused response still reaches its caller.
 */
class PolicyAcceptedInterceptor(private val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code == HTTP_FORBIDDEN && response.peekBody(MAX_PEEKED_BYTES).string().contains(POLICY_NOT_ACCEPTED)) {
            // Clear top + single top keep one agreement screen when several requests are refused.
            context.startActivity(AgreementActivity.createIntent(context, false)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
        return response
    }

    private companion object {
        const val HTTP_FORBIDDEN = 403
        const val POLICY_NOT_ACCEPTED = "usage_rules_not_accepted"
        const val MAX_PEEKED_BYTES = 4096L
    }
}
