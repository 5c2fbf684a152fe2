/*
 * Saves a user's email preferences: callers fill a flat Params, and execute copies it field by
 * field into AllEmailSettings, passes that to EmailSettingsDataSource.setAllSettings and returns
 * its Completable.
 */
package ru.brivavia.settings.email

import io.reactivex.Completable

import java.util.ArrayList

import ru.brivavia.base.CompletableUseCase

class SetEmailSettingsUseCase(private val settingsDataSource: EmailSettingsDataSource): CompletableUseCase<SetEmailSettingsUseCase.Params>(){
    /**
     * Mirrors AllEmailSettings one to one, and every field is required, so a caller changing one
     * flag must still supply all the others.
     */
    class Params(val userId:Long,
                 val activityType:Int,
                 val subscribeMentionMeInMessage:Boolean,
                 val subscribeReceiveReplies:Boolean,
                 val subscribeReceivePrivateMessage:Boolean,
                 val subscribeInvitedToGroup:Boolean,
                 val subscribeGetNewFollowers:Boolean,
                 val subscribeNewMessageInMyFollowers:Boolean,
                 val subscribeNewMessageInAllSite:Boolean,
                 val subscribeLikedPostedMessage:Boolean,
                 val groupNotifications:ArrayList<GroupEmailSettings>)

    override fun execute(params: Params): Completable {
        /**
         * Named arguments stop the eight adjacent Boolean flags from being swapped by position;
         * groupNotifications is passed by reference, so later edits to the caller's list also
         * change this object.
         */
        val setAllSettings = AllEmailSettings(userId = params.userId,
                activityType = params.activityType,
                subscribeMentionMeInMessage = params.subscribeMentionMeInMessage,
                subscribeReceiveReplies = params.subscribeReceiveReplies,
                subscribeReceivePrivateMessage = params.subscribeReceivePrivateMessage,
                subscribeInvitedToGroup =  params.subscribeInvitedToGroup,
                subscribeGetNewFollowers = params.subscribeGetNewFollowers,
                subscribeNewMessageInMyFollowers = params.subscribeNewMessageInMyFollowers,
                subscribeNewMessageInAllSite = params.subscribeNewMessageInAllSite,
                subscribeLikedPostedMessage = params.subscribeLikedPostedMessage,
                groupNotifications = params.groupNotifications)
        /**
         * Completion and errors come straight from the data source, with no checks made here.
         */
        return settingsDataSource.setAllSettings(setAllSettings)
    }
}
