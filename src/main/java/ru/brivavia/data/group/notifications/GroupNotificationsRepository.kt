/*
 * Records which groups have notifications turned off by keeping their ids, as decimal strings, in
 * one string set in SharedPreferences under a single key. Blocking and unblocking read the stored
 * set, build a new set with the id added or removed, and write it back synchronously with commit.
 * The check answers true when the id is absent. Work runs only on subscription, and only the check
 * picks its own scheduler. Clearing passes null, which removes the key, so later reads see an
 * empty set.
 */
package ru.brivavia.data.group.notifications

import android.content.SharedPreferences
import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.group.notifications.GroupNotificationsDataSource

/**
 * Класс, хранящий группы, для которых отключены уведомления
 */
class GroupNotificationsRepository(
        private val sharedPreferences: SharedPreferences,
        private val rxSchedulers: RxSchedulers
) : GroupNotificationsDataSource {

    /**
     * This is read afresh on each access, with an empty default when the key is missing; the
     * returned set must not be changed in place.
     */
    private val blockedGroupsIds: Set<String>
        get() = sharedPreferences.getStringSet(KEY_BLOCKED_GROUPS_FOR_NOTIFICATIONS, HashSet())!!

    override fun blockNotifications(groupId: Long): Completable {
        return Completable.fromAction {
            // plus builds a new set, so blocking an already blocked id writes back the same
            // contents, e.g. {"5"} stays {"5"}.
            val blockedGroupsIds = blockedGroupsIds.plus(groupId.toString())
            sharedPreferences.edit().putStringSet(KEY_BLOCKED_GROUPS_FOR_NOTIFICATIONS, blockedGroupsIds).commit()
        }
    }

    override fun unBlockNotifications(groupId: Long): Completable {
        return Completable.fromAction {
            val blockedGroupsIds = blockedGroupsIds.minus(groupId.toString())
            sharedPreferences.edit().putStringSet(KEY_BLOCKED_GROUPS_FOR_NOTIFICATIONS, blockedGroupsIds).commit()
        }
    }

    override fun isNotificationForGroupEnabled(groupId: Long): Single<Boolean> {
        // For example, id 7 with {"7"} stored yields false.
        return Single.fromCallable { !blockedGroupsIds.contains(groupId.toString()) }
                .subscribeOn(rxSchedulers.computation)
    }

    override fun clear(): Completable {
        return Completable.fromAction {
            sharedPreferences.edit().putStringSet(KEY_BLOCKED_GROUPS_FOR_NOTIFICATIONS, null).commit()
        }
    }

    companion object {
        private const val KEY_BLOCKED_GROUPS_FOR_NOTIFICATIONS = "KEY_BLOCKED_GROUPS_FOR_NOTIFICATIONS"
    }
}
