/*
 * Shows one card per RgbDevice in the shared card_device_settings layout. Each card is titled by
 * the name Constants.getName gives for the device type, or by the device's own name when that
 * lookup is empty. Tapping a card publishes a DeviceConfigurationEvent carrying the device's
 * deviceId, not a deviceUid, on RxBus.
 */
package com.proj.eden.client.devicesettings.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.Constants
import com.proj.eden.R
import com.proj.eden.RxBus
import com.proj.eden.events.DeviceConfigurationEvent
import com.proj.eden.model.db.RgbDevice

class RgbConfigAdapter(val rgbDevices: List<RgbDevice>) :
    RecyclerView.Adapter<RgbConfigAdapter.IrDeviceViewHolder>() {

    class IrDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tvDeviceName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IrDeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_device_settings, parent, false)
        return IrDeviceViewHolder(view)
    }

    override fun getItemCount() = rgbDevices.size

    override fun onBindViewHolder(holder: IrDeviceViewHolder, position: Int) {
        // TextUtils.isEmpty is true for both null and "", so either result makes the card fall
        // back to the device name. Otherwise the lookup runs a second time to set the text.
        if (TextUtils.isEmpty(Constants.getName(holder.title.context, rgbDevices[position].type))) {
            holder.title.text = rgbDevices[position].name
        } else {
            holder.title.text = Constants.getName(holder.title.context, rgbDevices[position].type)
        }
        holder.itemView.setOnClickListener {
            RxBus.publish(DeviceConfigurationEvent(rgbDevices[position].deviceId))
        }
    }

}
