package ru.brivavia.base.pagination.chat

/**
 * The chat screens' name for [ru.brivavia.base.DelegationAdapter]; [manager] is its delegatesManager.
 */
open class DelegationAdapter<T> : ru.brivavia.base.DelegationAdapter() {
    val manager get() = delegatesManager
}
