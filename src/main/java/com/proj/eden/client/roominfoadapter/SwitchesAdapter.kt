/*
 * Shows the buttons of one device as switch cards whose layout depends on the device type and the
 * button's pin. getItemViewType picks a view type for each position, and onCreateViewHolder
 * inflates a layout and builds a holder for that type. onBindViewHolder then passes the device and
 * button to the holder's setData. Dimmer buttons also get a long press that opens
 * SettingsActivity. Buttons and device are read on every count, type and bind call, so the adapter
 * has to be built with the two-argument constructor.
 */
package com.proj.eden.client.roominfoadapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.SettingsActivity
import com.proj.eden.client.MainActivity
import com.proj.eden.client.viewholder.CurtainViewHolder
import com.proj.eden.client.viewholder.TouchFanButtonViewHolder
import com.proj.eden.model.db.Button
import com.proj.eden.model.db.Device
import com.warkiz.widget.IndicatorSeekBar

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class SwitchesAdapter() :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    lateinit var eventdispose: Disposable
    lateinit var shadowdispose: Disposable
    var compositeDisposable: CompositeDisposable = CompositeDisposable()
    lateinit var dimdispose: Disposable
    var buttons: List<Button>? = null
    /**
     * Read by getItemViewType and every bind; reading it before the secondary constructor sets it
     * throws UninitializedPropertyAccessException.
     */
    lateinit var device: Device

    val VIEW_TYPE_FAN = 12
    val VIEW_TYPE_TOUCH_FAN = 19
    val VIEW_TYPE_OTHER = 14
    val VIEW_TYPE_CURTAIN = 16
    val VIEW_TYPE_TANK = 17
    val VIEW_TYPE_DIMMER=18

    /**
     * Creates the adapter for the given buttons of a device.
     *
     * @param buttons buttons to show
     * @param device device the buttons belong to
     */
    constructor(
        buttons: List<Button>, device: Device
    ) : this() {
        this.buttons = buttons
        this.device = device
    }

    /**
     * Both fan types share card_switch_fan but get different holder classes. Any type without its
     * own branch here falls to the else branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewtype: Int): RecyclerView.ViewHolder {
        if (viewtype == VIEW_TYPE_FAN) {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_switch_fan, parent, false)
            return com.proj.eden.client.viewholder.FanButtonViewHolder(
                view
            )
        } else if (viewtype == VIEW_TYPE_TOUCH_FAN) {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_switch_fan, parent, false)
            return TouchFanButtonViewHolder(
                view
            )
        } else if (viewtype == VIEW_TYPE_OTHER) {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_switch_other, parent, false)
            return com.proj.eden.client.viewholder.OtherButtonViewHolder(
                view
            )
        } else if (viewtype == VIEW_TYPE_CURTAIN) {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_switch_curtain, parent, false)
            return CurtainViewHolder(
                view
            )
        } else {
            // VIEW_TYPE_DIMMER lands here, so dimmer items get card_switch_other and an
            // OtherButtonViewHolder, which is the holder class the dimmer branch of
            // onBindViewHolder checks for.
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_switch_other, parent, false)
            return com.proj.eden.client.viewholder.OtherButtonViewHolder(
                view
            )
        }
    }

    override fun getItemCount(): Int {
        // Throws if buttons is null, which is the case after the no-argument constructor alone.
        return buttons?.size!!
    }

    /**
     * The checks run in order and the first match wins. Pin 16 is a fan on any device, even an
     * EDEN_C. Every other EDEN_C button is a curtain. Pin 1 on EDEN_S4F1 or EDEN_S6F1 is a touch
     * fan, and so are pins 1 and 2 on EDEN_S8F2. Pin 6 on EDEN_4D is a dimmer. Anything else is
     * VIEW_TYPE_OTHER, so pin 3 on EDEN_S8F2 returns VIEW_TYPE_OTHER.
     */
    override fun getItemViewType(position: Int): Int {
        if (buttons?.get(position)!!.pinId == 16) {
            return VIEW_TYPE_FAN
        }
        if (device.type != "") {
            if (device.type == "EDEN_C") {
                return VIEW_TYPE_CURTAIN
            }
        }

        if (device.type != "") {
            if (device.type == "EDEN_S4F1" || device.type == "EDEN_S6F1") {
                if (buttons?.get(position)!!.pinId == 1) {
                    return VIEW_TYPE_TOUCH_FAN
                }
            }
        }
        if (device.type != "") {
            if (device.type == "EDEN_S8F2") {
                if (buttons?.get(position)!!.pinId == 1) {
                    return VIEW_TYPE_TOUCH_FAN
                }else if (buttons?.get(position)!!.pinId == 2) {
                    return VIEW_TYPE_TOUCH_FAN
                }
            }
        }
        if (device.type=="EDEN_4D") {
            if (buttons?.get(position)!!.pinId == 6) {
                return VIEW_TYPE_DIMMER
            }
        }

        return VIEW_TYPE_OTHER
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch also checks the holder's class, so a button is bound only when the holder
        // matches the type; a null button at the position is skipped.
        when (holder.itemViewType) {
            VIEW_TYPE_FAN -> {
                if (holder is com.proj.eden.client.viewholder.FanButtonViewHolder && buttons?.get(position) != null) this.buttons?.get(
                        position
                )?.let { holder.setData(device, it) }
            }
            VIEW_TYPE_TOUCH_FAN -> {
                if (holder is TouchFanButtonViewHolder && buttons?.get(position) != null) this.buttons?.get(
                    position
                )?.let { holder.setData(device, it) }
            }
            VIEW_TYPE_OTHER -> {
                if (holder is com.proj.eden.client.viewholder.OtherButtonViewHolder && buttons?.get(position) != null) this.buttons?.get(
                        position
                )?.let { holder.setData(device, it) }
            }
            VIEW_TYPE_DIMMER -> {
                // Binds like a plain switch, then adds a long press. The long press finds the
                // board holding this device by scanning the boards of every room for a matching
                // deviceUid, and sends an empty board name if none matches.
                if (holder is com.proj.eden.client.viewholder.OtherButtonViewHolder && buttons?.get(position) != null) this.buttons?.get(
                        position
                )?.let { button ->
                    holder.setData(device, button)
                    // A long press opens the appliance settings with the dim slider.
                    holder.itemView.setOnLongClickListener { v ->
                        val board = RealmController.getInstance().allRooms.flatMap { it.boards }.firstOrNull { b -> b.devices.any { it.deviceUid == device.deviceUid } }
                        MainActivity.notify_check = true
                        MainActivity.frag_selected = true
                        // Every extra is a string: the pin id goes through toString and dim is the
                        // literal "true". They are sent with the device uid, IP address, appliance
                        // name, icon and board name.
                        v.context.startActivity(Intent(v.context, SettingsActivity::class.java)
                            .putExtra("device", device.deviceUid).putExtra("button_name", button.applianceName)
                            .putExtra("button_icon", button.icon).putExtra("board", board?.boardName ?: "")
                            .putExtra("pinid", button.pinId.toString()).putExtra("dim", "true").putExtra("ip", device.ipAddress))
                        // Returning true consumes the long press.
                        true
                    }
                }
            }
            VIEW_TYPE_CURTAIN -> {
                if (holder is CurtainViewHolder && buttons?.get(position) != null) this.buttons?.get(
                        position
                )?.let { holder.setData(device, it) }
            }
        }
    }


    /**
     * This nested class is separate from com.proj.eden.client.viewholder.FanButtonViewHolder,
     * which is the one onCreateViewHolder builds.
     */
    class FanButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSwitchName = itemView.findViewById<TextView>(R.id.button_fan_name)
        val seekBarState = itemView.findViewById<IndicatorSeekBar>(R.id.seekBarState)
        val button_icon = itemView.findViewById<ImageView>(2131362015)
    }

    /**
     * Likewise separate from the viewholder-package OtherButtonViewHolder that this adapter
     * creates and binds.
     */
    class OtherButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSwitchName = itemView.findViewById<TextView>(R.id.button_state)
        val button_icon = itemView.findViewById<ImageView>(R.id.button_icon)
        val shimmer_view_container = itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
    }

}
