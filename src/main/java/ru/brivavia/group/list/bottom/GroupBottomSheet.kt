/*
 * Shows a bottom sheet of actions for one group: a notification switch, an edit entry and a
 * leave-or-join entry. The factory methods put the group id and the membership flag into arguments
 * and hand over the callback. onViewCreated reads these values, builds the presenter, asks it for
 * the current notification status and wires the listeners. The presenter answers through
 * onCurBlockGroupStatusLoaded, and switch changes go back to presenter.changeNotificationStatus.
 * Both action clicks dismiss the sheet and pass the group id to the callback.
 */
package ru.brivavia.group.list.bottom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.android.synthetic.main.bottom_dialog_groups.*

import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.loadVector
import ru.brivavia.internal.di.Injection
import ru.team.R

class GroupBottomSheet : BottomSheetDialogFragment(), GroupBottomPresenter.View {

    /**
     * Set by newInstance and never stored in arguments; after recreation it is the restored
     * fragment that opened the sheet. Every use goes through ?., so with no callback a click just
     * dismisses the sheet.
     */
    internal var callback: Callback? = null
        get() = field ?: targetFragment as? Callback
    /**
     * Created in onViewCreated, so it must not be used before the view exists.
     */
    private lateinit var presenter: GroupBottomPresenter
    /**
     * Read lazily on first access, from initView or from LeaveOrJoinClickListener; the !! throws
     * if the sheet was built without newInstance.
     */
    internal val isMyGroup by lazy { arguments!!.getBoolean(EXTRA_IS_MY_GROUP) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_dialog_groups, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The id comes from arguments, so it survives recreation, unlike the callback field.
        val groupId = arguments!!.getLong(EXTRA_GROUP_ID)

        presenter = GroupBottomPresenter(this, groupId,
            Injection.provideCurBlockGroupNotificationStatus(context!!),
            Injection.provideBlockGroupNotification(context!!),
            Injection.provideUnblockGroupNotification(context!!),
            Injection.uiScheduler)
        // The answer arrives asynchronously on Injection.uiScheduler through
        // onCurBlockGroupStatusLoaded.
        presenter.loadCurNotificationStatus()
        switchNotification.setOnCheckedChangeListener { _, isChecked ->
            presenter.changeNotificationStatus(isChecked)
        }

        switchNotification.setCompoundDrawablesWithIntrinsicBounds(
                loadVector(R.drawable.ic_btmsheet_notifications, context!!), null, null, null)
        tvEdit.setCompoundDrawablesWithIntrinsicBounds(
                loadVector(R.drawable.ic_btmsheet_edit, context!!), null, null, null)
        tvExitOrJoinGroup.setCompoundDrawablesWithIntrinsicBounds(
                loadVector(R.drawable.ic_btmsheet_exit, context!!), null, null, null)

        // Each listener keeps its own lock flag, so the edit and exit entries are throttled
        // independently.
        tvEdit.setOnClickListener(EditGroupClickListener(DEFAULT_DELAY_MS, this, groupId))
        tvExitOrJoinGroup.setOnClickListener(LeaveOrJoinClickListener(DEFAULT_DELAY_MS, this, groupId))

        initView(isMyGroup)
    }

    /**
     * For a member, the entry reads exit and the switch is shown; otherwise it reads join and the
     * switch is GONE, taking no space.
     */
    fun initView(isMyGroup: Boolean) {
        if (isMyGroup) {
            tvExitOrJoinGroup.setText(R.string.groups_bottom_exit_group)
            switchNotification.visibility = View.VISIBLE
        } else {
            tvExitOrJoinGroup.setText(R.string.groups_bottom_enter_group)
            switchNotification.visibility = View.GONE
        }
    }

    override fun onCurBlockGroupStatusLoaded(isEnabled: Boolean) {
       // The sheet may be dismissed before the status arrives, and then it has no view.
       switchNotification?.isChecked = isEnabled
    }

    interface Callback {
        fun leaveGroup(groupId: Long)
        fun joinGroup(groupId: Long)
        fun editGroup(groupId: Long)
    }

    companion object {
        private const val EXTRA_GROUP_ID = "ru.team.EXTRA_GROUP_ID"
        private const val EXTRA_IS_MY_GROUP = "ru.team.EXTRA_IS_MY_GROUP"

        fun forMyGroup(groupId: Long, callback: Callback): GroupBottomSheet {
            return newInstance(groupId, true, callback)
        }

        /**
         * Same as forMyGroup but with isMyGroup false, so the sheet offers join and hides the
         * switch.
         */
        fun forOtherGroup(groupId: Long, callback: Callback): GroupBottomSheet =
            newInstance(groupId, false, callback)

        private fun newInstance(groupId: Long, isMyGroup: Boolean, callback: Callback): GroupBottomSheet {
            val sheet = GroupBottomSheet()
            val args = Bundle()
            args.putLong(EXTRA_GROUP_ID, groupId)
            args.putBoolean(EXTRA_IS_MY_GROUP, isMyGroup)
            // This field is not saved with the fragment; the target fragment set next is what the
            // callback getter falls back to after recreation, and it is set only when the callback
            // is itself a Fragment, with request code 0.
            sheet.callback = callback
            (callback as? Fragment)?.let { sheet.setTargetFragment(it, 0) }
            sheet.setArguments(args)
            return sheet
        }
    }
}
