/*
 * Builds invitation texts from string resources, each wrapped in a Single so the resource lookup
 * runs on subscription. The chat invite embeds the chat URL that getChatUrl formats from the
 * network settings' base URL.
 */
package ru.brivavia.chat.utils

import android.content.Context
import io.reactivex.Single
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.internal.di.Injection
import ru.team.R

object SmsModel {
    fun getSmsInviteMessage(context: Context): Single<String> =
        Single.fromCallable { context.getString(R.string.send_invite_sms) }

    fun getChatInviteMessage(context: Context): Single<String> {
        // The settings are fetched when this method is called, but baseUrl is read with !! inside
        // the callable, so a null base URL fails the Single instead of throwing here.
        val settings: NetworkSettings = Injection.provideNetworkSettings(context)
        return Single.fromCallable {
            context.getString(
                R.string.send_invite_private_message,
                getChatUrl(context, settings.baseUrl!!)
            )
        }
    }

    fun getChatUrl(context: Context, network: String): String =
        context.getString(R.string.send_invite_chat_url, network)
}
