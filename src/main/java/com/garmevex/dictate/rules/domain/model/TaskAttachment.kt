/*
 * Attachment model that can travel through a Bundle or Intent as a Parcelable. writeToParcel and
 * createFromParcel must keep one field order: three strings, a long, then the three flags as ints.
 */
package com.garmevex.dictate.rules.domain.model

import android.os.Parcel
import android.os.Parcelable

/** A file attached to a task. [uploading] marks the row of an upload that has not finished. */
data class TaskAttachment(
    val id: String,
    val name: String,
    val format: String,
    val size: Long,
    val include: Boolean,
    val includable: Boolean,
    val uploading: Boolean = false
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(format)
        dest.writeLong(size)
        // Flags are written as 1 or 0; createFromParcel treats only 1 as true.
        dest.writeInt(if (include) 1 else 0)
        dest.writeInt(if (includable) 1 else 0)
        dest.writeInt(if (uploading) 1 else 0)
    }

    companion object {
        /**
         * The fully qualified class name, usable as a unique key.
         */
        val TAG: String = TaskAttachment::class.java.name

        @JvmField
        val CREATOR = object : Parcelable.Creator<TaskAttachment> {
            // The !! calls match writeToParcel, which writes id, name and format from non-null
            // properties.
            override fun createFromParcel(source: Parcel) = TaskAttachment(
                source.readString()!!, source.readString()!!, source.readString()!!, source.readLong(),
                source.readInt() == 1, source.readInt() == 1, source.readInt() == 1
            )

            override fun newArray(size: Int) = arrayOfNulls<TaskAttachment>(size)
        }
    }
}
