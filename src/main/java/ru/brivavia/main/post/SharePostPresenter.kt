/*
 * Reposts an existing publication into a group, together with text the user adds. The caller sets
 * sharedPostId and groupId before start and before submitting; left unset, their -1 defaults are
 * passed on unchanged. loadPublication fetches the original and fills a read-only preview with its
 * body, title, author, formatted date, group and badge, while processPostAction creates the repost
 * from the entered text. The text field records a submit attempt, so reloadAction re-shows the
 * form after a failed submit and reloads only after a failed load.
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
import ru.brivavia.publications.CreateRepostPublication
import ru.brivavia.publications.GetPublicationWithPlainText
import ru.brivavia.publications.Publication
import ru.brivavia.utils.LocaleProvider
import timber.log.Timber

/**
 * Sharing post presenter
 * Used for reposting an existing post
 */
class SharePostPresenter(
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
    private val createRepostPublication: CreateRepostPublication,
    private val getPublicationWithPlainText: GetPublicationWithPlainText,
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
     * Id of the publication being reposted; it is used both to load the preview and as the repost
     * source.
     */
    internal var sharedPostId: Long = -1
    internal var postedIntoColor: Int = -1

    /**
     * Group id in which post will be reposted
     */
    internal var groupId: Long = -1

    /**
     * Non-null once a submit has been attempted; it is never cleared.
     */
    private var text: String? = null

    override fun start() {
        view.changeScreenToPost()
        view.hideMenu()
        loadPublication()
    }

    /**
     * Load post/announcement data
     * for displaying in repost form
     */
    private fun loadPublication() {
        view.showLoading()
        val params = GetPublicationWithPlainText.Params(
            sharedPostId,
            Publication.CommentsMode.LAST_PAGE
        )
        // Errors skip doOnSuccess, so the content stays hidden and only the error is shown.
        subscriptions plusAssign getPublicationWithPlainText.execute(params)
            .observeOn(uiScheduler)
            .doOnSuccess { view.showContent() }
            .subscribe({
                // The creation time is turned into display text through LocaleProvider before it
                // reaches the view.
                val postDate = LocaleProvider.getFormattedDate(it.createdAt)
                // A missing group or group title leaves postedInto null; otherwise the view builds
                // the label from the group title.
                val postedInto = it.group?.title?.let { view.getIntoGroupTitle(it) }
                // A badge label is made only when a badge with an assignee is attached; otherwise
                // null goes to the view.
                val badgeTitle = it.attachedBadge?.assignedTo?.let {
                    view.getBadgeTitle(assignedTo = it)
                }
                view.fillRepostData(
                    it.bodyHtml,
                    it.title,
                    it.author.fullName,
                    it.author.photoUrl,
                    postDate,
                    postedInto,
                    badgeTitle
                )
            }, { error ->
                Timber.e(error)
                view.showError(error.message)
            })
    }

    /**
     * A repost takes no title, so only empty text makes the data count as unfilled.
     */
    override fun isDataFilled(text: String, title: String)
            = !TextUtils.isEmpty(text)

    override fun processPostAction(text: String, title: String, imageUris: List<Uri>) {
        view.showLoading()
        this.text = text
        // The repost carries the user's text, the source post and the target group, in that order.
        val params = CreateRepostPublication.Params(
            text,
            sharedPostId,
            groupId
        )

        // Success calls onPosted with no result and shows no video alert, unlike the edit flow.
        subscriptions plusAssign createRepostPublication.execute(params)
            .observeOn(uiScheduler)
            .subscribe(
                { view.onPosted() },
                { error ->
                    Timber.e(error)
                    view.showError(error.message)
                }
            )
    }

    override fun reloadAction() {
        // A failed submit keeps the entered form; if nothing was submitted yet, the preview load
        // is retried.
        if (text != null) {
            view.showContent()
        } else {
            loadPublication()
        }
    }
}
