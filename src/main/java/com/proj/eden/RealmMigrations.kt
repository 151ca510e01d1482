/*
 * Realm schema migration. Upgrading from schema version 0 adds an Int field "reg" to
 * ButtonStateModel, and any other old version leaves the schema unchanged.
 */
package com.proj.eden

import android.util.Log

import io.realm.DynamicRealm
import io.realm.RealmMigration

class RealmMigrations : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        Log.e("TAG", "migrate: above")
        Log.e("TAG", "migrate: version$oldVersion")
        if (oldVersion == 0L) {
            Log.e("TAG", "migrate: called")
            // The !! throws if ButtonStateModel is absent from the schema.
            schema.get("ButtonStateModel")!!
                .addField("reg", Int::class.java)
        }
    }
}
