/*
 * Drives the screen for one publication, identified by postId, and its comment thread, keeping the
 * loaded post, the paging cursor, edit mode and pending attachments in its own fields. Each action
 * starts an Rx chain from an injected use case, observes the result on the UI scheduler and pushes
 * it to the View, with failures routed to processError or logged. start must finish loading the
 * user and post before likes, comment sending, editing or isEditablePost are used, because those
 * read the loaded post and the current user. Likes are shown at once and reverted if the request
 * fails, and per-target blocks stop overlapping requests.
 */
package ru.brivavia.publications.publication

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.collection.LongSparseArray
import com.amplitude.api.Amplitude
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import java.util.LinkedList
import ru.brivavia.auth.GetMyUser
import ru.brivavia.chat.chats.single.future.toMessageFiles
import ru.brivavia.files.DownloadFile
import ru.brivavia.files.UploadFiles
import ru.brivavia.publications.AttachmentRouter
import ru.brivavia.publications.BasePublicationsPresenter
import ru.brivavia.publications.ChangeCommentLike
import ru.brivavia.publications.ChangePollVote
import ru.brivavia.publications.ChangePostLike
import ru.brivavia.publications.DeleteComment
import ru.brivavia.publications.DeletePublication
import ru.brivavia.publications.EditPublicationComment
import ru.brivavia.publications.GetEditedPost
import ru.brivavia.publications.GetMoreComments
import ru.brivavia.publications.GetPlainComment
import ru.brivavia.publications.GetPublication
import ru.brivavia.publications.LikesProcessor
import ru.brivavia.publications.Post
import ru.brivavia.publications.Publication
import ru.brivavia.publications.SaveEditedPost
import ru.brivavia.publications.SendPublicationComment
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

/**
 * Every subscription is added to subscriptions, and results are observed on uiScheduler, so the
 * View callbacks and field writes below run on that scheduler.
 */
class PublicationPresenter(
        private val view: View,
        private val getMyUser: GetMyUser,
        private val downloadFile: DownloadFile,
        private val getPublication: GetPublication,
        private val getMoreComments: GetMoreComments,
        private val deletePublication: DeletePublication,
        private val changePostLike: ChangePostLike,
        private val sendPublicationComment: SendPublicationComment,
        private val editPublicationComment: EditPublicationComment,
        private val changeCommentLike: ChangeCommentLike,
        changePollVote: ChangePollVote,
        private val uploadFiles: UploadFiles,
        private val saveEditedPost: SaveEditedPost,
        private val deleteComment: DeleteComment,
        private val getEditedPost: GetEditedPost,
        private val getPlainComment: GetPlainComment,
        @UiThread
        private val uiScheduler: Scheduler,
        private val postId: Long
) : BasePublicationsPresenter(view, changePollVote, uiScheduler) {

    /**
     * Callbacks the presenter uses to render data and feedback. The presenter never reads anything
     * back from the View.
     */
    interface View : BasePublicationsPresenter.View {
        fun onStartDataLoaded(user: User, post: Post, comments: List<Post.Comment>, hasMoreComments: Boolean)
        fun showMoreComments(comments: List<Post.Comment>, hasMoreComments: Boolean)
        fun onPublicationDeleted()
        fun changePost(post: Post)

        fun changeComment(comment: Post.Comment, adapterPos: Int)
        fun removeCommentFromList(comment: Post.Comment)
        fun releaseCommentEditing()

        fun showMyCommentAlert(comment: Post.Comment)
        fun showUserCommentAlert(comment: Post.Comment)
        fun setCommentText(text: String?)

        fun showLoadingDialog()
        fun dismissLoadingDialog()
        fun onMessageSended(comment: Post.Comment)
        fun onMessageUpdated(comment: Post.Comment, index: Int)

        fun showUploadVideoNotAllowedError()
        fun attachFiles(fileUri: Uri)
        fun hideAttachmentRVs()
        fun attachImages(filteredImagePaths: List<String>)
        fun showMaxAttachmentsToast(maxCount: Int = MAX_ATTACHMENTS_COUNT)
    }

    /**
     * Cursor for the next comments page. It is assigned only when the server returns a non-null
     * URL, so it is read only while isNoMoreData is false.
     */
    private lateinit var loadMoreUrl: String
    /**
     * Set to true once a response arrives without a next-page URL. It is reset only by
     * reloadPublication.
     */
    private var isNoMoreData = false

    private lateinit var post: Post

    private var blockPostLikeChange = false

    /**
     * Non-null means the composer is editing this comment, so sendComment updates it instead of
     * posting a new one.
     */
    private var currentComment: Post.Comment? = null
    /**
     * Pending attachment paths with the newest first, because both attach paths insert at index 0.
     * The list holds at most MAX_ATTACHMENTS_COUNT entries.
     */
    private var attachmentPaths: LinkedList<String> = LinkedList()
    /**
     * Holds a key for each comment whose like request is still running. Only the presence of the
     * key matters, not its value.
     */
    private var likeChangeBlocks: LongSparseArray<Boolean> = LongSparseArray()

    override fun start() {
        loadStartData()
    }

    /**
     * Resets the end-of-paging flag so the fresh response decides again whether more pages exist.
     */
    fun reloadPublication() {
        isNoMoreData = false
        loadStartData()
    }

    /**
     * zip emits only after both the current user and the publication (requested with its last
     * comments page) succeed. If either fails, processError handles it and no fields change.
     */
    private fun loadStartData() {
        subscriptions.plusAssign(
                Single.zip(
                        getMyUser.execute(null),
                        getPublication.execute(GetPublication.Params(postId, Publication.CommentsMode.LAST_PAGE)),
                        BiFunction { myUser: User, post: Post ->
                            myUser to post
                        }
                )
                .observeOn(uiScheduler)
                .subscribe(
                        {
                            myUser = it.first
                            post = it.second

                            val comments = post.comments.data
                            val loadMoreUrl = post.comments.loadMoreUrl
                            // A null URL marks the end of paging. Otherwise the cursor is kept for
                            // loadMoreComments.
                            if (loadMoreUrl == null) isNoMoreData = true else this.loadMoreUrl = loadMoreUrl

                            view.onStartDataLoaded(it.first, it.second, comments, !isNoMoreData)
                        },
                        this::processError
                )
        )
    }

    fun loadMoreComments() {
        // Once paging has ended, the View still gets a reply, an empty page with hasMore false, so
        // any loading indicator can settle.
        if (isNoMoreData) {
            view.showMoreComments(emptyList(), !isNoMoreData)
            return
        }

        subscriptions.plusAssign(
                getMoreComments.execute(GetMoreComments.Params(loadMoreUrl))
                .observeOn(uiScheduler)
                .subscribe(
                        {
                            val loadMoreUrl = it.loadMoreUrl
                            // Follows the same cursor rule as the initial load. Each page either
                            // advances loadMoreUrl or ends paging.
                            if (loadMoreUrl == null) isNoMoreData = true else this.loadMoreUrl = loadMoreUrl

                            view.showMoreComments(it.data, !isNoMoreData)
                        },
                        this::processError
                )
        )
    }

    fun savePublication(post: Post) {
        // Both success and error are ignored, so the View gets no feedback from this save.
        subscriptions.plusAssign(saveEditedPost.execute(SaveEditedPost.Params(post))
                .observeOn(uiScheduler)
                .subscribe({}, {}))
    }

    fun deleteComment(comment: Post.Comment) {
        subscriptions.plusAssign(deleteComment.execute(DeleteComment.Params(comment))
                .observeOn(uiScheduler)
                .subscribe(
                        { view.removeCommentFromList(comment) },
                        this::processError
                )
        )
    }

    fun releaseCommentEditing() {
        currentComment = null
        view.releaseCommentEditing()
    }

    /**
     * Either outcome sets currentComment, so the next sendComment edits this comment. If the plain
     * text cannot be fetched, the composer falls back to the comment's bodyHtml.
     */
    fun editComment(comment: Post.Comment) {
        subscriptions.plusAssign(getPlainComment.execute(GetPlainComment.Params(comment.id))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.setCommentText(it)
                    currentComment = comment
                },
                {
                    Timber.e(it)
                    currentComment = comment
                    view.setCommentText(comment.bodyHtml)
                }
                )
        )
    }

    fun deletePublication() {
        // The dialog opens before the request, and doAfterTerminate closes it after either success
        // or error.
        view.showLoadingDialog()
        subscriptions.plusAssign(deletePublication.execute(DeletePublication.Params(postId))
                .observeOn(uiScheduler)
                .doAfterTerminate {
                    view.dismissLoadingDialog()
                }
                .subscribe(
                        { view.onPublicationDeleted() },
                        this::processError
                )
        )
    }

    /**
     * Prevents multiple like modifications at the same time by user
     * Updates view at once and reverts it if the like request fails
     * */
    fun changePostLikeState(post: Post) {
        // While a post-like request is running, further taps are dropped rather than queued.
        if (blockPostLikeChange) return
        else {
            this.post = post
            blockPostLikeChange = true
            // isLiked is the state before the tap. It is sent with the request and used to flip
            // the view optimistically.
            val isLiked = LikesProcessor.isLikedByMe(myUser.id, post)

            changeViewPostLikeState(isLiked)

            subscriptions.plusAssign(changePostLike.execute(ChangePostLike.Params(isLiked, post))
                    .observeOn(uiScheduler)
                    .doAfterTerminate { blockPostLikeChange = false }
                    .subscribe(
                            {},
                            { changeViewPostLikeState(!isLiked) }
                    )
            )
        }
    }

    /**
     * isLiked is the state before the change, so the likes list is recomputed toward !isLiked. For
     * example, true logs "removed like from post" and produces likes without the current user.
     */
    private fun changeViewPostLikeState(isLiked: Boolean) {
        val eventPostfix = when (isLiked) {
            true -> "removed like from post"
            false -> "liked post"
        }
        val amplitude = Amplitude.getInstance()
        amplitude.logEvent("Publication: $eventPostfix")

        val likes = LikesProcessor.proceedLikeChange(myUser, post, !isLiked)
        // The stored post is replaced with the recomputed copy, so a later revert starts from the
        // optimistic state.
        post = post.copy(likes = likes)

        view.changePost(post)
    }

    private fun isMyComment(comment: Post.Comment) = myUser.id == comment.author.id

    /**
     * Authorship is decided by comparing the comment author's id with the current user's id.
     */
    fun showCommentAlert(comment: Post.Comment) {
        val isMyComment = isMyComment(comment)
        when {
            isMyComment -> view.showMyCommentAlert(comment)
            else -> view.showUserCommentAlert(comment)
        }
    }

    /**
     * Routing depends only on whether an edit is active, set by editComment and cleared by
     * releaseCommentEditing or a finished update.
     */
    fun sendComment(message: String) {
        when {
            currentComment == null -> sendNewComment(message)
            else -> updateExistingComment(message)
        }
    }

    /**
     * Runs three steps in order: upload pending attachments, post the trimmed text with the upload
     * results, then refetch the whole publication so the View gets server state.
     */
    private fun sendNewComment(message: String) {
        val filesToUpload = attachmentPaths.toMessageFiles()

        subscriptions.plusAssign(uploadFiles.execute(UploadFiles.Params(filesToUpload))
                .flatMapCompletable { loadedFilesInfo ->
                    sendPublicationComment.execute(SendPublicationComment.Params(postId, message.trim(), loadedFilesInfo))
                }
                .andThen(getPublication.execute(GetPublication.Params(postId, null)))
                .observeOn(uiScheduler)
                .subscribe({
                    post = it
                    // The newest comment is taken as the last item of the refetched list. last()
                    // needs that list to be non-empty.
                    view.onMessageSended(post.comments.data.last())
                    view.changePost(it)
                },
                        this::processError
                ))
    }

    /**
     * Finds the list position of the comment being edited by id, or returns -1 if it is absent.
     * This requires currentComment to be non-null.
     */
    private fun getCommentIndex(): Int {
        for (comment in post.comments.data) {
            if (comment.id == currentComment!!.id) {
                return post.comments.data.indexOf(comment)
            }
        }

        return -1
    }

    /**
     * Edits the comment on the server, then refetches the publication so the View shows the stored
     * text.
     */
    private fun updateExistingComment(message: String) {
        subscriptions.plusAssign(editPublicationComment.execute(EditPublicationComment.Params(currentComment!!.id, message.trim()))
                .andThen(getPublication.execute(GetPublication.Params(postId, null)))
                .observeOn(uiScheduler)
                .subscribe(
                        {
                            post = it
                            val commentIndex = getCommentIndex()
                            // The index is looked up before edit mode is cleared, because
                            // getCommentIndex reads currentComment.
                            currentComment = null

                            if (commentIndex >= 0) {
                                // The View receives a position one greater than the list index.
                                // For example, the third comment (index 2) is reported at 3.
                                view.onMessageUpdated(post.comments.data[commentIndex], commentIndex + 1)
                            }

                            view.changePost(post)
                            view.releaseCommentEditing()
                        },
                        { processError(it) }
                )
        )
    }

    /**
     * like state for every comment can be changed only once per time, this is enforced by grabbing comment ids in "likeChangeBlocks"
     * Updates view at once and reverts it if the like request fails
     * */
    fun changeCommentLikeState(comment: Post.Comment, adapterPos: Int) {
        // Only one like request per comment id can run at a time. Taps on a comment that is
        // already blocked are ignored.
        if (likeChangeBlocks.indexOfKey(comment.id) >= 0) return
        else {
            likeChangeBlocks.put(comment.id, true)
            val isLiked = LikesProcessor.isLikedByMe(myUser.id, comment)

            val newComment = changeViewCommentLikeState(comment, adapterPos, isLiked)

            // The original comment and its pre-tap state go to the server. On failure, the
            // optimistic copy is flipped back at the same adapter position. The id is passed to
            // removeChangeBlock after either outcome.
            subscriptions.plusAssign(changeCommentLike.execute(ChangeCommentLike.Params(isLiked, comment))
                    .observeOn(uiScheduler)
                    .doAfterTerminate { removeChangeBlock(likeChangeBlocks, comment.id) }
                    .subscribe(
                            {},
                            { changeViewCommentLikeState(newComment, adapterPos, !isLiked) }
                    )
            )
        }
    }

    /**
     * Mirrors changeViewPostLikeState, but returns the new comment copy instead of storing it,
     * because comments are not kept as fields.
     */
    private fun changeViewCommentLikeState(comment: Post.Comment, adapterPos: Int, isLiked: Boolean): Post.Comment {
        val eventPostfix = when (isLiked) {
            true -> "removed like from comment"
            false -> "liked comment"
        }
        val amplitude = Amplitude.getInstance()
        amplitude.logEvent("Publication: $eventPostfix")

        val newComment = comment.copy(likes = LikesProcessor.proceedLikeChange(myUser, comment, !isLiked))
        view.changeComment(newComment, adapterPos)

        return newComment
    }

    internal fun clearAttachmentPaths() {
        attachmentPaths.clear()
    }

    /**
     * When the last path is removed, the attachment lists are hidden.
     */
    internal fun removePath(filePath: String) {
        attachmentPaths.remove(filePath)
        if (attachmentPaths.isEmpty()) view.hideAttachmentRVs()
    }

    companion object {
        /**
         * Also the default of showMaxAttachmentsToast in View.
         */
        private const val MAX_ATTACHMENTS_COUNT =10
    }

    /**
     * The checks run in order: video extensions are refused with an error, a duplicate path is
     * ignored silently, and a full list (exactly MAX_ATTACHMENTS_COUNT entries) shows the limit
     * toast.
     */
    fun attachFiles(filePath: String) {
        val extToCheck = MimeTypeMap.getFileExtensionFromUrl(filePath)

        when {
            AttachmentRouter.isVideoType(extToCheck) -> {
                view.showUploadVideoNotAllowedError()
                return
            }
            attachmentPaths.contains(filePath) -> return
            MAX_ATTACHMENTS_COUNT == attachmentPaths.size -> {
                view.showMaxAttachmentsToast()
                return
            }
            else -> {
                // The new file goes to the front, keeping the newest-first order.
                attachmentPaths.add(0, filePath)
                val fileUri = Uri.parse(filePath)
                view.attachFiles(fileUri)
            }
        }
    }

    /**
     * Adds a batch of picked images. Paths already attached are skipped, and the batch is cut so
     * the total never exceeds MAX_ATTACHMENTS_COUNT.
     */
    internal fun attachImages(imagePaths: ArrayList<String>?) {
        when {
            imagePaths.isNullOrEmpty() -> return
            else -> {
                val filteredImagePaths = ArrayList<String>(imagePaths!!.size).apply {
                    for (path in imagePaths) {
                        if (!attachmentPaths.contains(path))
                            add(path)
                    }
                }

                if (filteredImagePaths.isEmpty()) return

                // If the list is already full, only the toast is shown and nothing is added.
                if (MAX_ATTACHMENTS_COUNT == attachmentPaths.size) {
                    view.showMaxAttachmentsToast()
                    return
                }
 else {
                    // Worked example: 7 attached plus 5 new gives a summary of 12, so delta is 2.
                    // The first 3 new paths are kept and the toast reports 10.
                    val summarySize = filteredImagePaths.size + attachmentPaths.size

                    when {
                        summarySize <= MAX_ATTACHMENTS_COUNT -> filteredImagePaths
                        else -> {
                            val countToInform = MAX_ATTACHMENTS_COUNT
                            val delta = summarySize - countToInform
                            view.showMaxAttachmentsToast(countToInform)

                            filteredImagePaths.subList(0, filteredImagePaths.size - delta)
                        }
                    }.also {
                        // Reversing and then prepending puts the last picked image first, matching
                        // the newest-first order used by attachFiles.
                        it.reverse()

                        attachmentPaths.addAll(0, it)
                        view.attachImages(it)
                    }
                }
            }
        }
    }

    /**
     * Success is silent, and failures go to processError.
     */
    internal fun downloadFile(sourceUrl: String, filename: String) {
            subscriptions.plusAssign(downloadFile.execute(DownloadFile.Params(sourceUrl, filename))
                    .observeOn(uiScheduler)
                    .subscribe({}, this::processError)
            )
    }

    /**
     * Delegates to the shared editability rule for the currently loaded post.
     */
    fun isEditablePost() = isEditablePost(post)

    /**
     * Fetches the post with no parameters and pushes it to the View. Errors are only logged.
     */
    fun changePublication() {
        subscriptions.plusAssign(getEditedPost.execute(null)
            .observeOn(uiScheduler)
            .subscribe({view.changePost(it)}, {Timber.e(it)}))
    }
}
