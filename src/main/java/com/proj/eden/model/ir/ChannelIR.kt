/*
 * A Realm-stored channel entry with a name, a numeric id and a tick flag, also declared
 * Parcelable. FavouritesIR keeps these in its RealmList. The open class and the no-argument
 * constructor let Realm build instances.
 */
package com.proj.eden.model.ir

import android.os.Parcel
import android.os.Parcelable

import io.realm.RealmObject

open class ChannelIR : RealmObject, Parcelable {

    var channelname: String = ""

    var channelid: Int = 0

    var tick: Boolean = false

    /**
     * Delegates to the three-argument constructor with an empty name, id 0 and tick false.
     */
    constructor() : this("", 0, false)

    constructor(source: Parcel) : this() {

    }

    constructor(
            channelname: String,
            channelid: Int,
            tick:Boolean
    ) {
        this.channelname = channelname
        this.channelid = channelid
        this.tick = tick
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChannelIR> = object : Parcelable.Creator<ChannelIR> {
            override fun createFromParcel(source: Parcel): ChannelIR = ChannelIR(source)
            override fun newArray(size: Int): Array<ChannelIR?> = arrayOfNulls(size)
        }
    }
}
