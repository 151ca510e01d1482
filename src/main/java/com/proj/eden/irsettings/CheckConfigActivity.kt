/*
 * Lets the user step through candidate IR keys, send test commands for the selected one through
 * CloudIRConfigService, and save that key as a new remote in a room. All inputs arrive as intent
 * extras in onCreate, and a 1-based cursor, count, picks the key every button uses as
 * keys[count-1]. Saving stores a DeviceIR in the room through RealmController, pushes all IR rooms
 * to FirebaseIRController and opens MainActivity. The state field works as in AddDeviceActivity:
 * it is cleared on save and back, set on resume, and read 100 ms after onStop to decide whether to
 * stop the AWS services and exit the process.
 */
package com.proj.eden.irsettings

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.proj.eden.FirebaseIRController
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.client.MainActivity
import com.proj.eden.model.ir.DeviceIR
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import com.proj.eden.service.irconfig.CloudIRConfigService
import kotlinx.android.synthetic.main.activity_check_config.*
import java.util.Random
import kotlin.math.abs
import kotlin.system.exitProcess

class CheckConfigActivity : AppCompatActivity() {

    lateinit var keys:ArrayList<String>
    var room_name=""
    var device_name=""
    var type=""
    var deviceid=""
    var homeid=""
    var brand_name=""
    /**
     * True while leaving this screen should count as the app going away; the delayed onStop check
     * reads it.
     */
    var state:Boolean=true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_config)

        // Each extra is unwrapped with !!, so a missing one throws here and the screen never
        // opens.
        keys=intent.getStringArrayListExtra("keys")!!
        type = intent.getStringExtra("type")!!
        room_name = intent.getStringExtra("roomname")!!
        deviceid = intent.getStringExtra("deviceid")!!
        homeid = intent.getStringExtra("homeid")!!
        brand_name = intent.getStringExtra("brand_name")!!

        // For type "ac" the volume test is swapped for a power-on test and the two labels are
        // rewritten.
        if (type=="ac"){
            fir_text.setText("Power OFF")
            sec_text.setText(" Power ON")
            poweron_test.visibility= View.VISIBLE
            volUp_test.visibility= View.GONE
        }

        var size=keys.size
        // count is local to onCreate and captured by the listeners, so it starts again at 1
        // whenever the activity is recreated.
        var count:Int=1
        selected.setText(count.toString())
        Toast.makeText(applicationContext,"Press Buttons to Check", Toast.LENGTH_SHORT).show()
        total.setText(size.toString())

        tested.setOnClickListener {
            val service =  Intent(this, CloudIRConfigService::class.java)
            // The "tested" step sends key, type and brand but no device id, unlike the step "3"
            // test buttons.
            service.putExtra("step","tested")
            service.putExtra("key",keys[count-1])
            service.putExtra("type",type)
            service.putExtra("brand_name",brand_name)
            startService(service)
        }

        prev.setOnClickListener {
            // Keeps the cursor at 1 or above; at 1 only a toast is shown.
            if (count==1){
                Toast.makeText(applicationContext,"Minimum Reached",Toast.LENGTH_SHORT).show()
            }else if(count<=size){
                count-=1
                selected.setText(count.toString())
            }
        }

        next.setOnClickListener {
            // Stops at size: with 3 keys, presses from 1 go to 2, then 3, then show the toast.
            if (count==size){
                Toast.makeText(applicationContext,"Maximum Reached",Toast.LENGTH_SHORT).show()
            }else if(count>=1){
                count+=1
                selected.setText(count.toString())
            }
        }

        // Each test button sends step "3" with the current key, device id, type and a button name;
        // the three differ only in that name and the toast text.
        power_test.setOnClickListener {
            val service =  Intent(this, CloudIRConfigService::class.java)
            service.putExtra("step","3")
            service.putExtra("key",keys[count-1])
            service.putExtra("device_id",deviceid)
            service.putExtra("type",type)
            service.putExtra("button","power")
            startService(service)
            Toast.makeText(applicationContext,"Check Power of Appliance..",Toast.LENGTH_SHORT).show()
        }

        volUp_test.setOnClickListener {
            val service =  Intent(this, CloudIRConfigService::class.java)
            service.putExtra("step","3")
            service.putExtra("key",keys[count-1])
            service.putExtra("device_id",deviceid)
            service.putExtra("type",type)
            service.putExtra("button","volUp")
            startService(service)
            Toast.makeText(applicationContext,"Check Volume of Appliance..",Toast.LENGTH_SHORT).show()
        }

        poweron_test.setOnClickListener {
            val service =  Intent(this, CloudIRConfigService::class.java)
            service.putExtra("step","3")
            service.putExtra("key",keys[count-1])
            service.putExtra("device_id",deviceid)
            service.putExtra("type",type)
            service.putExtra("button","20cool")
            startService(service)
            Toast.makeText(applicationContext,"Check Power of Appliance..",Toast.LENGTH_SHORT).show()
        }

        // Asks for a device name in a dialog; the cancel button closes the screen without saving
        // anything.
        save.setOnClickListener {

            val dialogBuilder = AlertDialog.Builder(this,R.style.dialogStyle)
            val inflater: LayoutInflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialogView: View = inflater.inflate(R.layout.dialog_add, null)

            val dialog = dialogBuilder.setView(dialogView).create()
            dialog.show()

            dialog.findViewById<TextView>(R.id.dialog_add_title)!!.setText("Enter Device Name")
            dialog.findViewById<MaterialButton>(R.id.dialog_add_cancel)!!.setOnClickListener {
                Toast.makeText(applicationContext,"Closing the Configuration",Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                finish()
            }

            dialog.findViewById<MaterialButton>(R.id.dialog_add_save)!!.setOnClickListener {
                // Uppercased before the empty check, so "tv" is stored as "TV".
                device_name = dialog.findViewById<EditText>(R.id.edittext)!!.text.toString().uppercase()

                if (device_name != "") {
                    // Cleared before navigating away so the delayed onStop check does not end the
                    // process.
                    state=false
                    Toast.makeText(applicationContext,"Saving Configuration ",Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                    // Random identifier for the new remote, stored as a decimal string.
                    val id=abs(Random().nextLong())
                    val deviceIR = DeviceIR(device_name, deviceid, type, keys[count-1], brand_name, id.toString())

                    // Read, append, write back: the room is fetched by name, the remote is added
                    // to its remotes, and the whole room is saved.
                    val roomIR = RealmController.getInstance().getRoomIR(room_name)
                    roomIR.remotes.add(deviceIR)
                    RealmController.getInstance().saveRoomIR(roomIR)

                    // Uploads every IR room, not only the changed one, under homeid.
                    FirebaseIRController().updateData(homeid, RealmController.getInstance().allIRRooms)

                    val intent= Intent(this, MainActivity::class.java)
                    startActivity(intent)

                    finish()

                } else {

                    Toast.makeText(applicationContext, "Enter a Valid Device Name", Toast.LENGTH_SHORT)
                        .show()

                }

            }
        }

        ivBack.setOnClickListener {
            onBackPressed()
        }


    }

    override fun onStop() {
        val handler = Handler(Looper.getMainLooper());
        // 100 ms after the stop, if notify_check is set and state is still true, both AWS services
        // are stopped, every activity in the task is finished and the process ends.
        handler.postDelayed({
            Log.d("selectevicenotify-->",MainActivity.notify_check.toString()+state.toString())
            if (MainActivity.notify_check && state){
                try {
                    stopService(Intent(this, AwsIRServiceClass::class.java))
                    stopService(Intent(this, AwsServiceClass::class.java))
                    Log.d("TVact Stop -->","Executed")
                }catch(e:Exception){
                    e.printStackTrace()
                }
                Log.d("loggingg-->","executed")

                finishAffinity();

                exitProcess(0)
            }

        }, 100)
        super.onStop()
    }

    override fun onBackPressed() {
        // Clears state first so the stop that follows this exit leaves the process running.
        state=false
        finish()
        super.onBackPressed()
    }

    override fun onResume() {
        // Set again each time the screen returns, so a later stop that is not a back press or a
        // save can trigger the exit once more.
        state=true
        super.onResume()
    }


}
