/*
 * Use case that passes an edited Post to the publications data source and emits the Long that the
 * source returns.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class SaveEditedPost(private val publicationsDataSource: PublicationsDataSource) : SingleUseCase<Long, SaveEditedPost.Params>() {

    class Params(val post: Post)

    override fun execute(params: Params): Single<Long> {
        return publicationsDataSource.saveEditedPost(params.post)
    }
}
