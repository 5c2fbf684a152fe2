/*
 * Shows an intro slideshow and then hands off to the main screen. On creation it builds a
 * presenter whose start pushes one slide per unseen entry through addNewSlide. When the user
 * presses Skip or Done, the presenter stores the viewed version and calls back goToMain, which
 * opens the main screen.
 */
package ru.brivavia.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.github.paolorotolo.appintro.AppIntro
import com.github.paolorotolo.appintro.AppIntroFragment
import com.github.paolorotolo.appintro.model.SliderPage

import ru.brivavia.main.MainActivity

class OnboardingActivity : AppIntro(), OnboardingPresenter.View {

    lateinit var presenter: OnboardingPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must exist before start runs and before any Skip or Done press, because
        // both handlers call into it.
        presenter = OnboardingPresenter(this)
        presenter.start()
    }

    override fun addNewSlide(slider: SliderPage) {
        addSlide(AppIntroFragment.newInstance(slider))
    }

    override fun goToMain() =
        navigateTo(MainActivity.createIntent(this@OnboardingActivity))

    private fun navigateTo(intent: Intent) {
        startActivity(intent)
        // Finishing removes the onboarding screen from the back stack, so Back from the main
        // screen does not return here.
        finish()
    }

    override fun onSkipPressed(currentFragment: Fragment) {
        super.onSkipPressed(currentFragment)
        // Navigation waits for this save to complete, because goToMain is only called from the
        // save's completion.
        presenter.saveViewed()
    }

    override fun onDonePressed(currentFragment: Fragment) {
        super.onDonePressed(currentFragment)
        presenter.saveViewed()
    }

    companion object {

        fun createIntent(context: Context): Intent {
            return Intent(context, OnboardingActivity::class.java)
        }

    }
}
