/*
 * Turns a link string into one navigation call on View. openThingByUrl first checks that the
 * link's host and path start with the configured base URL, then picks a handler by the first path
 * marker the link contains, in a fixed order. Post, form, note and chat handlers parse an id from
 * the text and navigate at once. The people and group handlers resolve a short name to an id, and
 * the file handler fetches file details and downloads the file, all on the io scheduler with
 * results on the main thread, kept in the inherited subscriptions.
 */
package ru.brivavia.deeplinks

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.URLDecoder

import ru.brivavia.aliases.GetDudeAlias
import ru.brivavia.aliases.GetFileAlias
import ru.brivavia.aliases.GetGroupAlias
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.files.DownloadFile

import timber.log.Timber

class DeeplinksPresenter(
    private val view: View,
    val settings: NetworkSettings,
    private val dudeAlias: GetDudeAlias,
    private val groupAlias: GetGroupAlias,
    private val fileAlias: GetFileAlias,
    private val downloadFile: DownloadFile
) :
    SubscriptionsPresenter() {

    companion object {
        /**
         * Path markers are found by plain case-sensitive substring search anywhere in the link,
         * query included. PRIVATE_MESSAGES_CHAIN_ID is the query parameter that holds the chat id.
         */
        const val POST_PART = "UserItems"
        const val FORM_PART = "CustomForm"
        const val DUDE_PART = "People"
        const val GROUP_PART = "Groups"
        const val FILE_PART = "Files"
        const val NOTE_PART = "Note"
        const val PRIVATE_MESSAGES = "PrivateMessages"
        const val PRIVATE_MESSAGES_CHAIN_ID = "chainId"
    }

    override fun start() {}

    /**
     * Percent-decodes once as UTF-8; a '+' also turns into a space.
     */
    private fun decodedUrl(thing: String): String {
        return URLDecoder.decode(thing, "UTF-8")
    }

    private fun clearBase(): String {
        var baseUrl = settings.baseUrl!!
        baseUrl = baseUrl.replace("https://", "")
        baseUrl = baseUrl.replace("http://", "")
        return baseUrl
    }

    private fun isOnBase(url: String): Boolean {
        val base = clearBase().trimEnd('/')
        val schemeEnd = url.indexOf("://")
        if (base.isEmpty() || schemeEnd < 0) return false
        val location = url.substring(schemeEnd + 3)
        if (!location.startsWith(base, ignoreCase = true)) return false
        return location.length == base.length || location[base.length] in "/?#"
    }

    fun openThingByUrl(url: String) {
        // Synchronous parsing errors in the handlers, such as a missing segment (index out of
        // bounds) or a non-numeric id, are caught here and fall back to splash. Errors inside the
        // Rx chains reach their own onError callbacks instead.
        try {
            val baseUrl = settings.baseUrl
            if (baseUrl != null) {
                if (isOnBase(url)) {
                    Timber.i("isPostUrl: ${isPostUrl(url)}, isFormUrl: ${isFormUrl(url)}, isNoteUrl: ${isNoteUrl(url)},")
                    // The first matching branch wins, so a link containing both "UserItems" and
                    // "Files" is opened as a post.
                    when {
                        isPostUrl(url) -> openPost(url)
                        isFormUrl(url) -> openForm(url)
                        isDudeUrl(url) -> openDude(url)
                        isGroupUrl(url) -> openGroup(url)
                        isFilesUrl(url) -> openFile(url)
                        isNoteUrl(url) -> openNote(url)
                        isPrivateMessageUrl(url) -> openChat(url)
                        else -> view.goToSplash()
                    }
                } else {
                    Timber.i("BaseUrl not in url, url: $url, baseUrl: $baseUrl")
                    view.goToSplash()
                }
            } else {
                Timber.i("BaseUrl is null")
                view.goToSplash()
            }
        } catch (e: Exception) {
            view.goToSplash()
        }
    }

    private fun isFilesUrl(url: String): Boolean {
        return url.contains(FILE_PART)
    }

    private fun isNoteUrl(url: String): Boolean {
        return url.contains(NOTE_PART)
    }

    private fun isPrivateMessageUrl(url: String): Boolean {
        return url.contains(PRIVATE_MESSAGES)
    }

    private fun isPostUrl(url: String): Boolean {
        return url.contains(POST_PART)
    }

    private fun isFormUrl(url: String): Boolean {
        return url.contains(FORM_PART)
    }

    private fun isDudeUrl(url: String): Boolean {
        return url.contains(DUDE_PART)
    }

    private fun isGroupUrl(url: String): Boolean {
        return url.contains(GROUP_PART)
    }

    /**
     * If "?fileId=" is absent, the [1] index throws, and openThingByUrl's catch sends the view to
     * splash.
     */
    private fun openFile(url: String) {
        // Takes the value after "?fileId=", up to any later parameters.
        val fileId = url.split("?fileId=")[1].split("&")[0]
        // flatMapCompletable chains the download onto the file lookup, so the toast and the move
        // to splash come only after the download completes without error.
        subscriptions += fileAlias
            .execute(GetFileAlias.Params(fileId))
            .flatMapCompletable { file -> downloadFile.execute(DownloadFile.Params(file.link, file.title)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.showDownloadingMessage()
                view.goToSplash()
            }, {
                Timber.e(it)
                view.goToSplash()
            })
    }

    /**
     * Takes the query after "PrivateMessages?", splits it on '&', and calls goToChat for each
     * parameter containing "chainId". For example, "...PrivateMessages?chainId=15&x=1" yields
     * goToChat(15). With no such parameter, no view method is called.
     */
    private fun openChat(url: String) {
        val messagesParts = url.split("$PRIVATE_MESSAGES?")[1]
        val idPart = messagesParts.split("&")
        for (element in idPart) {
            if (element.contains(PRIVATE_MESSAGES_CHAIN_ID)) {
                val splitedElement = element.split("=")[1]
                val id = splitedElement.toLong()
                view.goToChat(id)
            }
        }
    }

    private fun openPost(url: String) {
        var serverPostId: Long

        // For example, ".../UserItems/Details/42?tab=1" splits to "42?tab=1", then to "42", which
        // becomes the id 42. Without a '?', the whole remainder must parse as a Long.
        if (url.contains("?")) {
            serverPostId = url.split("$POST_PART/Details/")[1].split("?")[0].toLong()
        } else {
            serverPostId = url.split("$POST_PART/Details/")[1].toLong()
        }
        view.goToPublication(serverPostId)
    }

    /**
     * Uses the same parsing as openPost, but the id follows "CustomForm/" directly, e.g.
     * ".../CustomForm/9?x" gives 9.
     */
    private fun openForm(url: String) {
        var serverFormId: Long
        if (url.contains("?")) {
            serverFormId = url.split("$FORM_PART/")[1].split("?")[0].toLong()
        } else {
            serverFormId = url.split("$FORM_PART/")[1].toLong()
        }
        view.goToForm(serverFormId)
    }

    private fun openDude(url: String) {
        var shortName: String
        if (url.contains("?")) {
            shortName = url.split("$DUDE_PART/")[1].split("?")[0]
        } else {
            shortName = url.split("$DUDE_PART/")[1]
        }
        // Decoding twice unwraps a doubly encoded name: "%2541" becomes "%41" after the first pass
        // and "A" after the second.
        shortName = decodedUrl(shortName)
        shortName = decodedUrl(shortName)
        // The alias lookup returns the user id passed to goToUser; a lookup error goes to splash.
        subscriptions += dudeAlias
            .execute(GetDudeAlias.Params(shortName))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Timber.i("User id: $it")
                view.goToUser(it)
            }, {
                Timber.e(it)
                view.goToSplash()
            })
    }

    /**
     * Mirrors openDude, using the "Groups/" segment and groupAlias, and ends in goToGroup on
     * success.
     */
    private fun openGroup(url: String) {
        var shortName: String
        if (url.contains("?")) {
            shortName = url.split("$GROUP_PART/")[1].split("?")[0]
        } else {
            shortName = url.split("$GROUP_PART/")[1]
        }
        shortName = decodedUrl(shortName)
        shortName = decodedUrl(shortName)
        Timber.i("Decoded name: $shortName")
        subscriptions += groupAlias
            .execute(GetGroupAlias.Params(shortName))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Timber.i("Group id: $it")
                view.goToGroup(it)
            }, {
                Timber.e(it)
                view.goToSplash()
            })
    }

    /**
     * Note ids follow "Note/". This handler runs only when no post, form, people, group or files
     * marker matched first.
     */
    private fun openNote(url: String) {
        var serverNoteId: Long
        if (url.contains("?")) {
            serverNoteId = url.split("$NOTE_PART/")[1].split("?")[0].toLong()
        } else {
            serverNoteId = url.split("$NOTE_PART/")[1].toLong()
        }
        view.goToNote(serverNoteId)
    }

    /**
     * Implemented by the hosting screen. The Rx success and error callbacks reach it only after
     * observeOn(mainThread).
     */
    interface View {
        fun goToForm(id: Long)

        fun goToPublication(id: Long)

        fun goToSplash()

        fun goToUser(id: Long)

        fun goToGroup(id: Long)

        fun goToDocument(id: Long)

        fun goToChat(id: Long)

        fun showDownloadingMessage()

        fun goToNote(id: Long)
    }
}
