/*
 * Lets this package use the base extensions' DisplayUtils under this name.
 */
package ru.brivavia.utils

typealias DisplayUtils = ru.brivavia.base.extensions.DisplayUtils
