/*
 * A Realm object for one remote, holding a RealmList of RemoteKeys, a string primary-key id and a
 * heatSupport flag, also declared Parcelable. The companion's cachedNextId hands out numeric ids.
 * On its first read it scans the stored Remote ids that parse as Long. With stored ids "2", "10"
 * and "x" it yields 11, because the parsed numbers are sorted, not the strings.
 */
package com.proj.eden.model.ir

import android.os.Parcel
import android.os.Parcelable

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class Remote : RealmObject, Parcelable {
    /**
     * Nested RemoteKeys entries print through their own toString.
     */
    override fun toString(): String {
        return "Remote(remotes=$remotes, id='$id')"
    }

    var remotes: RealmList<RemoteKeys> = RealmList()
    @PrimaryKey
    var id: String = ""
    var heatSupport = false


    constructor() {
        remotes = RealmList()
        id = ""
    }

    constructor(
            devicelist: List<RemoteKeys>,
            id: String,
            heatSupport: Boolean

    ) : this() {
        // The cast requires a RealmList; any other List implementation throws ClassCastException.
        this.remotes = devicelist as RealmList<RemoteKeys>
        this.id = id
        this.heatSupport = heatSupport

    }

    constructor(source: Parcel) : this() {

    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Remote> = object : Parcelable.Creator<Remote> {
            override fun createFromParcel(source: Parcel): Remote = Remote(source)
            override fun newArray(size: Int): Array<Remote?> = arrayOfNulls(size)
        }

        // Next id: cached value + 1, otherwise the highest stored id + 1 (or 1); each read advances it
        @Ignore
        var cachedNextId: Long? = null
            get() {
                // With field 5 a read gives 6 and the next 7. With field null and no stored
                // Remote, the result is 1.
                val nextId = if (field != null) field?.plus(1)
                else Realm.getDefaultInstance().use { realm ->
                    realm.where<Remote>(Remote::class.java).findAll()
                            .mapNotNull { it.id.toLongOrNull() }.sorted().lastOrNull()?.plus(1)
                } ?: 1L
                // Because of this cache only the first read queries Realm; later reads just
                // increment, so Remotes stored meanwhile under larger ids are not seen.
                field = nextId
                return nextId
            }
    }

}
