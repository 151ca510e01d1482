/*
 * A Realm object for one appliance, holding a name, type, brand, a deviceUid key, a code string
 * and a primary-key id, also declared Parcelable. The six-argument constructor first runs the
 * no-argument one to reset the plain fields. It then fills every field from its arguments, with
 * the key argument going to deviceUid.
 */
package com.proj.eden.model.ir

import android.os.Parcel
import android.os.Parcelable

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class DeviceIR : RealmObject, Parcelable {


    var appliance_name: String = ""
    var type: String = ""
    var brand: String = ""
    /**
     * Only the six-argument constructor assigns deviceUid and code, so reading either from an
     * instance made with the no-argument constructor throws UninitializedPropertyAccessException.
     */
    lateinit var deviceUid: String
    lateinit var code: String
    @PrimaryKey
    var id : String = ""


    constructor() {
        appliance_name = ""
        type = ""
        brand = ""
        id = ""
    }

    constructor(
            name: String,
            key: String,
            type: String,
            code: String,
            brand: String,
            id : String

    ) : this() {
        this.code = code
        this.deviceUid = key
        this.appliance_name = name
        this.type = type
        this.brand = brand
        this.id = id

    }

    constructor(source: Parcel) : this() {

    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DeviceIR> = object : Parcelable.Creator<DeviceIR> {
            override fun createFromParcel(source: Parcel): DeviceIR = DeviceIR(source)

            override fun newArray(size: Int): Array<DeviceIR?> = arrayOfNulls(size)
        }
    }
}
