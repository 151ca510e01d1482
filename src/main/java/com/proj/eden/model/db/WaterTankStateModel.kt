/*
 * Realm-stored water tank record for one device, keyed by id, holding state, pin, level, height,
 * trigger, retry and run settings as integers.
 */
package com.proj.eden.model.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class WaterTankStateModel(
        @PrimaryKey
        var id: String,
                               var deviceId: String,
                               var state: Int = -1,
                               var pin: Int = 1,
                               var level: Int = 0,
                               var height: Int = 0,
                               var stop_trigger:Int = 0,
                               var start_trigger:Int = 0,
                               var autostart:Int = 0,
                               var dryrun:Int = 0,
                               var retry_count:Int = 0,
                               var retry_timer:Int = 0
)
    : RealmObject() {





    /**
     * Realm's no-argument constructor sets pin to 0 and level to -1, unlike the parameter defaults
     * of 1 and 0.
     */
    constructor() : this("", "", -1, 0, -1, 0, 0, 0, 0, 0, 0, 0)
}
