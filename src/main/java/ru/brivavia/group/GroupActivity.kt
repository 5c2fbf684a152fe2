/*
 * Shows one group's screen: it reads the group id from an explicit extra or a deep-link path,
 * hands it to GroupPresenter, and reacts to the presenter's View callbacks by filling the header,
 * building the tab pager and switching between loading, error, not-found and main states. Join and
 * leave requests go through the presenter from the menu item or a snackbar, and the result comes
 * back as onJoinGroup or onLeaveGroup. Those callbacks refresh the FAB and notify the tab
 * fragments. The FAB's visibility depends on the current tab and on presenter state. When the
 * screen closes, the caller gets back a boolean "removed" result, read with unpackGroupRemoved.
 */
package ru.brivavia.group

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager

import com.amplitude.api.Amplitude
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_group.*

import org.jetbrains.anko.toast

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.FabClickListener
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.screenHeight
import ru.brivavia.base.states.DebouncingOnClickListener
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.internal.di.Injection
import ru.team.R

class GroupActivity : BaseActivity(), LoadState, GroupPresenter.View {
    /**
     * Keys for extra states of the cross-fade animator beyond the standard load, error and main
     * states.
     */
    private object ViewSwitcherState {
        const val GROUP_NOT_FOUND = "group_not_found"
    }

    companion object {

        private const val EXTRA_GROUP_ID = "ru.brivavia.extra.GROUP_ID"
        private const val EXTRA_GROUP_REMOVED = "ru.brivavia.extra.GROUP_REMOVED"

        fun createIntent(context: Context, groupId: Long) =
                Intent(context, GroupActivity::class.java).apply {
                    putExtra(EXTRA_GROUP_ID, groupId)
                }

        /**
         * Returns null when the result intent is null, and false when the extra is absent.
         */
        fun unpackGroupRemoved(data: Intent?) = data?.getBooleanExtra(EXTRA_GROUP_REMOVED, false)
    }

    /**
     * Root layout that the LoadState machinery swaps the state views in and out of.
     */
    override val mainView: View get() = vgRoot
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    /**
     * Stays 0 when neither the extra nor a parseable deep link provides an id.
     */
    private var groupId: Long = 0
    private lateinit var presenter: GroupPresenter
    private var menuAction: MenuItem? = null

    /**
     * Behavior captured from the layout in onCreate, so hideFab can detach it and showFab can put
     * the same instance back.
     */
    private var fabBehaviorInitial: CoordinatorLayout.Behavior<View>? = null
    /**
     * Only assigned in initTabs, which runs from onGroupLoaded, so FAB clicks and subscribe
     * notifications depend on the group having loaded first.
     */
    private lateinit var adapter: GroupAdapter
    /**
     * Computed once on first use, and only read on pre-Lollipop devices.
     */
    private val statusBarHeight by lazy {
        calcStatusBarHeight()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        if (intent.hasExtra(EXTRA_GROUP_ID)) {
            groupId = intent.getLongExtra(EXTRA_GROUP_ID, 0)
        } else {
            getIdFromActionViewIntent()
        }

        // The animator must exist before addLoadAndErrorViews and addState register their views
        // with it.
        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)
        val notFoundView = findViewById<View>(R.id.vgNotFound)
        viewCrossFadeAnimator.addState(ViewSwitcherState.GROUP_NOT_FOUND, notFoundView)
        // Kept only inside the animator until switchTo shows it.
        vgRoot.removeView(notFoundView)

        fabBehaviorInitial = (fabGroup.layoutParams as CoordinatorLayout.LayoutParams).behavior

        setListeners()
        Amplitude.getInstance().logEvent("Opened Group")

        presenter = GroupPresenter(this,
                Injection.provideLoadGroup(this),
                Injection.provideChangeJoinGroup(this),
                Injection.provideGetGroupParticipants(this),
                Injection.uiScheduler,
                groupId)
        // The loading state is shown before start so that it is already visible when the
        // presenter's first result arrives.
        switchToLoad(true)
        presenter.start()
    }

    private fun getIdFromActionViewIntent() {
        val appLinkIntent = intent
        if (appLinkIntent.action == Intent.ACTION_VIEW) {
            val deepLinkUrl = appLinkIntent.data
            // Takes the URI path without its leading slash and parses it as a number: "/42" gives
            // 42, while "/abc" or a missing path gives 0.
            groupId = deepLinkUrl?.encodedPath?.drop(1)?.toLongOrNull() ?: 0
        }
    }

    private fun setListeners() {
        fabGroup.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // Asks the adapter for the fragment of the visible page; only a fragment that
                    // is attached and implements FabClickListener gets the click.
                    val fragment = adapter.getRegisteredFragment(vpGroup.currentItem)
                    if (fragment != null && fragment.isAdded && fragment is FabClickListener) {
                        fragment.onFabClick(fabGroup)
                    }
                    // ignore further clicks until the debounce delay has passed
                    view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                }
            }
        })

        vpGroup.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // The FAB is hidden during any drag or settle and is re-evaluated for the new page
                // once scrolling stops.
                if (state != ViewPager.SCROLL_STATE_IDLE) {
                    fabGroup.hide()
                } else {
                    changeFabVisibility()
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
            override fun onPageSelected(position: Int) { }
        })

        // Resizes the pager so that it fills the screen below the visible part of the app bar. For
        // example, with a 1920 px screen, a 600 px app bar and a -200 offset, the scroll range is
        // 400 and the pager height is 1520.
        appBarMain.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val appbarLayoutHeight = getViewHeight(appBarLayout)
            val scrollRange = appbarLayoutHeight - Math.abs(verticalOffset)
            var height = screenHeight - scrollRange
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                height -= statusBarHeight
            }
            // Layout is requested only when the height actually changes, so repeated offset
            // callbacks with the same value cause no relayout.
            if (Math.abs(vpGroup.height - height) > 0) {
                vpGroup.layoutParams.height = height
                vpGroup.requestLayout()
            }
        })
    }

    override fun onGroupLoaded(group: Group) {
        if (group.onlyGroupAdminCanCreatePosts) {
            tvOfficial.visibility = View.VISIBLE
        } else {
            tvOfficial.visibility = View.GONE
        }

        ImageLoader.loadAsCircular(ivGroupImage, group.photoFileUrlLarge, R.drawable.ic_group_menu_placeholder)
        val availablePhoto = group.maxAvailablePhoto

        // The photo opens full screen only when a larger photo is available; otherwise the image
        // gets no click listener.
        if (availablePhoto != null) {
            ivGroupImage.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        val list = arrayListOf(FullscreenData(availablePhoto, group.photoFileUrl))
                        startActivity(FullScreenActivity.createIntent(this@GroupActivity, list, 0))
                        // ignore further clicks until the debounce delay has passed
                        view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }
            })
        }
        tvTitle.text = group.title
        changeFabVisibility()
        switchToMain()
        // The tabs are built only after the presenter state that changeFabVisibility reads has
        // been set.
        initTabs(group.type, group.isJoinedByCurrentUser)
    }

    override fun updateGroupDescription(groupType: GroupType, countParticipants: Int) {
        val countParticipantsString = resources.getQuantityString(
                R.plurals.group_members_quantity,
                countParticipants, countParticipants)
        val typeString = when (groupType) {
            GroupType.OPEN -> getString(R.string.group_open)
            GroupType.HIDDEN -> getString(R.string.group_closed)
            else -> ""
        }
        // Puts the type on the first line and the plural member count on the second; group types
        // other than OPEN and HIDDEN leave the first line empty.
        tvDescription.text = "$typeString\n$countParticipantsString"
    }

    private fun initTabs(type: GroupType?, isCurrentUserParticipant: Boolean) {
        // True for a HIDDEN group that the current user has not joined, which lets GroupAdapter
        // restrict what the tabs show.
        val hiddenJoinedGroup = type == GroupType.HIDDEN && !isCurrentUserParticipant
        adapter = GroupAdapter(this, supportFragmentManager, groupId, hiddenJoinedGroup)
        vpGroup.adapter = adapter
        tlGroup.setupWithViewPager(vpGroup)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_group, menu)
        val menuAction = menu.findItem(R.id.action_join_leave)
        // The item starts hidden and is stored so that presenter callbacks can later change its
        // visibility and title; until the menu exists those calls do nothing.
        menuAction.isVisible = false
        this.menuAction = menuAction
        return true
    }

    override fun showJoinLeaveAction(enabled: Boolean) {
        menuAction?.isVisible = enabled
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_join_leave) {
            presenter.changeJoinState()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onLeaveGroup(withToast: Boolean) {
        menuAction?.title = getString(R.string.group_action_join)
        changeFabVisibility()
        invokeGroupSubscribeChanged()
        showJoinLeaveAction(false)
        if (withToast) {
            val message = getString(R.string.group_leaved_group_message)
            toast(message)
        }
    }

    override fun showJoinGroupButton() {
        // The snackbar stays until it is dismissed; its debounced click logs the analytics event
        // and toggles membership through the presenter.
        JoinGroupSnackbar.make(vgRoot, Snackbar.LENGTH_INDEFINITE,
                object : DebouncingOnClickListener() {
                    public override fun doClick(v: View) {
                        Amplitude.getInstance().logEvent("Group: leaving or joining")
                        presenter.changeJoinState()
                    }
                }
        ).show()
    }

    override fun onJoinGroup(withToast: Boolean) {
        menuAction?.title = getString(R.string.group_action_leave)
        changeFabVisibility()
        showJoinLeaveAction()
        invokeGroupSubscribeChanged()
        if (withToast) {
            val message = getString(R.string.group_joined_group_message)
            toast(message)
        }
    }

    private fun invokeGroupSubscribeChanged() {
        // Notifies every registered tab fragment that is attached and implements
        // GroupEventListener so it can refresh after membership changes.
        val count = adapter.count
        if (count >= 0) {
            for (i in 0..count) {
                val fragment = adapter.getRegisteredFragment(i)
                if (fragment != null && fragment.isAdded && fragment is GroupEventListener) {
                    fragment.onGroupSubscribeChanged()
                }
            }
        }
    }

    /**
     * Reports the group as removed to the caller before closing.
     */
    override fun onGroupRemoved() {
        setGroupRemovedActivityResult(true)
        finish()
    }

    override fun onDestroy() {
        // Stops the presenter before the activity is torn down, so that no callback reaches a
        // destroyed view.
        presenter.stop()
        super.onDestroy()
    }

    /**
     * Goes back to the loading state and asks the presenter for the group again.
     */
    override fun reloadAction() {
        switchToLoad()
        presenter.loadGroup()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    private fun changeFabVisibility() {
        // Publications: the FAB shows for members or for OPEN groups, and never for official
        // groups. Participants: it shows only for members. Docs: it is always hidden. A page index
        // matching none of these leaves the FAB as it is. Example: an OPEN, non-official group
        // that the user has not joined shows the FAB on publications but not on participants.
        when (vpGroup.currentItem) {
            GroupAdapter.PUBLICATIONS -> if ((presenter.isJoinedByCurrentUser || (presenter.groupType == GroupType.OPEN)) && presenter.isNotOfficialGroup) {
                showFab()
            } else {
                hideFab()
            }
            GroupAdapter.PARTICIPANTS -> if (presenter.isJoinedByCurrentUser) {
                showFab()
            } else {
                hideFab()
            }
            GroupAdapter.DOCS -> {
                hideFab()
            }
        }
    }

    private fun setFabBehavior(behavior: CoordinatorLayout.Behavior<View>?) {
        (fabGroup.layoutParams as CoordinatorLayout.LayoutParams).behavior = behavior
    }

    private fun showFab() {
        setFabBehavior(fabBehaviorInitial)
        fabGroup.show()
    }

    private fun hideFab() {
        setFabBehavior(null)
        fabGroup.hide()
    }

    /**
     * Reads the system status_bar_height dimension; getIdentifier returns 0 when it is not found,
     * and the height then stays 0.
     */
    private fun calcStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private fun getViewHeight(view: View?) = view?.height ?: 0

    override fun onBackPressed() {
        // Leaving the group during this visit is reported as removed, so the caller can drop the
        // group if it is no longer joined.
        val isGroupRemoved = !presenter.isJoinedByCurrentUser
        setGroupRemovedActivityResult(isGroupRemoved)
        super.onBackPressed()
    }

    private fun setGroupRemovedActivityResult(isRemoved: Boolean) {
        val data = Intent()
        data.putExtra(EXTRA_GROUP_REMOVED, isRemoved)
        // RESULT_OK is always used; the boolean extra carries the actual outcome.
        setResult(Activity.RESULT_OK, data)
    }

    /**
     * Called from inside the module when participants are added, so the presenter can update its
     * participant count.
     */
    internal fun onParticipantsAdded(addedParticipants: Int) {
        presenter.addParticipantsQuantity(addedParticipants)
    }

    override fun showGroupNotFound(reason: String?) {
        switchToGroupNotFound(reason)
    }

    private fun switchToGroupNotFound(reason: String?) {
        // The tabs are hidden while the not-found view is shown; switchToMain makes them visible
        // again.
        tlGroup.visibility = View.GONE
        switchTo(ViewSwitcherState.GROUP_NOT_FOUND, true)
        // switchTo puts the not-found view back into the root, where tvNotFound is looked up
        tvNotFound.text = reason
    }

    override fun switchToMain(animation: Boolean) {
        tlGroup.visibility = View.VISIBLE
        // Calls LoadState's implementation explicitly, because BaseActivity and LoadState are both
        // supertypes and the interface version must be selected by name.
        super<LoadState>.switchToMain(animation)
    }
}
