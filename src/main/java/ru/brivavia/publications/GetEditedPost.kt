/*
 * Use case that returns the post the publications data source holds as edited; it takes no
 * parameters.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetEditedPost(private val publicationsDataSource: PublicationsDataSource) : SingleUseCase<Post, Void?>() {

    override fun execute(params: Void?): Single<Post> = publicationsDataSource.getEditedPost()
}
