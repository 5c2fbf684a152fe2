/*
 * Collects a new group's title, description, type, avatar and participant list, validates the text
 * fields and saves through ModifyGroupPresenter. The presenter handles photo picking, group
 * creation and adding participants, then reports back through its View callbacks (progress,
 * avatar, errors, onGroupCreated, onParticipantsAdded). Participants live in participantsAdapter:
 * tapping a row removes it, and a round trip to AddParticipantActivity merges additions and
 * removals in onActivityResult. Saving takes two steps: once the group exists, the activity either
 * finishes at once or first asks the presenter to add the chosen participants. An app bar offset
 * listener, attached only between onResume and onPause, switches the collapsing header and the
 * toolbar icon at the halfway point.
 */
package ru.brivavia.group.modify

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amplitude.api.Amplitude
import com.google.android.material.appbar.AppBarLayout

import kotlinx.android.synthetic.main.activity_create_group.*

import org.jetbrains.anko.textChangedListener
import org.jetbrains.anko.toast

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.CollapsingToolbarColorsHelper
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.keyboard.KeyboardAppearListener
import ru.brivavia.base.keyboard.KeyboardPaddingListener
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.Group
import ru.brivavia.group.modify.addparticipant.AddParticipantActivity
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.internal.di.Injection
import ru.team.R

/**
 * Serves as the callback target for the presenter, the group type adapter and both participant row
 * delegates, each of which is handed this activity.
 */
class ModifyGroupActivity :
    BaseActivity(),
    ModifyGroupPresenter.View,
    AppBarLayout.OnOffsetChangedListener,
    GroupTypeAdapter.Callback,
    ParticipantDelegate.Callback,
    AddParticipantDelegate.Callback {

    /**
     * Assigned in onCreate; any use before that assignment throws because the property is
     * lateinit.
     */
    private lateinit var presenter: ModifyGroupPresenter
    /**
     * Holds the currently selected group type, which is read when saving and when the type dialog
     * opens.
     */
    private lateinit var groupTypeAdapter: GroupTypeAdapter

    /**
     * Supplies the toolbar navigation icon for the expanded and collapsed app bar states.
     */
    private lateinit var toolbarColorsHelper: CollapsingToolbarColorsHelper

    /**
     * Non-null only between showProgress and hideProgress.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Holds participant rows and the add-participant row; getParticipants gives the list used for
     * the count, the picker intent and addParticipants.
     */
    private val participantsAdapter = ParticipantsAdapter()

    /**
     * Last state computed by onOffsetChanged; starting false means the first expanded offset
     * counts as a change and updates the header.
     */
    private var isTabLayoutExpanded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before the synthetic view properties below are touched.
        setContentView(R.layout.activity_create_group)

        Amplitude.getInstance().logEvent("Opened ModifyGroup")

        presenter = ModifyGroupPresenter(
            this,
            Injection.provideMakePhotoByCamera(this),
            Injection.providePickPhotosFromGallery(this),
            Injection.provideCreateGroupUseCase(this),
            Injection.provideAddParticipantsUseCase(this),
            Injection.uiScheduler
        )

        // Clears the error that onSaveClick sets, as soon as the field is non-empty again.
        etTitle.textChangedListener {
            afterTextChanged {
                if (!it.isNullOrEmpty()) {
                    tilTitle.error = null
                }
            }
        }

        etDescription.textChangedListener {
            afterTextChanged {
                if (!it.isNullOrEmpty()) {
                    tilDescription.error = null
                }
            }
        }

        // Must exist before setToolbarColors runs below, since that method reads it.
        toolbarColorsHelper =
            CollapsingToolbarColorsHelper(
                this,
                primaryToolbarColor,
                collapsedToolbarColor
            )

        groupTypeAdapter = GroupTypeAdapter(this, this)
        // Fills tvGroupType with the adapter's initial type right away.
        onGroupTypeSelected(groupTypeAdapter.curSelectedGroupType)

        // At this point isTabLayoutExpanded is false, so the collapsed-state icon is applied.
        toolbar?.let(::setToolbarColors)

        setListeners()

        initParticipantsRecyclerView()
    }

    /**
     * When the keyboard appears, the app bar collapses with animation; nothing happens when it
     * hides.
     */
    private fun setKeyboardListener() {
        KeyboardAppearListener.trackFor(
            this,
            object : KeyboardAppearListener.KeyboardListener {
                override fun onKeyboardShown(keyboardHeight: Int) {
                    appBarMain?.setExpanded(false, true)
                }

                override fun onKeyboardHidden() {}
            }
        )
        KeyboardPaddingListener(this, findViewById(android.R.id.content))
    }

    /**
     * The dialog is indeterminate and not cancelable, so it stays until hideProgress dismisses it.
     */
    override fun showProgress() {
        progressDialog = ProgressDialog.show(
            this,
            null,
            this.getString(ru.brivavia.R.string.data_loading_message),
            true,
            false
        )
    }

    override fun hideProgress() {
        progressDialog?.dismiss()
        // Nulling the field makes a repeated hideProgress a no-op.
        progressDialog = null
    }

    private fun initParticipantsRecyclerView() {
        rvParticipants.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvParticipants.adapter = participantsAdapter
        // Two delegates are registered, one for participant rows and one for the add-participant
        // row.
        participantsAdapter.delegatesManager
            .addDelegate(ParticipantDelegate(this, this))
            .addDelegate(AddParticipantDelegate(this, this))
    }

    /**
     * Called by ParticipantDelegate with the tapped position; after removal the visibility and
     * count are recomputed.
     */
    override fun onItemClick(adapterPosition: Int) {
        participantsAdapter.remove(adapterPosition)
        updateParticipantsViewGroup()
    }

    override fun onAddParticipantClick() {
        Amplitude.getInstance().logEvent("ModifyGroup: clicked on add participant")
        // Sends an ArrayList copy of the current participants along with the request code that
        // onActivityResult matches.
        startActivityForResult(
            AddParticipantActivity.navigate(
                this,
                true,
                ArrayList(participantsAdapter.getParticipants())
            ),
            REQUEST_ADD_PARTICIPANTS
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results leave the participant list unchanged; an OK result must
        // carry both lists because of the !! assertions.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_ADD_PARTICIPANTS -> {
                    val addedParticipants = AddParticipantActivity
                        .unpackAddedParticipants(data)!!

                    val removedParticipants = AddParticipantActivity
                        .unpackRemovedParticipants(data)!!

                    onParticipantLoaded(
                        ArrayList(addedParticipants),
                        ArrayList(removedParticipants)
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Paired with the removal in onPause, so offsets are only handled while the activity is
        // resumed.
        appBarMain?.addOnOffsetChangedListener(this)
    }

    override fun onPause() {
        appBarMain?.removeOnOffsetChangedListener(this)
        super.onPause()
    }

    /**
     * Each of the five views gets a listener that accepts one tap, then ignores taps for
     * DEFAULT_DELAY_MS; a second tap inside that window is dropped.
     */
    private fun setListeners() {
        setKeyboardListener()

        ivAvatar.let {
            // Each block captures its own flag, so throttling one view does not block another.
            var notClicked = true
            val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        presenter.showPickerPhotoDialog(this@ModifyGroupActivity)
                        // Re-enables this view's taps once the delay has passed.
                        v.postDelayed({
                            notClicked = true
                        }, delayMs)
                    }
                }
            })
        }

        ivGroupTypeHelp.let {
            var notClicked = true
            val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        showGroupsHelperDialog()
                        v.postDelayed({
                            notClicked = true
                        }, delayMs)
                    }
                }
            })
        }

        vgGroupType.let {
            var notClicked = true
            val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        showPickGroupTypeDialog()
                        v.postDelayed({
                            notClicked = true
                        }, delayMs)
                    }
                }
            })
        }

        fabSave.let {
            var notClicked = true
            val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        onSaveClick()
                        v.postDelayed({
                            notClicked = true
                        }, delayMs)
                    }
                }
            })
        }

        tvAddParticipants.let {
            var notClicked = true
            val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        onAddParticipantClick()
                        v.postDelayed({
                            notClicked = true
                        }, delayMs)
                    }
                }
            })
        }
    }

    /**
     * Checks both fields before returning, so an empty title and an empty description both show
     * their errors at once; a null Editable is not counted as empty.
     */
    fun onSaveClick() {
        Amplitude.getInstance().logEvent("ModifyGroup: clicked on save")

        var hasError = false

        if (etTitle.text?.isEmpty() == true) {
            tilTitle.error = getString(R.string.group_create_error_need_filling)
            hasError = true
        }
        if (etDescription.text?.isEmpty() == true) {
            tilDescription.error = getString(R.string.group_create_error_need_filling)
            hasError = true
        }

        if (hasError) return

        // Only text and type are sent here; participants are added later from onGroupCreated.
        presenter.createGroup(
            etTitle.text.toString(),
            etDescription.text.toString(),
            groupTypeAdapter.curSelectedGroupType
        )
    }

    /**
     * The path may be null; the placeholder drawable is passed to ImageLoader along with it.
     */
    override fun onAvatarPicked(path: String?) {
        ImageLoader.loadAsCircular(ivAvatar, path, R.drawable.im_group_placeholder)
    }

    /**
     * Removals run first, matched by id against UserViewModel items only, so the add-participant
     * row is never picked; e.g. participants A and B with removed B and added C leave A and C.
     */
    private fun onParticipantLoaded(
        added: ArrayList<UserViewModel>,
        removed: ArrayList<UserViewModel>?
    ) {
        removed?.let {
            for (r in removed.indices) {
                val removeItem = participantsAdapter.items.firstOrNull {
                    it is UserViewModel && it.id == removed[r].id
                }
                val indexOf = participantsAdapter.items.indexOf(removeItem)
                participantsAdapter.remove(indexOf)
            }
        }

        participantsAdapter.addAll(added)
        updateParticipantsViewGroup()
    }

    /**
     * Shows either the lone add-participants text or the participant group, never both.
     */
    private fun updateParticipantsViewGroup() {
        if (participantsAdapter.getParticipants().isEmpty()) {
            tvAddParticipants.visibility = View.VISIBLE
            vgParticipants.visibility = View.GONE
        } else {
            tvAddParticipants.visibility = View.GONE
            vgParticipants.visibility = View.VISIBLE

            updateParticipantsTextCount()
        }
    }

    private fun updateParticipantsTextCount() {
        tvParticipants.text = getString(
            R.string.group_create_participants_count,
            participantsAdapter.getParticipants().size
        )
    }

    /**
     * A null message shows nothing; otherwise the dialog is built inside runAction.
     */
    override fun showError(message: String?) {
        message?.let {
            runAction {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.group_create_error))
                    .setMessage(it)
                    .show()
            }
        }
    }

    /**
     * The collapse fraction is |offset| / totalScrollRange; with a range of 400, an offset of -150
     * gives 0.375 (expanded), while -250 gives 0.625 (collapsed). A range of 0 yields NaN, which
     * compares false and counts as collapsed.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        if (appBarLayout == null) return

        val isExpanded = Math.abs(verticalOffset).toFloat()
            .div(appBarLayout.totalScrollRange) < PERCENT_TO_SHOW_TITLE

        // Views and the icon change only when the state flips, not on every offset event.
        if (isTabLayoutExpanded != isExpanded) {
            isTabLayoutExpanded = isExpanded
            if (isExpanded) {
                vgCollapsing.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the header's layout space, unlike GONE.
                vgCollapsing.visibility = View.INVISIBLE
            }

            toolbar?.let(::setToolbarColors)
        }
    }

    /**
     * Reads isTabLayoutExpanded, so callers update that field first.
     */
    private fun setToolbarColors(toolbar: Toolbar) {
        toolbar.navigationIcon = toolbarColorsHelper.getToolbarMenuIcon(isTabLayoutExpanded)
    }

    //region Events
    fun showGroupsHelperDialog() {
        AlertDialog.Builder(this, R.style.SecondaryTextColorMessageDialogTheme)
            .setMessage(R.string.group_type_helper_dialog)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun showPickGroupTypeDialog() {
        val startGroupTypeValue = groupTypeAdapter.curSelectedGroupType

        // Titles are mapped from groupTypeAdapter.items in order, so which is a position in that
        // list, and the adapter's current position is preselected.
        AlertDialog.Builder(this)
            .setTitle(R.string.group_create_group_type_label)
            .setSingleChoiceItems(
                groupTypeAdapter.items.map { getString(it.titleResId) }.toTypedArray(),
                groupTypeAdapter.getCurSelectedGroupPosition()
            ) { dialog, which ->
                groupTypeAdapter.setCurSelectedGroupTypeByPosition(which)
                // A tap applies the type immediately and closes the dialog; Cancel restores the
                // type saved in startGroupTypeValue.
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                groupTypeAdapter.curSelectedGroupType = startGroupTypeValue
            }
            .show()
    }

    /**
     * Adapter callback; keeps the label in step with every selection change.
     */
    override fun onGroupTypeSelected(curSelectedGroupType: GroupTypeAdapter.GroupType) {
        tvGroupType.text = getString(curSelectedGroupType.titleResId)
    }

    override fun onDeniedPermission(message: String) {
        toast(message)
    }

    /**
     * The positive button opens this app's system settings page, and the dialog can be dismissed
     * without acting.
     */
    override fun onNeverAskedAgainPermission(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(
                getString(R.string.permissions_alert_open_settings),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        ContextUtils.openAppSettings(this@ModifyGroupActivity)
                    }
                }
            )
            .setCancelable(true)
            .show()
    }

    /**
     * With no participants the screen finishes at once; otherwise it waits for
     * onParticipantsAdded.
     */
    override fun onGroupCreated(group: Group) {
        Amplitude.getInstance().logEvent("ModifyGroup: created group")

        if (participantsAdapter.getParticipants().isEmpty()) {
            onFinish(group)
        } else {
            presenter.addParticipants(group, participantsAdapter.getParticipants())
        }
    }

    override fun onParticipantsAdded(group: Group) {
        onFinish(group)
    }

    /**
     * Returns RESULT_OK with no result data and closes the screen.
     */
    private fun onFinish(group: Group?) {
        setResult(Activity.RESULT_OK)
        finish()
    }
    //endregion

    companion object {
        private const val EXTRA_GROUP_ID = "ru.brivavia.extra.GROUP_ID"

        /**
         * Matched in onActivityResult to recognise the participant picker's result.
         */
        private const val REQUEST_ADD_PARTICIPANTS = 10

        /**
         * Collapse fraction below which the header counts as expanded.
         */
        private const val PERCENT_TO_SHOW_TITLE = 0.5

        /**
         * Builds an intent with no extras.
         */
        fun create(context: Context): Intent {
            return Intent(context, ModifyGroupActivity::class.java)
        }

        /**
         * Builds an intent that carries the group id under EXTRA_GROUP_ID.
         */
        fun edit(context: Context, groupId: Long): Intent {
            return Intent(context, ModifyGroupActivity::class.java)
                .putExtra(EXTRA_GROUP_ID, groupId)
        }
    }
}
