/*
 * Lets the user pick a reward badge, write text with optional hashtags and post it as thanks to
 * another user, whose id and name arrive as intent extras. The activity is the view for
 * GiveThanksPresenter: onCreate sets up the layout, loading state, listeners and badge list, then
 * builds the presenter and calls start, and the presenter drives the screen through the View
 * overrides below. The chosen badge is held in the delegate's selectedBadgeId, which the list
 * redraw, the post-button enabling check and createPost all read. Hashtags come back from
 * PickTopicActivity through onActivityResult and are handed to the presenter.
 */
package ru.brivavia.profile.user.badge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_give_thanks.*

import org.jetbrains.anko.textChangedListener

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.publication.tag.PickTopicActivity
import ru.brivavia.rewards.RewardForSend

class GiveThanksActivity : BaseActivity(), LoadState, GiveThanksPresenter.View {

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override val mainView: View get() = vgRoot

    private val adapterBadges = DelegationAdapter()

    private lateinit var delegateBadges: GiveThanksRewardsDelegate

    private lateinit var presenter: GiveThanksPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(ru.team.R.layout.activity_give_thanks)

        initCrossFadeAnimator()
        addLoadAndErrorViews(context = this, loadStateContainer = this)
        // The screen stays in the loading state until the presenter calls showContent or
        // showError.
        showLoading()
        setListeners()
        // Must run before the presenter starts, because badge callbacks and the post button read
        // delegateBadges, a lateinit field set here.
        initRecyclerView()

        Amplitude.getInstance().logEvent("Opened GiveThanks")

        // A missing user id extra reaches the presenter as -1.
        presenter =
            GiveThanksPresenter(
                view = this,
                getRewardsForSend = Injection.provideGetRewardsForSend(),
                createBadgePublicationUseCase = Injection.provideCreateBadgePublicationUseCase(),
                uiScheduler = Injection.uiScheduler,
                getMyUser = Injection.provideGetMyUser(context = this),
                userId = intent.getLongExtra(EXTRA_USER_ID, -1)
            )

        supportActionBar?.subtitle = intent.getStringExtra(EXTRA_USER_NAME)

        presenter.start()
    }

    private fun setListeners() {
        ivAddHashtag.setOnClickListener(object : View.OnClickListener {
            // Blocks repeat taps until delayMs has passed, so one burst of taps opens the topic
            // picker only once.
            private var notClicked: Boolean = true
            private val delayMs: Long = ViewCompatUtils.DEFAULT_DELAY_MS

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    startActivityForResult(
                        PickTopicActivity.navigate(this@GiveThanksActivity),
                        REQUEST_SELECT_TOPIC
                    )
                    // Re-arms the guard after the delay on the clicked view's handler.
                    v.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, delayMs)
                }
            }
        })

        btnPost.setOnClickListener(object : View.OnClickListener {
            private var notClicked: Boolean = true
            private val delayMs: Long = ViewCompatUtils.DEFAULT_DELAY_MS

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    DisplayUtils.hideSoftKeyboard(this@GiveThanksActivity)

                    Amplitude.getInstance().logEvent("GiveThanks: clicked on post button")
                    // The button is only enabled when selectedBadgeId is above 0 and the text is
                    // not blank, so this id is normally a real badge.
                    presenter.createPost(
                        text = etText.text.toString(),
                        selectedBadgeId = delegateBadges.selectedBadgeId
                    )

                    v.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, delayMs)
                }
            }
        })

        etText.textChangedListener {
            afterTextChanged { updateButtonPostEnabling() }
        }
    }

    /**
     * Runs on every text change and badge click; for example text "Thanks" with badge id 0 stays
     * disabled, and blank text with badge id 5 stays disabled too.
     */
    private fun updateButtonPostEnabling() {
        etText.text?.let {
            btnPost.isEnabled = it.isNotBlank() && delegateBadges.selectedBadgeId > 0
        }
    }

    private fun initRecyclerView() {
        delegateBadges =
                GiveThanksRewardsDelegate(context = this, callback = ::onBadgeClick)

        adapterBadges.delegatesManager.addDelegate(delegateBadges)

        rvAwards.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvAwards.adapter = adapterBadges
    }

    /**
     * The cast assumes every adapter item is a RewardForSend, which holds while only
     * onRewardsLoaded fills the adapter.
     */
    private fun onBadgeClick(position: Int) {
        Amplitude.getInstance().logEvent("GiveThanks: clicked on badge")

        val item = adapterBadges.getItem(position) as RewardForSend
        val badgeId = item.id
        changeSelectedItem(badgeId, position)

        tvBadgeDescription.visibility = View.VISIBLE
        tvBadgeDescription.text = item.description

        updateButtonPostEnabling()
        DisplayUtils.hideSoftKeyboard(this)
    }

    /**
     * The old row must be found before selectedBadgeId is overwritten below, otherwise the lookup
     * would match the new badge and the old row would keep its highlight; if no row has the old
     * id, only the new position is redrawn.
     */
    private fun changeSelectedItem(badgeId: Long, position: Int) {
        // Redraw the previously selected badge so it loses its selection
        adapterBadges.items.firstOrNull { it is RewardForSend && it.id == delegateBadges.selectedBadgeId }
            ?.let { oldSelected -> adapterBadges.items.indexOf(oldSelected) }
            ?.let { index -> adapterBadges.notifyItemChanged(index) }
        delegateBadges.selectedBadgeId = badgeId
        adapterBadges.notifyItemChanged(position)
    }

    override fun showLoading() {
        switchToLoad(false)
    }

    override fun showContent() {
        switchToMain(true)
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed picker result is ignored for every request code.
        if (resultCode != RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_SELECT_TOPIC -> {
                // A null label adds nothing; otherwise the presenter decides what text to append
                // through addPostText.
                PickTopicActivity.unpackLabel(data)?.let {
                    Amplitude.getInstance().logEvent("GiveThanks: added hashtag")
                    presenter.addHashTag(it)
                }
            }
        }
    }

    override fun onRewardsLoaded(badges: List<RewardForSend>) {
        adapterBadges.addAll(badges)
    }

    override fun addPostText(text: String) {
        etText.append(text)
    }

    /**
     * Clearing first keeps the next onRewardsLoaded from appending the badges a second time, since
     * addAll adds to what is there.
     */
    override fun reloadAction() {
        showLoading()
        adapterBadges.clear()
        presenter.getRewardsForSend()
    }

    override fun onPosted() {
        // RESULT_OK lets the calling screen know a post was created.
        setResult(RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        // The presenter is stopped before the activity is torn down, so it no longer works against
        // a finished view.
        presenter.stop()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_USER_ID = "ru.brivavia.extra.USER_ID"
        private const val EXTRA_USER_NAME = "ru.brivavia.extra.USER_NAME"
        /**
         * Matched in onActivityResult to recognise the topic picker's reply.
         */
        private const val REQUEST_SELECT_TOPIC = 99

        /**
         * Builds the intent carrying the two extras that onCreate reads back.
         */
        fun createIntent(context: Context, userId: Long, userName: String): Intent =
            Intent(context, GiveThanksActivity::class.java)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_USER_NAME, userName)

    }

}
