/*
 * Renders one fan control row in a RecyclerView: a name, an icon whose tint shows on or off, and a
 * stepped seek bar whose progress encodes the fan speed. A seek-bar release or a click builds a
 * State for the button's pin. If a TCP probe succeeds, the State is published over RxBus as an
 * AwsEventPublish; if not, it goes to LocalSwitchService with the device IP. Replies and shadow
 * updates arrive as RxBus events, and each handler that matches this row's device and pin rewrites
 * the same local state (reg, statusCheck), the selection and the slider. Timers posted after each
 * command roll the UI back when no matching reply sets statusCheck in time.
 */
package com.proj.eden.client.viewholder

import com.proj.eden.network.RestApi
import android.content.ContentValues
import android.graphics.PorterDuff
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.facebook.shimmer.ShimmerFrameLayout
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.client.ControlFragment
import com.proj.eden.events.AwsEventPublish
import com.proj.eden.events.AwsEventSubscribe
import com.proj.eden.events.AwsShadowSubscribe
import com.proj.eden.events.UpdateDialogEvent
import com.proj.eden.events.ModuleMoveEvent
import com.proj.eden.events.SwitchEditEvent
import com.proj.eden.model.AwsModel
import com.proj.eden.model.State
import com.proj.eden.model.TagModel
import com.proj.eden.model.db.Button
import com.proj.eden.model.db.Device
import com.proj.eden.model.dim.local.LocalShadowEventClass
import com.proj.eden.service.local.LocalEventClass
import com.proj.eden.service.local.LocalSwitchService
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Holds the fan row's views and every RxBus subscription made while binding; all per-binding state
 * lives in local variables of setData that the listeners and timers capture.
 */
class FanButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * These three views are assigned in the init block, which runs after the property initializers
     * declared above it.
     */
    val tvSwitchName: TextView
    val button_icon: ImageView
    val seekBarState: IndicatorSeekBar
    /**
     * Each setData call adds several subscriptions to this one container: edit mode, move mode,
     * local shadow, AWS shadow and AWS reply, plus one connectivity check per command.
     */
    val compositeDisposable = CompositeDisposable()
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the holder. All
     * rollback and timeout timers below, except the 30 s local timeouts, post to it, and
     * removeCallbacksAndMessages(null) clears every one of them at once.
     */
    val handler = Handler()
    /**
     * Log tag for most messages in this class; some calls log under literal tags instead.
     */
    val TAG = "FanButtonViewHolder"
    /**
     * Binds the row to one device and pin and sets up every listener that keeps it in step. The
     * locals below are shared by closure between the listeners, the click handler, the seek-bar
     * listener and the delayed runnables, so each binding has its own copy.
     */
    fun setData(device: Device, button: Button) {
        // Goes up on each click and down on each AWS or local reply that has a reply listener
        // attached, never below zero; it is only logged.
        var buttonCount = 0
        // False while a command is waiting for confirmation; a matching AWS reply or local reply
        // sets it true, and the rollback timers act only while it is still false.
        var statusCheck = false
        var editEnabled = false
        var moveEnabled = false
        // First holds the edit-mode subscription, which is added to compositeDisposable before
        // being replaced; later each command's connectivity subscription is assigned here and
        // added in turn.
        var count: Disposable
        // Last confirmed speed step. The timers restore the slider from it, and while the fan is
        // off it keeps the speed that is shown on the disabled slider.
        var reg = 0
        // Seek-bar progress per speed step: speed = progress / numberToCalculate and progress =
        // speed * numberToCalculate.
        var numberToCalculate = 25

        // Edit mode turns a click into an UpdateDialogEvent instead of a command. "Edit" is
        // matched ignoring case.
        count = RxBus.listen(SwitchEditEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { switchEditEvent ->
                editEnabled = switchEditEvent.editStatus.equals("Edit", true)
            })
        // Move mode is on for "Move", "Delete" and "DisableOther", matched case-sensitively,
        // unlike the edit check. While it is on, clicks on the row do nothing.
        val moveDispose = RxBus.listen(ModuleMoveEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { moduleMoveEvent ->
                moveEnabled = (moduleMoveEvent.editStatus.equals("Move")
                        || moduleMoveEvent.editStatus.equals("Delete"))
                        || moduleMoveEvent.editStatus.equals("DisableOther")

            })
        compositeDisposable.add(moveDispose)



        // Added here, before any command can reassign count, so the edit-mode subscription is held
        // by the container.
        compositeDisposable.add(count)

        // Lower-cases the whole name and then capitalizes the first letter, so "CEILING FAN"
        // becomes "Ceiling fan"; a null name leaves the text null.
        tvSwitchName.text = button.applianceName?.toLowerCase()?.capitalize()

        // Kept disabled until the stored state or an incoming event shows that the fan is on.
        seekBarState.isEnabled = false

        // Type "EDEN_TF" gets 6 ticks and 20 progress per step; any other type, empty included,
        // gets 5 ticks and 25 per step.
        if (!device.type.equals("")) {
            if (device.type.equals("EDEN_TF")) {
                seekBarState.tickCount = 6
                numberToCalculate = 20
            } else {
                seekBarState.tickCount = 5
                numberToCalculate = 25
            }
        } else {
            seekBarState.tickCount = 5
            numberToCalculate = 25
        }

        // Only the release of a drag sends a command; moving the thumb does nothing until then.
        seekBarState.setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams?) {

            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {

            }

            // Disables the bar until a reply or a timer re-enables it, so no second drag can start
            // in between.
            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {
                seekBarState.isEnabled = false
                val state: State
                if (!device.type.equals("")) {
                    if (device.type.equals("EDEN_TF")) {
                        // All three branches compute the same value. Integer division truncates:
                        // with a step of 20, progress 70 gives speed 3, and with a step of 25,
                        // progress 45 gives speed 1.
                        state = State(button.pinId, seekBar!!.progress / numberToCalculate)
                    } else {
                        state = State(button.pinId, seekBar!!.progress / numberToCalculate)
                    }
                } else {
                    state = State(button.pinId, seekBar!!.progress / numberToCalculate)
                }

                Log.e(TAG, "onStopTrackingTouch: " + state.toString())
                // The probe result is delivered on the main thread, so the view calls inside this
                // callback run there.
                count = hasInternetConnection()
                    .subscribe({ isConnected ->
                        Log.d("schedule_startload", isConnected.toString())
                        // Online path: the command goes to the AWS publisher as this State's pin
                        // and value only, with no reg.
                        if (isConnected) {
                            RxBus.publish(
                                AwsEventPublish(
                                    device.deviceUid,
                                    AwsModel(AwsModel.AwsState(state.pin, state!!.value))
                                )
                            )
                            // Cleared again so the timer below sees only a confirmation that
                            // arrives after this publish.
                            statusCheck = false
                            // Rollback after 2500 ms without a confirmation: the slider goes back
                            // to the last confirmed speed, e.g. reg 2 with step 25 gives progress
                            // 50, and the bar's enabled flag is copied from the row view. A
                            // matching AWS shadow or AWS reply clears the handler and so cancels
                            // this runnable.
                            handler.postDelayed(object : Runnable {
                                override fun run() {
                                    //This method will be executed once the timer is over
                                    Log.d("event triggered fan -->", statusCheck.toString())
                                    if (statusCheck == false) {
                                        Log.d("check executed fan-->", statusCheck.toString())
                                        seekBarState.setProgress((reg * numberToCalculate).toFloat())
                                        seekBarState.isEnabled = itemView.isEnabled
                                    }
                                }
                            }, 2500)
                        } else {
                            // Offline path: the State goes straight to the device at its stored IP
                            // address, and the answer is expected as a LocalEventClass on RxBus.
                            LocalSwitchService().localswitch(
                                state.pin,
                                state.value.toInt(),
                                device.ipAddress,
                                device.deviceUid
                            )
                            // This reply listener is kept out of compositeDisposable; the 30 s
                            // runnable below disposes of it.
                            val localdispose =
                                RxBus.listen(LocalEventClass::class.java).observeOn(
                                    AndroidSchedulers.mainThread()
                                )
                                    .subscribe(
                                        object : Consumer<LocalEventClass> {
                                            override fun accept(localEvent: LocalEventClass) {
                                                try {
                                                    // Handles only replies for this row's device id,
                                                    // compared case-sensitively, and this pin.
                                                    if (button.deviceId.equals(
                                                            localEvent.deviceid,
                                                            false
                                                        )
                                                        && button.pinId == localEvent.pin
                                                    ) {
                                                        Log.d(
                                                            "pinstatechanged",
                                                            localEvent.pin.toString() + "state " + localEvent.state
                                                        )
                                                        // Marks the command as confirmed, so the 30 s
                                                        // runnable will not re-enable the bar on its own.
                                                        statusCheck = true
                                                        if (!(localEvent.state == 0)) {
                                                            itemView.isSelected = true
                                                        } else if (localEvent.state == 0) {
                                                            Log.d(
                                                                "falsepinid+state",
                                                                localEvent.pin.toString() + ":" + localEvent.state.toString()
                                                            )
                                                            itemView.isSelected = false
                                                        }
                                                        // When the fan is on, the icon is tinted white; when
                                                        // it is off, it uses the "selected" colour, and
                                                        // SRC_IN keeps only the icon's shape.
                                                        if (itemView.isSelected) {
                                                            itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(
                                                                itemView.context.resources.getColor(
                                                                    android.R.color.white
                                                                ), PorterDuff.Mode.SRC_IN
                                                            )
                                                        } else {
                                                            itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(
                                                                itemView.context.resources.getColor(
                                                                    R.color.selected
                                                                ), PorterDuff.Mode.SRC_IN
                                                            )
                                                        }
                                                        // A non-zero state is the running speed and leaves
                                                        // the bar enabled. State 0 means off, and then the
                                                        // slider shows the reply's reg on a disabled bar:
                                                        // state 0 and reg 3 with step 20 give progress 60.
                                                        if (!(localEvent.state == 0)) {
                                                            Log.d(
                                                                ContentValues.TAG,
                                                                "onBindViewHolder:state " + localEvent.state
                                                            )
                                                            reg = localEvent.state
                                                            seekBarState.setProgress(
                                                                (localEvent.state * numberToCalculate).toFloat()
                                                            )
                                                            seekBarState.isEnabled = true
                                                        } else {
                                                            seekBarState.isEnabled = false
                                                            Log.d(
                                                                ContentValues.TAG,
                                                                "onBindViewHolder:reg " + localEvent.reg
                                                            )
                                                            reg = localEvent.reg
                                                            seekBarState.setProgress(
                                                                (localEvent.reg * numberToCalculate).toFloat()
                                                            )
                                                        }
                                                        // Any exception thrown while cancelling the shared
                                                        // toast is printed and ignored, so the counter below
                                                        // is still incremented.
                                                        try {
                                                            ControlFragment.toast.cancel()
                                                        } catch (e: Exception) {
                                                            e.printStackTrace()
                                                        }
                                                        Log.d(
                                                            "shadowcount--> fan ",
                                                            ControlFragment.shadowcount.toString()
                                                        )
                                                        // Shared static counter that goes up once per
                                                        // matching event handled by this row and by the
                                                        // other matching handlers in this method.
                                                        ControlFragment.shadowcount =
                                                            ControlFragment.shadowcount + 1
                                                    }
                                                } catch (e: java.lang.Exception) {
                                                    Log.e(
                                                        TAG,
                                                        "onStopTrackingTouch: " + e.message
                                                    )
                                                }
                                            }
                                        })
                            // New Handler bound to the thread that runs this callback. After 30 s
                            // without a matching reply, it re-enables the bar from the row's
                            // enabled flag but leaves the progress as it is. Whether or not a
                            // reply came, the reply listener is disposed here.
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    Log.d("event triggered-->", statusCheck.toString())
                                    if (statusCheck == false) {
                                        RxBus.listen(LocalEventClass::class.java)
                                            .unsubscribeOn(AndroidSchedulers.mainThread())
                                        Log.d("check executed-->", statusCheck.toString())
                                        statusCheck = false
                                        seekBarState.isEnabled = itemView.isEnabled
                                    }
                                    // Disposes only while the listener is still active.
                                    if (localdispose?.isDisposed() == false) {
                                        localdispose?.dispose()
                                    }
                                }
                            }, 30000)
                        }
                    })!!
                compositeDisposable.add(count!!)
            }

        })


        Log.e("TAG", "onBindViewHolder: button state " + button.state.toString())

        // Tags the row view with its device uid and pin.
        itemView.tag = TagModel(device.deviceUid, button.pinId)

        // Persisted state for this device and pin decides the first rendering before any event
        // arrives.
        val r = RealmController
            .getInstance().getButtonStateModel(device.deviceUid, button.pinId)
        if (r != null) {
            val count = r.state
            itemView.isSelected = (count != 0)
            // Stored state 0 means off: the remembered speed reg is shown on a disabled bar. A
            // non-zero state is the speed itself, and in both cases it becomes the local reg.
            if (r.state == 0) {
                Log.e(TAG, "onBindViewHolder: state 0==event" + r.reg)
                reg = r.reg
                seekBarState.setProgress((r.reg * numberToCalculate).toFloat())
                seekBarState.isEnabled = false
            } else {
                Log.e(TAG, "onBindViewHolder: state non ero==event" + r.state)
                reg = r.state
                seekBarState.setProgress((r.state * numberToCalculate).toFloat())
                seekBarState.isEnabled = true
            }
        } else {
            // With no stored record the row starts off and disabled, and reg stays 0, so a
            // rollback would move the slider to 0.
            itemView.isSelected = false
            itemView.findViewById<IndicatorSeekBar>(R.id.seek_fan_state).isEnabled = false
        }

        // Glide loads the white or the plain fan drawable to match the selection, and a colour
        // filter is applied right after. Any event handler later changes only the tint, not the
        // drawable.
        if (itemView.isSelected) {
            Log.d("is selected or not", itemView.isSelected.toString())
            Glide.with(itemView.context)
                .load(R.drawable.ic_fan_white)
                .dontTransform()
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.ic_fan_white)
                        .error(R.drawable.ic_fan_white)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .override(Target.SIZE_ORIGINAL)
                )
                .into(itemView.findViewById<ImageView>(R.id.button_fan_icon))
            itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(
                itemView.context.resources.getColor(
                    android.R.color.white
                ), PorterDuff.Mode.SRC_IN
            )
        } else {
            Glide.with(itemView.context)
                .load(R.drawable.ic_fan)
                .dontTransform()
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.ic_fan)
                        .error(R.drawable.ic_fan)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .override(Target.SIZE_ORIGINAL)
                )
                .into(itemView.findViewById<ImageView>(R.id.button_fan_icon))
            itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(
                itemView.context.resources.getColor(
                    R.color.selected
                ), PorterDuff.Mode.SRC_IN
            )
        }

        // Local shadow updates use the same mapping as a local reply but never touch statusCheck,
        // the pending timers or the shimmer.
        val localshadow =
            RxBus.listen(LocalShadowEventClass::class.java).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<LocalShadowEventClass> {
                    override fun accept(localShadowEventClass: LocalShadowEventClass) {
                        try {
                            // Filters to this row's device and pin, with a case-sensitive id
                            // comparison.
                            if (button.deviceId.equals(localShadowEventClass.deviceid, false)
                                && button.pinId == localShadowEventClass.pin
                            ) {
                                Log.d(
                                    "pinstatechanged",
                                    localShadowEventClass.pin.toString() + "state " + localShadowEventClass.state
                                )
                                // State 0 deselects the row; any other value, negative included,
                                // selects it.
                                if (!(localShadowEventClass.state == 0)) {
                                    itemView.isSelected = true
                                } else if (localShadowEventClass.state == 0) {
                                    Log.d(
                                        "falsepinid+state",
                                        localShadowEventClass.pin.toString() + ":" + localShadowEventClass.state.toString()
                                    )
                                    itemView.isSelected = false
                                }
                                if (itemView.isSelected) {
                                    itemView.findViewById<ImageView>(R.id.button_fan_icon)
                                        .setColorFilter(
                                            itemView.context.resources.getColor(
                                                android.R.color.white
                                            ), PorterDuff.Mode.SRC_IN
                                        )
                                } else {
                                    itemView.findViewById<ImageView>(R.id.button_fan_icon)
                                        .setColorFilter(
                                            itemView.context.resources.getColor(
                                                R.color.selected
                                            ), PorterDuff.Mode.SRC_IN
                                        )
                                }
                                // Same on/off mapping of the slider as in the local reply handler:
                                // a non-zero state is shown as the speed, and 0 shows reg on a
                                // disabled bar.
                                if (!(localShadowEventClass.state == 0)) {
                                    Log.d(
                                        ContentValues.TAG,
                                        "onBindViewHolder:state " + localShadowEventClass.state
                                    )
                                    reg = localShadowEventClass.state
                                    seekBarState.setProgress(
                                        (localShadowEventClass.state * numberToCalculate).toFloat()
                                    )
                                    seekBarState.isEnabled = true
                                } else {
                                    seekBarState.isEnabled = false
                                    Log.d(
                                        ContentValues.TAG,
                                        "onBindViewHolder:reg " + localShadowEventClass.reg
                                    )
                                    reg = localShadowEventClass.reg
                                    seekBarState.setProgress(
                                        (localShadowEventClass.reg * numberToCalculate).toFloat()
                                    )
                                }
                                try {
                                    ControlFragment.toast.cancel()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                Log.d(
                                    "shadowcount--> fan ",
                                    ControlFragment.shadowcount.toString()
                                )
                                // Counts this shadow update in the shared counter.
                                ControlFragment.shadowcount = ControlFragment.shadowcount + 1
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        compositeDisposable.add(localshadow)

        // AWS shadow updates apply the same mapping and also cancel every pending runnable on the
        // holder's handler, including a 2500 ms rollback from a drag or a click.
        val awsshadow = RxBus.listen(AwsShadowSubscribe::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<AwsShadowSubscribe> {
                override fun accept(t: AwsShadowSubscribe) {
                    try {
                        // Only updates for this row's device and pin get past this check.
                        if (button.deviceId.equals(t.deviceId, false)
                            && button.pinId == t.pin
                        ) {
                            Log.d("pinstatechanged", t.pin.toString() + "state " + t.state)
                            if (!(t.state == 0)) {
                                itemView.isSelected = true
                            } else if (t.state == 0) {
                                Log.d("falsepinid+state", t.pin.toString() + ":" + t.state.toString())
                                itemView.isSelected = false
                            }
                            if (itemView.isSelected) {
                                itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(
                                    itemView.context.resources.getColor(
                                        android.R.color.white
                                    ), PorterDuff.Mode.SRC_IN
                                )
                            } else {
                                itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(
                                    itemView.context.resources.getColor(
                                        R.color.selected
                                    ), PorterDuff.Mode.SRC_IN
                                )
                            }
                            // state and reg are unwrapped with !!. A null value throws there and
                            // is printed by the outer catch, but the selection and the tint set
                            // above stay as they are.
                            if (!(t.state == 0)) {
                                Log.d(TAG, "onBindViewHolder:state " + t.state)
                                reg = t.state!!
                                seekBarState.setProgress((t.state!! * numberToCalculate).toFloat())
                                seekBarState.isEnabled = true
                            } else {
                                seekBarState.isEnabled = false
                                Log.d(TAG, "onBindViewHolder:reg " + t.reg)
                                reg = t.reg!!
                                seekBarState.setProgress((t.reg!! * numberToCalculate).toFloat())
                            }
                            try {
                                ControlFragment.toast.cancel()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // Cancels the holder handler's pending runnables; the 30 s local
                            // timers are not posted to it.
                            handler.removeCallbacksAndMessages(null)
                            Log.d("shadowcount--> fan ", ControlFragment.shadowcount.toString())
                            ControlFragment.shadowcount = ControlFragment.shadowcount + 1
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            })
        compositeDisposable.add(awsshadow)
        // A click on the row's state area toggles the fan, or opens the edit dialog while edit
        // mode is on.
        itemView.findViewById<LinearLayout>(R.id.switch_fan_state).setOnClickListener {

            // With move mode on, the click is ignored completely.
            if (!moveEnabled) {
                if (!editEnabled) {

                    // Clears the pending-confirmation flag, locks the slider and starts the
                    // shimmer, which stays on until a reply or a timer stops it.
                    statusCheck = false
                    seekBarState.isEnabled = false
                    itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
                        .startShimmerAnimation();
                    // Only logged.
                    buttonCount++
                    Log.d("buttton_count", buttonCount.toString())
                    Log.d("buttonip :", button.ipAddress)

                    var state: State?
                    if (itemView.isSelected) {
                        // Currently on, so the command turns the fan off: value 0, plus the
                        // slider's speed as the third argument. With progress 75 and step 25, the
                        // State is (pin, 0, 3).
                        state = State(
                            button.pinId,
                            0,
                            itemView.findViewById<IndicatorSeekBar>(R.id.seek_fan_state).progress / numberToCalculate
                        )

                    } else {
                        // Currently off, so the command turns the fan on at the slider's speed. A
                        // slider at 0 sends value 4 instead, so the fan never gets an "on" command
                        // at speed 0.
                        state =
                            if (itemView.findViewById<IndicatorSeekBar>(R.id.seek_fan_state).progress == 0) {
                                State(button.pinId, 4)
                            } else {
                                State(
                                    button.pinId,
                                    itemView.findViewById<IndicatorSeekBar>(R.id.seek_fan_state).progress / numberToCalculate
                                )
                            }

                    }

                    Log.e("TAG", "onBindViewHolder: " + state.toString())

                    // Each click starts its own connectivity probe and keeps the newest
                    // subscription in count.
                    count = hasInternetConnection()
                        .subscribe({ isConnected ->
                            Log.d("schedule_startload", isConnected.toString())
                            // Online path: unlike the drag path, the published state carries reg
                            // as well as pin and value.
                            if (isConnected) {
                                RxBus.publish(
                                    AwsEventPublish(
                                        device.deviceUid,
                                        AwsModel(
                                            AwsModel.AwsState(
                                                state!!.pin,
                                                state!!.value,
                                                state!!.reg
                                            )
                                        )
                                    )
                                )
                                // Cleared again so that only a confirmation arriving after this
                                // publish counts.
                                statusCheck = false
                                // Refers to the holder's handler, so a matching AWS shadow or
                                // reply cancels this runnable. When it does run unconfirmed after
                                // 2500 ms, it stops the shimmer, puts the slider back to reg times
                                // the step and copies the row's enabled flag to the bar.
                                this.handler.postDelayed(object : Runnable {
                                    override fun run() {
                                        //This method will be executed once the timer is over
                                        Log.d("event triggered fan -->", statusCheck.toString())
                                        if (statusCheck == false) {
                                            Log.d("check executed fan-->", statusCheck.toString())
                                            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
                                                .stopShimmerAnimation();
                                            seekBarState.setProgress((reg * numberToCalculate).toFloat())
                                            seekBarState.isEnabled = itemView.isEnabled
                                        }
                                    }
                                }, 2500)
                            } else {
                                // Offline path: sends value as an Int to the device's IP; the reg
                                // part of the State is not passed here.
                                LocalSwitchService().localswitch(
                                    state!!.pin,
                                    state!!.value.toInt(),
                                    device.ipAddress,
                                    device.deviceUid
                                )
                                // Lives until the 30 s runnable below disposes of it and is kept
                                // out of compositeDisposable.
                                val localdispose =
                                    RxBus.listen(LocalEventClass::class.java).observeOn(
                                        AndroidSchedulers.mainThread()
                                    )
                                        .subscribe(
                                            object : Consumer<LocalEventClass> {
                                                override fun accept(localevent: LocalEventClass) {
                                                    try {
                                                        // Filters to this row's device and pin; the ids are
                                                        // compared with ==.
                                                        if (button.deviceId == localevent.deviceid
                                                            && button.pinId == localevent.pin
                                                        ) {
                                                            // Starts from the bound button's state. A reply
                                                            // state above 0 or equal to 0 overwrites this, so
                                                            // only a negative state keeps it.
                                                            itemView.isSelected =
                                                                !(button.state==0)
                                                            Log.d("button_state", buttonCount.toString())
                                                            if (localevent.state > 0) {
                                                                itemView.isSelected =
                                                                    true
                                                            } else if (localevent.state == 0) {

                                                                itemView.isSelected = false
                                                            }

                                                            // Confirms the command, so the 30 s runnable will
                                                            // not act on it as unanswered.
                                                            statusCheck = true

                                                            if (itemView.isSelected) {
                                                                itemView.findViewById<ImageView>(R.id.button_fan_icon)
                                                                    .setColorFilter(
                                                                        itemView.context.resources.getColor(
                                                                            R.color.white
                                                                        ), PorterDuff.Mode.SRC_IN
                                                                    );
                                                            } else {
                                                                itemView.findViewById<ImageView>(R.id.button_fan_icon)
                                                                    .setColorFilter(
                                                                        itemView.context.resources.getColor(
                                                                            R.color.selected
                                                                        ), PorterDuff.Mode.SRC_IN
                                                                    );
                                                            }
                                                            Log.d("button clicked", "yesss")
                                                            Log.e(
                                                                TAG,
                                                                "onBindViewHolder: ==> " + localevent.reg
                                                            )
                                                            Log.e(
                                                                TAG,
                                                                "onBindViewHolder: ==> " + localevent.state
                                                            )
                                                            // Any non-zero state, including a negative one,
                                                            // becomes the speed. Zero shows reg: state 0 and reg
                                                            // 4 with step 25 give progress 100 on a disabled
                                                            // bar.
                                                            if (localevent.state != 0) {
                                                                reg =
                                                                    localevent.state //update reg value
                                                                seekBarState!!.setProgress(
                                                                    (localevent.state * numberToCalculate).toFloat()
                                                                )
                                                                seekBarState.isEnabled = true
                                                            } else {
                                                                reg =
                                                                    localevent.reg //update reg value

                                                                seekBarState.isEnabled = false
                                                                seekBarState!!.setProgress(
                                                                    (localevent.reg * numberToCalculate).toFloat()
                                                                )
                                                            }
                                                            // Cancels any 2500 ms rollback still pending from an
                                                            // earlier online command on this row.
                                                            handler.removeCallbacksAndMessages(null);
                                                        }
                                                        // This counter step, the shimmer stop and the "Local"
                                                        // toast run for every LocalEventClass received, not
                                                        // only for ones matching this pin. The timer removal
                                                        // runs only for this row's device and pin.
                                                        if (buttonCount != 0) {
                                                            buttonCount--
                                                            Log.d("button_count", buttonCount.toString())
                                                        }
                                                        itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
                                                            .stopShimmerAnimation();
                                                        Toast.makeText(
                                                            itemView.context,
                                                            "Local",
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                    } catch (e: java.lang.Exception) {
                                                        e.printStackTrace()
                                                        Log.e(
                                                            TAG,
                                                            "onBindViewHolder: ex " + e.message
                                                        )
                                                    }
                                                }
                                            })
                                // After 30 s without a matching reply, it only stops the shimmer;
                                // the bar stays disabled and the progress is unchanged. The reply
                                // listener is disposed in every case.
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        Log.d("event triggered-->", statusCheck.toString())
                                        if (statusCheck == false) {
                                            RxBus.listen(LocalEventClass::class.java)
                                                .unsubscribeOn(AndroidSchedulers.mainThread())
                                            Log.d("check executed-->", statusCheck.toString())
                                            statusCheck = false
                                            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
                                                .stopShimmerAnimation();
                                        }
                                        if (localdispose?.isDisposed() == false) {
                                            localdispose?.dispose()
                                        }
                                    }
                                }, 30000)
                            }

                        })
                    // The probe subscription is added only after subscribe returns, so it is held
                    // even after it has already delivered its result.
                    compositeDisposable.add(count)

                } else {
                    // Edit mode: instead of switching, it asks for the edit dialog with the device
                    // uid, the pin as a string, the name and the icon.
                    RxBus.publish(
                        UpdateDialogEvent(
                            device.deviceUid,
                            button.pinId.toString(),
                            button.applianceName,
                            button.icon
                        )
                    )
                    Log.e(TAG, "onBindViewHolder: edit enabled")
                }
            }
        }
        // AWS replies drive the same UI updates as local replies and also confirm online commands.
        val awsdispose =
            RxBus.listen(AwsEventSubscribe::class.java).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<AwsEventSubscribe> {
                    override fun accept(awsEventSubscribe: AwsEventSubscribe) {

                        try {
                            // Matches this row's device and pin with ==.
                            if (button.deviceId == awsEventSubscribe.deviceId
                                && button.pinId == awsEventSubscribe.pin
                            ) {
                                // Starts from the bound button's state. A reply state above 0 or
                                // equal to 0 replaces this, so only a negative state keeps it.
                                itemView.isSelected =
                                    !(button.state==0)
                                Log.d("button_state", buttonCount.toString())
                                if (awsEventSubscribe.state > 0) {
                                    itemView.isSelected =
                                        true
                                } else if (awsEventSubscribe.state == 0) {

                                    itemView.isSelected = false
                                }

                                // Confirms a pending online command, so the 2500 ms rollback does
                                // nothing even if it still fires.
                                statusCheck = true

                                if (itemView.isSelected) {
                                    itemView.findViewById<ImageView>(R.id.button_fan_icon)
                                        .setColorFilter(
                                            itemView.context.resources.getColor(
                                                R.color.white
                                            ), PorterDuff.Mode.SRC_IN
                                        );
                                } else {
                                    itemView.findViewById<ImageView>(R.id.button_fan_icon)
                                        .setColorFilter(
                                            itemView.context.resources.getColor(
                                                R.color.selected
                                            ), PorterDuff.Mode.SRC_IN
                                        );
                                }
                                Log.d("button clicked", "yesss")
                                Log.e(
                                    TAG,
                                    "onBindViewHolder: ==> " + awsEventSubscribe.reg
                                )
                                Log.e(
                                    TAG,
                                    "onBindViewHolder: ==> " + awsEventSubscribe.state
                                )
                                // A non-zero state sets reg and shows that speed on an enabled
                                // bar; 0 shows reg on a disabled bar, e.g. reg 2 with step 20
                                // gives progress 40.
                                if (awsEventSubscribe.state != 0) {
                                    reg =
                                        awsEventSubscribe.state //update reg value
                                    seekBarState!!.setProgress(
                                        (awsEventSubscribe.state * numberToCalculate).toFloat()
                                    )
                                    seekBarState.isEnabled = true
                                } else {
                                    reg =
                                        awsEventSubscribe.reg //update reg value

                                    seekBarState.isEnabled = false
                                    seekBarState!!.setProgress(
                                        (awsEventSubscribe.reg * numberToCalculate).toFloat()
                                    )
                                }
                            }
                            // This counter step and the shimmer stop run for every
                            // AwsEventSubscribe, matching or not. The timer removal runs only for
                            // this row's device and pin.
                            if (buttonCount != 0) {
                                buttonCount--
                                Log.d("button_count", buttonCount.toString())
                            }
                            // Only a matching reply cancels this row's pending rollback runnables.
                            if (button.deviceId == awsEventSubscribe.deviceId
                                && button.pinId == awsEventSubscribe.pin
                            ) {
                                handler.removeCallbacksAndMessages(null);
                            }
                            // Stops this row's shimmer on every AWS reply, whichever device or pin
                            // it names.
                            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
                                .stopShimmerAnimation();
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                            Log.e(TAG, "onBindViewHolder: ex " + e.message)
                        }
                    }

                })
        compositeDisposable.add(awsdispose)
    }

    /**
     * Binds the three views once per holder; setData later reuses them for every device and pin it
     * is bound to.
     */
    init {
        tvSwitchName = itemView.findViewById(R.id.button_fan_name)
        seekBarState = itemView.findViewById(R.id.seek_fan_state)
        button_icon = itemView.findViewById(R.id.button_fan_icon)
    }
    /**
     * Reports reachability as a Single: the socket work runs on the IO scheduler and the Boolean
     * is delivered on the main thread. The Single is cold, so each subscribe opens a fresh socket.
     */
    fun hasInternetConnection(): Single<Boolean> {
        return Single.fromCallable<Boolean> {

            try {
                // Connect to Google DNS to check for connection
                val timeoutMs = 1500
                // A plain TCP socket that is connected once and then closed; no data is written or
                // read.
                val socket = Socket()
                val socketAddress = RestApi.address("8.8.8.8", 53)

                // connect waits up to 1500 ms, and use closes the socket whether connect succeeds
                // or throws.
                socket.use { it.connect(socketAddress, timeoutMs) }

                // Success only means that a TCP connection was made. Any IOException, a timeout
                // included, gives false, and the caller then takes the local path.
                return@fromCallable true
            } catch (e: IOException) {
                return@fromCallable false
            }

        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
