/*
 * Shows a list of licenses and opens a tapped license's URL in a browser. onCreate wires a
 * DelegationAdapter with a LicenseDelegate whose callback is openItemByPosition. It then starts a
 * LicensesPresenter that delivers data through onLicensesLoaded, and onDestroy stops it. The list
 * is configured before the presenter starts, so loaded items land in a ready adapter.
 */
package ru.brivavia.about.licenses

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_licenses.*

import org.jetbrains.anko.browse

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.decorator.LineDividerDecorator
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.internal.di.Injection
import ru.team.R

class LicensesActivity : BaseActivity(), LicensesPresenter.View {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, LicensesActivity::class.java)
        }
    }

    private val adapter = DelegationAdapter()
    private lateinit var presenter: LicensesPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_licenses)
        setRecyclerView()

        Amplitude.getInstance().logEvent("Opened Licenses")

        presenter = LicensesPresenter(this, Injection.uiScheduler)
        presenter.start()
    }

    override fun onLicensesLoaded(licenses: List<License>) {
        adapter.addAll(licenses)
    }

    private fun setRecyclerView() {
        adapter.delegatesManager.addDelegate(LicenseDelegate(this, ::openItemByPosition))
        val linearLayoutManager = LinearLayoutManager(this)
        val itemDecoration = createItemDivider()

        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.layoutManager = linearLayoutManager
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerView.adapter = adapter
    }

    private fun createItemDivider(): LineDividerDecorator {
        val dividerColor = ContextCompat.getColor(this, R.color.dark_divider)
        // 16 dp is converted to pixels and used as the left and right insets of each divider.
        val margin = DimensionUtils.getDp(16f)
        return LineDividerDecorator(dividerColor, 1f, Rect(margin, 0, margin, 0))
    }

    private fun openItemByPosition(position: Int) {
        // The position comes from the delegate's click callback and indexes the adapter's items.
        // The cast holds while onLicensesLoaded is the only source of items, since it adds only
        // License objects.
        val item = adapter.items[position] as License
        // Anko's browse starts a view intent for the URL and returns false when no activity can
        // handle it. In that case the user gets an alert instead of a crash.
        val isActivityFound = browse(item.url)
        if (!isActivityFound) {
            showBrowserNotExistsAlert()
        }
    }

    private fun showBrowserNotExistsAlert() {
        // The OK button has a null listener, so it only dismisses the dialog.
        AlertDialog
            .Builder(this)
            .setMessage(R.string.browser_not_exist)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onDestroy() {
        // The presenter is stopped before the activity's own teardown in super.onDestroy runs.
        presenter.stop()
        super.onDestroy()
    }
}
