/*
 * Shows one card per RoomIR, titled by the name Constants.getName gives for its type. Tapping a
 * card publishes a DeviceConfigurationEvent carrying that entry's deviceUid on RxBus. It reuses
 * the card_device_settings layout and tvDeviceName view that DevicesAdapter uses.
 */
package com.proj.eden.client.devicesettings.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.Constants
import com.proj.eden.R
import com.proj.eden.RxBus
import com.proj.eden.events.DeviceConfigurationEvent
import com.proj.eden.model.ir.RoomIR

class IrConfigAdapter(val roomIRs: List<RoomIR>) :
    RecyclerView.Adapter<IrConfigAdapter.IrDeviceViewHolder>() {

    class IrDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tvDeviceName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IrDeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_device_settings, parent, false)
        return IrDeviceViewHolder(view)
    }

    override fun getItemCount() = roomIRs.size

    override fun onBindViewHolder(holder: IrDeviceViewHolder, position: Int) {
        holder.title.text = Constants.getName(holder.title.context, roomIRs[position].type)
        holder.itemView.setOnClickListener {
            // The lambda reads roomIRs at the position captured during this bind, so the list must
            // still hold that index when the tap happens.
            RxBus.publish(DeviceConfigurationEvent(roomIRs[position].deviceUid))
        }
    }

}
