/*
 * Gives repositories the schedulers for network I/O and computation.
 */
package ru.brivavia.data

import io.reactivex.Scheduler

interface RxSchedulers {
    val io: Scheduler
    val computation: Scheduler
}
