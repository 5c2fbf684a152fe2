/*
 * Two-call lifecycle each presenter implements; LicensesPresenter, for example, does its loading
 * in start.
 */
package ru.brivavia.base

interface BasePresenter {
    fun start()
    fun stop()
}
