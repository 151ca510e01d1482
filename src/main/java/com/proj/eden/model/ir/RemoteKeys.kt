/*
 * A Realm object for one key of a remote, kept in Remote.remotes, with code, name, type and id
 * strings that all default to empty, also declared Parcelable. It has no primary key, so duplicate
 * entries can be stored.
 */
package com.proj.eden.model.ir

import android.os.Parcel
import android.os.Parcelable

import io.realm.RealmObject

open class RemoteKeys : RealmObject, Parcelable {
    /**
     * Remote.toString prints its remotes list through this format.
     */
    override fun toString(): String {
        return "RemoteKeys(code='$code', name='$name', type='$type', id='$id')"
    }

    var code: String = ""
    var name: String = ""
    var type: String = ""
    var id: String = ""


    constructor() {
        code = ""
        name = ""
        type = ""
        id = ""
    }

    /**
     * Arguments run name before code, unlike the field order; both are String, so swapped
     * arguments compile.
     */
    constructor(
            name: String,
            code: String,
            type: String,
            id: String

    ) : this() {
        this.code = code
        this.name = name
        this.type = type
        this.id = id

    }

    constructor(source: Parcel) : this() {

    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RemoteKeys> = object : Parcelable.Creator<RemoteKeys> {
            override fun createFromParcel(source: Parcel): RemoteKeys = RemoteKeys(source)
            override fun newArray(size: Int): Array<RemoteKeys?> = arrayOfNulls(size)
        }
    }
}
