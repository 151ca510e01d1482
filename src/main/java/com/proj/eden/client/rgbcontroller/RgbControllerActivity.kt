/*
 * Controls one RGB light, taking the device from the launching intent and showing a colour picker
 * and a horizontal list of scenes. Scenes come from a bundled JSON asset and from a remote scene
 * API. Picker moves and scene taps are published on RxBus as AwsRgbEventPublish events. Replies
 * come back as AwsRgbEventSubscribe and AwsRGBShadowSubscribe events, which hide the spinner, mark
 * the selected scene, move the picker and store colour state through RealmController. All requests
 * share colorRequestId and status_check, so a delayed timeout acts only for the newest request
 * still unanswered. A shadow request is repeated until a matching shadow arrives, and onDestroy
 * releases the subscriptions, the retry handler and the lifecycle observers.
 */
package com.proj.eden.client.rgbcontroller

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.WanderingCubes
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.client.AppLifecycleTracker
import com.proj.eden.client.ControlFragment
import com.proj.eden.client.rgbcontroller.customscene.CreateCustomSceneActivity
import com.proj.eden.client.rgbcontroller.scenelist.SceneListActivity
import com.proj.eden.events.AwsRGBShadowPublish
import com.proj.eden.events.AwsRGBShadowSubscribe
import com.proj.eden.events.AwsRgbEventPublish
import com.proj.eden.events.AwsRgbEventSubscribe
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.AwsRgbModel
import com.proj.eden.model.Rgb
import com.proj.eden.model.RgbModel
import com.proj.eden.model.db.RgbDevice
import com.proj.eden.model.sceneresponse.SceneResponse
import com.proj.eden.network.RestApi
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import com.proj.eden.util.AppUtil
import com.shawnlin.numberpicker.NumberPicker
import com.skydoves.colorpickerview.ColorPickerView
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar
import com.warkiz.widget.IndicatorSeekBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.IOException
import java.io.InputStream
import java.util.UUID

import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import kotlin.collections.ArrayList

class RgbControllerActivity : AppCompatActivity() {

    lateinit var rgbDevice: RgbDevice
    /**
     * Mutated in place by loadSceneList through an ArrayList cast, which works because Gson builds
     * an ArrayList for a List type; it is never reassigned after onCreate.
     */
    lateinit var scenes: List<RgbModel>
    lateinit var sceneAdapter: RgbSceneAdapter
    /**
     * Last colour confirmed by the device or by stored state, as six hex digits without '#'; the
     * picker timeout rolls back to it.
     */
    lateinit var previousColor: String
    var shouldIgnored = false
    var shouldSendRequest = false
    lateinit var sharedPref: SharedPrefs
    /**
     * Cleared when a request is sent and set when any reply arrives, so a pending timeout that
     * sees it set does nothing.
     */
    var status_check = false
    lateinit var eventdispose: Disposable
    lateinit var shadowdispose: Disposable
    /**
     * Set by the first shadow for this device; it ends the checkStatus retry loop.
     */
    var isShadowFetched = false
    var compositeDisposable: CompositeDisposable = CompositeDisposable()
    val TAG = "RgbControllerActivity"
    /**
     * Scene id from the latest shadow; loadSceneList marks the scene with this id as selected when
     * it rebuilds the list.
     */
    var selectedId = "123"
    private val appLifecycleTrackers = ArrayList<AppLifecycleTracker>()
    /**
     * Each request increments this and its timeout captures the new value; for picks 1 s apart the
     * ids are 1 and 2, so the first timeout sees 1 != 2 and leaves the spinner and picker alone.
     */
    private var colorRequestId = 0
    /**
     * Kept as a field so onDestroy can remove the pending checkStatus callbacks.
     */
    private val statusHandler = Handler(Looper.getMainLooper())

    companion object {
        const val EXTRAS_DATA = "rgb_data"

        @JvmStatic
        fun start(context: Context, rgbDevice: RgbDevice) {
            val intent = Intent(context, RgbControllerActivity::class.java).putExtra(
                EXTRAS_DATA, rgbDevice
            )
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rgb_controller)
        sharedPref = SharedPrefs(applicationContext)
        rgbDevice = intent.getParcelableExtra(EXTRAS_DATA)!!
        // May be null when nothing is stored for this device; it is only read here when its i
        // field is 1, but it is passed as is to every later updateRGBState call.
        val rgbDeviceState = RealmController.getInstance().getRGBStateModel(rgbDevice.deviceId)

        // onBackClick
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        //scene change
        findViewById<ImageView>(R.id.ivMoodSetting).setOnClickListener {
            val intent = Intent(this, SceneListActivity::class.java)
            startActivity(intent)
        }
        Log.e("TAG", "onCreate: " + rgbDevice.toString())
        // An i of 1 is the plain-colour mode, so only then is the stored c1 usable as the starting
        // colour.
        if (rgbDeviceState != null && rgbDeviceState.i.toInt() == 1) {
            previousColor = rgbDeviceState.c1
            findViewById<ColorPickerView>(R.id.colorPickerView).setInitialColor(
                Color.parseColor(
                    "#" + rgbDeviceState.c1
                )
            )
            Log.e("TAG", "onCreate: previous state")
        } else {
            // The mask drops the alpha byte before formatting, e.g. 0xFF00FF00 becomes "00FF00",
            // matching the six-digit form used for c1.
            previousColor = String.format("%06X", 0xFFFFFF and resources.getColor(R.color.selected))
            findViewById<ColorPickerView>(R.id.colorPickerView).setInitialColor(
                resources.getColor(
                    R.color.selected
                )
            )
        }

        val jsonData = loadJSONFromAsset()
        val gson = Gson()
        val listType = object : TypeToken<List<RgbModel>>() {}.type
        // Builds the initial list from the asset only; remote scenes are merged in later by
        // loadSceneList.
        scenes = gson.fromJson(jsonData, listType)


        val layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvCustomScene).layoutManager = layoutManager
        sceneAdapter = RgbSceneAdapter(this, scenes, object : OnSceneClickListener {

            override fun onSceneSelected(rgbModel: RgbModel, isSelected: Boolean) {

                // scene selected
                if (isSelected) {
                    // A tap that selects a scene sends "0" in the third Rgb field, while the other
                    // branch sends the scene's own no value; all other fields are copied from the
                    // model.
                    RxBus.publish(
                        AwsRgbEventPublish(
                            rgbDevice.deviceId,
                            AwsRgbModel(
                                Rgb(
                                    rgbModel.id,
                                    rgbModel.i.toString(),
                                    "0",
                                    rgbModel.t1.toString(),
                                    rgbModel.t2.toString(),
                                    rgbModel.c1,
                                    rgbModel.c2,
                                    rgbModel.c3,
                                    rgbModel.c4,
                                    rgbModel.c5
                                )
                            )
                        )
                    )
                }

                // custom scene
                else {
                    RxBus.publish(
                        AwsRgbEventPublish(
                            rgbDevice.deviceId,
                            AwsRgbModel(
                                Rgb(
                                    rgbModel.id,
                                    rgbModel.i.toString(),
                                    rgbModel.no.toString(),
                                    rgbModel.t1.toString(),
                                    rgbModel.t2.toString(),
                                    rgbModel.c1,
                                    rgbModel.c2,
                                    rgbModel.c3,
                                    rgbModel.c4,
                                    rgbModel.c5
                                )
                            )
                        )
                    )
                }

                // The spinner stays up until a reply sets status_check, or until the picker's
                // value in seconds has passed (a value of 5 gives 5000 ms) with no newer request.
                findViewById<RelativeLayout>(R.id.shimmer_view_container).visibility = View.VISIBLE
                status_check = false
                // Invalidates the timeout of any earlier request, including a picker change made
                // just before.
                val requestId = ++colorRequestId
                Handler(Looper.getMainLooper()).postDelayed({
                    Log.d("event triggered-->", status_check.toString())
                    if (!status_check && requestId == colorRequestId) {
                        findViewById<RelativeLayout>(R.id.shimmer_view_container).visibility =
                            View.GONE
                        Log.d("check executed-->", status_check.toString())
                        status_check = false
                    }
                }, findViewById<NumberPicker>(R.id.number_picker).value.toLong() * 1000)
            }

            override fun onAddNewSceneSelected() {
                val intent = Intent(
                    this@RgbControllerActivity,
                    CreateCustomSceneActivity::class.java
                )
                startActivity(intent)
            }
        })
        findViewById<RecyclerView>(R.id.rvCustomScene).adapter = sceneAdapter
        // loading spinner set white
        val cubes: Sprite = WanderingCubes()
        cubes.color = resources.getColor(R.color.white)
        findViewById<SpinKitView>(R.id.spin_kit).indeterminateDrawable = cubes

        findViewById<ColorPickerView>(R.id.colorPickerView).attachBrightnessSlider(
            findViewById<BrightnessSlideBar>(
                R.id.brightnessSlide
            )
        )
        findViewById<ColorPickerView>(R.id.colorPickerView).setLifecycleOwner(this)


        // Handles device replies on the main thread because they change views.
        val rgbSubscription =
            RxBus.listen(AwsRgbEventSubscribe::class.java).observeOn(AndroidSchedulers.mainThread())
                .subscribe { subscribe ->
                    try {
                        // disable loading
                        findViewById<RelativeLayout>(R.id.shimmer_view_container).visibility =
                            View.GONE
                        // Set before any parsing, so even a reply that later throws still cancels
                        // the pending timeout.
                        status_check = true
                        // A colour-mode reply clears every scene selection, because the light is
                        // no longer running a scene.
                        if (subscribe.rgb.i.toInt() == 1) {
                            previousColor = subscribe.rgb.c1
                            scenes.forEach {
                                it.isSelected = false
                            }
                            sceneAdapter.notifyDataSetChanged()
                        } else {

                            if (subscribe.rgb.i.toInt() == 1) {
                                previousColor = subscribe.rgb.c1
                            }
                            scenes.forEach {
                                // For reply id "s2", a no of "0" leaves every scene unselected,
                                // while any other no selects only s2.
                                if (subscribe.rgb.no.toInt() == 0 && it.id == subscribe.rgb.id) {
                                    it.isSelected = false
                                } else {
                                    it.isSelected = it.id == subscribe.rgb.id
                                }
                            }
                            sceneAdapter.notifyDataSetChanged()
                        }
                        // change color
                        if (!eventPublish && subscribe.rgb.i.toInt() == 1) {
                            findViewById<ColorPickerView>(R.id.colorPickerView).selectByHsvColor(
                                Color.parseColor(
                                    "#" + subscribe.rgb.c1
                                )
                            )
                        }

                        // Reset after every reply, so only the first reply after a user pick is
                        // treated as its echo.
                        eventPublish = false

                        // Only colour-mode replies are stored, so the stored state always holds a
                        // usable c1.
                        if (subscribe.rgb.i.toInt() == 1) {
                            RealmController.getInstance().updateRGBState(
                                rgbDeviceState, Rgb(
                                    subscribe.rgb.id,
                                    subscribe.rgb.i,
                                    subscribe.rgb.no,
                                    subscribe.rgb.t1,
                                    subscribe.rgb.t2,
                                    subscribe.rgb.c1
                                )
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e(TAG, "onCreate: " + e.message)
                    }
                }
        // Kept separately as well as in compositeDisposable, which is what onDestroy disposes.
        eventdispose = rgbSubscription!!
        compositeDisposable.add(rgbSubscription)

        // shadow update listener
        val shadowSubscription = RxBus.listen(AwsRGBShadowSubscribe::class.java)
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                try {
                    // The match is case-sensitive, and shadows for other devices are ignored
                    // entirely.
                    if (rgbDevice.deviceId.equals(it.deviceId, false)) {
                        isShadowFetched = true

                        // Recorded before the mode check, so both colour and scene shadows update
                        // the id used by the next list reload.
                        selectedId = it.rgb.id
                        Log.e(TAG, "shadow: selected id $selectedId")

                        try {
                            // Colour mode moves the picker and stores the state; any other mode
                            // marks the scene whose id matches the shadow.
                            if (it.rgb.i.toInt() == 1) {

                                previousColor = it.rgb.c1
                                findViewById<ColorPickerView>(R.id.colorPickerView).selectByHsvColor(
                                    Color.parseColor(
                                        "#" + it.rgb.c1
                                    )
                                )

                                RealmController.getInstance().updateRGBState(
                                    rgbDeviceState, Rgb(
                                        it.rgb.id,
                                        it.rgb.i,
                                        it.rgb.no,
                                        it.rgb.t1,
                                        it.rgb.t2,
                                        it.rgb.c1
                                    )
                                )

                            } else {
                                scenes.forEach { model ->
                                    model.isSelected = model.id == it.rgb.id
                                }
                                sceneAdapter.notifyDataSetChanged()
                            }
                            ControlFragment.toast.cancel()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        Log.d("shadowcount-->", ControlFragment.shadowcount.toString())
                        // Counts every matching shadow, including the one reached only after an
                        // exception inside the inner try.
                        ControlFragment.shadowcount = ControlFragment.shadowcount + 1
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, "onCreate: error " + e.cause)
                }
            }
        shadowdispose = shadowSubscription!!
        compositeDisposable.add(shadowSubscription)
        // The first shadow request goes out immediately; checkStatus repeats it every 2000 ms
        // until a reply arrives.
        RxBus.publish(AwsRGBShadowPublish(rgbDevice.deviceId))
        checkStatus()
        loadSceneList()
        // Each tracker is kept in appLifecycleTrackers so onDestroy can remove exactly the
        // observers added here.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleTracker(this).also { appLifecycleTrackers.add(it) })
        findViewById<ColorPickerView>(R.id.colorPickerView).setColorListener(ColorEnvelopeListener { envelope, fromUser ->
            Log.d("color: %s", envelope.hexCode)
            Log.d(
                "rgb color %s top", "alpha" + envelope.argb[0] + "-" + envelope.argb[1] +
                        envelope.argb[2] + envelope.argb[3]
            )

            // Only changes flagged fromUser are published, so the selectByHsvColor calls made by
            // replies and rollbacks do not send requests back.
            if (fromUser) {
                Log.e(
                    TAG, "onCreate: " + envelope.argb[1].toString() + "-" +
                            envelope.argb[2] + "-"
                            + envelope.argb[3]
                )
                Color.parseColor("#" + previousColor)

                // Marks the next reply as the echo of this pick, so the reply handler will not
                // move the picker.
                eventPublish = fromUser
                // Each pick gets a fresh random id and fixed mode fields; for envelope.color
                // 0xFF3366CC the colour sent is "3366CC".
                RxBus.publish(
                    AwsRgbEventPublish(
                        rgbDevice.deviceId, AwsRgbModel(
                            Rgb(
                                UUID.randomUUID().toString(),
                                "1",
                                "1",
                                "0",
                                "0",
                                "" + String.format("%06X", 0xFFFFFF and envelope.color)
                            )
                        )
                    )
                )

                // enable loading small circle
                findViewById<RelativeLayout>(R.id.shimmer_view_container).visibility = View.VISIBLE
                status_check = false
                shouldSendRequest = false
                val requestId = ++colorRequestId
                // If no reply arrives within 6000 ms and no newer change was made, the spinner is
                // hidden and the picker snaps back to the last confirmed colour.
                Handler(Looper.getMainLooper()).postDelayed({
                    Log.d("event triggered-->", status_check.toString())
                    if (!status_check && requestId == colorRequestId) {
                        findViewById<RelativeLayout>(R.id.shimmer_view_container).visibility =
                            View.GONE
                        Log.d("check executed-->", status_check.toString())
                        status_check = false
                        // rollback previous color
                        findViewById<ColorPickerView>(R.id.colorPickerView).selectByHsvColor(
                            Color.parseColor(
                                "#" + previousColor
                            )
                        )
                    }
                }, 6000)

                Log.d(
                    "rgb color %s", "alpha" + envelope.argb[0] + "-" + envelope.argb[1] +
                            envelope.argb[2] + envelope.argb[3]
                )
            }
        })

        loadSceneList()
        // tracking Application activity
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleTracker(this).also { appLifecycleTrackers.add(it) })
    }

    /**
     * Re-schedules itself every 2000 ms and republishes the shadow request each round, until a
     * matching shadow sets isShadowFetched or the activity is destroyed. It runs on the main
     * thread's looper.
     */
    fun checkStatus() {
        statusHandler.postDelayed({
            if (!isShadowFetched) {
                checkStatus()
                RxBus.publish(AwsRGBShadowPublish(rgbDevice.deviceId))
            }
        }, 2000)
    }

    /**
     * Sets the seek bar and a label that truncates the value, e.g. 42.7 shows as "42%".
     */
    fun setSeekProgress(value: Float) {
        Log.e(this.TAG, "setSeekProgress: $value")
        findViewById<IndicatorSeekBar>(R.id.brightnessbar).setProgress(value)
        findViewById<IndicatorSeekBar>(R.id.brightnessbar).refreshDrawableState()
        findViewById<TextView>(R.id.tvPercentage).text = value.toInt().toString() + "%"
    }

    /**
     * Reloads the scene list each time the activity returns from the stopped state.
     */
    override fun onRestart() {
        loadSceneList()
        super.onRestart()
    }

    /**
     * Fetches scenes for the stored awsIdentifier; Retrofit delivers enqueue callbacks on the main
     * thread, so the list and adapter can be changed directly.
     */
    private fun loadSceneList() {
        val client = RestApi.localService("https://scene-api.example/prod/")
        client.getScene(sharedPref.awsIdentifier)
            .enqueue(object : Callback<SceneResponse> {
                override fun onResponse(
                    call: Call<SceneResponse>,
                    response: Response<SceneResponse>
                ) {
                    // An unsuccessful HTTP status is dropped without feedback, and a transport
                    // failure is only logged in onFailure.
                    if (response.isSuccessful) {
                        // Only response code 11100 rebuilds the list; any other code shows the
                        // server's responseMessage as a toast.
                        if (response.body()!!.responseCode == 11100) {
                            (scenes as ArrayList<RgbModel>).clear()
                            response.body()!!.scenes.forEach { scene ->
                                Log.e(TAG, "shadow: selected id $selectedId and compare id is "+scene.rgb.id)
                                // The rebuilt list puts remote scenes first and asset scenes after
                                // them, and every entry whose id equals selectedId is marked
                                // selected.
                                scene.rgb.isSelected =
                                    scene.rgb.id == selectedId
                                (scenes as ArrayList<RgbModel>).add(scene.rgb)
                            }

                            val jsonData = loadJSONFromAsset()
                            val gson = Gson()
                            val listType = object : TypeToken<List<RgbModel>>() {}.type
                            val modelList = gson.fromJson<ArrayList<RgbModel>>(jsonData, listType)
                            modelList.forEach {
                                it.isSelected =
                                    it.id == selectedId
                                (scenes as ArrayList<RgbModel>).add(it)
                            }
                            sceneAdapter.notifyDataSetChanged()

                            Log.e("TAG", "onResponse: scene" + response.body()!!.scenes.size)

                        } else {
                            Toast.makeText(
                                this@RgbControllerActivity,
                                response.body()!!.responseMessage,
                                Toast.LENGTH_SHORT
                            ).show()

                        }
                    }
                }

                override fun onFailure(call: Call<SceneResponse>, t: Throwable) {
                    Log.e("TAG", "onFailure: $t")
                }

            })
    }

    /**
     * Callback interface the scene adapter uses to report a scene tap or a request to add a new
     * scene.
     */
    interface OnSceneClickListener {
        fun onSceneSelected(rgbModel: RgbModel, isSelected: Boolean)
        fun onAddNewSceneSelected()
    }


    /**
     * Disposes the RxBus subscriptions, drops pending checkStatus runs, and removes the lifecycle
     * observers before the base call.
     */
    override fun onDestroy() {
        Log.d("rgbcontroller->", "view called")

        if (!compositeDisposable.isDisposed) {
            Log.d("rgbcontroller->", "yess")
            compositeDisposable.dispose()
        }
        statusHandler.removeCallbacksAndMessages(null)
        appLifecycleTrackers.forEach { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        appLifecycleTrackers.clear()
        super.onDestroy()
    }

    /**
     * Weighted sum of the channels; the weights add up to 1, so inputs from 0 to 255 give 0 to
     * 255, e.g. (255, 255, 255) gives 255.
     */
    private fun Brightness(r: Int, g: Int, b: Int): Float {

        return (0.2126 * r + (0.7152) * g + 0.0722 * b).toFloat()


    }

    /**
     * Reads the whole rgb_scene.json asset into one buffer sized by available() and decodes it as
     * UTF-8; it returns null on IOException.
     */
    fun loadJSONFromAsset(): String? {
        var json: String? = null
        try {
            val inputStream: InputStream = assets.open("rgb_scene.json")
            val size: Int = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = String(buffer, Charsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
        return json
    }

    /**
     * Maps a 0 to 255 value onto 0 to 100, e.g. 128 gives about 50.2.
     */
    fun getPercentage(percentage: Float): Float {
        return (percentage / 255) * 100
    }

    var eventPublish = false
    /**
     * If the activity stops while the screen is off, both AWS services are stopped, every activity
     * in the task is finished and the process exits; otherwise it stops normally.
     */
    override fun onStop() {
        var isScreenOn = false
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // isInteractive exists from API 20, and older releases fall back to isScreenOn.
        isScreenOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            powerManager.isInteractive //true if screen on
        } else {
            powerManager.isScreenOn
        }

        if (!isScreenOn) {
            this.stopService(Intent(this, AwsIRServiceClass::class.java))
            this.stopService(Intent(this, AwsServiceClass::class.java))
            Log.d("RgbCont Stop -->", "Executed")

            finishAffinity()
            AppUtil.hideKeyboard(this)

            exitProcess(0)
        }
        super.onStop()
    }
}
