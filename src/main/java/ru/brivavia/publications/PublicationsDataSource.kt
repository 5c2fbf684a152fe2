package ru.brivavia.publications

import io.reactivex.Completable
import io.reactivex.Single

/**
 * Local state of publications: the post being edited and the feed type the list starts with.
 */
interface PublicationsDataSource {

    fun saveEditedPost(post: Post): Single<Long>

    fun getEditedPost(): Single<Post>

    fun getPostStartRequestType(): Single<Int>

    fun savePostStartRequestType(publicationsType: Int?): Completable
}
