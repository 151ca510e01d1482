/*
 * Holds five String config fields and makes them Parcelable, writing and reading them in one fixed
 * order so an instance can be flattened into a Parcel and rebuilt from it.
 */
package com.proj.eden.model

import android.os.Parcel
import android.os.Parcelable

class FirebaseConfigModel(
    var deviceId: String = "",
    var iot_mqtt_endpoint: String,
    var static_ip: String,
    var active_pins: String,
    var dim: String = "false"
) : Parcelable {
    /**
     * No-argument constructor: four empty strings and dim set to "false".
     */
    constructor() : this("", "", "", "", "false")

    /**
     * Reads the strings in the same order writeToParcel writes them; toString turns a null read
     * into the text "null".
     */
    constructor(source: Parcel) : this(
        source.readString().toString(),
        source.readString().toString(),
        source.readString().toString(),
        source.readString().toString(),
        source.readString().toString()
    )


    /**
     * Write order must match the Parcel constructor's read order, or values land in the wrong
     * fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(deviceId)
        dest.writeString(iot_mqtt_endpoint)
        dest.writeString(static_ip)
        dest.writeString(active_pins)
        dest.writeString(dim)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FirebaseConfigModel> =
            object : Parcelable.Creator<FirebaseConfigModel> {
                override fun createFromParcel(source: Parcel): FirebaseConfigModel =
                    FirebaseConfigModel(source)

                override fun newArray(size: Int): Array<FirebaseConfigModel?> =
                    arrayOfNulls(size)
            }
    }
}
