/*
 * Response holding the chat's avatar under "chat_avatar", null when the server sends none.
 */
package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class ChatAvatarResponse(
    @SerializedName("chat_avatar")
    val chatAvatar: String?
) : BaseResponse()
