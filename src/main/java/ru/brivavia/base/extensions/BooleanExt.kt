package ru.brivavia.base.extensions

/** A null flag counts as false. */
fun Boolean?.get(): Boolean = this ?: false
