/*
 * Stores a board in Realm that owns a list of devices, and is also Parcelable and a tree-view item
 * type. getLayoutId tells the tree list to draw it with the board row layout. Its primary key is
 * the string board_id, not the numeric id.
 */
package com.proj.eden.model.db

import android.os.Parcel
import android.os.Parcelable
import com.proj.eden.R
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import tellh.com.recyclertreeview_lib.LayoutItemType

open class Board : RealmObject, Parcelable, LayoutItemType {

    var id : Long = 0
    lateinit var devices : RealmList<Device>
    lateinit var boardName : String

    @PrimaryKey
    lateinit var board_id : String

    constructor(id: Long, deviceList: List<Device>, boardName: String, boardId: String) : super() {
        this.id = id
        // Throws ClassCastException unless deviceList is already a RealmList.
        this.devices = deviceList as RealmList<Device>
        this.boardName = boardName
        this.board_id = boardId
    }

    constructor() : super()

    constructor(source: Parcel) : this()

    override fun getLayoutId(): Int {
        return R.layout.adapter_item_board
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Board> = object : Parcelable.Creator<Board> {
            override fun createFromParcel(source: Parcel): Board = Board(source)
            override fun newArray(size: Int): Array<Board?> = arrayOfNulls(size)
        }
    }
}
