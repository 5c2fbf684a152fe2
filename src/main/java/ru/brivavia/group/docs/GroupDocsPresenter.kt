/*
 * Drives a paged list of group or folder documents and reacts to taps on them. The first request
 * uses the folder and group ids, and each later one follows the URL returned by the previous page.
 * A page without a URL ends paging. Results are observed on the UI scheduler before they reach the
 * view, and load and download errors go to showError.
 */
package ru.brivavia.group.docs

import io.reactivex.Scheduler
import io.reactivex.Single

import java.io.File
import java.util.Collections

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.files.Doc
import ru.brivavia.files.DocumentType
import ru.brivavia.files.DownloadFile
import ru.brivavia.files.GetDocs
import ru.brivavia.files.Docs
import ru.brivavia.group.GetLoadedDocsInFullscreen
import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment
import ru.brivavia.utils.rx.UiThread

class GroupDocsPresenter(
    private val view: View,
    private val getLoadedDocsInFullscreen: GetLoadedDocsInFullscreen,
    private val getGroupDocs: GetDocs,
    @UiThread private val uiScheduler: Scheduler,
    private val downloadFile: DownloadFile,
    private val groupId: Long?,
    private val folderId: Long?
) : SubscriptionsPresenter() {

    /**
     * Null before the first page and after a reload; otherwise it is taken from the last loaded
     * page.
     */
    internal var loadMoreUrl: String? = null
    internal var isNoMoreData: Boolean = false

    override fun start() {
        loadDocs()
    }

    /**
     * Resets paging first, so the next request fetches the first page again instead of continuing
     * or stopping.
     */
    internal fun reloadDocs() {
        isNoMoreData = false
        loadMoreUrl = null
        loadDocs()
    }

    internal fun loadDocs() {
        // Once the end is reached, the view gets an empty list and no request is made.
        if (isNoMoreData) {
            view.showMoreDocs(Collections.emptyList())
            return
        }
        subscriptions.add(
            getGroupDocs()
                .observeOn(uiScheduler)
                .subscribe(
                    {
                        loadMoreUrl = it.loadMoreUrl
                        // Example: pages return URL a and then null; the second page sets the
                        // flag, so a third call shows an empty list.
                        if (loadMoreUrl == null) {
                            isNoMoreData = true
                        }
                        view.showMoreDocs(it.docs)
                    },
                    this::processError
                )
        )
    }

    private fun getGroupDocs(): Single<Docs> {
        return if (loadMoreUrl != null) {
            getGroupDocs.execute(GetDocs.ParamsForLoadMore(loadMoreUrl!!))
        } else {
            getGroupDocs.execute(GetDocs.Params(folderId, groupId))
        }
    }

    internal fun onDocClick(doc: Doc) {
        when (doc.documentType) {
            DocumentType.FILE -> {
                // The non-null assertions rely on the field matching the document type, and a
                // mismatch throws.
                val file = doc.file!!
                // Files with an image open in the fullscreen viewer, and all others are handed to
                // the view to download.
                if (file.image != null) {
                    view.openDocsFullscreen(file)
                } else {
                    view.downloadFile(file)
                }
            }
            DocumentType.FOLDER -> {
                val folder = doc.folder!!
                view.openFolder(folder.folderId, folder.title)
            }
            DocumentType.WIKI -> {
                val wiki = doc.wiki!!
                view.openWiki(wiki)
            }
            else -> {
                // do nothing
            }
        }

    }

    internal fun downloadFile(sourceUrl: String, filename: String) {
        // Success is ignored, so only failures reach the view.
        subscriptions.add(
            downloadFile.execute(DownloadFile.Params(sourceUrl, filename))
                .observeOn(uiScheduler)
                .subscribe(
                    {
                        // do nothing
                    },
                    ::processError
                )
        )
    }

    fun getLoadedDocsInFullscreen(adapterItems: List<Doc>) {
        // Filtering follows observeOn, so it runs on the UI scheduler. A doc is dropped only when
        // some adapter item matches all three ids, with nulls counting as equal. For example, wiki
        // 5 matches an adapter wiki 5 because both file and folder ids are null. Errors are
        // swallowed.
        subscriptions.add(
            getLoadedDocsInFullscreen.execute(null)
                .observeOn(uiScheduler)
                .map { items ->
                     // убираем из списка docs дубли adapterItems
                    items.filter { doc ->
                        adapterItems.none { it.file?.id == doc.file?.id && it.wiki?.id == doc.wiki?.id && it.folder?.folderId == doc.folder?.folderId }
                    }
                }
                .subscribe(
                    { items ->
                        items?.let {
                            view.showMoreDocs(items)
                        }
                    },
                    {
                    }
                )
        )
    }


    private fun processError(error: Throwable) {
        view.showError(error.message)
    }

    interface View {
        fun showMoreDocs(docs: List<Doc>)
        fun openFolder(folderId: Long, title: String)
        fun openWiki(wiki: AttachedWikiesShort)
        fun openDocsFullscreen(openedImage: Attachment)
        fun downloadFile(file: Attachment)
        fun showError(message: String?)
        fun showLoadingDialog()
        fun dismissLoadingDialog()
        fun onFileFromBitmapCreated(file: File)
    }
}
