/*
 * Shows reference categories in a swipe-to-refresh list and forwards user actions to
 * ReferencesPresenter, which reports back through the View methods here. The presenter and the
 * category delegate are built in onCreate. The refresh colours, load/error views and list are set
 * up in onViewCreated before any load starts. The presenter is stopped in onDestroyView. A formId
 * other than -1 opens that single reference instead of calling start.
 */
package ru.brivavia.references

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.amplitude.api.Amplitude

import ru.brivavia.app.R
import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.files.Category
import ru.brivavia.files.Resource
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.references.delegates.CategoryDelegate
import ru.brivavia.utils.ThemeManager

import timber.log.Timber

class ReferencesFragment(
  var formId: Long = -1
) : BaseFragment(), LoadState, ReferencesPresenter.View, CategoryDelegate.Callback {
  private lateinit var presenter: ReferencesPresenter
  override lateinit var tvErrorMessage: TextView
  override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
  private val adapter = DelegationAdapter()

  /**
   * Looked up on every access, so it only works while the view exists.
   */
  override val mainView: View get() = requireView().findViewById<FrameLayout>(R.id.vgRoot)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Amplitude.getInstance().logEvent("Opened ReferencesFragment")
    // Runs in onCreate, so the fragment must already be attached for the context!! calls to
    // succeed.
    presenter = ReferencesPresenter(this, Injection.getReferences(context!!), Injection.provideNetworkSettings(context!!), Injection.uiScheduler, Injection.provideGetMyUser(context!!))
    adapter.delegatesManager.addDelegate(
      CategoryDelegate(
        context!!,
        this
      )
    )
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
    inflater.inflate(ru.team.R.layout.fragment_references, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<SwipeRefreshLayout>(R.id.srlReferences).setColorSchemeResources(ThemeManager.getAccentColor())
    requireView().findViewById<SwipeRefreshLayout>(R.id.srlReferences).setOnRefreshListener { presenter.loadReferences() }
    initCrossFadeAnimator()
    addLoadAndErrorViews(this, context!!)
    initRecyclerView()
    // The loading state is shown before the presenter is asked for data, so its callbacks can
    // switch to main or error.
    switchToLoad(true)

    if (formId == -1L) presenter.start()
    else presenter.openCertainReference(formId)
  }

  private fun initRecyclerView() {
    requireView().findViewById<RecyclerView>(R.id.rvItems).apply {
      layoutManager = LinearLayoutManager(this@ReferencesFragment.context)
      adapter = this@ReferencesFragment.adapter
    }
  }

  /**
   * Old items are cleared only when a swipe refresh triggered this load. Otherwise, results are
   * appended to whatever the adapter already holds.
   */
  override fun onReferencesLoaded(references: List<Category>) {
    if (requireView().findViewById<SwipeRefreshLayout>(R.id.srlReferences).isRefreshing) {
      requireView().findViewById<SwipeRefreshLayout>(R.id.srlReferences).isRefreshing = false
      adapter.clear()
    }
    adapter.addAll(references)
    switchToMain(true)
  }

  /**
   * The presenter decides whether a resource leads to goToWebView or goToWiki.
   */
  override fun onResourceClick(resource: Resource) = presenter.openResource(resource)

  /**
   * Every argument is passed unchanged to WebViewActivity.
   */
  override fun goToWebView(
    title: String?,
    url: String,
    grantType: String?,
    clientSecret: String?,
    code: String?,
    currentUserId: Long
  ) {
    Timber.i("Going to webView")
    startActivity(
      WebViewActivity.createIntent(
        context!!, title, url, grantType, clientSecret, code, currentUserId
      )
    )
  }

  override fun goToWiki(wikiId: Long, title: String) {
    Timber.i("Going to wiki")
    startActivity(
      WikiActivity.createIntent(context!!, wikiId, title)
    )
  }

  override fun showError(message: String?) {
    switchToError()
    tvErrorMessage.text = message
  }

  /**
   * This reload leaves the refresh indicator off, so its results are appended rather than
   * replacing the list.
   */
  override fun reloadAction() {
    switchToLoad()
    presenter.loadReferences()
  }

  override fun onDestroyView() {
    // The presenter is stopped together with the view, because its callbacks reach the UI through
    // requireView(), which throws once the view is gone.
    presenter.stop()
    super.onDestroyView()
  }

  companion object {
    fun newInstance() = ReferencesFragment()

    fun newFormInstance(formId: Long) = ReferencesFragment(formId)
  }
}
