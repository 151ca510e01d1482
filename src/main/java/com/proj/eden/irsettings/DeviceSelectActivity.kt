/*
 * Lets the user pick a remote category from a spinner and, on Next, fetches the matching brand
 * list before moving on to ConfigListActivity. The flow is: a connectivity probe runs off the main
 * thread, then a full-screen dialog is shown while a step-1 request is enqueued, and the response
 * code decides whether to navigate, show a message or just close the dialog. The companion flag
 * `state` is shared with the lifecycle methods. It is set true in onResume and cleared by any
 * click or back press. A delayed check in onStop uses it to tell in-app navigation apart from
 * leaving the app, which stops both services and ends the process.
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
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.proj.eden.R
import com.proj.eden.client.MainActivity
import com.proj.eden.client.irsettings.fragments.ChooseRemoteTypeAdapter
import com.proj.eden.model.RemoteBrandModel
import com.proj.eden.network.RestApi
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.system.exitProcess

class DeviceSelectActivity : AppCompatActivity() {

    companion object {
        /**
         * Lives in the companion, so every instance of this activity shares one value. It stays
         * true from onResume until a click or back press clears it. If it is still true when
         * onStop's delayed task runs, the process is shut down.
         */
        var state = true
    }

    /**
     * Holds the lowercase API value sent in the request, not the display label. While it is empty,
     * Next only shows a prompt.
     */
    var type: String = ""
    lateinit var list: ArrayList<String>
    var device_id: String = ""
    var house_id: String = ""
    var room_id: String = ""

    /**
     * The order here is the spinner's position order, because onItemSelected indexes this list by
     * position.
     */
    var remoteType = mutableListOf("AC", "SET TOP BOX", "TV", "MUSIC SYSTEM")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_select)


        // Each extra is stored in a non-null String, so the launching intent must carry all three
        // keys.
        device_id = intent.getStringExtra("device_id")
        house_id = intent.getStringExtra("home_id")
        room_id = intent.getStringExtra("room_id")

        // All four cards share the listener. For them it only clears `state` and shows the loading
        // toast, because the network path runs for btnNext alone.
        findViewById<CardView>(R.id.stbox).setOnClickListener(clickListener)
        findViewById<CardView>(R.id.tv).setOnClickListener(clickListener)
        findViewById<CardView>(R.id.ac).setOnClickListener(clickListener)
        findViewById<CardView>(R.id.system).setOnClickListener(clickListener)
        findViewById<MaterialButton>(R.id.btnNext).setOnClickListener(clickListener)


        val adapter = ChooseRemoteTypeAdapter(applicationContext, remoteType)
        findViewById<AppCompatSpinner>(R.id.spinner_wifi)!!.adapter = adapter
        // Android normally reports the initial position 0 once the spinner is laid out, so `type`
        // usually becomes "ac" before the user touches it.
        findViewById<AppCompatSpinner>(R.id.spinner_wifi)!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Maps the label to the API value. For example, position 1 gives "SET TOP BOX",
                // which becomes "settopbox". A label that matches no branch leaves `type`
                // unchanged.
                val selected = remoteType[position]
                when (selected) {
                    "TV" -> type = "tv"
                    "AC" -> type = "ac"
                    "SET TOP BOX" -> type = "settopbox"
                    "MUSIC SYSTEM" -> type = "musicsystem"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }


        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

    }

    private val clickListener = View.OnClickListener {
        // Cleared first so that the onStop caused by launching ConfigListActivity does not trigger
        // the process exit.
        state = false
        Toast.makeText(this@DeviceSelectActivity, "Loading ..", Toast.LENGTH_SHORT).show()
        if (it.id == R.id.btnNext) {
            if (type != "") {

                // Results arrive on the main thread because of observeOn, so the dialog and toasts
                // can be built here. No error handler is passed, so only the IOException case
                // reaches this lambda as false.
                hasInternetConnection()
                    .subscribe { hasInternet ->
                        if (hasInternet) {

                            // The request body is {"step":"1","type":<type>}.
                            val jsonObject = JsonObject()
                            jsonObject.addProperty("step", "1")
                            jsonObject.addProperty("type", type)

                            val rowView =
                                LayoutInflater.from(this@DeviceSelectActivity)
                                    .inflate(R.layout.remove_border,null)
                            // The dialog is full-screen and non-cancelable with a transparent
                            // background, so it blocks input until a callback closes it. Each
                            // branch of onResponse and onFailure below dismisses it.
                            val progd = Dialog(this@DeviceSelectActivity, android.R.style.Theme_Black);
                            progd.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            progd.setCancelable(false)
                            progd.window?.setBackgroundDrawableResource(R.color.transparent1);
                            progd.setContentView(rowView)
                            progd.show()

                            val res = RestApi.localService(" https://remote-config.example/prod/")
                                .configureRemote(jsonObject)

                            // Runs asynchronously. On Android, Retrofit delivers these callbacks
                            // on the main thread, which is why the UI calls inside are allowed.
                            res.enqueue(object : Callback<RemoteBrandModel> {
                                override fun onResponse(
                                    call: Call<RemoteBrandModel>,
                                    response: Response<RemoteBrandModel>?
                                ) {
                                    response?.let { Log.e("TAG", "onResponse: ${response?.isSuccessful}") }
                                    if (response!!.isSuccessful) {
                                        Log.e("TAG", "onResponse: ${response.body()?.responseCode}")
                                        // A null body gives a null code, which falls to the else
                                        // branch and only closes the dialog.
                                        when (response.body()?.responseCode) {
                                            11100 -> {
                                                Log.e("TAG", "onResponse: ${response.code()}")
                                                progd.dismiss()
                                                state = false
                                                response.body()?.responseMessage
                                                val intent = Intent(
                                                    this@DeviceSelectActivity,
                                                    ConfigListActivity::class.java
                                                )
                                                // brandNames is passed as the "list" extra. The
                                                // nullable cast lets a missing list through as null.
                                                intent.putStringArrayListExtra(
                                                    "list",
                                                    response.body()?.brandNames as ArrayList<String>?
                                                )
                                                intent.putExtra("type", type)
                                                // Outgoing keys are "homeid" and "deviceid", not the
                                                // "home_id" and "device_id" read in onCreate. The
                                                // receiving activity must use these names.
                                                intent.putExtra("homeid", house_id)
                                                intent.putExtra("deviceid", device_id)
                                                intent.putExtra("room_id", room_id)
                                                startActivity(intent)
                                                Log.e("TAG", "onResponse: ${response.code()}")

                                            }
                                            11102 -> {
                                                progd.dismiss()
                                                // Shows the server's own message for code 11102, and
                                                // the user stays on this screen.
                                                Toast.makeText(
                                                    this@DeviceSelectActivity,
                                                    response.body()?.responseMessage,
                                                    Toast.LENGTH_SHORT
                                                ).show()

                                            }
                                            else -> {
                                                progd.dismiss()
                                            }

                                        }

                                    } else {
                                        // Handles a non-2xx HTTP status.
                                        progd.dismiss()
                                        Toast.makeText(
                                            this@DeviceSelectActivity,
                                            "Please try again",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }

                                override fun onFailure(
                                    call: Call<RemoteBrandModel>,
                                    t: Throwable?
                                ) {
                                    // Covers network or conversion failures. These are logged and
                                    // the dialog is closed, with no message to the user.
                                    t?.let { Log.e("TAG", "onFailure: ${it.message}") }
                                    progd.dismiss()
                                }

                            })

                        } else
                            Toast.makeText(
                                this@DeviceSelectActivity,
                                "Please check your internet connection",
                                Toast.LENGTH_SHORT
                            ).show()
                    }
            } else {
                Toast.makeText(this@DeviceSelectActivity, "Please select a type", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }


    override fun onBackPressed() {
        // Cleared before finishing so the following onStop does not exit the process.
        state = false
        finish()
        super.onBackPressed()
    }

    override fun onStop() {
        val handler = Handler(Looper.getMainLooper())
        // The 100 ms delay lets a pending click or back press set `state` before it is read.
        // Pressing Home leaves `state` true from onResume, so the services are stopped and the
        // process ends when MainActivity.notify_check is also true.
        handler.postDelayed({
            Log.d("selectevicenotify-->", MainActivity.notify_check.toString()+ state.toString())
            if (MainActivity.notify_check && state) {
                // Exceptions from stopService are caught so that finishAffinity and exitProcess
                // still run.
                try {
                    stopService(Intent(this@DeviceSelectActivity, AwsIRServiceClass::class.java))
                    stopService(Intent(this@DeviceSelectActivity, AwsServiceClass::class.java))
                    Log.d("select Stop -->", "Executed")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.d("loggingg-->", "executed")
                finishAffinity()
                // Ends the whole process, not just this task, after finishAffinity has closed the
                // activities sharing this affinity.
                exitProcess(0)
            }
        },100)

        super.onStop()
    }

    override fun onResume() {
        // Re-armed on every return to the foreground, so a later onStop without a click or back
        // press counts as leaving the app.
        state = true
        Log.d("addonresume", state.toString())
        super.onResume()
    }

    fun hasInternetConnection(): Single<Boolean> {
        // Success means a TCP connect on port 53 completed within 1500 ms. Any IOException, such
        // as a timeout, refusal or unreachable network, yields false. Other exceptions surface as
        // a Single error. The probe runs on the io scheduler, and because the Single is cold, each
        // subscription opens a new socket.
        return Single.fromCallable {
            try {
                // Connect to Google DNS to check for connection
                val timeoutMs = 1500
                val socket = Socket()
                val socketAddress = RestApi.address("8.8.8.8", 53)

                // `use` closes the socket whether connect succeeds or throws.
                socket.use { it.connect(socketAddress, timeoutMs) }
            } catch (e: IOException) {
                return@fromCallable false
            }

            true
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }


}
