package ru.brivavia.main

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.ActionMode
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.amplitude.api.Amplitude
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.search.material.library.MaterialSearchView
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.toast
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.chat.chats.single.future.FutureMessagesService
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.firebase.CloudMessagingPresenter
import ru.brivavia.internal.di.Injection
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.publications.MainPublicationsListFragment
import ru.brivavia.users.User
import ru.brivavia.utils.BottomNavigationUtils
import ru.team.R
import timber.log.Timber

/**
 * Main activity
 */
class MainActivity :
        BaseActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        MainPresenter.View,
        MessengerTabHolder {

    private lateinit var adapter: MainPagerAdapter
    var settings: NetworkSettings = Injection.provideNetworkSettings(this)
    var actionMode: ActionMode? = null
        private set

    private lateinit var presenter: MainPresenter
    private var fabBehaviorInitial: CoordinatorLayout.Behavior<View>? = null
    private var cloudMessagingPresenter: CloudMessagingPresenter? = null
    private var readAllNotificationRunnable: Runnable? = null
    private var activityResumed = false
    private var progressDialog: ProgressDialog? = null

    /**
     * Read once, from the intent that launched the activity.
     */
    private val needShowMessageTab by lazy {
        intent.getBooleanExtra(EXTRA_NEED_OPEN_MESSAGE_TAB, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Failures during setup are logged and not rethrown, so the activity stays open.
        try {
            presenter = MainPresenter(
                    this,
                    Injection.provideGetUnreadNotificationsCount(this),
                    Injection.provideObserveUnreadNotificationsCount(this),
                    Injection.provideReadAllNotification(this),
                    Injection.provideFetchNotifications(this),
                    Injection.provideIsMessengerInstalledCheck(this),
                    Injection.provideGetSavedMessengerPushes(this),
                    Injection.provideGetMessengerPackage(this),
                    Injection.provideSaveMessengerPushes(this),
                    Injection.provideObserveUnreadMessengerNotificationsCount(this),
                    Injection.provideGetLastChosenFeed(this),
                    Injection.provideSaveLastChosenFeed(this),
                    Injection.provideGooglePlayController(this),
                    Injection.provideNetworkSettings(this),
                    Injection.provideGetUnreadMessages(),
                    Injection.provideAuthDataSource(this),
                    Injection.uiScheduler,
                    Injection.globalBusInstance
            )
            presenter.start()

            cloudMessagingPresenter = CloudMessagingPresenter(
                    Injection.provideCheckUserLoggedIn(this),
                    Injection.provideRegisterDeviceForPushNotification(this),
                    Injection.provideIsDeviceRegisteredForPushNotification(this),
                    Injection.provideSetDeviceRegisteredStatusForPushNotification(this)
            )
            cloudMessagingPresenter?.registerDeviceIfNeed()

            startFutureMessageService()
            startSignalRConnection()

            setupViewPager()
            setupBottomNavigation()
            setFirstView()

            // Set by createIntentWithOpenMessage; jumps to the messenger tab (2) without
            // animation, once the pager has its adapter and the first view is set.
            if (isNeedShowMessageTab()) {
                viewPager.setCurrentItem(MainPagerAdapter.MESSENGER_POS, false)
            }

            setupActionBar()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeButtonEnabled(false)

        vgNewPost.setOnClickListener(object : View.OnClickListener {
            private val DELAY = ViewCompatUtils.DEFAULT_DELAY_MS
            // Debounce: after a click, further clicks are ignored until DEFAULT_DELAY_MS has
            // passed, so repeated taps open the new post screen only once.
            private var notClicked = true

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    (adapter.getRegisteredFragment(MainPagerAdapter.PUBLICATIONS_POS) as MainPublicationsListFragment)
                            .openNewPost()

                    v.postDelayed({
                        notClicked = true
                    }, DELAY)
                }
            }
        })
    }

    fun setUserInfo(user: User) {
        tvProfile.text = user.fullName

        Timber.i("User: $user, avatar: ${user.avatar?.maxAvailable}")

        ImageLoader.loadAsCircular(ivAvatar,
                user.avatar?.maxAvailable,
                R.drawable.bg_members_placeholder
        )

        vgProfile.setOnClickListener(object : View.OnClickListener {
            private val DELAY = ViewCompatUtils.DEFAULT_DELAY_MS
            // Debounce: after a click, further clicks are ignored for DEFAULT_DELAY_MS, so
            // repeated taps do not stack profile screens.
            private var notClicked = true

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(
                            UserProfileActivity.createIntent(this@MainActivity, user.id)
                    )
                    v.postDelayed({
                        notClicked = true
                    }, DELAY)
                }
            }
        })
    }

    fun getSearchView(): MaterialSearchView {
        return searchView
    }

    /**
     * Starts action mode with callback and change title, if needed
     * @param callback - callbacks from ActionMode
     * @param title - if specified, then change to ActionMode title, if not specified don't change title
     */
    fun startActionModeLocal(callback: ActionMode.Callback, title: String? = null) {
        // Only one action mode is kept; a second call reuses the running one and at most changes
        // its title.
        if (actionMode == null) {
            actionMode = startSupportActionMode(callback)
        }

        if (title != null) {
            actionMode?.title = title
        }
    }

    /**
     * Stops current ActionMode
     */
    fun disableActionMode() {
        actionMode?.finish()
        // Clearing the reference lets the next startActionModeLocal start a fresh action mode.
        actionMode = null
    }

    override fun onBackPressed() {
        val searchOpen = searchView.isSearchOpen()

        if (searchOpen) {
            searchView.closeSearch()
        } else if (!searchOpen) {
            super.onBackPressed()
        }
    }

    private fun startFutureMessageService() {
        startService(FutureMessagesService.getIntent(this))
    }

    private fun startSignalRConnection() {
        val service = Injection.provideConnectionService(this)
        ConnectionService.tryToConnect(service)
    }

    fun changeTitle(position: Int) {
        // Positions 0 to 3 have titles; position 4 has none, so the menu tab keeps the previous
        // title.
        val stringId = when (position) {
            MainPagerAdapter.PUBLICATIONS_POS -> R.string.menu_publications
            MainPagerAdapter.CONTACTS_POS -> R.string.menu_main_contacts
            MainPagerAdapter.MESSENGER_POS -> R.string.menu_messenger
            MainPagerAdapter.NOTIFICATIONS_POS -> R.string.menu_notifications
            else -> null
        }

        // The new post button is shown only on the publications tab (0), and the profile header
        // only on the menu tab (4).
        when (position) {
            MainPagerAdapter.PUBLICATIONS_POS -> {
                vgNewPost.visibility = View.VISIBLE
                vgProfile.visibility = View.GONE
            }
            MainPagerAdapter.MENU_POS -> {
                vgProfile.visibility = View.VISIBLE
                vgNewPost.visibility = View.GONE
            }
            else -> {
                vgProfile.visibility = View.GONE
                vgNewPost.visibility = View.GONE
            }
        }

        if (stringId != null) {
            Timber.i("Title: $stringId")
            supportActionBar!!.setTitle(stringId)
        }
    }

    /**
     * Setup ViewPager and Adapter
     */
    private fun setupViewPager() {
        adapter = MainPagerAdapter(supportFragmentManager, settings)
        viewPager.adapter = adapter

        viewPager.addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {}

                    override fun onPageScrolled(position: Int, positionOffset: Float,
                                                positionOffsetPixels: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        changeTitle(position)

                        try {
                            // Opening the notifications tab schedules marking all notifications
                            // read.
                            if (MainPagerAdapter.NOTIFICATIONS_POS == position) {
                                presenter.readAllNotificationsAfterTimeout()
                            }
                            if (MainPagerAdapter.MESSENGER_POS == position) presenter.onMessengerTabSelected()

                            // Only the publications tab is saved as the last chosen feed, so the
                            // stored value is 0.
                            if (position == MainPagerAdapter.PUBLICATIONS_POS) { // Publications
                                presenter.saveLastChosenFeed(position)
                            }

                            cloudMessagingPresenter?.registerDeviceIfNeed()

                            Timber.i("Getting new item on position $position")
                            // Keeps the bottom navigation selection in step when the page changes
                            // by swiping.
                            positionToItemId(position)?.let {
                                bottomNavigationView.selectedItemId = it
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    }
                }
        )
    }

    override fun setPosition(position: Int) {
        // A start for the messenger tab stays there instead of going to the last chosen feed.
        if (!isNeedShowMessageTab()) viewPager.setCurrentItem(position, true)
    }

    /**
     * Tab order shared by the pager and the bottom navigation. The reverse mapping in
     * setupBottomNavigation must stay in step with it.
     */
    fun positionToItemId(position: Int): Int? {
        return when {
            position == MainPagerAdapter.PUBLICATIONS_POS -> R.id.nav_publications
            position == MainPagerAdapter.CONTACTS_POS -> R.id.nav_contacts
            position == MainPagerAdapter.MESSENGER_POS -> R.id.nav_messenger
            position == MainPagerAdapter.NOTIFICATIONS_POS -> R.id.nav_notifications
            position == MainPagerAdapter.MENU_POS -> R.id.nav_menu
            else -> null
        }
    }

    private fun setupBottomNavigation() {
        bottomNavigationView.setOnNavigationItemSelectedListener(
                object : BottomNavigationView.OnNavigationItemSelectedListener {
                    override fun onNavigationItemSelected(item: MenuItem): Boolean {
                        Timber.i("Clicked ${item.itemId}")

                        val position = when {
                            R.id.nav_publications == item.itemId -> MainPagerAdapter.PUBLICATIONS_POS
                            R.id.nav_contacts == item.itemId -> MainPagerAdapter.CONTACTS_POS
                            R.id.nav_messenger == item.itemId -> MainPagerAdapter.MESSENGER_POS
                            R.id.nav_notifications == item.itemId -> MainPagerAdapter.NOTIFICATIONS_POS
                            R.id.nav_menu == item.itemId -> MainPagerAdapter.MENU_POS
                            else -> null
                        }

                        // Every bottom menu id must map to a position; an id missing from the when
                        // above makes this throw.
                        changeTitle(position!!)
                        viewPager.setCurrentItem(position)

                        return true
                    }

                })
    }

    private fun setFirstView() {
        // Selecting the first item fires the bottom navigation listener, which sets the title and
        // moves the pager to page 0.
        bottomNavigationView.selectedItemId = positionToItemId(MainPagerAdapter.PUBLICATIONS_POS)!!
    }

    override fun gotoMessengerTab(smoothScroll: Boolean) {
        viewPager.setCurrentItem(MainPagerAdapter.MESSENGER_POS, smoothScroll)
    }

    override fun openMessenger(packageName: String) {
        Amplitude.getInstance().logEvent("Main: opened messenger")

        // The pager returns to the first tab before the external messenger app is opened.
        viewPager.setCurrentItem(MainPagerAdapter.PUBLICATIONS_POS, false)

        // openApp returns false when the app cannot be opened; the user then gets a toast.
        if (!ContextUtils.openApp(this, packageName))
            toast(getString(R.string.messenger_chat_not_installed))
    }

    override fun showNotificationCount(count: Int) {
        try {
            updateTabCounter(MainPagerAdapter.NOTIFICATIONS_POS, count)

            // Unread notifications are marked read automatically only while the notifications tab
            // (position 3) is the current page and the count is above zero.
            if (MainPagerAdapter.NOTIFICATIONS_POS == viewPager.currentItem) {
                if (count > 0) {
                    if (activityResumed) {
                        presenter.readAllNotificationsAfterTimeout()
                    } else {
                        // The notifications tab is showing unread items while the activity is
                        // paused, so marking them read is deferred to onResume. Only the latest
                        // pending runnable is kept, and it clears itself so it runs at most once.
                        readAllNotificationRunnable = Runnable {
                            presenter.readAllNotificationsAfterTimeout()
                            readAllNotificationRunnable = null
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun showMessengerNotificationCount(count: Int) {
        updateTabCounter(MainPagerAdapter.MESSENGER_POS, count)
    }

    private fun updateTabCounter(tabPosition: Int, count: Int) {
        val itemId = positionToItemId(tabPosition)

        Timber.i("Updating count: $count, $tabPosition")

        itemId?.let {
            // A count of zero removes the badge; any other count is shown as its decimal text.
            if (0 == count) {
                BottomNavigationUtils.removeBadge(bottomNavigationView, it)
            } else {
                BottomNavigationUtils.showBadge(this, bottomNavigationView,
                        itemId, count.toString())
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Check notifications
        presenter.fetchNotifications()
        activityResumed = true
        // Runs the mark-all-read deferred by showNotificationCount while the activity was paused;
        // does nothing if nothing is pending.
        readAllNotificationRunnable?.run()
    }

    override fun onPause() {
        super.onPause()

        activityResumed = false
    }

    override fun onDestroy() {
        // Presenters are stopped before super.onDestroy so they stop pushing updates to this view
        // while it is torn down.
        presenter.stop()
        cloudMessagingPresenter?.stop()

        super.onDestroy()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return true
    }

    override fun showProgress() {
        // Indeterminate and not cancelable by the user; it stays until hideProgress is called.
        progressDialog = ProgressDialog.show(this, null,
                getString(ru.brivavia.R.string.data_loading_message), true, false)
    }

    override fun hideProgress() {
        progressDialog?.dismiss()

        // Clearing the reference makes later hideProgress calls do nothing.
        progressDialog = null
    }

    private fun isNeedShowMessageTab(): Boolean {
        return needShowMessageTab
    }

    companion object {
        private const val EXTRA_NEED_OPEN_MESSAGE_TAB
                = "ru.team.extra.NEED_OPEN_MESSAGE_TAB"

        /**
         * NEW_TASK with CLEAR_TASK removes the existing task, so this activity becomes its root.
         * NEW_TASK also allows starting it from a non-activity context.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }

        fun createIntentWithOpenMessage(context: Context): Intent {
            return createIntent(context).apply {
                putExtra(EXTRA_NEED_OPEN_MESSAGE_TAB, true)
            }
        }
    }

}
