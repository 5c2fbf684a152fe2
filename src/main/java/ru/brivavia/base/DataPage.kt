/*
 * One page of results; hasMore says whether another page can follow.
 */
package ru.brivavia.base

data class DataPage<T>(val data: List<T>, val hasMore: Boolean)
