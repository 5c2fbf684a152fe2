/*
 * Base presenter for a post-editing screen that collects photos, videos and files from the camera,
 * the gallery, the system file picker or content shared into the app, and hands each result to the
 * View as a media Uri or an Attachment. Every source ends in the private getMedia, which
 * subscribes a Single<List<File>> on uiScheduler, keeps the subscription in the inherited
 * subscriptions and sends permission failures to their own View callbacks. The sharing fields are
 * set from outside and read by checkSharingContents. Shared videos are handled only after
 * checkIfVideoAvailable has set isVideoAvailable from the current user, so that call and its
 * listener should come first. Subclasses supply posting, reloading and input validation.
 */
package ru.brivavia.main.post

import android.net.Uri
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.Spanned

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableSingleObserver

import java.io.File

import ru.brivavia.MainApp
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.base.utils.UriUtils
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.data.device.photo.errors.PermissionDeniedException
import ru.brivavia.device.CompressVideosFromSharing
import ru.brivavia.device.HandleFileFromSharing
import ru.brivavia.device.HandlePhotosFromSharing
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.MakeVideoByCamera
import ru.brivavia.device.PickFileFromGallery
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.device.PickVideosFromGallery
import ru.brivavia.main.post.delegates.TopMenuEnum
import ru.brivavia.main.post.delegates.TopMenuItem
import ru.brivavia.main.post.delegates.TopMenuItems
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.Post
import ru.brivavia.publications.publication.user.UserViewModel
import ru.brivavia.rewards.RewardForSend
import ru.brivavia.utils.FileHandlingUtils

import timber.log.Timber

abstract class AbsEditPostPresenter(
    protected val view: View,
    protected val uiScheduler: Scheduler,
    protected val makePhotoByCamera: MakePhotoByCamera,
    protected val pickPhotosFromGallery: PickPhotosFromGallery,
    protected val makeVideoByCamera: MakeVideoByCamera,
    protected val pickVideosFromGallery: PickVideosFromGallery,
    protected val pickFileFromGallery: PickFileFromGallery,
    protected val handleFileFromSharing: HandleFileFromSharing,
    protected val compressVideosFromSharing: CompressVideosFromSharing,
    protected val handlePhotoUri: HandlePhotosFromSharing,
    protected val authDataSource: AuthDataSource
) : SubscriptionsPresenter() {

    /**
     * Callbacks the hosting screen implements; the presenter drives loading, menus, permission
     * prompts and attachment display only through these.
     */
    interface View {
        fun showMessage(text: Int)
        fun showVideoAlertDialog(postId: Long?)
        fun onMediaPicked(imagePath: Uri)
        fun onFilePicked(attachment: Attachment)
        fun showError(message: String?)
        fun showLoading()
        fun showContent()
        fun onPosted(postId: Long? = null)
        fun fillPostData(
                text: String?,
                editTitle: Boolean = false,
                title: String? = null,
                imageUris: List<Uri>? = null
        )
        fun fillRepostData(
                text: String?,
                title: String?,
                fullName: String?,
                photoUrl: String?,
                createdAt: String,
                postedIntoGroupTitle: Spanned?,
                attachedBadgeTitle: Spanned?
        )
        fun onRewardsLoaded(it: List<RewardForSend>)
        fun changeScreenToPost()
        fun changeScreenToAward()
        fun resetTopMenu(items: List<TopMenuItem>)
        fun onNeverAskedAgainPermission(message: String)
        fun onDeniedPermission(message: String)
        fun hideMenu()
        fun setAwardingUser(text: String)
        fun addPostText(text: String)
        fun getBadgeTitle(assignedTo: List<Post.UserShortInfo>): SpannableStringBuilder
        fun getIntoGroupTitle(title: String): Spanned
        fun showVideoButton(isAvailable: Boolean?)
    }

    /**
     * Starts as POST and is replaced by the id of the last item passed to changeScreenMode.
     */
    var currentScreenType = TopMenuEnum.POST
    var awardingUser: UserViewModel? = null

    // Для обработки контента, пришедшего через шейринг
    var textPlainContent: String? = null
    /**
     * Each of these is cast to Uri when read, so any other Parcelable put here fails with a
     * ClassCastException in checkSharingContents.
     */
    var imageContent: Parcelable? = null
    var multipleImageContent: ArrayList<Parcelable>? = null
    var videoContent: Parcelable? = null
    var multipleVideoContent: ArrayList<Parcelable>? = null
    var documentContent: Parcelable? = null
    var multipleDocumentContent: ArrayList<Parcelable>? = null

    var isVideoChosen = false
    /**
     * Stays false until checkIfVideoAvailable succeeds, and until then shared videos are ignored.
     */
    var isVideoAvailable = false

    companion object {
        /**
         * Default title for processPostAction when the caller passes none.
         */
        private const val EMPTY_TITLE = ""
    }

    /**
     * Each non-null sharing field starts its own getMedia call, so text, images, videos and
     * documents from one share can all be added in a single pass.
     */
    fun checkSharingContents() {
        // Текст
        if (textPlainContent != null) {
            view.addPostText(textPlainContent!!)
        }

        // Изображения (ТОЛЬКО операция через параметры)
        if (imageContent != null) {
            // A Uri whose path cannot be resolved becomes an empty path, which is still passed on
            // rather than skipped.
            val text = UriUtils.getPath(MainApp.instance, imageContent as Uri) ?: ""
            getMedia(handlePhotoUri.execute(HandlePhotosFromSharing.Params(listOf(text))))
        }

        if (multipleImageContent != null) {
            val array = multipleImageContent!!
            getMedia(handlePhotoUri.execute(
                    HandlePhotosFromSharing.Params(array.map {
                        UriUtils.getPath(MainApp.instance, it as Uri) ?: ""
                    })
            ))
        }

        if (isVideoAvailable) {
            // Видео
            if (videoContent != null) {
                val text = UriUtils.getPath(MainApp.instance, videoContent as Uri) ?: ""
                // Shared videos are only wrapped as File objects, with no handler step; the File
                // is built lazily when the Single is subscribed.
                getMedia(Single.fromCallable { listOf(File(text)) })
            }

            if (multipleVideoContent != null) {
                val array = multipleVideoContent!!
                // Paths are resolved here, right away, while the File objects are made only on
                // subscription.
                val temp = array.map {
                    UriUtils.getPath(MainApp.instance, it as Uri) ?: ""
                }
                getMedia(Single.fromCallable { temp.map { File(it) } })
            }
        }

        // Файлы (ТОЛЬКО операция через параметры)
        if (documentContent != null) {
            val text = UriUtils.getPath(MainApp.instance, documentContent as Uri) ?: ""
            val params = HandleFileFromSharing.Params(listOf(text))
            // isFile routes each result through onFilePicked, so documents arrive at the View as
            // Attachment objects rather than Uris.
            getMedia(handleFileFromSharing.execute(params), isFile = true)
        }

        if (multipleDocumentContent != null) {
            val content = multipleDocumentContent!!
            val temp = content.map { UriUtils.getPath(MainApp.instance, it as Uri) ?: "" }
            val params = HandleFileFromSharing.Params(temp)
            getMedia(handleFileFromSharing.execute(params), isFile = true)
        }
    }

    /**
     * For example, an item with id AWARD calls changeScreenToAward, stores AWARD as
     * currentScreenType, and then the menu is redrawn with only the AWARD entries active.
     */
    fun changeScreenMode(item: TopMenuItem) {
        when (item.id) {
            TopMenuEnum.AWARD -> view.changeScreenToAward()
            TopMenuEnum.POST -> view.changeScreenToPost()
            else -> Unit
        }

        currentScreenType = item.id

        // The items in TopMenuItems.ALL are changed in place, so their isActive flags stay set
        // until the next call.
        view.resetTopMenu(TopMenuItems.ALL.map {
            it.isActive = it.id == currentScreenType
            it
        })
    }

    /**
     * A null canUploadVideo counts as false. On error the failure is only logged: isVideoAvailable
     * keeps its old value and the listener is not called.
     */
    fun checkIfVideoAvailable(listener: () -> Unit) {
        authDataSource
                .myUser()
                .map {
                    it.canUploadVideo == true
                }
                .subscribeWith(object : SingleObserver<Boolean> {
                    override fun onSuccess(isAvailable: Boolean) {
                        isVideoAvailable = isAvailable
                        view.showVideoButton(isAvailable)
                        listener()
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Kept with the other subscriptions so that disposing the presenter
                        // cancels the user request.
                        subscriptions.add(d)
                    }

                    override fun onError(exception: Throwable) {
                        Timber.e(exception)
                    }
                })
    }

    abstract fun reloadAction()

    /**
     * The trailing space ends the token before the next typed text; addHashTag("news") appends
     * "#news ".
     */
    fun addHashTag(topicName: String) = view.addPostText("#$topicName ")
    fun addUserLink(userAlias: String) = view.addPostText("@$userAlias ")
    abstract fun processPostAction(text: String, title: String = EMPTY_TITLE, imageUris: List<Uri>)
    fun setAwarding(user: UserViewModel) {
        awardingUser = user
        view.setAwardingUser(user.name)
    }

    /**
     * Single-result sources are wrapped in a one-element list so they match the type getMedia
     * expects.
     */
    fun makePhotoByCamera() = getMedia(makePhotoByCamera.execute(null).map { listOf(it) })
    fun pickFileFromSystem() = getMedia(pickFileFromGallery.execute(null), isFile = true)
    fun pickPhotoFromGallery() = getMedia(pickPhotosFromGallery.execute(PickPhotosFromGallery.Params(true)))

    fun makeVideoByCamera() = getMedia(makeVideoByCamera.execute(null).map { listOf(it) })
    fun pickVideoFromGallery() = getMedia(pickVideosFromGallery.execute(PickVideosFromGallery.Params(true)))

    abstract fun isDataFilled(text: String, title: String): Boolean

    /**
     * File.length() is 0 for a missing file, so a bad path still produces an Attachment, only with
     * zero size.
     */
    fun onFilePicked(file: File) {
        Timber.i("File exists: ${file.exists()}")
        val path = file.path
        val mime = FileHandlingUtils.getMimeTypeFromLocal(path)
        val name = file.name
        val length = file.length()

        Timber.i("Path: $path, name: $name, mime: $mime")

        // The path fills both the first and fourth fields; chosenFile keeps the File itself for
        // later use.
        val attachment = Attachment(path, name, mime, path, length, null, null, null, null).apply {
            chosenFile = file
        }

        view.onFilePicked(attachment)
    }

    /**
     * subscribeOn and observeOn both use uiScheduler, so the source starts on that scheduler and
     * its results are delivered there.
     */
    private fun getMedia(action: Single<List<File>>, isFile: Boolean = false) {
        subscriptions += action
                .subscribeOn(uiScheduler)
                .observeOn(uiScheduler)
                .subscribeWith(object : DisposableSingleObserver<List<File>>() {
                    override fun onSuccess(files: List<File>) {
                        // Results go out in reverse; a list [a, b, c] reaches the View as c, b, a.
                        files.asReversed().forEach {
                            if (isFile) {
                                onFilePicked(it)
                            } else {
                                view.onMediaPicked(Uri.fromFile(it))
                            }
                        }
                    }

                    override fun onError(error: Throwable) {
                        Timber.d(error)
                        // A permission exception with a null message triggers no callback at all,
                        // while any other error goes to showError even when its message is null.
                        if (error is NeverAskedAgainPermissionException) {
                            error.message?.let {
                                view.onNeverAskedAgainPermission(it)
                            }
                        } else if (error is PermissionDeniedException) {
                            error.message?.let {
                                view.onDeniedPermission(it)
                            }
                        } else {
                            view.showError(error.message)
                        }
                    }
                })
    }
}
