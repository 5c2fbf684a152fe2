/*
 * Shows a pull-to-refresh list of notifications and acts as the view for NotificationsPresenter.
 * onCreate logs an analytics event and builds the presenter from injected use cases and the UI
 * scheduler. onViewCreated wires the refresh gesture and the RecyclerView click delegate, then
 * calls presenter.start. The presenter reports back through showProgress, hideProgress, showError,
 * onLoaded and onRead, and onRead routes each notification by type to a profile, publication,
 * group, messenger or browser screen.
 */
package ru.brivavia.main.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amplitude.api.Amplitude
import org.jetbrains.anko.toast
import ru.brivavia.app.R
import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.data.notifications.NotificationType
import ru.brivavia.group.GroupActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MessengerTabHolder
import ru.brivavia.notifications.Notification
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.utils.ThemeManager
import timber.log.Timber

class NotificationsFragment : BaseFragment(), LoadState, NotificationsPresenter.View {

    /**
     * The load and error views cross-fade against this swipe-refresh layout, and because it goes
     * through requireView it is only valid while the fragment's view exists.
     */
    override val mainView: View
        get() = requireView().findViewById<SwipeRefreshLayout>(R.id.srlRefresh)

    private lateinit var presenter: NotificationsPresenter
    private val adapter: DelegationAdapter = DelegationAdapter()

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val amplitudeInstance = Amplitude.getInstance()
        amplitudeInstance.logEvent("Opened Notifications")
        // The presenter is created in onCreate, before any view exists, so one instance outlives
        // view recreation and is started from onViewCreated each time a view is built.
        presenter = NotificationsPresenter(
            this,
            Injection.provideLoadNotifications(requireContext()),
            Injection.provideFetchNotifications(requireContext()),
            Injection.provideObserveUnreadNotificationsCount(requireContext()),
            Injection.provideIsMessengerInstalledCheck(requireContext()),
            Injection.provideGetMessengerPackage(requireContext()),
            Injection.uiScheduler,
            Injection.provideNotificationManager(requireActivity())
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(ru.team.R.layout.fragment_notifications, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this, requireContext())
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlRefresh)?.setColorSchemeResources(ThemeManager.accentColor)
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlRefresh)
            ?.setOnRefreshListener {
                presenter.refresh()
            }
        requireView().findViewById<RecyclerView>(R.id.rvNotifications).layoutManager = LinearLayoutManager(context)
        // The delegate passes an adapter position, and the item at that position is cast to
        // Notification. A position outside the list or an item of another type throws, which is
        // logged instead of crashing the screen.
        adapter.delegatesManager.addDelegate(NotificationDelegate(requireContext()) {
            try {
                presenter.open(adapter.items[it] as Notification)
            } catch (e: Exception) {
                Timber.e(e)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rvNotifications).adapter = adapter

        // Start runs only after the adapter and refresh listener are attached, so any list
        // delivered through onLoaded lands in a fully wired RecyclerView.
        presenter.start()
    }

    override fun showProgress() {
        switchToLoad(true)
    }

    override fun hideProgress() {
        switchToMain(true)
        // Clearing isRefreshing here stops the spinner shown by a swipe, so a swipe-started
        // refresh and the first load end the same way.
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlRefresh)?.isRefreshing = false
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    /**
     * The retry action from the error view shows the load view itself before asking the presenter
     * to refresh.
     */
    override fun reloadAction() {
        showProgress()
        presenter.refresh()
    }

    override fun onLoaded(notifications: List<Notification>) {
        // replaceAll swaps the whole list, so the screen holds only the latest result and never
        // appends to an earlier one.
        adapter.replaceAll(notifications)
    }

    override fun onRead(notification: Notification) {
        // A null gotoId or url makes a branch do nothing, and unlisted types fall into the empty
        // else. Private messages go back to the presenter, which answers through openMessenger or
        // gotoMessengerTab.
        when (NotificationType.fromString(notification.type)) {
            NotificationType.NEW_FOLLOWER -> {
                notification.gotoId?.let { startActivity(UserProfileActivity.createIntent(requireContext(), it)) }
            }
            NotificationType.GOTO_MESSAGE -> {
                notification.gotoId?.let { startActivity(PublicationActivity.createIntent(requireContext(), it)) }
            }
            NotificationType.ADDED_TO_GROUP,
            NotificationType.INVITED_TO_GROUP -> {
                notification.gotoId?.let { startActivity(GroupActivity.createIntent(requireContext(), it)) }
            }
            NotificationType.GOTO_PRIVATEMESSAGE -> {
                presenter.onPrivateMessageClick()
            }
            NotificationType.EXTERNAL_URL -> {
                notification.url?.let {
                    // A false result is taken to mean no app can open the link, so a dialog
                    // explains this instead.
                    if (!ContextUtils.showBrowserLink(requireContext(), it)) {
                        AlertDialog.Builder(requireContext())
                                .setMessage(ru.team.R.string.notifications_browser_not_exist)
                                .setPositiveButton(android.R.string.ok, null)
                                .create()
                                .show()
                    }
                }
            }
            else -> {
            }
        }
        Timber.i("Red notifcations")
    }

    override fun openMessenger(packageName: String) {
        Timber.i("Opening messenger")
        // When openApp returns false, the user gets a toast saying the messenger is not installed.
        if (!ContextUtils.openApp(requireContext(), packageName)) {
            requireActivity().toast(getString(ru.team.R.string.messenger_chat_not_installed))
        }
    }

    /**
     * The cast requires the host activity to implement MessengerTabHolder and throws
     * ClassCastException otherwise.
     */
    override fun gotoMessengerTab() {
        (requireActivity() as MessengerTabHolder).gotoMessengerTab(true)
    }

    override fun onDestroy() {
        Timber.i("Calling onDestroyed")
        // Stopping here matches the presenter's creation in onCreate, not the start in
        // onViewCreated, so a rebuilt view starts the same presenter again.
        presenter.stop()
        super.onDestroy()
    }
}
