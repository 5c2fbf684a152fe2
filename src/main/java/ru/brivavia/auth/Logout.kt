/*
 * Signs the user out by clearing the saved user, telling the server, and wiping local push,
 * publication, messenger and database state. All steps run one after another through andThen, each
 * starting only when the previous one completes. The three DatabasesDataSource parameters share a
 * type, so their constructor order decides which store each one destroys.
 */
package ru.brivavia.auth

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.databases.DatabasesDataSource
import ru.brivavia.group.notifications.GroupNotificationsDataSource
import ru.brivavia.messenger.MessengerDataSource
import ru.brivavia.notifications.NotificationsDataSource
import ru.brivavia.publications.PublicationsDataSource

class Logout(private val networkGateway: AuthNetworkGateway,
             private val authDataSource: AuthDataSource,
             private val notificationsDataSource: NotificationsDataSource,
             private val publicationsDataSource: PublicationsDataSource,
             private val groupNotificationsDataSource: GroupNotificationsDataSource,
             private val messengerDataSource: MessengerDataSource,
             private val groupsBase: DatabasesDataSource,
             private val notificationsBase: DatabasesDataSource,
             private val publicationsBase: DatabasesDataSource) : CompletableUseCase<Void?>() {

    override fun execute(params: Void?): Completable {
        // Clearing the saved user is deferred until subscription and runs first. Errors from
        // device unregistration and server logout are turned into completion, so local cleanup
        // goes on offline. An error in any later step stops the chain, leaving the stores after it
        // intact.
        return Completable.fromCallable { authDataSource.saveUser(null) }
                .andThen(notificationsDataSource.unregisterDevice().onErrorComplete())
                .andThen(networkGateway.logout().onErrorComplete())
                .andThen(groupNotificationsDataSource.clear())
                .andThen(notificationsDataSource.setDeviceRegisteredStatus(false))
                .andThen(notificationsDataSource.clear())
                .andThen(publicationsDataSource.savePostStartRequestType(null))
                .andThen(messengerDataSource.saveMessengerPushes(null))
                .andThen(groupsBase.completeDestroy())
                .andThen(notificationsBase.completeDestroy())
                .andThen(publicationsBase.completeDestroy())
    }
}
