/*
 * Shows one fan row for a Device and its Button, with its name, icon tint and a seek bar, and
 * turns a tap or a slider release into an AwsEventPublish on RxBus. setData first paints the row
 * from the state stored in RealmController. It then subscribes to edit and move mode events and to
 * three state events (LocalShadowEventClass, AwsShadowSubscribe, AwsEventSubscribe), each of which
 * repaints the row only when its device id and pin match this button. Before each publish,
 * hasInternetConnection runs a socket probe off the main thread. After a publish, a 2500 ms
 * handler callback rolls the bar back unless a matching AwsEventSubscribe has set statusCheck or
 * cancelled the callback first.
 */
package com.proj.eden.client.viewholder

import com.proj.eden.network.RestApi
import android.annotation.SuppressLint
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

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
import com.proj.eden.events.ModuleMoveEvent
import com.proj.eden.events.SwitchEditEvent
import com.proj.eden.events.UpdateDialogEvent
import com.proj.eden.model.AwsModel
import com.proj.eden.model.State
import com.proj.eden.model.TagModel
import com.proj.eden.model.db.Button
import com.proj.eden.model.db.Device
import com.proj.eden.model.dim.local.LocalShadowEventClass
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Views are looked up once per inflated row, while setData can run many times on the same holder
 * as the RecyclerView recycles it.
 */
class TouchFanButtonViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

    val TAG="FanButtonViewHolder"
    val tvSwitchName : TextView = itemView.findViewById(R.id.button_fan_name)
    val seekBarState : IndicatorSeekBar = itemView.findViewById(R.id.seek_fan_state)
    val button_icon:ImageView=itemView.findViewById(R.id.button_fan_icon)
    /**
     * Holds every RxBus subscription made in setData. clear() disposes them all but, unlike
     * dispose(), leaves the container open for the next bind's adds.
     */
    val compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * A Handler built with no Looper binds to the Looper of the thread that constructs it. It
     * carries the 2500 ms restore callbacks, and removeCallbacksAndMessages(null) in the
     * subscribers cancels every one of them at once.
     */
    val handler : Handler = Handler()

    @SuppressLint("CheckResult")
    fun setData(device: Device, button : Button) {
        // Ends the listeners of this holder's previous bind.
        compositeDisposable.clear()
        // These locals are captured by the listeners and lambdas below, so each bind gets a fresh
        // set that is not shared with earlier binds.
        var statusCheck : Boolean =false
        // statusCheck becomes true only in a matching AwsEventSubscribe, and the restore callbacks
        // read it 2500 ms after a publish.
        var editEnabled : Boolean = false
        var moveEnabled : Boolean = false
        // reg is the value the restore paths put back on the bar. It is taken from storage or from
        // a state event, and which field supplies it differs per path.
        var reg:Int=0
        // buttonCount goes up on each tap and down on any AwsEventSubscribe while above zero. It
        // is only logged.
        var buttonCount:Int =0
        val editDisposable = RxBus.listen(SwitchEditEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The match ignores case, so "edit" and "EDIT" also switch taps to opening the
                // edit dialog.
                editEnabled = it.editStatus.equals("Edit",true)
            }
        val editDisposable3 = RxBus.listen(ModuleMoveEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The match is case-sensitive. Any status other than these three clears
                // moveEnabled again.
                moveEnabled = it.editStatus.equals("Move") || it.editStatus.equals("Delete") || it.editStatus.equals("DisableOther")
            }
        compositeDisposable.add(editDisposable)
        compositeDisposable.add(editDisposable3)
        // Lowercases the name, then uppercases its first letter, so "LIVING ROOM" becomes "Living
        // room". A null name gives null text.
        tvSwitchName.text = button.applianceName?.toLowerCase()?.capitalize()
        // The bar starts disabled and is re-enabled below only when the stored state is on.
        seekBarState.isEnabled = false
        // Only onStopTrackingTouch acts, so a drag sends a single event carrying the position at
        // release, not one per step.
        seekBarState.setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams?) {
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {
            }
            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                // The bar stays disabled until a confirmation re-enables it or the 2500 ms restore
                // runs, or at once when the reachability probe fails.
                seekBarState.isEnabled=false

                // The second State argument comes from itemView.isEnabled, not from the selection:
                // 1 while the row view is enabled, else 0. The bar progress is the third argument.
                val state: State? = if (itemView.isEnabled){
                    State(button.pinId,1,seekBar.progress)
                }else{
                    State(button.pinId,0,seekBar.progress)
                }

                Log.e(TAG, "onStopTrackingTouch: ${state.toString()}" )

                // The probe result is delivered on the main thread, so the view changes inside the
                // lambda run there.
                hasInternetConnection()
                    .subscribe { isConnected ->
                        if (isConnected) {
                            // Both branches above build a State, so the !! operators never meet
                            // null here.
                            RxBus.publish(AwsEventPublish(device.deviceUid, AwsModel(AwsModel.AwsState(state!!.pin,state!!.value,state!!.reg))))

                            // Resetting statusCheck means only a confirmation that arrives after
                            // this publish can stop the restore.
                            statusCheck=false

                            // Restore the last known level if no confirmation arrives in time
                            handler.postDelayed({
                                Log.d("event triggered fan -->",statusCheck.toString())
                                if (!statusCheck) {
                                    Log.d("check executed fan-->",statusCheck.toString())
                                    seekBarState.setProgress(reg.toFloat())

                                    seekBarState.isEnabled=itemView.isEnabled
                                }
                            },2500)

                        } else {
                            seekBarState.setProgress(reg.toFloat())
                            seekBarState.isEnabled=itemView.isEnabled
                        }
                    }



            }

        })

        Log.e("TAG", "onBindViewHolder: button state ${button.state}", )
        // Tags the row view with the device uid and pin it shows.
        itemView.tag = TagModel(device.deviceUid, button.pinId)
        // A null result means nothing is stored for this device and pin, which leaves the row
        // unselected with a disabled bar.
        val temp = RealmController.getInstance().getButtonStateModel(device.deviceUid, button.pinId)


        if ( temp != null) {
            itemView.isSelected = temp.state != 0


            // When off, the bar shows temp.reg and is disabled, and reg = temp.reg. When on, the
            // bar still shows temp.reg but reg takes temp.state. For example, state 2 and reg 60
            // show 60 and keep 2 for the restore.
            if (temp.state==0) {
                Log.e(TAG, "onBindViewHolder: state 0==event${temp.reg}" )
                reg =temp.reg
                seekBarState.setProgress(temp.reg.toFloat())
                seekBarState.isEnabled = false
            }else{
                Log.e(TAG, "onBindViewHolder: state non ero==event${temp.state}" )
                reg =temp.state
                seekBarState.setProgress(temp.reg.toFloat())
                seekBarState.isEnabled = true
            }
        } else {
            itemView.isSelected = false
            // This is the same view as seekBarState, since both are found by the same id.
            itemView.findViewById<IndicatorSeekBar>(R.id.seek_fan_state).isEnabled =false
        }

        // A selected row loads the white drawable with a white tint, and any other row loads the
        // plain drawable tinted with R.color.selected. SRC_IN recolors the opaque pixels and keeps
        // their alpha.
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
                        .override(Target.SIZE_ORIGINAL))
                .into(itemView.findViewById<ImageView>(R.id.button_fan_icon))

            itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(itemView.context.resources.getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            Glide.with(itemView.context)
                .load(R.drawable.ic_fan)
                .dontTransform()
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.ic_fan)
                        .error(R.drawable.ic_fan)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .override(Target.SIZE_ORIGINAL))
                .into(itemView.findViewById<ImageView>(R.id.button_fan_icon))
            itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(itemView.context.resources.getColor(R.color.selected), android.graphics.PorterDuff.Mode.SRC_IN);
        }


        // Matches on button.deviceId, not device.deviceUid, with a case-sensitive compare, and
        // also requires the same pin.
        val disposable = RxBus.listen(LocalShadowEventClass::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {


                try {
                    if (button.deviceId.equals(it.deviceid,false) && (button.pinId == it.pin)) {


                        Log.d("pinstatechanged", it.pin.toString() + "state " + it.state)


                        // For an Int, the else-if covers every remaining value, so isSelected is
                        // always set here.
                        if (it.state!=0) {
                            itemView.isSelected = true
                        } else if (it.state == 0) {
                            Log.d("falsepinid+state",it.pin.toString()+":"+it.state.toString())
                            itemView.isSelected = false
                        }
                        if (itemView.isSelected) {
                            itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(itemView.context.resources.getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                        } else {
                            itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(itemView.context.resources.getColor(R.color.selected), android.graphics.PorterDuff.Mode.SRC_IN);
                        }
                        // When on, reg takes it.state while the bar shows it.reg. When off, both
                        // use it.reg, and the bar is disabled before its progress is set.
                        if (it.state!=0){
                            Log.d("ContentValues", "onBindViewHolder:state ${it.state}")
                            reg =it.state
                            seekBarState.setProgress((it.reg).toFloat())
                            seekBarState.isEnabled = true
                        }else{
                            seekBarState.isEnabled = false
                            Log.d("ContentValues", "onBindViewHolder:reg ${it.reg}")
                            reg =it.reg

                            seekBarState.setProgress((it.reg).toFloat())
                        }
                        // This inner catch lets the shadowcount update below run even if
                        // cancelling the toast throws.
                        try {
                            ControlFragment.toast.cancel()
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                        Log.d("shadowcount--> fan ",ControlFragment.shadowcount.toString())
                        // shadowcount lives on ControlFragment, so every row adds one to the same
                        // counter for each matching event.
                        ControlFragment.shadowcount=ControlFragment.shadowcount+1
                    }


                }catch (e:Exception){
                    e.printStackTrace()
                }


            }

        compositeDisposable.add(disposable)

        // Unlike the local shadow handler, reg comes from it.reg in both branches, and a match
        // also stops the shimmer and cancels pending restores.
        val shadowDisposable3 = RxBus.listen(AwsShadowSubscribe::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                try {
                    if (button.deviceId.equals(it.deviceId,false) && (button.pinId == it.pin)) {


                        Log.d("pinstatechanged", it.pin.toString() + "state " + it.reg)


                        if (it.state!=0) {
                            itemView.isSelected = true
                        } else if (it.state == 0) {
                            Log.d("falsepinid+state",it.pin.toString()+":"+it.state.toString())
                            itemView.isSelected = false
                        }
                        if (itemView.isSelected) {
                            itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(itemView.context.resources.getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                        } else {
                            itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(itemView.context.resources.getColor(R.color.selected), android.graphics.PorterDuff.Mode.SRC_IN);
                        }

                        if (it.state!=0){
                            Log.d(TAG, "onBindViewHolder:state ${it.state}")
                            reg =it.reg
                            seekBarState.setProgress((it.reg).toFloat())
                            seekBarState.isEnabled = true
                        }else{
                            seekBarState.isEnabled = false
                            Log.d(TAG, "onBindViewHolder:reg ${it.reg}")
                            reg =it.reg

                            seekBarState.setProgress((it.reg).toFloat())
                        }

                        try {
                            ControlFragment.toast.cancel()
                            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmerAnimation()
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                        // Passing null cancels every pending callback on this handler, including a
                        // restore queued by either a tap or a slider release.
                        handler.removeCallbacksAndMessages(null)

                        Log.d("shadowcount--> fan ",ControlFragment.shadowcount.toString())
                        ControlFragment.shadowcount=ControlFragment.shadowcount+1
                    }


                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
        compositeDisposable.add(shadowDisposable3)

        itemView.findViewById<LinearLayout>(R.id.switch_fan_state).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // In move mode a tap does nothing. In edit mode it only publishes
                // UpdateDialogEvent and sends no state.
                if (moveEnabled) return
                if (!editEnabled) {

                    statusCheck =false
                    seekBarState.isEnabled=false
                    // The shimmer runs until a confirmation arrives or the 2500 ms fallback stops
                    // it, or at once when the reachability probe fails.
                    itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).startShimmerAnimation()


                    buttonCount=buttonCount+ 1
                    Log.d("buttton_count",buttonCount.toString())
                    Log.d("buttonip :",button.ipAddress)

                    // A selected row sends value 0 with the current progress. An unselected row
                    // sends value 1: with progress 0 it sends 100, otherwise the current progress.
                    // So off at progress 0 gives State(pin, 1, 100).
                    val state: State? = if (itemView.isSelected){
                        State(button.pinId,0,itemView.findViewById<IndicatorSeekBar>(R.id.seek_fan_state).progress)
                    }else{
                        if (itemView.findViewById<IndicatorSeekBar>(R.id.seek_fan_state).progress==0){
                            State(button.pinId,1,100)
                        }else{
                            State(button.pinId,1,itemView.findViewById<IndicatorSeekBar>(R.id.seek_fan_state).progress)
                        }

                    }

                    Log.e("TAG", "onBindViewHolder: "+state )

                    hasInternetConnection()
                        .subscribe { isConnected ->
                            if (isConnected) {
                                // Publishing is skipped when the reachability probe fails, and the
                                // shimmer is then stopped and the bar re-enabled at once.
                                RxBus.publish(AwsEventPublish(device.deviceUid, AwsModel(AwsModel.AwsState(state!!.pin,state!!.value,state!!.reg))))

                                statusCheck=false


                                handler.postDelayed({
                                    Log.d("event triggered fan -->",statusCheck.toString())
                                    if (!statusCheck) {
                                        Log.d("check executed fan-->",statusCheck.toString())
                                        itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmerAnimation()
                                        // The restore scales reg by 25, so reg 3 puts the bar back
                                        // at 75.
                                        seekBarState.setProgress((reg*25).toFloat())

                                        seekBarState.isEnabled=itemView.isEnabled
                                    }
                                },2500)

                            } else {
                                itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmerAnimation()
                                // Here the bar's enabled state follows the selection, whereas the
                                // slider path's failure branch follows itemView.isEnabled.
                                seekBarState.isEnabled=itemView.isSelected
                            }
                        }
                }  else {
                    RxBus.publish(UpdateDialogEvent(device.deviceUid, button.pinId.toString(),button.applianceName,button.icon))
                    Log.e(TAG, "onBindViewHolder: edit enabled")
                }
            }

        })
        // The deviceId check uses ==, which in Kotlin calls equals, so it is a content comparison.
        val disposable2 = RxBus.listen(AwsEventSubscribe::class.java)
            .observeOn(AndroidSchedulers.mainThread())

            .subscribe {
                try {
                    if ((button.deviceId == it.deviceId) && (button.pinId == it.pin)) {
                        // This first assignment from button.state survives only when it.state is
                        // negative, because the branches below overwrite it for zero and for
                        // positive values.
                        itemView.isSelected = button.state != 0

                        Log.d("button_state", buttonCount.toString())

                        if (it.state > 0) {
                            itemView.isSelected = true
                        } else if (it.state == 0) {
                            itemView.isSelected = false
                        }

                        // With statusCheck set, a restore callback that has already been queued
                        // skips its rollback, and removeCallbacksAndMessages below cancels it as
                        // well.
                        statusCheck=true

                        if (itemView.isSelected) {
                            itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(itemView.context.resources.getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                        } else {
                            itemView.findViewById<ImageView>(R.id.button_fan_icon).setColorFilter(itemView.context.resources.getColor(R.color.selected), android.graphics.PorterDuff.Mode.SRC_IN);
                        }
                        Log.d("button clicked", "yesss")

                        Log.e(TAG, "onBindViewHolder: ==> "+it.reg )
                        Log.e(TAG, "onBindViewHolder: ==> "+it.state )
                        // The bar shows the event value times 25. On with state 4 gives 100. Off
                        // with reg 2 gives 50, and the bar is disabled.
                        if (it.state!=0){
                            reg =it.state
                            seekBarState.setProgress((it.state*25).toFloat())
                            seekBarState.isEnabled = true
                        }else{
                            reg =it.reg
                            seekBarState.isEnabled = false
                            seekBarState.setProgress((it.reg*25).toFloat())
                        }
                    }

                    // The decrement runs for every AwsEventSubscribe, matching or not, and stops
                    // at zero.
                    if (buttonCount != 0) {
                        buttonCount=buttonCount - 1
                        Log.d("button_count",buttonCount.toString())
                    }

                    // Clears this holder's pending restore and stops the shimmer on an
                    // AwsEventSubscribe event that matched this row.
                    if ((button.deviceId == it.deviceId) && (button.pinId == it.pin)) {
                        handler.removeCallbacksAndMessages(null)
                        itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmerAnimation()
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                    Log.e(TAG, "onBindViewHolder: ex ${e.message}")

                }

            }
        compositeDisposable.add(disposable2)
    }

    /**
     * fromCallable runs the probe on the io scheduler and delivers the result on the main thread.
     * Each subscribe opens a new socket, so each call probes afresh.
     */
    fun hasInternetConnection(): Single<Boolean> {
        return Single.fromCallable {
            try {
                val timeoutMs = 1500
                val sock = Socket()
                val sockAddr = RestApi.address("8.8.8.8", 53)
                // use closes the socket whether connect succeeds or throws. A connect that does
                // not finish within 1500 ms throws an IOException.
                sock.use { it.connect(sockAddr, timeoutMs) }
                true
            } catch (e: IOException) {
                false
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
