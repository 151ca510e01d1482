/*
 * Sends a dim level when the user lets go of the slider, and schedules a check that undoes the
 * change if no reply comes. onProgressChanged keeps the latest level in the shared IntRef. On
 * release, either a local request goes out and a bus subscription waits for its reply (checked
 * after 15 s), or a cloud publish goes out (checked after 3 s).
 */
package com.proj.eden

import android.os.Handler
import android.os.Looper
import android.widget.SeekBar

import com.proj.eden.model.dim.DimSliderAwsModel
import com.proj.eden.model.dim.DimSliderPublish
import com.proj.eden.service.local.LocalDimSliderSubs
import com.proj.eden.service.local.LocalSwitchService

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlin.jvm.internal.Ref

class DimSeekBarListener(
	val activity: SettingsActivity,
	val progressbar: Ref.IntRef,
	val checkResponse: Ref.BooleanRef
)
	: SeekBar.OnSeekBarChangeListener{
	override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
		progressbar.element =progress
	}
	override fun onStartTrackingTouch(seekBar: SeekBar) {

	}
	override fun onStopTrackingTouch(seekBar: SeekBar) {
		// Cleared before sending, so a reply to an earlier drag can't count as the answer to this
		// one.
		checkResponse.element = false

		if(App.offline_mode){
			val localswitch = LocalSwitchService()
			localswitch.localdimslider(activity.pinId.toInt(),0,1, progressbar.element,activity.ip,activity.deviceId)
			val localdimdispose = RxBus.listen(LocalDimSliderSubs::class.java)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe (DimLocalSubsConsumer(this))
			activity.compositeDisposable .add(localdimdispose)
			Handler(Looper.getMainLooper()).postDelayed(DimTimeoutCheck(this, localdimdispose),15000)
		}else {
			val dimAws = DimSliderPublish(activity.deviceId, DimSliderAwsModel(
					activity.pinId.toInt(), 0, progressbar.element, 1))
			RxBus.publish(dimAws)
			Handler(Looper.getMainLooper()).postDelayed(DimInternetFallback(this),3000)

		}

	}
}
