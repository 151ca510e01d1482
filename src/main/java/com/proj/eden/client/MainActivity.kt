/*
 * Runs the client's main screen. A bottom navigation swaps Control, Scenario and Schedule
 * fragments into R.id.container, and a left drawer opens alert, reminder, security, track, Alexa,
 * password and logout. Toolbar buttons mostly publish RxBus events for the fragments to act on.
 * onCreate checks the login, starts watching the Firebase "AppVersion" node, wires every button
 * and then calls setView to add the first ControlFragment. The companion-object flags are
 * process-wide state that decide whether onStop and onDestroy stop the AWS services, clear track
 * data and exit the process; onResume clears most of them again.
 */
package com.proj.eden.client

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.proj.eden.App
import com.proj.eden.FirebaseController
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.SettingsActivity
import com.proj.eden.Splash
import com.proj.eden.addFragment
import com.proj.eden.base.BaseActivity
import com.proj.eden.client.devicesettings.DeviceSettingsActivity
import com.proj.eden.client.selectdevice.SelectDeviceActivity
import com.proj.eden.client.updateprofile.UpdateProfileActivity
import com.proj.eden.dialog.AddRoomDialog
import com.proj.eden.events.ModuleMoveEvent
import com.proj.eden.events.RoomModifyEvent
import com.proj.eden.events.ScenarioDeleteEvent
import com.proj.eden.events.SwitchEditEvent
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.irsettings.AddDeviceActivity
import com.proj.eden.login.LoginActivity
import com.proj.eden.model.db.Room
import com.proj.eden.replaceFragment
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import com.proj.eden.service.alexa.AlexaSubsClass
import com.proj.eden.service.alexa.CloudAlexaService
import com.proj.eden.util.AppUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.realm.RealmList

import kotlinx.android.synthetic.main.activity_main.*

import java.util.UUID

/**
 * Implements OnNavigationItemSelectedListener so drawer taps reach onNavigationItemSelected; the
 * notifybutton click handler registers this activity on nav_view each time the drawer is opened.
 */
class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    lateinit var context: Context
    /**
     * Bottom-navigation item id saved when a tab or the drawer is opened; notify_back writes it
     * back into navigation.selectedItemId.
     */
    var selected_item = 0
    var service_check = false
    lateinit var sharedPref: SharedPrefs
    var home_id = ""
    var buttonClick = AlphaAnimation(1f, 0.5f)
    /**
     * The same instance adds the version listener in onCreate and removes it in onDestroy, so both
     * act on the same "AppVersion" reference.
     */
    var database: FirebaseDatabase = FirebaseDatabase.getInstance()
    /**
     * Room the edit menu acts on, set by fragments through setSelectedRoomId; the empty string
     * means no room has been chosen, which add_module checks before launching
     * SelectDeviceActivity.
     */
    private var selectedRoomId = ""
    /**
     * Subscription waiting for a single AlexaSubsClass event; it is disposed before each new Alexa
     * request so repeated taps never leave more than one toast pending.
     */
    private var alexaAnswer: Disposable? = null
    /**
     * Kept so onDestroy can detach the listener; null before registration and after removal.
     */
    private var versionListener: ChildEventListener? = null
    /**
     * Last toggle added to drawer_layout; each drawer opening removes it before adding a new one,
     * so toggles never pile up as drawer listeners.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = MainActivity()
        setContentView(R.layout.activity_main)
        // In offline mode notifybutton, the only control that opens the drawer, is hidden and the
        // go-online controls are shown instead.
        if (App.offline_mode) {
            notifybutton.visibility = View.GONE
            onlinebutton.visibility = View.VISIBLE
            go_online_text.visibility = View.VISIBLE
        } else {
            notifybutton.visibility = View.VISIBLE
            onlinebutton.visibility = View.GONE
            go_online_text.visibility = View.GONE
        }
        // Locked closed, the drawer cannot be swiped open; notifybutton opens it with openDrawer.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        val myTextView = findViewById<View>(R.id.title) as TextView
        // Loaded here but reloaded inside the add-room callback before it is changed, so later
        // edits see the current rooms.
        var roomList = RealmController.getInstance().allRooms
        sharedPref = SharedPrefs(applicationContext)

        // finish() does not return from onCreate, so after a logged-out user is sent to
        // LoginActivity, onCreate returns at once. logout_check keeps onDestroy
        // from exiting and notify_check keeps onStop from exiting.
        if (!sharedPref!!.currentLogin) {
            notify_check = true
            logout_check = true
            Log.d("notify_logout", logout_check!!.toString())
            SharedPrefs(applicationContext).puttype(false)
            RealmController.getInstance().clearUserData()
            RealmController.getInstance().clearIRUserData()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // An existing-user flag or an unverified mobile number opens UpdateProfileActivity on top
        // of this screen; this activity keeps running, and onRestart repeats the check when the
        // user comes back.
        if (sharedPref!!.getExistingUser() || !sharedPref!!.mobileVerified) {
            UpdateProfileActivity.start(this, sharedPref!!.gethomeid())
        }

        home_id = sharedPref!!.uniqueIdentifier
        Log.d("MainActHome", home_id)
        Log.d("loginStatemain", sharedPref!!.gettype().toString())
        Log.d("imeimain", sharedPref!!.imei)
        service_check = sharedPref!!.getcheck()!!
        Log.d("MainActservice", service_check.toString())

        // The try covers only the lookup and registration of the listener; the callbacks below run
        // later on their own.
        try {
            val myRef = database.reference.child("AppVersion")
            Log.e(TAG,"dbb: "+myRef.key)
            // Each child of "AppVersion" arrives here once at start and again for later additions;
            // every non-null value is stored with putlatest, whatever its key.
            versionListener = myRef.addChildEventListener(object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                    Log.e(TAG, "onChildAdded: ${dataSnapshot.value}" )
                    if (dataSnapshot.value != null) {
                        var value = dataSnapshot.value.toString()
                        sharedPref.putlatest(value)
                        // Only the child keyed "version" is parsed as an Int and compared.
                        if (dataSnapshot.key != null && dataSnapshot.key.equals("version")) {
                            var latest_app = dataSnapshot.value.toString().toInt()
                            Log.e(TAG, "onChildAdded: ==" + latest_app)
                            // Worked example: a value of "26" parses to 26, 25 < 26 holds, so
                            // putvar(false) and puttype(false) are stored and the blocking update
                            // dialog opens; a value of "25" changes nothing.
                            if (25 < latest_app) {
                                sharedPref.putvar(false)
                                sharedPref.puttype(false)
                                updateError()
                            }
                        }
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

                    Log.d("db -> message", "childupdated")
                    // A snapshot that no longer exists is ignored; otherwise two toasts show
                    // before the same "version" comparison as onChildAdded.
                    if (!dataSnapshot.exists()) return
                    val message = dataSnapshot.getValue(String::class.java)
                    Toast.makeText(this@MainActivity, "check$message", Toast.LENGTH_SHORT).show()
                    Log.d("onstart-> app version", "version -2 $message")
                    Toast.makeText(applicationContext, "Please Update Your Application", Toast.LENGTH_SHORT).show()
                    sharedPref.putlatest(dataSnapshot.value.toString())
                    if (dataSnapshot.key != null && dataSnapshot.key.equals("version")) {
                        var latest_app = dataSnapshot.value.toString().toInt()
                        Log.e(TAG, "onChildAdded: ==" + latest_app)
                        if (25 < latest_app) {
                            sharedPref.putvar(false)
                            sharedPref.puttype(false)
                            updateError()
                        }
                    }
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}
                // A cancelled listener only logs; it stays referenced until onDestroy removes it.
                override fun onCancelled(databaseError: DatabaseError) {

                    Log.e(TAG, "onCancelled: ${databaseError.details}" )
                }
            })
        } catch (e: Exception) {

            Log.e(TAG, "onCreate: ${e.message}" , )
            e.printStackTrace()
        }
        setView()


        // Drawer destinations make every bottom item uncheckable, so each tab tap first makes them
        // all checkable again before the selection is handled.
        navigation.setOnNavigationItemSelectedListener { item ->


                Log.d("aaaaa-->", "executed")
                for (i in 0..navigation.menu.size() - 1) {
                    navigation.menu.getItem(i).setCheckable(true)
                    navigation.menu.getItem(i).setCheckable(true)
                }
                notifybutton.visibility = View.VISIBLE
                notify_back.visibility = View.GONE

            Log.d("check schedulefrag", "" + frag_selected)
            // frag_selected means a drawer screen or a launched activity was last in front. A
            // schedule tap then replaces the container here, before the same-tab check below could
            // skip it; both flags are cleared afterwards.
            if (frag_selected == true) {
                if (item.itemId == R.id.action_schedule) {
                    if (App.offline_mode) {
                        Toast.makeText(this, "Not supported in offline mode", Toast.LENGTH_SHORT).show()
                    } else {
                        Log.d("check schedule", "" + frag_selected)
                        edit.visibility = View.GONE
                        cancel.visibility = View.GONE
                        replaceFragment(ScheduleDetailFragment(), R.id.container)
                    }
                }
                frag_selected = false
                notify_check = false
                Log.d("notifycheckinna", notify_check.toString())
            }


            // Tapping the tab that is already selected keeps the current fragment and its state
            // instead of rebuilding it.
            if (item.itemId == navigation.selectedItemId) {
                return@setOnNavigationItemSelectedListener true
            }


            when (item.itemId) {

                // Control tab: edit is shown, delete is hidden, and
                // ScenarioDeleteEvent("Disabled") leaves any scenario delete mode before
                // ControlFragment replaces the container.
                R.id.action_control -> {
                    Log.d("action_control", "--check")
                    edit.visibility = View.VISIBLE
                    delete.visibility = View.GONE
                    RxBus.publish(ScenarioDeleteEvent("Disabled"))
                    replaceFragment(ControlFragment(), R.id.container)
                    selected_item = navigation.selectedItemId
                }
                R.id.action_scenario -> {
                    Log.d("action_scenario", "--check")
                    // The static scenario list is emptied before a fresh ScenarioFragment is
                    // created.
                    ScenarioFragment.list.clear()
                    edit.visibility = View.GONE
                    cancel.visibility = View.GONE
                    delete.visibility = View.VISIBLE
                    replaceFragment(ScenarioFragment(), R.id.container)
                    selected_item = navigation.selectedItemId
                    // Any exception from cancelling ControlFragment.toast is printed and ignored,
                    // so the tab switch still completes.
                    try {
                        ControlFragment.toast.cancel()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                R.id.action_schedule -> {

                    Log.d("action_schedule", "--check")
                    if (App.offline_mode) {
                        Toast.makeText(this, "Not Supported in Offline Mode", Toast.LENGTH_SHORT).show()
                    } else {
                        edit.visibility = View.GONE
                        cancel.visibility = View.GONE
                        delete.visibility = View.GONE
                        RxBus.publish(ScenarioDeleteEvent("Disabled"))
                        replaceFragment(ScheduleDetailFragment(), R.id.container)
                        selected_item = navigation.selectedItemId
                    }
                    try {
                        ControlFragment.toast.cancel()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
            true
        }

        // notify_check is set first so that the onStop caused by finish() does not exit the
        // process before Splash starts in online mode.
        onlinebutton.setOnClickListener {
            Toast.makeText(this, "Enabling Online Mode..", Toast.LENGTH_SHORT).show()
            notify_check = true
            App.offline_mode = false
            val intent = Intent(this, Splash::class.java)
            startActivity(intent)
            finish()
        }

        // The edit button acts only on the control tab. Tab position 0 shows the overview menu;
        // any other tab shows the option menu for the room in selectedRoomId.
        edit.setOnClickListener {
            if (navigation.selectedItemId == R.id.action_control) {
                // cancel the pending toast before showing the menu
                val tabPosition = ControlFragment.tabposition
                if (tabPosition==0){
                    try {
                        ControlFragment.toast.cancel()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                try {
                    val wrapper = ContextThemeWrapper(this, R.style.PopupMenu)
                    val popup = PopupMenu(wrapper, edit)
                    if (tabPosition == 0) {
                        popup.menuInflater.inflate(R.menu.overview_menu, popup.menu)
                    } else {
                        val room = RealmController.getInstance().getRoom(selectedRoomId)
                        popup.menuInflater.inflate(R.menu.option_menu, popup.menu)
                        // A room with no RGB devices, no boards and no IR devices hides every
                        // module item; for example a new room with three empty lists shows only
                        // the room entries of option_menu.
                        if (room.RGBDevices.size == 0 && room.boards.size == 0 && room.IRDevice.size == 0) {
                            if (popup.menu != null) popup.menu.findItem(R.id.move_module)?.isVisible = false
                            if (popup.menu != null) popup.menu.findItem(R.id.add_remote)?.isVisible = false
                            if (popup.menu != null) popup.menu.findItem(R.id.rename_switches)?.isVisible = false
                            if (popup.menu != null) popup.menu.findItem(R.id.delete_module)?.isVisible = false
                            if (popup.menu != null) popup.menu.findItem(R.id.config_module)?.isVisible = false
                        } else {
                            if (popup.menu != null) popup.menu.findItem(R.id.move_module)?.isVisible = true
                            if (popup.menu != null) popup.menu.findItem(R.id.add_remote)?.isVisible = true
                            if (popup.menu != null) popup.menu.findItem(R.id.rename_switches)?.isVisible = true
                            if (popup.menu != null) popup.menu.findItem(R.id.delete_module)?.isVisible = true
                            if (popup.menu != null) popup.menu.findItem(R.id.config_module)?.isVisible = true
                            if (popup.menu != null) popup.menu.findItem(R.id.delete_module)?.isVisible = true
                        }
                    }
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.add_room -> {
                                val dialog = AddRoomDialog.newInstance()
                                dialog.setAddRoomListener(object : OverviewFragment.OnAddRoomListener {
                                    override fun roomInfo(roomName: String) {
                                        // The new room gets empty device lists and a fresh random
                                        // UUID as its id. Its name is lowercased and then
                                        // capitalized, so "LIVING ROOM" becomes "Living room".
                                        val room = Room()
                                        room.IRDevice = RealmList()
                                        room.RGBDevices = RealmList()
                                        room.boards = RealmList()
                                        room.roomName = roomName.lowercase().capitalize()
                                        val uuid = UUID.randomUUID().toString()
                                        room.id = uuid
                                        // The rooms are reloaded, the new one is appended, and the
                                        // list is saved to Realm as Gson JSON and sent to Firebase
                                        // under uniqueIdentifier before setView adds a
                                        // ControlFragment again.
                                        roomList = RealmController.getInstance().allRooms
                                        roomList.add(room)
                                        RealmController.getInstance().saveAllRoom(Gson().toJson(roomList))
                                        FirebaseController().updateData(sharedPref.uniqueIdentifier, roomList)
                                        setView()
                                    }
                                })
                                // Not cancelable, so back presses and outside touches do not
                                // dismiss the dialog.
                                dialog.isCancelable = false
                                val fragmentManager: FragmentManager? = supportFragmentManager
                                if (fragmentManager != null) {
                                    dialog.show(fragmentManager, "AddRoomDialog")
                                }
                            }
                            R.id.rename_room -> {
                                // The two booleans of RoomModifyEvent tell rename (true, false)
                                // apart from delete (false, true).
                                RxBus.publish(RoomModifyEvent(true, false))
                            }
                            R.id.delete_room -> {
                                RxBus.publish(RoomModifyEvent(false, true))
                            }
                            R.id.add_module -> {
                                // Every module action first publishes ModuleMoveEvent("Remove");
                                // adding needs a chosen room, and notify_check keeps onStop from
                                // exiting while SelectDeviceActivity covers this screen.
                                RxBus.publish(ModuleMoveEvent("Remove"))
                                if (selectedRoomId != "") {
                                    notify_check = true
                                    SelectDeviceActivity.start(this, selectedRoomId)
                                }
                            }
                            R.id.move_module -> {
                                RxBus.publish(ModuleMoveEvent("Remove"))
                                RxBus.publish(ModuleMoveEvent("Move"))
                            }
                            R.id.add_remote -> {
                                RxBus.publish(ModuleMoveEvent("Remove"))
                                val room = RealmController.getInstance().getRoom(selectedRoomId)
                                // A remote can be added only when the room exists and already has
                                // at least one IR device; otherwise a toast asks for an IR module
                                // first.
                                if (room != null && room.IRDevice!!.size > 0) {
                                    notify_check = true
                                    frag_selected = true
                                    AddDeviceActivity.start(this, selectedRoomId)
                                } else Toast.makeText(this, "Add an IR module first and then add the IR remote", Toast.LENGTH_SHORT).show()
                            }
                            R.id.rename_switches -> {
                                RxBus.publish(ModuleMoveEvent("Remove"))
                                RxBus.publish(SwitchEditEvent("Edit"))
                            }
                            R.id.delete_module -> {
                                RxBus.publish(ModuleMoveEvent("Remove"))
                                RxBus.publish(ModuleMoveEvent("Delete"))
                            }
                            R.id.config_module -> {
                                // Both flags are set before DeviceSettingsActivity covers this
                                // screen, so onStop does not exit and the next tab tap resets
                                // them.
                                notify_check = true
                                frag_selected = true
                                RxBus.publish(ModuleMoveEvent("Remove"))
                                DeviceSettingsActivity.start(this, selectedRoomId)
                            }
                        }
                        true
                    }
                    popup.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        delete.setOnClickListener {
            // Only publishes ScenarioDeleteEvent("Enabled"); the scenario screen reacts to it.
            RxBus.publish(ScenarioDeleteEvent("Enabled"))
        }


        cancel.setOnClickListener {
            // Leaves both switch editing and module moving by publishing a "Cancel" event for
            // each.
            RxBus.publish(SwitchEditEvent("Cancel"))
            RxBus.publish(ModuleMoveEvent("Cancel"))
        }

        notify_back.setOnClickListener {
            // Calls the base back handling directly, skipping the onBackPressed override that
            // would finish or jump to control. Restoring selected_item then goes through the
            // bottom-navigation listener, which clears frag_selected and notify_check while
            // frag_selected is set.
            super.onBackPressed()
            navigation.selectedItemId = selected_item
            Log.d("selectedid", "" + navigation.selectedItemId)
            notify_back.visibility = View.GONE
            notifybutton.visibility = View.VISIBLE
            RxBus.publish(ScenarioDeleteEvent("Disabled"))
            Log.d("notify back executed", "yesss")
        }


        notifybutton.setOnClickListener {

            // The current tab is stored so notify_back can return to it. Edit and move modes are
            // cancelled only when the scenario or schedule tab is not the one selected.
            selected_item = navigation.selectedItemId
            Log.d("notifyid", "" + selected_item)
            frag_selected = false
            if (selected_item != R.id.action_scenario && selected_item != R.id.action_schedule) {
                RxBus.publish(SwitchEditEvent("Cancel"))
                RxBus.publish(ModuleMoveEvent("Cancel"))
            }
            Log.d("notify check->", "" + notify_check)
            drawer_layout.openDrawer(Gravity.LEFT)
            val toggle = ActionBarDrawerToggle(
                    this, drawer_layout, my_toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close
            )
            // A fresh toggle is built on each opening, so the previous one is removed first.
            drawerToggle?.let { drawer_layout.removeDrawerListener(it) }
            drawerToggle = toggle
            drawer_layout.addDrawerListener(toggle)
            // The first two drawer entries are unchecked so none looks selected when the drawer
            // opens.
            nav_view.menu.getItem(0).isChecked = false
            nav_view.menu.getItem(1).isChecked = false
            nav_view.setNavigationItemSelectedListener(this)
            try {
                ControlFragment.toast.cancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Log.d("alert_invoked", "Executed")

        }


    }




    /**
     * Shows a non-cancelable update dialog. Cancel ends every activity of the task and exits the
     * process. Update closes the dialog and opens the store's market URI, falling back to the
     * store web page when no installed app handles that scheme.
     */
    fun updateError() {

        val inflater = layoutInflater
        val builder = AlertDialog.Builder(this, R.style.dialogStyle)
        val dialogView = inflater.inflate(R.layout.dialog_update, null)
        builder.setView(dialogView)
        val alert = builder.create()

        alert.show()

        val button = alert.findViewById<MaterialButton>(R.id.dialog_cancell)
        val button1 = alert.findViewById<MaterialButton>(R.id.dialog_update)

        alert.setCancelable(false)
        button.setOnClickListener {
            finishAffinity()
            System.exit(0)
        }


        button1.setOnClickListener {

            alert.dismiss()
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.proj.eden")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.proj.eden")))
            }

        }

    }


    /**
     * When gettype() is false, waits 1000 ms on the main looper, then starts AwsServiceClass,
     * checks the first tab, adds ControlFragment and stores puttype(true) and putvar(true).
     * Otherwise it adds ControlFragment at once without starting the service. It uses addFragment,
     * not replaceFragment.
     */
    fun setView() {
        if (sharedPref!!.gettype() == false) {
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d("handler executedmain->", "done")
                val intent = Intent(this@MainActivity, AwsServiceClass::class.java)
                this@MainActivity.startService(intent)
                navigation.menu.getItem(0).isChecked = true
                addFragment(ControlFragment(), R.id.container)
                sharedPref!!.puttype(true)
                sharedPref!!.putvar(true)
            }, 1000)

        } else {
            navigation.menu.getItem(0).isChecked = true
            addFragment(ControlFragment(), R.id.container)
        }
    }

    /**
     * Mirrors onCreate's profile check. Only existing-user false with a verified mobile returns
     * straight away; for example existing-user false with an unverified mobile opens
     * UpdateProfileActivity again.
     */
    override fun onRestart() {
        if (sharedPref!!.getExistingUser()== false) {
            if (sharedPref!!.mobileVerified) {
                super.onRestart()
                return
            }
        }
        UpdateProfileActivity.start(this, sharedPref!!.gethomeid())
        super.onRestart()
    }

    /**
     * Alert, reminder, security and track share one path. Offline, they only show a toast and
     * clear both flags. Online, every bottom item is unchecked and made uncheckable, frag_selected
     * is set, the back arrow replaces the drawer button, and the item id picks the fragment. Every
     * item closes the drawer.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.nav_alert, R.id.nav_reminder -> {
                if (App.offline_mode) {
                    notify_check = false
                    frag_selected = false
                    Toast.makeText(this, "Not Supported in Offline Mode", Toast.LENGTH_SHORT).show()
                } else {
                    for (i in 0..navigation.menu.size() - 1) {
                        navigation.menu.getItem(i).setChecked(false)
                        navigation.menu.getItem(i).setCheckable(false)
                        navigation.menu.getItem(i).setCheckable(false)
                        navigation.menu.getItem(i).setChecked(false)
                    }
                    notify_check = false
                    frag_selected = true
                    notify_back.visibility = View.VISIBLE
                    notifybutton.visibility = View.GONE
                    edit.visibility = View.GONE
                    replaceFragment(if (item.itemId == R.id.nav_reminder) ReminderFragment() else AlertFragment(), R.id.container)
                }
            }
            R.id.nav_security, R.id.nav_track -> {
                if (App.offline_mode) {
                    notify_check = false
                    frag_selected = false
                    Toast.makeText(this, "Not Supported in Offline Mode", Toast.LENGTH_SHORT).show()
                } else {
                    for (i in 0..navigation.menu.size() - 1) {
                        navigation.menu.getItem(i).setChecked(false)
                        navigation.menu.getItem(i).setCheckable(false)
                        navigation.menu.getItem(i).setCheckable(false)
                        navigation.menu.getItem(i).setChecked(false)
                    }
                    notify_check = false
                    frag_selected = true
                    notify_back.visibility = View.VISIBLE
                    notifybutton.visibility = View.GONE
                    edit.visibility = View.GONE
                    replaceFragment(if (item.itemId == R.id.nav_track) TrackControlFragment() else SecurityFragment(), R.id.container)
                }
            }
            // Links the home to Alexa; the cloud's answer shows in one toast.
            R.id.nav_alexa -> {
                alexaAnswer?.dispose()
                alexaAnswer = RxBus.listen(AlexaSubsClass::class.java).take(1).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    Toast.makeText(this, if (it.created == "true") "Alexa linked" else "Alexa not linked", Toast.LENGTH_SHORT).show()
                }
                // The request is sent through CloudAlexaService with the home id in the "Homeid"
                // extra; the subscription above must exist first so the one reply is not missed.
                startService(Intent(this, CloudAlexaService::class.java).putExtra("Homeid", sharedPref.uniqueIdentifier))
            }
            R.id.update_pass -> {
                notify_check = true
                frag_selected = true
                // pass_check makes onStop skip its shutdown while UpdatePasswordActivity is in
                // front; onResume clears it.
                pass_check = true
                val intent = Intent(this, UpdatePasswordActivity::class.java)
                startActivity(intent)
            }
            R.id.logout -> {
                // Same steps as the logged-out branch of onCreate, started from the drawer.
                notify_check = true
                logout_check = true
                Log.d("notify_logout", logout_check!!.toString())
                SharedPrefs(applicationContext).puttype(false)
                RealmController.getInstance().clearUserData()
                RealmController.getInstance().clearIRUserData()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Leaving this screen with every flag false ends the app. For example, pressing Home on the
     * control tab stops both AWS services, clears track data, finishes the task and exits. If
     * remote, scenario, camera or pass is set, or notify_check is set, only super.onStop runs.
     */
    override fun onStop() {
        if (!remote_check && !scenario_check && !camera_check && !pass_check) {
            try {
                Log.d("notify_check-->", notify_check.toString())
                Log.d("notify_check-->", "+" + (!scenario_check && !notify_check))
                if (!scenario_check && !notify_check) {
                    Log.d("notify_check--> in", "+" + (!scenario_check && !notify_check))
                    stopService(Intent(this, AwsIRServiceClass::class.java))
                    stopService(Intent(this, AwsServiceClass::class.java))
                    Log.d("MainAct Stop -->", "Executed")
                    RealmController.getInstance().clearTrackData()
                    Log.d("loggedout-->", "executed")
                    finishAffinity()
                    AppUtil.hideKeyboard(this@MainActivity)
                    System.exit(0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        super.onStop()
    }

    /**
     * On the control tab back finishes the activity, and onDestroy then exits the process unless
     * logout_check is set; on any other tab, selecting control runs the bottom-navigation
     * listener, which replaces the container with ControlFragment.
     */
    override fun onBackPressed() {
            var navigation = findViewById<View>(R.id.navigation) as BottomNavigationView
            var selectedItemId: Int = navigation.selectedItemId
            Log.e(TAG, "onBackPressed: ${selectedItemId}")
            if (R.id.action_control === selectedItemId) {
                finish()
            } else {
                navigation.selectedItemId = R.id.action_control
            }

    }

    /**
     * Works on any activity passed in by looking up its R.id.navigation view; selecting control
     * runs that view's item listener.
     */
    fun setHomeItem(activity: Activity) {
        val bottomNavigationView = activity.findViewById<View>(R.id.navigation) as BottomNavigationView
        bottomNavigationView.selectedItemId = R.id.action_control
    }

    override fun onResume() {
        // These four flags only need to cover the onStop caused by opening another screen, so each
        // return here clears them; scenario_check and frag_selected are left unchanged.
        notify_check = false
        remote_check = false
        camera_check = false
        pass_check = false
        Log.d("mainresume", "executed-->")

        // A settings_count of 1 rebuilds ControlFragment and restores its saved tab index; the
        // counter is reset to 0 so this happens once per change. schedule_count does the same for
        // the schedule screen.
        if (SettingsActivity.settings_count == 1) {
            Log.d("fragmentreplaced", "executed-->")
            replaceFragment(ControlFragment(), R.id.container)
            ControlFragment.viewpager.currentItem = ControlFragment.tabposition
            Log.d("tabpositionis", ControlFragment.tabposition.toString())
            SettingsActivity.settings_count = 0

        } else if (SettingsActivity.schedule_count == 1) {
            Log.d("fragmentreplacedsc", "executed-->")

            SettingsActivity.schedule_count = 0
            replaceFragment(ScheduleDetailFragment(), R.id.container)
        }
        super.onResume()
    }


    /**
     * Rebuilds the control screen and restores the ViewPager to ControlFragment.tabposition, as
     * onResume does after settings.
     */
    fun updateData() {
        replaceFragment(ControlFragment(), R.id.container)
        ControlFragment.viewpager.currentItem = ControlFragment.tabposition
        Log.d("tabpositionis", ControlFragment.tabposition.toString())
    }

    /**
     * true restores the normal toolbar and disables scenario delete mode; false is the editing
     * state, where cancel replaces edit.
     */
    fun updateEditButton(shouldVisible: Boolean) {
        Log.e("TAG", "updateEditButton: $shouldVisible")
        if (shouldVisible) {
            edit.visibility = View.VISIBLE
            cancel.visibility = View.GONE
            delete.visibility = View.GONE
            RxBus.publish(ScenarioDeleteEvent("Disabled"))
        } else {
            edit.visibility = View.GONE
            cancel.visibility = View.VISIBLE
        }
    }

    fun hideButtons(shouldVisible: Boolean) {
        edit.visibility = View.VISIBLE
        cancel.visibility = View.GONE
    }

    /**
     * The id stored here is the one that getRoom, SelectDeviceActivity, AddDeviceActivity and
     * DeviceSettingsActivity receive from the edit menu.
     */
    fun setSelectedRoomId(roomId: String) {
        selectedRoomId = roomId
        Log.e("TAG", "setSelectedRoomId: $selectedRoomId")
    }


    /**
     * Does nothing when the fragment has no view or is not attached; otherwise it uses the Context
     * version below.
     */
    fun Fragment.hideKeyboard() {
        view?.let { activity?.hideKeyboard(it) }
    }

    /**
     * Use this method for hiding keyboard in various activity
     */
    fun Activity.hideKeyboard() {
        // Without a focused view, a new unattached View is passed, so the Context version always
        // gets a view argument.
        hideKeyboard(currentFocus ?: View(this))
    }


    /**
     * Method for hiding keyboard, should be called from other methods
     * [Fragment.hideKeyboard]
     * [Activity.hideKeyboard]
     */
    fun Context.hideKeyboard(view: View) {
        // The 0 passes no extra hide flags to hideSoftInputFromWindow.
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Detaches the version listener from the same "AppVersion" node so no callbacks reach a
     * destroyed activity, then stops both AWS services and clears track data. Unless logout_check
     * is set, it also ends the task and exits the process; logout sets the flag so LoginActivity
     * stays alive.
     */
    override fun onDestroy() {
        versionListener?.let { database.reference.child("AppVersion").removeEventListener(it) }
        versionListener = null
        stopService(Intent(this, AwsIRServiceClass::class.java))
        stopService(Intent(this, AwsServiceClass::class.java))
        Log.d("MainAct Stop -->", "Executed")
        RealmController.getInstance().clearTrackData()
        if (!logout_check) {
            Log.d("loggedout-->", "executed")
            finishAffinity()
            AppUtil.hideKeyboard(this@MainActivity)
            System.exit(0)
        }

        super.onDestroy()
    }

    interface OnUpdateRoomListener {
        fun roomInfo(roomName: String)
    }

    /**
     * Process-wide flags. notify_check, remote_check, scenario_check, camera_check and pass_check
     * each stop onStop from shutting the app down. logout_check stops onDestroy from exiting.
     * frag_selected marks that a drawer screen or a launched activity was last shown, so the next
     * bottom-tab tap resets both of the first two flags.
     */
    companion object {
        var notify_check = false
        var scenario_check = false
        var camera_check = false
        var remote_check = false
        var logout_check = false
        var pass_check = false
        var scenario_on_stop = false
        var service_stop = false
        var frag_selected = false
    }


}
