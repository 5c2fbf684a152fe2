/*
 * Decides where the app goes at launch. onCreate reads optional notification data from the intent,
 * builds a SplashPresenter from it and injected dependencies, and starts it. The presenter then
 * calls one of the View navigation methods, and each of these finishes this screen. For companion
 * login, another app's activity is started for a result, and onActivityResult passes the returned
 * credentials, or a no-data signal, back to the presenter. presenter is assigned only in onCreate,
 * so onActivityResult and onDestroy rely on onCreate having run first.
 */
package ru.brivavia.splash

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.amplitude.api.Amplitude

import java.util.HashMap

import ru.brivavia.MainApp
import ru.brivavia.auth.email.EmailLoginActivity
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.data.messenger.MessengerRepository
import ru.brivavia.firebase.helper.AbstractPushNavigator
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.onboarding.OnboardingActivity
import ru.team.R

import timber.log.Timber

/**
 * Сплеш экран приложения. Обрабатывает все входящие Intent'ы (с данными и без)
 * для начального определения навигации
 *
 */
class SplashActivity: BaseActivity(), SplashPresenter.View {

    private lateinit var presenter: SplashPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The safe cast yields null when the extra is absent or is not a HashMap;
        // createNotificationIntent always stores a HashMap.
        val notificationData = intent?.getSerializableExtra(EXTRA_NOTIFICATION_DATA) as? HashMap<String, String>
        // Any exception from the analytics call is swallowed, so it cannot stop the presenter from
        // being built below.
        try {
            if(!notificationData.isNullOrEmpty()) {
                Amplitude.getInstance().logEvent("Splash: clicked on notification (from statusbar)")
            }
        } catch(ignore: Exception) { }

        presenter = SplashPresenter(
                this,
                Injection.provideUsersDataSource(),
                Injection.provideAuthDataSource(this),
                notificationData,
                Injection.provideReadNotification(this),
                Injection.provideCheckUserLoggedIn(this),
                Injection.provideIsMessengerInstalledCheck(this),
                Injection.provideLoginByCompanion(this),
                Injection.uiScheduler
        )

        presenter.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == COMPANION_AUTH_INTENT) {
            // Only a cancelled result that carries an Intent is read as returned credentials; any
            // other result code, or a missing Intent, takes the no-data path.
            if(resultCode == Activity.RESULT_CANCELED){
                if (data != null) {
                    val login = data.getStringExtra("EXTRA_USER")
                    val authKey = data.getStringExtra("EXTRA_TOKEN")
                    val baseUrl = data.getStringExtra("EXTRA_BASE_URL")
                    val apiUrl = data.getStringExtra("EXTRA_API_URL")
                    Timber.i("BaseUlr: $baseUrl")
                    presenter.handleIntentWithData(login, authKey, baseUrl, apiUrl)
                } else {
                    presenter.handleIntentWithoutData()
                }
            } else {
                presenter.handleIntentWithoutData()
            }
        }
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    override fun goToCompanionLogin() {
        val intent = Intent()
        // The target combines the messenger package name resolved at runtime with a fixed activity
        // class name.
        val comp = ComponentName(getMessengerPackage(this), getCompanyActivityPath())
        intent.component = comp
        // resolveActivity returns null when no matching activity is installed; in that case the
        // presenter is told there is no data and nothing is launched.
        if (packageManager.resolveActivity(intent, 0) != null) {
            startActivityForResult(intent, COMPANION_AUTH_INTENT)
        } else {
            presenter.handleIntentWithoutData()
        }
    }

    override fun goToLogin() {
        navigateTo(PhoneLoginActivity.createIntent(this))
    }

    override fun goToEmailLogin() {
        navigateTo(EmailLoginActivity.createIntent(this))
    }

    override fun goToMain() {
        navigateTo(MainActivity.createIntent(this))
    }

    override fun goToOnboarding() {
        navigateTo(OnboardingActivity.createIntent(this))
    }

    /**
     * Calling finish after startActivity keeps the splash screen out of the back stack.
     */
    fun navigateTo(intent: Intent) {
        startActivity(intent)
        finish()
    }

    override fun goToProcessNotification(navigator: AbstractPushNavigator, notificationData: Map<String, String>) {
        navigator.processNotification(this, notificationData)
        finish()
    }

    companion object {

        /**
         * This request code is passed to startActivityForResult and matched again in
         * onActivityResult.
         */
        const val COMPANION_AUTH_INTENT = 0
        private const val EXTRA_NOTIFICATION_DATA = "ru.team.EXTRA_NOTIFICATION_DATA"

        fun createNotificationIntent(context: Context, notificationData: Map<String, String>?): Intent {
            return Intent(context, SplashActivity::class.java).apply {
                // notificationData must not be null, or the !! operator throws; copying it into a
                // HashMap makes the extra Serializable so onCreate can read it back.
                putExtra(EXTRA_NOTIFICATION_DATA, HashMap(notificationData!!))
            }
        }

        fun createIntent(context: Context) = Intent(context, SplashActivity::class.java)

        fun getMessengerPackage(context: Context): String {
            return MessengerRepository.getMessengerPackage(MainApp.getInstance(), Injection.provideNetworkSettings(context))
        }

        fun getCompanyActivityPath(): String {
            return "ru.brivavia.auth.companion.CompanionAuthActivity"
        }

    }

}
