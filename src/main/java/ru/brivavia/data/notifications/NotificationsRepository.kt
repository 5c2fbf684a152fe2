package ru.brivavia.data.notifications

import android.content.SharedPreferences

import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import java.util.concurrent.CopyOnWriteArrayList

import ru.brivavia.Image
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.DateTimeParser
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.NotificationsService
import ru.brivavia.network.response.notifications.NotificationListResponse
import ru.brivavia.notifications.Notification
import ru.brivavia.notifications.NotificationsDataSource

import timber.log.Timber

/**
 * Holds only the last fetched page of notifications in memory. Nothing is persisted except the
 * device-registered flag.
 */
class NotificationsRepository(
    private val rxSchedulers: RxSchedulers,
    private val prefs: SharedPreferences
) : NotificationsDataSource {

    private val notificationService: NotificationsService =
        RestApi.createService(NotificationsService::class.java)

    /**
     * Replaced as a whole, never mutated. Empty until the first successful fetch and after clear.
     */
    private var notifications: List<Notification> = emptyList()

    /**
     * Copy-on-write lets save iterate while observers subscribe or dispose concurrently.
     */
    internal val countListeners = CopyOnWriteArrayList<(Int) -> Unit>()

    private val dateParser = DateTimeParser()

    override fun getUnreadCount(): Int {
        // Counted from the cached page, so it never exceeds DEFAULT_COUNT even when the server has
        // more unread.
        return notifications.filter { !it.isRead }.count()
    }

    override fun load(): Single<List<Notification>> {
        // Reads the list when subscribed, not when load is called.
        return Single.fromCallable { notifications }
    }

    override fun fetch(): Completable {
        // Errors are logged and still passed to the subscriber; the cache is left unchanged on
        // failure.
        return Completable.fromSingle(
            RestApi.prepareRequest(notificationService.getLast(DEFAULT_COUNT))
                .doOnSuccess(this::save)
                .doOnError(Timber::e)
                .subscribeOn(rxSchedulers.io)
        )
    }

    private fun save(notifications: NotificationListResponse) {
        // Must be taken before the list is replaced below.
        val previousUnreadCount = getUnreadCount()
        this.notifications = notifications.notifications.map { response ->
            Notification(
                response.id,
                dateParser.toLocalDate(response.last_modified_at),
                response.is_read,
                response.body_html,
                response.web_url,
                Image(response.url_photo, response.url_photo_x2, null),
                response.type,
                response.goto_id
            )
        }
        // Compares the count of the new page with the previous local count, and listeners receive
        // the count of the new page.
        if (getUnreadCount() != previousUnreadCount) {
            countListeners.forEach { it(getUnreadCount()) }
        }
    }

    /**
     * Marks read on the server only; cached isRead flags stay stale until the next fetch.
     */
    override fun read(vararg notifications: Notification): Completable {
        val ids = notifications.map { it.id }
        return Completable.fromSingle(
            RestApi.prepareRequest(notificationService.markAsRead(ids))
                .subscribeOn(rxSchedulers.io)
        )
    }

    override fun clear(): Completable {
        return Completable.fromCallable {
            // Count listeners are not notified here.
            notifications = emptyList()
            true
        }
    }

    override fun registerDevice(token: String): Completable {
        return Completable.fromSingle(
            RestApi.prepareRequest(notificationService.registerToken(token))
                .subscribeOn(rxSchedulers.io)
        )
    }

    override fun unregisterDevice(): Completable {
        return Single.fromCallable { FirebaseInstanceId.getInstance().instanceId.also { Tasks.await(it) } }
            .flatMapCompletable { tokenTask ->
                if (tokenTask.result == null) {
                    // No token means nothing to unregister.
                    Completable.complete()
                } else {
                    Completable.fromSingle(
                        RestApi.prepareRequest(notificationService.unregisterToken(tokenTask.result!!.token))
                    )
                        // When the server call fails, the local instance id is dropped instead
                        .onErrorResumeNext {
                            Completable.fromAction {
                                FirebaseInstanceId.getInstance().deleteInstanceId()
                            }
                        }
                }
            }
            .subscribeOn(rxSchedulers.io)
    }

    override fun observeUnreadCount(): Observable<Int> {
        return Observable.create<Int> { emitter ->
            val handler: (Int) -> Unit = { emitter.onNext(it) }
            with(countListeners) {
                add(handler)
                // No initial value is emitted; only changes detected in save.
                emitter.setCancellable { remove(handler) }
            }
        }
    }

    override fun isDeviceRegistered(): Single<Boolean> {
        return Single.fromCallable {
            prefs.getBoolean(IS_DEVICE_REGISTERED, false)
        }
    }

    override fun setDeviceRegisteredStatus(isRegistered: Boolean): Completable {
        return Completable.fromCallable {
            // commit writes synchronously on the subscribing thread; its result is ignored.
            prefs.edit().putBoolean(IS_DEVICE_REGISTERED, isRegistered).commit()
        }
    }

    companion object {
        private const val IS_DEVICE_REGISTERED = "IS_DEVICE_REGISTERED"
        private const val DEFAULT_COUNT = 20
    }
}
