/*
 * Holds the build timestamp in milliseconds, which AboutPresenter wraps in a Date.
 */
package ru.brivavia.about

data class BuildInfo(
    val buildDate: Long
)
