/*
 * Holds one user's complete email notification preferences, with Gson mapping each property to and
 * from a JSON key, and carries a nested list of per-group settings in groupNotifications.
 */
package ru.brivavia.settings.email

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class AllEmailSettings(@SerializedName("UserId") val userId:Long,
                            @SerializedName("ActivityType") val activityType:Int,
                            @SerializedName("SubscribeMentionMeInMessage") var subscribeMentionMeInMessage:Boolean,
                            @SerializedName("SubscribeReceiveReplies") var subscribeReceiveReplies:Boolean,
                            @SerializedName("SubscribeReceivePrivateMessage") var subscribeReceivePrivateMessage:Boolean,
                            @SerializedName("SubscribeInvitedToGroup") var subscribeInvitedToGroup:Boolean,
                            @SerializedName("SubscribeGetNewFollowers") var subscribeGetNewFollowers:Boolean,
                            @SerializedName("SubscribeNewMessageInMyFollowers") var subscribeNewMessageInMyFollowers:Boolean,
                            @SerializedName("SubscribeNewMessageInAllSite") var subscribeNewMessageInAllSite:Boolean,
                            @SerializedName("SubscribeLikedPostedMessage") var subscribeLikedPostedMessage:Boolean,
                            @SerializedName("GroupNotifications") val groupNotifications:ArrayList<GroupEmailSettings>)
