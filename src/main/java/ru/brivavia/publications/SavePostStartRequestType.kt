/*
 * Use case that stores the feed type to start with, given as an Int, through the data source, and
 * completes when that save completes.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class SavePostStartRequestType(private val repository: PublicationsDataSource) : CompletableUseCase<SavePostStartRequestType.Params>() {

    override fun execute(params: Params): Completable {
        return repository.savePostStartRequestType(params.publicationsType)
    }

    class Params(val publicationsType: Int)
}
