/*
 * Stores posts in a Paper book per feed type and id, keyed by creation time and author, and reads
 * back at most ten of them as PostsData. Each instance also records its id in a registry book
 * named after the type alone. completeDestroy walks the registries of the five known types and
 * destroys every per-id book they list.
 */
package ru.brivavia.data.databases

import io.paperdb.Book
import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.databases.DatabasesDataSource
import ru.brivavia.publications.Post
import ru.brivavia.publications.PostsData
import timber.log.Timber

class PublicationsBase(val type: String, val id: String? = null) : DatabasesDataSource {

    /**
     * Joining type and id gives each pair its own store, and the registry written in init is what
     * lets completeDestroy find these names later.
     */
    private val book: Book = Paper.book(type + id)
    private val publications: Book = Paper.book(type)

    init {
        try {
            // With a null id the !! throws, so the exception is logged and nothing is registered.
            publications.write(id!!, id)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    companion object {
        const val READING_LIMIT = 10

        const val KEY_MAIN_PUBLICATIONS = "KEY_MAIN_PUBLICATIONS"
        const val KEY_USER_PUBLICATIONS = "KEY_USER_PUBLICATIONS"
        const val KEY_GROUP_PUBLICATIONS = "KEY_GROUP_PUBLICATIONS"
        const val KEY_TOPICS_PUBLICATIONS = "KEY_TOPICS_PUBLICATIONS"
        const val KEY_NEWS_PUBLICATIONS = "KEY_NEWS_PUBLICATIONS"

        val KEYS = listOf(
            KEY_MAIN_PUBLICATIONS,
            KEY_USER_PUBLICATIONS,
            KEY_GROUP_PUBLICATIONS,
            KEY_TOPICS_PUBLICATIONS,
            KEY_NEWS_PUBLICATIONS
        )
    }

    fun getPublicationsResponse(): Single<PostsData> =
        Single.fromCallable {
            // Keys are compared as strings by the text before the first underscore, the createdAt
            // part. With 13 keys start is 3, so indices 3 to 12 are read and then reversed,
            // putting the highest-sorting post first. With 4 keys all of them are read.
            val postsKeys = book.allKeys.sortedBy { it.split("_")[0] }
            val start = if (postsKeys.size <= READING_LIMIT) 0 else postsKeys.size - READING_LIMIT

            val posts: MutableList<Post> = mutableListOf()
            for (i in start until postsKeys.size) {
                posts.add(book.read(postsKeys[i]))
            }
            posts.reverse()

            PostsData(
                posts,
                null
            )
        }

    fun savePublicationsResponse(messages: PostsData): Completable {
        Timber.i("Saving publications response")
        return Completable.fromCallable {
            messages.posts?.forEach {
                saveSinglePublication(it)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
    }

    fun saveSinglePublication(model: Post) {
        // A second post with the same createdAt and author id overwrites the first.
        val key = "${model.createdAt}_${model.author.id}"
        book.write(key, model)
    }

    fun savePublication(model: Post): Completable {
        Timber.i("Saved single publication")
        return Completable.fromCallable {
            saveSinglePublication(model)
        }
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
    }

    override fun isContentAvailable(): Boolean =
        book.allKeys.size > 0

    override fun completeDestroy(): Completable =
        Completable.fromCallable {
            // Each key in a type's registry is an id, so type plus key rebuilds the name of the
            // per-id book made in the constructor.
            KEYS.forEach { publicationKey ->
                val book = Paper.book(publicationKey)
                book.allKeys.forEach {
                    Timber.i("Clearing $it in $publicationKey")
                    Paper.book(publicationKey + it).destroy()
                }
            }
        }

}
