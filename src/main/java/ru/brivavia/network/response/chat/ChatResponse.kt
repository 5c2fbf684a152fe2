/*
 * Server response that wraps a single ChatModel under the key "chat".
 */
package ru.brivavia.network.response.chat

import ru.brivavia.messenger.ChatModel
import ru.brivavia.network.response.BaseResponse

class ChatResponse(val chat: ChatModel) : BaseResponse()
