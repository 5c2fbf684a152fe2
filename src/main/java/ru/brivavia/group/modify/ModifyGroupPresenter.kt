/*
 * Drives the create-group screen: it lets the user pick or remove an avatar through a dialog,
 * creates a group and adds participants, reporting results to its View. Camera and gallery
 * requests both end in one shared handler that stores the chosen file in avatarFile. The dialog
 * checks that field to offer removing rather than cancelling. Each Rx chain delivers on the UI
 * scheduler and is added to subscriptions from SubscriptionsPresenter. The two use-case calls show
 * progress before starting and hide it after either outcome.
 */
package ru.brivavia.group.modify

import android.content.Context

import androidx.appcompat.app.AlertDialog

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.observers.DisposableSingleObserver

import java.io.File

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.data.device.photo.errors.PermissionDeniedException
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.group.AddParticipantsUseCase
import ru.brivavia.group.CreateGroupUseCase
import ru.brivavia.group.Group
import ru.brivavia.group.GroupType
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.utils.rx.UiThread
import ru.team.R

import timber.log.Timber

class ModifyGroupPresenter(
        private val view: View,
        private val makePhotoByCamera: MakePhotoByCamera,
        private val pickPhotoFromGallery: PickPhotosFromGallery,
        private val createGroupUseCase: CreateGroupUseCase,
        private val addParticipantsUseCase: AddParticipantsUseCase,
        @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    /**
     * These keys must equal the row indexes of their labels, because the click handler matches the
     * clicked row index against them.
     */
    companion object {
        private const val CAMERA_AVATAR = 0
        private const val GALLERY_AVATAR = 1
        private const val CANCEL_OR_REMOVE = 2
    }

    interface View {

        fun onDeniedPermission(message: String)

        fun onNeverAskedAgainPermission(message: String)

        fun onAvatarPicked(path: String?)

        fun showProgress()

        fun hideProgress()

        fun showError(message: String?)

        fun onGroupCreated(group: Group)

        fun onParticipantsAdded(group: Group)
    }

    private var avatarFile: File? = null

    fun showPickerPhotoDialog(context: Context) {
        // mapOf keeps insertion order, so the labels are ordered 0, 1, 2, and a click on the
        // second row arrives as which = 1, i.e. GALLERY_AVATAR. The third label is fixed when the
        // dialog is built: remove if a photo is held, otherwise cancel.
        val items = mapOf(
                CAMERA_AVATAR to context.getString(R.string.photo_picker_make_photo),
                GALLERY_AVATAR to context.getString(R.string.photo_picker_from_gallery),
                CANCEL_OR_REMOVE to if (hasPhoto()) context.getString(R.string.photo_picker_remove) else context.getString(R.string.photo_picker_cancel)
        )

        AlertDialog.Builder(context)
                .setItems(items.values.toTypedArray(), { dialog, which ->
                    when (which) {
                        CAMERA_AVATAR -> {
                            makePhotoByCamera()
                        }
                        GALLERY_AVATAR -> {
                            pickPhotoFromGallery()
                        }
                        CANCEL_OR_REMOVE -> {
                            if (hasPhoto()) {
                                deletePhoto()
                            }
                            dialog.dismiss()
                        }
                    }
                }).show()
    }

    fun makePhotoByCamera() {
        val action = makePhotoByCamera.execute(null)
        getPhoto(action)
    }

    fun pickPhotoFromGallery() {

        val action = pickPhotoFromGallery.execute(null)
                .map { it[0] }
        getPhoto(action)
    }

    private fun getPhoto(action: Single<File>) {
        // Subscribing and observing both happen on the UI scheduler, so every view callback below
        // runs on the UI thread.
        val subscription = action.subscribeOn(uiScheduler)
                .observeOn(uiScheduler)
                .subscribeWith(object : DisposableSingleObserver<File>() {

                    override fun onSuccess(avatarFile: File) {
                        Timber.d("onAvatarPicked:: file = ${avatarFile.absolutePath}")
                        // The file is stored before the view is told, so a dialog opened
                        // afterwards already offers removal.
                        this@ModifyGroupPresenter.avatarFile = avatarFile
                        view.onAvatarPicked(avatarFile.absolutePath)
                    }

                    override fun onError(e: Throwable) {
                        Timber.d(e)
                        // Permission errors reach the view only when they carry a message; one
                        // with a null message is only logged.
                        when (e) {
                            is NeverAskedAgainPermissionException -> e.message?.let { view.onNeverAskedAgainPermission(it) }
                            is PermissionDeniedException -> e.message?.let { view.onDeniedPermission(it) }
                            else -> view.showError(e.message)
                        }
                    }
                })
        subscriptions += subscription
    }

    private fun hasPhoto() = avatarFile != null

    /**
     * Forgets the held file and passes null to the view so it can clear the shown avatar; the next
     * dialog then offers cancel again.
     */
    private fun deletePhoto() {
        avatarFile = null
        view.onAvatarPicked(null)
    }

    override fun start() {

    }

    fun createGroup(title: String, description: String, groupType: GroupTypeAdapter.GroupType) {

        // closed groups are created as hidden, everything else as open
        val type = when (groupType) {
            GroupTypeAdapter.GroupType.CLOSED -> ru.brivavia.group.GroupType.HIDDEN
            else -> ru.brivavia.group.GroupType.OPEN
        }

        view.showProgress()
        val subscription = createGroupUseCase.execute(CreateGroupUseCase.Params(title, description, type))
                .observeOn(uiScheduler)
                .doAfterTerminate { view.hideProgress() }
                .subscribe({
                    view.onGroupCreated(it)
                }, {
                    Timber.d(it)
                    view.showError(it.message)
                })
        subscriptions += subscription
    }

    fun addParticipants(group: Group, users: List<UserViewModel>) {
        view.showProgress()
        // Only the group id and the user ids are sent; the other fields of each UserViewModel are
        // not used here.
        val subscription = addParticipantsUseCase.execute(AddParticipantsUseCase.Params(group.id, users.map { it.id }))
                .observeOn(uiScheduler)
                .doAfterTerminate { view.hideProgress() }
                .subscribe({
                    // Reports back the same group that was passed in, not a value produced by the
                    // use case.
                    view.onParticipantsAdded(group)
                }, {
                    Timber.d(it)
                    view.showError(it.message)
                })
        subscriptions += subscription
    }
}
