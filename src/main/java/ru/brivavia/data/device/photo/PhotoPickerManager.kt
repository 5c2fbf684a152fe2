/*
 * A process-wide singleton that carries pick results from EmptyMediaActivity to whoever set
 * callback. subscribe swaps in a new BehaviorSubject and observes it on the main thread. The
 * activity then pushes files through setContentPicked or an error through setError, and cancel
 * disposes the observer. subscribe should run before the activity starts, because it replaces the
 * subject that those pushes go to.
 */
package ru.brivavia.data.device.photo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.File

import timber.log.Timber

object PhotoPickerManager {

    private var subscription: Disposable? = null

    /**
     * Holds the list of the current pick; [subscribe] starts a new one for each pick.
     */
    private var behaviourSubject : BehaviorSubject<List<File>> = BehaviorSubject.create<List<File>>()

    /**
     * Read at delivery time, so reassigning it redirects later results, and null drops them.
     */
    var callback: Callback? = null

    fun subscribe() {
        behaviourSubject = BehaviorSubject.create<List<File>>()
        // Delivery moves to the main thread, so callback methods may touch the UI whatever thread
        // the push came from.
        subscription = behaviourSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<List<File>>() {
                override fun onNext(files: List<File>) {
                    callback?.onContentPicked(files)
                }

                override fun onError(e: Throwable) {
                    callback?.onError(e)
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * The subject keeps this as its latest value, but because subscribe creates a new subject it
     * is not replayed into the next pick.
     */
    fun setContentPicked(files: List<File>) {
        behaviourSubject.onNext(files)
    }

    fun setError(exception: Exception) {
        Timber.e("setError:: exception = ${exception.message}")
        // onError terminates the subject, so subscribe starts a fresh one for the next pick.
        behaviourSubject.onError(exception)
        subscribe()
    }

    fun cancel() {
        // Stops delivery only.
        subscription?.dispose()
        subscription = null
    }

    interface Callback {
        fun onContentPicked(files: List<File>)
        fun onCancel()
        fun onError(t: Throwable?)
    }

}
