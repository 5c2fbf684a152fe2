/*
 * Implements the messenger data source on top of default shared preferences and the package
 * manager. saveMessengerPushes hands the count to every registered listener and stores the
 * SavedPushes object as JSON, which getMessengerPushes reads back on the computation scheduler.
 * observeUnreadCount wraps the shared listener list as a stream, so subscribers see only counts
 * saved after they subscribe. The companion's getMessengerPackage picks the chat package used by
 * both the installed check and the package query.
 */
package ru.brivavia.data.messenger

import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager

import com.google.gson.Gson

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single

import java.util.concurrent.CopyOnWriteArrayList

import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.messenger.MessengerDataSource
import ru.brivavia.messenger.SavedPushes

import timber.log.Timber

class MessengerRepository(private val context: Context, private val gson: Gson, private val rxSchedulers: RxSchedulers,
                          private val networkSettings: NetworkSettings) : MessengerDataSource {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Shared by all observeUnreadCount subscribers; the copy-on-write list lets
     * saveMessengerPushes iterate while other threads add or remove listeners.
     */
    val countListeners = CopyOnWriteArrayList<(Int) -> Unit>()

    override fun observeUnreadCount(): Observable<Int> {
        return Observable.create { emitter: ObservableEmitter<Int> ->
            val listen: (Int) -> Unit = { emitter.onNext(it) }

            countListeners.add(listen)

            // Removing the listener on dispose keeps the list from growing with dead emitters.
            emitter.setCancellable { countListeners.remove(listen) }
        }
    }

    override fun saveMessengerPushes(savedPushes: SavedPushes?): Completable {
        Timber.i("saveMessengerPushes count: ${savedPushes?.count}")
        // Listeners run synchronously on the caller's thread at call time, whether or not the
        // returned Completable is ever subscribed; a null argument reports 0.
        countListeners.forEach { function -> function(savedPushes?.count ?: 0) }
        return Completable.fromCallable {
            // Nothing is written until subscription; a null argument stores the JSON of an empty
            // string.
            prefs.edit().putString(SAVED_PUSHES, gson.toJson(savedPushes ?: "")).commit()
        }
    }

    override fun getMessengerPushes(): Single<SavedPushes> {
        return Single.fromCallable {
            val stored = prefs.getString(SAVED_PUSHES, "{count: 0}")
            // Values shorter than the default are replaced by it
            val pushes = if (stored != null && stored.length < 10) "{count: 0}" else stored
            Timber.i("Saved pushes: $pushes")
            gson.fromJson(pushes, SavedPushes::class.java)
        }.subscribeOn(rxSchedulers.computation)
    }

    override fun isMessengerInstalled(): Single<Boolean> {
        return Single.fromCallable {
            try {
                context
                    .packageManager
                    .getPackageInfo(getMessengerPackage(context, networkSettings), PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }.subscribeOn(rxSchedulers.computation)
    }

    override fun getMessengerPackage(): Single<String> {
        // Single.just computes the name eagerly at call time, so the io scheduler only affects
        // delivery.
        return Single.just(getMessengerPackage(context, networkSettings)).subscribeOn(rxSchedulers.io)
    }

    companion object {
        const val MESSENGER_PACKAGE_WORKSAPP = "ru.worksapp.chat"

        const val SAVED_PUSHES = "Repository.Messenger.Saved_Pushes"

        private const val MESSENGER_PACKAGE_BRIVAVIA = "ru.brivavia.data.chat"
        private const val MESSENGER_PACKAGE_ULEY = "ru.uley.chat"
        private const val MESSENGER_PACKAGE_MARKA = "ru.marka.chat"
        private const val MESSENGER_PACKAGE_TEAM = "ru.team.chat"

        /**
         * Chosen by the host app's package name. For "ru.brivavia" it depends on apiUrl: null
         * gives the brivavia chat, any value gives worksapp. Unknown names fall back to brivavia.
         */
        fun getMessengerPackage(context: Context, networkSettings: NetworkSettings): String {
            return when (context.packageName) {
                "ru.brivavia" -> when (networkSettings.apiUrl) {
                    null -> MESSENGER_PACKAGE_BRIVAVIA
                    else -> MESSENGER_PACKAGE_WORKSAPP
                }
                "ru.marka" -> MESSENGER_PACKAGE_MARKA
                "ru.uley" -> MESSENGER_PACKAGE_ULEY
                "ru.kingdom" -> MESSENGER_PACKAGE_BRIVAVIA
                "ru.team" -> MESSENGER_PACKAGE_TEAM
                else -> MESSENGER_PACKAGE_BRIVAVIA
            }
        }
    }
}
