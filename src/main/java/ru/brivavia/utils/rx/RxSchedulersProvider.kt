/*
 * Supplies RxJava's shared io and computation schedulers through the RxSchedulers interface.
 */
package ru.brivavia.utils.rx

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import ru.brivavia.data.RxSchedulers

class RxSchedulersProvider : RxSchedulers {
    override val io: Scheduler = Schedulers.io()
    override val computation: Scheduler = Schedulers.computation()
}
