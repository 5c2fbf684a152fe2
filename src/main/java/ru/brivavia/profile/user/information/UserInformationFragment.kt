/*
 * Shows one user's profile in a fragment: a horizontal list of badges, an about text, a birthday
 * and contact rows, and an action that opens a thanks screen. When the view is created, the
 * fragment sets up the load and error views and the badge list, then builds a
 * UserInformationPresenter for the user id taken from its arguments, shows the loading state and
 * starts the presenter. The presenter answers through updateUserInfo or showError. updateUserInfo
 * fills or hides each row, attaches debounced click listeners, reports the user to the hosting
 * activity and switches to the main content. Returning from the thanks screen triggers a fresh
 * fetch of the user.
 */
package ru.brivavia.profile.user.information

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amplitude.api.Amplitude

import org.threeten.bp.format.DateTimeFormatter

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.formatAsPhoneNumber
import ru.brivavia.base.extensions.makeDial
import ru.brivavia.base.extensions.makeEmail
import ru.brivavia.base.extensions.makeSkypeCall
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.profile.reward.RewardInfoActivity
import ru.brivavia.profile.user.UserProfileContainer
import ru.brivavia.profile.user.badge.GiveThanksActivity
import ru.brivavia.users.User
import ru.brivavia.utils.LocaleProvider
import ru.team.R

import timber.log.Timber

/**
 * Provides the load, error and main views that LoadState switches between, and receives the
 * presenter's results through its View callbacks.
 */
class UserInformationFragment : BaseFragment(), LoadState, UserInformationPresenter.View, UserInformationLoader {

    /**
     * Shared by the badge RecyclerView and the badge click callback, which looks up the clicked
     * item in it by position.
     */
    private val adapter = DelegationAdapter()

    /**
     * Assigned only in onViewCreated. onDestroy, reloadAction, reloadUserInfo and the thanks
     * listener all read it, so they need the view to have been created first.
     */
    private lateinit var presenter: UserInformationPresenter

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    /**
     * Looked up from the current view on every access, so it throws if the fragment has no view.
     */
    override val mainView: View get() = requireView().findViewById<NestedScrollView>(R.id.vgRoot)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_user_information, container, false)
    }

    /**
     * Kept on the fragment instance rather than the view, so a recreated view gets the award
     * action's visibility back in onViewCreated.
     */
    private var isShowingReward = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this, requireActivity())
        initRecyclerView()

        Amplitude.getInstance().logEvent("Opened UserInformation")
        // The user id comes from the arguments set by newInstance. requireArguments throws if no
        // arguments were set, and getLong gives 0 when the key is absent.
        presenter = UserInformationPresenter(
                this,
                Injection.provideGetUserInfo(requireActivity()),
                Injection.uiScheduler,
                requireArguments().getLong(EXTRA_USER_ID))
        Timber.i("Showing rewards in onCreateView, tvAwardsAction is null: ${requireView().findViewById<TextView>(R.id.tvAwardsAction) == null}")
        // Applies the stored flag to the award action title. The ?. skips the change when the
        // layout has no such view.
        if (isShowingReward) {
            val title = requireView().findViewById<TextView>(R.id.tvAwardsAction)
            title?.visibility = View.VISIBLE
        } else if (!isShowingReward) {
            val title = requireView().findViewById<TextView>(R.id.tvAwardsAction)
            title?.visibility = View.GONE
        }

        // Shows the loading view before start, so it stays up until the presenter calls
        // updateUserInfo or showError.
        switchToLoad(true)
        presenter.start()
    }

    /**
     * Fetches again without switching to the loading view, unlike reloadAction.
     */
    override fun reloadUserInfo() {
        presenter.getUserInfo()
    }

    /**
     * Called from outside this fragment. It needs the view to exist, because requireView throws
     * otherwise. It also records the flag so that a later view recreation keeps the title visible.
     */
    fun showActionReward() {
        isShowingReward = true
        Timber.i("Showing rewards, tvAwardsAction is null: ${requireView().findViewById<TextView>(R.id.tvAwardsAction) == null}")
        val title = requireView().findViewById<TextView>(R.id.tvAwardsAction)
        title?.visibility = View.VISIBLE
    }

    private fun initRecyclerView() {
        // Обработка наград
        adapter.delegatesManager
                .addDelegate(UserRewardsDelegate(requireActivity(), {
                    // The callback receives a position, casts the adapter item at that position to
                    // User.Badge, and opens that badge's reward details.
                    startActivity(RewardInfoActivity.createIntent(requireContext(), (adapter.getItem(it) as User.Badge).id))
                }))
        requireView().findViewById<RecyclerView>(R.id.rvAwards).layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvAwards).adapter = adapter
    }

    // Each listener ignores further clicks until the delay has passed
    private fun setListeners(user: User) {
        // Each contact listener uses !! on its field. A row is reachable only if bindText left it
        // visible, which means the shown value was not blank.
        val contacts = user.contacts
        val delayMs = DEFAULT_DELAY_MS
        requireView().findViewById<LinearLayout>(R.id.vgMobilePhone).setOnClickListener(object : View.OnClickListener {
            // Each listener has its own flag, so a click on one row never blocks a click on
            // another.
            private var notClicked = true
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    Amplitude.getInstance().logEvent("UserInformation: clicked on mobile phone")
                    // The row displays the formatted number, but the dial uses the raw stored
                    // value.
                    requireActivity().makeDial(contacts.phone_mobile!!)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
        requireView().findViewById<LinearLayout>(R.id.vgWorkPhone).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    Amplitude.getInstance().logEvent("UserInformation: clicked on work phone")
                    requireActivity().makeDial(contacts.phone_work!!)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
        requireView().findViewById<LinearLayout>(R.id.vgEmail).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    Amplitude.getInstance().logEvent("UserInformation: clicked on email")
                    requireActivity().makeEmail(contacts.email!!)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
        requireView().findViewById<LinearLayout>(R.id.vgSkype).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    Amplitude.getInstance().logEvent("UserInformation: clicked on skype")
                    // Asks for confirmation before starting the call. The debounce resets after
                    // the delay whether or not the dialog was answered.
                    AlertDialog.Builder(requireActivity())
                            .setMessage(R.string.user_profile_info_skype_question)
                            .setPositiveButton(android.R.string.ok){ _, _ -> requireActivity().makeSkypeCall(contacts.skype!!)}
                            .setNegativeButton(android.R.string.cancel, null)
                            .create().show()
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
        requireView().findViewById<TextView>(R.id.tvAwardsAction).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // Uses the user the presenter currently holds. The request code is matched in
                    // onActivityResult, which then reloads.
                    startActivityForResult(GiveThanksActivity.createIntent(requireActivity(), presenter.user.id, presenter.user.fullName), REQUEST_GIVE_THANKS)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

    }

    override fun updateUserInfo(user: User) {
        // A non-empty badge list replaces the adapter contents. An empty list hides the
        // RecyclerView and shows the no-awards placeholder instead.
        if (user.badges.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.rvAwards).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlNoAwards).visibility = View.GONE
            adapter.clear()
            adapter.addAll(user.badges)
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvAwards).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlNoAwards).visibility = View.VISIBLE
        }
        // An empty about text hides both the title and the body.
        if (user.info.about.isEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.rlDescriptionTitle).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlDescription).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tvDescription).text = user.info.about
        }
        // The pattern gives a two-digit day, the full month name in DEFAULT_LOCALE and a
        // four-digit year. For example, 5 March 1990 becomes "05", then the month name, then
        // "1990". A null birthday hides the row.
        bindText(requireView().findViewById(R.id.tvBirthday), requireView().findViewById(R.id.vgBirthday),
                user.birthday?.format(birthFormatter))
        val contacts = user.contacts
        // Only the mobile number passes through formatAsPhoneNumber. The other contacts are shown
        // as stored.
        bindText(requireView().findViewById(R.id.tvMobilePhone), requireView().findViewById(R.id.vgMobilePhone),
                contacts.phone_mobile?.formatAsPhoneNumber())
        bindText(requireView().findViewById(R.id.tvWorkPhone), requireView().findViewById(R.id.vgWorkPhone),
                contacts.phone_work)
        bindText(requireView().findViewById(R.id.tvEmail), requireView().findViewById(R.id.vgEmail),
                contacts.email)
        bindText(requireView().findViewById(R.id.tvSkype), requireView().findViewById(R.id.vgSkype),
                contacts.skype)
        bindText(requireView().findViewById(R.id.tvGoogleTalk), requireView().findViewById(R.id.vgGoogleTalk),
                contacts.google_talk)
        bindText(requireView().findViewById(R.id.tvTwitter), requireView().findViewById(R.id.vgTwitter),
                contacts.twitter)
        bindText(requireView().findViewById(R.id.tvICQ), requireView().findViewById(R.id.vgICQ),
                contacts.icq)
        // Listeners are attached again on every update. This replaces the previous ones along with
        // their debounce flags.
        setListeners(user)
        (requireActivity() as UserProfileContainer).onUserInfoUpdated(user)
        // The loading or error view is swapped for the main content only after every row has been
        // bound.
        switchToMain()
    }

    /**
     * Null, empty or whitespace-only text hides the whole row. Any other text is written to the
     * TextView, but the row's visibility is not changed.
     */
    private fun bindText(textView: TextView, viewGroup: ViewGroup, text: String?) {
        Timber.i("Binding: $text")
        if (text.isNullOrBlank()) {
            Timber.i("Hiding text")
            viewGroup.visibility = View.GONE
        } else {
            Timber.i("Setting text")
            textView.text = text
        }
    }

    /**
     * The presenter is stopped when the fragment is destroyed, not when its view is destroyed.
     */
    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    /**
     * Shows the loading view first, then fetches again.
     */
    override fun reloadAction() {
        switchToLoad()
        presenter.getUserInfo()
    }

    /**
     * A null message leaves the error text empty.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    /**
     * The reload runs for every result code of the thanks request, including a cancelled one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_GIVE_THANKS) {
            reloadUserInfo()
        }
    }

    private val birthFormatter: DateTimeFormatter =
            org.threeten.bp.format.DateTimeFormatter.ofPattern("dd MMMM yyyy", LocaleProvider.DEFAULT_LOCALE)

    companion object {

        // Key for the user id in the fragment's arguments, written by newInstance and read in
        // onViewCreated.
        private const val EXTRA_USER_ID = "ru.team.extra.EXTRA_USER_ID"

        private const val REQUEST_GIVE_THANKS = 99

        // Use this factory so the arguments carry the user id that onViewCreated reads.
        fun newInstance(userId: Long): UserInformationFragment = UserInformationFragment().apply {
            this.arguments = Bundle().apply { putLong(EXTRA_USER_ID, userId) }
        }
    }
}
