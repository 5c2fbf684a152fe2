/*
 * Adds each uploaded file's info id to the shared list it was given; a response without file info
 * adds nothing.
 */
package ru.brivavia.chat.chats

import io.reactivex.functions.Consumer

import java.util.ArrayList

import ru.brivavia.network.response.files.FileResponse

internal class CreateChatFileIdCollector(private val files: ArrayList<Any>) : Consumer<FileResponse> {
    override fun accept(response: FileResponse?) {
        response!!.fileInfo?.let {
            files.add(it.id)
        }
    }
}
