package ru.brivavia.main.messenger

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.fragment_messenger.*
import org.jetbrains.anko.toast
import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.internal.di.Injection
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.users.User
import ru.team.R

class MessengerFragment : BaseFragment(), MessengerPresenter.View, LoadState {

    private lateinit var presenter: MessengerPresenter

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    /**
     * vgRoot is resolved on each access, so this is only valid between onViewCreated and view
     * destruction.
     */
    override val mainView: View get() = vgRoot
    override lateinit var tvErrorMessage: TextView

    private val adapter = DelegationAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_messenger, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is logged once per fragment instance, not each time its view is recreated.
        Amplitude.getInstance().logEvent("Opened Messenger")

        // The presenter is built in onCreate, before any view exists. It must not call back into
        // the view until start() runs in onViewCreated.
        presenter = MessengerPresenter(
                view = this,
                checkIsMessengerInstalled = Injection.provideIsMessengerInstalledCheck(context!!),
                getMessengerPackage = Injection.provideGetMessengerPackage(context!!),
                getUsersInstalledMessenger = Injection.provideGetUsersInstalledMessenger(),
                getUserIdsInstalledMessengerFromNotifications = Injection.provideGetSavedMessengerPushes(context!!),
                observeUnreadMessengerNotificationsCount = Injection.provideObserveUnreadMessengerNotificationsCount(context!!),
                mainScheduler = Injection.uiScheduler
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initCrossFadeAnimator()
        addLoadAndErrorViews(context!!)
        initUsersRecyclerView()
        setListeners()
        // Start runs last because presenter callbacks use the RecyclerView adapter, the title
        // views and the load/error views set up above.
        presenter.start()
    }

    private fun initUsersRecyclerView() {
        rvUsers?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter.delegatesManager.addDelegate(
                MessengerUserDelegate(context!!,
                        { startActivity(UserProfileActivity.createIntent(activity!!, (adapter.items[it] as User).id)) })
        )
        rvUsers?.adapter = adapter
    }

    override fun setMessengerUsers(users: List<User>) {
        // An empty list clears the row of users.
        adapter.replaceAll(users)
    }

    override fun setPicture(isWorksapp: Boolean) {
        if (!isWorksapp) {
            imageView.setImageResource(R.drawable.ic_messages_logo)
        } else {
            imageView.setImageResource(R.drawable.ic_messages_logo__worksapp)
        }
    }

    override fun switchToMessengerIsInstalled(isWorksapp: Boolean) {
        // Once the app is installed, the user list is hidden and only the title and subtitle
        // remain.
        rvUsers?.visibility = View.GONE
        tvSubTitle?.visibility = View.VISIBLE
        tvTheyAlreadyUseMessenger?.visibility = View.GONE
        // todo the entire text and user status now changes (can even be within one case) -
        //  should split into separate functions and/or place in the presenter
        if (!isWorksapp) {
            tvTitle?.text = getString(R.string.messenger_title_nobody_installed)
            tvSubTitle?.text = getString(R.string.messenger_sub_title_someone_installed)
        } else {
            tvTitle?.text = getString(R.string.messenger_title_nobody_installed__worksapp)
            tvSubTitle?.text = getString(R.string.messenger_sub_title_someone_installed)
        }
    }

    override fun switchToNobodyInstalled(isWorksapp: Boolean) {
        rvUsers?.visibility = View.GONE
        tvSubTitle?.visibility = View.VISIBLE
        tvTheyAlreadyUseMessenger?.visibility = View.VISIBLE
        if (!isWorksapp) {
            tvTitle?.text = getString(R.string.messenger_title_nobody_installed)
            tvSubTitle?.text = getString(R.string.messenger_sub_title_nobody_installed)
        } else {
            tvTitle?.text = getString(R.string.messenger_title_nobody_installed__worksapp)
            tvSubTitle?.text = getString(R.string.messenger_sub_title_nobody_installed__worksapp)
        }
    }

    override fun switchToSomeoneInstalled(isWorksapp: Boolean) {
        rvUsers?.visibility = View.VISIBLE
        tvSubTitle?.visibility = View.VISIBLE
        tvTheyAlreadyUseMessenger?.visibility = View.VISIBLE
        if (!isWorksapp) {
            tvTitle?.text = getString(R.string.messenger_title_someone_installed)
            tvSubTitle?.text = getString(R.string.messenger_sub_title_someone_installed)
        } else {
            tvTitle?.text = getString(R.string.messenger_title_someone_installed__worksapp)
            tvSubTitle?.text = getString(R.string.messenger_sub_title_someone_installed)
        }
    }

    override fun switchToHasMessages(messagesCount: Int) {
        rvUsers?.visibility = View.VISIBLE
        // messagesCount both picks the plural form and fills its placeholder. For example, 3
        // selects the form for 3 and shows "3".
        tvTitle?.text = resources.getQuantityString(
                R.plurals.messenger_title_new_messages_from_many_users,
                messagesCount, messagesCount
        )
        tvSubTitle?.visibility = View.GONE
        tvTheyAlreadyUseMessenger?.visibility = View.VISIBLE
    }

    private fun setListeners() {
        val delayMs = DEFAULT_DELAY_MS
        btnInstallMessenger?.setOnClickListener(object : View.OnClickListener {
            // ignores repeated taps until the delay has passed
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    Amplitude.getInstance().logEvent("Messenger: clicked on install")
                    presenter.installMessenger()
                    // The button re-arms after DEFAULT_DELAY_MS. The flag belongs to this listener
                    // instance, so only this button is throttled.
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
    }

    override fun installMessenger(packageName: String) {
        // A false result means the store page could not be opened, so the user gets a toast
        // instead.
        if (!ContextUtils.openAppPageInGooglePlay(context!!, packageName)) {
            activity!!.toast(getString(R.string.messenger_google_play_not_installed))
        }
    }

    override fun onDestroyView() {
        // The presenter is stopped with the views that start() in onViewCreated fills, before
        // super.onDestroyView, so no answer reaches views that are gone.
        presenter.stop()
        super.onDestroyView()
    }

    override fun showProgress(animate: Boolean) = switchToLoad(animate)

    /**
     * Leaving progress always uses the animated cross-fade.
     */
    override fun hideProgress() = switchToMain(true)

    override fun showError(message: String) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    override fun reloadAction() {
        // Progress is shown before refreshing so the loading state appears at once rather than
        // after the presenter responds.
        showProgress(true)
        presenter.refresh()
    }
}
