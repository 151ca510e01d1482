/*
 * Builds a list of the home's appliance buttons from local room data, grouped by room and then
 * board, and lets the user create or delete a reminder for each one. For each button it listens to
 * a Firebase node keyed by home identifier, device, device plus pin, and phone identifier, and an
 * existing node marks that row as selected. Tapping a selected image offers deletion, and tapping
 * an unselected one asks for a time. Either path checks reachability, starts a service with the
 * request as Intent extras, then waits up to 8 seconds on RxBus for a matching ReminderSubsClass
 * event. The progress dialog, the bus subscriptions and the Firebase listeners are shared fields
 * that onDestroyView releases.
 */
package com.proj.eden.client

import com.proj.eden.network.RestApi
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.EditText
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
import com.google.android.material.button.MaterialButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.service.reminder.CloudReminderAwsDeleteService
import com.proj.eden.service.reminder.CloudReminderAwsService
import com.proj.eden.service.reminder.ReminderSubsClass
import com.proj.eden.string

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.util.Objects

/**
 * Per-row state, such as the Firebase reference, the row views and each request's replied flag,
 * lives in closures created inside onCreateView. Only the dialog, the disposables and the listener
 * list are fields shared by every row.
 */
class ReminderFragment : Fragment() {
    /**
     * respond and response belong to the delete and create flows. Each request tracks its own
     * reply in a local flag that its 8 second timer reads.
     */
    var respond = false
    var response = false
    /**
     * Assigned at the start of onCreateView, before any listener or timer can call dismiss on it,
     * and also dismissed from onDestroyView.
     */
    lateinit var pd: Dialog
    // buttonClick animation.
    var buttonClick = AlphaAnimation(1f, 0.5f)


    //Declare Firebase
    val Database: FirebaseDatabase = FirebaseDatabase.getInstance()
    /**
     * Holds the text "null" until onCreateView reads the stored value from SharedPrefs. It is the
     * last path segment of every reminder node and the value each bus event's macid must equal.
     */
    var IMEI = "null"

    /**
     * Holds the bus subscription of every create and delete request, so onDestroyView can clear
     * any that are still waiting. Each one is also disposed by its own 8 second timer.
     */
    var compositeDisposable = CompositeDisposable()

    /**
     * Each Firebase reference is paired with the listener added to it, so onDestroyView removes
     * exactly these registrations. One entry is added per row whose reachability check succeeds.
     */
    private val valueListeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * The whole view tree is built synchronously from RealmController data. The reachability
     * checks and Firebase reads started here finish later on the main thread and only change rows
     * already attached to root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A full-screen, non-cancelable progress dialog is shown at once. It is dismissed when a
        // Firebase read returns, when the check finds no connection, when a reminder node is
        // missing, or when there is no button.
        pd = Dialog(requireContext(), android.R.style.Theme_Black)
        // The dialog shows the remove_border layout, and its window background from Theme_Black is
        // replaced by R.color.transparent1.
        val b = LayoutInflater.from(context).inflate(R.layout.remove_border, null)
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE)
        pd.setCancelable(false)
        pd.window!!.setBackgroundDrawableResource(R.color.transparent1)
        pd.setContentView(b)
        pd.show()
        // Must be read before the loop, because every reference path and every bus event match
        // below uses IMEI.
        IMEI = SharedPrefs(requireContext()).getimei()
        Log.d("IMEI alert", IMEI)
        val root = inflater.inflate(R.layout.fragment_alert_detail, container, false)
        val realmController = RealmController.getInstance()
        val allRooms = realmController.allRooms
        // Becomes the root child of each reminder path and is sent to the services as the home id
        // extra.
        val uniqueIdentifier = SharedPrefs(requireContext().applicationContext).uniqueIdentifier
        Log.d("homeidSchedule", uniqueIdentifier)
        val sharedobject = requireContext().applicationContext.getSharedPreferences("sharedobject", Context.MODE_PRIVATE)
        // Defaults to an empty string when nothing is stored. It is written into each existing
        // reminder node and sent as firebaseid when a reminder is created.
        val regid = sharedobject.getString("regId", "")
        Log.d("regidAlert", regid)
        // This first check only warns. It does not dismiss pd, which is left to the per-button
        // checks. The toast sits in try/catch because requireContext throws if the fragment is
        // detached by the time the result arrives.
        hasInternetConnection().subscribe(object : Consumer<Boolean> {
            override fun accept(aBoolean: Boolean) {
                Log.d("check alert internet->", aBoolean.toString())
                if (!aBoolean) {
                    try{
                        Toast.makeText(requireContext().applicationContext, "Check Your Internet Connection and Reload", Toast.LENGTH_SHORT).show()
                    }
                    catch (e:java.lang.Exception){e.printStackTrace()}

                }
            }
        })
        // Counts buttons in shown rooms, including rows later hidden for a "null" appliance name,
        // and is read only after the loop.
        var buttonCount = 0
        for (schedule_room in allRooms) {
            // Skips rooms with no boards and the room named exactly "SECURITY ROOM". contentEquals
            // is case-sensitive, so a room named "Security Room" is still listed. The !! throws if
            // the Realm list holds a null room.
            if (schedule_room!!.boards.size > 0 && !schedule_room.roomName.contentEquals("SECURITY ROOM")) {
                val inflate3 = inflater.inflate(R.layout.alert_room_name, container, false)
                // The room name is lowercased and then its first letter is capitalised, so "LIVING
                // ROOM" is shown as "Living room".
                inflate3.findViewById<TextView>(R.id.schedule_room_name).text =
                        schedule_room.roomName.lowercase().capitalize()
                root.findViewById<LinearLayout>(R.id.root).addView(inflate3)
                // Each board's view gathers its button rows before it is attached to the room
                // header further down.
                for (schedule_board in schedule_room.boards) {
                    val inflate5 = inflater.inflate(R.layout.alert_board, container, false)
                    inflate5.findViewById<TextView>(R.id.schedule_board_name).text = schedule_board.boardName
                    for (schedule_device in schedule_board.devices) {
                        for (schedule_button in schedule_device.buttons) {
                            // Incremented before the visibility check, so a room whose only
                            // buttons are hidden still stops the empty-list dismissal at the end.
                            buttonCount++
                            var deviceImei = ""

                            // Each button gets its own row view. The click handlers, the Firebase
                            // listener and the replied flags all capture this inflate1 instance.
                            val inflate1 = inflater.inflate(R.layout.alert_board_button, container, false)
                            if (schedule_button.applianceName.contentEquals("null"))
                                // A row whose applianceName is the literal text "null" is hidden.
                                // It is still counted, still gets a Firebase read and still gets
                                // click handlers.
                                inflate1.visibility = View.GONE
                            //get reminder status from Firebase
                            val reference = Database.getReference(uniqueIdentifier).child("reminder").
                            child(schedule_button.deviceId).child(schedule_button.deviceId + schedule_button.pinId).child(IMEI)
                            // The reference path is
                            // uniqueIdentifier/reminder/deviceId/deviceId+pinId/IMEI. For example,
                            // deviceId "D1" with pinId 3 gives .../reminder/D1/D13/<IMEI>. Each
                            // row runs its own reachability check, and only a true result
                            // registers the Firebase listener.
                            try {
                                hasInternetConnection().subscribe(object : Consumer<Boolean> {
                                    override fun accept(isInternet: Boolean) {
                                        Log.d("check alert internet->", isInternet.toString())
                                        if (isInternet) {
                                            // The callback is reached only when the node exists.
                                            // It then stores regid into that same node and
                                            // dismisses the shared overlay.
                                            fetchDataFromFirebase(reference, inflate1, schedule_button.pinId.toString(), object : FirebaseCallback {
                                                override fun onCallback(value_map: HashMap<String, String>) {
                                                    updatefirebaseid(regid.toString(), reference)
                                                    pd.dismiss()
                                                    // value_map carries the snapshot key under
                                                    // pinId+"device", so deviceImei receives the node's
                                                    // own key, the last segment of the reference path.
                                                    deviceImei = value_map[schedule_button.pinId.toString() + "device"].toString()
                                                }
                                            })
                                        } else {
                                            // Every row runs this check, so the first negative
                                            // result removes the overlay that all rows share.
                                            pd.dismiss()
                                        }
                                    }
                                })
                            } catch (ex: Exception) {
                                // This catches only exceptions thrown while setting up the
                                // subscription, not failures reported later by the Single.
                                ex.printStackTrace()
                            }
                            inflate1.findViewById<TextView>(R.id.schedule_button_name).text = schedule_button.applianceName
                            // The match ignores case, so an icon such as "Water Motor 2" uses the
                            // water_motor drawable. Any other icon text is looked up as a drawable
                            // name as it stands.
                            if (schedule_button.icon.contains("water motor", true)) {
                                // getIdentifier returns 0 when no drawable has that name. ic_bulb
                                // is set as both placeholder and error image for the load.
                                val drawableId: Int = inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).resources.getIdentifier("water_motor", "drawable",
                                        inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).getContext().getPackageName())
                                // The image is decoded at its original size as ARGB_8888, with no
                                // transformation.
                                Glide.with(inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).getContext())
                                        .load(drawableId)  //image path
                                        .dontTransform()
                                        .apply(RequestOptions()
                                                .placeholder(R.drawable.ic_bulb)
                                                .error(R.drawable.ic_bulb)
                                                .format(DecodeFormat.PREFER_ARGB_8888)
                                                .override(Target.SIZE_ORIGINAL))
                                        .into(inflate1.findViewById<AppCompatImageView>(R.id.schedule_image))   //imageview id
                                // SRC_IN keeps the drawable's alpha but replaces its colours with
                                // the tint.
                                inflate1.findViewById<AppCompatImageView>(R.id.schedule_image)
                                        .setColorFilter(inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).getContext().getResources().getColor(R.color.white),
                                                PorterDuff.Mode.SRC_IN)
                            } else {
                                // For icons that are not water motors, the icon string itself is
                                // used as the drawable name in this package.
                                val id: Int = inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).getContext().getResources().getIdentifier(schedule_button.icon, "drawable",
                                        inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).getContext().getPackageName())
                                Glide.with(inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).getContext())
                                        .load(id)  //image path
                                        .dontTransform()
                                        .apply(RequestOptions()
                                                .placeholder(R.drawable.ic_bulb)
                                                .error(R.drawable.ic_bulb)
                                                .format(DecodeFormat.PREFER_ARGB_8888)
                                                .override(Target.SIZE_ORIGINAL))
                                        .into(inflate1.findViewById<AppCompatImageView>(R.id.schedule_image))   //imageview id

                                // Gives the same white tint as the water-motor branch.
                                inflate1.findViewById<AppCompatImageView>(R.id.schedule_image)
                                        .setColorFilter(inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).getContext().getResources().getColor(R.color.white),
                                                PorterDuff.Mode.SRC_IN)
                            }
                            // This runs after either branch, and a later setColorFilter replaces
                            // the earlier one, so the final tint is the platform white.
                            inflate1.findViewById<AppCompatImageView>(R.id.schedule_image)
                                    .setColorFilter(inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).getContext().getResources().getColor(android.R.color.white),
                                            PorterDuff.Mode.SRC_IN)
                            // The image's selected state is the only record this screen keeps of
                            // whether a reminder exists. It is set by the create and delete
                            // replies and by onDataChange selecting the whole row.
                            inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    // Fades the image from full opacity to half, as tap feedback.
                                    inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).startAnimation(buttonClick)
                                    // Selected means a reminder exists, so a confirm-to-delete
                                    // dialog opens. Otherwise a dialog asking for a time opens.
                                    if (inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).isSelected) {
                                        //Open Alert Dialog with choice
                                        val show = AlertDialog.Builder(context, R.style.dialogStyle)
                                                .setView((Objects.requireNonNull(context)?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.dialog_confirm, null))
                                                .create()
                                        // The dialog's views are looked up only after show(), once
                                        // AlertDialog has installed its content view.
                                        show.show()
                                        // The appliance name is uppercased and padded with one
                                        // space on each side.
                                        show.findViewById<TextView>(R.id.dialog_main).text = " " + schedule_button.applianceName.uppercase() + " "
                                        show.findViewById<TextView>(R.id.dialog_con).text = "Delete Reminder"
                                        show.findViewById<MaterialButton>(R.id.dialog_can).setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(view: View) {
                                                show.dismiss()
                                            }
                                        })
                                        // Confirming deletion starts a fresh reachability check
                                        // for this tap.
                                        show.findViewById<MaterialButton>(R.id.dialog_delete).setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(view: View) {
                                                try {
                                                    hasInternetConnection().subscribe(object : Consumer<Boolean> {
                                                        override fun accept(isInternet: Boolean) {
                                                            // The result can arrive after the fragment is
                                                            // detached, and requireContext or requireActivity
                                                            // below would then throw.
                                                            if (!isAdded) return
                                                            Log.d("has internet delete", isInternet.toString())
                                                            if (isInternet) {
                                                                // The shared overlay is shown again for the length
                                                                // of the request.
                                                                pd.show()
                                                                // The delete request sends the keys "homeid" and
                                                                // "imei", while the create request sends "Homeid"
                                                                // and "phoneid". The pin goes as text in both.
                                                                var intent = Intent(requireContext().applicationContext, CloudReminderAwsDeleteService::class.java)
                                                                intent.putExtra("deviceId", schedule_button.deviceId)
                                                                intent.putExtra("pinId", schedule_button.pinId.toString())
                                                                intent.putExtra("homeid", uniqueIdentifier)
                                                                intent.putExtra("imei", IMEI)
                                                                intent.putExtra("eventtype", "manual_limit")
                                                                requireActivity().startService(intent)
                                                                var replied = false
                                                                // Receives every ReminderSubsClass published on the
                                                                // bus, delivered on the main thread. The checks
                                                                // below keep only events for this phone, device and
                                                                // pin.
                                                                val disposable = RxBus.listen(ReminderSubsClass::class.java)
                                                                        .observeOn(AndroidSchedulers.mainThread())
                                                                        .subscribe(object : Consumer<ReminderSubsClass> {
                                                                            override fun accept(rsc: ReminderSubsClass) {
                                                                                // The !! calls throw if an event arrives with a null
                                                                                // macid or deviceid. Events for another phone fall
                                                                                // through with no effect.
                                                                                if (rsc.macid!!.contentEquals(IMEI)) {
                                                                                    // The device id is compared as text and the pin as a
                                                                                    // number. For example, an event with deviceid "D1"
                                                                                    // and pin 3 matches only the row built for those
                                                                                    // values.
                                                                                    if (rsc.deviceid!!.contentEquals(schedule_button.deviceId) && rsc.pin == schedule_button.pinId) {
                                                                                        // replied is set for any matching event, success or
                                                                                        // not, before the value is checked. This stops the 8
                                                                                        // second timer from showing a second failure toast.
                                                                                        // A value of 0 with type "reminder" counts as
                                                                                        // deleted.
                                                                                        replied = true
                                                                                        Log.d("reminder_executed...", rsc.deviceid!!)
                                                                                        if (rsc.type!!.contentEquals("reminder") && rsc.value == 0) {
                                                                                            try{
                                                                                                show.dismiss()
                                                                                                pd.dismiss()
                                                                                                inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).isSelected = false
                                                                                                // The toast uses activity, which is null once the
                                                                                                // fragment is detached. The surrounding try/catch
                                                                                                // only prints a failure.
                                                                                                Toast.makeText(activity, "Reminder Deleted", Toast.LENGTH_SHORT).show()
                                                                                            }catch (e:java.lang.Exception){e.printStackTrace()}

                                                                                        } else {
                                                                                            // On a failed delete the confirm dialog stays open,
                                                                                            // so the user can press Delete again.
                                                                                            Toast.makeText(activity, "Reminder Not Deleted. Try Again.", Toast.LENGTH_SHORT).show()
                                                                                            pd.dismiss()
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        })
                                                                // Registered so onDestroyView can clear it. The
                                                                // timer below also disposes it on its own.
                                                                compositeDisposable.add(disposable)
                                                                // The timer runs 8000 ms after the request on the
                                                                // main looper and is not removed in onDestroyView.
                                                                // If it runs after detachment, requireContext throws
                                                                // inside the try and the exception is printed.
                                                                Handler(Looper.getMainLooper()).postDelayed({
                                                                    Log.d("respondel", replied.toString())
                                                                    // Once disposed, any reply arriving after the 8
                                                                    // seconds is ignored.
                                                                    if (!disposable.isDisposed) {
                                                                        disposable.dispose()
                                                                    }
                                                                    if (!replied) {
                                                                        try {
                                                                            pd.dismiss()
                                                                            Toast.makeText(requireContext().applicationContext, "Reminder Not Deleted. Try Again.", Toast.LENGTH_SHORT).show()
                                                                        }
                                                                        catch (e:java.lang.Exception){e.printStackTrace()}
                                                                    }
                                                                    // replied belongs to this request only. The dialog
                                                                    // is dismissed here only when no reply came.
                                                                    if (!replied) pd.dismiss()
                                                                }, 8000)
                                                            } else {
                                                                // With no connection the overlay is not shown and no
                                                                // service is started.
                                                                Toast.makeText(requireContext().applicationContext, "Check Your Internet Connection", Toast.LENGTH_SHORT).show()
                                                            }
                                                        }
                                                    })
                                                } catch (ex: Exception) {
                                                    // As above, only exceptions raised while subscribing
                                                    // are caught here.
                                                    ex.printStackTrace()
                                                }
                                            }
                                        })
                                    } else {
                                        // The create dialog uses the dialog_reminder layout, which
                                        // holds the time field read below.
                                        val show = AlertDialog.Builder(context, R.style.dialogStyle)
                                                .setView((Objects.requireNonNull(context)?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.dialog_reminder, null))
                                                .create()
                                        show.show()
                                        // The appliance name is shown uppercased and space-padded,
                                        // as in the delete dialog.
                                        show.findViewById<TextView>(R.id.dialog_mainn).text = " " + schedule_button.applianceName.uppercase() + " "
                                        show.findViewById<MaterialButton>(R.id.dialog_cann).setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(view: View) {
                                                show.dismiss()
                                            }
                                        })
                                        // Pressing OK runs its own reachability check before the
                                        // time is read.
                                        show.findViewById<MaterialButton>(R.id.dialog_ok).setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(view: View) {
                                                try {
                                                    hasInternetConnection().subscribe(object : Consumer<Boolean> {
                                                        override fun accept(isInternet: Boolean) {
                                                            // This guards requireContext and requireActivity
                                                            // against a result that arrives after detachment.
                                                            if (!isAdded) return
                                                            if (isInternet) {
                                                                pd.show()
                                                                // The time is read through the string() extension on
                                                                // EditText and sent as given.
                                                                val time: String = show.findViewById<EditText>(R.id.dialog_time).string()
                                                                // Only a length of 0 is rejected. The overlay shown
                                                                // just above is dismissed before returning, and no
                                                                // service is started.
                                                                if (time.length == 0) {
                                                                    pd.dismiss()
                                                                    Toast.makeText(context, "Please enter time", Toast.LENGTH_SHORT).show()
                                                                    return
                                                                }
                                                                // The !! throws if regid is null. The same value is
                                                                // sent as firebaseid, matching what gets written
                                                                // into existing reminder nodes.
                                                                Log.d("regidinloop", regid!!.toString())
                                                                // The room name comes from the outer loop's
                                                                // schedule_room, captured by this closure.
                                                                var intent = Intent(
                                                                        requireContext().applicationContext,
                                                                        CloudReminderAwsService::class.java)
                                                                intent.putExtra("deviceId", schedule_button.deviceId)
                                                                intent.putExtra("pinId", schedule_button.pinId.toString())
                                                                intent.putExtra("Homeid", uniqueIdentifier)
                                                                intent.putExtra("devicename", schedule_button.applianceName)
                                                                intent.putExtra("roomname", schedule_room.roomName)
                                                                intent.putExtra("phoneid", IMEI)
                                                                intent.putExtra("firebaseid", regid.toString())
                                                                intent.putExtra("eventtype", "manual_limit")
                                                                // eventtype is "manual_limit" for create as well as
                                                                // delete.
                                                                intent.putExtra("time", time)
                                                                requireActivity().startService(intent)
                                                                var replied = false
                                                                // The filter matches the delete flow, but success
                                                                // here is a value of 1 rather than 0.
                                                                val disposable = RxBus.listen(ReminderSubsClass::class.java)
                                                                        .observeOn(AndroidSchedulers.mainThread())
                                                                        .subscribe(object : Consumer<ReminderSubsClass> {
                                                                            @Throws(Exception::class)
                                                                            override fun accept(rsc: ReminderSubsClass) {
                                                                                if (rsc.macid!!.contentEquals(IMEI)) {
                                                                                    if (rsc.deviceid!!.contentEquals(schedule_button.deviceId) && rsc.pin == schedule_button.pinId) {
                                                                                        // A value of 1 with type "reminder" counts as
                                                                                        // created. Any other matching event dismisses the
                                                                                        // progress dialog with a failure toast.
                                                                                        if (rsc.type!!.contentEquals("reminder") && rsc.value == 1) {
                                                                                            try{
                                                                                                show.dismiss()
                                                                                                pd.dismiss()
                                                                                                // Only the image is marked selected here. The card
                                                                                                // background is changed only by onDataChange.
                                                                                                inflate1.findViewById<AppCompatImageView>(R.id.schedule_image).isSelected = true
                                                                                                Toast.makeText(requireContext().applicationContext, "Reminder Created", Toast.LENGTH_SHORT).show()}
                                                                                            catch (e:java.lang.Exception){e.printStackTrace()}

                                                                                        } else {
                                                                                            // On failure the overlay closes, but the time dialog
                                                                                            // stays open for another try.
                                                                                            pd.dismiss()
                                                                                            Toast.makeText(requireContext().applicationContext, "Reminder Not Created. Try Again.", Toast.LENGTH_SHORT)
                                                                                                    .show()
                                                                                        }
                                                                                        // replied is set after the branch, so a failed
                                                                                        // matching event also suppresses the timeout toast.
                                                                                        replied = true
                                                                                    }
                                                                                }
                                                                            }
                                                                        })
                                                                // Registered for onDestroyView, and also disposed by
                                                                // the timer below.
                                                                compositeDisposable.add(disposable)
                                                                // This is the same 8000 ms wait as the delete flow,
                                                                // driven by this request's own replied flag.
                                                                Handler(Looper.getMainLooper()).postDelayed({
                                                                    Log.d("response", replied.toString())
                                                                    if (!disposable.isDisposed) {
                                                                        disposable.dispose()
                                                                    }
                                                                    // The finally block dismisses the overlay even when
                                                                    // showing the toast throws.
                                                                    if (!replied) {
                                                                        try{
                                                                            Toast.makeText(requireContext().applicationContext, "Reminder Not Created. Try Again.", Toast.LENGTH_SHORT).show()}
                                                                        catch (e:java.lang.Exception){e.printStackTrace()}
                                                                        finally {
                                                                            pd.dismiss() }
                                                                    }
                                                                    // replied belongs to this request only. The dialog
                                                                    // is dismissed here only when no reply came.
                                                                    if (!replied) pd.dismiss()
                                                                }, 8000)
                                                            } else {
                                                                // The time dialog stays open, so OK can be pressed
                                                                // again once the connection is back.
                                                                Toast.makeText(requireContext().applicationContext, "Check Your Internet Connection", Toast.LENGTH_SHORT).show()
                                                            }
                                                        }
                                                    })
                                                } catch (ex: Exception) {
                                                    // Only exceptions raised while subscribing are
                                                    // caught here.
                                                    ex.printStackTrace()
                                                }
                                            }
                                        })
                                    }
                                }
                            })

                            // The row is added even when it is hidden, so the board keeps one
                            // child per button.
                            inflate5.findViewById<LinearLayout>(R.id.schedule_buttons).addView(inflate1)
                        }
                    }
                    // Each board view is attached to its room's header container once all of its
                    // rows are in place.
                    inflate3.findViewById<LinearLayout>(R.id.header_schedule_root).addView(inflate5)
                }
            }
        }
        // Each button's probe or Firebase read dismisses the overlay; without a button nothing would.
        if (buttonCount == 0) pd.dismiss()
        // Root is returned while the reachability checks and Firebase reads are still pending.
        return root
    }

    //Firebase read function
    fun fetchDataFromFirebase(myRef1: DatabaseReference, view: View, pinid: String, firebaseCallback: FirebaseCallback?){
        // addValueEventListener keeps the listener registered until onDestroyView, so onDataChange
        // runs again on every later change to this node. Each run re-marks the view and calls the
        // callback again.
        valueListeners.add(myRef1 to myRef1.addValueEventListener(object : ValueEventListener{
            // A cancelled or denied read only logs the details and removes the overlay. The row
            // keeps its default look.
            override fun onCancelled(databaseError: DatabaseError) {
                Log.d("error", databaseError.details)
                pd.dismiss()
            }

            // An existing node means a reminder is stored for this button and phone.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The map starts with one fixed entry and then gains pinid+"device" mapped to
                    // the snapshot key. For pinid "3" the key is "3device".
                    val value_map = HashMap<String, String>(mapOf(Pair("1","x")))
                    value_map[pinid + "device"] = dataSnapshot.key.toString()
                    if (firebaseCallback != null) {
                        // The callback runs before the row is marked, so it sees the row's state
                        // from before this change.
                        firebaseCallback.onCallback(value_map)
                    }
                    // view is the whole row. Selecting a ViewGroup also selects its children,
                    // which is how the image's isSelected reads true for an existing reminder.
                    view.isSelected = true
                    // The card gets the dark_selected colour. The else branch only dismisses pd,
                    // so this colour is not reset if the node later disappears.
                    view.findViewById<CardView>(R.id.schedule_card_view).setCardBackgroundColor(view.resources.getColor(R.color.dark_selected))
                }
                else{
                    // A missing node also removes the shared overlay, as an existing one does
                    // through the callback.
                    pd.dismiss()
                }
            }
        }))
    }

    /**
     * Replaces whatever is stored at the reminder node with the regid text. The Task that setValue
     * returns is not observed.
     */
    fun updatefirebaseid(regid: String, reference: DatabaseReference) {
        reference.setValue(regid)
    }

    /**
     * Each call builds a new lazy Single. The probe runs only when subscribed, on the io
     * scheduler, and the result is delivered on the main thread.
     */
    fun hasInternetConnection(): Single<Boolean> {
        return Single.fromCallable({
            var connected = false
            try {
                val socket = Socket()
                // The host and port given to RestApi.address are fixed, so the probe tests
                // reachability of that one endpoint only.
                val socketAddress: SocketAddress = RestApi.address("8.8.8.8", 53)
                // use closes the socket whether the connect succeeds or throws. The connect waits
                // at most 1500 ms.
                socket.use { it.connect(socketAddress, 1500) }
                // Reached only when connect returned. A timeout throws SocketTimeoutException,
                // which is an IOException, so the result is false.
                connected = true
            } catch (e: IOException) {
            }
            // The last expression of the lambda is its value: true only after a completed connect.
            connected
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Clearing the composite stops any bus listener still waiting for a reply, and leaves it
     * usable when the view is created again. The progress dialog is dismissed and the Firebase
     * value listeners are removed with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // pd was created in onCreateView, so it is initialised by the time this runs.
        pd.dismiss()
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.clear()
        }
        // Each listener is removed from the exact reference it was added to.
        for ((ref, listener) in valueListeners) ref.removeEventListener(listener)
        // The list is emptied so a recreated view starts with only its own registrations.
        valueListeners.clear()
    }

    //Callback interface
    interface FirebaseCallback{
        /**
         * Receives the map built in onDataChange. It is called once for each change seen while the
         * node exists.
         */
        fun onCallback(value_map: HashMap<String, String>)
    }

}
