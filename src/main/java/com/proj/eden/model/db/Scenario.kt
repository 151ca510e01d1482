/*
 * Realm-stored named scenario holding a list of buttons, empty when built without arguments.
 */
package com.proj.eden.model.db

import io.realm.RealmList
import io.realm.RealmObject

open class Scenario(name: String, button: RealmList<Button>):RealmObject(){
    var button: RealmList<Button>
    var name:String
    init {
        this.name = name
        this.button = button
    }
    constructor() : this("",RealmList())

}
