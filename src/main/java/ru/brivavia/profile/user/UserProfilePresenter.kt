package ru.brivavia.profile.user

import io.reactivex.Scheduler
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.auth.GetMyUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.publications.FollowUser
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class UserProfilePresenter(
    private val view: View,
    private val getMyUser: GetMyUser,
    private val followUser: FollowUser,
    private val authDataSource: AuthDataSource,
    private val networkSettings: NetworkSettings,
    @UiThread private val uiScheduler: Scheduler,
    private val userId: Long
) : SubscriptionsPresenter() {

    var isFollowing: Boolean? = null
        /**
         * Reads user, so assigning before user is set throws UninitializedPropertyAccessException.
         */
        private set(value) {
            field = value
            // On your own profile the actions are hidden even when value is null. For others they
            // are shown only once the follow state is known.
            if (user.id != selfUserId) {
                Timber.i("This user is not me")
                if (value != null) {
                    view.showActions()
                    view.changeFollowState(value)
                    view.showActionReward()
                }
            } else {
                view.hideActions()
            }
        }

    lateinit var user: User

    internal lateinit var userName: String
        private set

    lateinit var myUser: User

    /**
     * Stays 0 only until init reads the real id.
     */
    var selfUserId: Long = 0

    private var blockFollowingChange: Boolean = false

    init {
        selfUserId = authDataSource.myUserId()
    }

    /**
     * Called when user info was loaded.
     *
     * @param user user that was loaded.
     */
    internal fun onUserInfoLoaded(user: User) {
        userName = user.fullName
        // Must come before isFollowing, whose setter reads user.
        this.user = user
        isFollowing = user.isFollowedByCurrentUser

        view.fillUserHeader(user)
    }

    /**
     * Called when open chat button was pressed.
     */
    fun openChat() {
        // A null apiUrl is treated as no network, so the outer chat opens instead.
        val noNetwork = networkSettings.apiUrl == null

        when {
            noNetwork -> {
                view.openOuterChat()
            }

            // Needs user, so onUserInfoLoaded must have run first.
            !noNetwork -> view.openInnerChat(user)
        }
    }

    /**
     * Called when user wants to change
     * follow user state.
     */
    fun changeFollowState() {
        // disallow spam button pressing
        if (blockFollowingChange || isFollowing == null) return

        // doAfterTerminate clears this on success or error, so only one follow request runs at a
        // time.
        blockFollowingChange = true

        subscriptions += followUser.execute(FollowUser.Params(userId, !isFollowing!!))
                .observeOn(uiScheduler)
                .doAfterTerminate { blockFollowingChange = false }
                .subscribe({
                    // Flips the local state only after the request succeeds. On error it stays
                    // unchanged.
                    isFollowing = !isFollowing!!
                    view.changeFollowState(isFollowing!!)
                }, this::processError)
    }

    override fun start() {
        loadMyUser()
    }

    private fun loadMyUser() {
        // myUser is set asynchronously, and reading it before this completes throws.
        subscriptions += getMyUser.execute(null)
                .observeOn(uiScheduler)
                .subscribe({ myUser = it }, this::processError)
    }

    /**
     * Call to process [error].
     */
    fun processError(error: Throwable) {
        // The message may be null.
        view.showError(error.message)
    }

    /**
     * Interface to communicate with user profile screen.
     */
    interface View {
        /**
         * Call to show generic error.
         */
        fun showError(message: String?)

        /**
         * Opens a chat with [user]
         */
        fun openInnerChat(user: User)

        fun openOuterChat()

        /**
         * Call to update follow user button state.
         *
         * @param isFollowing current follow state.
         */
        fun changeFollowState(isFollowing: Boolean)

        /**
         * Call to fill user header with information.
         *
         * @param user user to fill information with.
         */
        fun fillUserHeader(user: User)

        /**
         * Call to show user reward action.
         */
        fun showActionReward()

        /**
         * Call to show follow and openChat buttons.
         */
        fun showActions()

        /**
         * Call to hide follow and message buttons.
         */
        fun hideActions()
    }
}
