/*
 * Lists one board's devices as tappable cards in the card_device_settings layout. Each card is
 * titled by the name Constants.getName gives for the device type, or by its 1-based position when
 * the type is empty. Tapping a card publishes a DeviceConfigurationEvent with that device's uid on
 * RxBus. SwitchBoardAdapter creates one instance for each board it binds.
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
import com.proj.eden.model.db.Device

class DevicesAdapter(val devices: List<Device>) :
    RecyclerView.Adapter<DevicesAdapter.RoomInfoViewHolder>() {

    class RoomInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDeviceTitle: TextView = itemView.findViewById(R.id.tvDeviceName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomInfoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_device_settings, parent, false)
        return RoomInfoViewHolder(view)
    }

    override fun getItemCount() = devices.size

    override fun onBindViewHolder(holder: RoomInfoViewHolder, position: Int) {
        val device = devices[position]
        // An empty type gets a numbered label, so the first device shows "Module 1" and the third
        // "Module 3".
        if (device.type == "") {
            holder.tvDeviceTitle.text = "Module ${position + 1}"
        } else {
            holder.tvDeviceTitle.text = Constants.getName(holder.tvDeviceTitle.context, device.type)
        }
        // The lambda captures this device object rather than the position, and each rebind
        // replaces the listener.
        holder.itemView.setOnClickListener {
            RxBus.publish(DeviceConfigurationEvent(device.deviceUid))
        }
    }

}
