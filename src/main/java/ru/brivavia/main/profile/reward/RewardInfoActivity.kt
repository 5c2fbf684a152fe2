/*
 * Shows one reward's icon, title and description, with a loading state and an error state that can
 * retry. onCreate reads the reward id from the launching intent and gives it to
 * RewardInfoPresenter. The presenter then calls back into this activity through
 * RewardInfoPresenter.View. Each show method maps to one of the LoadState switches. reloadAction
 * sends a retry back to the presenter, and onDestroy stops the presenter before the activity is
 * torn down.
 */
package ru.brivavia.main.profile.reward

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_reward_info.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DrawableUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.internal.di.Injection
import ru.team.R

class RewardInfoActivity : BaseActivity(), LoadState, RewardInfoPresenter.View {

    private lateinit var presenter: RewardInfoPresenter

    override val mainView: View
        get() = vgRoot

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    override lateinit var tvErrorMessage: TextView

    /**
     * The load and error views are set up before presenter.start(), because start() calls
     * showLoading() right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_info)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        setupToolbar()

        Amplitude.getInstance().logEvent("Opened RewardInfo")

        presenter = RewardInfoPresenter(this, Injection.provideGetReward())

        // If the extra is missing, the id falls back to 0L and is passed to the presenter as is.
        val rewardId = intent.getLongExtra(EXTRA_REWARD_ID, 0L)
        presenter.setRewardId(rewardId)
        presenter.start()
    }

    private fun setupToolbar() {
        val drawableClose = DrawableUtils.loadVector(R.drawable.ic_menu_close_blue, this)
        supportActionBar?.setHomeAsUpIndicator(drawableClose)
    }

    /**
     * The icon string goes to ImageLoader, which shows the group placeholder drawable in the
     * meantime.
     */
    override fun showRewardInfo(icon: String, name: String, description: String) {
        ImageLoader.load(ivIcon, icon, ContextCompat.getDrawable(this, R.drawable.im_group_placeholder))
        ivTitle.text = name
        ivDescription.text = description
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showContent() {
        switchToMain(true)
    }

    /**
     * The message may be null, for example when the failure carried no message.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    /**
     * A retry repeats the request for the reward id that was stored in onCreate.
     */
    override fun reloadAction() {
        presenter.getReward()
    }

    /**
     * The presenter is stopped before super.onDestroy(), so it is shut down while the view still
     * exists.
     */
    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    companion object {

        private const val EXTRA_REWARD_ID = "ru.team.extra.REWARD_ID"

        /**
         * EXTRA_REWARD_ID is private, so callers need this factory to pass the id that onCreate
         * reads.
         */
        fun createIntent(context: Context, rewardId: Long) = Intent(context, RewardInfoActivity::class.java)
                .putExtra(EXTRA_REWARD_ID, rewardId)
    }

}
