/*
 * Gives the base extensions' CompatUtils the name StringUtils in this package.
 */
package ru.brivavia.utils

typealias StringUtils = ru.brivavia.base.extensions.CompatUtils
