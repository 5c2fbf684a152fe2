/*
 * Source of the country code list that GetCountryCodes emits unchanged.
 */
package ru.brivavia.auth

import io.reactivex.Single

interface CountryCodeDataSource {
    fun getCodes(): Single<List<CountryCode>>
}
