/*
 * Loads one DataPage of T for the page number in Params.
 */
package ru.brivavia.base

abstract class PagedSingleUseCase<T> : SingleUseCase<DataPage<T>, PagedSingleUseCase.Params>() {

    class Params(val page: Int)
}
