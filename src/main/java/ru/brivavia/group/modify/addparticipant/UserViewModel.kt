/*
 * Holds an id, a name, an optional avatar and an alias, passed between screens as a Parcelable,
 * with toString producing Gson JSON.
 */
package ru.brivavia.group.modify.addparticipant

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

data class UserViewModel(
        val id: Long,
        val name: String,
        val avatarUrl: String?,
        val mainAlias: String = ""
) : Parcelable {
    /**
     * Fields are read in the order writeToParcel writes them, and name and mainAlias must be
     * non-null or the !! throws.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readString()!!,
            source.readString(),
            source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeString(avatarUrl)
        dest.writeString(mainAlias)
    }

    /**
     * No special contents such as file descriptors.
     */
    override fun describeContents() = 0

    /** JSON, as the other models: ParticipantsActivity passes a list's toString() for Gson to read back. */
    override fun toString(): String = Gson().toJson(this)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserViewModel> = object : Parcelable.Creator<UserViewModel> {
            override fun createFromParcel(source: Parcel): UserViewModel = UserViewModel(source)
            override fun newArray(size: Int): Array<UserViewModel?> = arrayOfNulls(size)
        }
    }
}
