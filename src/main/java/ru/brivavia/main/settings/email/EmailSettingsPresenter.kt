/*
 * Loads the user's email-notification settings on the io scheduler and turns them into one flat
 * list of toggle rows for the view: eight fixed rows followed by one row per group. When a row is
 * tapped, the row's flag and the matching field of the stored settings are both flipped, so the
 * in-memory settings collect every change. Saving sends the whole settings object back. Loading
 * must succeed first, because performAction and saveSettings both return at once while no settings
 * are held.
 */
package ru.brivavia.main.settings.email

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.settings.email.AllEmailSettings
import ru.brivavia.settings.email.GetEmailSettingsUseCase
import ru.brivavia.settings.email.SetEmailSettingsUseCase
import ru.team.R

import timber.log.Timber

class EmailSettingsPresenter(private val view: EmailSettingsPresenter.View,
                             private val getEmailSettingsUseCase: GetEmailSettingsUseCase,
                             private val setEmailSettingsUseCase: SetEmailSettingsUseCase,
                             private val uiScheduler: Scheduler)
    : SubscriptionsPresenter() {

    /**
     * Null until a load succeeds. performAction changes this object in place and saveSettings
     * reads it, so a save carries every toggle made since the load.
     */
    private var settings: AllEmailSettings? = null
    /**
     * Position in emailCategories where the group rows begin. setList sets it to the number of
     * fixed rows, which is 8. performAction subtracts it from an adapter position to get an index
     * into groupNotifications.
     */
    var lastNonGroupCategoryIndex: Int = 0
    /**
     * Rows in display order, so an adapter position indexes straight into this list. The same list
     * instance is handed to the view in onCategoriesLoaded.
     */
    var emailCategories: ArrayList<EmailCategory> = arrayListOf()

    override fun start() {
        loadSettings()
    }

    fun retry() {
        start()
    }

    private fun loadSettings() {
        // The fetch runs on the io scheduler and its result arrives on uiScheduler, so every view
        // call below runs there. The disposable is kept in subscriptions.
        subscriptions += getEmailSettingsUseCase.execute(null)
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe(
                        { settings ->
                            view.showContent()
                            Timber.i("Loaded settings")
                            // The settings are stored and the rows built before the view is told,
                            // so any tap the view reports afterwards finds both ready.
                            this.settings = settings
                            setList(settings)
                            view.onCategoriesLoaded(emailCategories)
                        },
                        { e ->
                            view.showError(e.message)
                            Timber.e(e)
                        }
                )
    }

    /**
     * Flips only the displayed row state. performAction calls it before changing the settings so
     * that the row and the settings field stay in step.
     */
    private fun act(element : EmailCategory) {
        element.isActive = !element.isActive
    }

    /**
     * adapterPosition must be a valid index into emailCategories, otherwise the lookup throws.
     * Each fixed row's id picks a settings field; any other id falls to the group branch.
     */
    fun performAction(adapterPosition: Int) {
        val settings = settings?: return
        val category = emailCategories[adapterPosition]
        act(category)
        when (category.id) {
            EmailCategory.ID_SUBSCRIBE_MENTION_ME_IN_MESSAGE -> {
                settings.subscribeMentionMeInMessage = !settings.subscribeMentionMeInMessage
            }
            EmailCategory.ID_SUBSCRIBE_RECEIVE_REPLIES -> {
                settings.subscribeReceiveReplies = !settings.subscribeReceiveReplies
            }
            EmailCategory.ID_SUBSCRIBE_RECEIVE_PRIVATE_MESSAGE -> {
                settings.subscribeReceivePrivateMessage = !settings.subscribeReceivePrivateMessage
            }
            EmailCategory.ID_SUBSCRIBE_INVITED_TO_GROUP -> {
                settings.subscribeInvitedToGroup = !settings.subscribeInvitedToGroup
            }
            EmailCategory.ID_SUBSCRIBE_GET_NEW_FOLLOWERS -> {
                settings.subscribeGetNewFollowers = !settings.subscribeGetNewFollowers
            }
            EmailCategory.ID_SUBSCRIBE_NEW_MESSAGE_IN_MY_FOLLOWERS -> {
                settings.subscribeNewMessageInMyFollowers = !settings.subscribeNewMessageInMyFollowers
            }
            EmailCategory.ID_SUBSCRIBE_NEW_MESSAGE_IN_ALL_SITE -> {
                settings.subscribeNewMessageInAllSite = !settings.subscribeNewMessageInAllSite
            }
            EmailCategory.ID_SUBSCRIBE_LIKED_POSTED_MESSAGE -> {
                settings.subscribeLikedPostedMessage = !settings.subscribeLikedPostedMessage
            }
            EmailCategory.ID_SUBSCRIBE_COMPLAIN_MESSAGE -> {
                settings.subscribeMentionMeInMessage = !settings.subscribeMentionMeInMessage
            }
            EmailCategory.ID_SUBSCRIBE_REQUEST_REGISTRATION_TO_NETWORK -> {
                settings.subscribeMentionMeInMessage = !settings.subscribeMentionMeInMessage
            }
            EmailCategory.ID_SUBSCRIBE_ANNOUNCEMENTS_NOTIFICATION -> {
                settings.subscribeMentionMeInMessage = !settings.subscribeMentionMeInMessage
            }
            else -> {
                // The group rows were appended in groupNotifications order right after the fixed
                // rows. With 8 fixed rows, adapter position 10 gives id 2, the third group.
                val id = adapterPosition - lastNonGroupCategoryIndex
                settings.groupNotifications[id].subscribeNewMessage = !settings.groupNotifications[id].subscribeNewMessage
            }
        }
    }

    /**
     * Does nothing before a successful load. The result is only logged, and the view is not told
     * whether the save succeeded or failed.
     */
    fun saveSettings() {
        val settings = settings ?: return
        Timber.i("Settings are non-null")
        // Params is built positionally, so the argument order must match its constructor. The
        // group list is passed along with its per-group flags as toggled.
        subscriptions += setEmailSettingsUseCase.execute(SetEmailSettingsUseCase.Params(
                settings.userId, settings.activityType, settings.subscribeMentionMeInMessage, settings.subscribeReceiveReplies,
                settings.subscribeReceivePrivateMessage, settings.subscribeInvitedToGroup, settings.subscribeGetNewFollowers,
                settings.subscribeNewMessageInMyFollowers, settings.subscribeNewMessageInAllSite, settings.subscribeLikedPostedMessage,
                settings.groupNotifications
        ))
                .subscribeOn(Schedulers.io())
                .subscribe({ Timber.i("Saved new settings") }, { e -> Timber.e(e) })
    }

    /**
     * Appends to emailCategories: the eight fixed rows first, then each group in the order of
     * groupNotifications, using the group name and group id.
     */
    private fun setList(settings: AllEmailSettings) {
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_mention_me_in_message, EmailCategory.ID_SUBSCRIBE_MENTION_ME_IN_MESSAGE, settings.subscribeMentionMeInMessage))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_receive_replies, EmailCategory.ID_SUBSCRIBE_RECEIVE_REPLIES, settings.subscribeReceiveReplies))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_receive_private_message, EmailCategory.ID_SUBSCRIBE_RECEIVE_PRIVATE_MESSAGE, settings.subscribeReceivePrivateMessage))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_invited_to_group, EmailCategory.ID_SUBSCRIBE_INVITED_TO_GROUP, settings.subscribeInvitedToGroup))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_get_new_followers, EmailCategory.ID_SUBSCRIBE_GET_NEW_FOLLOWERS, settings.subscribeGetNewFollowers))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_new_message_in_my_followers, EmailCategory.ID_SUBSCRIBE_NEW_MESSAGE_IN_MY_FOLLOWERS, settings.subscribeNewMessageInMyFollowers))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_new_message_in_all_site, EmailCategory.ID_SUBSCRIBE_NEW_MESSAGE_IN_ALL_SITE, settings.subscribeNewMessageInAllSite))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_liked_posted_message, EmailCategory.ID_SUBSCRIBE_LIKED_POSTED_MESSAGE, settings.subscribeLikedPostedMessage))

        // Taken after the eight fixed adds, so it equals 8 and marks the first group row.
        lastNonGroupCategoryIndex = emailCategories.size

        for (groupItem in settings.groupNotifications) {
            emailCategories.add(EmailCategory(groupItem.groupName, groupItem.groupId, groupItem.subscribeNewMessage))
        }
    }

    /**
     * Callbacks the presenter drives. On success it calls showContent and then onCategoriesLoaded;
     * on failure it calls showError.
     */
    interface View {
        fun showError(message: String?)
        fun showContent()
        fun onCategoriesLoaded(categories: List<EmailCategory>)
    }
}
