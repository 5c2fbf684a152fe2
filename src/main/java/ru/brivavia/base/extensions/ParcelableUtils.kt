/*
 * Booleans are written as 1 or 0, and a nullable Int as a presence flag then its value, so
 * readIntUtil must read what writeInt(Int?) wrote.
 */
@file:JvmName("ParcelableUtils")

package ru.brivavia.base.extensions

import android.os.Parcel

fun Parcel.readBoolean() = readInt() != 0

fun Parcel.writeBoolean(value: Boolean) = writeInt(if (value) 1 else 0)

fun Parcel.writeInt(value: Int?) {
    if (value == null) {
        writeBoolean(false)
    } else {
        writeBoolean(true)
        writeInt(value)
    }
}

fun Parcel.readIntUtil(): Int? = if (readBoolean()) readInt() else null
