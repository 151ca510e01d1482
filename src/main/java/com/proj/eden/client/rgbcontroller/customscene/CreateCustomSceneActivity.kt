package com.proj.eden.client.rgbcontroller.customscene

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.proj.eden.R
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import com.proj.eden.util.AppUtil
import kotlin.system.exitProcess

/**
 * Activity whose layout provides the back button; its onStop shuts the whole app down when it
 * stops because the display turned off, and otherwise stops normally.
 */
class CreateCustomSceneActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_custom_scene)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
    }

    override fun onStop() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        var isScreenOn = false
        // From KITKAT_WATCH (API 20) on, isInteractive gives the screen state; older devices fall
        // back to the deprecated isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive
        } else {
            isScreenOn = powerManager.isScreenOn
        }
        // Only when the display is off, both AWS services are stopped, every activity in this
        // task's affinity is finished, and the process ends with exitProcess(0), so super.onStop
        // below runs only while the screen is on.
        if (!isScreenOn) {
            stopService(Intent(this , AwsIRServiceClass::class.java))
            stopService(Intent(this , AwsServiceClass::class.java))
            Log.d("RgbCont Stop -->" , "Executed")
            finishAffinity()
            AppUtil.hideKeyboard(this)
            exitProcess(0)
        }
        super.onStop()
    }
}
