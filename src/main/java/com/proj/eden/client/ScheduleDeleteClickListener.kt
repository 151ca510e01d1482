/*
 * Deletes a row's timer through a cloud service and waits for the result on the event bus. A click
 * shows a full-screen loading dialog that the user cannot cancel, starts CloudTimerDeleteService
 * with the device, pin and home ids, and subscribes to TimerSubsClass events on the main thread.
 * The first event matching the row's device and pin ends the wait: type "timer" with value 0
 * counts as deleted, and anything else counts as a failure. A handler check 8 seconds later
 * reports failure if no matching event arrived.
 */
package com.proj.eden.client

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView

import com.proj.eden.R
import com.proj.eden.RxBus
import com.proj.eden.service.timer.CloudTimerDeleteService
import com.proj.eden.service.timer.TimerSubsClass

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ScheduleDeleteClickListener(
    private val outer: ScheduleButtonClickListener,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // requireContext throws if the fragment is detached. Because the dialog is not cancelable,
        // only the code paths below close it.
        val loadingDialog: Dialog =
            Dialog(outer.fragment.requireContext(), android.R.style.Theme_Black)
        val dialogView: View =
            LayoutInflater.from(outer.fragment.context).inflate(R.layout.remove_border, null)
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        loadingDialog.setCancelable(false)
        val window: Window? = loadingDialog.window
        window?.setBackgroundDrawableResource(R.color.transparent1)
        loadingDialog.setContentView(dialogView)
        loadingDialog.show()

        val intent = Intent(outer.fragment.context, CloudTimerDeleteService::class.java)
        intent.putExtra("deviceid", outer.button.deviceId)
        intent.putExtra("pinid", outer.pinId.element)
        intent.putExtra("homeid", outer.homeId)
        outer.fragment.activity?.startService(intent)

        // Both the subscriber and the timeout runnable run on the main thread, so this flag is
        // read and written from one thread.
        var response = false

        // lateinit lets the subscriber lambda dispose its own subscription.
        lateinit var responseDialogue: Disposable
        responseDialogue =
            RxBus.listen(TimerSubsClass::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {
                Log.d("timer_executed", it.deviceid)
                // Events for other device and pin pairs are ignored and keep the subscription
                // alive.
                if (it.deviceid == outer.button.deviceId && it.pin == outer.pinId.element) {
                    response = true
                    // The subscription is disposed at once, so a repeated event cannot run this
                    // block again.
                    responseDialogue.dispose()
                    Log.d("timer_executed...", it.deviceid)
                    if (it.type == "timer" && it.value == 0) {
                        // Failures here, such as requireContext throwing after the fragment has
                        // detached, are printed rather than thrown.
                        try {
                            dialog.dismiss()
                            loadingDialog.dismiss()
                            outer.buttonView.findViewById<AppCompatImageView>(R.id.schedule_timer).isSelected =
                                false
                            Toast.makeText(
                                outer.fragment.requireContext().applicationContext,
                                "Timer Deleted",
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        loadingDialog.dismiss()
                        Toast.makeText(
                            outer.fragment.activity,
                            "Timer Not Deleted. Try Again.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        // Disposed on a matching response or at the timeout, and with the fragment's other
        // subscriptions if the screen goes first.
        outer.fragment.compositeDisposable.add(responseDialogue)

        // The handler is posted on the main looper, so the timeout runs on the same thread as the
        // subscriber.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {
            override fun run() {
                Log.d("Timerresponse", response.toString())
                // For example, a matching event at 3 s sets the flag and closes the loading
                // dialog. At 8 s this check only resets the flag.
                if (!response) {
                    try {
                        Toast.makeText(
                            outer.fragment.activity,
                            "Timer Not Deleted. Try Again.",
                            Toast.LENGTH_SHORT
                        ).show()
                        // Disposing here stops a late response from dismissing dialogs or
                        // deselecting the icon after the failure message.
                        responseDialogue.dispose()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // The loading dialog is closed even if showing the toast throws.
                        loadingDialog.dismiss()
                    }
                } else {
                    response = false
                }
            }
        }, 8000)
    }
}
