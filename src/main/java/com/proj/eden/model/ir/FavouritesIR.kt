/*
 * A Realm object naming a favourites list of ChannelIR entries, keyed by name, with a separate id
 * field, also declared Parcelable.
 */
package com.proj.eden.model.ir

import android.os.Parcel
import android.os.Parcelable

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class FavouritesIR : RealmObject, Parcelable {


    /**
     * Primary key, so each favourites name is unique among stored FavouritesIR objects.
     */
    @PrimaryKey
    var name: String = ""
    var list: RealmList<ChannelIR> = RealmList()
    var id : String = ""


    constructor() {
    }

    constructor(
            name: String,
            channels: List<ChannelIR?>

    ) : this() {
        this.name =name
        // The cast needs a RealmList at runtime; passing any other List, such as one from listOf,
        // throws ClassCastException.
        this.list = channels as RealmList<ChannelIR>

    }

    constructor(source: Parcel) : this() {

    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FavouritesIR> = object : Parcelable.Creator<FavouritesIR> {
            override fun createFromParcel(source: Parcel): FavouritesIR = FavouritesIR(source)

            override fun newArray(size: Int): Array<FavouritesIR?> = arrayOfNulls(size)
        }
    }
}
