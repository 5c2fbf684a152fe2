/*
 * Shows a group's members in a paged list, opens a member's profile on click and lets the user
 * invite more people. The fragment is retained, so onCreate builds the adapter once and each
 * onViewCreated rebuilds it around the new view while keeping the loaded items. A presenter is
 * created and started only while the list is empty. It reports back through the View methods:
 * showMoreParticipants appends a page, onParticipantsAdded appends invited users, and showError
 * and the progress methods drive the error state and the blocking dialog. Pull-to-refresh, the
 * pagination listener, the FAB result and subscription changes all call into the presenter.
 */
package ru.brivavia.group.participants

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.fragment_group_participants.*

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.FabClickListener
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.pagination.LoadMoreDelegate
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.GroupEventListener
import ru.brivavia.group.modify.addparticipant.AddParticipantActivity
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.internal.di.Injection
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.utils.ThemeManager
import ru.team.R

class GroupParticipantsFragment : BaseFragment(),
    LoadState,
    GroupParticipantsPresenter.View,
    GroupEventListener,
    FabClickListener {

    //region properties
    private lateinit var presenter: GroupParticipantsPresenter
    /**
     * Replaced by a new adapter on every view creation; the loaded rows are carried over by
     * copying its items list.
     */
    private lateinit var adapter: DelegationAdapter
    /**
     * Recreated for each view in initRVOnViewCreated; reloadAction and onGroupSubscribeChanged
     * reset its state before the list is cleared.
     */
    private lateinit var paginationListener: InfiniteScrollListener
    //endregion

    //region Вью из LoadState
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    //endregion

    /** Холдер ProgressDialog */
    private var progressDialog: ProgressDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_group_participants, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so onCreate runs once; the presenter and the
        // loaded items outlive each view recreation.
        retainInstance = true
        initRVOnCreate()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        srlParticipants.setColorSchemeResources(ThemeManager.getAccentColor())

        initCrossFadeAnimator()
        addLoadAndErrorViews(this, requireActivity())
        initRVOnViewCreated()

        val groupId = requireArguments().getLong(EXTRA_GROUP_ID)

        Amplitude.getInstance().logEvent("Opened GroupParticipants")

        // A retained instance that already holds rows keeps its running presenter and skips
        // loading. Otherwise any earlier presenter is stopped first, so only one presenter
        // delivers into this view.
        if (adapter.isEmpty()) {
            if (::presenter.isInitialized) presenter.stop()
            presenter = GroupParticipantsPresenter(
                this,
                Injection.provideGetGroupParticipants(requireActivity()),
                Injection.provideAddParticipantsUseCase(requireActivity()),
                Injection.uiScheduler, groupId )
            switchToLoad(true)
            presenter.start()
        }
        setListeners()
    }

    override val mainView: View get() = srlParticipants

    /**
     * Иниц-я recyclerView делегатов
     */
    private fun initRVOnCreate() {
        adapter = DelegationAdapter()
        adapter.delegatesManager
            .addDelegate(
                GroupParticipantDelegate(requireActivity(),
                    Injection.provideColorGenerator(requireContext())) {
                    // The lambda reads the adapter field when the click happens, so it always
                    // looks up the current adapter's items, even after the adapter is rebuilt.
                    // NO_POSITION is returned for a holder that is no longer bound and is ignored.
                    pos ->
                    if (pos == RecyclerView.NO_POSITION) return@GroupParticipantDelegate
                    val user: UserViewModel = adapter.items[pos] as UserViewModel
                    val intent = UserProfileActivity.createIntent(requireActivity(),
                        user.id)
                    startActivity(intent)
                })
            .addDelegate(LoadMoreDelegate())
    }

    /**
     * Дополнительные настройки recyclerview
     */
    private fun initRVOnViewCreated() {
        // Delegates hold the current activity, so the adapter is rebuilt for each view with the loaded items.
        val items = adapter.items.toList()
        // The copy is taken before this call, because the call replaces the adapter and the old
        // items list would otherwise be lost.
        initRVOnCreate()
        adapter.addAll(items)
        rvParticipants.layoutManager = LinearLayoutManager(activity)
        // отключаем анимацию изменения элементов
        (rvParticipants.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rvParticipants.adapter = adapter

        //Инициализируем пагинацию
        paginationListener = InfiniteScrollListener(rvParticipants, adapter) {
            // Scans from the end and asks for the next page only if the list has at least one
            // UserViewModel. For example, [user, user, load-more] stops at index 1 and loads,
            // while an empty list or one holding only a load-more row requests nothing.
            val i = adapter.items.listIterator(adapter.items.size)
            while (i.hasPrevious()) {
                val icon = i.previous()
                if (icon is UserViewModel) {
                    paginationListener.showProgressIndicator()
                    presenter.loadGroupParticipants()
                    return@InfiniteScrollListener
                }
            }
        }

        rvParticipants.addOnScrollListener(paginationListener)
    }

    /**
     * Действия при взаимодействии с элементами уи
     */
    private fun setListeners() {

        //Обновили список
        srlParticipants.setOnRefreshListener {
            presenter.reloadParticipants()
        }

    }

    /**
     * Нажатие на FAB – показать экран добавления участников
     */
    override fun onFabClick(fabView: View) {
        Amplitude.getInstance().logEvent("GroupParticipants: clicked on FAB")
        val currentParticipants = ArrayList<UserViewModel>()
        // Collects users from the last row to the first, so the list handed over is in reverse
        // display order; load-more rows are skipped.
        for (i in adapter.itemCount - 1 downTo 0) {
            val item = adapter.getItem(i)
            if (item is UserViewModel) {
                currentParticipants.add(item)
            }
        }

        startActivityForResult(
            AddParticipantActivity.navigate(
                requireActivity(),
                false,
                currentParticipants
            ),
            REQUEST_ADD_PARTICIPANTS
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored before the request code is checked.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == REQUEST_ADD_PARTICIPANTS) {
            // The !! throws if the result carries no unpacked participants; a copy is passed to
            // the presenter.
            val addedParticipants = AddParticipantActivity.unpackAddedParticipants(data)!!
            presenter.addParticipants(ArrayList(addedParticipants))
        }
    }

    /** Показывает сообщение о приглашённых участниках */
    override fun showInvitedParticipantsMessage(invitedToGroup: List<UserViewModel>) {
        // With exactly one invited user the message names them; zero or several users get the
        // generic text.
        val message =
            if (invitedToGroup.size == 1) getString(R.string.group_invited_participant_message, invitedToGroup[0].name)
            else getString(R.string.group_invited_participants_message)

        AlertDialog.Builder(requireActivity())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Добавляет в список участников, добавленных в группу */
    override fun onParticipantsAdded(addedToGroup: List<UserViewModel>) {
        Amplitude.getInstance().logEvent("GroupParticipants: added participant")
        // Newly added members go to the end of the list, after the already loaded pages.
        adapter.addAll(addedToGroup)
        (requireActivity() as GroupActivity).onParticipantsAdded(addedToGroup.size)
    }

    /** Показывает следующую порцию участников */
    override fun showMoreParticipants(users: List<UserViewModel>) {
        Amplitude.getInstance().logEvent("GroupParticipants: clicked on show more")
        paginationListener.hideProgressIndicator()

        // During pull-to-refresh the old rows stay visible until the first fresh page arrives,
        // then are cleared and replaced; outside a refresh the page is appended.
        if (srlParticipants.isRefreshing) {
            srlParticipants.isRefreshing = false
            adapter.clear()
        }

        adapter.addAll(users)
        switchToMain()
    }

    override fun onDestroy() {
        // The presenter is stopped here rather than in onDestroyView, because a retained instance
        // keeps it across view recreation.
        presenter.stop()
        super.onDestroy()
    }

    /**
     * Reached from the error view: pagination state and rows are dropped so the reload starts from
     * an empty list.
     */
    override fun reloadAction() {
        switchToLoad()
        paginationListener.resetState()
        adapter.clear()
        presenter.reloadParticipants()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showProgress() {
        // Indeterminate and not cancelable, so the user cannot dismiss it; only hideProgress
        // closes it.
        progressDialog =
            ProgressDialog.show(activity, null, getString(ru.brivavia.R.string.data_loading_message), true, false)
    }

    override fun hideProgress() {
        // The field is cleared after dismissing, so a second call, or one without a prior
        // showProgress, does nothing.
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    /**
     * On a subscription change the presenter is stopped, the rows are cleared and pagination is
     * reset, and then the same presenter reloads from scratch.
     */
    override fun onGroupSubscribeChanged() {
        switchToLoad(true)
        paginationListener.resetState()
        presenter.stop()
        adapter.clear()
        presenter.reloadParticipants()
    }

    companion object {
        private const val EXTRA_GROUP_ID = "ru.team.extra.EXTRA_GROUP_ID"
        /**
         * Request code that onActivityResult uses to recognise the add-participants result.
         */
        private const val REQUEST_ADD_PARTICIPANTS = 10

        /**
         * The group id is stored in the arguments rather than in a field, so it is still present
         * when the system recreates the fragment; onViewCreated reads it with requireArguments.
         */
        fun newInstance(groupId: Long): GroupParticipantsFragment {
            val f = GroupParticipantsFragment()

            val args = Bundle()
            args.putLong(EXTRA_GROUP_ID, groupId)
            f.arguments = args

            return f
        }
    }

}
