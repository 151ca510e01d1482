/*
 * Runs one setup attempt for a device and records the result. It reads Wi-Fi credentials and
 * device identifiers from the launch intent, posts the home network name and password to the
 * device's local RPC service, and reads the "type" field of the reply. Depending on that type it
 * adds a board with buttons, an IR blaster or an RGB device to the stored room, saves the room,
 * pushes every room to Firebase, puts the phone's Wi-Fi back and then reopens MainActivity after
 * timed screen steps. The fields are filled once in onCreate and then read by the asynchronous
 * callback and by restoreNetwork.
 */
package com.proj.eden.client.deviceconfigstatus

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.ybq.android.spinkit.SpinKitView
import com.github.ybq.android.spinkit.style.DoubleBounce
import com.google.gson.JsonObject
import com.proj.eden.FirebaseController
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.client.MainActivity
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.db.Board
import com.proj.eden.model.db.Button
import com.proj.eden.model.db.Device
import com.proj.eden.model.db.RgbDevice
import com.proj.eden.model.ir.DeviceIR
import com.proj.eden.model.ir.RoomIR
import com.proj.eden.network.RestApi

import io.realm.RealmList

import java.util.UUID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each instance handles one attempt. Success ends by finishing the activity; failure leaves it
 * open with the spinner hidden.
 */
class DeviceConfigStatusActivity : AppCompatActivity() {

    /**
     * Filled from intent extras in onCreate and read later by the response callback, which builds
     * the stored records from deviceID and ipAddresss.
     */
    var ssid:String=""
    var pwd:String=""
    var roomId:String=""
    var deviceType:String=""
    var deviceID:String=""
    var ipAddresss:String=""
    var home_id:String=""

    /**
     * Holds the id of the network the phone was on when onCreate ran. It stays at 10101 only when
     * Wi-Fi was off at that point, and restoreNetwork reads an unchanged 10101 as the signal to
     * switch Wi-Fi off again.
     */
    var netid=10101

    companion object{
        @JvmStatic
        fun start(context: Context,ssid:String,pwd:String,roomId:String,deviceType:String,deviceID:String,ipAddresss:String){
            val intent=Intent(context,DeviceConfigStatusActivity::class.java)
                .putExtra(WIFI_SSID,ssid)
                .putExtra(WIFI_PWD,pwd)
                .putExtra(ROOM_ID,roomId)
                .putExtra(DEVICE_TYPE,deviceType)
                .putExtra(DEVICE_ID,deviceID)
                .putExtra(WIFI_IP,ipAddresss)
            Log.e(TAG, "start: $deviceType", )
            context.startActivity(intent)
        }

        /**
         * These keys are shared between start and onCreate, so renaming one breaks the other
         * unless both change together.
         */
        val WIFI_SSID="WIFI_SSID"
        val WIFI_PWD="WIFI_PWD"
        val ROOM_ID="ROOM_ID"
        val DEVICE_TYPE="DEVICE_TYPE"
        val DEVICE_ID="DEVICE_ID"
        val WIFI_IP="WIFI_IP"
        val TAG="ConfigStatusActivity"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device_config_status)

        // Each !! throws NullPointerException if the extra is missing, so the activity crashes
        // before any network work starts.
        ssid=intent.getStringExtra(WIFI_SSID)!!
        pwd=intent.getStringExtra(WIFI_PWD)!!
        roomId=intent.getStringExtra(ROOM_ID)!!
        deviceType=intent.getStringExtra(DEVICE_TYPE)!!
        deviceID=intent.getStringExtra(DEVICE_ID)!!
        ipAddresss=intent.getStringExtra(WIFI_IP)!!
        // Used only as the key under which FirebaseController.updateData stores the full room
        // list.
        home_id= SharedPrefs(this).getUniqueIdentifier()
        Log.e(TAG, "onCreate:device info => ssid -> $ssid  roomId is -> $roomId device type -> $deviceType device id -> " +
                " $deviceID  ip address -> $ipAddresss ", )

        //connect to the device
        val wifiManager: WifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // If Wi-Fi is off it is switched on and netid keeps its starting value. Otherwise the id
        // of the current network is recorded so restoreNetwork can tell the two cases apart.
        if(!wifiManager!!.isWifiEnabled){
            wifiManager!!.setWifiEnabled(true)


        }
        else{
            val wifiInfo: WifiInfo =wifiManager.connectionInfo
            netid=wifiInfo.networkId

        }


        // connecttolocal only enqueues the request, so onCreate returns right away and the spinner
        // below is set up while the call is in flight. Retrofit delivers the result on the main
        // thread, which lets the callbacks touch views directly.
        connecttolocal(ssid,pwd,wifiManager,netid)
        val doubleBounce = DoubleBounce()
        doubleBounce.color = resources.getColor(R.color.selected)

        findViewById<SpinKitView>(R.id.spin_kit).setIndeterminateDrawable(doubleBounce)
    }

    /**
     * Sends a JSON object {"ssid": ..., "pass": ...} through invokerpc. Exactly one of onResponse
     * or onFailure then runs, and each branch finishes by calling restoreNetwork once.
     */
    fun connecttolocal(ssid: String, pass:String,wm :WifiManager,netwrk :Int) {
        val json = JsonObject()
        json.addProperty("ssid",ssid)
        json.addProperty("pass",pass)

        Log.d("json :","ssid -> $ssid")
        RestApi.localService("http://192.168.4.1/rpc/").invokerpc(json)
            .enqueue(object: Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>?,
                    response: Response<JsonObject>?
                ) {
                    Log.e(TAG, "onResponse:res ${response?.body()}")
                    Log.e(TAG, "onResponse:res ${response?.errorBody()?.string()}")

                    // A non-null response can still carry an HTTP error code. In that case body()
                    // is null, the !! on the next lines throws, and the catch block sends the flow
                    // to configFailed.
                    if(response!=null) {
                        try {
                            // The Wi-Fi step is shown as soon as any response arrives, before the
                            // type has been checked.
                            findViewById<LinearLayout>(R.id.containerWifi).visibility = View.VISIBLE
                            val res = response.body()!!.get("type").asString
                            Log.e(TAG, "res $res")
                            // These 21 type codes share the button-board path. "EDEN_IR" and
                            // "EDEN_RGB" have their own branches, and any other value, including a
                            // different letter case, fails.
                            if (res.equals("EDEN_4") || res.equals("EDEN_3") || res.equals("EDEN_2") || res.equals("EDEN_4F") || res.equals("EDEN_P") || res.equals("EDEN_C") || res.equals("EDEN_S2") || res.equals("EDEN_S4") || res.equals("EDEN_S4F1") || res.equals("EDEN_S6F1") || res.equals("EDEN_S8F2") || res.equals("EDEN_SC") || res.equals("EDEN_S6") || res.equals("EDEN_T2") || res.equals("EDEN_T1") || res.equals("EDEN_T4") || res.equals("EDEN_TF") || res.equals("EDEN_PM") || res.equals("EDEN_4D") || res.equals("EDEN_VD") || res.equals("EDEN_S3")) {
                                Log.e(TAG, "onResponse: inside type $res")
                                // "pin" is a comma-separated list. For example, "12,14,5" gives
                                // three Buttons with pin numbers 12, 14 and 5, names "1", "2" and
                                // "3", and the raw text of each pin. An entry such as " 14" or "x"
                                // makes toInt throw, which is caught before anything is saved.
                                val pin = response.body()!!.get("pin").asString
                                val buton = RealmList<Button>()
                                val device = RealmList<Device>()
                                val board = RealmList<Board>()
                                val pinArr = pin.split(",").toTypedArray()
                                for (i in 0 until pinArr.size) {
                                    buton.add(
                                        Button(
                                            deviceID,
                                            pinArr[i].toInt(),
                                            0,
                                            "${i + 1}",
                                            ipAddresss,
                                            "mqtt-broker.example:8883",
                                            pinArr[i]
                                        )
                                    )
                                }
                                // A single Device wraps every button, together with the reported
                                // type res.
                                device.add(
                                    Device(
                                        buton,
                                        ipAddresss,
                                        deviceID,
                                        "mqtt-broker.example:8883",
                                        "",
                                        res
                                    )
                                )

                                //checking for curtain update
                                var curtain = RealmController.getInstance().getRoom(roomId).boards
                                // The new Board takes the current count as its index and count+1
                                // in its label. With two boards already in the room it gets index
                                // 2 and the name "Board 3", or "Curtain 3" if res contains
                                // "CURTAIN".
                                if (res.contains("CURTAIN")) {
                                    curtain.add(
                                        Board(
                                            curtain.size.toLong(),
                                            device,
                                            "Curtain ${curtain.size + 1}",
                                            UUID.randomUUID().toString()
                                        )
                                    )

                                } else
                                    curtain.add(
                                        Board(
                                            curtain.size.toLong(),
                                            device,
                                            "Board ${curtain.size + 1}",
                                            UUID.randomUUID().toString()
                                        )
                                    )
                                // The room is fetched again, the extended board list is assigned
                                // back, and the room is saved before every room is read back and
                                // sent to Firebase, so the upload includes the new board.
                                val room = RealmController.getInstance().getRoom(roomId)
                                room.boards = curtain
                                RealmController.getInstance().saveRoom(room)
                                val rooms = RealmController.getInstance().getAllRooms()
                                FirebaseController().updateData(home_id, rooms)

                                //enable the network
                                restoreNetwork(wm)


                                // Timeline after a successful save: the data step appears now, the
                                // finish step at 3 s, and at 4 s MainActivity is opened with its
                                // two static flags cleared and this activity is finished. A plain
                                // Handler() posts to the looper of the thread it is created on,
                                // which here is the main thread.
                                findViewById<LinearLayout>(R.id.containerData).visibility=View.VISIBLE
                                Handler().postDelayed(object :Runnable{
                                    override fun run() {
                                        findViewById<LinearLayout>(R.id.containerFinish).visibility=View.VISIBLE
                                    }

                                },3000)


                                Handler().postDelayed(object :Runnable{
                                    override fun run() {
                                        Toast.makeText(this@DeviceConfigStatusActivity,"Saving Configuration..",Toast.LENGTH_SHORT).show()

                                        MainActivity.Companion.scenario_check=false
                                        MainActivity.frag_selected = false
                                        val inet=Intent(this@DeviceConfigStatusActivity,MainActivity::class.java)
                                        startActivity(inet)
                                        this@DeviceConfigStatusActivity.finish()
                                    }

                                },4000)

                            }

                            else if(res.equals("EDEN_IR")){
                                Log.e(TAG, "onResponse: inside type $res")
                                val name = "IR "
                                // A fresh UUID goes to the RoomIR, and the blaster starts with an
                                // empty list of IR devices.
                                var homeUniqueID = UUID.randomUUID().toString()

                                val roomIRRealmList = RealmList<DeviceIR>()

                                var room = RealmController.getInstance().getRoom(roomId)

                                var irDeviceSize : String = ""

                                // Numbering of the label: with no blasters in the room the label
                                // is "IR Blaster " with a trailing space. With 1 it is "IR Blaster
                                // 2", and with 2 it is "IR Blaster 3".
                                irDeviceSize = if (room.IRDevice!!.size == 0) {
                                    ""
                                } else {
                                    (room.IRDevice!!.size + 1).toString()
                                }


                                val roomIR = RoomIR(
                                    roomIRRealmList,
                                    "$name" + "Blaster $irDeviceSize",
                                    ipAddresss,
                                    deviceID,
                                    "mqtt-broker.example:8883",
                                    homeUniqueID,
                                    res
                                )

                                // Appending the IR device to the room
                                room.IRDevice!!.add(roomIR)

                                // Saving and syncing work the same way as in the board branch, so
                                // the Firebase upload already contains the new blaster.
                                RealmController.getInstance()
                                    .saveRoom(room)

                                val rooms = RealmController.getInstance().getAllRooms()
                                FirebaseController().updateData(home_id, rooms)

                                //enable the network
                                restoreNetwork(wm)


                                // Uses the same 3 s and 4 s screen sequence as the board branch.
                                findViewById<LinearLayout>(R.id.containerData).visibility=View.VISIBLE
                                Handler().postDelayed(object :Runnable{
                                    override fun run() {
                                        findViewById<LinearLayout>(R.id.containerFinish).visibility=View.VISIBLE
                                    }

                                },3000)


                                Handler().postDelayed(object :Runnable{
                                    override fun run() {
                                        Toast.makeText(this@DeviceConfigStatusActivity,"Saving Configuration..",Toast.LENGTH_SHORT).show()

                                        MainActivity.Companion.scenario_check=false
                                        MainActivity.frag_selected = false
                                        val inet=Intent(this@DeviceConfigStatusActivity,MainActivity::class.java)
                                        startActivity(inet)
                                        this@DeviceConfigStatusActivity.finish()
                                    }

                                },4000)
                            }

                            else if(res.equals("EDEN_RGB")){
                                Log.e(TAG, "onResponse: inside type $res")
                                val name = "Smart RGB "
                                // A fresh UUID becomes the channel id. The label counts from one,
                                // so an empty list gives "Smart RGB 1", unlike the unnumbered
                                // first IR blaster.
                                val channelID = UUID.randomUUID().toString()
                                var room = RealmController.getInstance().getRoom(roomId)

                                val rgbdevice = RgbDevice(channelID,
                                    ipAddresss,
                                    name + (room.RGBDevices!!.size + 1).toString(),
                                    deviceID,
                                    "mqtt-broker.example:8883", res)

                                // If RGBDevices is null, !! throws here before the save, and the
                                // catch block reports failure with nothing stored.
                                room.RGBDevices!!.add(rgbdevice)

                                RealmController.getInstance()
                                    .saveRoom(room)

                                val rooms = RealmController.getInstance().getAllRooms()
                                FirebaseController().updateData(home_id, rooms)

                                //enable the network
                                restoreNetwork(wm)


                                findViewById<LinearLayout>(R.id.containerData).visibility=View.VISIBLE
                                Handler().postDelayed(object :Runnable{
                                    override fun run() {
                                        findViewById<LinearLayout>(R.id.containerFinish).visibility=View.VISIBLE
                                    }

                                },3000)


                                Handler().postDelayed(object :Runnable{
                                    override fun run() {
                                        Toast.makeText(this@DeviceConfigStatusActivity,"Saving Configuration..",Toast.LENGTH_SHORT).show()

                                        MainActivity.Companion.scenario_check=false
                                        MainActivity.frag_selected = false
                                        val inet=Intent(this@DeviceConfigStatusActivity,MainActivity::class.java)
                                        startActivity(inet)
                                        this@DeviceConfigStatusActivity.finish()
                                    }

                                },4000)
                            }

                            else{
                                // An unrecognised type stores nothing and goes through the shared
                                // failure path.
                                Log.e(TAG, "onResponse: inside type not found")
                                configFailed(wm)
                            }

                        }
                        catch (e:Exception){
                            // This catches a missing "type" or "pin", a null body, bad pin text
                            // and null room lists. A failure raised before saveRoom leaves stored
                            // rooms unchanged.
                            Log.e(TAG, "onResponse: ${e.message}" )
                            configFailed(wm)
                        }

                    }
                    else {
                        // Repeats configFailed inline, and the activity stays open so the user can
                        // back out and retry.
                        restoreNetwork(wm)
                        findViewById<SpinKitView>(R.id.spin_kit).visibility=View.GONE
                        Toast.makeText(this@DeviceConfigStatusActivity,"Configuration Failed. Please Try Again",Toast.LENGTH_SHORT).show()

                    }
                }

                // Runs on transport errors, timeouts or a reply that cannot be parsed as JSON. The
                // network is restored and the activity stays open.
                override fun onFailure(call: Call<JsonObject>?, t: Throwable?) {
                    restoreNetwork(wm)
                    findViewById<SpinKitView>(R.id.spin_kit).visibility=View.GONE
                    Toast.makeText(this@DeviceConfigStatusActivity,"Configuration Failed. Please Try Again",Toast.LENGTH_SHORT).show()

                    Log.e(TAG,"onFailure: ${t!!.message}")
                }

            })
    }

    /**
     * Leaves the module's access point, the network the phone is on now, and rejoins the home
     * network [ssid]; when Wi-Fi was off at the start (netid 10101) it is turned off again.
     */
    private fun restoreNetwork(wm: WifiManager) {
        // Disabling the currently joined network first stops the system from rejoining it on its
        // own.
        wm.disableNetwork(wm.connectionInfo.networkId)
        // The system stores saved SSIDs wrapped in double quotes, so ssid is quoted before
        // comparing: Home matches "\"Home\"". A null list or no match gives null.
        val home = wm.configuredNetworks?.firstOrNull { it.SSID == "\"$ssid\"" }
        // With Wi-Fi originally off, it is turned off and the home network lookup is ignored.
        // Otherwise the matched network is enabled with disableOthers set to true. If nothing
        // matched, no network is re-enabled.
        if (netid == 10101)
            wm.setWifiEnabled(false)
        else if (home != null)
            wm.enableNetwork(home.networkId, true)
    }

    /**
     * This is the shared failure path for an unknown type and for any exception in onResponse.
     * Like the other failure branches it does not finish the activity, and the Wi-Fi step made
     * visible earlier stays shown.
     */
    private fun configFailed(wm: WifiManager) {
        restoreNetwork(wm)
        findViewById<SpinKitView>(R.id.spin_kit).visibility=View.GONE
        Toast.makeText(this,"Configuration Failed. Please Try Again",Toast.LENGTH_SHORT).show()
    }

}
