/*
 * Handles local dim replies from the bus. Only a reply whose device id and pin match the activity
 * counts: it sets the shared response flag, which stops the pending timeout check from reverting
 * the slider.
 */
package com.proj.eden

import android.widget.SeekBar
import android.widget.Toast

import com.proj.eden.service.local.LocalDimSliderSubs

import io.reactivex.functions.Consumer

class DimLocalSubsConsumer(private val listener: DimSeekBarListener) : Consumer<LocalDimSliderSubs>{
	override fun accept(subs: LocalDimSliderSubs) {
			if(subs.deviceid.contentEquals(listener.activity.deviceId)&&
					subs.pin== listener.activity.pinId.toInt()){
				listener.checkResponse.element = true
				// With state 1, the dragged level becomes the new revert point before the slider
				// takes the reported value. With state 0, the slider takes the value and the user
				// is asked to turn the button on first. Any other state only sets the flag.
				if(subs.state==1){
					listener.activity.seekbar_initial = listener.progressbar.element
					listener.activity.findViewById<SeekBar>(R.id.dim_bar).progress =
							subs.value
					Toast.makeText(listener.activity.applicationContext, "Dimming "+listener.progressbar.element.toString()+"%",
							Toast.LENGTH_SHORT).show()

				}else if(subs.state==0){
					Toast.makeText(listener.activity.applicationContext, "Turn on the "+listener.activity.button_name+" First", Toast.LENGTH_SHORT).show()
					listener.activity.findViewById<SeekBar>(R.id.dim_bar).progress =
							subs.value
				}

			}

	}
}
