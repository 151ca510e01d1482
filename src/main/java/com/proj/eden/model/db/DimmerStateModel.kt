/*
 * Realm row storing a dimmer's state, pin and reg for a device, keyed by id.
 */
package com.proj.eden.model.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class DimmerStateModel (
    @PrimaryKey var id: String,
    var deviceId: String,
    var state:Int,
    var pin:Int,
    var reg:Int
) : RealmObject() {
    constructor() : this ("", "", -1, 0, -1)
}
