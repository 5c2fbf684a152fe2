/*
 * Converts a message model's HTML into text and works out the message's direction relative to the
 * current user.
 */
package ru.brivavia.chat.extensions

import android.text.Spanned

import ru.brivavia.messenger.message.DirectionEnum
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.utils.StringUtils

fun MessageModel.getMessage(): Spanned = StringUtils.fromHtmlCompat(message.orEmpty())

/**
 * Decodes the HTML once and caches it in the model's text property, so later calls reuse it; a
 * null message yields an empty string.
 */
fun MessageModel.getText(): String? {
        if (text==null) {
            text = StringUtils.fromHtmlCompat(message.orEmpty()).toString()
        }
        return text
}

fun MessageModel.getCorrectDirection(selfUserId: Long): DirectionEnum {
    return if (authorId == selfUserId) DirectionEnum.OUTGOING else DirectionEnum.INCOMING
}
