/*
 * Drives the edit-profile screen: it loads the current user, saves edited fields, replaces the
 * avatar from the camera or gallery, and logs out. Each action shows loading, runs a use case,
 * moves results to uiScheduler and reports content or errors to View. Every subscription is added
 * to getSubscriptions(). The birthday is the one piece of state held between calls: loading the
 * user or calling updateUserBirthday sets it, and saveMyProfile sends it.
 */
package ru.brivavia.main.profile

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.observers.DisposableSingleObserver

import java.io.File

import org.threeten.bp.LocalDate

import ru.brivavia.auth.Logout
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.data.device.photo.errors.PermissionDeniedException
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.auth.GetMyUser
import ru.brivavia.users.UpdateMyUser
import ru.brivavia.users.UploadMyUserAvatar
import ru.brivavia.users.User

import timber.log.Timber

class EditProfilePresenter(
    private val view: View,
    private val getMyUser: GetMyUser,
    private val updateMyUser: UpdateMyUser,
    private val makePhotoByCamera: MakePhotoByCamera,
    private val pickPhotosFromGallery: PickPhotosFromGallery,
    private val uploadMyUserAvatar: UploadMyUserAvatar,
    private val logout: Logout,
    private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

  /**
   * Дата рождения пользователя, передаваемая при сохранении профиля
   */
  private var birthdayDate: LocalDate? = null
  private val birthdayFormatter = BirthdayFormatter()

  override fun start() {
    getMyProfile()
  }

  fun getMyProfile() {
    view.showLoading()
    getSubscriptions() += getMyUser
        .execute(null)
        .observeOn(uiScheduler)
        .doOnSuccess {
          // Runs before onMyUserLoaded; on failure showContent is skipped and only showError is
          // called.
          view.showContent()
        }
        .subscribe(
            {
              view.onMyUserLoaded(it)
              // Seeds the stored birthday from the server, so a save without a date change sends
              // the existing value back.
              updateUserBirthday(it.birthday)
            },
            {
              view.showError(it.message)
            }
        )
  }

  // region Сохранение профиля

  fun saveMyProfile(
      fullName: String,
      subdivision: String,
      position: String,
      phoneMobile: String,
      phoneWork: String,
      skype: String,
      googleTalk: String,
      twitter: String,
      icq: String,
      roomLocation: String,
      about: String,
      hobby: String,
      education: String,
      workExperience: String,
      region: String
  ) {
    view.showLoading()

    // The birthday comes from the stored field rather than the arguments, and the two arguments
    // after twitter are null on every save.
    val params = UpdateMyUser.Params(
        fullName, subdivision, position, birthdayDate, phoneMobile, phoneWork,
        skype, googleTalk, twitter, null, null, icq, roomLocation,
        about, hobby, education, workExperience, region
    )

    getSubscriptions() += updateMyUser
        .execute(params)
        .observeOn(uiScheduler)
        .doOnComplete {
          view.showContent()
        }
        .subscribe(
            {
              view.showProfileSavedMessage()
            },
            {
              view.showError(it.message)
            }
        )
  }

  /**
   * Public so the screen can set a picked date; the value is kept for the next saveMyProfile and
   * shown formatted, or as null when cleared.
   */
  fun updateUserBirthday(birthdayDate: LocalDate?) {
    this.birthdayDate = birthdayDate
    view.showBirthday(birthdayFormatter.formatBirthday(birthdayDate))
  }

  // endregion

  // region Обновление аватара

  fun makePhotoByCamera() {
    val action = makePhotoByCamera.execute(null)
    getPhoto(action)
  }

  fun pickPhotoFromGallery() {
    // Only the first picked file is used; an empty list makes it[0] throw, which ends in onError
    // and showError.
    val action = pickPhotosFromGallery.execute(null).map { it[0] }
    getPhoto(action)
  }

  private fun getPhoto(action: Single<File>) {
    getSubscriptions() += action
        .subscribeOn(uiScheduler)
        .observeOn(uiScheduler)
        .subscribeWith(object : DisposableSingleObserver<File>() {

          override fun onSuccess(avatarFile: File) {
            // Аватарка выбрана. Теперь ее нужно загрузить на сервер
            Timber.d("onAvatarPicked:: file = ${avatarFile.absolutePath}")
            // Calls the presenter's uploadMyUserAvatar method, which shows loading and starts a
            // separate subscription.
            uploadMyUserAvatar(avatarFile.absolutePath)
          }

          override fun onError(error: Throwable) {
            Timber.d(error)
            // The two permission errors go to their own callbacks only when they carry a message;
            // with a null message nothing is shown.
            when (error) {
              is NeverAskedAgainPermissionException -> error.message?.let { view.onNeverAskedAgainPermission(it) }
              is PermissionDeniedException -> error.message?.let { view.onDeniedPermission(it) }
              else -> view.showError(error.message)
            }
          }

        })
  }

  fun uploadMyUserAvatar(avatarPath: String) {
    view.showLoading()
    // After the upload completes, andThen fetches the user again so the view gets the avatar's
    // large image, which may be null.
    getSubscriptions() += uploadMyUserAvatar
        .execute(UploadMyUserAvatar.Params(avatarPath))
        .andThen(getMyUser.execute(null))
        .observeOn(uiScheduler)
        .doOnSuccess {
          view.showContent()
        }
        .subscribe(
            { user ->
              view.onAvatarPicked(user.avatar?.large)
            },
            {
              view.showError(it.message)
            }
        )
  }

  // endregion

  // region Логаут

  fun logout() {
    view.showLoading()
    getSubscriptions() += logout
        .execute(null)
        .observeOn(uiScheduler)
        .doAfterTerminate(view::showContent)
        .subscribe(view::onLoggedOut)
  }

  // endregion

  interface View {
    fun showLoading()
    fun showContent()
    fun showError(message: String?)

    /**
     * Профиль успешно сохранен
     */
    fun showProfileSavedMessage()

    fun showBirthday(birthday: String?)

    fun onMyUserLoaded(user: User)
    fun onLoggedOut()
    fun onAvatarPicked(path: String?)
    fun onNeverAskedAgainPermission(message: String)
    fun onDeniedPermission(message: String)
  }
}
