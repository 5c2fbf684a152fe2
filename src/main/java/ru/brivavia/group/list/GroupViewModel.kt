/*
 * Display data for one group in the list; the notification flag is nullable, and it and membership
 * default to false.
 */
package ru.brivavia.group.list

data class GroupViewModel(val id: Long,
                          val title: String?,
                          val imageUrl: String?,
                          val isNotificationEnabled: Boolean? = false,
                          val isJoinedByCurrentUser: Boolean = false,
                          val isHidden: Boolean)
