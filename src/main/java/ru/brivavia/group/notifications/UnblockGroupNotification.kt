/*
 * Completable use case that passes its Long parameter to the data source's unBlockNotifications
 * and returns that call unchanged.
 */
package ru.brivavia.group.notifications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class UnblockGroupNotification (
    private val groupNotificationsDataSource: GroupNotificationsDataSource
): CompletableUseCase<Long>() {

    override fun execute(params: Long): Completable = groupNotificationsDataSource.unBlockNotifications(params)
}
