/*
 * Persists a room as a Realm object holding its boards, RGB devices and IR devices, and shows it
 * as a room row in a tree view. A companion-level counter hands out successive numeric ids, seeded
 * once from the largest numeric id already stored.
 */
package com.proj.eden.model.db

import android.os.Parcel
import android.os.Parcelable
import com.proj.eden.R
import com.proj.eden.model.ir.RoomIR
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import tellh.com.recyclertreeview_lib.LayoutItemType

open class Room : RealmObject, Parcelable,
        LayoutItemType {
    @PrimaryKey
    var id: String = ""
    var boards: RealmList<Board> = RealmList()
    var RGBDevices: RealmList<RgbDevice> = RealmList()
    var IRDevice: RealmList<RoomIR> = RealmList()
    var roomName: String = ""

    constructor() : super()

    constructor(boardList: List<Board>, roomName: String, rbgDevices: List<RgbDevice>, irDevices: List<RoomIR>) : super() {
        // Each list is cast, so callers must pass RealmList instances or the cast throws; id stays
        // empty in this constructor.
        this.boards = boardList as RealmList<Board>
        this.roomName = roomName
        this.RGBDevices = rbgDevices as RealmList<RgbDevice>
        this.IRDevice = irDevices as RealmList<RoomIR>
    }

    constructor(source: Parcel) : this() {

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {

    }

    //Provided by LayoutItemType
    override fun getLayoutId(): Int {
        return R.layout.adapter_item_room
    }



    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Room> = object : Parcelable.Creator<Room> {
            override fun createFromParcel(source: Parcel): Room {
                return Room(source)
            }

            override fun newArray(size: Int): Array<Room?> {
                return arrayOfNulls(size)
            }
        }

        // Used to cache the next available number for the id field; each read advances it
        @Ignore
        var cachedNextId: Long? = null
            get() {
                // The first read scans every stored Room, counts non-numeric ids as 0 and returns
                // the maximum plus one: ids 3, 7 and x give 8, and the next read gives 9. An empty
                // table gives 1, and setting null forces a new scan.
                field = if (field != null) {
                    field?.plus(1)
                } else {
                    val realm = Realm.getDefaultInstance()
                    try {
                        realm.where(Room::class.java).findAll()
                                .fold(0L) { acc, room -> maxOf(acc, room.id.toLongOrNull() ?: 0L) } + 1
                    } finally {
                        // The Realm instance opened for the scan is closed even if the query
                        // throws.
                        realm.close()
                    }
                }
                return field
            }
            set
    }

}
