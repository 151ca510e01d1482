/*
 * Stores a switch button for one pin of a device in Realm, holding its state, appliance name, IP
 * address, MQTT endpoint and dim flag. Parceling writes seven fields in a fixed order that the
 * Parcel constructor reads back in that same order.
 */
package com.proj.eden.model.db

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject

open class Button(
    var deviceId: String = "",
    var pinId: Int,
    var state: Int,
    var applianceName: String,
    var ipAddress: String,
    var mqttEndpoint: String,
    var dim : String = "false") : RealmObject(), Parcelable {

    /**
     * Realm needs a no-argument constructor, which sets pinId and state to -1 and leaves dim empty
     * rather than "false".
     */
    constructor() : this(
        "",
        -1,
        -1,
        "",
        "",
        "",
        "")

    /**
     * Same as the primary constructor with deviceId left empty.
     */
    constructor(
        pinId: Int,
        state: Int,
        applianceName: String,
        ipAddress: String,
        mqttEndpoint: String,
        dim: String
    ) : this(
        "",
        pinId,
        state,
        applianceName,
        ipAddress,
        mqttEndpoint,
        dim
    )

    var icon : String = ""

    /**
     * Reads must follow writeToParcel's order, and the string template turns a null read into the
     * text "null".
     */
    constructor(source: Parcel) : this(
        "${source.readString()}",
        source.readInt(),
        source.readInt(),
        "${source.readString()}",
        "${source.readString()}",
        "${source.readString()}",
        "${source.readString()}"
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(deviceId)
        writeInt(pinId)
        writeInt(state)
        writeString(applianceName)
        writeString(ipAddress)
        writeString(mqttEndpoint)
        writeString(dim)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Button> = object : Parcelable.Creator<Button> {
            override fun createFromParcel(source: Parcel): Button = Button(source)
            override fun newArray(size: Int): Array<Button?> = arrayOfNulls(size)
        }
    }
}
