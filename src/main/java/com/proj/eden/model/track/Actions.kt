/*
 * Holds a Realm-stored action string tied to a device id and a pin id. It can also travel between
 * Android components as a Parcel, through CREATOR and the Parcel constructor.
 */
package com.proj.eden.model.track

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject

open class Actions() : RealmObject(), Parcelable {


    var deviceid: String? = ""
    var actions: String? = ""
    var pinid: String? = ""

    constructor(actions: String?, deviceid: String?, pinid:String?) : this() {
        this.actions = actions
        this.deviceid = deviceid
        this.pinid = pinid
    }

    /**
     * Reads the three strings in the order writeToParcel writes them (actions, deviceid, pinid)
     * and passes them to the three-argument constructor. Changing either order swaps field values.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(actions)
        writeString(deviceid)
        writeString(pinid)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Actions> = object : Parcelable.Creator<Actions> {
            override fun createFromParcel(source: Parcel): Actions = Actions(source)
            override fun newArray(size: Int): Array<Actions?> = arrayOfNulls(size)
        }
    }
}
