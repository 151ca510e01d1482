/*
 * Stores in Realm one time string per device id and pin id, as three non-null strings that default
 * to empty, and exposes Parcelable creation through CREATOR.
 */
package com.proj.eden.model.track

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject

open class TimeList() : RealmObject(), Parcelable {


    var deviceid: String = ""
    var pinid: String = ""
    var time: String = ""

    /**
     * Overwrites all three fields after the no-argument constructor has first set each of them to
     * an empty string.
     */
    constructor(deviceid: String, pinid: String, time: String) : this() {
        this.deviceid = deviceid
        this.pinid = pinid
        this.time = time
    }

    constructor(source: Parcel) : this(

    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {

    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimeList> = object : Parcelable.Creator<TimeList> {
            override fun createFromParcel(source: Parcel): TimeList = TimeList(source)
            override fun newArray(size: Int): Array<TimeList?> = arrayOfNulls(size)
        }
    }
}
