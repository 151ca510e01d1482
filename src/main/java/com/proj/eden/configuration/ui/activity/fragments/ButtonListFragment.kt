/*
 * A dialog lets the user switch four GPIO pins (14, 25, 26, 27) on a device reached through a
 * local REST service, name each pin, and save the result as a device on a board within a room.
 * Switch changes go through onCheckedChanged to callGpio, which flips the pin's stored state in
 * buttonClickList and sends it with RxJava; those subscriptions stay in gpioDisposables until the
 * view is destroyed. When the view is created it requests device info while a progress dialog
 * shows. The save button matches the current SSID to a configuration, asks the device to disable
 * its access point and then reboot, and builds four Button records and a Device. It stores them in
 * Realm under the activity's room and board and sends all rooms to FirebaseController.
 */
package com.proj.eden.configuration.ui.activity.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.proj.eden.FirebaseController
import com.proj.eden.ProgressDialogFragment
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.configuration.ui.activity.ConfigurationActivity
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.login.LoginActivity
import com.proj.eden.model.ApModel
import com.proj.eden.model.FirebaseConfigModel
import com.proj.eden.model.GetInfo
import com.proj.eden.model.State
import com.proj.eden.model.db.Board
import com.proj.eden.model.db.Device
import com.proj.eden.network.RestApi
import com.proj.eden.string

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList

import java.util.UUID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ButtonListFragment : DialogFragment(), CompoundButton.OnCheckedChangeListener {


    /**
     * Holds only the latest GPIO subscription; every subscription is also added to
     * gpioDisposables, which is what disposes them.
     */
    var disposable: Disposable? = null
    /**
     * Cleared in onDestroyView, so GPIO requests still in flight are disposed along with the view.
     */
    private val gpioDisposables = CompositeDisposable()
    var localService = RestApi.localService("http://192.168.4.1/rpc/")
    /**
     * Last state sent for each pin, keyed by pin number. callGpio needs every pin it is given to
     * be a key here, because the !! throws for an unknown pin.
     */
    var buttonClickList: MutableMap<Int, Boolean> = mutableMapOf(14 to false, 25 to false, 26 to false, 27 to false)
    lateinit var firebaseConfifModel: FirebaseConfigModel

    /**
     * isChecked is ignored, so every change of a switch flips the stored state, whatever position
     * the switch shows. Other ids do nothing.
     */
    override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
        when (p0?.id) {
            R.id.switch1 -> callGpio(14)
            R.id.switch2 -> callGpio(25)
            R.id.switch3 -> callGpio(26)
            R.id.switch4 -> callGpio(27)
        }
    }

    /**
     * Sends the opposite of the stored state. For example, if pin 25 is stored as false, the map
     * becomes true and State(25, 1) is sent; the next call sends State(25, 0). The map changes
     * before the request, so it stays flipped even if the request fails.
     */
    fun callGpio(pinNo: Int) {
        val state: State
        if (buttonClickList[pinNo]!!) {
            state = State(pinNo, 0)
            buttonClickList[pinNo] = false
        } else {
            buttonClickList[pinNo] = true
            state = State(pinNo, 1)
        }
        // Runs on the IO scheduler. Success is ignored, and an error appears as a toast on the
        // main thread.
        disposable = localService
            .callGpio(state).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
            {}, { Toast.makeText(activity, it.localizedMessage, Toast.LENGTH_SHORT).show() }
        )
        disposable?.let { gpioDisposables.add(it) }
    }

    override fun onDestroyView() {
        // clear() disposes the subscriptions but keeps the composite usable if the view is created
        // again.
        gpioDisposables.clear()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The cast throws if the fragment is hosted by any other activity.
        val cfa = context as ConfigurationActivity
        val uniqueIdentifier = SharedPrefs(cfa).uniqueIdentifier
        Log.d("ButtonSharedHOme",uniqueIdentifier)
        val rootView = inflater.inflate(R.layout.fragment_button_list, container, false)
        for (id in intArrayOf(R.id.switch1, R.id.switch2, R.id.switch3, R.id.switch4))
            rootView.findViewById<CompoundButton>(id).setOnCheckedChangeListener(this)
        var staticIp = ""
        val buttonList: RealmList<com.proj.eden.model.db.Button> = RealmList()
        val progressDialogFragment = ProgressDialogFragment()
        // Uses the child fragment manager and is dismissed in both callbacks of getInfo.
        progressDialogFragment.show(childFragmentManager, null)
        localService.getInfo().enqueue(object : Callback<GetInfo> {
            override fun onFailure(call: Call<GetInfo>, t: Throwable) {
                Toast.makeText(activity, t.localizedMessage, Toast.LENGTH_SHORT).show()
                progressDialogFragment.dismiss()
            }

            override fun onResponse(call: Call<GetInfo>, response: Response<GetInfo>) {
                progressDialogFragment.dismiss()
                if (response.body() != null)
                    // Set only when the reply has a body; a failure or empty reply leaves staticIp
                    // empty.
                    staticIp = response.body()!!.wifi.sta_ip
            }

        })
        rootView.findViewById<MaterialButton>(R.id.cancel).setOnClickListener { dismiss() }
        rootView.findViewById<MaterialButton>(R.id.save).setOnClickListener {
            // The current SSID is reported wrapped in quotes
            val name = cfa.currentSsid
            // Needs at least two characters. For example, "Home" with its quotes becomes Home, and
            // a shorter name throws.
            val ssidget = name.substring(1, cfa.currentSsid.length - 1)
            Log.d("ssidget", ssidget)
            // The match ignores case, and if several entries match, the last one wins. If none has
            // ever matched, nothing is sent to the device or saved.
            ConfigurationActivity.firebaseConfigList.filter {it.deviceId.equals(ssidget, true )}.forEach { firebaseConfifModel = it }
            if (!::firebaseConfifModel.isInitialized) {
                Toast.makeText(cfa, "No configuration found for $ssidget", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The disable and reboot requests do not block the save below. The reboot is sent
            // after any disable response, whatever its HTTP status.
            localService.disableAp(
                ApModel(
                    ApModel.Config(
                        ApModel.Config.Wifi(
                            ApModel.Config.Wifi.Data()
                        )
                    )
                )
            ).enqueue(object : Callback<String> {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    Toast.makeText(cfa, t.localizedMessage, Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<String>, response: Response<String>) {
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("reboot", true)
                    // This subscription is not added to gpioDisposables, and its errors are only
                    // printed.
                    localService.rebootDevice(jsonObject)
                        .subscribeOn(Schedulers.io())
                        .subscribe({}, { it.printStackTrace() })
                }

            })
            // Each pin matches a switch in onCheckedChanged. The state is saved as 0 whatever the
            // switches show, and the name comes from the matching text field.
            buttonList.add(
                com.proj.eden.model.db.Button(
                    firebaseConfifModel.deviceId,
                    14,
                    0,
                    rootView.findViewById<EditText>(R.id.first_name).string(),
                    firebaseConfifModel.static_ip,
                    firebaseConfifModel.iot_mqtt_endpoint
                )
            )
            buttonList.add(
                com.proj.eden.model.db.Button(
                    firebaseConfifModel.deviceId,
                    25,
                    0,
                    rootView.findViewById<EditText>(R.id.second_name).string(),
                    firebaseConfifModel.static_ip,
                    firebaseConfifModel.iot_mqtt_endpoint
                )
            )
            buttonList.add(
                com.proj.eden.model.db.Button(
                    firebaseConfifModel.deviceId,
                    26,
                    0,
                    rootView.findViewById<EditText>(R.id.third_name).string(),
                    firebaseConfifModel.static_ip,
                    firebaseConfifModel.iot_mqtt_endpoint
                )
            )
            buttonList.add(
                com.proj.eden.model.db.Button(
                    firebaseConfifModel.deviceId,
                    27,
                    0,
                    rootView.findViewById<EditText>(R.id.fourth_name).string(),
                    firebaseConfifModel.static_ip,
                    firebaseConfifModel.iot_mqtt_endpoint
                )
            )


            // Both lists start empty. With no room id the new device and board are built but never
            // stored in Realm, while the Firebase update below still runs.
            var deviceList: RealmList<Device> = RealmList()
            var boardList: RealmList<Board> = RealmList()
            if (cfa.roomId != "") {
                // This is the room's own boards list. When a board matches boardId, the new Device
                // is added to that board's devices list.
                boardList = RealmController.getInstance().getRoom(cfa.roomId).boards
                if (cfa.boardId != 0L) {
                    // If several boards share the id, the last one's devices are used.
                    boardList.filter { it.id == cfa.boardId }.forEach { deviceList = it.devices }
                }
            }
            deviceList.add(
                Device(
                    buttonList,
                    firebaseConfifModel.static_ip,
                    firebaseConfifModel.deviceId,
                    firebaseConfifModel.iot_mqtt_endpoint,
                    firebaseConfifModel.dim,
                    ""
                )
            )
            // The new board's id is the count before adding; for example, three boards give it id
            // 3. A new board is added only when no existing board was matched.
            if (cfa.boardId == 0L || boardList.none { it.id == cfa.boardId })
                boardList.add(Board(boardList.size.toLong(), deviceList, cfa.boardName,UUID.randomUUID().toString()))
            if (cfa.roomId != "") {
                val room = RealmController.getInstance().getRoom(cfa.roomId)
                // Puts the list, with any new board, back on a freshly fetched room before saving
                // it.
                room.boards = boardList
                RealmController.getInstance().saveRoom(room)
            }

            // Every room is sent under uniqueIdentifier, not only the room just edited.
            val listcheck = RealmController.getInstance().allRooms
            Log.d("ButtonHOme",uniqueIdentifier)
            FirebaseController().updateData(uniqueIdentifier,listcheck)
            AlertDialog.Builder(cfa).setTitle("Values Saved.")
                .setPositiveButton("Add More Devices") { _, _ ->
                    startActivity(Intent(cfa, ConfigurationActivity::class.java))
                    cfa.finish()
                }.setNegativeButton("All Devices Done") { _, _ ->
                    startActivity(Intent(cfa, LoginActivity::class.java))
                    cfa.finish()
                }.show()

        }


        return rootView
    }

}
