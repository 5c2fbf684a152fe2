/*
 * Persists one edited post, as Gson JSON under a single key so each save replaces the last, and a
 * start request type in default shared preferences. Reads subscribe on the computation scheduler,
 * while saves run on the subscriber's thread, where commit() writes synchronously before
 * completion.
 */
package ru.brivavia.data.publications

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.publications.Post
import ru.brivavia.publications.PublicationsDataSource

class PublicationsRepository(
    context: Context,
    private val gson: Gson,
    private val rxSchedulers: RxSchedulers
) : PublicationsDataSource {

    private companion object {
        const val PUBLICATION = "Repository.Publication.Saved"
        const val PUBLICATION_START_TYPE = "Repository.Publication_start_type"
        /**
         * Stored when a null type is saved and returned when none was saved, so callers can't tell
         * those cases apart.
         */
        const val DEFAULT_START_TYPE = -1
    }

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)


    override fun saveEditedPost(post: Post): Single<Long> {
        return Single.fromCallable {
            prefs.edit()
                .putString(PUBLICATION, gson.toJson(post))
                .commit()
            // Emits the post's id, and the boolean from commit() is ignored.
            post.id
        }
    }

    override fun getEditedPost(): Single<Post> {
        return Single.fromCallable {
            // With nothing saved, getString yields null, Gson returns null, and fromCallable
            // signals an error instead of emitting.
            gson.fromJson(prefs.getString(PUBLICATION, null), Post::class.java)
        }
            .subscribeOn(rxSchedulers.computation)
    }

    override fun getPostStartRequestType(): Single<Int> {
        return Single.fromCallable {
            prefs.getInt(PUBLICATION_START_TYPE, DEFAULT_START_TYPE)
        }
            .subscribeOn(rxSchedulers.computation)
    }

    override fun savePostStartRequestType(publicationsType: Int?): Completable {
        return Completable.fromCallable {
            prefs.edit()
                .putInt(PUBLICATION_START_TYPE, publicationsType ?: DEFAULT_START_TYPE)
                .commit()
        }
    }
}
