/*
 * Sets up a configuration screen: onCreate copies the "firebasedata" parcelable list from the
 * launching intent into a companion field, then adds a WifiSetting fragment to the container view.
 * Back presses finish the activity once the framework fragment back stack is empty.
 */
package com.proj.eden.configuration.ui.activity

import android.app.FragmentManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.proj.eden.R
import com.proj.eden.addFragment
import com.proj.eden.configuration.ui.activity.fragments.WifiSetting
import com.proj.eden.model.FirebaseConfigModel

class ConfigurationActivity : AppCompatActivity() {

    var roomId : String = ""
    lateinit var roomName : String
    var boardId : Long = 0
    lateinit var boardName : String
    lateinit var currentSsid : String

    companion object {

        /**
         * Shared by all instances, so it keeps the last stored list when a later launch carries no
         * extras.
         */
        var firebaseConfigList : List<FirebaseConfigModel> = ArrayList()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration)
        if (getIntent()!=null && getIntent().extras!=null) {
            firebaseConfigList = getIntent().getParcelableArrayListExtra<FirebaseConfigModel>("firebasedata") ?: ArrayList()
        }
        addFragment(WifiSetting(),R.id.container)
    }

    override fun onBackPressed() {
        val fragmentManager: FragmentManager = fragmentManager
        val fragmentCount = fragmentManager.backStackEntryCount
        if (fragmentCount == 0)
            finish()
        else
            super.onBackPressed()
    }
}
