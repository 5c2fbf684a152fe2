/*
 * Shows a searchable list of country dialing codes and hands the one the user taps back to the
 * calling screen. onCreate attaches a CountryCodeDelegate to the list, then builds and starts a
 * CountriesCodesPresenter, which sends each list it produces back through showCountyCodes into the
 * adapter. Text typed in the action-bar SearchView reaches doSearch through BaseSearchListener and
 * is passed on to presenter.findCountries. A tapped row ends the activity with RESULT_OK plus code
 * and name extras, which callers read with the unpack helpers.
 */
package ru.brivavia.auth.phone.countries

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_countries_codes.*
import ru.brivavia.auth.CountryCode
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.BaseSearchListener
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.internal.di.Injection
import ru.team.R

class CountriesCodesActivity : BaseActivity(), BaseSearchListener.SearchEventListener, CountriesCodesPresenter.View {

    companion object {
        private const val EXTRA_OUT_COUNTRY_CODE = "EXTRA_OUT_COUNTRY_CODE"
        private const val EXTRA_OUT_COUNTRY_NAME = "EXTRA_OUT_COUNTRY_NAME"

        fun createIntent(context: Context) = Intent(context, CountriesCodesActivity::class.java)

        /**
         * Gives null when data is null or the extra is absent, as when the user leaves without
         * picking a country.
         */
        fun unpackCountryCode(data: Intent?) = data?.getStringExtra(EXTRA_OUT_COUNTRY_CODE)

        fun unpackCountryName(data: Intent?) = data?.getStringExtra(EXTRA_OUT_COUNTRY_NAME)
    }

    private lateinit var presenter: CountriesCodesPresenter
    /**
     * Stays null until onCreateOptionsMenu runs, so every use goes through a safe call.
     */
    private var searchView: SearchView? = null

    private val adapter = DelegationAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_countries_codes)

        // The delegate and adapter are wired before the presenter starts, so the first list it
        // delivers has a place to go.
        initRecyclerView()

        Amplitude.getInstance().logEvent("Opened CountriesCodes")

        presenter = CountriesCodesPresenter(
                this,
                Injection.provideGetCountryCodes(this),
                Injection.provideFilterCountryCodes(this),
                Injection.uiScheduler
        )
        presenter.start()
    }

    override fun onDestroy() {
        // Stopping the presenter before super.onDestroy ends its work while the view is still
        // alive.
        presenter.stop()
        super.onDestroy()
    }

    private fun initRecyclerView() {
        adapter.delegatesManager.addDelegate(CountryCodeDelegate(
                this
        ) { position ->
            val code = adapter.items[position] as CountryCode
            finishWithResult(code)
        })

        rvCountries.layoutManager = LinearLayoutManager(this)
        rvCountries.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        rvCountries.adapter = adapter
    }

    private fun finishWithResult(item: CountryCode) {
        val intent = Intent()
        intent.putExtra(EXTRA_OUT_COUNTRY_CODE, item.code)
        intent.putExtra(EXTRA_OUT_COUNTRY_NAME, item.name)
        // Both extras go into one result intent, so a caller that receives RESULT_OK can read the
        // code and the name together.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.countries_codes_menu, menu)

        // The search menu item must have a SearchView as its action view, or this cast throws.
        searchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_search)) as SearchView

        searchView?.setOnQueryTextListener(BaseSearchListener(this, 200))

        return true
    }

    override fun doSearch(query: String, isSubmit: Boolean) {
        Amplitude.getInstance().logEvent("CountriesCodes: searching")

        // Only a submitted query takes focus off the search field; while the user is still typing,
        // the field keeps focus.
        if (isSubmit) {
            searchView?.clearFocus()
        }

        presenter.findCountries(query)
    }

    /**
     * The adapter's whole contents are swapped, whether the list is the full load or a search
     * result.
     */
    override fun showCountyCodes(countries: List<CountryCode>) {
        adapter.replaceAll(countries)
    }
}
