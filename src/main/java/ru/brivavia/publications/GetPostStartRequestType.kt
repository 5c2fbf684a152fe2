/*
 * Exposes the data source's post start request type as a use case; the Void? parameter means
 * callers pass no input.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetPostStartRequestType(private val repository: PublicationsDataSource) : SingleUseCase<Int, Void?>() {

    override fun execute(params: Void?): Single<Int> {
        return repository.getPostStartRequestType()
    }
}
