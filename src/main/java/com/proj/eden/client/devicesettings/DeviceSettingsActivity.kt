/*
 * Lists one room's switch boards, IR devices and RGB devices, and opens the Wi-Fi change screen
 * when a device configuration event arrives. onCreate loads the room from RealmController by the
 * id that start passed in. It hides the RGB and IR section titles when their lists are empty and
 * binds three adapters. It also subscribes to DeviceConfigurationEvent on RxBus; that subscription
 * lives in compositeDisposable until onDestroy. validate checks the phone's connectivity before
 * each event is acted on.
 */
package com.proj.eden.client.devicesettings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.client.devicesettings.adapter.IrConfigAdapter
import com.proj.eden.client.devicesettings.adapter.RgbConfigAdapter
import com.proj.eden.client.devicesettings.adapter.SwitchBoardAdapter
import com.proj.eden.events.DeviceConfigurationEvent
import com.proj.eden.model.db.Room
import com.proj.eden.usersettings.ChangeWifiActivity
import com.proj.eden.util.AppUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class DeviceSettingsActivity : AppCompatActivity() {
    /**
     * Set in onCreate from the intent extra; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var roomId: String
    /**
     * Holds the RxBus subscription so that onDestroy can end it.
     */
    val compositeDisposable = CompositeDisposable()

    companion object {
        const val ROOM_ID = "roomID"

        @JvmStatic
        fun start(context: Context, roomId: String) {
            val intent = Intent(context, DeviceSettingsActivity::class.java).putExtra(ROOM_ID, roomId)
            context.startActivity(intent)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_settings)
        // The !! throws if the activity was not started through start.
        roomId = intent.getStringExtra(ROOM_ID)!!
        val rooms = ArrayList<Room>()
        val room = RealmController.getInstance().getRoom(roomId)

        if (room.IRDevice.isNotEmpty() || room.RGBDevices.isNotEmpty() || room.boards.isNotEmpty())
            rooms.add(room)

        // Only the RGB and IR headings are hidden; their lists are still bound, with empty
        // adapters.
        if (room.RGBDevices.isEmpty()) {
            val tvTitleRgbDevices = findViewById<TextView>(R.id.tvTitleRgbDevices)
            tvTitleRgbDevices.visibility = View.GONE
        }

        if (room.IRDevice.isEmpty()) {
            val tvTitleIrDevices = findViewById<TextView>(R.id.tvTitleIrDevices)
            tvTitleIrDevices.visibility = View.GONE
        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val rvRoom = findViewById<RecyclerView>(R.id.rvRooms)
        rvRoom.layoutManager = layoutManager
        // The switch boards are shown in the rvRooms list.
        val adapter = SwitchBoardAdapter(room.boards)
        findViewById<RecyclerView>(R.id.rvRooms).adapter = adapter

        findViewById<RecyclerView>(R.id.rvIrDevices).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val irDeviceAdapter = IrConfigAdapter(room.IRDevice)
        findViewById<RecyclerView>(R.id.rvIrDevices).adapter = irDeviceAdapter

        findViewById<RecyclerView>(R.id.rvRgbDevices).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val rgbDeviceAdapter = RgbConfigAdapter(room.RGBDevices)
        findViewById<RecyclerView>(R.id.rvRgbDevices).adapter = rgbDeviceAdapter
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }

        // Events are delivered on the main thread because the handler shows toasts and starts
        // activities.
        val disposable = RxBus.listen(DeviceConfigurationEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Because && short-circuits, validate is only called for a non-blank deviceId,
                    // so a blank id produces no toast.
                    if (it.deviceId.isNotBlank() && validate()) {
                        val intent = Intent(this, ChangeWifiActivity::class.java)
                        intent.putExtra("deviceId",it.deviceId)
                        startActivity(intent)
                    }
                }

        compositeDisposable.add(disposable)
    }

    /**
     * The checks run in order, and only the first failure shows its toast and returns false. For
     * example, with mobile data on and Wi-Fi off, only "Please turn off mobile data" appears.
     */
    fun validate(): Boolean {
        if (AppUtil.getMobileDataConnectionStatus(this)) {
            Toast.makeText(this, "Please turn off mobile data", Toast.LENGTH_SHORT).show()
            return false
        } else if (!AppUtil.getWifiEnabledStatus(this)) {
            Toast.makeText(this, "Please turn on mobile wifi", Toast.LENGTH_SHORT).show()
            return false
        } else if (!AppUtil.getGpsEnabledStatus(this)) {
            Toast.makeText(this, "Please turn on mobile gps", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy stops bus events from reaching this destroyed activity.
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
