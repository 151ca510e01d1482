/*
 * Builds a screen of alert toggles for every button of every device on every board in rooms named
 * "SECURITY ROOM", read from Realm, and marks each button as on through a persistent Firebase
 * listener under homeid/security. Tapping a button asks for confirmation and checks connectivity
 * with a socket probe. It then starts CloudAwsService to turn the alert on, or
 * CloudAwsDeleteService to turn it off, and waits up to 8 seconds for a matching AlertSubsClass
 * event on RxBus. The full-screen dialog in pd covers the screen while the buttons load and while
 * each request is pending. onDestroyView releases the RxBus subscriptions in compositeDisposable
 * and the Firebase listeners in valueListeners, and it needs onCreateView to have run first,
 * because pd is only initialised there.
 */
package com.proj.eden.client

import com.proj.eden.network.RestApi
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.edenalert.helper.AlertCreateResponse
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.service.alert.AlertSubsClass
import com.proj.eden.service.alert.CloudAwsDeleteService
import com.proj.eden.service.alert.CloudAwsService

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress

class SecurityFragment : Fragment() {

    /**
     * Initialised in onCreateView; any use before that, including the dismiss in onDestroyView,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var pd: Dialog
    /**
     * One flag for the whole fragment on the delete path: a matching RxBus event sets it, and each
     * 8-second timeout reads it to decide on the failure toast, then resets it to false.
     */
    var respond = false
    /**
     * The create-path counterpart of respond, read and reset by the create timeout in the same
     * way.
     */
    var response = false
    /**
     * Fades the tapped icon from full to half opacity as tap feedback; the same instance is
     * replayed on every tap.
     */
    var buttonClick = AlphaAnimation(1f, 0.5f)
    val Database = FirebaseDatabase.getInstance()

    /**
     * Stays the literal string "null" until onCreateView reads it from SharedPrefs; it becomes the
     * last segment of each Firebase path and an extra for both services.
     */
    var IMEI = "null"
    /**
     * Holds the RxBus subscriptions made by taps; onDestroyView clears it rather than disposing
     * it, so later adds still work.
     */
    var compositeDisposable = CompositeDisposable()

    /**
     * Keeps each listener with its own reference, because removeEventListener must be called on
     * the reference the listener was added to.
     */
    private val valueListeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Full-screen, non-cancelable overlay that blocks the screen until something dismisses it.
        // That happens on a Firebase callback, when a node is empty, when there is no connection,
        // when there is no button, or when a create/delete request finishes or times out.
        pd = Dialog(requireContext(), android.R.style.Theme_Black)
        // Inflated with no parent because it becomes the dialog's whole content view.
        val inflate_view = LayoutInflater.from(requireContext()).inflate(R.layout.remove_border, null)
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE)
        pd.setCancelable(false)
        pd.window?.setBackgroundDrawableResource(R.color.transparent1)
        pd.setContentView(inflate_view)
        pd.show()

        IMEI = SharedPrefs(requireContext()).getimei()
        Log.d("IMEI alert", IMEI)

        val rootView = inflater.inflate(R.layout.fragment_alert_detail, container, false)

        val realm = RealmController.getInstance()

        // Every room from Realm is scanned, but only the security room produces views.
        val homes = realm.allRooms
        // The root key of every Firebase path used below.
        val homeid = SharedPrefs(requireContext().applicationContext).getUniqueIdentifier()
        Log.d("homeidSchedule", homeid)

        // Defaults to an empty string when no "regId" is stored; the value is written to Firebase
        // and passed to CloudAwsService as "firebaseid".
        var regid = requireContext().applicationContext.getSharedPreferences("sharedobject", Context.MODE_PRIVATE).getString("regId", "")
        Log.d("regidAlert", regid)

        // Reports only: a failed probe shows a toast but leaves the overlay up, since the
        // per-button probes below dismiss it.
        hasInternetConnection()?.let {
            it.subscribe { t->
                Log.d("check alert internet->", t.toString())
                if(!t!!){
                    try {
                        Toast.makeText(
                            requireContext().applicationContext,
                            "Check Your Internet Connection and Reload",
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // Counts hidden buttons too, since each one still attaches a Firebase listener that can
        // dismiss the overlay.
        var buttonCount = 0
        for (i in homes) {

            // Matches the room name exactly and case-sensitively; no other room gets a header or
            // buttons.
            if (i.roomName.contentEquals("SECURITY ROOM")) {
                val alert_room_name = inflater.inflate(R.layout.alert_room_name, container, false)
                val sRoomName = alert_room_name.findViewById<TextView>(R.id.schedule_room_name)
                // Lowercases and then capitalises the first letter, so "SECURITY ROOM" is shown as
                // "Security room".
                sRoomName.text = i.roomName?.lowercase()?.capitalize()
                rootView.findViewById<LinearLayout>(R.id.root).addView(alert_room_name)

                // Each board gets its own card inside the room header, and each pin button goes
                // inside its board's card.
                for (j in i.boards) {
                    val schedule_board = inflater.inflate(R.layout.alert_board, container, false)
                    val sBoardName=schedule_board.findViewById<TextView>(R.id.schedule_board_name)
                    sBoardName.text = j.boardName

                    for (k in j.devices) {
                        for (l in k.buttons) {
                            //Add buttons here
                            buttonCount++
                            var deviceImei = ""
                            val schedule_button: View = inflater.inflate(R.layout.alert_board_button, container, false)
                            // A button whose appliance name is the string "null" is hidden but
                            // still wired up like the others.
                            if (l.applianceName.contentEquals("null")) {
                                schedule_button.visibility = View.GONE
                            }
                            // The path is homeid/security/deviceId/(deviceId+pinId)/IMEI, so
                            // device "abc" with pin 2 reads the child "abc2" under "abc".
                            val myRef1 = Database.getReference(homeid).child("security").child(l.deviceId)
                                .child(l.deviceId + l.pinId).child(IMEI)
                            // A per-button copy so each button's lambdas capture their own value.
                            val buttonRegId = regid
                            try {
                                // Online, the listener attaches and dismisses the overlay whether
                                // or not the node exists. Offline, the overlay is dismissed at
                                // once.
                                hasInternetConnection()?.let {
                                    it.subscribe { it ->
                                        Log.d("check alert internet->", it.toString())
                                        if (it!!) {
                                            fetchDataFromFirebase(myRef1, schedule_button, l.pinId.toString(),
                                                object : FirebaseCallback {
                                                    override fun onCallback(value_map: HashMap<String, String>) {
                                                        // Writes the current registration id over the stored
                                                        // value each time the node is reported as present.
                                                        updatefirebaseid(buttonRegId.toString(), myRef1)
                                                        pd.dismiss()
                                                        deviceImei = value_map[l.pinId.toString() + "device"].toString()
                                                    }
                                                })
                                        } else {
                                            pd.dismiss()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            regid = buttonRegId
                            val sButtonName=schedule_button.findViewById<TextView>(R.id.schedule_button_name)
                            sButtonName.text = l.applianceName
                            // Loads the icon from assets by appending " white.png" to its name, so
                            // icon "bulb" loads "bulb white.png". ic_bulb shows while loading and
                            // on error, and the image keeps its original size in ARGB_8888.
                            Glide.with(requireActivity())
                                .load(Uri.parse("file:///android_asset/" + l.icon + " white.png"))
                                .dontTransform()
                                .apply(RequestOptions()
                                    .placeholder(R.drawable.ic_bulb)
                                    .error(R.drawable.ic_bulb)
                                    .format(DecodeFormat.PREFER_ARGB_8888)
                                    .override(Target.SIZE_ORIGINAL)
                                ).into(schedule_button.findViewById<AppCompatImageView>(R.id.schedule_image))

                            // The icon's selected state picks the dialog: selected offers removal,
                            // unselected offers creation.
                            schedule_button.findViewById<AppCompatImageView>(R.id.schedule_image).setOnClickListener {
                                schedule_button.findViewById<AppCompatImageView>(R.id.schedule_image).startAnimation(buttonClick)
                                // The icon becomes selected when fetchDataFromFirebase selects the
                                // whole button view, because setSelected on a ViewGroup passes
                                // down to its children.
                                if (schedule_button.findViewById<AppCompatImageView>(R.id.schedule_image).isSelected) {
                                    val builder: AlertDialog.Builder =
                                        AlertDialog.Builder(context, R.style.dialogStyle)
                                    val layout: View = (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                                        R.layout.dialog_confirm,
                                        null
                                    )
                                    builder.setView(layout)
                                    val dialog = builder.create()
                                    dialog.show()

                                    (dialog.findViewById<View>(R.id.dialog_main) as TextView).text = " ${l.applianceName.uppercase()} "

                                    dialog.findViewById<View>(R.id.dialog_can).setOnClickListener { dialog.dismiss() }

                                    // Confirming removal probes connectivity first and only starts
                                    // the delete service when the probe succeeds.
                                    dialog.findViewById<View>(R.id.dialog_delete).setOnClickListener {
                                        //remove service from AWS
                                        try {

                                            hasInternetConnection()!!.let {
                                                it.subscribe { it ->
                                                    if (!isAdded) return@subscribe
                                                    Log.d("has internet delete", it.toString())
                                                    if (it!!) {
                                                        // The overlay is shown again to block further taps
                                                        // until a matching response arrives or the timeout
                                                        // fires.
                                                        pd.show()
                                                        val intentalertdelete = Intent(requireContext().applicationContext, CloudAwsDeleteService::class.java)
                                                        intentalertdelete.putExtra("deviceId", l.deviceId)
                                                        intentalertdelete.putExtra("pinId", l.pinId.toString())
                                                        intentalertdelete.putExtra("homeid", homeid)
                                                        intentalertdelete.putExtra("imei", IMEI)
                                                        requireActivity().startService(intentalertdelete)
                                                        //wait for response

                                                        lateinit var d: Disposable
                                                        // Declared lateinit before assignment so the
                                                        // subscriber can dispose itself on the first
                                                        // matching event.
                                                        d = RxBus.listen(AlertSubsClass::class.java)
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribe {
                                                                Log.d("security alert_executed", it.deviceid)
                                                                // Events for other devices or pins pass through, and
                                                                // the subscription stays open for them.
                                                                if (it.deviceid.contentEquals(l.deviceId) && it.pin.equals(l.pinId)) {
                                                                    // Set for any matching answer, success or not, so
                                                                    // the timeout adds no second toast.
                                                                    respond = true
                                                                    d.dispose()
                                                                    Log.d("security alert_executed", it.deviceid)
                                                                    // A successful removal must report type "security"
                                                                    // with value 0; any other matching event shows the
                                                                    // failure toast.
                                                                    if (it.type.contentEquals("security") && it.value == 0) {
                                                                        try {
                                                                            dialog.dismiss()
                                                                            pd.dismiss()
                                                                            schedule_button.findViewById<AppCompatImageView>(R.id.schedule_image).isSelected = false
                                                                            Toast.makeText(activity, "Security Alert is OFF", Toast.LENGTH_SHORT).show()
                                                                        } catch (e: Exception) {
                                                                            e.printStackTrace()
                                                                        }
                                                                    } else {
                                                                        Toast.makeText(activity, "Security Alert Not Deleted. Try Again.", Toast.LENGTH_SHORT).show()
                                                                        pd.dismiss()
                                                                    }
                                                                }
                                                            }
                                                        // Each tap adds another subscription. It ends at its
                                                        // answer or its timeout, or when onDestroyView clears the set.
                                                        compositeDisposable!!.add(d)
                                                        // After 8000 ms the subscription is disposed and the
                                                        // flag reset whatever happened. The failure toast
                                                        // appears only if no matching event arrived.
                                                        val handler = Handler(Looper.getMainLooper())
                                                        handler.postDelayed({
                                                            Log.d("alertrespondel", respond.toString())
                                                            if (!respond) {
                                                                try {
                                                                    pd.dismiss()
                                                                    Toast.makeText(
                                                                        requireContext().applicationContext,
                                                                        "Security Alert Not Deleted. Try Again.",
                                                                        Toast.LENGTH_SHORT
                                                                    ).show()
                                                                } catch (e: Exception) {
                                                                    e.printStackTrace()
                                                                }
                                                            }
                                                            d.dispose()
                                                            respond = false
                                                            pd.dismiss()
                                                        }, 8000)

                                                    } else {
                                                        //no internet
                                                        Toast.makeText(
                                                            requireContext().applicationContext,
                                                            "Check Your Internet Connection",
                                                            Toast.LENGTH_SHORT
                                                        ).show()

                                                    }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                } else {
                                    val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.dialogStyle)
                                    val layout: View = (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                                        R.layout.dialog_alert_set,
                                        null
                                    )
                                    builder.setView(layout)
                                    val dialog = builder.create()
                                    dialog.show()

                                    (dialog.findViewById<View>(R.id.dialog_title) as TextView).text = " ${l.applianceName.uppercase()} "

                                    dialog.findViewById<View>(R.id.dialog_cancel).setOnClickListener { dialog.dismiss() }

                                    // Confirming creation follows the same probe, start-service
                                    // and timeout flow as removal, with its own success test.
                                    dialog.findViewById<View>(R.id.dialog_sure).setOnClickListener {
                                        //send service to AWS
                                        try {

                                            hasInternetConnection()!!.let {
                                                it.subscribe { t ->
                                                    if (!isAdded) return@subscribe
                                                    Log.d("has intenet create", t.toString())
                                                    if (t!!) {
                                                        pd.show()
                                                        Log.d("regidinloop", buttonRegId.toString())
                                                        val intentalert = Intent(requireContext().applicationContext, CloudAwsService::class.java)
                                                        intentalert.putExtra("deviceId", l.deviceId)
                                                        intentalert.putExtra("pinId", l.pinId.toString())
                                                        // Extra names differ from the delete path ("Homeid",
                                                        // "phoneid" here, against "homeid", "imei" there),
                                                        // so each must match the names its own service
                                                        // reads.
                                                        intentalert.putExtra("Homeid", homeid)
                                                        intentalert.putExtra("devicename", l.applianceName)
                                                        intentalert.putExtra("roomname", i.roomName)
                                                        intentalert.putExtra("phoneid", IMEI)
                                                        // The registration id captured for this button is
                                                        // sent along so the service receives it as
                                                        // "firebaseid".
                                                        intentalert.putExtra("firebaseid", buttonRegId.toString())
                                                        requireActivity().startService(intentalert)
                                                        //wait for response

                                                        lateinit var d: Disposable
                                                        // Listens for the same AlertSubsClass events as the
                                                        // delete path and ends at the first one for this
                                                        // device and pin.
                                                        d = RxBus.listen(AlertSubsClass::class.java)
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribe {
                                                                // Only an event with this button's device id and pin
                                                                // is treated as the answer.
                                                                if (it.deviceid.contentEquals(l.deviceId) && it.pin.equals(l.pinId)) {
                                                                    d.dispose()
                                                                    // Creation succeeds only on type "alert" with value
                                                                    // 1, unlike removal, which expects "security" with
                                                                    // 0.
                                                                    if (it.type.contentEquals("alert") && it.value == 1) {
                                                                        try {
                                                                            dialog.dismiss()
                                                                            pd.dismiss()
                                                                            schedule_button.findViewById<AppCompatImageView>(R.id.schedule_image).isSelected = true
                                                                            Toast.makeText(requireContext().applicationContext, "Security Alert is ON", Toast.LENGTH_SHORT).show()
                                                                        } catch (e: Exception) {
                                                                            e.printStackTrace()
                                                                        }
                                                                    } else {
                                                                        // This failure branch leaves the overlay up; the
                                                                        // 8-second timeout dismisses it.
                                                                        Toast.makeText(
                                                                            requireContext().applicationContext,
                                                                            "Security Alert Not Created. Try Again.",
                                                                            Toast.LENGTH_SHORT
                                                                        ).show()
                                                                    }
                                                                }
                                                                // Set for every event the subscription receives
                                                                // before disposal, matched or not, so any such event
                                                                // stops the timeout from showing its failure toast.
                                                                response = true
                                                            }
                                                        compositeDisposable!!.add(d)
                                                        val handler = Handler(Looper.getMainLooper())
                                                        // The create timeout: it toasts only when response
                                                        // is still false, and always disposes the
                                                        // subscription, resets the flag and dismisses the
                                                        // overlay.
                                                        handler.postDelayed({
                                                            Log.d("alertresponse", response.toString())
                                                            if (!response) {
                                                                try {
                                                                    Toast.makeText(requireContext().applicationContext, "Security Alert Not Created. Try Again.", Toast.LENGTH_SHORT).show()
                                                                    RxBus.listen(AlertCreateResponse::class.java).unsubscribeOn(AndroidSchedulers.mainThread())
                                                                } catch (e: Exception) {
                                                                    e.printStackTrace()
                                                                } finally {
                                                                    pd.dismiss()
                                                                }
                                                            }
                                                            // dispose is a no-op when the subscriber already
                                                            // disposed itself on a match.
                                                            d.dispose()
                                                            response = false
                                                            pd.dismiss()
                                                        }, 8000)

                                                    } else {
                                                        //no internet
                                                        Toast.makeText(
                                                            requireContext().applicationContext,
                                                            "Check Your Internet Connection",
                                                            Toast.LENGTH_SHORT
                                                        ).show()

                                                    }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }

                            schedule_board.findViewById<LinearLayout>(R.id.schedule_buttons).addView(schedule_button)
                        }
                    }
                    alert_room_name.findViewById<LinearLayout>(R.id.header_schedule_root).addView(schedule_board)
                }
            }
        }
        // Each button's probe or Firebase read dismisses the overlay; without a button nothing would.
        if (buttonCount == 0) pd.dismiss()
        return rootView
    }

    /**
     * Attaches a persistent listener. onDataChange fires once with the current value and again on
     * every later change at this path until onDestroyView removes the listener.
     */
    fun fetchDataFromFirebase(myRef1: DatabaseReference, view: View, pinid: String, firebaseCallback: FirebaseCallback?) {
        valueListeners.add(myRef1 to myRef1.addValueEventListener(object : ValueEventListener {
            // A cancelled read, such as one denied by database rules, still dismisses the overlay
            // so the screen is not left blocked.
            override fun onCancelled(error: DatabaseError) {
                Log.d("error", error.details)
                pd.dismiss()
            }

            override fun onDataChange(snapshot: DataSnapshot) {

                // onDataChange also fires on later changes, so this branch can run many times for
                // one button.
                if (snapshot.exists()) {
                    //Found data
                    val value_map: HashMap<String, String> = hashMapOf("1" to "x")
                    // The snapshot key is the last path segment, which is the IMEI. With pinid "2"
                    // it is stored under "2device", next to a fixed first entry.
                    value_map[pinid + "device"] = snapshot.key.toString()
                    firebaseCallback?.onCallback(value_map)
                    // Selecting the button view also selects its icon, which the click handler
                    // checks. When the node later disappears, neither the selection nor the card
                    // colour is reset here.
                    view.isSelected = true
                    view.findViewById<CardView>(R.id.schedule_card_view).setCardBackgroundColor(
                        view.resources.getColor(R.color.dark_selected)
                    )

                } else {
                    //no data found
                    pd.dismiss()
                }
            }
        }))
    }

    /**
     * Overwrites whatever value is at the reference. No completion listener is attached, so a
     * failed write goes unreported here.
     */
    fun updatefirebaseid(regid: String, reference: DatabaseReference) {
        reference.setValue(regid)
    }

    /**
     * Writes the registration id at the same homeid/security/deviceId/(deviceId+pinId)/imei path
     * onCreateView listens on, then marks the view selected.
     */
    fun pushintofirebase(deviceid: String, pinid: String, regid: String, imei: String, view: View, homeid: String) {
        val myref = Database.getReference(homeid).child("security").child(deviceid).child(deviceid + pinid)
        myref.child(imei).setValue(regid)
        view.isSelected = true
        try {
            // requireContext throws IllegalStateException when the fragment is detached; the catch
            // keeps that from escaping after the write.
            Toast.makeText(requireContext().applicationContext, "Security Alert is ON", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Invoked from onDataChange only when the node exists, with the map holding the pin's device
     * key.
     */
    interface FirebaseCallback {
        fun onCallback(value_map: HashMap<String, String>)
    }

    /**
     * A cold Single: every subscription opens a fresh TCP connection. It emits true if the
     * connection is made within 1500 ms and false on an IOException such as a timeout or refused
     * connection. The socket work runs on the IO scheduler, and the result is delivered on the
     * main thread.
     */
    fun hasInternetConnection(): Single<Boolean> {
        return Single.fromCallable() {
            try {
                // Connect to Google DNS to check for connection
                val timeoutMs = 1500
                val socket = Socket()
                val socketAddress: SocketAddress = RestApi.address("8.8.8.8", 53)

                // use closes the socket whether connect succeeds or throws.
                socket.use { it.connect(socketAddress, timeoutMs) }
                true
            } catch (e: IOException) {
                // Only IOException turns into false; any other exception reaches the subscriber as
                // an error.
                false
            }
        }
            .subscribeOn(Schedulers.io()) // Since it is an IO call, Schedule on IO thread
            .observeOn(AndroidSchedulers.mainThread()) // Listen on Android's main thread
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismissing here keeps the overlay's window from outliving the fragment's view.
        pd.dismiss()
        // Clearing the set ends every RxBus listener added by button taps, so no response can
        // reach views that are gone, and leaves it usable when Back re-creates the view.
        if (!compositeDisposable!!.isDisposed) {
            compositeDisposable!!.clear()
        }
        // Removes each Firebase listener from its own reference so no later snapshot touches
        // destroyed views. Emptying the list keeps a re-created view from removing them a second
        // time.
        for ((ref, listener) in valueListeners) ref.removeEventListener(listener)
        valueListeners.clear()
    }
}
