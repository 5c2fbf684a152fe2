/*
 * A Parcelable image reference carried in intents; only imageUri is required, and the other fields
 * default to null.
 */
package ru.brivavia.fullscreenimage

import android.os.Parcel
import android.os.Parcelable

data class FullscreenData(val imageUri: String,
                          val thumbnail: String? = null,
                          val fileId: String? = null,
                          val fileName: String? = null) : Parcelable {

    /**
     * Reads the fields in the same order writeToParcel writes them; a null imageUri makes !!
     * throw.
     */
    private constructor(from: Parcel) : this(
            from.readString()!!,
            from.readString(),
            from.readString(),
            from.readString()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(imageUri)
        writeString(thumbnail)
        writeString(fileId)
        writeString(fileName)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FullscreenData> {
            override fun createFromParcel(source: Parcel): FullscreenData = FullscreenData(source)

            override fun newArray(size: Int): Array<FullscreenData?> = arrayOfNulls(size)
        }
    }
}
