/*
 * Realm-stored device that also serves as a Parcelable and a tree-view item, holding its buttons,
 * IP, UID, dim flag, type and MQTT endpoint.
 */
package com.proj.eden.model.db

import android.os.Parcel
import android.os.Parcelable

import com.proj.eden.R

import io.realm.RealmList
import io.realm.RealmObject

import tellh.com.recyclertreeview_lib.LayoutItemType

open class Device() : RealmObject(), Parcelable, LayoutItemType {
    var type : String= "";
    /**
     * Tells the tree-view adapter to inflate adapter_item_device for this node.
     */
    override fun getLayoutId(): Int {
        return R.layout.adapter_item_device
    }

    var id: Long = 0
    /**
     * Set only by the secondary constructor; reading these before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var buttons: RealmList<Button>
    lateinit var ipAddress: String
    lateinit var deviceUid: String
    /**
     * Dim flag kept as text, defaulting to "false".
     */
    var dim: String = "false"
    lateinit var mqttEndPoint: String;

    constructor(buttonList: List<Button>, static_ip:String, key:String, iot_mqtt_endpoint:String, dim: String, type: String):this(){
        // The cast throws ClassCastException unless buttonList is already a RealmList.
        this.buttons = buttonList as RealmList<Button>;
        this.ipAddress = static_ip;
        this.mqttEndPoint = iot_mqtt_endpoint;
        this.deviceUid = key
        this.dim = dim
        this.type = type;
    }

    constructor(source: Parcel) : this()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Device> = object : Parcelable.Creator<Device> {
            override fun createFromParcel(source: Parcel): Device = Device(source)
            override fun newArray(size: Int): Array<Device?> = arrayOfNulls(size)
        }
    }
}
