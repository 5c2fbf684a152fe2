/*
 * Screen that asks the user to confirm clearing data. onCreate creates the presenter and starts
 * it; the presenter calls showPopup back, and the dialog's positive button calls presenter.clear.
 * The presenter must be assigned before start, because both start and the button rely on it.
 */
package ru.brivavia.clearer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import ru.brivavia.base.BaseActivity
import ru.team.R
import timber.log.Timber

class DataClearActivity : BaseActivity(), DataClearPresenter.View {
    private lateinit var presenter: DataClearPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("Opened DeeplinksActivity")
        presenter = DataClearPresenter(this)
        presenter.start()
    }

    override fun showPopup() {
        // Building the dialog inside a Completable subscribed on the main thread means the
        // presenter may call showPopup from another thread and the dialog is still created on the
        // UI thread.
        Completable.fromCallable {
            AlertDialog.Builder(this)
                .setMessage(R.string.clear_data_clear_text)
                .setPositiveButton(R.string.clear_data_clear_button) { _, _ ->
                    presenter.clear()
                }
                .show()
        }
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    companion object {
        /**
         * The intent opens this screen and carries no extras.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, DataClearActivity::class.java)
        }
    }
}
