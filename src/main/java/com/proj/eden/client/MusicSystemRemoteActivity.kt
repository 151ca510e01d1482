/*
 * Shows an IR remote screen for a music system. On start it loads the device record named by the
 * id extra, and if no remote keys are cached for that device's code it checks connectivity and
 * downloads the button list into Realm. Each button press looks up that key's command and type,
 * publishes them with the device uid on RxBus, and waits up to 4500 ms for a matching reply event
 * behind a blocking progress dialog. The handler and compositeDisposable are shared across presses
 * and cleared on each new press, so only the newest press is awaited.
 */
package com.proj.eden.client

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import club.cred.synth.views.SynthImageButton
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.events.AwsIREventPublish
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.ir.DeviceIR
import com.proj.eden.model.ir.Remote
import com.proj.eden.model.ir.RemoteKeys
import com.proj.eden.network.RestApi
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import com.proj.eden.service.irconfig.ir.AwsIREventSubs
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MusicSystemRemoteActivity : AppCompatActivity() {
    /**
     * Loaded in onCreate from the id extra; code and device_id are read from it.
     */
    lateinit var deviceIR: DeviceIR
    /**
     * Full-screen, non-cancelable dialog built at the end of onCreate. It is shown while a press
     * awaits its reply and hidden rather than dismissed, so the same instance is shown again on
     * the next press.
     */
    var progd: Dialog? = null
    /**
     * Remote code of the device. It keys the cache check, the download and every command lookup.
     */
    var code: String = ""
    /**
     * Device uid sent with each command and compared against the deviceid of incoming reply
     * events.
     */
    var device_id = ""
    /**
     * Key name of the last pressed button. It keeps its previous value if the view id matches no
     * branch.
     */
    var clicked = ""
    var selected = ""
    /**
     * Holds the reply subscription of the pending press. It is cleared on each new press and on a
     * reply, and disposed in onDestroy.
     */
    var compositeDisposable = CompositeDisposable()
    var homeid = ""
    /**
     * Created during construction on the main thread, so its timeout runnables run there;
     * removeCallbacksAndMessages(null) drops every pending timeout.
     */
    var handler = Handler()

    /**
     * Maps key names to the labels shown in the success toast, e.g. "Next" gives "Fast Forward
     * Pressed".
     */
    var map = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_music_system_remote)
        val context = this
        val prefs = SharedPrefs(this)
        intent.getStringExtra("room_name")
        intent.getStringExtra("device_name")
        val id = intent.getStringExtra("id")
        deviceIR = RealmController.getInstance().getdeviceIRbyId(id)
        homeid = prefs.uniqueIdentifier
        Log.d("Ac Remote Homeid",homeid)
        code = deviceIR.code
        device_id = deviceIR.deviceUid
        Log.d("device_id+code->",device_id+code)
        Log.d("device_id+code->",""+RealmController.getInstance().getRemote(code).remotes.size)

        // With no cached keys, the download starts only when the socket probe succeeds; otherwise
        // a toast is shown and no keys are loaded.
        if (RealmController.getInstance().getRemote(code).remotes.size==0) {
            hasInternetConnection().subscribe(Consumer<Boolean> { b ->
                if (b) {
                    loadRemoteData(code)
                } else {
                    Toast.makeText(this@MusicSystemRemoteActivity, "Please check your internet connection", Toast.LENGTH_SHORT).show()
                }
            } )

        }else{
            RealmController.getInstance().getRemote(code)
        }


        map["Power"] = "Power"
        map["Source"] = "Mode"
        map["Vol+"] = "Volume Up"
        map["Vol-"] = "Volume Down"
        map["chUp"] = "Channel Up"
        map["chDown"] = "Channel Down"
        map["Mute"] = "Mute"
        map["OK"] = "OK"
        map["Next"] = "Fast Forward"
        map["Last"] = "Fast Backward"
        map["Play"] = "Play"
        map["Pause"] = "Pause"



        // All nine views share one listener that dispatches on the view id.
        findViewById<SynthImageButton>(R.id.ivPower).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivVolumePlus).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivVolumeMinus).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivFastBackward).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivFastForward).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivPlay).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivPause).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivMute).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(clickListener)

        // Built once here and reused by every press.
        progd = Dialog(context, android.R.style.Theme_Black)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.remove_border, null)
        progd?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progd?.setCancelable(false)
        progd?.window?.setBackgroundDrawableResource(R.color.transparent1)
        progd?.setContentView(view)

    }

    public override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // Cancels the previous press's timeout and reply subscription first, so a late reply
            // or timeout from an earlier press cannot hide the dialog or raise a toast for this
            // one.
            handler.removeCallbacksAndMessages(null)
            compositeDisposable.clear()
            when (view.id) {
                // Back returns early, so no command is sent.
                R.id.ivBack -> { finish(); return }
                R.id.ivPower -> clicked = "Power"
                R.id.ivVolumePlus -> clicked = "Vol+"
                R.id.ivVolumeMinus -> clicked = "Vol-"
                R.id.ivFastForward -> clicked = "Next"
                R.id.ivFastBackward -> clicked = "Last"
                R.id.ivPlay -> clicked = "Play"
                R.id.ivPause -> clicked = "Pause"
                R.id.ivMute -> clicked = "Mute"
                2131362524 -> clicked = "OK"
            }
            val sending = map[clicked]
            // Command and type come from the cached keys for this remote code and the pressed key
            // name; e.g. "Vol+" becomes {"cmd": its code, "type": its type}.
            val commandsendto = RealmController.getInstance().getRemoteKey(code,clicked)
            val commandkeytype = RealmController.getInstance().getRemoteKeyType(code,clicked)
            val json            = JsonObject()
            json.addProperty("cmd",commandsendto)
            json.addProperty("type",commandkeytype)
            progd?.show()
            // Set by the reply handler and read by the timeout runnable. Both run on the main
            // thread, through observeOn and the main-looper handler.
            var codeCheck=false

            // The subscription is set up before the command is published, so a reply that arrives
            // at once still reaches it.
            val disposable = RxBus.listen(AwsIREventSubs::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<AwsIREventSubs> {
                    override fun accept(subs: AwsIREventSubs) {
                        /**
                         * update UI
                         */

                        if (device_id.contentEquals(subs.deviceid)) {
                            codeCheck = true
                            progd?.hide()
                            handler.removeCallbacksAndMessages(null)
                            // Clearing also disposes this subscription, so later replies for the
                            // device are ignored until the next press.
                            compositeDisposable.clear()
                            if(subs.reply.contentEquals("success")){
                                Toast.makeText(applicationContext,"$sending Pressed",Toast.LENGTH_SHORT).show()
                            }else if(subs.reply.contentEquals("failure")){
                                Toast.makeText(applicationContext,"Remote Doesn't support this feature",Toast.LENGTH_SHORT).show()
                            }
                        }

                    }
                })
            RxBus.publish(AwsIREventPublish(device_id,json))

            // After 4500 ms with no reply, this hides the dialog, shows a toast and drops the
            // subscription. If a reply came first, the reply handler already removed this
            // runnable.
            handler.postDelayed(Runnable {
                progd?.hide()
                if (!codeCheck) {
                    Toast.makeText(applicationContext, "Check your internet Connection", Toast.LENGTH_SHORT).show()
                }
                if (!disposable.isDisposed) {
                    disposable.dispose()
                }
            }, 4500)

            // Added so that the next press, or a reply, can dispose it through clear.
            compositeDisposable.add(disposable)

        }
    }

    fun hasInternetConnection(): Single<Boolean> {

        // Yields true only if a TCP connection to port 53 opens within 1500 ms; any IOException,
        // including a timeout, yields false. use closes the socket in both cases. The work runs on
        // the io scheduler and the result arrives on the main thread, so the subscriber can show a
        // toast.
        return Single.fromCallable {
            try {
                // Connect to Google DNS to check for connection
                val timeoutMs = 1500
                val socket = Socket()
                val socketAddress = RestApi.address("8.8.8.8", 53)

                socket.use { it.connect(socketAddress, timeoutMs) }

                true
            } catch (e: IOException) {
                false
            }

        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    override fun onStop() {
        // Runs 100 ms after the stop on the main looper. When MainActivity.remote_check is true,
        // it stops both AWS services, finishes every activity in the task and ends the process;
        // otherwise it does nothing.
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d("changeremote-->",MainActivity.remote_check.toString())
            if(MainActivity.remote_check==true){
                try {
                    stopService(Intent(this, AwsIRServiceClass::class.java))
                    stopService(Intent(this, AwsServiceClass::class.java))
                    Log.d("Acact Stop -->","Executed")
                }catch (e:Exception){
                    e.printStackTrace()
                }
                Log.d("loggingg-->","executed")
                finishAffinity()
                System.exit(0)
            }
        },100)

        super.onStop()
    }

    override fun onDestroy() {
        // A dialog still attached when the activity is destroyed leaks its window, so it is
        // dismissed here.
        progd?.dismiss()
        // After dispose the container cannot be reused, and any disposable added later is disposed
        // at once.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onDestroy()
    }

    fun loadRemoteData(remoteKey: String) {
        // This local dialog shadows the field, so the download spinner is separate from the press
        // spinner. It is dismissed in both callbacks.
        val progd = Dialog(this, android.R.style.Theme_Black)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.remove_border, null)
        progd.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progd?.setCancelable(false)
        progd?.window?.setBackgroundDrawableResource(R.color.transparent1)
        progd.setContentView(view)
        progd.show()

        RestApi.localService(" https://api.remote-service.example/prod/")
            .getRemoteData(remoteKey).enqueue(object : Callback<JsonObject> {
                override fun onFailure(call: Call<JsonObject>?, t: Throwable?) {
                    progd.dismiss()
                }
                override fun onResponse(
                    call: Call<JsonObject>?,
                    response: Response<JsonObject>?
                ) {
                    progd.dismiss()
                    // Non-successful HTTP responses, and response codes other than the two
                    // handled, only close the dialog.
                    if (response!!.isSuccessful) {
                        val responseCode = response.body()!!["responseCode"].asInt
                        if (responseCode == 11100) {
                            val responseMessage = response.body()!!["responseMessage"].asString
                            progd.dismiss()
                            try {
                                val listType =
                                    object :
                                        TypeToken<ArrayList<RemoteKeys?>?>() {}.type
                                val remoteList: RealmList<RemoteKeys> = RealmList()

                                // Each button entry becomes RemoteKeys(name, code, type,
                                // remoteKey), e.g. {"name":"Power","code":"A1","type":"B"} gives
                                // RemoteKeys("Power","A1","B",remoteKey). The list is saved as one
                                // Remote together with heatSupport. A missing field throws into
                                // the catch before the save, so nothing is stored.
                                val buttons = response.body()!!["buttons"].asJsonArray
                                val remoteKeys = buttons?.map { it.asJsonObject }
                                    ?.map {
                                        RemoteKeys(
                                            it["name"].asString,
                                            it["code"].asString,
                                            it["type"].asString,
                                            remoteKey
                                        )
                                    }
                                remoteKeys?.let { remoteList.addAll(it) }
                                Log.e("TAG", "onResponse: size 2" + remoteList.size)
                                RealmController.getInstance().saveRemoteData(

                                    Remote(
                                        remoteList,
                                        remoteKey,
                                        response.body()!!["heatSupport"].asBoolean

                                    )
                                )

                                Log.e("TAG", "onResponse: " + remoteList.size)

                            } catch (e: Exception) {
                                // Parse or save failures are shown to the user with the exception
                                // message.
                                Log.e("TAG", "onResponse: " + e.message)
                                Toast.makeText(
                                    this@MusicSystemRemoteActivity,
                                    e.message,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else if (responseCode == 11102) {
                            progd.dismiss()
                            // For this response code the server's own responseMessage is shown as
                            // a toast.
                            val responseMessage = response.body()!!["responseMessage"].asString
                            Toast.makeText(
                                this@MusicSystemRemoteActivity,
                                responseMessage,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

            })
    }
}
