/*
 * Stores in Realm a date label together with the Actions records listed under it, and plugs into
 * Android's Parcelable handling through the CREATOR object.
 */
package com.proj.eden.model.track

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmList
import io.realm.RealmObject

open class Dates() : RealmObject(), Parcelable {



    var datename: String = ""
    var actions: RealmList<Actions> = RealmList()


    constructor(
        datename: String, actionlist: List<Actions>
    ) : this() {
        // The cast needs a RealmList at run time, so any other List implementation makes it throw
        // ClassCastException. The passed list is assigned directly.
        this.actions = actionlist as RealmList<Actions>
        this.datename = datename

    }


    constructor(source: Parcel) : this(

    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Dates> = object : Parcelable.Creator<Dates> {
            override fun createFromParcel(source: Parcel): Dates = Dates(source)
            override fun newArray(size: Int): Array<Dates?> = arrayOfNulls(size)
        }
    }
}
