/*
 * Holds one group's email switch for AllEmailSettings.groupNotifications, with Gson-mapped keys, a
 * fixed id and name, and a mutable flag.
 */
package ru.brivavia.settings.email

import com.google.gson.annotations.SerializedName

data class GroupEmailSettings(@SerializedName("GroupId") val groupId:Long,
                              @SerializedName("GroupName") val groupName:String,
                              @SerializedName("SubscribeNewMessage") var subscribeNewMessage:Boolean)
