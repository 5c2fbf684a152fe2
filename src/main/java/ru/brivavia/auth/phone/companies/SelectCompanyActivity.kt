/*
 * Shows the companies available for a phone number taken from the launch intent, and lets the user
 * pick one to log in by SMS. The activity builds the list, the divider and the load and error
 * views, then hands the work to SelectCompanyPresenter. The presenter calls back through the View
 * methods to switch between the loading, content and error states. Picking a company passes the
 * phone number and that item to startLoginBySMS, and the presenter's result opens code
 * confirmation, registration or the policy screen. The views must be ready before getCompanies
 * runs, because it calls showLoading at once.
 */
package ru.brivavia.auth.phone.companies

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_select_address.*

import ru.brivavia.agreement.AgreementActivity
import ru.brivavia.auth.CompanyNetwork
import ru.brivavia.auth.phone.code.AuthCodeActivity
import ru.brivavia.auth.signup.RegisterUserActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.decorator.LineDividerDecorator
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.team.R

class SelectCompanyActivity : BaseActivity(), LoadState, SelectCompanyPresenter.View {

    /**
     * Read from the intent on first use; createIntent puts the number under EXTRA_PHONE_NUMBER.
     */
    private val phoneNumber: String by lazy { intent.getStringExtra(EXTRA_PHONE_NUMBER) }

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    override lateinit var tvErrorMessage: TextView

    override val mainView: View
        get() = vgContainer

    /**
     * One adapter serves both the click delegate, which reads its items by position, and
     * showCompanies, which replaces them.
     */
    private val adapter = DelegationAdapter()

    private lateinit var presenter: SelectCompanyPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_address)

        val context = this

        initRecyclerView()

        initCrossFadeAnimator()

        // Adds the loading and error views to this LoadState before any presenter callback can
        // switch to them.
        addLoadAndErrorViews(this, context)

        Amplitude.getInstance().logEvent("Opened SelectCompany")

        presenter = SelectCompanyPresenter(
                this,
                Injection.provideGetAvailableCompanies(context),
                Injection.providePhoneLoginInteractor(context),
                Injection.uiScheduler)
        presenter.start()

        // Starts the first load; reloadAction repeats this same call.
        presenter.getCompanies(phoneNumber)
    }

    override fun onDestroy() {
        // Clears the presenter's subscriptions before the activity is torn down.
        presenter.stop()
        super.onDestroy()
    }

    private fun initRecyclerView() {
        val context = this

        adapter.delegatesManager.addDelegate(
                CompanyDelegate(context) { position ->
                    val spec = adapter.items[position] as CompanyNetwork
                    val number = intent.getStringExtra(EXTRA_PHONE_NUMBER)
                    presenter.startLoginBySMS(number, spec)
                })

        val itemDecorator = createItemDivider()
        rvAddresses.addItemDecoration(itemDecorator)
        rvAddresses.layoutManager = LinearLayoutManager(context)
        rvAddresses.adapter = adapter

    }

    private fun createItemDivider(): LineDividerDecorator {
        val lineColor = ContextCompat.getColor(this, R.color.dark_divider)
        // The inset is DimensionUtils.getDp(72F) on the left and right and zero on the top and
        // bottom, with a line thickness of 1f.
        val dp = DimensionUtils.getDp(72F)
        val padding = Rect(dp, 0, dp, 0)
        return LineDividerDecorator(lineColor, 1f, padding)
    }

    override fun showCompanies(companies: List<CompanyNetwork>) {
        adapter.replaceAll(companies)
    }

    override fun reloadAction() {
        presenter.getCompanies(phoneNumber)
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showContent() {
        switchToMain(true)
    }

    override fun showError(message: String?) {
        // The text is set before switching, so the error view shows this message, which may be
        // null.
        tvErrorMessage.text = message
        switchToError()
    }

    override fun goToCodeConfirmation(url: String, confirmId: String) {
        startActivity(AuthCodeActivity.createIntent(this, url, confirmId))
    }

    override fun goToRegister(phoneNumber: String, url: String) {
        startActivity(RegisterUserActivity.createIntent(this, url, phoneNumber))
    }

    override fun goToAcceptPolicy(phoneNumber: String, url: String) {
        startActivity(AgreementActivity.createIntent(this, true, phoneNumber, url))
    }

    override fun showBrowserLink() {
        val intent = Intent(Intent.ACTION_VIEW)

        intent.data = Uri.parse("https://support.example")

        // Checks that some activity can handle the view intent; starting one with no handler would
        // throw ActivityNotFoundException, so a dialog is shown instead.
        val canOpenIntent = intent.resolveActivity(packageManager) != null

        if (!canOpenIntent) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.select_address_browser_not_exist)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
        } else {
            startActivity(intent)
        }
    }

    companion object {

        private const val EXTRA_PHONE_NUMBER = "ru.team.extra.PHONE_NUMBER"

        /**
         * Callers should start this screen through here, so the phone number extra is present when
         * onCreate reads it.
         */
        fun createIntent(context: Context, phoneNumber: String): Intent {

            val intent = Intent(context, SelectCompanyActivity::class.java)

            intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber)

            return intent
        }
    }
}
