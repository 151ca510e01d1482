/*
 * Stores a room's IR setup in Realm (remote devices, address, device uid, MQTT endpoint, type and
 * name), keyed by a string id. The companion gives out numeric ids from an in-memory counter that
 * is seeded once from the stored rows, so calling setCachedNextId(null) makes the next call scan
 * the rows again. Parcelable support goes through CREATOR, which builds instances with the Parcel
 * constructor.
 */
package com.proj.eden.model.ir

import android.os.Parcel
import android.os.Parcelable
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class RoomIR()
    : RealmObject(), Parcelable
{
    var remotes =  RealmList<DeviceIR>()
    var ipAddress: String = ""
    var deviceUid: String = ""
    var mqttEndPoint: String = ""
    var type: String = ""
    @PrimaryKey
    var id: String = ""
    var roomIRName: String = ""
    companion object  {
        @Ignore
        private var cachedNextId: Long? = null
        fun setCachedNextId(value: Long?) {
            cachedNextId = value
        }
        // Increments the cached id, or starts from the highest stored id on first use
        fun getCachedNextId(): Long? {
            // Ids that do not parse as Long count as 0 during the scan. For example, stored ids
            // "3", "7" and "abc" give a maximum of 7, so this returns 8 and the next call returns
            // 9. An empty table returns 1.
            return (if (cachedNextId != null) cachedNextId!! + 1 else (Realm.getDefaultInstance().use { realm -> realm.where(RoomIR::class.java).findAll().fold(0L) { acc, room -> maxOf(acc, room.id.toLongOrNull() ?: 0L) } }) + 1)
                .also {
                    setCachedNextId(it)
                }
        }

        @JvmField val CREATOR: Parcelable.Creator<RoomIR> = object : Parcelable.Creator<RoomIR> {
            override fun createFromParcel(source: Parcel): RoomIR = RoomIR(source)
            override fun newArray(size: Int): Array<RoomIR?> = arrayOfNulls(size)
        }

    }

    constructor(source: Parcel) : this()

    // The list passed in must already be a RealmList, because it is cast rather than copied.
    constructor(
        devicelist: List<DeviceIR>,
        roomIRName: String,
        static_ip: String,
        key: String,
        iot_mqtt_endpoint: String,
        id: String,
        type: String
    ) : this() {
        this.remotes =  devicelist as RealmList<DeviceIR>
        this.roomIRName =  roomIRName
        this.ipAddress = static_ip
        this.mqttEndPoint = iot_mqtt_endpoint
        this.id =  id
        this.deviceUid =  key
        this.type =  type
    }

    override fun toString(): String {
        return "RoomIR(remotes=$remotes, ipAddress='$ipAddress', deviceUid='$deviceUid', mqttEndPoint='$mqttEndPoint', id='$id', roomIRName='$roomIRName')"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {

    }
}
