/*
 * Stores a room in Realm, keyed by name, grouping camera devices with the room's IP address and
 * MQTT endpoint. The companion holds one shared next-id counter that queries the database only on
 * its first read and afterwards just increments in memory.
 */
package com.proj.eden.model.camera

import android.os.Parcel
import android.os.Parcelable
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class CameraRoom () : RealmObject(), Parcelable {

    var cameraDevice: RealmList<CameraDevice> = RealmList<CameraDevice>()

    @PrimaryKey
    var roomCameraName : String = ""

    /**
     * Both are lateinit, so reading one before it is assigned, as after the no-argument
     * constructor, throws UninitializedPropertyAccessException.
     */
    lateinit var ipAddress : String
    lateinit var mqttEndPoint : String

    constructor(devicelist: List<CameraDevice>, roomCameraName: String, static_ip:String,iot_mqtt_endpoint:String ) : this() {
        // devicelist must already be a RealmList, since the cast throws ClassCastException for any
        // other List.
        this.cameraDevice = devicelist as RealmList<CameraDevice>
        this.roomCameraName = roomCameraName
        this.ipAddress = static_ip
        this.mqttEndPoint = iot_mqtt_endpoint
    }

    constructor(source: Parcel) : this()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CameraRoom> = object : Parcelable.Creator<CameraRoom> {
            override fun createFromParcel(source: Parcel): CameraRoom = CameraRoom(source)
            override fun newArray(size: Int): Array<CameraRoom?> = arrayOfNulls(size)
        }

        // Each read advances the cached id; on first use it starts after the highest stored id, or at 1.
        @Ignore
        var cachedNextId: Long? = null
            get() {
                val currCachedNextId: Long?
                if (field != null) {
                    currCachedNextId = field?.plus(1)
                } else {
                    var nextId = 1L
                    // use closes the Realm instance once the max is read, and max yields null when
                    // no rows exist.
                    val max = Realm.getDefaultInstance()?.use { it.where(CameraRoom::class.java)?.max("id") }
                    if (max != null) {
                        // For example, a stored max of 4 makes the first read return 5 and the
                        // next return 6.
                        nextId = 1L + max.toLong()
                    }
                    currCachedNextId = nextId
                }
                cachedNextId = currCachedNextId
                return currCachedNextId
            }
    }

}
