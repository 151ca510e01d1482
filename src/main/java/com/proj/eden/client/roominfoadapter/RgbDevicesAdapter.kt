/*
 * Lists RGB devices as rows with a title and a check box, and supports normal, edit, move and
 * delete modes driven by RxBus events. In move or delete mode, row taps are ignored and the check
 * box selects a device. Checking a box publishes "DisableOther", which hides every other unchecked
 * row's title container, and passes the device to onRgbMove or onModuleDelete. Unchecking
 * publishes "Refresh" and then re-publishes the current mode, then calls the same listener with
 * null. Each holder keeps one subscription per event type and replaces it on every bind.
 */
package com.proj.eden.client.roominfoadapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.proj.eden.R
import com.proj.eden.RxBus
import com.proj.eden.client.RoomInfoFragment
import com.proj.eden.events.ModuleMoveEvent
import com.proj.eden.events.SwitchEditEvent
import com.proj.eden.model.db.RgbDevice

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class RgbDevicesAdapter(
    val rgbDevices: List<RgbDevice>,
    val onRgbDeviceClickListener: RoomInfoFragment.OnRgbDeviceClickListener
) :
    RecyclerView.Adapter<RgbDevicesAdapter.RgbViewHolder>() {
    /**
     * These flags are shared by all rows. The ModuleMoveEvent handler keeps move and delete
     * mutually exclusive, and other statuses leave both flags unchanged.
     */
    private var editEnabled = false
    private var moveEnabled = false
    private var deleteEnabled = false

    class RgbViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRoomTitle: TextView? = itemView.findViewById(R.id.title)
        /**
         * Each handle is disposed before its replacement is stored, so a rebound holder never
         * keeps two live subscriptions of the same kind.
         */
        var moveDisposable: Disposable? = null
        var editDisposable: Disposable? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RgbViewHolder {
        return RgbViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_rgb_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RgbViewHolder, position: Int) {
        holder.tvRoomTitle?.text = rgbDevices[position].name?.toLowerCase()?.capitalize()

        holder.itemView.setOnClickListener {
            if (moveEnabled || deleteEnabled) // Disable Click if Move Or Delete is enable so onCheck will be Triggered
                return@setOnClickListener

            if (editEnabled) {
                this@RgbDevicesAdapter.onRgbDeviceClickListener.onEditSwitchName(rgbDevices[position])
            } else {
                this@RgbDevicesAdapter.onRgbDeviceClickListener.onRgbItemClick(rgbDevices[position])
            }

        }

        holder.itemView.findViewById<CheckBox>(R.id.switch_button)
            .setOnCheckedChangeListener { compoundButton, b ->
                if (compoundButton?.isPressed!!) {
                    if (b) { // positive > Hide Others and Request for Move or Delete
                        // Every row receives this event, including this one. This row keeps its
                        // container visible because its box is checked.
                        RxBus.publish(ModuleMoveEvent("DisableOther"))
                        if (moveEnabled) {
                            this@RgbDevicesAdapter.onRgbDeviceClickListener.onRgbMove(
                                rgbDevices[position],
                                b
                            )
                        } else if (deleteEnabled) {
                            this@RgbDevicesAdapter.onRgbDeviceClickListener.onModuleDelete(
                                rgbDevices[position],
                                b
                            )
                        }
                    } else {
                        // "Refresh" falls into the last branch below, which unchecks and hides
                        // every row. Re-publishing "Move" or "Delete" then unchecks every row
                        // again and shows all containers, restoring the selection state of that
                        // mode.
                        RxBus.publish(ModuleMoveEvent("Refresh"))

                        if (moveEnabled) {
                            RxBus.publish(ModuleMoveEvent("Move"))
                            this@RgbDevicesAdapter.onRgbDeviceClickListener.onRgbMove(null, b)
                        } else if (deleteEnabled) {
                            RxBus.publish(ModuleMoveEvent("Delete"))
                            this@RgbDevicesAdapter.onRgbDeviceClickListener.onModuleDelete(
                                null,
                                b
                            )
                        }
                    }
                }
            }

        holder.moveDisposable?.dispose()
        holder.moveDisposable = RxBus.listen(ModuleMoveEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Selecting one of move or delete turns the other off. For example, "Delete" after
                // "Move" leaves only deleteEnabled true.
                if (it.editStatus == "Move") {
                    deleteEnabled = false
                    moveEnabled = true
                } else if (it.editStatus == "Delete") {
                    moveEnabled = false
                    deleteEnabled = true
                }
                // Entering either mode starts every row unchecked, with its selection container
                // visible.
                if (it?.editStatus == "Move" || it?.editStatus == "Delete") {
                    holder.itemView.findViewById<CheckBox>(R.id.switch_button).isChecked = false
                    holder.itemView.findViewById<LinearLayout>(R.id.containerTitle).visibility = View.VISIBLE

                } else if (it?.editStatus == "DisableOther") {
                    if (!holder.itemView.findViewById<CheckBox>(R.id.switch_button).isChecked)
                        holder.itemView.findViewById<LinearLayout>(R.id.containerTitle).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<CheckBox>(R.id.switch_button).isChecked = false
                    holder.itemView.findViewById<LinearLayout>(R.id.containerTitle).visibility = View.GONE
                }
            }

        holder.editDisposable?.dispose()
        holder.editDisposable = RxBus.listen(SwitchEditEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // This subscription changes only editEnabled. Edit mode is checked after move and
                // delete in the click listener, so those modes take precedence.
                editEnabled = it.editStatus == "Edit"
            }
    }

    override fun getItemCount(): Int {
        // The row count follows the list passed in, and the adapter never modifies that list.
        return rgbDevices.size
    }
}
