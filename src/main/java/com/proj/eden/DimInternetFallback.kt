/*
 * Runs 3 s after a cloud dim publish; if no reply has set the shared response flag, it warns about
 * the connection and restores the slider's saved level.
 */
package com.proj.eden

import android.util.Log
import android.widget.SeekBar
import android.widget.Toast

class DimInternetFallback(private val listener: DimSeekBarListener) : Runnable {
	override fun run() {
		Log.d("dimming check", "executed")
		if (!listener.checkResponse.element) {
			Toast.makeText(listener.activity.applicationContext, "Check Your Internet Connection", Toast.LENGTH_SHORT).show()
			listener.activity.findViewById<SeekBar>(R.id.dim_bar).progress =
				listener.activity.seekbar_initial
			listener.checkResponse.element = false
		}
	}
}
