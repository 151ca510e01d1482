/*
 * Binds one device button row in a list: it shows the button's name and icon, tints the icon by
 * on/off state and sends an on/off command when the row is tapped. Each setData call first clears
 * the previous bind's bus listeners, then subscribes new ones for edit mode, module moves and
 * state replies from the local network and the cloud. Those listeners and the click handler share
 * the bind's local flags, so a reply can stop the loading shimmer and cancel the pending timeout
 * that a tap started. Connectivity is checked before each tap's command to choose the online or
 * the local-only path.
 */
package com.proj.eden.client.viewholder

import com.proj.eden.network.RestApi
import android.graphics.PorterDuff
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.client.ControlFragment
import com.proj.eden.client.MainActivity
import com.proj.eden.client.powermonitoring.PowerMonitoringActivity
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
import com.proj.eden.service.local.LocalEventClass
import com.proj.eden.service.local.LocalSwitchService

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale

/**
 * Holds one row's views plus the per-holder disposables and timeout handler that setData reuses on
 * every bind.
 */
class OtherButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvSwitchName: TextView = itemView.findViewById(R.id.logcate)
    val button_icon: ImageView = itemView.findViewById(R.id.button_icon)
    val shimmer_view_container: ShimmerFrameLayout = itemView.findViewById(R.id.shimmer_view_container)
    /**
     * Holds the bus subscriptions made by the current bind. Because it is cleared at the start of
     * each bind, a recycled holder stops reacting to the old device's events.
     */
    val compositeDisposable: CompositeDisposable = CompositeDisposable()
    val TAG = "OtherButtonViewHolder"
    /**
     * Created on the thread that builds the holder and shared by every tap's timeout, so
     * removeCallbacksAndMessages(null) cancels all pending timeouts at once, the 30 s ones
     * included.
     */
    var handler: Handler = Handler()

    /**
     * Must be called on the main thread each time the holder is bound, because it touches views
     * and reads the Realm state synchronously.
     */
    fun setData(device: Device, button: Button) {
        // Ends the listeners of this holder's previous bind.
        compositeDisposable.clear()
        // These locals are captured by the listeners and the click handler of this bind only, so
        // each bind starts from zero and false. buttoncount goes up on each tap and down on cloud
        // replies. statuscheck turns true once a reply for this button arrives.
        var buttoncount: Int = 0
        var statuscheck: Boolean = false
        var isEditMode: Boolean = false
        var isModuleMove: Boolean = false

        // editStatus "Edit" in any letter case turns edit mode on, and any other value turns it
        // off. In edit mode a tap opens the edit dialog instead of switching.
        val editStatusDisposable = RxBus.listen(SwitchEditEvent::class.java).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { switchEditEvent: SwitchEditEvent ->
                isEditMode = switchEditEvent.editStatus.equals("Edit", true)
            })

        // While editStatus is "Move", "Delete" or "DisableOther", taps are ignored. Any other
        // value re-enables them.
        val editmove: Disposable = RxBus.listen(ModuleMoveEvent::class.java).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { moveEvent: ModuleMoveEvent ->
                isModuleMove = moveEvent.editStatus == "Move" || moveEvent.editStatus == "Delete" || moveEvent.editStatus == "DisableOther"
            })
        compositeDisposable.add(editStatusDisposable)
        compositeDisposable.add(editmove)

        // Lowercases the whole name, then capitalises only its first character, so "LIVING ROOM
        // LAMP" shows as "Living room lamp".
        tvSwitchName.setText(button.applianceName.lowercase(Locale.getDefault())
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() })

        // For the EDEN_SC type, pins 1 and 2 replace the stored name and icon with fixed Open and
        // Close labels. All other pins of that type fall through to the normal icon rules.
        if (device.type == "EDEN_SC" && button.pinId == 1) {
            tvSwitchName.setText("Open")
            button_icon.setImageResource(R.drawable.ic_open_window)
        } else if (device.type == "EDEN_SC" && button.pinId == 2) {
            tvSwitchName.setText("Close")
            button_icon.setImageResource(R.drawable.ic_close_window)
        } else if (button.icon == "" || TextUtils.isEmpty(button.icon)) {
            button_icon.setImageResource(R.drawable.ic_bulb)
            button_icon.setColorFilter(itemView.context.resources.getColor(R.color.selected), PorterDuff.Mode.SRC_IN)
        } else {
            // The icon names a drawable ("water motor" is water_motor); an unknown one shows the bulb.
            val iconId = itemView.resources.getIdentifier(button.icon.replace(' ', '_'), "drawable", itemView.context.packageName)
            button_icon.setImageResource(if (iconId != 0) iconId else R.drawable.ic_bulb)
        }
        Log.e(TAG, "onBindViewHolder: new ${button.icon}" + (button.icon == ""))

        // A long press is consumed only for EDEN_PM devices, where it opens the power monitoring
        // screen. For every other type it returns false and is not handled here.
        itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                val type = device.type
                if (type.contentEquals("EDEN_PM")) {
                    MainActivity.notify_check = true
                    MainActivity.frag_selected = true
                    PowerMonitoringActivity.start(itemView.context, device.deviceUid)
                    return true
                } else {
                    return false
                }
            }
        })


        // Handles local shadow replies. Only an event whose device id and pin both match this
        // button changes the row.
        val subscribe: Disposable =
            RxBus.listen(LocalShadowEventClass::class.java).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { localshadow: LocalShadowEventClass ->
                    try {
                        if (localshadow.deviceid.contentEquals(device.deviceUid) && localshadow.pin == button.pinId) {
                            // The toggle comes first. State 1 then forces selection on and state 0
                            // forces it off, so only a state outside 0 and 1 leaves the toggled
                            // value in place.
                            itemView.setSelected(!itemView.isSelected)
                            if (localshadow.state == 1) {
                                itemView.setSelected(true)
                            } else if (localshadow.state == 0) {
                                itemView.setSelected(false)
                            }
                            if (itemView.isSelected) {
                                Log.d("is selected or not", itemView.isSelected.toString())
                                itemView.findViewById<ImageView>(R.id.button_icon)
                                    .setColorFilter(itemView.context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_IN)
                            } else {
                                itemView.findViewById<ImageView>(R.id.button_icon)
                                    .setColorFilter(itemView.context.resources.getColor(R.color.selected), PorterDuff.Mode.SRC_IN)
                            }
                            // A matching reply cancels this holder's pending timeouts and sets
                            // statuscheck, so the 2.5 s or 30 s timeout will not act on this tap.
                            handler.removeCallbacksAndMessages(null)
                            statuscheck = true
                            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmerAnimation()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                })
        compositeDisposable.add(subscribe)


        // Handles cloud shadow updates for this device id (case-sensitive) and pin. State 1
        // selects the row and any other value deselects it.
        val awscancel = RxBus.listen(AwsShadowSubscribe::class.java).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { awsShadowSubscribe: AwsShadowSubscribe ->
                try {
                    if (button.deviceId.equals(awsShadowSubscribe.deviceId, false) && button.pinId == awsShadowSubscribe.pin) {
                        Log.d("pinstatechanged", awsShadowSubscribe.pin.toString() + "state " + awsShadowSubscribe.state)
                        if (awsShadowSubscribe.state == 1) {
                            Log.d("is selected or not", itemView.isSelected.toString())
                            itemView.isSelected = true
                            itemView.findViewById<ImageView>(R.id.button_icon)
                                .setColorFilter(itemView.context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_IN)
                        } else {
                            itemView.isSelected = false
                            itemView.findViewById<ImageView>(R.id.button_icon)
                                .setColorFilter(itemView.context.resources.getColor(R.color.selected), PorterDuff.Mode.SRC_IN)
                        }

                        // The inner try lets an exception from stopping the shimmer or cancelling
                        // the shared toast be logged without skipping the shadowcount increment
                        // below.
                        try {
                            if (device.type != "" &&
                                "EDEN_S2" != device.type &&
                                "EDEN_S3" != device.type &&
                                "EDEN_S4" != device.type &&
                                "EDEN_S6" != device.type &&
                                "EDEN_S4F1" != device.type &&
                                "EDEN_S6F1" == device.type) {
                            }
                            shimmer_view_container.stopShimmerAnimation()
                            ControlFragment.toast.cancel()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }


                        Log.d("shadowcount-->", ControlFragment.shadowcount.toString())
                        // Counts every matching shadow update in a static counter on
                        // ControlFragment, shared by all rows.
                        ControlFragment.shadowcount++
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        compositeDisposable.add(awscancel)
        // Tags the row with its device uid and pin so code holding only the view can tell which
        // button it shows.
        itemView.tag = TagModel(device.deviceUid, button.pinId)

        // The stored button state sets the first selection. Any non-zero state selects the row,
        // and a missing record leaves it unselected. For example, a stored state of 2 counts as
        // on.
        val realm = RealmController.getInstance().getButtonStateModel(device.deviceUid, button.pinId)

        if (realm != null) {
            itemView.isSelected = realm.state != 0
        } else {
            itemView.isSelected = false
        }
        Log.e(TAG, "onBindViewHolder: button icon" + button.icon)

        // Selected rows get a white icon and unselected rows the "selected" colour. The same rule
        // is repeated in every reply handler.
        if (itemView.isSelected) {
            Log.d("is selected or not", itemView.isSelected.toString())
            itemView.findViewById<ImageView>(R.id.button_icon)
                .setColorFilter(itemView.context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_IN)
        } else {
            itemView.findViewById<ImageView>(R.id.button_icon)
                .setColorFilter(itemView.context.resources.getColor(R.color.selected), PorterDuff.Mode.SRC_IN)
        }
        Log.e(TAG, "setData: " + device.type)

        // Move mode blocks the tap. Otherwise edit mode opens the edit dialog, and normal mode
        // sends the opposite of the current selection.
        itemView.setOnClickListener {
            if (isModuleMove) {
                return@setOnClickListener
            }
            if (!isEditMode) {
                // Clears statuscheck before the command is sent, so only a reply that arrives
                // after this tap can stop the timeout from acting.
                statuscheck = false
                itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).relativeHeight
                itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).startShimmerAnimation()

                buttoncount += 1
                Log.d("buttton_count", buttoncount.toString())
                Log.d("buttonip :", button.ipAddress)
                // The command inverts the current view state. A selected row on pin 3 sends
                // State(3, 0), and an unselected one sends State(3, 1).
                val state: State = if (itemView.isSelected) {
                    State(button.pinId, 0)
                } else {
                    State(button.pinId, 1)
                }

                // The connectivity check runs off the main thread. Its result is delivered back on
                // the main thread before any command is sent.
                hasInternetConnection().subscribe(Consumer { isConnected: Boolean -> Log.d("schedule_startload", isConnected.toString())
                    // Online, the command goes both to the device's local address and to the
                    // cloud, published as an AwsEventPublish on the bus.
                    if (isConnected) {
                        val localswitch_other: LocalSwitchService = LocalSwitchService()
                        localswitch_other.localswitch(state.pin, state.value, device.ipAddress, device.deviceUid)
                        RxBus.publish(
                            AwsEventPublish(
                                device.deviceUid,
                                AwsModel(AwsModel.AwsState(state.pin, state.value))
                            )
                        )
                        // If no reply has set statuscheck within 2500 ms, the shimmer is stopped.
                        // The selection is left unchanged in that case.
                        handler.postDelayed({
                            Log.d("triggered other -->", statuscheck.toString())
                            if (!statuscheck) {
                                Log.d("executed other->", statuscheck.toString())
                                itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmerAnimation()
                            }
                        }, 2500)
                    } else {
                        // Offline path. Sends the command to the device's local IP and waits up to
                        // 30 s for a local reply for this device and pin. A reply for another
                        // device stops the shimmer and clears statuscheck.
                        LocalSwitchService().localswitch(state.pin, state.value, device.ipAddress, device.deviceUid)
                        // Declared lateinit so that the subscriber can dispose its own
                        // subscription from inside its callback once a matching reply arrives.
                        lateinit var cancelconnection: Disposable
                        // This listener is not added to compositeDisposable. It ends only when a
                        // matching reply disposes it or when the 30 s timeout below disposes it.
                        cancelconnection = RxBus.listen(LocalEventClass::class.java).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer { localEventClass: LocalEventClass ->
                                if (localEventClass.deviceid.contentEquals(device.deviceUid) && localEventClass.pin == button.pinId) {
                                    // The same toggle-then-force rule as the shadow handler. A
                                    // state of exactly 1 or 0 decides the result, and the row
                                    // shows a "Local" toast.
                                    itemView.setSelected(!itemView.isSelected)
                                    if (localEventClass.state == 1) {
                                        itemView.isSelected = true
                                    } else if (localEventClass.state == 0) {
                                        itemView.isSelected = false
                                    }
                                    if (itemView.isSelected) {
                                        Log.d("is selected or not", itemView.isSelected.toString())
                                        itemView.findViewById<ImageView>(R.id.button_icon).setColorFilter(itemView.context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_IN)
                                    } else {
                                        itemView.findViewById<ImageView>(R.id.button_icon).setColorFilter(itemView.context.resources.getColor(R.color.selected), PorterDuff.Mode.SRC_IN)
                                    }
                                    Toast.makeText(itemView.context, "Local", Toast.LENGTH_SHORT).show()
                                    handler.removeCallbacksAndMessages(null)
                                    cancelconnection.dispose()
                                    statuscheck = true
                                    itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmerAnimation()
                                } else {
                                    statuscheck = false
                                    itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmerAnimation()
                                }
                            })

                        handler.postDelayed({
                            Log.d("triggered other -->", statuscheck.toString())
                            if (!statuscheck) {
                                RxBus.listen(LocalEventClass::class.java).unsubscribeOn(AndroidSchedulers.mainThread())
                                Log.d("executed other-->", statuscheck.toString())
                                statuscheck = false
                                itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmerAnimation()
                            }
                            // The listener is disposed once the 30 s window ends, unless a
                            // matching reply disposed it first.
                            if (!cancelconnection.isDisposed()) {
                                cancelconnection.dispose()
                            }
                        }, (30 * 1000).toLong())
                    }
                })

            } else {
                // In edit mode the tap publishes the device uid, pin as text, name and icon so the
                // edit dialog can be filled in.
                RxBus.publish(
                    UpdateDialogEvent(
                        device.deviceUid,
                        button.pinId.toString(),
                        button.applianceName,
                        button.icon
                    )
                )
                Log.e(TAG, "onBindViewHolder: edit button clicked")
            }
        }

        // Handles cloud replies. Any state above 0 counts as on, so a state of 2 selects the row
        // and 0 deselects it. A negative state leaves the toggled value in place.
        val subscribe1: Disposable = RxBus.listen(AwsEventSubscribe::class.java).observeOn(AndroidSchedulers.mainThread())
            .subscribe { awsEventSubscribe ->
                try {
                    if (button.deviceId == awsEventSubscribe.deviceId && button.pinId == awsEventSubscribe.pin) {
                        itemView.setSelected(!itemView.isSelected)
                        Log.d("button_state", buttoncount.toString())
                        if (awsEventSubscribe.state > 0) {
                            itemView.isSelected = true
                        } else if (awsEventSubscribe.state == 0) {
                            itemView.isSelected = false
                        }
                        // Marks the tap as answered so the pending timeout, if it still runs, will
                        // not stop the shimmer.
                        statuscheck = true
                        if (itemView.isSelected) {
                            Log.d("is selected or not", itemView.isSelected.toString())
                            button_icon.setColorFilter(itemView.context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_IN)
                        } else {
                            button_icon.setColorFilter(itemView.context.resources.getColor(R.color.selected), PorterDuff.Mode.SRC_IN)
                        }
                        Log.d("button clicked", "yesss")
                        // A reply for this device and pin cancels pending timeouts and stops
                        // this shimmer.
                        handler.removeCallbacksAndMessages(null)
                        itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmerAnimation()
                    }
                    // Runs for every cloud reply, including those for other buttons, and never
                    // lets the tap counter go below zero. Two taps followed by three replies on
                    // the bus leave it at 0.
                    if (buttoncount != 0) {
                        buttoncount--
                        Log.d("button_count", buttoncount.toString())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        compositeDisposable.add(subscribe1)
    }

    // Checks connectivity by opening a TCP connection to a public DNS server.
    fun hasInternetConnection(): Single<Boolean> {
        // Opens a socket with a 1500 ms connect timeout on the io scheduler. Any IOException, a
        // timeout included, yields false.
        return Single.fromCallable {
            try {
                val socket = Socket()
                // use closes the socket whether the connect succeeds or throws.
                socket.use { it.connect(RestApi.address("8.8.8.8", 53), 1500) }
                true
            } catch (e: IOException) {
                false
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
