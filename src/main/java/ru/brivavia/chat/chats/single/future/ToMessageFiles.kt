package ru.brivavia.chat.chats.single.future

import ru.brivavia.messenger.message.MessageFiles
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.AttachmentRouter

/**
 * Local file paths as the attachments of an upload; video files are marked so that the chat sends
 * them to the video service.
 */
fun List<String>.toMessageFiles(): MessageFiles = MessageFiles().also { files ->
    forEach { path ->
        files.data.add(Attachment(path).apply { isVideoFromFile = AttachmentRouter.isVideoType(type) })
    }
}

@JvmName("toMessageFilesOf")
fun toMessageFiles(paths: List<String>): MessageFiles = paths.toMessageFiles()
