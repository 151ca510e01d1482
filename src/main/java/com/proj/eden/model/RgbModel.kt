/*
 * Mirrors the keys of Rgb but parses i, no, t1 and t2 as integers, and adds a selection flag that
 * has no JSON key. Gson fills instances through the SerializedName keys. As a Parcelable, an
 * instance is written field by field in writeToParcel and rebuilt by the secondary constructor,
 * which CREATOR calls.
 */
package com.proj.eden.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class RgbModel(
        var isSelected: Boolean = false,
        @SerializedName("id")
        val id: String,
        @SerializedName("i")
        val i: Int,

        @SerializedName("no")
        val no: Int,
        @SerializedName("t1")
        val t1: Int,

        @SerializedName("t2")
        val t2: Int,
        @SerializedName("c1")
        val c1: String,

        @SerializedName("c2")
        val c2: String,
        @SerializedName("c3")
        val c3: String,

        @SerializedName("c4")
        val c4: String,

        @SerializedName("c5")
        val c5: String,

        @SerializedName("n")
        val n: String

) : Parcelable {

    /**
     * Reads values back in declaration order; readString().toString() turns a null string into the
     * text "null" instead of throwing.
     */
    constructor(parcel: Parcel) : this(
            parcel.readByte() != 0.toByte(),
            parcel.readString().toString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString()
    )

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        // Stores isSelected as 1 or 0; the !! throws if a null parcel is passed.
        parcel!!.writeInt(if (isSelected) 1 else 0)
        parcel.writeString(id)
        parcel.writeInt(i)
        parcel.writeInt(no)
        parcel.writeInt(t1)
        parcel.writeInt(t2)
        parcel.writeString(c1)
        parcel.writeString(c2)
        parcel.writeString(c3)
        parcel.writeString(c4)
        parcel.writeString(c5)
        parcel.writeString(n)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android can find the static field that every Parcelable needs; newArray
     * returns an array of nulls for the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<RgbModel> {
        override fun createFromParcel(parcel: Parcel): RgbModel {
            return RgbModel(parcel)
        }

        override fun newArray(size: Int): Array<RgbModel?> {
            return arrayOfNulls(size)
        }
    }
}
