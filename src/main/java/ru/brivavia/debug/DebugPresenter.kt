/*
 * Reads the files in the app's logs directory on an io thread and turns each one into an
 * Attachment. It hands at most ten of them to the view on the main thread. start triggers the
 * scan, and the subscription is kept in subscriptions; errors are only logged.
 */
package ru.brivavia.debug

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import ru.brivavia.MainApp
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.publications.Attachment
import ru.brivavia.utils.FileHandlingUtils

import timber.log.Timber

class DebugPresenter(val view: View) : SubscriptionsPresenter() {

    override fun start() {
        scanFiles()
    }

    private fun scanFiles() {
        subscriptions += Single.fromCallable {
            val files = MainApp.logsDir.listFiles()
            files.map { file ->
                val path = file.path
                val mimeType = FileHandlingUtils.getMimeTypeFromLocal(path)
                val name = file.name
                val size: Long =  file.length()
                Timber.i("Path: $path, name: $name, mime: $mimeType")
                Attachment(path, name, mimeType, path, size, null, null, null, null)
            }
                .takeLast(10)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                view.setLastFiles(ArrayList(list))
            }, { error -> Timber.e(error) })
    }

    interface View {
        fun setLastFiles(files: ArrayList<Attachment>)
    }
}
