/*
 * Persists one RGB device as a Realm object keyed by id, passes it between Android components as a
 * Parcelable, and shows it as a board row in a tree view. Instances come from the six-argument
 * constructor or are rebuilt from a Parcel, which must read the six strings in the same order that
 * writeToParcel writes them.
 */
package com.proj.eden.model.db

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.proj.eden.R
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import tellh.com.recyclertreeview_lib.LayoutItemType

open class RgbDevice : RealmObject, Parcelable,
        LayoutItemType {
    @PrimaryKey
    var id: String = ""
    /**
     * ip, name, deviceId and mqttEndPoint start with no value, so reading any of them before it is
     * set throws, and toString reads all four.
     */
    lateinit var ip: String
    lateinit var name: String
    lateinit var deviceId: String
    lateinit var mqttEndPoint: String
    var type: String = ""

    /**
     * Realm needs this no-argument constructor, and the Parcel constructor also delegates to it.
     */
    constructor() : super()

    //Provided by LayoutItemType
    override fun getLayoutId(): Int {
        return R.layout.adapter_item_board
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "RgbDevice(id='$id', ip='$ip', name='$name', deviceId='$deviceId', mqttEndPoint='$mqttEndPoint')"
    }

    // Second constructor to serve as the normal one to create RgbDevice instances
    constructor(dbId: String,
                ipAddress: String,
                deviceName: String,
                deviceId: String,
                mqttEndPoint: String,
                type: String) : super() {
        this.id = dbId
        this.ip = ipAddress
        this.name = deviceName
        this.deviceId = deviceId
        this.mqttEndPoint = mqttEndPoint
        this.type = type

        Log.e("rgbdevice", ": id$id - ip$ip -name$name - deviceid$deviceId - mqtt$mqttEndPoint")
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // The !! throws if no Parcel is given; the write order here must match the read order in
        // the Parcel constructor.
        dest!!.writeString(this.id)
        dest.writeString(this.ip)
        dest.writeString(this.name)
        dest.writeString(this.deviceId)
        dest.writeString(this.mqttEndPoint)
        dest.writeString(this.type)
    }

    // another constructor required for the CREATOR below
    constructor(source: Parcel) : this() {
        // A null string read from the Parcel becomes the text "null" through toString.
        this.id = source.readString().toString()
        this.ip = source.readString().toString()
        this.name = source.readString().toString()
        this.deviceId = source.readString().toString()
        this.mqttEndPoint = source.readString().toString()
        this.type = source.readString().toString()
    }

    companion object CREATOR : Parcelable.Creator<RgbDevice> {
        override fun createFromParcel(parcel: Parcel): RgbDevice {
            return RgbDevice(parcel)
        }

        override fun newArray(size: Int): Array<RgbDevice?> {
            return arrayOfNulls(size)
        }
    }
}
