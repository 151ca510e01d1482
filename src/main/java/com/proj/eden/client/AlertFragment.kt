/*
 * Builds an alert screen that lists rooms with boards, each board and its buttons, and lets the
 * user turn an alert on or off for each button row. Every row watches a Firebase node at home id /
 * alerts / deviceId / deviceId+pinId / IMEI, and an existing node marks the row selected. Tapping
 * a selected icon starts CloudAwsDeleteService and tapping an unselected one starts
 * CloudAwsService. The outcome arrives as an AlertSubsClass event on RxBus, matched by IMEI,
 * device id and pin, with a 15 second timeout posted on a shared handler. A full-screen dialog
 * blocks input while a request runs, and onDestroyView releases that dialog, the Rx subscriptions
 * and the Firebase listeners.
 */
package com.proj.eden.client

import com.proj.eden.network.RestApi
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.button.MaterialButton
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

/**
 * The whole screen is built in code inside onCreateView. The fields below are shared by every
 * button row, so the request flags, request type and timeouts describe the latest create or delete
 * only, not one per row.
 */
class AlertFragment : Fragment() {

    /**
     * Full-screen overlay dialog, set up in onCreateView before anything else uses it. It is shown
     * before each create or delete request and hidden on a reply, a timeout, a failed check or a
     * Firebase result.
     */
    lateinit var pd: Dialog

    /**
     * Set to true by a matching delete reply on RxBus and read by the delete timeout. It is reset
     * to false before each delete and again when that timeout runs.
     */
    var respond: Boolean = false

    /**
     * Plays the role of respond for create requests. It is set after any matching create reply,
     * success or failure, and is checked and reset by the create timeout.
     */
    var response: Boolean = false
    /**
     * Tap feedback started on a row icon, fading opacity from full to half. One instance is shared
     * by all rows.
     */
    var buttonClick = AlphaAnimation(1f, 0.5f)

    /**
     * Default FirebaseDatabase instance. Every alert reference below starts at the child named by
     * the home id.
     */
    val Database = FirebaseDatabase.getInstance()

    /**
     * The initial text "null" is replaced in onCreateView by SharedPrefs.getimei(). The value
     * becomes the last segment of each alert path and is compared with the macid of each RxBus
     * event.
     */
    var IMEI = "null"

    /**
     * A no-argument Handler bound to the Looper of the thread that creates the fragment. It holds
     * the 15 second timeouts of all rows, so removeCallbacksAndMessages(null) on it cancels every
     * pending timeout, not only the current row's.
     */
    var handler = Handler()

    /**
     * Names the request type the RxBus subscribers currently accept, either "CREATE" or "DELETE".
     * Starting a new request overwrites it, so a subscriber still waiting for the other type drops
     * its events until its own timeout disposes it.
     */
    var selectedType = ""

    /**
     * Collects the RxBus subscription made by each create or delete. onDestroyView clears it,
     * which disposes any subscription still waiting.
     */
    var compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Each Firebase reference is paired with the listener added to it, because removeEventListener
     * must be called on the same reference the listener was attached to.
     */
    private val valueListeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * Runs on the main thread and returns the fully built view tree. The connectivity checks,
     * Firebase listeners and click handlers it sets up report back later through callbacks on the
     * main thread.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // With Theme_Black the dialog covers the whole screen. Together with no title, no cancel
        // and a transparent background, it acts as a blocking overlay over the fragment.
        pd = Dialog(requireContext(), android.R.style.Theme_Black)
        val inflate = LayoutInflater.from(context).inflate(R.layout.remove_border, null)
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back and outside taps cannot close the overlay; only the hide and dismiss calls in this
        // class remove it.
        pd.setCancelable(false)
        pd.window!!.setBackgroundDrawableResource(R.color.transparent1)
        pd.setContentView(inflate)

        // IMEI must be set before the room loop, because it is built into each row's Firebase path
        // and captured by the click handlers and RxBus filters.
        val spf = SharedPrefs(requireContext())
        IMEI = spf.getimei()
        Log.d("IMEI alert", IMEI)

        // Only the size of allDevices is used. Zero shows the empty layout and skips the whole
        // build; any other count builds rows from rooms instead.
        val boards = RealmController.getInstance().allDevices
        val view = inflater.inflate(R.layout.fragment_alert_detail, container, false)
        // Rooms drive the layout, and each room carries its own boards, devices and buttons.
        val rooms = RealmController.getInstance().allRooms
        // The home id that heads every alert path. Both cloud services receive it too, under
        // different extra keys.
        val homeidSchedule = spf.getUniqueIdentifier()
        Log.d("homeidSchedule", homeidSchedule)
        // Registration id read from the "sharedobject" preferences under "regId", with an empty
        // string when absent. It is written into Firebase on each data change and sent to
        // CloudAwsService as firebaseid.
        val regidAlert = requireContext().applicationContext.getSharedPreferences(
            "sharedobject",
            Context.MODE_PRIVATE
        ).getString("regId", "")
        Log.d("regidAlert", regidAlert.toString())

        // With at least one board, the overlay is shown and a single connectivity check starts. A
        // failed check only shows a toast; the layout below is still built in full.
        if (boards.size > 0) {
            pd.show()
            hasInternetConnection().subscribe { result ->
                Log.d("check alert internet->", result.toString())
                if (!result) {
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
        // Zero boards swaps the scroll container for layoutNotFound and sets its message text.
        // Otherwise the scroll container is shown and the empty layout hidden, so exactly one of
        // the two is visible.
        boards?.let {
            if (it.size == 0) {
                view.findViewById<View>(R.id.layoutNotFound).visibility =
                    View.VISIBLE
                view.findViewById<View>(R.id.layoutNotFound).findViewById<TextView>(R.id.tvEmptyView)
                    .text = "Your room is empty please add a module to create alert"
                view.findViewById<ScrollView>(R.id.svAlertContainer).visibility =
                    View.GONE

            } else {
                view.findViewById<ScrollView>(R.id.svAlertContainer).visibility =
                    View.VISIBLE
                view.findViewById<View>(R.id.layoutNotFound).visibility =
                    View.GONE
            }
        }

        // The tree is built as root → room header → header_schedule_root → board view →
        // schedule_buttons → button row, with views appended in the order Realm returns them.
        if (boards.size > 0) {

            for (room in rooms) {
                // Rooms without boards get no header at all.
                if (room.boards.size > 0) {
                    // contentEquals is exact and case-sensitive, so only a room named exactly
                    // SECURITY ROOM is left out. A room named "Security Room" would still be
                    // listed.
                    if (!room.roomName.contentEquals("SECURITY ROOM")) {

                        val header = inflater.inflate(R.layout.alert_room_name, container, false)
                        // The name is lowercased, then its first letter is capitalized, so LIVING
                        // ROOM becomes Living room. A null name passes null to setText, which
                        // shows an empty text.
                        header.findViewById<TextView>(R.id.schedule_room_name).setText(
                            room.roomName?.lowercase()?.capitalize()
                        )
                        view.findViewById<LinearLayout>(R.id.root).addView(header)

                        for (board in room.boards) {

                            val headerr =
                                inflater.inflate(R.layout.alert_board, container, false)
                            headerr.findViewById<TextView>(R.id.schedule_board_name).setText(
                                board.boardName?.lowercase()?.capitalize()
                            )
                            // Adds one row for each button of each device on this board. Rows are
                            // appended to the board's schedule_buttons in loop order.
                            for (device in board.devices) {
                                for (button in device.buttons) {

                                    // Local to this button's iteration. It is filled by the
                                    // Firebase callback with the snapshot key each time data
                                    // arrives.
                                    var device_imei = ""
                                    val linearLayoutSwitch =
                                        inflater.inflate(
                                            R.layout.alert_board_button,
                                            container,
                                            false
                                        )
                                    // Rows whose appliance name is the literal text "null" are
                                    // hidden. They are still built, watched in Firebase and given
                                    // a click handler.
                                    if (button.applianceName.contentEquals("null")) {
                                        linearLayoutSwitch.visibility = View.GONE
                                    }

                                    Log.e(
                                        TAG,
                                        "onCreateView: device id home id $homeidSchedule   " + button.deviceId + "  devicepin " + button.deviceId + button.pinId + " imei " + IMEI
                                    )
                                    // Builds this button's alert path as home id / alerts /
                                    // deviceId / deviceId+pinId / IMEI. With deviceId D1 and pinId
                                    // 3, the path is <home>/alerts/D1/D13/<IMEI>, because the pin
                                    // is appended with no separator.
                                    val myRef =
                                        Database.getReference(homeidSchedule)
                                            .child(
                                                "alerts"
                                            ).child(button.deviceId)
                                            .child(
                                                button.deviceId + button.pinId
                                            ).child(IMEI)

                                    Log.e(TAG, "onCreateView: " + Database.getReference())
                                    // The try covers only the act of subscribing. The lambda runs
                                    // later on the main thread, after this block has finished.
                                    try {
                                        // hasInternetConnection returns a cold Single, so every
                                        // button row makes its own connection attempt. The
                                        // Firebase listener is attached only when that attempt
                                        // succeeds; otherwise the overlay is hidden.
                                        hasInternetConnection().subscribe { checkinternet ->
                                            Log.d(
                                                "check alert internet->",
                                                checkinternet.toString()
                                            )
                                            if (checkinternet) {

                                                // The row view is passed so that onDataChange can
                                                // mark it selected. The pin id text becomes the
                                                // prefix of the key the callback reads.
                                                fetchDataFromFirebase(
                                                    myRef,
                                                    linearLayoutSwitch,
                                                    button.pinId.toString(),
                                                    object : FirebaseCallback {
                                                        // Runs on every onDataChange that finds an existing
                                                        // node, not just once, because the listener stays
                                                        // attached until onDestroyView.
                                                        override fun onCallback(value_map: HashMap<String, String>) {
                                                            // Replaces the watched node's value with the regId
                                                            // read from preferences.
                                                            updatefirebaseid(regidAlert.toString(), myRef)
                                                            pd.hide()
                                                            // Reads the pinId+"device" entry, which holds the
                                                            // snapshot key. Because the path ends with IMEI,
                                                            // that key is the IMEI segment.
                                                            device_imei =
                                                                value_map[button.pinId.toString() + "device"]
                                                                    .toString()
                                                        }
                                                    })


                                            } else {
                                                pd.hide()
                                            }
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    // Same formatting as the room name, so KITCHEN LIGHT is shown
                                    // as Kitchen light.
                                    linearLayoutSwitch.findViewById<TextView>(R.id.schedule_button_name)
                                        .text =
                                        button.applianceName?.lowercase()?.capitalize()
                                    // Icon names that contain "water motor" in any case, such as
                                    // Water Motor 2, load the water_motor drawable. Any other icon
                                    // text is looked up directly as a drawable name in the else
                                    // branch.
                                    if (button.icon.contains("water motor", true)) {
                                        // getIdentifier returns 0 when no drawable has that name.
                                        // ic_bulb is set as both the placeholder and the error
                                        // image for the load below.
                                        var resId: Int =
                                            linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                R.id.schedule_image
                                            ).getResources().getIdentifier(
                                                "water_motor",
                                                "drawable",
                                                linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                    R.id.schedule_image
                                                ).getContext().getPackageName()
                                            )

                                        // dontTransform and override(SIZE_ORIGINAL) keep the
                                        // drawable at its own size with no Glide scaling or
                                        // cropping. PREFER_ARGB_8888 asks for full-color decoding.
                                        Glide.with(
                                            linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                R.id.schedule_image
                                            ).getContext()
                                        )
                                            .load(resId)
                                            .dontTransform()
                                            .apply(
                                                RequestOptions()
                                                    .placeholder(
                                                        R.drawable.ic_bulb
                                                    )
                                                    .error(
                                                        R.drawable.ic_bulb
                                                    ).format(DecodeFormat.PREFER_ARGB_8888)
                                                    .override(Target.SIZE_ORIGINAL)
                                            )
                                            .into(
                                                linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                    R.id.schedule_image
                                                )
                                            )
                                        // SRC_IN with white paints every non-transparent pixel
                                        // white while keeping the icon's alpha, so every icon ends
                                        // up the same color whatever its source colors.
                                        linearLayoutSwitch.findViewById<AppCompatImageView>(
                                            R.id.schedule_image
                                        ).setColorFilter(
                                            linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                R.id.schedule_image
                                            ).getContext().getResources()
                                                .getColor(R.color.white),
                                            PorterDuff.Mode.SRC_IN
                                        )

                                    } else {
                                        // Uses the stored icon text itself as the drawable name,
                                        // for example an icon value of fan looks up
                                        // R.drawable.fan. The load and tint that follow match the
                                        // water motor branch.
                                        var resId: Int =
                                            linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                R.id.schedule_image
                                            ).getContext().getResources().getIdentifier(
                                                button.icon,
                                                "drawable",
                                                linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                    R.id.schedule_image
                                                ).getContext().getPackageName()
                                            )
                                        Glide.with(
                                            linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                R.id.schedule_image
                                            ).getContext()
                                        )
                                            .load(resId)
                                            .dontTransform()
                                            .apply(
                                                RequestOptions()
                                                    .placeholder(
                                                        R.drawable.ic_bulb
                                                    )
                                                    .error(
                                                        R.drawable.ic_bulb
                                                    ).format(DecodeFormat.PREFER_ARGB_8888)
                                                    .override(Target.SIZE_ORIGINAL)
                                            )
                                            .into(
                                                linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                    R.id.schedule_image
                                                )
                                            )
                                        linearLayoutSwitch.findViewById<AppCompatImageView>(
                                            R.id.schedule_image
                                        ).setColorFilter(
                                            linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                R.id.schedule_image
                                            ).getContext().getResources()
                                                .getColor(R.color.white),
                                            PorterDuff.Mode.SRC_IN
                                        )

                                    }
                                    // Each row has its own listener. The icon's selected state
                                    // picks the action: selected offers to delete the alert,
                                    // unselected offers to create one.
                                    linearLayoutSwitch.findViewById<AppCompatImageView>(R.id.schedule_image)
                                        .setOnClickListener {

                                            linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                R.id.schedule_image
                                            ).startAnimation(buttonClick)

                                            // The image becomes selected in two ways. onDataChange
                                            // calls setSelected on the row, and a ViewGroup passes
                                            // its selected state on to its children; a successful
                                            // create also selects the image directly.
                                            if (linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                    R.id.schedule_image
                                                ).isSelected
                                            ) {
                                                //delete Alert
                                                val dialog =
                                                    AlertDialog.Builder(
                                                        getContext(),
                                                        R.style.dialogStyle
                                                    )

                                                // This local inflater shadows the onCreateView
                                                // parameter and is taken from the fragment's context
                                                // at the moment of the tap.
                                                val inflater =
                                                    getContext()?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
                                                val dialogView: View =
                                                    inflater!!.inflate(R.layout.dialog_confirm, null)
                                                dialog.setView(dialogView)

                                                // show comes before findViewById because the view
                                                // given to setView is installed only when the dialog
                                                // is created, which show triggers. Looking up its
                                                // children earlier would find nothing.
                                                val create: AlertDialog = dialog.create()
                                                create.show()
                                                // The appliance name is uppercased and padded with
                                                // one space on each side, so Fan is shown as " FAN
                                                // ".
                                                create.findViewById<TextView>(R.id.dialog_main).text =
                                                    " " + button.applianceName
                                                        .uppercase() + " "
                                                create.findViewById<MaterialButton>(R.id.dialog_can)
                                                    .setOnClickListener {
                                                        create.dismiss()
                                                    }
                                                // Raises the overlay and closes the confirm dialog
                                                // before the asynchronous check starts. Further taps
                                                // stay blocked until a reply, a timeout or a failed
                                                // check hides the overlay.
                                                create.findViewById<MaterialButton>(R.id.dialog_delete)
                                                    .setOnClickListener {
                                                        pd.show()
                                                        create.dismiss()
                                                        try {
                                                            // The result arrives later on the main thread. If
                                                            // the fragment has been detached by then,
                                                            // requireContext and requireActivity below would
                                                            // throw, so the handler only hides the overlay and
                                                            // stops.
                                                            hasInternetConnection().subscribe { isinternet ->
                                                                if (!isAdded) {
                                                                    pd.hide()
                                                                    return@subscribe
                                                                }
                                                                Log.d(
                                                                    "has internet delete",
                                                                    isinternet.toString()
                                                                )
                                                                if (isinternet) {
                                                                    // The delete extras are deviceId, pinId as text,
                                                                    // homeid and imei. Keys are case-sensitive: this
                                                                    // intent uses homeid while the create intent uses
                                                                    // Homeid, and each must match the key its own
                                                                    // service reads.
                                                                    val i =
                                                                        Intent(
                                                                            requireContext().applicationContext,
                                                                            CloudAwsDeleteService::class.java
                                                                        )
                                                                    i.putExtra(
                                                                        "deviceId",
                                                                        button.deviceId
                                                                    )
                                                                    i.putExtra(
                                                                        "pinId",
                                                                        button.pinId.toString(),
                                                                    )
                                                                    i.putExtra(
                                                                        "homeid",
                                                                        homeidSchedule
                                                                    )
                                                                    i.putExtra(
                                                                        "imei",
                                                                        IMEI
                                                                    )

                                                                    // No result comes back from this call. The fragment
                                                                    // learns the outcome only from an AlertSubsClass
                                                                    // event on RxBus, handled by the subscription below.
                                                                    requireActivity().startService(i)
                                                                    // Marks delete as the accepted type and clears
                                                                    // respond before subscribing. Both steps run in this
                                                                    // same main-thread callback, so no event can be
                                                                    // handled in between.
                                                                    selectedType = "DELETE"
                                                                    respond = false
                                                                    // Declared before subscribe and assigned after it,
                                                                    // so the lambda can dispose its own subscription.
                                                                    // Events come through observeOn(mainThread), so they
                                                                    // are delivered after this callback ends, when the
                                                                    // variable is already set.
                                                                    var deleteDisposable: Disposable? = null
                                                                    val disposable =
                                                                        RxBus.listen(
                                                                            AlertSubsClass::class.java
                                                                        )
                                                                            .observeOn(
                                                                                AndroidSchedulers.mainThread()
                                                                            )
                                                                            .subscribe(
                                                                                { it ->
                                                                                    if (selectedType != "DELETE") return@subscribe
                                                                                    Log.d(
                                                                                        "alert_executed",
                                                                                        it.deviceid!!
                                                                                    )
                                                                                    // Three filters must all pass: macid equals this
                                                                                    // phone's IMEI, deviceid equals the row's device,
                                                                                    // and pin equals the row's pin. Events for other
                                                                                    // phones or rows are ignored and the wait goes on.
                                                                                    if (it.macid
                                                                                            .contentEquals(
                                                                                                IMEI
                                                                                            )
                                                                                    ) {
                                                                                        if (it.deviceid
                                                                                                .contentEquals(
                                                                                                    button.deviceId
                                                                                                ) && it.pin == button.pinId
                                                                                        ) {
                                                                                            // Set before the result is examined, so any matching
                                                                                            // reply, success or failure, keeps the timeout from
                                                                                            // showing its own failure toast.
                                                                                            respond =
                                                                                                true
                                                                                            // Ends this subscription after the first matching
                                                                                            // reply.
                                                                                            deleteDisposable?.dispose()
                                                                                            Log.d(
                                                                                                "alert_executed...",
                                                                                                it.value
                                                                                                    .toString()
                                                                                            )
                                                                                            // Only a type of "alert" with value 0 counts as a
                                                                                            // removed alert. Any other matching reply takes the
                                                                                            // failure branch.
                                                                                            if (it.type!!
                                                                                                    .contentEquals(
                                                                                                        "alert"
                                                                                                    ) && it.value == 0
                                                                                            ) {
                                                                                                try {
                                                                                                    // Cancels the pending 15 second timeout. Because the
                                                                                                    // handler is shared, this also cancels any other
                                                                                                    // row's timeout still waiting.
                                                                                                    handler.removeCallbacksAndMessages(
                                                                                                        null
                                                                                                    )
                                                                                                    create.dismiss()
                                                                                                    pd.hide()
                                                                                                    // Only the icon is deselected here, so the next tap
                                                                                                    // on it opens the create dialog.
                                                                                                    linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                                                                        R.id.schedule_image
                                                                                                    )
                                                                                                        .setSelected(
                                                                                                            false
                                                                                                        )
                                                                                                    Toast.makeText(
                                                                                                        getActivity(),
                                                                                                        "Alert is OFF",
                                                                                                        Toast.LENGTH_SHORT
                                                                                                    ).show()

                                                                                                } catch (e: Exception) {
                                                                                                    e.printStackTrace()
                                                                                                }
                                                                                            } else {
                                                                                                // A failed delete also cancels the timeout, so the
                                                                                                // user sees a single failure toast instead of two.
                                                                                                handler.removeCallbacksAndMessages(
                                                                                                    null
                                                                                                )
                                                                                                Toast.makeText(
                                                                                                    getActivity(),
                                                                                                    "Alert Not Deleted. Try Again.",
                                                                                                    Toast.LENGTH_SHORT
                                                                                                ).show()
                                                                                                pd.hide()
                                                                                            }

                                                                                        }
                                                                                    }

                                                                                }
                                                                            )
                                                                    // Added to the composite so that onDestroyView ends
                                                                    // the subscription if the view goes away while a
                                                                    // reply is still awaited.
                                                                    compositeDisposable.add(
                                                                        disposable
                                                                    )
                                                                    deleteDisposable = disposable

                                                                    // give up waiting for the delete response after 15 seconds
                                                                    handler.postDelayed({
                                                                        Log.d(
                                                                            "alertrespondel",
                                                                            respond.toString()
                                                                        )

                                                                        // Stops listening whether or not a reply came. A
                                                                        // matching reply may already have disposed the
                                                                        // subscription, which the guard checks for.
                                                                        if (!disposable.isDisposed()) disposable.dispose()
                                                                        // When no matching reply has arrived within 15000
                                                                        // ms, the overlay is hidden and a retry toast shown.
                                                                        // requireContext sits inside try because the
                                                                        // fragment may be detached by then.
                                                                        if (!respond) {

                                                                            try {
                                                                                pd.hide()
                                                                                Toast.makeText(
                                                                                    requireContext().applicationContext,
                                                                                    "Alert Not Deleted. Try Again.",
                                                                                    Toast.LENGTH_SHORT
                                                                                ).show()
                                                                            } catch (e: Exception) {
                                                                                e.printStackTrace()
                                                                            }

                                                                        }
                                                                        // Resets the flag for the next request and hides the
                                                                        // overlay on every path, including a reply that came
                                                                        // in time.
                                                                        respond = false
                                                                        pd.hide()
                                                                    }, 15000)

                                                                } else {
                                                                    // When offline, no service is started and no
                                                                    // subscription is made; the overlay is simply
                                                                    // lifted.
                                                                    pd.hide()
                                                                    Toast.makeText(
                                                                        requireContext().applicationContext,
                                                                        "Check Your Internet Connection",
                                                                        Toast.LENGTH_SHORT
                                                                    ).show()
                                                                }
                                                            }
                                                        } catch (e: Exception) {
                                                            // Catches exceptions thrown while subscribing and
                                                            // hides the overlay so the screen is not left
                                                            // blocked.
                                                            pd.hide()
                                                            e.printStackTrace()
                                                        }
                                                    }
                                            } else {

                                                // The create dialog is built like the delete one but
                                                // uses dialog_alert_set, with its own title, cancel
                                                // and confirm ids.
                                                val dialog =
                                                    AlertDialog.Builder(
                                                        getContext(),
                                                        R.style.dialogStyle
                                                    )

                                                val inflater =
                                                    getContext()?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
                                                val dialogView: View =
                                                    inflater!!.inflate(R.layout.dialog_alert_set, null)
                                                dialog.setView(dialogView)

                                                // As in the delete dialog, show must run before the
                                                // child lookups below.
                                                val create: AlertDialog = dialog.create()
                                                create.show()
                                                create.findViewById<TextView>(R.id.dialog_title).text =
                                                    " " + button.applianceName
                                                        .uppercase() + " "
                                                create.findViewById<MaterialButton>(R.id.dialog_cancel)
                                                    .setOnClickListener {
                                                        create.dismiss()
                                                    }
                                                create.findViewById<MaterialButton>(R.id.dialog_sure)
                                                    .setOnClickListener {
                                                        // The order is reversed from delete: the dialog is
                                                        // closed first, then the overlay is shown. Either
                                                        // way the overlay is up before the check starts.
                                                        create.dismiss()
                                                        pd.show()
                                                        try {
                                                            // Same guard as the delete path: stop if the
                                                            // fragment was detached while the check ran, since
                                                            // the code below needs its context and activity.
                                                            hasInternetConnection().subscribe { it ->
                                                                if (!isAdded) {
                                                                    pd.hide()
                                                                    return@subscribe
                                                                }
                                                                Log.d(
                                                                    "has intenet create",
                                                                    it.toString()
                                                                )
                                                                if (it) {

                                                                    Log.d(
                                                                        "regidinloop",
                                                                        regidAlert!!.toString()
                                                                    )
                                                                    // Unlike the delete intent, this one also carries
                                                                    // devicename, roomname, phoneid (the IMEI) and
                                                                    // firebaseid (the regId). The home id goes under
                                                                    // Homeid with a capital H.
                                                                    var i =
                                                                        Intent(
                                                                            requireContext().applicationContext,
                                                                            CloudAwsService::class.java
                                                                        )
                                                                    i.putExtra(
                                                                        "deviceId",
                                                                        button.deviceId
                                                                    )
                                                                    i.putExtra(
                                                                        "pinId",
                                                                        button.pinId.toString()
                                                                    )
                                                                    i.putExtra(
                                                                        "Homeid",
                                                                        homeidSchedule
                                                                    )
                                                                    i.putExtra(
                                                                        "devicename",
                                                                        button.applianceName
                                                                    )
                                                                    // room is the room of the enclosing loop iteration,
                                                                    // captured when this row was built, so it stays
                                                                    // correct for taps that come later.
                                                                    i.putExtra(
                                                                        "roomname",
                                                                        room.roomName
                                                                    )
                                                                    i.putExtra("phoneid", IMEI)

                                                                    i.putExtra(
                                                                        "firebaseid",
                                                                        regidAlert.toString()
                                                                    )

                                                                    requireActivity().startService(i)

                                                                    // Switches the accepted type to create and clears
                                                                    // response before subscribing, the same ordering as
                                                                    // the delete path.
                                                                    selectedType = "CREATE"
                                                                    response = false
                                                                    // Declared before subscribe and assigned after it,
                                                                    // for the same reason as deleteDisposable.
                                                                    var createDisposable: Disposable? = null


                                                                    val disposable =
                                                                        RxBus.listen(
                                                                            AlertSubsClass::class.java
                                                                        )
                                                                            .observeOn(
                                                                                AndroidSchedulers.mainThread()
                                                                            )
                                                                            .subscribe(
                                                                                { it ->

                                                                                    if (selectedType != "CREATE") return@subscribe
                                                                                    // Uses the same three filters as the delete
                                                                                    // subscriber: this phone's IMEI, the row's device id
                                                                                    // and the row's pin.
                                                                                    if (it.macid
                                                                                            .contentEquals(
                                                                                                IMEI
                                                                                            )
                                                                                    ) {
                                                                                        if (it.deviceid
                                                                                                .contentEquals(
                                                                                                    button.deviceId
                                                                                                ) && it.pin == button.pinId
                                                                                        ) {
                                                                                            Log.e(
                                                                                                TAG,
                                                                                                "onCreateView: " + it.value
                                                                                            )

                                                                                            // Only a type of "alert" with value 1 counts as a
                                                                                            // created alert. Any other matching reply shows the
                                                                                            // failure toast.
                                                                                            if (it.type!!
                                                                                                    .contentEquals(
                                                                                                        "alert"
                                                                                                    ) && it.value == 1
                                                                                            ) {
                                                                                                try {
                                                                                                    create.dismiss()
                                                                                                    pd.hide()
                                                                                                    // Selecting the icon makes the next tap open the
                                                                                                    // delete dialog, without waiting for the Firebase
                                                                                                    // listener to report the new node.
                                                                                                    linearLayoutSwitch.findViewById<AppCompatImageView>(
                                                                                                        R.id.schedule_image
                                                                                                    )
                                                                                                        .setSelected(
                                                                                                            true
                                                                                                        )
                                                                                                    Toast.makeText(
                                                                                                        requireContext().applicationContext,
                                                                                                        "Alert is ON",
                                                                                                        Toast.LENGTH_SHORT
                                                                                                    )
                                                                                                        .show()
                                                                                                    // Cancels the create timeout and every other timeout
                                                                                                    // on the shared handler.
                                                                                                    handler.removeCallbacksAndMessages(
                                                                                                        null
                                                                                                    )

                                                                                                } catch (e: Exception) {
                                                                                                    e.printStackTrace()
                                                                                                }
                                                                                            } else {

                                                                                                handler.removeCallbacksAndMessages(
                                                                                                    null
                                                                                                )
                                                                                                Toast.makeText(
                                                                                                    requireContext().applicationContext,
                                                                                                    "Alert Not Created. Try Again.",
                                                                                                    Toast.LENGTH_SHORT
                                                                                                )
                                                                                                    .show()
                                                                                                pd.hide()

                                                                                            }

                                                                                            // Set after the reply is handled, for success and
                                                                                            // failure alike, so the timeout shows no second
                                                                                            // toast.
                                                                                            response =
                                                                                                true
                                                                                            // Ends this subscription after the first matching
                                                                                            // reply.
                                                                                            createDisposable?.dispose()
                                                                                        }
                                                                                    }


                                                                                }
                                                                            )
                                                                    // Added to the composite so that onDestroyView can
                                                                    // end a subscription that is still waiting.
                                                                    compositeDisposable.add(
                                                                        disposable
                                                                    )
                                                                    createDisposable = disposable

                                                                    // give up waiting for the create response after 15 seconds
                                                                    handler.postDelayed({
                                                                        Log.d(
                                                                            "alertresponse",
                                                                            response.toString()
                                                                        )
                                                                        // Stops listening when the 15 seconds are up, unless
                                                                        // a matching reply has already disposed the
                                                                        // subscription.
                                                                        if (!disposable.isDisposed()) disposable.dispose()

                                                                        // With no matching reply, a retry toast is shown.
                                                                        // The finally block hides the overlay even if
                                                                        // requireContext throws.
                                                                        if (!response) {
                                                                            try {
                                                                                Toast.makeText(
                                                                                    requireContext().applicationContext,
                                                                                    "Alert Not Created. Try Again.",
                                                                                    Toast.LENGTH_SHORT
                                                                                ).show()

                                                                                RxBus.listen(
                                                                                    AlertCreateResponse::class.java
                                                                                )
                                                                                    .unsubscribeOn(
                                                                                        AndroidSchedulers.mainThread()
                                                                                    )
                                                                            } catch (e: Exception) {
                                                                                e.printStackTrace()
                                                                            } finally {
                                                                                pd.hide()
                                                                            }

                                                                        }
                                                                        // Resets the flag for the next create and hides the
                                                                        // overlay on every path.
                                                                        response = false
                                                                        pd.hide()
                                                                    }, 15000)

                                                                } else {

                                                                    pd.hide()
                                                                    Toast.makeText(
                                                                        requireContext().applicationContext,
                                                                        "Check Your Internet Connection",
                                                                        Toast.LENGTH_SHORT
                                                                    ).show()
                                                                }
                                                            }
                                                        } catch (e: Exception) {
                                                            pd.hide()
                                                            e.printStackTrace()
                                                        }


                                                    }
                                            }
                                        }
                                    // Each row joins its board's list whether it is visible or
                                    // hidden.
                                    headerr.findViewById<LinearLayout>(R.id.schedule_buttons)
                                        .addView(linearLayoutSwitch)


                                }
                            }

                            // The board view, with all its rows, is added under the current room
                            // header.
                            header.findViewById<LinearLayout>(R.id.header_schedule_root)
                                .addView(headerr)

                        }
                        // Runs as soon as a room's rows are laid out, before any of the
                        // asynchronous connectivity checks or Firebase replies arrive.
                        pd.hide()
                    }


                }
            }


        }

        return view
    }


    /**
     * Lets fetchDataFromFirebase pass a node's data back to the row that asked for it.
     */
    interface FirebaseCallback {

        /**
         * Receives a map holding a fixed "1" → "x" entry plus pinId+"device" mapped to the
         * snapshot key.
         */
        fun onCallback(value_map: HashMap<String, String>);
    }

    /**
     * Adds a value listener on myRef1 and records the pair in valueListeners. An existing node
     * selects the view, darkens its card and calls the callback; a missing node only hides the
     * overlay.
     */
    fun fetchDataFromFirebase(
        myRef1: DatabaseReference,
        view: View,
        pinid: String,
        firebaseCallback: FirebaseCallback?
    ) {

        Log.e(TAG, "fetchDataFromFirebase: " + "$pinid ")
        // addValueEventListener stays registered until onDestroyView. It calls onDataChange once
        // with the current value and again after each change, so the callback and the selection
        // below can run repeatedly.
        valueListeners.add(myRef1 to myRef1.addValueEventListener(object : ValueEventListener {
            // A cancelled or denied read only logs the details and lifts the overlay; the row
            // stays unselected.
            override fun onCancelled(databaseError: DatabaseError) {
                Log.d("error", databaseError.details)
                pd.hide()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                Log.e(TAG, "onDataChange: " + snapshot.exists())
                if (snapshot.exists()) {
                    Log.e(TAG, "onDataChange: " + snapshot.key)
                    // With pinid "3" and snapshot key K, the map becomes {"1" → "x", "3device" →
                    // K}.
                    var value_map: HashMap<String, String> = hashMapOf("1" to "x")
                    value_map.put(pinid + "device", snapshot.key.toString())
                    firebaseCallback?.onCallback(value_map)
                    // an existing entry means the alert is active
                    view.setSelected(true)
                    // Applies the dark_selected card color so an active alert stands out. Nothing
                    // here restores the color when the node later disappears.
                    view.findViewById<CardView>(R.id.schedule_card_view)
                        .setCardBackgroundColor(
                            view
                                .getResources()
                                .getColor(R.color.dark_selected)
                        )

                } else {
                    // A missing node means no alert for this phone and pin, so the row stays
                    // unselected and only the overlay is hidden.
                    pd.hide()
                }
            }
        }))
    }

    /**
     * Replaces whatever is stored at reference with regid. setValue returns without waiting, and
     * its result is not checked.
     */
    fun updatefirebaseid(regid: String, reference: DatabaseReference) {
        reference.setValue(regid)
    }

    /**
     * Writes regid under homeid / alerts / deviceid / deviceid+pinid / imei, the same path the
     * rows watch. It then selects view and shows Alert is ON without waiting for the write to
     * finish.
     */
    fun pushintofirebase(
        deviceid: String,
        pinid: String,
        regid: String,
        imei: String,
        view: View,
        homeid: String
    ) {

        val myRef =
            Database.getReference(homeid).child(
                "alerts"
            ).child(deviceid)
                .child(
                    deviceid + pinid
                )
        myRef.child(imei).setValue(regid)

        view.setSelected(true)
        try {
            Toast.makeText(requireContext().applicationContext, "Alert is ON", Toast.LENGTH_SHORT)
                .show()
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Tests reachability by opening a TCP connection to a fixed address with a 1500 ms timeout.
     * Nothing is sent over it. The result is true if the connection succeeds and false on any
     * IOException.
     */
    fun hasInternetConnection(): Single<Boolean> {
        // fromCallable defers the work until subscribe, so each subscriber gets a fresh attempt.
        // The connect runs on the IO scheduler, because network access on the main thread throws,
        // and the Boolean is delivered on the main thread where callers update views.
        return Single.fromCallable {
            try {
                // Connect to Google DNS to check for connection
                val timeoutMs = 1500
                val socket = Socket()
                val socketAddress = RestApi.address("8.8.8.8", 53)

                // use closes the socket whether connect succeeds or throws.
                socket.use { it.connect(socketAddress, timeoutMs) }

                true
            } catch (e: IOException) {
                // A timeout is reported as SocketTimeoutException, which is an IOException, so a
                // slow network also yields false. Other exception types are not caught and reach
                // the subscriber as an error.
                false
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Releases what onCreateView and the click handlers hold: the overlay, the RxBus subscriptions
     * and every Firebase listener. Timeouts already posted on the handler are left in place.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // dismiss, not hide, releases the overlay window together with the view. The next
        // onCreateView builds a new dialog.
        pd.dismiss()
        // Cleared, not disposed: a disposed CompositeDisposable would dispose right away anything
        // added to it after Back re-creates the view.
        if (!compositeDisposable.isDisposed) compositeDisposable.clear()
        // Each listener is removed from the exact reference it was added to, and then the list is
        // emptied so a rebuilt view starts with no stale pairs.
        for ((ref, listener) in valueListeners) ref.removeEventListener(listener)
        valueListeners.clear()
    }
}
