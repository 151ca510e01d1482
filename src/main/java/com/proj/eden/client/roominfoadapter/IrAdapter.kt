/*
 * Shows one row per IR device, with its title and an icon picked from the remote type, and sends
 * row taps to the fragment's listener. Each row's behaviour depends on two RxBus events.
 * ModuleMoveEvent sets the shared edit and move flags and shows or hides that row's move button.
 * SwitchEditEvent sets only the edit flag. Each bind clears the holder's subscriptions before
 * adding its two new ones, and recycling clears them again, so a bound holder listens through at
 * most one subscription per event type.
 */
package com.proj.eden.client.roominfoadapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.RxBus
import com.proj.eden.client.RoomInfoFragment
import com.proj.eden.events.ModuleMoveEvent
import com.proj.eden.events.SwitchEditEvent
import com.proj.eden.model.IrDeviceModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class IrAdapter(
    val devices: List<IrDeviceModel>,
    val onIrDeviceClickListener: RoomInfoFragment.OnIrDeviceClickListener
) :
    RecyclerView.Adapter<IrAdapter.IrDeviceViewHolder>() {
    /**
     * The holder owns its row's bus subscriptions through the CompositeDisposable, which
     * onBindViewHolder and onViewRecycled clear.
     */
    class IrDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val disposables = CompositeDisposable()
    }

    // These flags are shared by all rows. The click listeners and the bus subscriptions below
    // use them, so a row bound later sees the current mode.
    private var editEnabled = false
    private var moveEnabled = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IrDeviceViewHolder {
        return IrDeviceViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_ir_child_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: IrDeviceViewHolder, position: Int) {
        // Lowercases the name and then capitalizes the first letter, so "LIVING ROOM AC" becomes
        // "Living room ac". A null name leaves the text null.
        holder.title.text = devices[position].remote.appliance_name?.toLowerCase()?.capitalize()
        // Types are matched as exact strings. "ac" clears the tint so the drawable keeps its own
        // colours, while the other three types tint with R.color.selected using SRC_IN. Any other
        // type sets neither an image nor a tint.
        if (devices[position].remote.type == "ac") {
            holder.itemView.findViewById<ImageView>(R.id.arrow_image).setImageResource(R.drawable.ac)
            holder.itemView.findViewById<ImageView>(R.id.arrow_image).clearColorFilter()
        } else if (devices[position].remote.type == "tv") {
            holder.itemView.findViewById<ImageView>(R.id.arrow_image)
                .setImageResource(R.drawable.tv)
            holder.itemView.findViewById<ImageView>(R.id.arrow_image).setColorFilter(
                holder.itemView.findViewById<ImageView>(R.id.arrow_image).context.resources.getColor(
                    R.color.selected
                ), PorterDuff.Mode.SRC_IN
            )
        } else if (devices[position].remote.type == "settopbox") {
            holder.itemView.findViewById<ImageView>(R.id.arrow_image)
                .setImageResource(R.drawable.stbox_set)
            holder.itemView.findViewById<ImageView>(R.id.arrow_image).setColorFilter(
                holder.itemView.findViewById<ImageView>(R.id.arrow_image).context.resources.getColor(
                    R.color.selected
                ), PorterDuff.Mode.SRC_IN
            )
        } else if (devices[position].remote.type == "musicsystem") {
            holder.itemView.findViewById<ImageView>(R.id.arrow_image)
                .setImageResource(R.drawable.msys_mode)
            holder.itemView.findViewById<ImageView>(R.id.arrow_image).setColorFilter(
                holder.itemView.findViewById<ImageView>(R.id.arrow_image).context.resources.getColor(
                    R.color.selected
                ), PorterDuff.Mode.SRC_IN
            )
        }
        // Disposes the subscriptions from this holder's previous bind, so a rebind does not stack
        // listeners that write into the same row views.
        holder.disposables.clear()
        holder.itemView.setOnClickListener {
            // In move mode, taps on the row do nothing, and only the move button acts.
            if (moveEnabled)
                return@setOnClickListener

            // In edit mode, the device is passed along with its remote's deviceUid. Otherwise, a
            // plain item click is reported.
            if (editEnabled) {
                this@IrAdapter.onIrDeviceClickListener.OnEditSwitch(
                    devices[position],
                    devices[position].remote.deviceUid
                )
            } else {
                this@IrAdapter.onIrDeviceClickListener.onItemClick(devices[position])
            }

        }

        holder.disposables.add(RxBus.listen(ModuleMoveEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // "Edit" is matched ignoring case, but "Move" must match exactly. For example,
                // "edit" sets editEnabled true and moveEnabled false. Every bound row receives the
                // event, so the shared flags are written once per row with the same values.
                editEnabled = it?.editStatus.equals("Edit", ignoreCase = true)
                moveEnabled = it.editStatus == "Move"
                // The move button is shown only for an exact "Move" status. Any other status hides
                // it.
                if (it.editStatus == "Move") {
                    holder.itemView.findViewById<MaterialButton>(R.id.btnMove).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<MaterialButton>(R.id.btnMove).visibility = View.GONE
                }
            })

        // This subscription changes only editEnabled, so moveEnabled stays as the last
        // ModuleMoveEvent left it.
        holder.disposables.add(RxBus.listen(SwitchEditEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                editEnabled = it.editStatus == "Edit"
            })

        // The move button reports the device without checking any flag, because it can only be
        // tapped while it is visible in move mode.
        holder.itemView.findViewById<MaterialButton>(R.id.btnMove).setOnClickListener {
            this@IrAdapter.onIrDeviceClickListener.onDeviceMove(devices[position])
        }
    }

    override fun onViewRecycled(holder: IrDeviceViewHolder) {
        super.onViewRecycled(holder)
        // Clears the subscriptions again on recycling, so a row that is off screen stops reacting
        // to bus events.
        holder.disposables.clear()
    }

    override fun getItemCount(): Int {
        return devices.size
    }
}
