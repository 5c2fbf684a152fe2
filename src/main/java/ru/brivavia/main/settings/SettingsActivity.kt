/*
 * Screen with four notification switches and links to the blocked-chats and email settings
 * screens. SettingsPresenter loads the stored values and returns them through showSettings. That
 * method sets the switches and then attaches one shared change listener. Every toggle writes the
 * values of all four switches back through setAllSettings, together with the blocked-chat set.
 * After the blocked-chats screen returns, start() runs again to reload everything.
 */
package ru.brivavia.main.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_settings.*

import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick

import ru.brivavia.base.BaseActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.settings.email.EmailSettingsActivity
import ru.brivavia.main.settings.notifications.NotificationsBlockActivity
import ru.team.R

import timber.log.Timber

class SettingsActivity : BaseActivity(), SettingsPresenter.View {

    private lateinit var presenter: SettingsPresenter

    companion object {
        /**
         * Request code that onActivityResult uses to recognise a return from the blocked-chats
         * screen.
         */
        const val ACTIVITY_NOTIFICATIONS_BLOCK = 1

        fun createIntent(context: Context): Intent {
            return Intent(context, SettingsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        Amplitude.getInstance().logEvent("Opened Settings")

        presenter = SettingsPresenter(this,
                Injection.provideGetAllSettingsUseCase(this),
                Injection.provideSetAllSettingsUseCase(this),
                Injection.uiScheduler)

        // Loading starts before the click handlers are set.
        presenter.start()

        relativeLayoutNotificationsBlock.onClick {
            startBlockNotificationsActivity()
        }

        relativeLayoutEmailNotifications.onClick {
            startEmailSettingsActivity()
        }
    }

    /**
     * All switch states are applied before setupSwitchViews attaches the listener.
     * jumpDrawablesToCurrentState makes each switch show its new position at once, without
     * animating.
     */
    override fun showSettings(pushEnabled: Boolean, vibrationEnabled: Boolean, soundEnabled: Boolean, ledEnabled: Boolean, blockedChatsForNotifications: Set<String>) {
        scEnablePush.isChecked = pushEnabled
        scEnablePush.jumpDrawablesToCurrentState()

        scEnableVibration.isChecked = vibrationEnabled
        scEnableVibration.jumpDrawablesToCurrentState()

        scEnableSound.isChecked = soundEnabled
        scEnableSound.jumpDrawablesToCurrentState()

        scEnableLED.isChecked = ledEnabled
        scEnableLED.jumpDrawablesToCurrentState()

        // Displays only the number of blocked chats, for example "3" for a set of three ids.
        textViewBlockedChatsCount.text = blockedChatsForNotifications.size.toString()

        setupSwitchViews(blockedChatsForNotifications)
    }

    private fun startBlockNotificationsActivity() {
        val intent = Intent(this, NotificationsBlockActivity::class.java)
        startActivityForResult(intent, ACTIVITY_NOTIFICATIONS_BLOCK)
    }

    private fun startEmailSettingsActivity() {
        val intent = Intent(this, EmailSettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Any return from the blocked-chats screen reloads the settings, whatever the resultCode, so
     * the count and switches reflect changes made there.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            ACTIVITY_NOTIFICATIONS_BLOCK -> this.presenter.start()
        }
    }

    private fun setupSwitchViews(blockedChatsForNotifications: Set<String>) {
        // Shared by all four switches. The switch id picks the name used in the logs, and an
        // unknown id gives " ". The listener always saves the full current state, not only the
        // toggled switch. For example, turning Sound off logs "Settings: changed Sound to
        // disabled" and saves push, vibration and LED as they are shown. The blocked set is the
        // one captured when showSettings last ran.
        val bl = { buttonView: CompoundButton?, isChecked: Boolean ->

            val switchName = when (buttonView?.id) {
                R.id.scEnablePush -> "Push"
                R.id.scEnableVibration -> "Vibration"
                R.id.scEnableSound -> "Sound"
                R.id.scEnableLED -> "LED"
                else -> " "
            }

            val switchCondition = if (isChecked) "enabled" else "disabled"

            Amplitude.getInstance().logEvent("Settings: changed $switchName to $switchCondition")
            Timber.i("Settings: changed $switchName to $switchCondition")

            presenter.setAllSettings(scEnablePush.isChecked, scEnableVibration.isChecked, scEnableSound.isChecked,
                    scEnableLED.isChecked, blockedChatsForNotifications)
        }

        // The same lambda is attached to each switch, replacing any listener from an earlier
        // showSettings call.
        scEnablePush.onCheckedChange(bl)

        scEnableVibration.onCheckedChange(bl)

        scEnableSound.onCheckedChange(bl)

        scEnableLED.onCheckedChange(bl)
    }

}
