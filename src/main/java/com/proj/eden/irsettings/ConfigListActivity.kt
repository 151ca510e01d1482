/*
 * Shows the IR remote brands passed in the launching intent and lets the user pick one, either by
 * tapping the list or by choosing from the spinner. A tap shows a blocking dialog and subscribes
 * once to AwsSteptwoSubs on RxBus. It then starts CloudIRConfigService for step "2" with the brand
 * name, and the first event that arrives closes the dialog and opens CheckConfigActivity with the
 * received keys. The Next button instead passes the chosen brand to SelectRemoteActivity. The
 * state flag is cleared before each in-app navigation and set again in onResume, so the delayed
 * check posted from onStop can tell leaving the app apart from moving to another screen.
 */
package com.proj.eden.irsettings

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.RxBus
import com.proj.eden.client.MainActivity
import com.proj.eden.client.irsettings.fragments.ChooseRemoteBrandAdapter
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import com.proj.eden.service.irconfig.AwsSteptwoSubs
import com.proj.eden.service.irconfig.CloudIRConfigService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotlin.system.exitProcess

class ConfigListActivity : AppCompatActivity() {
    /**
     * Set by a list tap or a spinner selection; it can still be unset when Next is pressed, which
     * is why Next checks isInitialized first.
     */
    lateinit var brand_name: String
    /**
     * Filled only from the AwsSteptwoSubs event, then forwarded unchanged to CheckConfigActivity.
     */
    lateinit var keys: ArrayList<String>
    lateinit var room_id: String
    lateinit var device_id: String
    lateinit var homeid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config_list)
        val type = intent.getStringExtra("type")
        // The !! on these extras makes the activity throw if the intent lacks room_id, deviceid,
        // homeid or list; type may still be null here, but Next applies !! to it later.
        room_id = intent.getStringExtra("room_id")!!
        device_id = intent.getStringExtra("deviceid")!!
        homeid = intent.getStringExtra("homeid")!!
        val data_list: ArrayList<String> = intent.getStringArrayListExtra("list")!!
        Log.d("data_list", data_list.toString())
        if(data_list.isNotEmpty()){
            Toast.makeText(this, "Please select brand..", Toast.LENGTH_SHORT).show()
        }else{
            Toast.makeText(this, "No Data Found", Toast.LENGTH_SHORT).show();
        }

        // display the array elements using ArrayAdapter
        val adapter = ArrayAdapter(this, R.layout.adapter_item_list, data_list)

        findViewById<ListView>(R.id.config_list).adapter = adapter

        findViewById<ListView>(R.id.config_list).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A full-screen dialog that cannot be cancelled; it stays up until the
                // subscription below dismisses it.
                val dialog = Dialog(this@ConfigListActivity, android.R.style.Theme_Black)
                val parent = LayoutInflater.from(this@ConfigListActivity).inflate(R.layout.remove_border, null)
                dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog!!.setCancelable(false)
                dialog!!.window?.setBackgroundDrawableResource(R.color.transparent1)
                dialog!!.setContentView(parent)
                dialog.show()

                Toast.makeText(this@ConfigListActivity, "${data_list[position]} Selected", Toast.LENGTH_SHORT).show();
                brand_name = data_list[position].toString()

                // the service publishes the brand's keys; CheckConfigActivity tests them
                RxBus.listen(AwsSteptwoSubs::class.java).take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<AwsSteptwoSubs> {
                        // take(1) handles only the first event after this tap. The subscription is
                        // made before the service is started, so an event published as soon as the
                        // service runs is not missed.
                        override fun accept(subs: AwsSteptwoSubs) {
                            dialog.dismiss()
                            keys = subs.keys
                            // Cleared so that the onStop check does not quit the app when
                            // CheckConfigActivity covers this screen.
                            state = false
                            val checkIntent = Intent(this@ConfigListActivity, CheckConfigActivity::class.java)
                            checkIntent.putStringArrayListExtra("keys", keys)
                            checkIntent.putExtra("type", type)
                            checkIntent.putExtra("roomname", room_id)
                            checkIntent.putExtra("deviceid", device_id)
                            checkIntent.putExtra("homeid", homeid)
                            checkIntent.putExtra("brand_name", brand_name)
                            startActivity(checkIntent)
                        }
                    })

                // ask the config service to load the remotes of the selected brand
                val serviceIntent = Intent(this@ConfigListActivity, CloudIRConfigService::class.java)
                // The service receives the step as the string "2", plus the brand text taken from
                // the same list position that was tapped.
                serviceIntent.putExtra("step", "2")
                serviceIntent.putExtra("name", data_list[position].toString())
                startService(serviceIntent)

                Toast.makeText(this@ConfigListActivity, "Loading Resources..", Toast.LENGTH_SHORT).show();
            }

        })
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }

        })
        findViewById<MaterialButton>(R.id.btnNext).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Rejects both a brand that was never set and an empty brand string.
                if(!this@ConfigListActivity::brand_name.isInitialized || brand_name.length == 0){
                    Toast.makeText(this@ConfigListActivity, "Please select a brand", Toast.LENGTH_SHORT).show()
                }else {
                    // Cleared for the same reason as before CheckConfigActivity: opening the next
                    // screen must not count as leaving the app.
                    state = false
                    SelectRemoteActivity.start(
                        this@ConfigListActivity,
                        room_id,
                        device_id,
                        homeid,
                        type!!,
                        brand_name
                    )
                }
            }

        })

        val adapter1 = ChooseRemoteBrandAdapter(applicationContext, data_list)
        findViewById<AppCompatSpinner>(R.id.spinner_remote_brand).adapter = adapter1
        findViewById<AppCompatSpinner>(R.id.spinner_remote_brand).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // A spinner choice only records the brand; unlike a list tap, it loads no keys and
            // opens nothing until Next is pressed.
            brand_name = data_list.get(position)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

    }
    }

    /**
     * Posts a check that runs 100 ms after the stop. If another screen of this app has been opened
     * by then, state is false and nothing happens; only when MainActivity.notify_check and state
     * are both true are the services stopped and the app shut down.
     */
    override fun onStop() {
        // if the app was sent to the background from here, stop the services and quit
        Handler(Looper.getMainLooper()).postDelayed(
            {
                Log.d("selectevicenotify-->",MainActivity.notify_check.toString()+state.toString())
                if (MainActivity.notify_check && state) {
                    try {
                        stopService(Intent(this, AwsIRServiceClass::class.java))
                        stopService(Intent(this, AwsServiceClass::class.java))
                        Log.d("TVact Stop -->", "Executed")
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                    Log.d("loggingg-->","executed")
                    // finishAffinity closes every activity in this task, and exitProcess(0) then
                    // ends the process.
                    finishAffinity()
                    exitProcess(0)
                }
            }, 100
        )
        super.onStop()
    }

    /**
     * True while this screen is in front; set false before back navigation or any in-app
     * navigation, and set true again in onResume.
     */
    var state = true

    override fun onBackPressed() {
        // Cleared before finishing so that the stop caused by going back is not treated as the app
        // being sent to the background.
        state = false
        finish()
        super.onBackPressed()
    }

    override fun onResume() {
        // Returning to this screen re-arms the background check in onStop.
        state = true
        super.onResume()
    }
}
