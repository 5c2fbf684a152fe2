/*
 * Lets the user search topics and hands back the label of the one picked as this activity's
 * result. Text typed into etSearch reaches doSearch through BaseSearchWatcherListener. doSearch
 * clears the list, shows the load state and asks the presenter. The presenter answers with
 * onTagsLoaded or showError, which switch between the list and the error view. A row click arrives
 * from TopicDelegate through onItemClick, stores the label in the result Intent and finishes the
 * screen. The caller reads that label with unpackLabel.
 */
package ru.brivavia.publications.publication.tag

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_pick_topic.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.BaseSearchWatcherListener
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.team.R

class PickTopicActivity : BaseActivity(), TopicDelegate.Callback, BaseSearchWatcherListener.SearchEventListener, PickTopicPresenter.View, LoadState {

    /**
     * Last trimmed query sent to the presenter; doSearch compares against it to drop repeated
     * queries.
     */
    private var lastSearchQuery = ""

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    /**
     * This is a getter, so it reads rvTopics on each access and is only usable after
     * setContentView.
     */
    override val mainView: View get() = rvTopics

    private lateinit var participantDelegate: TopicDelegate
    private lateinit var presenter: PickTopicPresenter
    private lateinit var adapter: DelegationAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_topic)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)

        Amplitude.getInstance().logEvent("Opened PickTopic")

        // The presenter and the adapter must exist before setListeners attaches the watcher,
        // because doSearch uses both.
        presenter = PickTopicPresenter(this, Injection.provideAutocompleteTopicsUseCase(), Injection.uiScheduler)
        initRecyclerView()
        setListeners()
        switchToMain(false)
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    private fun initRecyclerView() {
        // Inside with(rvTopics) a bare adapter means the RecyclerView's property, so the
        // activity's field is qualified. The delegate gets the same adapter so it can look up a
        // clicked item by position.
        with(rvTopics) {
            layoutManager = LinearLayoutManager(this@PickTopicActivity)
            this@PickTopicActivity.adapter = DelegationAdapter()
            participantDelegate = TopicDelegate(this@PickTopicActivity, this@PickTopicActivity.adapter, this@PickTopicActivity)
            this@PickTopicActivity.adapter.delegatesManager.addDelegate(participantDelegate)
            this.adapter = this@PickTopicActivity.adapter
        }
    }

    private fun setListeners() {
        // Passes this activity and 200L to the watcher; the activity's doSearch receives the
        // queries it emits.
        etSearch.addTextChangedListener(BaseSearchWatcherListener(this, 200L))
    }

    /**
     * The parameter name says users, but the list holds topic view models. They are appended to
     * the adapter, which doSearch cleared before the request.
     */
    override fun onTagsLoaded(users: List<TopicViewModel>) {
        switchToMain()
        adapter.addAll(users)
    }

    /**
     * Only the label goes into the result; the title is used just for display.
     */
    override fun onItemClick(item: TopicViewModel) {
        Amplitude.getInstance().logEvent("PickTopic: picked topic")
        val data = Intent()
        data.putExtra(EXTRA_LABEL, item.label)
        setResult(RESULT_OK, data)
        finish()
    }

    companion object {
        private const val EXTRA_LABEL = "ru.team.EXTRA_LABEL"

        /**
         * Only builds the Intent; the caller starts it and later reads the picked label with
         * unpackLabel.
         */
        fun navigate(context: Context) = Intent(context, PickTopicActivity::class.java)

        /**
         * Returns null when data is null, as when the screen closes without setResult, or when the
         * extra is absent.
         */
        fun unpackLabel(data: Intent?): String? {
            return data?.getStringExtra(EXTRA_LABEL)
        }
    }

    override fun showError(text: String?) {
        tvErrorMessage.text = text
        switchToError()
    }

    /**
     * The event is logged on every call, including repeated queries that return early below.
     */
    override fun doSearch(query: String) {
        Amplitude.getInstance().logEvent("PickTopic: searching")
        // Skip the request when the trimmed query hasn't changed
        if (query.trim() == lastSearchQuery) return

        lastSearchQuery = query.trim()
        adapter.clear()
        switchToLoad()
        presenter.autocompleteTags(lastSearchQuery)
    }

    /**
     * Retries with the raw field text. It neither trims the text nor updates lastSearchQuery.
     */
    override fun reloadAction() {
        switchToLoad()
        presenter.autocompleteTags(etSearch.text.toString())
    }
}
