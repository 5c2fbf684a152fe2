package ru.brivavia.clearer

import android.app.ActivityManager
import android.content.Context
import ru.brivavia.MainApp
import timber.log.Timber

class DataClearPresenter(private val view: View) {

    interface View {
        fun showPopup()
    }

    fun start() {
        view.showPopup()
    }

    /**
     * Asks the system to erase all of the app's data (preferences, databases, files, caches); the
     * system then stops the app.
     */
    fun clear() {
        val manager = MainApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (!manager.clearApplicationUserData()) {
            Timber.e("Application data was not cleared")
        }
    }
}
