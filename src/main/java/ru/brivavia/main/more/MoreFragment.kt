/*
 * Shows a menu screen of navigation rows, loads the signed-in user through a presenter and reacts
 * to logout. onCreate builds a MorePresenter with this fragment as its view, plus the get-my-user
 * and logout objects from Injection and the UI scheduler. onViewCreated prepares the cross-fade
 * animator and the load and error views, wires the row listeners and hides the debug row before it
 * calls presenter.start. The presenter answers through the View callbacks below, which switch
 * between the main, loading and error views, pass the user to the host activity or go to phone
 * login; onDestroy stops the presenter.
 */
package ru.brivavia.main.more

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.amplitude.api.Amplitude

import ru.brivavia.app.R
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.base.BaseFragment
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.users.User
import ru.brivavia.publications.groups.GroupListActivity
import ru.brivavia.event.list.EventsListActivity
import ru.brivavia.main.settings.SettingsActivity
import ru.brivavia.about.AboutActivity
import ru.brivavia.references.ReferencesActivity
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.debug.DebugActivity

import timber.log.Timber

class MoreFragment : BaseFragment(), LoadState, MorePresenter.View {

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    /**
     * Looked up on every access through requireView, so reading it while the fragment has no view
     * throws IllegalStateException.
     */
    override val mainView: View
        get() = requireView().findViewById<LinearLayout>(R.id.linearLayout)
    /**
     * Lateinit: reading it before it is assigned throws, so showError must not be reached before
     * the setup in onViewCreated has run.
     */
    override lateinit var tvErrorMessage: TextView

    /**
     * Created in onCreate and stopped in onDestroy, so one presenter outlives any number of view
     * recreations, while start runs with each onViewCreated.
     */
    private lateinit var presenter: MorePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once per fragment instance, not once per view, so returning to this screen with the
        // fragment kept alive logs nothing new.
        Amplitude.getInstance().logEvent("Opened Menu")
        presenter = MorePresenter(
            this,
            Injection.provideGetMyUser(requireContext()),
            Injection.provideLogout(requireContext()),
            Injection.uiScheduler
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout comes from ru.team.R, while the view ids come from ru.brivavia.app.R.
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(ru.team.R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These run before presenter.start, so callbacks that arrive once the presenter is started
        // find the animator and the load and error views ready.
        initCrossFadeAnimator()
        addLoadAndErrorViews(this, requireContext())

        setupListeners()
        requireView().findViewById<LinearLayout>(R.id.vgDebug).apply {
            visibility = View.GONE
        }

        presenter.start()
    }

    // Each listener ignores further clicks until the default delay has passed.
    private fun setupListeners() {
        requireView().findViewById<LinearLayout>(R.id.vgGroups).setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS
            // Each row's listener keeps its own flag, so locking one row leaves the others
            // tappable.
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // Two taps on this row within DEFAULT_DELAY_MS open GroupListActivity only
                    // once; a tap after the delay opens it again.
                    startActivity(GroupListActivity.forOpenGroup(requireActivity()))

                    // The reset is posted to the clicked view's message queue, so it runs on the
                    // main thread, the same thread that reads the flag in onClick.
                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, delayMs)
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.vgEvents).setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(EventsListActivity.createIntent(requireActivity()))

                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, delayMs)
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.vgSettings).setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(SettingsActivity.createIntent(requireActivity()))

                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, delayMs)
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.vgAbout).setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(Intent(requireActivity(), AboutActivity::class.java))

                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, delayMs)
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.vgReferences).setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(ReferencesActivity.createIntent(requireActivity()))

                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, delayMs)
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.vgSupport).setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(FeedbackActivity.createIntent(requireActivity(), null))

                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, delayMs)
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.vgDebug).setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(DebugActivity.createIntent(requireActivity()))

                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, delayMs)
                }
            }
        })
    }

    override fun onLoggedOut() {
        (requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        startActivity(PhoneLoginActivity.createIntent(requireActivity()))
        // Finishing the host activity after starting login means Back from the login screen cannot
        // return to this menu.
        requireActivity().finish()
    }

    override fun onMyUserLoaded(user: User) {
        // The cast fails with ClassCastException if the host is not MainActivity, and
        // requireActivity throws if the fragment is detached. Both are caught and logged, and the
        // user info is then simply not shown.
        try {
            (requireActivity() as MainActivity).setUserInfo(user)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun showProgress() {
        // The true argument is passed to the LoadState switch call. The same value is used for the
        // main and error switches below.
        switchToLoad(true)
    }

    override fun hideProgress() {
        switchToMain(true)
    }

    override fun showError(message: String) {
        // The text is set before switching, so the error view never shows with a stale message.
        tvErrorMessage.text = message
        switchToError(true)
    }

    override fun reloadAction() {
        // Only switches to the loading view. This class makes no presenter call here.
        showProgress()
    }

    override fun onDestroy() {
        Timber.i("Calling onDestroyed")
        // The presenter is stopped before super.onDestroy, while the fragment is still in its
        // pre-destroyed state.
        presenter.stop()
        super.onDestroy()
    }
}
