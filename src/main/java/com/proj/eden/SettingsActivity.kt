/*
 * Runs in one of two modes, chosen by the static flag ScheduleDetailFragment.schedule_execute: a
 * schedule editor for one device pin, or an appliance editor for its name, icon and dimming level.
 * In schedule mode, listeners on the radio groups, day checkboxes and weekday toggles write into
 * activity fields and companion flags, and two time pickers store times as "hh:mm AM/PM" strings.
 * save_in_Firebase and save_timer_firebase write these values under the home id's "schedule" or
 * "timer" node, keyed by deviceId + pinId. In dimming mode, three RxBus subscriptions held in
 * compositeDisposable move the seek bar when replies arrive, and a shadow request is sent locally
 * or through RxBus depending on App.offline_mode. Companion flags are reset on cancel and in
 * onStop, and the subscriptions are disposed on back press or in onDestroy.
 */
package com.proj.eden

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import com.google.android.material.button.MaterialButton
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.proj.eden.client.ScheduleDetailFragment
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.dim.DimSliderSubscribe
import com.proj.eden.model.dim.local.LocalDimShadowSubs
import com.proj.eden.model.dim.shadow.DimSliderShadowSubs
import com.proj.eden.model.dim.shadow.DimSliderShadowModel
import com.proj.eden.model.dim.shadow.DimSliderShadowPublish
import com.proj.eden.service.local.LocalSwitchService
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class SettingsActivity : Activity(), AdapterView.OnItemSelectedListener {
    /**
     * Parallel to imagename: the drawable at index i belongs to the name at index i. This is how a
     * spinner position becomes a name in onItemSelected, and how a stored icon name is turned back
     * into a position with indexOf.
     */
    val images = intArrayOf(
        R.drawable.bulb,
        R.drawable.ac,
        R.drawable.fan,
        R.drawable.geyser,
        R.drawable.lamp,
        R.drawable.tv,
        R.drawable.water_motor,
        R.drawable.tubelight,
        R.drawable.fridge
    )
    val imagename =
        arrayOf("bulb", "ac", "fan", "geyser", "lamp", "tv", "water motor", "tubelight", "fridge")
    /**
     * Fades a view from full to half opacity; it is played on the cancel button when that button
     * is tapped.
     */
    var buttonClick = AlphaAnimation(1F, 0.5F)
    /**
     * Set by the time pickers from the 24-hour values they report, so hours run from 0 to 23 and
     * minutes from 0 to 59.
     */
    var start_hour: Int = 0
    var end_hour: Int = 0
    var start_min: Int = 0
    var end_min: Int = 0
    var state_check: Boolean = false
    /**
     * Follows the most recent weekday toggle change: it becomes true when a day is checked and
     * false when a day is unchecked. onStop resets it.
     */
    var day_selector = false
    /**
     * Kept on a 12-hour clock with a space before the suffix; for example, a pick of 15:05 is
     * stored as "03:05 PM". getendTime parses this value, so the default is what it compares
     * against when no start time has been chosen.
     */
    var start_time_firebase: String = "00:00 AM"
    var end_time_firebase: String = "00:00 AM"
    /**
     * Holds "1" for on or "0" for off once the user has chosen an action. The defaults "s" and "e"
     * remain until the turn group or the end-action logic overwrites them.
     */
    var start_state: String = "s"
    var end_state: String = "e"
    /**
     * Both lists are cleared on cancel. save_in_Firebase writes firebase_list as the "dow" child
     * for weekly schedules.
     */
    var list: ArrayList<String> = ArrayList()
    var firebase_list: ArrayList<String> = ArrayList()
    /**
     * Starts as the dim level passed in the intent. Any reply with state 1 replaces it with the
     * reported value.
     */
    var seekbar_initial: Int = 0
    /**
     * Gives the generated JVM getter a different name so that it cannot collide with a same-named
     * method in the Activity hierarchy.
     */
    @get:JvmName("getDeviceId_2")
    var deviceId: String = "0"
    var roomname: String = ""
    /**
     * Only the exact string "true" shows the dimming controls and starts the subscriptions.
     */
    var dim: String = "false"
    var pinId: String = "0"
    var boardname = "12"
    var item: String = ""
    var home_id: String = ""
    var button_name: String = ""
    var ip: String = ""
    var button_icon: String = ""
    /**
     * Used by the today and tomorrow checkboxes to turn a Calendar time into one_date.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val showDateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
    /**
     * one_date is filled by the today and tomorrow boxes. save_in_Firebase writes one_date_format
     * and two_date_format instead.
     */
    var one_date: String = ""
    var two_date: String = ""
    var one_date_format: String = ""
    var two_date_format: String = ""
    var time_zone: String = ""
    /**
     * These lateinit fields are assigned only in dimming mode. Each one is also added to
     * compositeDisposable, and disposing that container is what ends them.
     */
    lateinit var dimsliderdispose: Disposable
    lateinit var dimslidershadowdispose: Disposable
    lateinit var localdimslidershadowdis: Disposable
    /**
     * Disposed on back press or in onDestroy. Under RxJava rules, anything added after disposal is
     * disposed immediately.
     */
    var compositeDisposable: CompositeDisposable = CompositeDisposable()


    /**
     * Companion values are shared by every instance and outlive this activity. Whatever is set
     * here carries into the next SettingsActivity unless cancel or onStop resets it.
     */
    companion object {
        // True while the today or tomorrow box is checked, which marks a one-off schedule.
        // Checking any weekday toggle sets it back to false.
        var once_state = false
        var schedule_count: Int = 0
        var settings_count: Int = 0
        // save_in_Firebase reads two_day and one_day. When one_day is "no", no single date is
        // written for a one-off schedule.
        var two_day: Boolean = false
        var respond = "default"
        var one_day: String = "no"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_settings)
        // The save methods read the unique identifier from SharedPrefs again rather than using
        // this field.
        home_id = SharedPrefs(applicationContext).getUniqueIdentifier()
        // Schedule mode: hide the appliance options and set up the schedule controls
        if (ScheduleDetailFragment.schedule_execute) {
            Log.d("schedule_received", ScheduleDetailFragment.schedule_execute.toString())
            val dropdown = findViewById<LinearLayout>(R.id.linear_drop)
            dropdown.visibility = View.GONE
            // Here a missing extra is a null assigned to a non-null String. That throws, and
            // unlike the appliance branch these reads are not wrapped in a try.
            deviceId = intent.getStringExtra("device")
            pinId = intent.getStringExtra("pinid")
            roomname = intent.getStringExtra("roomname")
            // These calls only attach click listeners; the pickers open when the user taps the
            // text views.
            getstartTime(findViewById(R.id.start_time), this)
            getendTime(findViewById(R.id.end_time), this)
            // For this room the timer icon is hidden. Its click listener is still attached but
            // cannot be reached while the icon is hidden.
            if (roomname.contentEquals("SECURITY ROOM")) {
                val timerImage = findViewById<ImageView>(R.id.timer)
                timerImage.visibility = View.GONE
            }
            findViewById<ImageView>(R.id.timer).setOnClickListener(TimerCreateClickListener(this))
            val radioGroup = findViewById<RadioGroup>(R.id.turn_radio_group)
            // Every change to the turn group unchecks then_selected and makes both end radios
            // unclickable, so an end action has to be re-chosen through the checkbox. For example,
            // choosing turn_on sets start_state to "1" and marks then_off as selected.
            radioGroup?.setOnCheckedChangeListener { _, checkedId ->
                findViewById<AppCompatCheckBox>(R.id.then_selected).isChecked = false
                findViewById<AppCompatRadioButton>(R.id.then_on).isClickable = false
                findViewById<AppCompatRadioButton>(R.id.then_off).isClickable = false
                if (R.id.turn_on == checkedId) {
                    start_state = "1"
                    findViewById<AppCompatRadioButton>(R.id.turn_on).isSelected = true
                    findViewById<AppCompatRadioButton>(R.id.then_off).isSelected = true
                } else {
                    start_state = "0"
                    findViewById<AppCompatRadioButton>(R.id.turn_off).isSelected = true
                    findViewById<AppCompatRadioButton>(R.id.then_on).isSelected = true
                }
                Log.d("Start_state", start_state)
            }
            findViewById<AppCompatCheckBox>(R.id.rbSameDay).setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView?.isPressed!!) {
                    findViewById<AppCompatCheckBox>(R.id.rbNextDay).isChecked = false
                }
                setState(isChecked)
            }
            findViewById<AppCompatCheckBox>(R.id.rbNextDay).setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView?.isPressed!!) {
                    findViewById<AppCompatCheckBox>(R.id.rbSameDay).isChecked = false
                }
                setState(isChecked)
            }
            findViewById<AppCompatCheckBox>(R.id.then_selected)?.setOnCheckedChangeListener { compoundButton, checked ->
                if (checked) {
                    if (findViewById<AppCompatRadioButton>(R.id.turn_on).isChecked) {
                        findViewById<AppCompatRadioButton>(R.id.then_off).isChecked = true
                        findViewById<AppCompatRadioButton>(R.id.then_on).isClickable = false
                        end_state = "0"
                    } else {
                        findViewById<AppCompatRadioButton>(R.id.then_on).isChecked = true
                        findViewById<AppCompatRadioButton>(R.id.then_off).isClickable = false
                        end_state = "1"
                    }
                    Log.d("end_state", end_state)

                } else {
                    // Clearing the group leaves end_state at its last value. save_in_Firebase
                    // writes end_state and end_time only while then_selected is checked.
                    findViewById<AppCompatRadioButton>(R.id.then_on).isClickable = false
                    findViewById<AppCompatRadioButton>(R.id.then_off).isClickable = false
                    findViewById<RadioGroup>(R.id.then_radio_group).clearCheck()

                }
            }
            findViewById<AppCompatCheckBox>(R.id.today_check).setOnCheckedChangeListener { compoundButton, boolean ->
                if (boolean) {
                    // A one-off schedule for today: today's date goes into one_date and all
                    // weekday toggles are cleared. Clearing each toggle runs its listener with
                    // false, which sets day_selector to false.
                    once_state = true

                    val calendars = Calendar.getInstance();
                    val time = calendars.time
                    one_date = dateFormat.format(time)
                    findViewById<ToggleButton>(R.id.button_monday).isChecked = false
                    findViewById<ToggleButton>(R.id.button_tuesday).isChecked = false
                    findViewById<ToggleButton>(R.id.button_wed).isChecked = false
                    findViewById<ToggleButton>(R.id.button_thursday).isChecked = false
                    findViewById<ToggleButton>(R.id.button_friday).isChecked = false
                    findViewById<ToggleButton>(R.id.button_sat).isChecked = false
                    findViewById<ToggleButton>(R.id.button_sunday).isChecked = false


                } else {
                    // once_state is cleared only when the tomorrow box is also unchecked, so
                    // either box alone keeps it true.
                    if (!findViewById<AppCompatCheckBox>(R.id.tom_check).isChecked) {
                        once_state = false
                    }

                }

            }

            findViewById<AppCompatCheckBox>(R.id.tom_check).setOnCheckedChangeListener { compoundButton, boolean ->
                if (boolean) {

                    once_state = true

                    val calendars = Calendar.getInstance();
                    // Adding one day to DAY_OF_YEAR rolls over into the next month or year when
                    // needed.
                    calendars.add(Calendar.DAY_OF_YEAR, 1);
                    val time = calendars.time
                    one_date = dateFormat.format(time)
                    findViewById<ToggleButton>(R.id.button_monday).isChecked = false
                    findViewById<ToggleButton>(R.id.button_tuesday).isChecked = false
                    findViewById<ToggleButton>(R.id.button_wed).isChecked = false
                    findViewById<ToggleButton>(R.id.button_thursday).isChecked = false
                    findViewById<ToggleButton>(R.id.button_friday).isChecked = false
                    findViewById<ToggleButton>(R.id.button_sat).isChecked = false
                    findViewById<ToggleButton>(R.id.button_sunday).isChecked = false

                } else {
                    if (!findViewById<AppCompatCheckBox>(R.id.today_check).isChecked) {
                        once_state = false
                    }

                }

            }

            // Checking any weekday switches the schedule to weekly mode: once_state is cleared and
            // both date boxes are unchecked. Their listeners then run with false and leave
            // once_state false, because neither box is still checked. The six handlers below
            // follow the same rule.
            findViewById<ToggleButton>(R.id.button_monday).setOnCheckedChangeListener { compoundButton, boolean ->
                if (boolean) {
                    day_selector = true
                    once_state = false
                    findViewById<AppCompatCheckBox>(R.id.today_check).isChecked = false
                    findViewById<AppCompatCheckBox>(R.id.tom_check).isChecked = false

                } else {
                    day_selector = false
                }
            }
            findViewById<ToggleButton>(R.id.button_tuesday).setOnCheckedChangeListener { compoundButton, boolean ->
                if (boolean) {
                    day_selector = true
                    once_state = false
                    findViewById<AppCompatCheckBox>(R.id.today_check).isChecked = false
                    findViewById<AppCompatCheckBox>(R.id.tom_check).isChecked = false

                } else {
                    day_selector = false
                }
            }
            findViewById<ToggleButton>(R.id.button_wed).setOnCheckedChangeListener { compoundButton, boolean ->
                if (boolean) {
                    day_selector = true
                    once_state = false
                    findViewById<AppCompatCheckBox>(R.id.today_check).isChecked = false
                    findViewById<AppCompatCheckBox>(R.id.tom_check).isChecked = false

                } else {
                    day_selector = false
                }
            }
            findViewById<ToggleButton>(R.id.button_thursday).setOnCheckedChangeListener { compoundButton, boolean ->
                if (boolean) {
                    day_selector = true
                    once_state = false
                    findViewById<AppCompatCheckBox>(R.id.today_check).isChecked = false
                    findViewById<AppCompatCheckBox>(R.id.tom_check).isChecked = false

                } else {
                    day_selector = false
                }
            }
            findViewById<ToggleButton>(R.id.button_friday).setOnCheckedChangeListener { compoundButton, boolean ->
                if (boolean) {
                    day_selector = true
                    once_state = false
                    findViewById<AppCompatCheckBox>(R.id.today_check).isChecked = false
                    findViewById<AppCompatCheckBox>(R.id.tom_check).isChecked = false

                } else {
                    day_selector = false
                }
            }
            findViewById<ToggleButton>(R.id.button_sat).setOnCheckedChangeListener { compoundButton, boolean ->
                if (boolean) {
                    day_selector = true
                    once_state = false
                    findViewById<AppCompatCheckBox>(R.id.today_check).isChecked = false
                    findViewById<AppCompatCheckBox>(R.id.tom_check).isChecked = false

                } else {
                    day_selector = false
                }
            }
            findViewById<ToggleButton>(R.id.button_sunday).setOnCheckedChangeListener { compoundButton, boolean ->
                if (boolean) {
                    day_selector = true
                    once_state = false
                    findViewById<AppCompatCheckBox>(R.id.today_check).isChecked = false
                    findViewById<AppCompatCheckBox>(R.id.tom_check).isChecked = false

                } else {
                    day_selector = false
                }
            }
        }
        else
        {
            // Appliance settings mode: hide the schedule controls
            val schedulell = findViewById<LinearLayout>(R.id.schedule_ll)
            // Every extra is read inside one try. If an extra is missing, the fields read before
            // it keep their new values and the later fields keep their defaults. getIntExtra falls
            // back to 0.
            schedulell.visibility = View.GONE
            try {
                deviceId = intent.getStringExtra("device")
                button_name = intent.getStringExtra("button_name")
                button_icon = intent.getStringExtra("button_icon")
                boardname = intent.getStringExtra("board")
                pinId = intent.getStringExtra("pinid")
                dim = intent.getStringExtra("dim")
                ip = intent.getStringExtra("ip")
                seekbar_initial = intent.getIntExtra("seekbar_initial", 0)

            } catch (e: Exception) {
                e.printStackTrace()
            }
            findViewById<EditText>(R.id.appliance_name).setText(button_name.uppercase(Locale.getDefault()))
            // Puts the cursor right after the last character of the name.
            findViewById<EditText>(R.id.appliance_name).setSelection(button_name.length)
            findViewById<Spinner>(R.id.spinner_devices).onItemSelectedListener = this
            // Finds the spinner position for the stored icon name. onItemSelected then records the
            // name for whatever position ends up selected.
            val iconPosition: Int = imagename.indexOf(button_icon)
            val myAdapter = Custom_adapter(applicationContext, images)
            findViewById<Spinner>(R.id.spinner_devices).setAdapter(myAdapter)
            findViewById<Spinner>(R.id.spinner_devices).setSelection(iconPosition)

            if (dim.contentEquals("true")) {
                findViewById<LinearLayout>(R.id.layout_dim).visibility = View.VISIBLE
                Log.d("seekbar_initial", seekbar_initial.toString())
                // These mutable boxes are handed to DimSeekBarListener and also written by the
                // subscriptions below, so all of them work on the same values.
                var seekbarProgress = Ref.IntRef()
                seekbarProgress.element = seekbar_initial
                findViewById<SeekBar>(R.id.dim_bar).progress = seekbar_initial
                val checkResponse = Ref.BooleanRef()
                checkResponse.element = false

                findViewById<SeekBar>(R.id.dim_bar).setOnSeekBarChangeListener(DimSeekBarListener(this, seekbarProgress, checkResponse))
                localdimslidershadowdis = RxBus.listen(LocalDimShadowSubs::class.java).observeOn(
                    AndroidSchedulers.mainThread()
                ).subscribe {

                    // Only replies for this device id and pin are handled. pinId.toInt() throws if
                    // pinId is not numeric.
                    if (it.deviceid.contentEquals(deviceId) && it.pin == pinId.toInt()) {

                        checkResponse.element = true

                        // State 1 means the appliance is on, so its value is adopted as the new
                        // level. State 0 shows a toast and still moves the bar to the reported
                        // value. Any other state changes nothing except checkResponse.
                        if (it.state == 1) {

                            seekbar_initial = it.value
                            findViewById<SeekBar>(R.id.dim_bar).progress = it.value
                        }

                        else if (it.state == 0) {
                            Toast.makeText(
                                applicationContext,
                                "Turn on the $button_name First",
                                Toast.LENGTH_SHORT
                            ).show()

                            findViewById<SeekBar>(R.id.dim_bar).progress = it.value
                        }
                    }
                }
                // Adding each subscription to compositeDisposable lets all three be disposed with
                // one call.
                compositeDisposable.add(localdimslidershadowdis)

                // Cloud shadow replies are handled exactly like the local ones above.
                dimslidershadowdispose =
                    RxBus.listen(DimSliderShadowSubs::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {
                        if (it.deviceid.contentEquals(deviceId) && it.pin == pinId.toInt()) {
                            checkResponse.element = true

                            if (it.state == 1) {

                                seekbar_initial = it.value
                                findViewById<SeekBar>(R.id.dim_bar).progress = it.value
                            } else if (it.state == 0) {
                                Toast.makeText(
                                    applicationContext,
                                    "Turn on the $button_name First",
                                    Toast.LENGTH_SHORT
                                ).show()

                                findViewById<SeekBar>(R.id.dim_bar).progress = it.value
                            }
                        }
                    }
                compositeDisposable.add(dimslidershadowdispose)

                // These replies also show the level in a toast; for example, a value of 40 shows
                // "Dimming 40%".
                dimsliderdispose =
                    RxBus.listen(DimSliderSubscribe::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        {

                            if (it.deviceid.contentEquals(deviceId) && it.pin == pinId.toInt()) {
                                checkResponse.element = true

                                if (it.state == 1) {

                                    seekbar_initial = it.value
                                    findViewById<SeekBar>(R.id.dim_bar).progress = seekbar_initial
                                    Toast.makeText(
                                        applicationContext,
                                        "Dimming " + it.value.toString() + "%",
                                        Toast.LENGTH_SHORT
                                    ).show()

                                } else if (it.state == 0) {
                                    Toast.makeText(
                                        applicationContext,
                                        "Turn on the $button_name First",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    findViewById<SeekBar>(R.id.dim_bar).progress = it.value
                                }

                            }

                        },
                    )
                compositeDisposable.add(dimsliderdispose)
                // Asks the module for the level it is at; the replies come to the listeners above.
                if (App.offline_mode) {
                    LocalSwitchService().localdimshadow(pinId.toInt(), ip, deviceId)
                } else {
                    RxBus.publish(DimSliderShadowPublish(deviceId, DimSliderShadowModel(pinId.toInt())))
                }
            }
        }
        // Save and cancel are attached in both modes.
        findViewById<MaterialButton>(R.id.schedule_save).setOnClickListener(ScheduleSaveClickListener(this))
        findViewById<MaterialButton>(R.id.schedule_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<MaterialButton>(R.id.schedule_cancel).startAnimation(buttonClick)
                // Shared state is reset only in schedule mode. schedule_execute is also set to
                // false, so the next opening starts in appliance mode unless a caller sets it
                // again.
                if (ScheduleDetailFragment.schedule_execute) {
                    ScheduleDetailFragment.schedule_execute = false
                    list.clear()
                    firebase_list.clear()
                    respond = "default"
                    two_day = false
                    one_day = "no"
                    once_state = false
                    Log.d("respondcancel->", respond.toString())
                    Log.d("schedulecancel", ScheduleDetailFragment.schedule_execute.toString())
                }

                finish()
            }

        })
    }

    /**
     * Runs when a same-day or next-day box changes. When checked, it enables the end-time controls
     * and picks the end action opposite to the start action, the same rule the then_selected
     * listener uses. When unchecked, it disables those controls and clears the end group.
     */
    fun setState(isChecked: Boolean) {

        Log.e("TAG", "setState: " + isChecked)

        if (isChecked) {
            findViewById<TextView>(R.id.end_time).isEnabled = true
            findViewById<LinearLayout>(R.id.containerThen).isEnabled = true
            if (findViewById<AppCompatRadioButton>(R.id.turn_on).isChecked) {
                findViewById<AppCompatRadioButton>(R.id.then_off).isChecked = true
                findViewById<AppCompatRadioButton>(R.id.then_on).isClickable = false
                end_state = "0"
            } else {
                findViewById<AppCompatRadioButton>(R.id.then_on).isChecked = true
                findViewById<AppCompatRadioButton>(R.id.then_off).isClickable = false
                end_state = "1"
            }
            Log.d("end_state", end_state)
        } else {
            findViewById<TextView>(R.id.end_time).isEnabled = false
            findViewById<LinearLayout>(R.id.containerThen).isEnabled = false
            findViewById<AppCompatRadioButton>(R.id.then_on).isClickable = false
            findViewById<AppCompatRadioButton>(R.id.then_off).isClickable = false
            findViewById<RadioGroup>(R.id.then_radio_group).clearCheck()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position indexes imagename, so the adapter built from images has to list the icons in
        // the same order.
        item = imagename.get(position)

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Writes under the path home id, then "schedule", then deviceId + pinId; for example, deviceId
     * "7" with pinId "3" gives the child "73". The parameter hides the companion once_state. A
     * one-off schedule writes two dates when two_day is true, one date when one_day is not "no",
     * and no date otherwise. A weekly schedule writes dow instead. Each child is a separate
     * setValue, and children from earlier saves are not removed here.
     */
    fun save_in_Firebase(once_state: Boolean) {
        val mFirebaseDatabase: FirebaseDatabase
        val mDatabaseReference: DatabaseReference
        val uniqueIdentifier = SharedPrefs(applicationContext).getUniqueIdentifier()
        Log.d("SettingsHomeID", uniqueIdentifier)
        mFirebaseDatabase = FirebaseDatabase.getInstance()
        mDatabaseReference = mFirebaseDatabase.getReference(uniqueIdentifier).child("schedule").child(deviceId + pinId)
        if (once_state) {
            if (two_day) {
                mDatabaseReference.child("two_days").setValue(two_day)
                mDatabaseReference.child("one_date").setValue(one_date_format)
                mDatabaseReference.child("two_date").setValue(two_date_format)
            } else if (!one_day.contentEquals("no")) {
                mDatabaseReference.child("two_days").setValue(false)
                mDatabaseReference.child("one_date").setValue(one_date_format)
            }
        } else {
            mDatabaseReference.child("dow").setValue(firebase_list)
        }
        mDatabaseReference.child("date_schedule").setValue(once_state)
        mDatabaseReference.child("start_time").setValue(start_time_firebase)
        mDatabaseReference.child("start_state").setValue(start_state)
        mDatabaseReference.child("end_check").setValue(findViewById<AppCompatCheckBox>(R.id.then_selected).isChecked)
        if (findViewById<AppCompatCheckBox>(R.id.then_selected).isChecked) {
            mDatabaseReference.child("end_state").setValue(end_state)
            mDatabaseReference.child("end_time").setValue(end_time_firebase)
        }
    }

    /**
     * Writes time and state under the path home id, then "timer", then deviceId + pinId.
     */
    fun save_timer_firebase(time: Int, state: String) {
        val mDatabaseReference: DatabaseReference
        val uniqueIdentifier = SharedPrefs(applicationContext).getUniqueIdentifier()
        Log.d("SettingsHomeID", uniqueIdentifier)
        mDatabaseReference = FirebaseDatabase.getInstance().getReference(uniqueIdentifier).child("timer").child(deviceId + pinId)
        mDatabaseReference.child("time").setValue(time)
        mDatabaseReference.child("state").setValue(state)
    }

    /**
     * One Calendar is created per call and reused by every pick. Only the hour and minute change,
     * so the date stays the day of creation and there is no rollover to tomorrow. The difference
     * from now is truncated to whole minutes, so a pick less than one minute ahead gives 0 and is
     * rejected. For example, at 14:00 a pick of 09:00 comes out near -300 and shows a toast.
     */
    fun getstartTime(textView: TextView, context: Context) {
        val myCalendar = Calendar.getInstance()

        val timePicker = TimePickerDialog.OnTimeSetListener { view, hour, minute ->
            myCalendar[Calendar.HOUR_OF_DAY] = hour
            myCalendar[Calendar.MINUTE] = minute
            val time = myCalendar.time
            val currentDateTime = time.time - System.currentTimeMillis()
            Log.e("TAG", "getstartTime: " + currentDateTime)
            val min = currentDateTime / 60000
            if (min <= 0) {
                Toast.makeText(this@SettingsActivity, "Please select future time", Toast.LENGTH_SHORT).show()
                return@OnTimeSetListener
            }
            var hh: String
            val mm: String
            val FORMAT: String
            start_hour = hour
            start_min = minute
            // Converts from the 24-hour clock to 12 hours: 0 becomes "12" AM, 9 becomes "09" AM,
            // 12 becomes "12" PM and 15 becomes "03" PM.
            if (hour >= 12) {
                FORMAT = "PM";
                if (hour.equals(12)) {
                    hh = hour.toString();
                }
                else {
                    hh = (hour - 12).toString();
                    if ((hour - 12) < 10) {
                        hh = "0" + (hour - 12)
                    }
                }
            } else {
                FORMAT = "AM";
                hh = hour.toString();
                if ((hour) < 10) {
                    hh = "0" + hour
                }
                if (hour.equals(0)) {
                    hh = "12"
                }
            }
            if (minute < 10) {
                mm = "0" + minute.toString();
            }
            else {
                mm = minute.toString();
            }

            // The stored value has a space before AM or PM because getendTime parses it. The text
            // shown on screen has no space, as in "03:05PM".
            start_time_firebase = hh + ":" + mm + " " + FORMAT
            textView.text = hh + ":" + mm + FORMAT

        }
        textView.setOnClickListener(StartTimeClickListener(context, timePicker, myCalendar))
    }

    fun getendTime(textView: TextView, context: Context) {
        val myCalendar = Calendar.getInstance()

        val timePicker = TimePickerDialog.OnTimeSetListener { view, hour, minute ->
            myCalendar[Calendar.HOUR_OF_DAY] = hour
            myCalendar[Calendar.MINUTE] = minute
            // The pattern "hh:mm a" reads strings such as "03:05 PM", the form start_time_firebase
            // is stored in.
            val sdf: SimpleDateFormat = SimpleDateFormat("hh:mm a", Locale.US)
            val hh: String
            val FORMAT: String
            if (hour >= 12) {
                hh = if (hour.equals(12)) {
                    hour.toString()
                } else {
                    if ((hour - 12) < 10) {
                        "0" + (hour - 12)
                    } else {
                        (hour - 12).toString()
                    }

                }
            } else {
                hh = if (hour.equals(0)) {
                    "12"
                } else {
                    if ((hour) < 10) {
                        "0" + hour
                    } else {
                        hour.toString()
                    }

                }
            }
            Log.d("eh", hour.toString())
            // Saved before validation runs, so a pick that is later rejected still updates
            // end_hour and end_min.
            end_hour = hour
            end_min = minute
            var hh1: String
            val mm: String
            if (hour >= 12) {
                FORMAT = "PM";
                if (hour.equals(12)) {
                    hh1 = hour.toString();
                }
                else {
                    hh1 = (hour - 12).toString();
                    if ((hour - 12) < 10) {
                        hh1 = "0" + (hour - 12)
                    }
                }
            } else {
                FORMAT = "AM";
                hh1 = hour.toString();
                if ((hour) < 10) {
                    hh1 = "0" + hour
                }
                if (hour.equals(0)) {
                    hh1 = "12"
                }
            }
            if (minute < 10) {
                mm = "0" + minute.toString();
            }
            else {
                mm = minute.toString();
            }
            // Validate the end time against the chosen start time
            if (!TextUtils.isEmpty(start_time_firebase)) {
                Log.e("TAG", "getendTime: start time" + start_time_firebase)
                // Both strings carry no date, so both parse to the same base day and their
                // millisecond difference is the gap between the two times of day. For example,
                // "09:00 AM" to "11:30 AM" gives 9,000,000 ms, which is 150 minutes, so hours is
                // 2.
                val date1: Date = sdf.parse(start_time_firebase)
                val millis1 = date1.time
                Log.e("TAG", "getendTime: start time" + millis1)
                // The checks below count an end in hour 12 as AM: the same-day and next-day checks
                // run only for a start marked AM and an end before 13:00.
                val finalFormat = if (hour > 12) FORMAT else "AM";
                val endTime = hh1 + ":" + mm + " " + FORMAT
                val date2: Date = sdf.parse(endTime)
                val millis2 = date2.time
                Log.e("TAG", "getendTime: start time" + endTime)
                val timeDiff = millis2.minus(millis1)
                Log.e("TAG", "getendTime: " + timeDiff)

                val hours = TimeUnit.MILLISECONDS.toHours(timeDiff)
                Log.e("TAG", "getendTime: " + hours)
                if (start_time_firebase.contains("AM") && finalFormat == "AM") {
                    if (findViewById<AppCompatCheckBox>(R.id.rbSameDay).isChecked) {
                        // For a same-day schedule the end has to be at least one whole minute
                        // after the start.
                        if (timeDiff / 60000 <= 0) {
                            Toast.makeText(this@SettingsActivity, "Please select future time", Toast.LENGTH_SHORT)
                                .show()
                            return@OnTimeSetListener
                        }
                    } else if (findViewById<AppCompatCheckBox>(R.id.rbNextDay).isChecked) {
                        // Adds a day and rejects any duration over 1440 minutes. For example, a
                        // start of 09:00 AM with an end of 10:00 AM gives 1500 and is rejected,
                        // while an end of 08:00 AM gives 1380 and is accepted.
                        if (TimeUnit.MILLISECONDS.toMinutes(timeDiff + TimeUnit.DAYS.toMillis(1)) > TimeUnit.HOURS.toMinutes(24)) {
                            Toast.makeText(
                                this@SettingsActivity,
                                "Duration can't be more than 24 hours",
                                Toast.LENGTH_SHORT
                            ).show()
                            return@OnTimeSetListener
                        }
                    }

                }
            }
            // Reached when the checks pass, or when they are skipped because the start is PM or
            // the end hour is after 12.
            end_time_firebase = hh1 + ":" + mm + " " + FORMAT
            textView.text = hh1 + ":" + mm + FORMAT


        }
        textView.setOnClickListener(EndTimeClickListener(context, timePicker, myCalendar))
    }
    /**
     * Runs whenever the activity stops being visible, not only when it finishes. After it returns,
     * these flags are back at their defaults while the views keep their checked states.
     */
    override fun onStop() {
        respond = "default"
        two_day = false
        one_day = "no"
        once_state = false
        day_selector = false
        super.onStop()
    }

    /**
     * Runs InternetConnectionCheck on the io scheduler and delivers the result on the main thread.
     * Nothing runs until the Single is subscribed.
     */
    fun hasInternetConnection(): Single<Boolean> {
        return Single.fromCallable(InternetConnectionCheck).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun onDestroy() {

        // The container may already be disposed by onBackPressed; this check avoids a second
        // dispose.
        if (!compositeDisposable.isDisposed())
        {
            compositeDisposable.dispose()
            Log.d("executed", "doimmm")
        }

        super.onDestroy()
    }

    override fun onBackPressed() {
        // Disposes the dimming subscriptions before the default back handling finishes the
        // activity, so no reply can touch the views after that.
        if (!compositeDisposable.isDisposed())
        {
            compositeDisposable.dispose()
            Log.d("executed", "doimmm")
        }

        super.onBackPressed()
    }
}
