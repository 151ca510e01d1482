/*
 * Stores a camera appliance record in Realm, keyed by id, and also marks it as Parcelable. The
 * four-argument constructor fills every field in one call, while the no-argument one leaves them
 * empty for Realm.
 */
package com.proj.eden.model.camera

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CameraDevice() : RealmObject(), Parcelable {

    var appliance_name: String = ""

    var type: String = ""

    /**
     * Realm keys rows by id, so two devices given the same id map to one stored row.
     */
    @PrimaryKey
    var id: String = ""

    var password: String = ""

    constructor(name:String,type:String,id:String,password:String):this(){
        this.appliance_name=name
        this.type=type
        this.id=id
        this.password=password
    }

    constructor(source: Parcel) : this()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CameraDevice> = object : Parcelable.Creator<CameraDevice> {
            override fun createFromParcel(source: Parcel): CameraDevice = CameraDevice(source)
            override fun newArray(size: Int): Array<CameraDevice?> = arrayOfNulls(size)
        }
    }
}
