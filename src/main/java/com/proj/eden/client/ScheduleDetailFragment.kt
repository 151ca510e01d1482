/*
 * Builds a per-room schedule screen from locally stored devices and links each appliance row to
 * its schedule and timer data in Firebase Realtime Database. onCreateView reads devices and rooms
 * once and may show a non-cancelable loading dialog. It then nests room headers, board cards and
 * one row per button, and gives each row its own set of mutable holders. Every row starts a
 * connectivity check: an online result hands the holders to ScheduleCheckConsumer, an offline one
 * dims the icon and opens a wifi prompt, and the click listeners read the holders later. Firebase
 * listeners and row subscriptions stay alive until onDestroyView removes them.
 */
package com.proj.eden.client

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.db.Board
import com.proj.eden.model.db.Button
import com.proj.eden.model.db.Device
import com.proj.eden.model.db.Room
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone
import kotlin.jvm.internal.Ref

/**
 * All views, subscriptions and Firebase listeners are created in onCreateView and released in
 * onDestroyView, so each time the view is created again it starts with fresh registrations.
 */
class ScheduleDetailFragment : Fragment() {

    lateinit var scheduledispose: Disposable
    /**
     * Set in onCreateView to the default zone's ID, such as "Europe/London"; until then it holds
     * the empty initial value.
     */
    var tz: String = ""

    var deleterespond = false

    /**
     * Fades from full opacity to half: the feedback of a tapped schedule icon.
     */
    var buttonClick: AlphaAnimation = AlphaAnimation(1f, 0.5f)

    /**
     * Every row's schedule and timer references are built from this default instance under the
     * home ID.
     */
    val Database: FirebaseDatabase = FirebaseDatabase.getInstance()

    /**
     * Holds one connectivity subscription per row. onDestroyView calls clear() rather than
     * dispose(), so the container stays usable when the view is created again.
     */
    var compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Each listener is stored with its own reference because removeEventListener must be called on
     * that same reference with that same listener instance to take effect.
     */
    private val valueListeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * The lint suppression covers the Disposable returned by the StartLoadConsumer subscribe call,
     * which is not stored.
     */
    @SuppressLint("CheckResult")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Calendar.getInstance() uses the default time zone, so tz receives the device's zone ID.
        val c: Calendar = Calendar.getInstance()
        val tzone: TimeZone = c.timeZone
        tz = tzone.id
        Log.d("Time zone" , "=" +tzone.id)

        val realmcontroller = RealmController.getInstance()
        val devices = realmcontroller.allDevices

        //dialog box
        val mDialog: Dialog?
        mDialog = this.context?.let { Dialog(it, android.R.style.Theme_Black) }
        // Inflated without a parent, so the layout params of its root are ignored; it becomes the
        // full content of the loading dialog.
        var mView: View = LayoutInflater.from(context).inflate(R.layout.remove_border, null)

        // The no-title feature must be requested before setContentView, because a window rejects
        // feature requests once content has been added.
        mDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog?.setCancelable(false)
        mDialog?.window?.setBackgroundDrawableResource(R.color.transparent1)
        mDialog?.setContentView(mView)
        // An exception while showing the dialog or subscribing is only printed, and the screen is
        // still built below.
        try {

            if (devices.isNotEmpty()) {

                // The loading dialog is shown only when devices exist. It is not cancelable, so it
                // closes on a schedule callback or through StartLoadConsumer.
                mDialog?.show()

                // Check for valid internet connection
                hasInternetConnection().subscribe(StartLoadConsumer(this, mDialog))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val view: View = inflater.inflate(R.layout.fragment_schedule_detail, container, false)
        val rooms: List<Room> = realmcontroller.allRooms

        //homeId
        val homeId= SharedPrefs(requireContext().applicationContext).uniqueIdentifier

        Log.d("homeidSchedule" , homeId.toString())
        Log.e("TAG", "onCreateView:device " + devices.size)
        // With no devices, the not-found layout is shown and the scroll container hidden;
        // otherwise the reverse, and the rows are built below.
        if (devices == null || devices.size == 0) {

            val nodevice: View = view.findViewById(R.id.layoutNotFound)
            nodevice.visibility = View.VISIBLE

            val yesRoom: ScrollView = view.findViewById(R.id.svContainer)
            yesRoom.visibility = View.GONE
        } else {

            val nodevice: View = view.findViewById(R.id.layoutNotFound)
            nodevice.visibility = View.GONE

            val yesRoom: ScrollView = view.findViewById(R.id.svContainer)
            yesRoom.visibility = View.VISIBLE

        }

        Log.e("TAG", "onCreateView:device " + rooms.size)
        // Rooms without boards get no header. For example, a room with two boards, each holding
        // one device with three buttons, yields one header, two board cards and six rows.
        if (devices.size > 0) {

            for (room: Room in rooms) {

                // Every room must carry a boards list; a null list throws here and stops the whole
                // build.
                val boardsInRoom = room.boards!!
                if (boardsInRoom.size > 0) {
                    val ll_room: View = inflater.inflate(R.layout.schedule_room_name, container, false)

                    val room_name: TextView = ll_room.findViewById(R.id.schedule_room_name)

                    // Lowercasing before capitalize() changes only the first letter, so "LIVING
                    // ROOM" is shown as "Living room".
                    room_name.text = room.roomName?.lowercase()?.capitalize()

                    val root: LinearLayout = view.findViewById(R.id.root)
                    root.addView(ll_room)

                    for (board: Board in boardsInRoom) {

                        val inflated = inflater.inflate(R.layout.schedule_board, container, false)

                        val board_name: TextView = inflated.findViewById(R.id.schedule_board_name)

                        board_name.text = board.boardName?.lowercase()?.capitalize()

                        val _devicesOnboard = board.devices

                        for (device: Device in _devicesOnboard) {
                            val _buttons = device.buttons

                            for (btn: Button in _buttons) {

                                val buttonlayout =
                                    inflater.inflate(R.layout.schedule_board_button, container, false)

                                val _channel = btn.pinId
                                var channel = _channel.toString()

                                // Buttons in the security room always use channel 4 and have no timer
                                if (room.roomName.contentEquals("SECURITY ROOM")) {

                                    channel = "4"
                                    val timeCard =
                                        buttonlayout.findViewById<CardView>(R.id.schedule_timer_card)
                                    timeCard.visibility = View.GONE

                                }

                                // Filled by ScheduleCheckConsumer from the stored schedule and
                                // timer, and read by the click listeners when a row is tapped.
                                val pinid = Ref.ObjectRef<String>().apply { element = channel }
                                // Each row gets its own holders, so rows never share schedule
                                // values. The consumer and the listeners receive the same holder
                                // objects, so a value written by one is seen by the others.
                                val startState = Ref.ObjectRef<String>()
                                val startTime = Ref.ObjectRef<String>()
                                val endCheck = Ref.ObjectRef<String>()
                                val endState = Ref.ObjectRef<String>()
                                val endTime = Ref.ObjectRef<String>()
                                val dateSchedule = Ref.ObjectRef<String>()
                                val twoDays = Ref.ObjectRef<String>()
                                val oneDate = Ref.ObjectRef<String>()
                                val twoDate = Ref.ObjectRef<String>()
                                val dow = Ref.ObjectRef<String>()
                                val timerTime = Ref.ObjectRef<String>()
                                val timerState = Ref.ObjectRef<String>()

                                val applianceName = btn.applianceName
                                // Only the literal text "null" hides the row. A hidden row still
                                // registers its subscription, references and click listeners.
                                if (applianceName.contentEquals("null")) {
                                    buttonlayout.visibility = View.GONE
                                }

                                // The key joins the device UID and the channel with no separator.
                                // For example, UID "AB12" and pin 3 give "AB123", and a
                                // security-room button on that device gives "AB124".
                                val myRef1 = Database.getReference(homeId).child("schedule").child(device.deviceUid + channel)
                                val myRef2 = Database.getReference(homeId).child("timer").child(device.deviceUid + channel)

                                //hasInternetConnection Dialog box

                                compositeDisposable.add(hasInternetConnection().subscribe { hasInternet ->
                                    if (hasInternet) {

                                        // This callback runs on the main thread because
                                        // hasInternetConnection observes there, so the views can
                                        // be touched directly.
                                        val buttonnn: View = buttonlayout.findViewById(R.id.schedule_image_cover)
                                        buttonnn.visibility = View.GONE

                                        ScheduleCheckConsumer(
                                            this, mDialog, myRef1, buttonlayout, pinid, startState, startTime, endCheck, dateSchedule,
                                            endTime, endState, twoDays, oneDate, twoDate, dow, myRef2, timerTime, timerState
                                        ).accept(true)
                                    } else {

                                        // The result can arrive after the fragment has been
                                        // detached, and requireContext() would then throw. Each
                                        // offline row runs this branch on its own, so three
                                        // offline rows open three dialogs.
                                        if (isAdded) {
                                            val btn: ImageView =
                                                buttonlayout.findViewById(R.id.schedule_image)
                                            // The result is delivered only after onCreateView
                                            // returns, which is after setOnClickListener below has
                                            // made the icon clickable, so this false is the value
                                            // that stays.
                                            btn.isClickable = false

                                            with(buttonlayout.findViewById<ImageView>(R.id.schedule_image)) {
                                                // fillAfter keeps the icon at half opacity after the
                                                // animation ends, marking the row as unavailable.
                                                startAnimation(AlphaAnimation(1f, 0.5f).apply { fillAfter = true })
                                            }

                                            val dialogView: View = LayoutInflater.from(context)
                                                .inflate(R.layout.no_wifi_alertdialog, null)
                                            val builder = AlertDialog.Builder(requireContext())

                                            //AlertDialog
                                            builder.setView(dialogView)
                                            builder.setCancelable(false)
                                            val alertDialog = builder.create()
                                            alertDialog.window!!.setBackgroundDrawableResource(
                                                android.R.color.transparent
                                            )
                                            alertDialog.show()


                                            // The dialog's views can be found only after show()
                                            // has installed its content; before that, these
                                            // lookups return null and the !! would throw.
                                            val cancelDialog: android.widget.Button =
                                                alertDialog.findViewById(R.id.cancel_alertdialogue)!!
                                            val ok: android.widget.Button =
                                                alertDialog.findViewById(R.id.ok_alertdialogue)!!



                                            cancelDialog.setOnClickListener {
                                                alertDialog.dismiss()

                                            }

                                            ok.setOnClickListener {
                                                MainActivity.notify_check = true
                                                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                                                alertDialog.dismiss()


                                            }
                                        }
                                    }
                                })

                                // When applianceName is null, the safe calls yield null and the
                                // TextView shows empty text.
                                val icon: TextView = buttonlayout.findViewById(R.id.schedule_button_name)

                                icon.text = btn.applianceName?.lowercase()?.capitalize()

                                //icon motor icon
                                if (btn.icon.contains("water motor", ignoreCase = true)) {

                                    val resources = buttonlayout.findViewById<ImageView>(R.id.schedule_image).resources
                                    // getIdentifier returns 0 when no drawable has the name; the
                                    // request options supply ic_bulb as both placeholder and error
                                    // image.
                                    val resourceId: Int = resources.getIdentifier(
                                        "water_motor",
                                        "drawable",
                                        buttonlayout.findViewById<ImageView>(R.id.schedule_image).context.packageName
                                    )

                                    // SIZE_ORIGINAL with dontTransform loads the drawable at its
                                    // own size without any scaling transformation, and ARGB_8888
                                    // keeps full color depth.
                                    val requestOptions = RequestOptions().placeholder(R.drawable.ic_bulb).error(R.drawable.ic_bulb)

                                    Glide.with(buttonlayout.findViewById<ImageView>(R.id.schedule_image).context).load(resourceId)
                                        .dontTransform()
                                        .apply(requestOptions.format(DecodeFormat.PREFER_ARGB_8888).override(Target.SIZE_ORIGINAL))
                                        .into(buttonlayout.findViewById<ImageView>(R.id.schedule_image))
                                    // SRC_IN keeps the icon's alpha and paints every visible pixel
                                    // white, so each icon appears as a white silhouette.
                                    buttonlayout.findViewById<ImageView>(R.id.schedule_image)
                                        .setColorFilter(
                                            buttonlayout.findViewById<ImageView>(R.id.schedule_image).context.resources.getColor(
                                                R.color.white
                                            ), PorterDuff.Mode.SRC_IN
                                        )
                                } else {

                                    // Uses the icon string itself as the drawable name, so it must
                                    // match a resource name exactly.
                                    val resources = buttonlayout.findViewById<ImageView>(R.id.schedule_image).context.resources
                                    val resourceId: Int = resources.getIdentifier(
                                        btn.icon,
                                        "drawable",
                                        buttonlayout.findViewById<ImageView>(R.id.schedule_image).context.packageName
                                    )

                                    val requestOptions = RequestOptions().placeholder(R.drawable.ic_bulb).error(R.drawable.ic_bulb)

                                    Glide.with(buttonlayout.findViewById<ImageView>(R.id.schedule_image).context).load(resourceId)
                                        .dontTransform()
                                        .apply(requestOptions.format(DecodeFormat.PREFER_ARGB_8888).override(Target.SIZE_ORIGINAL))
                                        .into(buttonlayout.findViewById<ImageView>(R.id.schedule_image))
                                    buttonlayout.findViewById<ImageView>(R.id.schedule_image)
                                        .setColorFilter(
                                            buttonlayout.findViewById<ImageView>(R.id.schedule_image).context.resources.getColor(
                                                R.color.white
                                            ), PorterDuff.Mode.SRC_IN
                                        )

                                }

                                val schedule: ImageView = buttonlayout.findViewById(R.id.schedule_image)

                                // The values loaded from Firebase are read when the button is clicked
                                schedule.setOnClickListener { clicked ->
                                    ScheduleItemClickListener(
                                        this,
                                        buttonlayout,
                                        btn, startState, startTime, endCheck, endState, endTime, dateSchedule, twoDays, oneDate, twoDate, dow, mDialog, device, pinid, homeId, room
                                    ).onClick(clicked)
                                }

                                val timerImage: ImageView = buttonlayout.findViewById(R.id.schedule_timer)

                                // timerState and timerTime are read when the click happens. Before
                                // the timer callback runs, they are still null.
                                timerImage.setOnClickListener { clicked ->
                                    ScheduleButtonClickListener(
                                        this,
                                        buttonlayout,
                                        timerState, btn, timerTime, pinid, homeId, room
                                    ).onClick(clicked)
                                }

                                // The row goes into the current board's card, which collects every
                                // button of every device on that board.
                                val buttons: LinearLayout = inflated.findViewById(R.id.schedule_buttons)
                                buttons.addView(buttonlayout)

                            }

                        }


                        // Board cards are nested inside their room header, not added to root
                        // directly.
                        val headerRoot: LinearLayout = ll_room.findViewById(R.id.header_schedule_root)
                        headerRoot.addView(inflated)


                    }

                }
            }
        }

        return view
    }

    /**
     * Each call adds a new listener, even for the same reference. Two calls with one reference
     * therefore run the callback twice for each change, and both are removed together in
     * onDestroyView.
     */
    fun fetchDataFromFirebase(
        myRef1: DatabaseReference,
        view: View,
        pinid: String,
        firebaseCallback: FirebaseCallback?
    ) {
        try {
            // The listener stays registered until onDestroyView, so the callback runs again on
            // every change at this path. The try only covers registration.
            valueListeners.add(myRef1 to myRef1.addValueEventListener(ScheduleDataListener(pinid, firebaseCallback, view)))
        }catch (e:Exception){

            e.printStackTrace()


        }

    }

    /**
     * Works like fetchDataFromFirebase but for a timer path, and its callback cannot be null. Only
     * registration is inside the try, so failures in later callbacks are not caught here.
     */
    fun fetchtimerfirebase(
        myRef2: DatabaseReference,
        view: View,
        firebaseCallback2: FirebaseCallback2
    ) {
        try {
            valueListeners.add(myRef2 to myRef2.addValueEventListener(ScheduleTimerListener(firebaseCallback2, view)))
        }catch (e:Exception){

            e.printStackTrace()


        }

    }

    /**
     * Passed to fetchDataFromFirebase together with the pin ID and row view, which all go to its
     * ScheduleDataListener.
     */
    interface FirebaseCallback{

        fun onCallback(value_map: HashMap<String, String>)

    }

    /**
     * Passed to fetchtimerfirebase, which hands it with the row view to its ScheduleTimerListener.
     */
    interface FirebaseCallback2{

        fun onCallback2(time: String,state: String)

    }


    /**
     * The Single is cold, so each subscribe runs InternetConnectionCheck again on an io thread and
     * delivers the result on the main thread. Six rows plus the loading check start seven separate
     * checks.
     */
    fun hasInternetConnection(): Single<Boolean> {
        val single = Single
            .fromCallable(InternetConnectionCheck)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        return single
    }

    /**
     * Disposing subscriptions first keeps pending connectivity results away from views being torn
     * down. Clearing the list afterwards means no listener is removed twice if the view is created
     * and destroyed again.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        compositeDisposable.clear()

        for ((ref, listener) in valueListeners) ref.removeEventListener(listener)
        valueListeners.clear()

        Log.d("schedestroy", "invoked")

    }

    override fun onDestroy() {
        super.onDestroy()



        Log.d("schedes", "invoked")


    }

    companion object {
        /**
         * A companion property lives for the whole process and is shared by every instance of this
         * fragment.
         */
        var schedule_execute = false

    }
}
