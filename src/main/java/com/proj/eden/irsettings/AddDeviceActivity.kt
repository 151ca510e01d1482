/*
 * Hosts the device list for one room and decides, when the screen stops, whether to shut the whole
 * app down. The room id arrives as an intent extra and is handed to AllDevicesFragment in the
 * container. Back presses use the shared count: at zero the activity finishes, otherwise the
 * default back handling runs. The shared state flag is cleared on each deliberate exit, set again
 * on resume, and read together with MainActivity.notify_check 100 ms after onStop.
 */
package com.proj.eden.irsettings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.proj.eden.R
import com.proj.eden.addFragment
import com.proj.eden.client.MainActivity
import com.proj.eden.irsettings.fragments.AllDevicesFragment
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import kotlinx.android.synthetic.main.activity_add_device.*
import kotlin.system.exitProcess

class AddDeviceActivity : AppCompatActivity() {

    /**
     * count and state live in the companion, so every instance of this activity shares them for
     * the life of the process.
     */
    companion object {
        const val ROOM_ID = "roomID"
        var count:Int =0
        var state=true
        @JvmStatic
        fun start(context: Context, roomId: String) {
            val intent = Intent(context, AddDeviceActivity::class.java)
                .putExtra(ROOM_ID, roomId)
            context.startActivity(intent)
        }
    }

    var roomId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)
        // Throws if the activity was started without ROOM_ID, so start is the expected entry
        // point.
        roomId = intent.getStringExtra(ROOM_ID)!!
        addFragment(AllDevicesFragment.newInstance(roomId), R.id.container)

        ivBack.setOnClickListener {
            state=false
            this.finish()
        }
    }

    override fun onBackPressed() {
        Log.d("backscount",count.toString())
        // With count 1, one press lowers it to 0 and runs the default handling; the next press
        // finishes the activity.
        if (count==0){

            state=false
            this.finish()

        }else{
            count-=1
            super.onBackPressed()
        }

    }

    override fun onStop() {
        val handler = Handler(Looper.getMainLooper());
        // Only when the delayed check still sees state true (the user did not leave through back
        // or ivBack) are both AWS services stopped, the task finished and the process ended.
        handler.postDelayed({
            Log.d("adddevicenotify-->",MainActivity.notify_check.toString()+state.toString())
            if (MainActivity.notify_check && state){
                try {
                    this.stopService(Intent(this, AwsIRServiceClass::class.java))
                    this.stopService(Intent(this, AwsServiceClass::class.java))
                    Log.d("adddevice Stop -->","Executed")
                }catch(e:Exception){
                    e.printStackTrace()
                }
                Log.d("loggingg-->","executed")

                this.finishAffinity();

                exitProcess(0)
            }

        }, 100)
        super.onStop()
    }

    override fun onResume() {
        state=true
        Log.d("addonresume",state.toString())
        super.onResume()
    }
}
