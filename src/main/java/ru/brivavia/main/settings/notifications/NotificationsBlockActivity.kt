/*
 * Shows a list of notification categories and lets the user switch each one between blocked and
 * active. onCreate connects the list adapter, the row delegate and the presenter, and only then
 * starts the presenter. The presenter first passes in the stored set of blocked ids and then the
 * categories to display. A tap toggles that id in the delegate's set, redraws the row and sends
 * the set to the presenter to save.
 */
package ru.brivavia.main.settings.notifications

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_notifications_block.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.team.R

class NotificationsBlockActivity : BaseActivity(), NotificationsBlockPresenter.View, NotificationsBlockDelegate.Callback, LoadState {

    private lateinit var presenter: NotificationsBlockPresenter
    private val adapter: DelegationAdapter = DelegationAdapter()
    private lateinit var notificationsBlockDelegate: NotificationsBlockDelegate

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    /**
     * Called from the error view to ask the presenter to load the settings again.
     */
    override fun reloadAction() {
        presenter.retry()
    }

    /**
     * The list is the content that is swapped in once loading finishes.
     */
    override val mainView: View get() {
        return rvChats
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notifications_block)

        setupRecyclerView()
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        Amplitude.getInstance().logEvent("Opened NotificationsBlockActivity")

        notificationsBlockDelegate = NotificationsBlockDelegate(this, this)

        adapter.delegatesManager.addDelegate(notificationsBlockDelegate)

        presenter = NotificationsBlockPresenter(this,
                Injection.provideGetAllSettingsUseCase(this),
                Injection.provideSetAllSettingsUseCase(this),
                Injection.uiScheduler)

        // Started last, so the delegate and adapter already exist when a load result arrives.
        presenter.start()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    private fun setupRecyclerView() {
        rvChats.layoutManager = LinearLayoutManager(this)
        rvChats.adapter = adapter
    }

    override fun onCategoriesLoaded(categories: List<NotificationCategory>) {
        adapter.addAll(categories)
        switchToMain()
    }

    /**
     * Replaces the delegate's whole set. The presenter calls this before onCategoriesLoaded, so
     * the rows are first bound with the stored state.
     */
    override fun loadBlockedChats(chats: MutableSet<String>) {
        notificationsBlockDelegate.blockedArray = chats
    }

    override fun onItemClick(adapterPosition: Int) {
        Amplitude.getInstance().logEvent("NotificationsBlockActivity: changing category state")

        val item = adapter.items[adapterPosition] as NotificationCategory

        // The toggle runs before notifyItemChanged so the rebind reads the new state. For example,
        // a category that was not blocked has its id added and its row switches to the off icon.
        notificationsBlockDelegate.performAction(item)
        adapter.notifyItemChanged(adapterPosition)

        // The delegate's set is passed as it stands after the toggle.
        presenter.saveSettings(notificationsBlockDelegate.blockedArray)
    }

}
