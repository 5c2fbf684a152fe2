/*
 * Loads all country codes and keeps only those whose name starts with the query.
 */
package ru.brivavia.auth

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class FilterCountryCodes(private val dataSource: CountryCodeDataSource) : SingleUseCase<List<CountryCode>, FilterCountryCodes.Params>() {
    class Params(val query: String)

    override fun execute(params: Params): Single<List<CountryCode>> {
        return dataSource.getCodes()
            .map { codes ->
                codes.filter { code ->
                    code.name.startsWith(params.query, true)
                }
            }
    }
}
