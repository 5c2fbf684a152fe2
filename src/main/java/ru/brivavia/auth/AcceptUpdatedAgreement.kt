/*
 * Use case without parameters: CompletableUseCase.execute() passes null as Void?, and execute
 * ignores it.
 */
package ru.brivavia.auth

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class AcceptUpdatedAgreement(private val networkGateway: AuthNetworkGateway) : CompletableUseCase<Void?>() {
    override fun execute(params: Void?): Completable = networkGateway.acceptUpdatedAgreement()
}
