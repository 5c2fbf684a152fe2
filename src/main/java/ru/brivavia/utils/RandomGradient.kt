/*
 * Returns one of four gradient drawable resource ids, chosen uniformly at random over the list
 * indices.
 */
package ru.brivavia.utils

import ru.team.R

object RandomGradient {

    private val AVAILABLE_GRADIENTS = arrayListOf(
        R.drawable.background_gradient_blue,
        R.drawable.background_gradient_orange,
        R.drawable.background_gradient_rose,
        R.drawable.background_gradient_violet)

    fun get(): Int = AVAILABLE_GRADIENTS[(AVAILABLE_GRADIENTS.indices).random()]
}
