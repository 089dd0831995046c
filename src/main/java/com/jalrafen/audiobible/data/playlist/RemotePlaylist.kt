/*
 * Carries a playlist's text fields, section count, and image and file URLs, and flattens them into
 * an Android Parcel and back so instances can pass between components.
 */
package com.jalrafen.audiobible.data.playlist

import android.os.Parcel
import android.os.Parcelable

class RemotePlaylist(
    val title: String?,
    val sectionsCount: Int,
    val description: String?,
    val thumbnailURL: String?,
    val thumbnailDarkURL: String?,
    val bannerURL: String?,
    val fileURL: String?
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * would shift every later value into the wrong field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeInt(sectionsCount)
        parcel.writeString(description)
        parcel.writeString(thumbnailURL)
        parcel.writeString(thumbnailDarkURL)
        parcel.writeString(bannerURL)
        parcel.writeString(fileURL)
    }

    /**
     * Zero means no special contents, such as file descriptors, are flagged.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RemotePlaylist> {
        override fun createFromParcel(parcel: Parcel): RemotePlaylist {
            return RemotePlaylist(parcel)
        }

        override fun newArray(size: Int): Array<RemotePlaylist?> {
            return arrayOfNulls(size)
        }
    }
}
