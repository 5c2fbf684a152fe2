/*
 * Loads the country code list from a raw JSON resource, parses it with Gson and keeps it in
 * memory, so later calls reuse the cached list. The work runs inside fromCallable on the
 * computation scheduler.
 */
package ru.brivavia.data.auth.countries

import android.content.Context
import android.content.res.Resources
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import ru.brivavia.R
import ru.brivavia.auth.CountryCode
import ru.brivavia.auth.CountryCodeDataSource
import ru.brivavia.data.RxSchedulers

class CountryCodeRepository(context: Context,
                            private val gson: Gson,
                            private val rxSchedulers: RxSchedulers) : CountryCodeDataSource {
    private val resources: Resources = context.resources
    private var cachedData: List<CountryCode>? = null

    /**
     * cachedData is read into a local once, so the null check and the returned value refer to the
     * same list.
     */
    override fun getCodes(): Single<List<CountryCode>> {
        return Single.fromCallable<List<CountryCode>> {
            var localData = cachedData
            if (localData == null) {
                val jsonData = resources.openRawResource(R.raw.countries_codes)
                        .bufferedReader().use { it.readText() }
                localData = gson.fromJson(jsonData, object: TypeToken<List<CountryCode>>(){}.type)
                cachedData = localData
            }
            localData
        }.subscribeOn(rxSchedulers.computation)
    }
}
