package ru.brivavia.auth

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * Every country code, in source order; FilterCountryCodes narrows them by name.
 */
class GetCountryCodes(private val dataSource: CountryCodeDataSource) : SingleUseCase<List<CountryCode>, Void?>() {
    override fun execute(params: Void?): Single<List<CountryCode>> = dataSource.getCodes()
}
