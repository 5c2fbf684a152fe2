/*
 * Contract for an operation mapping one input value to one output.
 */
package ru.brivavia.base

interface UseCase<out OutputT, in InputT> {
    fun execute(params: InputT): OutputT
}
