package com.proj.eden.model.track

import android.os.Parcel
import android.os.Parcelable
import com.proj.eden.model.db.Room
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class TrackRoom() :  RealmObject(), Parcelable {



    /**
     * Realm keeps at most one stored TrackRoom per roomName.
     */
    @PrimaryKey
    var roomName: String = ""
    var id: String = ""
    var dates: RealmList<Dates> = RealmList()
    var totaltime: RealmList<TimeList> = RealmList()


    constructor(
        roomName: String,
        dateslist: List<Dates>,
        timelist: List<TimeList>
    ) : this() {
        // Both lists must already be RealmLists, or these casts throw ClassCastException.
        this.dates = dateslist as RealmList<Dates>
        this.roomName = roomName
        this.totaltime = timelist as RealmList<TimeList>
    }

    constructor(source: Parcel) : this(

    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrackRoom> = object : Parcelable.Creator<TrackRoom> {
            override fun createFromParcel(source: Parcel): TrackRoom = TrackRoom(source)
            override fun newArray(size: Int): Array<TrackRoom?> = arrayOfNulls(size)
        }


        @Ignore
        private var cachedNextId: Long? = null

        fun setCachedNextId(l:Long?){
            cachedNextId=l
        }

        // Cached id plus one, otherwise the highest stored id plus one (1 when none is found)
        fun getCachedNextId():Long?{

            val myCachedNextId: Long?
            if (cachedNextId != null && cachedNextId != null) {
                // Cached 7 returns 8, which is stored, so the next call returns 9.
                myCachedNextId = (cachedNextId!! + 1)
            }
            else{
                // With no stored rooms, the highest id is taken as 0, so the result is 0 + 1 = 1. A stored
                // highest id of 5 gives 6.
                myCachedNextId = Realm.getDefaultInstance().use { realm ->
                    realm.where(TrackRoom::class.java).findAll()
                        .mapNotNull { it.id.toLongOrNull() }
                        .fold(0L) { acc, v -> maxOf(acc, v) }
                } + 1
            }

            cachedNextId = myCachedNextId
            return myCachedNextId

        }
    }
}
