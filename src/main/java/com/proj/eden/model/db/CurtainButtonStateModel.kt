/*
 * Realm row storing a curtain button's state, pin and time under id.
 */
package com.proj.eden.model.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CurtainButtonStateModel (
    @PrimaryKey var id: String,
    var deviceId: String,
    var state:Int,
    var pin:Int,
    var time:Int
) : RealmObject() {
    /**
     * Default time is 5000; state starts at -1.
     */
    constructor() : this ("", "", -1, 0, 5000)
}
