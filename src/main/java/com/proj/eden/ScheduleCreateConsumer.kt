/*
 * Acts on a Boolean result. On false it closes the progress dialog and warns about the connection.
 * On true it may start CloudWatchEventCreationService with the schedule details, then listens on
 * the bus for a reply named after this device and pin. CreateYes saves the schedule, resets shared
 * flags and finishes the activity; CreateNo reports failure. A 15 s timer treats a respond value
 * still "false" as no reply, and clears the activity's day lists.
 */
package com.proj.eden

import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox

import com.proj.eden.client.ScheduleDetailFragment
import com.proj.eden.service.schedule.CloudWatchEventCreationService
import com.proj.eden.service.schedule.ScheduleEventSubscribe

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.Serializable

class ScheduleCreateConsumer( private val owner : ScheduleSaveClickListener, private val pd : Dialog) : Consumer<Boolean> {
	override fun accept(b: Boolean?) {
		Log.d("Schedulecreateinter", b.toString())
		// b!! throws if the emitted value is null.
		if (b!!) {
			// The service starts only when state_check is set, but the reply listener below is
			// registered in both cases.
			if (owner.activity.state_check) {
				Log.d("state_check_executed->", owner.activity.state_check.toString())
				val cloudWatchIntent = Intent(owner.activity, CloudWatchEventCreationService::class.java)
				cloudWatchIntent.putExtra("deviceId", owner.activity.deviceId)
				cloudWatchIntent.putExtra("pinId", owner.activity.pinId)
				cloudWatchIntent.putExtra("start_hour", owner.activity.start_hour)
				cloudWatchIntent.putExtra("start_min", owner.activity.start_min)
				cloudWatchIntent.putExtra("once_state", SettingsActivity.once_state.toString())
				cloudWatchIntent.putExtra("home_id", owner.activity.home_id)
				// A one-off schedule sends both dates when two_day is set, otherwise one_date
				// unless one_day is "no". A repeating schedule sends the day list instead.
				if (SettingsActivity.once_state) {
					if (SettingsActivity.two_day) {
						cloudWatchIntent.putExtra("one_date", owner.activity.one_date)
						cloudWatchIntent.putExtra("two_date", owner.activity.two_date)
					} else if (!SettingsActivity.one_day.contentEquals("no")) {
						cloudWatchIntent.putExtra("one_date", owner.activity.one_date)

					}


				} else {

					cloudWatchIntent.putExtra("dow", owner.activity.list as Serializable)

				}
				cloudWatchIntent.putExtra("start_state", owner.activity.start_state)
				cloudWatchIntent.putExtra("end_check", owner.activity.findViewById<AppCompatCheckBox>(R.id.then_selected).isChecked)
				// End hour, minute and state are added only when then_selected is checked, which
				// matches the end_check extra sent above.
				if (owner.activity.findViewById<AppCompatCheckBox>(R.id.then_selected).isChecked) {
					cloudWatchIntent.putExtra("end_hour", owner.activity.end_hour)
					cloudWatchIntent.putExtra("end_min", owner.activity.end_min)
					cloudWatchIntent.putExtra("end_state", owner.activity.end_state)
				}
				owner.activity.startService(cloudWatchIntent)
			}
			// lateinit lets the subscriber's own callback dispose the subscription once it has
			// been assigned.
			lateinit var cloudDisposable: Disposable
			cloudDisposable = RxBus.listen(ScheduleEventSubscribe::class.java)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(object : Consumer<ScheduleEventSubscribe> {
						override fun accept(any: ScheduleEventSubscribe?) {
							Log.d("schedulecreaterx->", SettingsActivity.respond.toString())
							// Replies are matched on deviceId followed by pinId, e.g. "dev1" and
							// "4" give "dev14".
							if (any!!.scheduleName.contentEquals(owner.activity.deviceId + owner.activity.pinId)) {
								if (any.reply.contentEquals("CreateYes")) {
									Log.d("respondinside->", SettingsActivity.respond.toString())
									Toast.makeText(owner.activity.applicationContext, "Schedule Created",
											Toast.LENGTH_SHORT).show()

									owner.activity.save_in_Firebase(SettingsActivity.once_state)
									ScheduleDetailFragment.schedule_execute = false
									SettingsActivity.schedule_count = 1
									pd.dismiss()
									owner.activity.finish()
									Log.d("schdulecreateyes->", "done-->")
								} else if (any.reply.contentEquals("CreateNo")) {
									pd.dismiss()
									Toast.makeText(owner.activity.applicationContext, "Schedule Not Created. Try Again.",
											Toast.LENGTH_SHORT).show()

								}
								// Any matching reply, even one that is neither CreateYes nor
								// CreateNo, sets respond and stops listening, so the timer won't
								// report a timeout.
								SettingsActivity.respond = "true"
								cloudDisposable.dispose()
							}

						}
					})

			owner.activity.compositeDisposable .add(cloudDisposable)
			Handler(Looper.getMainLooper()).postDelayed({
				// With no matching reply, this path disposes the subscription itself, and any
				// exception from dismissing or toasting is printed.
				if (SettingsActivity.respond.contentEquals("false")) {
					try {
						pd.dismiss()
						Toast.makeText(owner.activity.applicationContext, "Schedule Not Created. Try Again.",
								Toast.LENGTH_SHORT).show()
						cloudDisposable.dispose()
					} catch (e: Exception) {
						e.printStackTrace()
					}
				}
				// Runs whatever the outcome, so list and firebase_list are emptied 15 s later even
				// after a save.
				pd.dismiss()
				owner.activity.list.clear()
				owner.activity.firebase_list.clear()
			}, 15000)

		} else {
			pd.dismiss()
			Toast.makeText(owner.activity.applicationContext, "Check Your Internet Connection",
					Toast.LENGTH_SHORT).show()

		}

	}
}
