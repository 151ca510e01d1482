/*
 * Realm row for a device's RGB entry, keyed by dbid rather than id; all fields are strings.
 */
package com.proj.eden.model.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RGBStateModel (
    @PrimaryKey var dbid: String,
    var deviceId: String,
    var id: String,
    var i:String,
    var no:String,
    var t1:String,
    var t2:String = "0",
    var c1:String,
    var c2:String = "",
    var c3:String = "",
    var c4:String = "",
    var c5:String = ""
): RealmObject() {
    /**
     * Sets t1 to "0" and all else, t2 included, to empty.
     */
    constructor() : this ("", "", "", "", "", "0", "", "", "", "", "", "")

}
