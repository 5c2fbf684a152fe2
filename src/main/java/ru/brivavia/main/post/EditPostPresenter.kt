/*
 * Loads an existing post or announcement into the editing form, then sends the edited text, plus
 * the title for announcements, and saves the returned result. setPostId must be called before
 * start or any submit, because both the load and the edit read postId with a non-null assertion.
 * The loaded message type sets isAnnouncement, which then decides both the validation rule and
 * which edit call runs. The text and title fields record a submit attempt, so that a retry after a
 * failed submit re-shows the form instead of loading the post again.
 */
package ru.brivavia.main.post

import android.net.Uri
import android.text.TextUtils
import io.reactivex.Scheduler
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.device.CompressVideosFromSharing
import ru.brivavia.device.HandleFileFromSharing
import ru.brivavia.device.HandlePhotosFromSharing
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.MakeVideoByCamera
import ru.brivavia.device.PickFileFromGallery
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.device.PickVideosFromGallery
import ru.brivavia.publications.EditAnnouncement
import ru.brivavia.publications.EditPublication
import ru.brivavia.publications.GetPublicationWithPlainText
import ru.brivavia.publications.Post
import ru.brivavia.publications.Publication
import ru.brivavia.publications.SaveEditedPost
import timber.log.Timber

/**
 * Editing post/announcement presenter
 */
class EditPostPresenter(
    view: View,
    uiScheduler: Scheduler,
    makePhotoByCamera: MakePhotoByCamera,
    pickPhotosFromGallery: PickPhotosFromGallery,
    makeVideoByCamera: MakeVideoByCamera,
    pickVideosFromGallery: PickVideosFromGallery,
    pickFileFromGallery: PickFileFromGallery,
    handleFileFromSharing: HandleFileFromSharing,
    handlePhotoUri: HandlePhotosFromSharing,
    compressVideosFromSharing: CompressVideosFromSharing,
    private val getPublicationWithPlainText: GetPublicationWithPlainText,
    private val editPublication: EditPublication,
    private val editAnnouncement: EditAnnouncement,
    private val saveEditedPost: SaveEditedPost,
    authData: AuthDataSource
) : AbsEditPostPresenter(
    view,
    uiScheduler,
    makePhotoByCamera,
    pickPhotosFromGallery,
    makeVideoByCamera,
    pickVideosFromGallery,
    pickFileFromGallery,
    handleFileFromSharing,
    compressVideosFromSharing,
    handlePhotoUri,
    authData
) {
    /**
     * Stays null until setPostId runs; the !! in loadPublication and processPostAction throws
     * NullPointerException if either runs first.
     */
    private var postId: Long? = null
    /**
     * Stays false until a load succeeds, so after a failed load the form is validated and
     * submitted as a regular publication.
     */
    private var isAnnouncement: Boolean = false

    /**
     * Set on every submit, even one that later fails; reloadAction uses it to tell a failed submit
     * from a failed load.
     */
    private var text: String? = null
    /**
     * Only an announcement submit sets this, always together with text.
     */
    private var title: String? = null

    fun setPostId(postId: Long) {
        this.postId = postId
    }

    override fun start() {
        view.changeScreenToPost()
        view.hideMenu()
        loadPublication()
    }

    /**
     * Loading publication with plain text
     */
    private fun loadPublication() {
        view.showLoading()
        val params = GetPublicationWithPlainText.Params(
            postId!!,
            Publication.CommentsMode.LAST_PAGE
        )
        // doOnSuccess shows the content before the subscriber fills the form; an error skips both
        // and goes to showError, leaving isAnnouncement unchanged.
        subscriptions plusAssign getPublicationWithPlainText.execute(params)
            .observeOn(uiScheduler)
            .doOnSuccess { view.showContent() }
            .subscribe({
                isAnnouncement = Post.MessageType.ANNOUNCEMENT == it.messageType
                view.fillPostData(
                    it.bodyHtml,
                    isAnnouncement,
                    it.title
                )
            }, { error ->
                Timber.e(error)
                view.showError(error.message)
            })
    }

    /**
     * The title counts only for announcements: text "Hi" with an empty title gives false for an
     * announcement but true for a regular post.
     */
    override fun isDataFilled(text: String, title: String): Boolean = if (isAnnouncement) {
        !TextUtils.isEmpty(text) && !TextUtils.isEmpty(title)
    } else {
        !TextUtils.isEmpty(text)
    }

    override fun processPostAction(text: String, title: String, imageUris: List<Uri>) {
        view.showLoading()
        this.text = text
        val single = if (isAnnouncement) {
            this.title = title
            editAnnouncement.execute(
                EditAnnouncement.Params(
                    postId!!,
                    text,
                    title
                )
            )
        } else {
            editPublication.execute(
                EditPublication.Params(
                    postId!!,
                    text
                )
            )
        }

        // flatMap runs the save only after the edit succeeds; a failure in either step reaches the
        // same error handler, and the saved result is what the view receives.
        subscriptions plusAssign single
            .flatMap { saveEditedPost.execute(SaveEditedPost.Params(it)) }
            .observeOn(uiScheduler)
            .subscribe({
                // When isVideoChosen is set, the view gets a video alert with the saved result in
                // place of the normal finish.
                if (isVideoChosen) {
                    view.showVideoAlertDialog(it)
                } else {
                    view.onPosted(it)
                }
            }, { error ->
                Timber.e(error)
                view.showError(error.message)
            })
    }

    override fun reloadAction() {
        // Because text is set on every submit, any earlier submit means the form is already filled
        // and only needs re-showing; otherwise the failed load is retried.
        if (text != null || title != null) {
            view.showContent()
        } else {
            loadPublication()
        }
    }
}
