/*
 * Acts as an infrared TV or set-top box remote: each button press becomes a command sent over an
 * event bus, and the screen then waits for a reply from the same device. On create it loads the IR
 * device record from Realm by the "id" extra and keeps its code and device uid in fields. If no
 * keys are cached for that code, it checks reachability and downloads the key set over HTTP into
 * Realm. All remote buttons share one click listener that turns the view into a key name, looks up
 * that key's command and type in Realm, shows a blocking dialog, publishes the command and listens
 * for a reply. Each press waits 5 seconds for its reply, and the reply subscriptions are kept in a
 * CompositeDisposable that onStop clears.
 */
package com.proj.eden.client

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import club.cred.synth.views.SynthButton
import club.cred.synth.views.SynthImageButton

import com.google.android.material.textview.MaterialTextView
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.client.ir.NumberSelectionBottomSheetDialog
import com.proj.eden.events.AwsIREventPublish
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.ir.Remote
import com.proj.eden.model.ir.RemoteKeys
import com.proj.eden.network.RestApi
import com.proj.eden.service.irconfig.ir.AwsIREventSubs

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList

import java.io.IOException
import java.lang.reflect.Type
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RemoteTvActivity : AppCompatActivity() {
    companion object{
        /**
         * Set from the "device_name" extra in each onCreate; held in the companion, so all
         * instances share it and it keeps the last screen's value after that screen closes.
         */
        var device_name:String=""
    }
    /**
     * Full-screen, non-cancelable wait dialog built in onCreate; shown on each key press and
     * hidden by a reply or by the timeout of the newest press.
     */
    var progd: Dialog? = null
    lateinit var vibe: Vibrator
    /**
     * Holds one reply subscription per key press; cleared in onStop, which drops any replies still
     * pending.
     */
    var compositeDisposable = CompositeDisposable()

    var buttonClick: AlphaAnimation = AlphaAnimation(0f, 0f)
    /**
     * IR remote code of the device from Realm; keys are cached and looked up under it.
     */
    var code: String = ""
    /**
     * Device uid that published commands target and that incoming replies are filtered by.
     */
    var device_id: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_set_top_box)
        val applicationContext = applicationContext
         vibe = getSystemService(android.content.Context.VIBRATOR_SERVICE) as Vibrator
        var sharedPrefs: SharedPrefs = SharedPrefs(applicationContext)
        val token = sharedPrefs.getUniqueIdentifier()

        val room_name = intent.getStringExtra("room_name")
        val device_name = intent.getStringExtra("device_name")
        // The extra is required: a missing "device_name" throws here.
        RemoteTvActivity.device_name=device_name!!
        // Any type other than exactly "tv" gets the set-top box title; a missing "type" extra
        // throws.
        if (intent.getStringExtra("type")!!.equals("tv")){
            val tvTitle = findViewById<TextView>(R.id.tvTitle)
            tvTitle.setText("Tv Remote")
        }else{
            val tvTitle = findViewById<TextView>(R.id.tvTitle)
            tvTitle.setText("Set-top box remote")

        }
        val id = intent.getStringExtra("id")
        // The code and deviceUid of this record set the fields that every later lookup and command
        // uses.
        val deviceIRbyId = RealmController.getInstance().getdeviceIRbyId(id);
        Log.d("device found", deviceIRbyId.appliance_name)
        code = deviceIRbyId.code
        device_id = deviceIRbyId.deviceUid
        Log.d("device_id+code->", device_id + code)
        Log.d("device_id+code->", "" + RealmController.getInstance().getRemote(code).remotes.size)
        // Downloads keys only when none are cached for this code; the connectivity check runs off
        // the main thread and its answer comes back on it, so the toast and the request both start
        // from the main thread.
        if (RealmController.getInstance().getRemote(code).remotes.size == 0) {
            hasInternetConnection()
                .subscribe(Consumer { enabled: Boolean ->
                    if (enabled) {
                        loadRemoteData(code)
                    } else {
                        Toast.makeText(
                            this,
                            "Please check your internet connection",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
        }

        // Maps each key name that the click listener sets in `clicked` to the label shown in the
        // confirmation toast.
        map["Vol+"] = "Volume Up"
        map["Vol-"] = "Volume Down"
        map["Ch+"] = "Channel Up"
        map["Ch-"] = "Channel Down"
        map["Mute"] = "Mute"
        map["1"] = "1"
        map["2"] = "2"
        map["3"] = "3"
        map["4"] = "4"
        map["5"] = "5"
        map["6"] = "6"
        map["7"] = "7"
        map["8"] = "8"
        map["9"] = "9"
        map["0"] = "0"
        map["Guide"] = "Guide"
        map["Up"] = "Up"
        map["Down"] = "Down"
        map["Left"] = "Left"
        map["Right"] = "Right"
        map["OK"] = "Ok"
        map["On/Off"] = "Power"
        map["Home"] = "Home"
        map["Back"] = "Back"
        // The number pad opens in a bottom sheet that gets the code and device uid as arguments,
        // not through this listener.
        var number_button = findViewById<SynthButton>(R.id.btnNumber)
        number_button.setOnClickListener {
            val ff = supportFragmentManager
            val bundle = Bundle()
            bundle.putString("code", code)
            bundle.putString("device_id", device_id)
            val editNameBottomSheetFragment =
                NumberSelectionBottomSheetDialog.newInstance(bundle)
            editNameBottomSheetFragment.show(ff, editNameBottomSheetFragment.tag)
        }
        val btPower = findViewById<SynthImageButton>(R.id.ivPower)
        btPower.setOnClickListener(clickListener)

        val btMute = findViewById<SynthImageButton>(R.id.ivMute)
        btMute.setOnClickListener(clickListener)
        val btMenu = findViewById<SynthImageButton>(R.id.ivMenu)
        btMenu.setOnClickListener(clickListener)
        val btVolUp = findViewById<ImageView>(R.id.ivVolUp)
        btVolUp.setOnClickListener(clickListener)
        val btVolDown = findViewById<ImageView>(R.id.ivVolDown)
        btVolDown.setOnClickListener(clickListener)
        val btChDown = findViewById<ImageView>(R.id.ivChDown)
        btChDown.setOnClickListener(clickListener)
        val btChUp = findViewById<ImageView>(R.id.ivChUp)
        btChUp.setOnClickListener(clickListener)
        val btBack = findViewById<SynthImageButton>(R.id.ivFback)
        btBack.setOnClickListener(clickListener)
        val btHome = findViewById<SynthImageButton>(R.id.ivHome)
        btHome.setOnClickListener(clickListener)
        val btTop = findViewById<MaterialTextView>(R.id.tvTop)
        btTop.setOnClickListener(clickListener)
        val btLeft = findViewById<TextView>(R.id.tvLeft)
        btLeft.setOnClickListener(clickListener)
        val btRight = findViewById<TextView>(R.id.tvRight)
        btRight.setOnClickListener(clickListener)
        val btDown = findViewById<TextView>(R.id.tvDown)
        btDown.setOnClickListener(clickListener)
        val btOk = findViewById<TextView>(R.id.tvOk)
        btOk.setOnClickListener(clickListener)
        val btCBack = findViewById<ImageView>(R.id.ivBack)
        btCBack.setOnClickListener(clickListener)

        // Built once and reused for every key press; because it is not cancelable, the user cannot
        // dismiss it while a reply is awaited.
        progd = Dialog(this, android.R.style.Theme_Black)
        val inflate = LayoutInflater.from(this)
        val v: View = inflate.inflate(R.layout.remove_border, null)
        progd!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progd!!.setCancelable(false)
        progd!!.window?.setBackgroundDrawableResource(R.color.transparent1)
        progd!!.setContentView(v)



    }

    /**
     * Key name of the latest press; read by the Realm lookup and published as "name".
     */
    var clicked: String = ""
    /**
     * Grows by one on each press; the timeout compares its captured value with this field to learn
     * whether a newer press is pending.
     */
    private var lastSendId = 0
    var map: HashMap<String, String> = HashMap()
    /**
     * All remote buttons share this listener: it turns the view id into a key name and then sends
     * that key. Only ivBack returns early, finishing the activity without sending. Directional,
     * OK, volume and channel keys also vibrate for 50 ms.
     */
    private val clickListener = View.OnClickListener { v: View ->
        when (v.id) {
            R.id.ivMute -> {
                clicked = "Mute"
            }
            R.id.ivPower -> {
                clicked = "On/Off"
            }
            R.id.ivVolDown -> {
                vibe.vibrate(50)
                clicked = "Vol-"
            }
            R.id.ivVolUp -> {
                vibe.vibrate(50)
                clicked = "Vol+"
            }
            R.id.ivChDown -> {
                vibe.vibrate(50)
                clicked = "Ch-"
            }
            R.id.ivChUp -> {
                vibe.vibrate(50)
                clicked = "Ch+"

            }
            R.id.ivBack -> {
                finish()
                return@OnClickListener
            }
            R.id.ivHome -> {
                clicked = "Home"

            }
            R.id.tvTop -> {
                vibe.vibrate(50)
                clicked = "Up"

            }
            R.id.tvLeft -> {
                vibe.vibrate(50)
                clicked = "Left"

            }
            R.id.tvRight -> {
                vibe.vibrate(50)
                clicked = "Right"

            }
            R.id.tvDown -> {
                vibe.vibrate(50)
                clicked = "Down"

            }
            R.id.tvOk -> {
                vibe.vibrate(50)
                clicked = "OK"

            }
            R.id.ivFback -> {
                clicked = "Back"

            }
            R.id.btnNumber_zero -> {
                clicked = "zero"

            }
            R.id.btnNumber_one -> {
                clicked = "one"

            }
            R.id.btnNumber_two -> {
                clicked = "two"

            }
            R.id.btnNumber_three -> {
                clicked = "three"

            }
            R.id.btnNumber_four -> {
                clicked = "four"

            }
            R.id.btnNumber_five -> {
                clicked = "five"

            }
            R.id.btnNumber_six -> {
                clicked = "six"

            }
            R.id.btnNumber_seven -> {
                clicked = "seven"

            }
            R.id.btnNumber_eight -> {
                clicked = "eight"

            }
            R.id.btnNumber_nine -> {
                clicked = "nine"

            }
            R.id.btnGuid -> {
                clicked = "Guide"

            }

        }
        // The command and its type come from the cached keys for this remote code and key name, so
        // they depend on keys that loadRemoteData has saved.
        var remoteKey = RealmController.getInstance().getRemoteKey(code, clicked);
        var remoteKeyType = RealmController.getInstance().getRemoteKeyType(code, clicked)
        var jsonObject = JsonObject().apply {
            addProperty("cmd", remoteKey)
            addProperty("type", remoteKeyType)
            addProperty("name", clicked)
        };

        // Stays up until a reply for this device arrives or the timeout of the newest press fires.
        progd?.show()
        var codeCheck = false;
        // Captured per press, along with sentKey and mapitem, so later presses that change
        // `clicked` do not change what this press's reply and timeout check. Example: press Vol+
        // (sendId 1), then Mute (sendId 2) within 5 s; when the Vol+ timeout fires, lastSendId is
        // 2, so the dialog stays up for Mute.
        val sendId = ++lastSendId
        var mapitem = map.get(clicked)
        val sentKey = clicked
        // Subscribed before the publish, so a reply that comes right after it is already observed.
        // Any reply with the same device uid counts as an answer and hides the dialog, even if it
        // names another key. Only an exact key-name match or "failure" shows a toast. Listeners of
        // earlier presses that are still pending also see each reply.
        val rxDisposablecode =
            RxBus.listen(AwsIREventSubs::class.java).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { event: AwsIREventSubs ->
                    if (device_id.contentEquals(event.deviceid)) {
                        codeCheck = true
                        Log.d("reply check", event.reply)
                        progd?.hide()
                        if (event.reply.contentEquals(sentKey)) {
                            Toast.makeText(
                                this@RemoteTvActivity,
                                " " + mapitem + " Pressed",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else if (event.reply.contentEquals("failure")) {
                            Toast.makeText(
                                this@RemoteTvActivity,
                                "Remote Doesn't support this feature",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                });
        // Sends the command built above to this device uid; the reply comes back on the bus as
        // AwsIREventSubs.
        RxBus.publish(AwsIREventPublish(device_id, jsonObject))

        val handler = Handler(Looper.getMainLooper())
        // If no reply for this device arrives within 5000 ms, warn, hide the dialog unless a newer
        // key is pending, and drop this click's listener. A reply that comes later is not seen.
        handler.postDelayed(Runnable {
            if (!codeCheck) {
                Toast.makeText(
                    this@RemoteTvActivity,
                    "Check your internet Connection",
                    Toast.LENGTH_SHORT
                ).show()
            }
            if (sendId == lastSendId) {
                progd?.hide()
            }
            if (!rxDisposablecode.isDisposed) {
                rxDisposablecode.dispose()
            }
        }, 5000)
        // Also tracked here so that onStop can drop the listener before the 5 s run out.
        compositeDisposable.add(rxDisposablecode)

    }

    /**
     * Emits true when a TCP connection to port 53 opens within 1.5 s and false on any IOException;
     * the work runs on the IO scheduler and the result is delivered on the main thread.
     */
    fun hasInternetConnection(): Single<Boolean> {
        return Single.fromCallable {
            try {
                // Connect to Google DNS to check for connection
                val timeoutMs = 1500
                val socket = Socket()
                val socketAddress: SocketAddress = RestApi.address("8.8.8.8", 53)
                // use closes the socket whether connect succeeds or throws.
                socket.use { it.connect(socketAddress, timeoutMs) }
                true
            } catch (e: IOException) {
                false
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun onStop() {
        // clear disposes every pending reply listener but keeps the container usable, so presses
        // made after the screen returns still get listeners.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.clear()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Dismiss rather than hide, so the dialog window goes away with the activity.
        progd?.dismiss()
        super.onDestroy()
    }




    /**
     * The argument is the remote code: it is sent to the API and stored as the owner of every
     * saved key. This method uses its own dialog, separate from the key-press dialog in the field.
     */
    fun loadRemoteData(remoteKey: String) {
        val progd: Dialog = Dialog(this, android.R.style.Theme_Black)
        val inflate = LayoutInflater.from(this)
        val v: View = inflate.inflate(R.layout.remove_border, null)
        progd.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progd.setCancelable(false)
        progd.window?.setBackgroundDrawableResource(R.color.transparent1)
        progd.setContentView(v)
        progd.show()

        var call =
            RestApi.localService(" https://remote-api.example/prod/")
                .getRemoteData(remoteKey)

        // The request runs asynchronously; the dialog is dismissed on every response or failure,
        // and only a successful response with one of the two checked response codes does more.
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                progd.dismiss()
                if (response.isSuccessful) {

                    // On this code the "buttons" array is turned into RemoteKeys and saved as one
                    // Remote together with the "heatSupport" flag; response codes other than the
                    // two checked here are ignored.
                    if (response.body()!!.get("responseCode").asInt == 11100) {
                        val message: String = response.body()!!.get("responseMessage").asString
                        progd.dismiss()
                        try {
                            val remoteKeysType: Type =
                                object : TypeToken<ArrayList<RemoteKeys>?>() {}.type
                            val list: RealmList<RemoteKeys> = RealmList()
                            val buttons = response.body()!!.get("buttons").asJsonArray
                            // Each button needs "name", "code" and "type". A missing field throws,
                            // and the catch shows the exception's message. Nothing is saved in
                            // that case, because the save comes only after the whole list is
                            // built.
                            val remoteKeyList = buttons?.map { it.asJsonObject }?.map {
                                RemoteKeys(
                                    it.get("name").asString,
                                    it.get("code").asString,
                                    it.get("type").asString,
                                    remoteKey
                                )
                            }
                            remoteKeyList?.let { list.addAll(it) }
                            Log.e("TAG", "onResponse: size 2" + list.size)
                            // Once this is saved, getRemoteKey and getRemoteKeyType in the click
                            // listener can find this remote's commands.
                            RealmController.getInstance().saveRemoteData(
                                Remote(
                                    list, remoteKey,
                                    response.body()!!.get("heatSupport").asBoolean
                                )
                            )
                            Log.e("TAG", "onResponse: " + list.size)
                        } catch (e: Exception) {
                            Log.e("TAG", "onResponse: " + e.message)
                            Toast.makeText(
                                this@RemoteTvActivity,
                                e.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else if (response.body()!!.get("responseCode").asInt == 11102) {
                        progd.dismiss()
                        val message: String = response.body()!!.get("responseMessage").asString
                        Toast.makeText(this@RemoteTvActivity,message,Toast.LENGTH_SHORT).show()
                    }
                }

            }

            // A network failure just closes the dialog; no key set is saved, so the next onCreate
            // tries the download again.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {

                progd.dismiss()
            }

        })
    }

}
