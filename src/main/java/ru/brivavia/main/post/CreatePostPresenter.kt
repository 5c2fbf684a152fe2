/*
 * Composes a post on top of AbsEditPostPresenter, which provides the camera, gallery and sharing
 * handlers. start switches the view to the award or post screen and loads the rewards the current
 * user can send. There are two ways to post. createPost publishes a badge award to the awarding
 * user. processPostAction compresses any video attachments, uploads all attachments and creates a
 * publication in the group given to setGroupId. Each request is added to subscriptions and reports
 * to the view on uiScheduler, showing loading first and passing errors as their message.
 */
package ru.brivavia.main.post

import android.net.Uri
import android.text.TextUtils
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.chat.chats.single.future.toMessageFiles
import ru.brivavia.device.CompressVideosFromSharing
import ru.brivavia.device.HandleFileFromSharing
import ru.brivavia.device.HandlePhotosFromSharing
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.MakeVideoByCamera
import ru.brivavia.device.PickFileFromGallery
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.device.PickVideosFromGallery
import ru.brivavia.files.FileInfo
import ru.brivavia.files.UploadFiles
import ru.brivavia.main.post.delegates.TopMenuEnum
import ru.brivavia.publications.AttachmentRouter
import ru.brivavia.publications.CreateBadgePublicationUseCase
import ru.brivavia.publications.CreatePublicationUseCase
import ru.brivavia.rewards.GetRewardsForSend
import timber.log.Timber

class CreatePostPresenter(view : AbsEditPostPresenter.View, uiScheduler : Scheduler,
                          makePhotoByCamera: MakePhotoByCamera,
                          pickPhotosFromGallery: PickPhotosFromGallery,
                          makeVideoByCamera: MakeVideoByCamera,
                          pickVideosFromGallery: PickVideosFromGallery,
                          pickFileFromGallery: PickFileFromGallery,
                          handleFileFromSharing: HandleFileFromSharing,
                          handlePhotoUri: HandlePhotosFromSharing,
                          compressVideosFromSharing: CompressVideosFromSharing,
                          private val getRewardsForSend: GetRewardsForSend,
                          private val createBadgePublicationUseCase: CreateBadgePublicationUseCase,
                          private val createPublicationUseCase: CreatePublicationUseCase,
                          private val uploadFilesUseCase: UploadFiles,
                          authData : AuthDataSource) :
        AbsEditPostPresenter(view, uiScheduler,
                makePhotoByCamera, pickPhotosFromGallery,
                makeVideoByCamera, pickVideosFromGallery, pickFileFromGallery, handleFileFromSharing,
                compressVideosFromSharing, handlePhotoUri, authData) {


    /**
     * Stays null until setGroupId is called, and is passed unchanged as the publication's group.
     */
    private var groupId : Long? = null

    fun setGroupId(groupId: Long?) {
        this.groupId = groupId
    }

    override fun start() {
        // Screen types other than AWARD and POST leave the view as it is; rewards are loaded in
        // every case.
        when (currentScreenType) {
            TopMenuEnum.AWARD -> view.changeScreenToAward()
            TopMenuEnum.POST -> view.changeScreenToPost()
            else -> Unit
        }

        getRewardsForSend()
    }

    private fun getRewardsForSend() {
        // On success the rewards are handed over before showContent, so the list is in place when
        // the content becomes visible.
        subscriptions += getRewardsForSend
                .execute(GetRewardsForSend.Params(authDataSource.myUserId()))
                .observeOn(uiScheduler)
                .subscribe({
                    view.onRewardsLoaded(it)
                    view.showContent()
                }, {
                    view.showError(it.message)
                })
    }

    fun createPost(text: String, selectedBadgeId: Long) {
        view.showLoading()
        // awardingUser must be set before this call, or the !! throws while the params are built,
        // after loading is already shown; the award goes to that one user as a single-element list
        // holding its id string.
        subscriptions += createBadgePublicationUseCase
                .execute(CreateBadgePublicationUseCase.Params(selectedBadgeId, text, Collections.singletonList(awardingUser!!.id.toString())))
                .observeOn(uiScheduler)
                .subscribe({
                    view.onPosted()
                }, {
                    view.showError(it.message)
                })
    }

    override fun isDataFilled(text: String, title: String): Boolean {
        // Only the body text decides whether the post can be sent; the title is ignored.
        return !TextUtils.isEmpty(text)
    }

    override fun processPostAction(text: String, title: String, imageUris: List<Uri>) {
        view.showLoading()
        subscriptions += Single.fromCallable {
            // Uris with a null path are dropped, so they are neither uploaded nor reported.
            imageUris?.map { it.path }.orEmpty()
                    .filterNotNull()
                    .map { uri ->
                        var result = uri
                        // Extension taken after the last dot, so dots in directory names don't matter
                        val fileType = uri.substringAfterLast(".", "")
                        // For a path ending in clip.mp4 the type is mp4; a name with no dot
                        // anywhere in the path gives an empty type.
                        if (AttachmentRouter.isVideoType(fileType)) {
                            Timber.i("Found video, executing compression")
                            // Each video is compressed on its own as a one-element list, and the
                            // first resulting file replaces the original path; this runs
                            // synchronously inside the callable.
                            result = compressVideosFromSharing
                                    .execute(CompressVideosFromSharing.Params(listOf(uri)))[0].absolutePath
                        }
                        result
                    }
        }
                .map { files -> toMessageFiles(files) }
                .flatMap { uploadFilesUseCase.execute(UploadFiles.Params(it)) }
                .flatMap { createPublicationUseCase.execute(CreatePublicationUseCase.Params(groupId, text, it.map(FileInfo::component1).toMutableList())) }
                .observeOn(uiScheduler)
                .subscribeOn(Schedulers.computation())
                .subscribe({
                    // When a video was chosen, the view shows a video alert with the created
                    // publication instead of receiving the posted callback.
                    if (isVideoChosen) {
                        view.showVideoAlertDialog(it)
                    } else {
                        view.onPosted(it)
                    }
                }, {
                    Timber.e(it)
                    view.showError(it.message)
                })
    }

    override fun reloadAction() {
        // Only shows the content again; no request is repeated.
        view.showContent()
    }
}
