/*
 * Shows one user's profile. It takes the user id from an extra or from a view-intent URI path,
 * builds tabbed pages for that id, and passes follow, chat and header work to
 * UserProfilePresenter, which calls back through the View methods here. onCreate must set userId
 * before initTabs and the presenter are built, because both receive the id when they are created.
 * When the user leaves with back, the id and the last known follow state go back to the caller as
 * a result, which it reads with unpackUserId and unpackIsFollowed.
 */
package ru.brivavia.profile.user

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_user_profile.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.profile.EditProfileActivity
import ru.brivavia.profile.user.information.UserInformationFragment
import ru.brivavia.profile.user.information.UserInformationLoader
import ru.brivavia.splash.SplashActivity
import ru.brivavia.users.User
import ru.team.R

class UserProfileActivity : BaseActivity(), LoadState, UserProfilePresenter.View, UserProfileContainer {
    override val mainView: View get() = vpProfile

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_profile)

        // The second branch is the negation of the first, so exactly one runs: an explicit extra
        // wins, otherwise the id is parsed from a deep link.
        when {
            intent.hasExtra(EXTRA_USER_ID) -> userId = intent.getLongExtra(EXTRA_USER_ID, 0)
            intent.hasExtra(EXTRA_USER_ID).not() -> getIdFromActionViewIntent()
        }

        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)

        initTabs()

        Amplitude.getInstance().logEvent("Opened UserProfile")

        presenter = UserProfilePresenter(
            view = this,
            getMyUser = Injection.provideGetMyUser(this),
            followUser = Injection.provideFollowUser(this),
            authDataSource = Injection.provideAuthDataSource(this),
            networkSettings = Injection.provideNetworkSettings(this),
            uiScheduler = Injection.uiScheduler,

            userId = userId
        ).also { it.start() }

        // notClicked drops further taps until DEFAULT_DELAY_MS after the first one, so a burst of
        // taps toggles the follow state only once; each listener keeps its own flag.
        btnFollow.setOnClickListener(object : View.OnClickListener {
            private val delayMs: Long = DEFAULT_DELAY_MS

            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false

                    presenter.changeFollowState()

                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, delayMs)
                }
            }
        })

        // Same tap guard as the follow button, so a quick double tap opens the chat once.
        btnWriteMessage.setOnClickListener(object : View.OnClickListener {
            private val delayMs: Long = DEFAULT_DELAY_MS

            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false

                    presenter.openChat()

                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, delayMs)
                }
            }
        })
    }

    /**
     * Requires the information page to be registered in the adapter as a UserInformationFragment;
     * the non-null cast throws otherwise.
     */
    override fun showActionReward() {
        (adapter.getRegisteredFragment(UserProfileAdapter.INFORMATION) as UserInformationFragment).showActionReward()
    }

    override fun openInnerChat(user: User) {
        startActivity(SingleChatActivity.openSingleChat(this, user))
    }

    /**
     * Builds an explicit intent for an activity in the messenger package, keyed by the shown
     * user's id.
     */
    override fun openOuterChat() {
        val intent = Intent().apply {
            component = ComponentName(
                SplashActivity.getMessengerPackage(this@UserProfileActivity),
                getMessengerActivityPath()
            )
            putExtra(EXTRA_CHAT_USER_ID, presenter.user.id)
        }

        // If no installed activity matches the component, the tap does nothing.
        if (packageManager?.resolveActivity(intent, 0) != null) {
            startActivity(intent)
        }
    }

    override fun showActions() {
        btnFollow.visibility = View.VISIBLE
        btnWriteMessage.visibility = View.VISIBLE
    }

    override fun hideActions() {
        btnFollow.visibility = View.GONE
        btnWriteMessage.visibility = View.GONE
    }

    /**
     * Following shows the unfollow label in white on the base button background; not following
     * shows the follow label on the subaccent background, in the theme's accent color.
     */
    override fun changeFollowState(isFollowing: Boolean) {
        val textId = if (isFollowing) R.string.user_profile_action_unfollow else R.string.user_profile_action_follow
        val strText = getString(textId)
        val drawable = if (isFollowing) ContextCompat.getDrawable(this, R.drawable.background_big_button)
        else ContextCompat.getDrawable(this, R.drawable.background_big_button_subaccent)
        val color = if (isFollowing) ContextCompat.getColor(this, R.color.white)
        else {
            val value = TypedValue()
            // resolveRefs is true so value.data holds the final color rather than a reference to
            // another resource.
            theme.resolveAttribute(ru.brivavia.R.attr.colorAccent, value, true)
            value.data
        }
        btnFollow?.let {
            it.text = strText
            it.setTextColor(color)
            it.background = drawable
        }
    }

    override fun reloadAction() {
        switchToMain(true)
    }

    // Deep link: the URI path after the leading slash is the user id
    private fun getIdFromActionViewIntent() {
        if (Intent.ACTION_VIEW == intent.action) {
            // For a URI path like "/42", dropping the leading slash gives "42", so userId becomes
            // 42. A missing data or path, or a non-numeric path, leaves userId at 0.
            userId = intent.data?.encodedPath?.drop(1)?.toLongOrNull() ?: 0
        }
    }

    /**
     * Passes user info loaded by a page back to the presenter.
     */
    override fun onUserInfoUpdated(user: User) {
        presenter.onUserInfoLoaded(user)
    }

    /**
     * Must be set before showError runs, since it is written there.
     */
    override lateinit var tvErrorMessage: TextView

    @SuppressLint("SetTextI18n")
    override fun fillUserHeader(user: User) {
        // The circular thumbnail loads at once; the full-screen viewer is wired only when a
        // maxAvailable URL exists.
        ImageLoader.loadAsCircular(ivAvatar, user.avatar?.thumbX2, R.drawable.bg_members_placeholder)
        user.avatar?.maxAvailable?.let { url ->
            ivAvatar.setOnClickListener(object : View.OnClickListener {
                private val delayMs: Long = DEFAULT_DELAY_MS

                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false

                        // A single image list opened at index 0, with the small thumb as its
                        // preview.
                        val fullscreenData = arrayListOf(
                            FullscreenData(
                                imageUri = url,
                                thumbnail = user.avatar!!.thumb
                            )
                        )
                        val intent = FullScreenActivity.createIntent(this@UserProfileActivity, fullscreenData, 0)
                        startActivity(intent)

                        view.postDelayed(object : Runnable {
                            override fun run() {
                                notClicked = true
                            }
                        }, delayMs)
                    }
                }
            })
        }
        tvName.text = user.fullName
        // Joins subdivision and position with a comma, e.g. "Sales, Manager".
        tvDescription.text = "${user.info.subdivision}, ${user.info.position}"
    }

    /**
     * Stays 0 when neither the extra nor a numeric deep link path supplies an id.
     */
    private var userId: Long = 0

    private lateinit var presenter: UserProfilePresenter
    private lateinit var adapter: UserProfileAdapter

    private fun initTabs() {
        // The adapter receives userId when it is built, so its pages load data for the same user
        // as the header.
        adapter = UserProfileAdapter(this, supportFragmentManager, userId)

        vpProfile.adapter = adapter
        tabProfile.setupWithViewPager(vpProfile)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The edit menu appears only on the current user's own profile; returning true still shows
        // the menu, even if it is empty.
        if (Injection.provideAuthDataSource(this).myUserId() == userId) {
            menuInflater.inflate(R.menu.user_profile_menu, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_edit -> {
                openSettings()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openSettings() {
        // The result comes back to onActivityResult under REQUEST_EDIT.
        startActivityForResult(EditProfileActivity.createIntent(this), REQUEST_EDIT)
    }

    /**
     * Sets the result itself and finishes instead of calling super; the follow extra is added only
     * when the presenter knows the state.
     */
    override fun onBackPressed() {
        Intent().apply {
            putExtra(EXTRA_USER_ID, userId)
            presenter.isFollowing?.let { putExtra(EXTRA_OUT_IS_FOLLOWING_BY_CURRENT_USER, it) }
            setResult(Activity.RESULT_OK, this)
        }
        finish()
    }

    override fun onDestroy() {
        // Stops the presenter before the activity is torn down.
        presenter.stop()
        super.onDestroy()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_EDIT) {
            // Reloads the information page only if it is registered and attached; resultCode is
            // not checked, so a cancelled edit also reloads.
            adapter.getRegisteredFragment(UserProfileAdapter.INFORMATION)?.takeIf {
                it.isAdded
            }?.let { (it as UserInformationLoader).reloadUserInfo() }
        }
    }

    companion object {
        private const val EXTRA_USER_ID = "extra.EXTRA_USER_ID"
        private const val EXTRA_OUT_IS_FOLLOWING_BY_CURRENT_USER = "extra.EXTRA_OUT_IS_FOLLOWING_BY_CURRENT_USER"
        private const val EXTRA_CHAT_USER_ID = "extra.CHAT_USER_ID"
        private const val REQUEST_EDIT = 3

        fun createIntent(context: Context, userId: Long): Intent {
            return Intent(context, UserProfileActivity::class.java).apply {
                putExtra(EXTRA_USER_ID, userId)
            }
        }

        /**
         * Returns null only for a null intent; an intent without the extra yields -1.
         */
        fun unpackUserId(data: Intent?): Long? = data?.getLongExtra(EXTRA_USER_ID, -1)

        /**
         * Null when the intent or the extra is missing, so callers can tell an unknown state from
         * false.
         */
        fun unpackIsFollowed(data: Intent?): Boolean? =
            if (data != null && data.hasExtra(EXTRA_OUT_IS_FOLLOWING_BY_CURRENT_USER)) {
                data.getBooleanExtra(EXTRA_OUT_IS_FOLLOWING_BY_CURRENT_USER, false)
            } else {
                null
            }

        /**
         * Fully qualified activity class used with the messenger package from
         * SplashActivity.getMessengerPackage to build the outer chat component.
         */
        private fun getMessengerActivityPath() =
            "ru.brivavia.chats.SingleChatActivity"
    }
}
