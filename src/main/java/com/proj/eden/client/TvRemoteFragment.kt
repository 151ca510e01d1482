/*
 * Drives a TV remote screen for one stored IR appliance, sending each pressed button's key through
 * CloudIRService and waiting for a matching reply on RxBus. onCreateView must run before any
 * click, because it fills the device code, the device id and the key-to-(label, shimmer) map that
 * the click listener reads. A click starts a shimmer on the pressed button, starts the service,
 * and registers a subscriber for that press plus a five-second timeout. The subscriber and the
 * timeout share a local flag, and whichever sees the outcome first stops the shimmer and shows a
 * toast. onDestroyView drops pending timeouts and clears the subscriptions.
 */
package com.proj.eden.client

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.facebook.shimmer.ShimmerFrameLayout
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.model.ir.DeviceIR
import com.proj.eden.service.irconfig.ir.AwsIREventSubs
import com.proj.eden.service.irconfig.ir.CloudIRService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.layout_tvremote_fragment.view.*
import java.util.HashMap

class TvRemoteFragment : Fragment() {

    /**
     * Set in onCreateView and read by the click listener to reach buttons and shimmer layouts;
     * being lateinit, any access before inflation throws.
     */
    lateinit var rootView: View
    /**
     * Appliance record whose type, code and deviceUid drive the guide button's visibility and the
     * service extras.
     */
    lateinit var deviceIR: DeviceIR
    /**
     * Key of the last pressed button, such as "volUp" or "select"; it is the map key, the
     * service's "button" extra, and the value a successful reply must equal.
     */
    var clicked: String = ""
    /**
     * Sent to CloudIRService as the "key" extra with every press.
     */
    var code: String = ""
    /**
     * Sent as the "deviceid" extra and compared with each reply's deviceid, so replies for other
     * appliances are filtered out.
     */
    var device_id: String = ""
    var response = false
    var buttonClick: AlphaAnimation = AlphaAnimation(0.0f, 0.0f)
    var compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Bound to the main looper, so timeout runnables run on the same thread as the reply consumer
     * that observes on mainThread, and the shared flag is never touched from two threads.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Maps each key to its toast label and the shimmer layout to stop; its 22 entries are filled
     * in onCreateView, and the click listener expects an entry for every key it assigns.
     */
    var map: HashMap<String, Pair<String, ShimmerFrameLayout>> = HashMap<String, Pair<String, ShimmerFrameLayout>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.layout_tvremote_fragment, container, false)
        // Reads the static RemoteTvActivity.device_name, so that value must be set before this
        // fragment's view is created.
        deviceIR = RealmController.getInstance().getdeviceIR(RemoteTvActivity.device_name)
        Log.d("device found", deviceIR.appliance_name)
        // Any type other than "settopbox" hides the guide button with INVISIBLE, which keeps its
        // layout space; its click listener is still attached below.
        if (!deviceIR.type.contentEquals("settopbox")) {
            rootView.guide.visibility = View.INVISIBLE
        }
        code = deviceIR.code
        device_id = deviceIR.deviceUid
        Log.d("device_id+code->", device_id + code)
        // Keys must equal the strings the click listener assigns to clicked; for three buttons the
        // key differs from the view id: leftb gives "left", rightb gives "right", and ok_button
        // gives "select".
        map.put("volUp", Pair("Volume Up", rootView.shimmer_volUp))
        map.put("volDown", Pair("Volume Down", rootView.shimmer_volDown))
        map.put("chUp", Pair("Channel Up", rootView.shimmer_chUp))
        map.put("chDown", Pair("Channel Down", rootView.shimmer_chDown))
        map.put("mute", Pair("Mute", rootView.shimmer_mute))
        map.put("one", Pair("1", rootView.shimmer_one))
        map.put("two", Pair("2", rootView.shimmer_two))
        map.put("three", Pair("3", rootView.shimmer_three))
        map.put("four", Pair("4", rootView.shimmer_four))
        map.put("five", Pair("5", rootView.shimmer_five))
        map.put("six", Pair("6", rootView.shimmer_six))
        map.put("seven", Pair("7", rootView.shimmer_seven))
        map.put("eight", Pair("8", rootView.shimmer_eight))
        map.put("nine", Pair("9", rootView.shimmer_nine))
        map.put("zero", Pair("0", rootView.shimmer_zero))
        map.put("guide", Pair("Guide", rootView.shimmer_guide))
        map.put("up", Pair("Up", rootView.shimmer_up))
        map.put("down", Pair("Down", rootView.shimmer_down))
        map.put("left", Pair("Left", rootView.shimmer_left))
        map.put("right", Pair("Right", rootView.shimmer_right))
        map.put("select", Pair("Select", rootView.shimmer_ok))
        map.put("back", Pair("Back", rootView.shimmer_back))
        // All 22 buttons share one listener, which tells them apart by view id.
        rootView.volUp.setOnClickListener(clickListener)
        rootView.chUp.setOnClickListener(clickListener)
        rootView.volDown.setOnClickListener(clickListener)
        rootView.chDown.setOnClickListener(clickListener)
        rootView.mute.setOnClickListener(clickListener)
        rootView.one.setOnClickListener(clickListener)
        rootView.two.setOnClickListener(clickListener)
        rootView.three.setOnClickListener(clickListener)
        rootView.four.setOnClickListener(clickListener)
        rootView.five.setOnClickListener(clickListener)
        rootView.six.setOnClickListener(clickListener)
        rootView.seven.setOnClickListener(clickListener)
        rootView.eight.setOnClickListener(clickListener)
        rootView.nine.setOnClickListener(clickListener)
        rootView.zero.setOnClickListener(clickListener)
        rootView.guide.setOnClickListener(clickListener)
        rootView.up.setOnClickListener(clickListener)
        rootView.down.setOnClickListener(clickListener)
        rootView.leftb.setOnClickListener(clickListener)
        rootView.rightb.setOnClickListener(clickListener)
        rootView.ok_button.setOnClickListener(clickListener)
        rootView.back.setOnClickListener(clickListener)
        return rootView
    }

    /**
     * Runs on the main thread for each press: the when block only picks the key and starts visual
     * feedback, and the shared code after it sends the command and sets up reply handling. An id
     * outside the listed cases leaves clicked at its previous value.
     */
    private val clickListener = View.OnClickListener { view ->

        when (view.id) {
            R.id.volUp -> {

                rootView.volUp.startAnimation(buttonClick)
                rootView.shimmer_volUp.getRelativeHeight()
                rootView.shimmer_volUp.startShimmerAnimation()
                clicked = "volUp"


            }
            R.id.volDown -> {

                rootView.volDown.startAnimation(buttonClick)
                rootView.shimmer_volDown.getRelativeHeight()
                rootView.shimmer_volDown.startShimmerAnimation()
                clicked = "volDown"


            }
            R.id.chUp -> {

                rootView.chUp.startAnimation(buttonClick)
                rootView.shimmer_chUp.getRelativeHeight()
                rootView.shimmer_chUp.startShimmerAnimation()
                clicked = "chUp"


            }
            R.id.chDown -> {

                rootView.chDown.startAnimation(buttonClick)
                rootView.shimmer_chDown.getRelativeHeight()
                rootView.shimmer_chDown.startShimmerAnimation()
                clicked = "chDown"

            }
            R.id.mute -> {

                rootView.mute.startAnimation(buttonClick)
                rootView.shimmer_mute.getRelativeHeight()
                rootView.shimmer_mute.startShimmerAnimation()
                clicked = "mute"


            }
            R.id.one -> {

                rootView.one.startAnimation(buttonClick)
                rootView.shimmer_one.getRelativeHeight()
                rootView.shimmer_one.startShimmerAnimation()
                clicked = "one"


            }
            R.id.two -> {
                rootView.two.startAnimation(buttonClick)
                rootView.shimmer_two.getRelativeHeight()
                rootView.shimmer_two.startShimmerAnimation()
                clicked = "two"


            }

            R.id.three -> {

                rootView.three.startAnimation(buttonClick)
                rootView.shimmer_three.getRelativeHeight()
                rootView.shimmer_three.startShimmerAnimation()
                clicked = "three"


            }

            R.id.four -> {

                rootView.four.startAnimation(buttonClick)
                rootView.shimmer_four.getRelativeHeight()
                rootView.shimmer_four.startShimmerAnimation()
                clicked = "four"


            }

            R.id.five -> {

                rootView.five.startAnimation(buttonClick)
                rootView.shimmer_five.getRelativeHeight()
                rootView.shimmer_five.startShimmerAnimation()
                clicked = "five"


            }

            R.id.six -> {

                rootView.six.startAnimation(buttonClick)
                rootView.shimmer_six.getRelativeHeight()
                rootView.shimmer_six.startShimmerAnimation()
                clicked = "six"


            }

            R.id.seven -> {

                rootView.seven.startAnimation(buttonClick)
                rootView.shimmer_seven.getRelativeHeight()
                rootView.shimmer_seven.startShimmerAnimation()
                clicked = "seven"


            }

            R.id.eight -> {

                rootView.eight.startAnimation(buttonClick)
                rootView.shimmer_eight.getRelativeHeight()
                rootView.shimmer_eight.startShimmerAnimation()
                clicked = "eight"


            }

            R.id.nine -> {

                rootView.nine.startAnimation(buttonClick)
                rootView.shimmer_nine.getRelativeHeight()
                rootView.shimmer_nine.startShimmerAnimation()
                clicked = "nine"


            }

            R.id.zero -> {

                rootView.zero.startAnimation(buttonClick)
                rootView.shimmer_zero.getRelativeHeight()
                rootView.shimmer_zero.startShimmerAnimation()
                clicked = "zero"


            }
            R.id.guide -> {

                rootView.guide.startAnimation(buttonClick)
                rootView.shimmer_guide.getRelativeHeight()
                rootView.shimmer_guide.startShimmerAnimation()
                clicked = "guide"


            }
            R.id.up -> {

                rootView.up.startAnimation(buttonClick)
                rootView.shimmer_up.getRelativeHeight()
                rootView.shimmer_up.startShimmerAnimation()
                clicked = "up"


            }
            R.id.down -> {

                rootView.down.startAnimation(buttonClick)
                rootView.shimmer_down.getRelativeHeight()
                rootView.shimmer_down.startShimmerAnimation()
                clicked = "down"


            }
            R.id.leftb -> {

                rootView.leftb.startAnimation(buttonClick)
                rootView.shimmer_left.getRelativeHeight()
                rootView.shimmer_left.startShimmerAnimation()
                clicked = "left"


            }
            R.id.rightb -> {

                rootView.rightb.startAnimation(buttonClick)
                rootView.shimmer_right.getRelativeHeight()
                rootView.shimmer_right.startShimmerAnimation()
                clicked = "right"

            }
            R.id.ok_button -> {

                rootView.ok_button.startAnimation(buttonClick)
                rootView.shimmer_ok.getRelativeHeight()
                rootView.shimmer_ok.startShimmerAnimation()
                clicked = "select"

            }
            R.id.back -> {

                rootView.back.startAnimation(buttonClick)
                rootView.shimmer_back.getRelativeHeight()
                rootView.shimmer_back.startShimmerAnimation()
                clicked = "back"

            }


            else -> {
            }
        }
        // The three extras are plain strings; the outcome of the command comes back asynchronously
        // through RxBus, not from this call.
        val cloudIRService = Intent(context, CloudIRService::class.java)
        cloudIRService.putExtra("key", code)
        cloudIRService.putExtra("button", clicked)
        cloudIRService.putExtra("deviceid", device_id)
        // context is null once the fragment is detached, and the !! then throws.
        context!!.startService(cloudIRService)
        // Captured by both the reply consumer and the timeout runnable; once a reply sets it, the
        // timeout skips its stop and toast.
        var codeCheck = false
        // Copied so that later presses overwriting clicked do not change what this press waits
        // for: pressing volUp and then mute within five seconds leaves the first listener still
        // waiting for "volUp".
        val pressed = clicked
        // The !! throws if clicked has no map entry.
        val pair = map.get(clicked)!!
        val shimmer_layout = pair.second

        // Each press adds its own listener, which compares replies with the button key captured
        // for its own press and stops the shimmer captured for that press.
        val disposable = RxBus.listen(AwsIREventSubs::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<AwsIREventSubs> {
                    // The listener stays subscribed until its timeout disposes it, so a second
                    // matching reply within five seconds shows the toast again. A "failure" reply
                    // for this device is taken by every listener still waiting, whatever its
                    // button.
                    override fun accept(subs: AwsIREventSubs) {
                        // Replies for other devices are ignored. Only a reply matching one of the
                        // branches below marks the press as answered and suppresses the timeout
                        // toast.
                        if (device_id.contentEquals(subs.deviceid)) {
                            Log.d("reply check", subs.reply)
                            if (subs.reply.contentEquals(pressed)) {
                                codeCheck = true
                                // The label comes from the pair captured for this press; for the
                                // key "chUp", the toast reads "Channel Up Pressed".
                                val displayName = pair.first
                                Log.d("displaycheck", displayName)

                                shimmer_layout.stopShimmerAnimation()
                                Toast.makeText(context, "$displayName Pressed", Toast.LENGTH_SHORT).show()
                            } else if (subs.reply.contentEquals("failure")) {
                                // A failure also counts as answered, so the timeout shows no
                                // connection toast for this press.
                                codeCheck = true

                                shimmer_layout.stopShimmerAnimation()
                                Toast.makeText(context, "Remote Doesn't support this feature", Toast.LENGTH_SHORT).show()

                            }
                        }
                    }
                })
        // Give up waiting for a reply after five seconds
        timeoutHandler.postDelayed(object : Runnable {
            // Runs once, 5000 ms after its press, unless onDestroyView removed it first.
            override fun run() {


                // Only when neither a matching reply nor "failure" arrived in time is the shimmer
                // stopped here and the connection toast shown.
                if (!codeCheck) {
                    shimmer_layout.stopShimmerAnimation()
                    Toast.makeText(context, "Check your internet Connection", Toast.LENGTH_SHORT).show()

                }
                // The listener is ended here whether or not a reply came, so each press's
                // subscription lives for at most five seconds.
                if (!disposable.isDisposed()) {
                    disposable.dispose()
                    //remove the listener

                }
            }
        }, 5000)
        // Kept so onDestroyView can end listeners whose timeout has not fired yet. It is cleared
        // there rather than disposed, so presses after the view is recreated still get replies.
        compositeDisposable.add(disposable)


    }


    /**
     * removeCallbacksAndMessages(null) drops every pending timeout, so their toasts and dispose
     * calls never run; clear() then disposes the subscriptions those timeouts would have ended.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        timeoutHandler.removeCallbacksAndMessages(null)
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.clear()
        }
    }
}
