/*
 * Runs the screen where the signed-in user edits their own profile, acting as the View that
 * EditProfilePresenter drives. onCreate builds the layout, collapsing toolbar, click listeners and
 * keyboard handling, then creates the presenter and starts it. The presenter answers through the
 * View callbacks: onMyUserLoaded fills the form, showLoading, showContent and showError switch
 * state views, and onAvatarPicked and onLoggedOut handle photo and logout results. User actions go
 * the other way: the done menu item, birthday picker, avatar button and logout button each call
 * into the presenter. The presenter is stopped in onDestroy.
 */
package ru.brivavia.main.profile

import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.amplitude.api.Amplitude
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

import org.jetbrains.anko.toast
import org.threeten.bp.LocalDate

import ru.brivavia.MainApp
import ru.brivavia.app.R
import ru.brivavia.auth.email.EmailLoginActivity
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.getDp
import ru.brivavia.base.extensions.screenWidth
import ru.brivavia.base.extensions.hideSoftKeyboard
import ru.brivavia.base.extensions.loadVector
import ru.brivavia.base.keyboard.KeyboardAppearListener
import ru.brivavia.base.keyboard.KeyboardPaddingListener
import ru.brivavia.base.states.DebouncingOnClickListener
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.internal.di.Injection
import ru.brivavia.internal.di.ProfileModule
import ru.brivavia.users.User

class EditProfileActivity : BaseActivity(), LoadState, EditProfilePresenter.View {

    /**
     * Looked up on each access rather than cached, so it is only valid after setContentView in
     * onCreate.
     */
    override val mainView: View
        get() = findViewById<CoordinatorLayout>(R.id.vgRoot)

    /**
     * Assigned near the end of onCreate; the click and menu handlers read it only when the user
     * acts, by which time it is set.
     */
    private lateinit var presenter: EditProfilePresenter

    /**
     * Both are lateinit, so reading either before it is assigned throws; showError depends on
     * tvErrorMessage being set.
     */
    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    /**
     * Order matters: the layout must be set before any findViewById in the setup helpers, and the
     * presenter is created last so its callbacks find a fully built screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ru.team.R.layout.activity_edit_profile)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        setupCollapsingToolbar()
        setupClickListeners()
        setKeyboardListener()
        switchToLoad(false)
        Amplitude.getInstance().logEvent("Opened EditProfile")

        // Every dependency comes from the ProfileModule and Injection factories; the uiScheduler
        // is passed so presenter results come back on the UI thread.
        presenter = EditProfilePresenter(this, ProfileModule.provideGetMyUser(this), ProfileModule.provideUpdateMyUser(this),
                Injection.provideMakePhotoByCamera(this), Injection.providePickPhotosFromGallery(this),
                ProfileModule.provideUpdateMyUserAvatar(this),
                Injection.provideLogout(this),
                Injection.uiScheduler)
        presenter.start()
    }

    private fun setKeyboardListener() {
        // When the soft keyboard opens, the app bar is collapsed with animation so the focused
        // form field has more room on screen.
        KeyboardAppearListener.trackFor(this, object : KeyboardAppearListener.KeyboardListener {
            override fun onKeyboardShown(keyboardHeight: Int) {
                findViewById<AppBarLayout>(R.id.ablProfile).setExpanded(false, true)
            }

            override fun onKeyboardHidden() {
            }
        })

        val contentRoot = findViewById<View>(android.R.id.content)
        KeyboardPaddingListener(this, contentRoot)
    }

    private fun setupCollapsingToolbar() {
        val ablProfile = findViewById<AppBarLayout>(R.id.ablProfile)
        // The listener keeps its own isCollapsed state so the toolbar title only changes when the
        // collapsed/expanded state flips, not on every scroll pixel.
        ablProfile.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            // Starts as true, so the first callback that reports an expanded bar clears the title,
            // while a first callback that reports a collapsed bar changes nothing.
            var isCollapsed: Boolean = true

            // Lazy because the minimum height is only known after layout; it is read on the first
            // offset callback.
            val doubleMinHeight: Int by lazy {
                ViewCompat.getMinimumHeight(findViewById<CollapsingToolbarLayout>(R.id.ctlProfile)) * 2
            }

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.ctlProfile)

                // verticalOffset is 0 when fully expanded and grows negative while collapsing.
                // Example: height 600, min height 100, so the threshold is 200; at offset -450 the
                // visible part is 150, below 200, so the bar counts as collapsed and the title
                // appears.
                val collapsed = collapsingToolbarLayout.height + verticalOffset < doubleMinHeight

                if (isCollapsed == collapsed) return

                isCollapsed = collapsed
                toolbar?.apply {
                    title = if (isCollapsed) {
                        getString(ru.team.R.string.edit_profile_title)
                    } else {
                        null
                    }
                }
            }
        })

        // The placeholder is shown until onMyUserLoaded or onAvatarPicked supplies a real image.
        val imageView = findViewById<ImageView>(R.id.ivAvatar)
        imageView.setImageDrawable(getAvatarPlaceHolder())
    }

    private fun setupClickListeners() {
        findViewById<LinearLayout>(R.id.vgBirthday).setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(v: View) {
                // The picker always opens on today's date. Example: picking 5 March reports
                // monthOfYear 2, which becomes withMonth(3).
                val birthday = LocalDate.now()
                // DatePickerDialog months are zero-based
                DatePickerDialog(this@EditProfileActivity,
                        { _, year, monthOfYear, dayOfMonth ->
                            presenter.updateUserBirthday(LocalDate.now()
                                    .withYear(year)
                                    .withMonth(monthOfYear + 1)
                                    .withDayOfMonth(dayOfMonth))
                        },
                        birthday.year,
                        birthday.monthValue - 1,
                        birthday.dayOfMonth).show()
            }
        })

        // Ignores repeated clicks until DEFAULT_DELAY_MS has passed
        val fabAvatar = findViewById<FloatingActionButton>(R.id.fabAvatar)
        fabAvatar.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    showPickerPhotoDialog(this@EditProfileActivity)
                    view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                }
            }
        })

        // Uses the same guard as the avatar button, so a second tap within DEFAULT_DELAY_MS does
        // not call logout again.
        val btnLogout = findViewById<Button>(R.id.btnLogout)
        btnLogout.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.logout()
                    view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                }
            }
        })
    }

    /**
     * Called by the presenter once logout completes; it cancels all of this app's shown
     * notifications before leaving.
     */
    override fun onLoggedOut() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()

        // MainApp decides which login screen to open; the email screen is used when it returns
        // true, the phone screen otherwise.
        val openEmailLogin = MainApp.shouldOpenEmailLogin()
        if (openEmailLogin) {
            startActivity(EmailLoginActivity.createIntent(this))
        } else if(!openEmailLogin) {
            startActivity(PhoneLoginActivity.createIntent(this))
        }
        // Finishing removes this screen from the back stack, so Back from the login screen does
        // not return here.
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(ru.team.R.menu.menu_self_profile, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the done item is handled here; every other item goes to the superclass.
        if (item.itemId == ru.team.R.id.action_ready) {
            // The fifteen field values are passed by position, so this order must match
            // saveMyProfile's parameter order and the fields filled in onMyUserLoaded.
            presenter.saveMyProfile(
                    findViewById<TextInputEditText>(R.id.etFullName).text.toString(),
                    findViewById<TextInputEditText>(R.id.etSubdivision).text.toString(),
                    findViewById<EditText>(R.id.etPosition).text.toString(),
                    findViewById<TextInputEditText>(R.id.etPhoneMobile).text.toString(),
                    findViewById<TextInputEditText>(R.id.etPhoneWork).text.toString(),
                    findViewById<TextInputEditText>(R.id.etSkype).text.toString(),
                    findViewById<TextInputEditText>(R.id.etGoogleTalk).text.toString(),
                    findViewById<TextInputEditText>(R.id.etTwitter).text.toString(),
                    findViewById<TextInputEditText>(R.id.etICQ).text.toString(),
                    findViewById<TextInputEditText>(R.id.etRoomLocation).text.toString(),
                    findViewById<TextInputEditText>(R.id.etAbout).text.toString(),
                    findViewById<TextInputEditText>(R.id.etHobby).text.toString(),
                    findViewById<TextInputEditText>(R.id.etEducation).text.toString(),
                    findViewById<TextInputEditText>(R.id.etWorkExperience).text.toString(),
                    findViewById<TextInputEditText>(R.id.etRegion).text.toString())
            // The keyboard is hidden after the save request is handed to the presenter.
            hideSoftKeyboard()

            // Returning true marks the menu event as consumed.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onMyUserLoaded(user: User) {
        // Only the large avatar URL is used; if it is missing the placeholder set at startup stays
        // in place.
        user.avatar?.large?.let { showAvatar(it) }
        findViewById<TextInputEditText>(R.id.etFullName).setText(user.fullName)
        findViewById<TextInputEditText>(R.id.etSubdivision).setText(user.info.subdivision)
        findViewById<TextInputEditText>(R.id.etSubdivision).setText(user.info.subdivision)
        findViewById<EditText>(R.id.etPosition).setText(user.info.position)
        findViewById<TextInputEditText>(R.id.etPhoneMobile).setText(user.contacts.phone_mobile)
        findViewById<TextInputEditText>(R.id.etPhoneWork).setText(user.contacts.phone_work)
        findViewById<TextInputEditText>(R.id.etSkype).setText(user.contacts.skype)
        findViewById<TextInputEditText>(R.id.etGoogleTalk).setText(user.contacts.google_talk)
        findViewById<TextInputEditText>(R.id.etTwitter).setText(user.contacts.twitter)
        findViewById<TextInputEditText>(R.id.etICQ).setText(user.contacts.icq)
        findViewById<TextInputEditText>(R.id.etRoomLocation).setText(user.info.roomLocation)
        findViewById<TextInputEditText>(R.id.etAbout).setText(user.info.about)
        findViewById<TextInputEditText>(R.id.etHobby).setText(user.info.hobby)
        findViewById<TextInputEditText>(R.id.etEducation).setText(user.info.education)
        findViewById<TextInputEditText>(R.id.etWorkExperience).setText(user.info.workExperience)
        findViewById<TextInputEditText>(R.id.etRegion).setText(user.info.region)
    }

    /**
     * Used both for a remote avatar URL and for the local path of a newly picked photo.
     */
    private fun showAvatar(avatarUri: String) {
        val imageView = findViewById<ImageView>(R.id.ivAvatar)
        ImageLoader.load(imageView, avatarUri, getAvatarPlaceHolder())

        // After an avatar is shown, the camera button switches to a different icon.
        val drawable = loadVector(ru.team.R.drawable.ic_btn_photo_act, this)
        val fabAvatar = findViewById<FloatingActionButton>(R.id.fabAvatar)
        fabAvatar.setImageDrawable(drawable)
    }

    /**
     * Builds a new drawable on every call, so each ImageView gets its own instance.
     */
    private fun getAvatarPlaceHolder(): Drawable {
        val placeHolderDrawable = loadVector(ru.team.R.drawable.im_profile_placeholder, this)
        val whiteColorDrawable = ContextCompat.getDrawable(this, android.R.color.white)
        // Later layers draw on top, so the placeholder is drawn over the white background.
        val layerDrawable = LayerDrawable(arrayOf(whiteColorDrawable, placeHolderDrawable))
        // Example: on a 1080 px wide screen the placeholder layer is inset 540 px on each side.
        val horizontalInset = screenWidth / 2
        val topInset = getDp(64f)
        // Only layer 1 is inset: half the screen width on the left and on the right, and 64dp from
        // the top.
        layerDrawable.setLayerInset(1, horizontalInset, topInset, horizontalInset, 0)
        return layerDrawable
    }

    override fun showBirthday(birthday: String?) {
        val tvBirthday = findViewById<TextView>(R.id.tvBirthday)
        tvBirthday.text = birthday
    }

    /**
     * The dialog's item index is passed as `which`; mapOf keeps insertion order, so the camera,
     * gallery and cancel entries sit at indexes 0, 1 and 2, matching the constants checked below.
     */
    fun showPickerPhotoDialog(context: Context) {
        val options = mapOf(Pair(CAMERA_AVATAR, context.getString(ru.team.R.string.photo_picker_make_photo)),
                Pair(GALLERY_AVATAR, context.getString(ru.team.R.string.photo_picker_from_gallery)),
                Pair(CANCEL, context.getString(ru.team.R.string.photo_picker_cancel)))

        AlertDialog.Builder(context)
                .setItems(options.values.toTypedArray()) { dialog, which ->
                    when (which) {
                        CAMERA_AVATAR -> presenter.makePhotoByCamera()
                        GALLERY_AVATAR -> presenter.pickPhotoFromGallery()
                        CANCEL -> dialog.dismiss()
                    }
                }
                .show()
    }

    /**
     * The true argument to switchToLoad, switchToMain and switchToError is passed by every
     * presenter-driven state change here; onCreate alone passes false.
     */
    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showContent() {
        switchToMain(true)
    }

    override fun showProfileSavedMessage() {
        val message = getString(ru.team.R.string.edit_profile_save_complete_message)
        toast(message)
    }

    /**
     * The message is set before switching, so the error view never appears with stale text.
     */
    override fun showError(message: String?) {
        tvErrorMessage.setText(message)
        switchToError(true)
    }

    /**
     * Called from the error state's retry action; it asks the presenter to load the profile again.
     */
    override fun reloadAction() {
        presenter.getMyProfile()
    }

    /**
     * A null path is ignored, leaving the current image in place.
     */
    override fun onAvatarPicked(path: String?) {
        path?.let { showAvatar(it) }
    }

    override fun onDeniedPermission(message: String) {
        toast(message)
    }

    /**
     * Used once the system will no longer show the permission prompt; the only way forward offered
     * is the app's settings page.
     */
    override fun onNeverAskedAgainPermission(message: String) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(ru.team.R.string.permissions_alert_open_settings), { _, _ ->
                    ContextUtils.openAppSettings(this@EditProfileActivity)
                })
                .setCancelable(true)
                .show()
    }

    /**
     * The presenter is stopped before the activity is torn down.
     */
    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    /**
     * The avatar option constants must equal each option's position in showPickerPhotoDialog's
     * map, because the dialog reports a clicked row by its index.
     */
    companion object {
        private const val GALLERY_AVATAR = 1
        private const val CAMERA_AVATAR = 0
        private const val CANCEL = 2

        fun createIntent(context: Context): Intent {
            return Intent(context, EditProfileActivity::class.java)
        }
    }
}
