/*
 * Shows email notification categories in a list and lets the user toggle each one. The presenter
 * loads the categories and calls back onCategoriesLoaded, which fills the adapter and switches
 * from the loading view to the list. A row click goes from the delegate to onItemClick, which has
 * the presenter change that category, redraws the row and then saves. Load failures show the
 * message in the error view, and the reload action asks the presenter to retry.
 */
package ru.brivavia.main.settings.email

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

class EmailSettingsActivity : BaseActivity(), EmailSettingsPresenter.View,
    EmailSettingsDelegate.Callback, LoadState {

    private val adapter = DelegationAdapter()
    private lateinit var presenterEmail: EmailSettingsPresenter
    private lateinit var settingsBlockDelegate: EmailSettingsDelegate
    override lateinit var tvErrorMessage: TextView

    /**
     * The list is the main view that the load and error states cross-fade against.
     */
    override val mainView: View
        get() = rvChats
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    override fun reloadAction() {
        presenterEmail.retry()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications_block)

        setupRecyclerView()
        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)
        Amplitude.getInstance().logEvent("Opened EmailNotificationsActivity")

        // The delegate is registered before the presenter starts, so categories loaded on start
        // already have a delegate to bind them.
        settingsBlockDelegate = EmailSettingsDelegate(this, this)
        adapter.delegatesManager.addDelegate(settingsBlockDelegate)

        presenterEmail = EmailSettingsPresenter(this,
            Injection.provideGetEmailSettings(),
            Injection.provideSetEmailSettings(),
            uiScheduler = Injection.uiScheduler)
        presenterEmail.start()

    }

    override fun showContent() {
        switchToMain(true)
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    private fun setupRecyclerView() {
        rvChats.layoutManager = LinearLayoutManager(this)
        rvChats.adapter = adapter
    }

    override fun onCategoriesLoaded(categories: List<EmailCategory>) {
        adapter.addAll(categories)
        switchToMain()
    }

    override fun onItemClick(adapterPosition: Int) {
        Amplitude.getInstance().logEvent("EmailNotificationsActivity: changing category state")
        // The presenter changes the category first so notifyItemChanged rebinds the row with its
        // new icon; saving comes last so the changed state is what gets stored.
        presenterEmail.performAction(adapterPosition)
        adapter.notifyItemChanged(adapterPosition)
        presenterEmail.saveSettings()
    }
}
