package com.proj.eden

import android.util.Log
import android.widget.SeekBar
import android.widget.Toast

import io.reactivex.disposables.Disposable

class DimTimeoutCheck(private val listener: DimSeekBarListener, private val localdimdispose: Disposable) : Runnable{

	override fun run() {
		Log.d("dimming check", "executed")
		// Runs 15 s after the local dim request; with no matching reply, reverts the slider. It
		// stops listening either way, so a later drag's reply is handled once.
		if(!listener.checkResponse.element){
			Toast.makeText(listener.activity.applicationContext, "Offline Connection not Working.Please Try Again", Toast.LENGTH_SHORT).show()
			listener.activity.findViewById<SeekBar>(R.id.dim_bar).progress =
					listener.activity.seekbar_initial
		}
		if(!localdimdispose.isDisposed){
			localdimdispose.dispose()
		}
	}
}
