/*
 * Single use case that reports whether group notifications are enabled, returning the data
 * source's Single for the given Long unchanged.
 */
package ru.brivavia.group.notifications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetGroupNotificationState (
private val groupNotificationsDataSource: GroupNotificationsDataSource
): SingleUseCase<Boolean, Long>() {

    override fun execute(params: Long): Single<Boolean> = groupNotificationsDataSource.isNotificationForGroupEnabled(params)

}
