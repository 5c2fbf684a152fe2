/*
 * Holds a message's attachments in data and splits them lazily into image, video and other-file
 * lists the first time a getter finds its list null. After one split, all three lists are
 * non-null, so later getter calls return the stored lists without rescanning, and attachments
 * added to data afterwards are not reflected.
 */
package ru.brivavia.messenger.message

import com.google.gson.Gson
import ru.brivavia.publications.Attachment

class MessageFiles {
    val data: ArrayList<Attachment> = arrayListOf()
    var images: ArrayList<Attachment>? = null
    var videos: ArrayList<Attachment>? = null
    var files: ArrayList<Attachment>? = null

    val imagesList: List<Attachment>?
        get() {
            if (images == null) {
                sortAttachments()
            }
            return images
        }

    val videosList: List<Attachment>?
        get() {
            if (videos == null) {
                sortAttachments()
            }
            return videos
        }

    val filesList: List<Attachment>?
        get() {
            if (files == null) {
                sortAttachments()
            }
            return files
        }

    @Synchronized
    private fun sortAttachments() {
        for (attach in data) {
            if (attach.isImage) {
                addImage(attach)
            } else if (attach.isVideo) {
                addVideo(attach)
            } else {
                addFile(attach)
            }
        }
        // Empty lists fill in for kinds that have no attachments. For example, two images give
        // images of size 2 and empty videos and files, and the getters do not scan again.
        if (files == null) {
            files = arrayListOf()
        }
        if (images == null) {
            images = arrayListOf()
        }
        if (videos == null) {
            videos = arrayListOf()
        }
    }


    private fun addVideo(attachment: Attachment) {
        if (videos == null) {
            videos = arrayListOf()
        }
        videos!!.add(attachment)
    }

    private fun addImage(attachment: Attachment) {
        if (images == null) {
            images = arrayListOf()
        }
        images!!.add(attachment)
    }

    private fun addFile(attachment: Attachment) {
        if (files == null) {
            files = arrayListOf()
        }
        files!!.add(attachment)
    }

    override fun toString(): String {
        // Gson writes the fields, so the output holds data and any lists that have already been
        // split.
        return Gson().toJson(this)
    }
}
