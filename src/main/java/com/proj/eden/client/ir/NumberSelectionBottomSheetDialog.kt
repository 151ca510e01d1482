/*
 * Shows a bottom sheet of ten digit buttons that sends the chosen digit's IR command for one
 * device and waits for that device's reply. Each press looks up the command and its type in
 * RealmController by the code argument and the digit, publishes them on RxBus, shows a blocking
 * progress dialog, and listens for an AwsIREventSubs with the same device id. A 5-second handler
 * timeout hides the dialog and ends the listener if no matching reply arrives. A new press first
 * cancels the previous press's timeout and listener, and dismissing the sheet cancels both and
 * closes the dialog.
 */
package com.proj.eden.client.ir

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import club.cred.synth.views.SynthButton
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonObject
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.events.AwsIREventPublish
import com.proj.eden.service.irconfig.ir.AwsIREventSubs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class NumberSelectionBottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * Full-screen progress dialog that can't be cancelled, shown while a reply is awaited; only a
     * matching reply, the timeout or onDismiss hides it.
     */
    var progd: Dialog? = null
    /**
     * Taken from the "code" argument and paired with the pressed digit for every RealmController
     * lookup.
     */
    var code = ""
    /**
     * Digit of the latest press, "0" to "9". A reply equal to it counts as success.
     */
    var clicked = ""
    var device_id = ""
    /**
     * Holds the current press's reply listener. It is cleared on every press and disposed in
     * onDismiss.
     */
    var compositeDisposable = CompositeDisposable()
    /**
     * Created without a looper, so it posts the timeout on the looper of the thread that
     * constructs the fragment.
     */
    var handler = Handler()

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle) =
            NumberSelectionBottomSheetDialog().apply {
                // The bundle must carry "code" and "device_id" strings, because onViewCreated
                // reads both with !!.
                arguments  = bundle
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Built before the sheet's view, with no title and a transparent window, so it is ready
        // for the first press.
        progd = Dialog(requireContext(), android.R.style.Theme_Black)
        val view1: View = LayoutInflater.from(requireContext())
            .inflate(R.layout.remove_border, null)
        progd?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progd?.setCancelable(false)
        progd?.window?.setBackgroundDrawableResource(R.color.transparent1)
        progd?.setContentView(view1)
        return inflater.inflate(R.layout.layout_bottom_number_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws NullPointerException if arguments or either key is missing.
        code = arguments?.getString("code")!!
        device_id = arguments?.getString("device_id")!!
        setUpViews()
    }

    private fun setUpViews() {
        requireView().findViewById<SynthButton>(R.id.ivOne).setOnClickListener(clickListener)
        requireView().findViewById<SynthButton>(R.id.ivTwo).setOnClickListener(clickListener)
        requireView().findViewById<SynthButton>(R.id.ivThree).setOnClickListener(clickListener)
        requireView().findViewById<SynthButton>(R.id.ivFour).setOnClickListener(clickListener)
        requireView().findViewById<SynthButton>(R.id.ivFive).setOnClickListener(clickListener)
        requireView().findViewById<SynthButton>(R.id.ivSix).setOnClickListener(clickListener)
        requireView().findViewById<SynthButton>(R.id.ivSeven).setOnClickListener(clickListener)
        requireView().findViewById<SynthButton>(R.id.ivEight).setOnClickListener(clickListener)
        requireView().findViewById<SynthButton>(R.id.ivNine).setOnClickListener(clickListener)
        requireView().findViewById<SynthButton>(R.id.ivZero).setOnClickListener(clickListener)
    }

    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Clearing pending callbacks cancels the previous press's 5-second timeout, so its
            // toast and hide don't fire during this press. Its listener is ended here too.
            handler.removeCallbacksAndMessages(null)
            compositeDisposable.clear()
            when (v.id) {
                R.id.ivOne -> clicked = "1"
                R.id.ivTwo -> clicked = "2"
                R.id.ivThree -> clicked = "3"
                R.id.ivFour -> clicked = "4"
                R.id.ivFive -> clicked = "5"
                R.id.ivSix -> clicked = "6"
                R.id.ivSeven -> clicked = "7"
                R.id.ivEight -> clicked = "8"
                R.id.ivNine -> clicked = "9"
                R.id.ivZero -> clicked = "0"
                else -> {
                }
            }
            // Pressing ivFive with code "X" looks up the command and its type for ("X", "5").
            val remoteKey = RealmController.getInstance().getRemoteKey(code, clicked)
            val remoteKeyType = RealmController.getInstance().getRemoteKeyType(code, clicked)
            val jsonObject = JsonObject()
            jsonObject.addProperty("cmd", remoteKey)
            jsonObject.addProperty("type", remoteKeyType)
            jsonObject.addProperty("name", clicked)
            progd?.show()
            RxBus.publish(AwsIREventPublish(device_id, jsonObject))
            // Shared by the listener and the timeout. A matching reply sets it, so the timeout
            // skips the connectivity toast.
            var codeCheck = false
            try {
                val disposable: Disposable = RxBus.listen(AwsIREventSubs::class.java)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { subs ->
                        if (device_id.contentEquals(subs.deviceid)) {
                            // A reply for this device cancels the pending timeout. Replies
                            // carrying other device ids are ignored.
                            handler.removeCallbacksAndMessages(null)
                            progd?.hide()
                            codeCheck = true
                            Log.d("reply check", subs.reply)
                            // A reply equal to the digit shows "Pressed" and "failure" shows the
                            // unsupported message. Any other reply only hides the dialog.
                            if (subs.reply.contentEquals(clicked))
                                Toast.makeText(
                                    requireContext(),
                                    " Pressed",
                                    Toast.LENGTH_SHORT
                                )
                                    .show() else if (subs.reply.contentEquals("failure")) {
                                Toast.makeText(
                                    requireContext(),
                                    "Remote Doesn't support this feature",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }

                        }
                    })
                // Give up waiting for a reply from the device after 5 seconds
                handler.postDelayed(Runnable {
                    // Still false here means no reply for this device came within 5000 ms.
                    if (!codeCheck) {
                        Toast.makeText(
                            requireContext(),
                            "Check your internet Connection",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    progd?.hide()
                    // Stops listening for this press. The disposable stays in compositeDisposable
                    // until the next clear or dispose.
                    if (!disposable.isDisposed)
                        disposable.dispose()
                }, 5000)
                // The next press's clear() disposes this listener if the timeout hasn't already.
                compositeDisposable.add(disposable)
            } catch (e: Exception) {
                // Only the exception's cause is logged. The dialog stays shown until the timeout,
                // if it was posted, hides it.
                Log.e("TAG", ": error in bottomsheet" + e.cause)
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (compositeDisposable != null) {
            // Cancels a pending timeout so its toast and hide don't run after the sheet closes.
            handler.removeCallbacksAndMessages(null)
            // dispose(), unlike clear(), also disposes at once anything added to the container
            // afterwards.
            compositeDisposable.dispose()
        }
        // Dismissed here so the full-screen dialog doesn't outlive the sheet.
        progd?.dismiss()
        super.onDismiss(dialog)
    }
}
