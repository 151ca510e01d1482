/*
 * Shows one room's modules. The Room passed under the "data" argument fills a vertical list of
 * boards, a two-column grid of IR remotes, a two-column grid of RGB devices and one button per
 * camera; when the room has no boards, RGB devices or IR devices, an add-module button replaces
 * them. Adapter selection callbacks record the chosen board and reveal either the move or the
 * delete button, whose click listeners receive this fragment to act on that choice. While the
 * fragment is marked visible it listens on RxBus for edit, move, dialog and switch-rename events,
 * and hiding it publishes a cancel and drops those subscriptions. checkStatus and subscribeShadow
 * share isShadowFetched, so shadow requests repeat until a shadow for one of the room's devices
 * arrives.
 */
package com.proj.eden.client

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.proj.eden.FirebaseController
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.client.roominfoadapter.BoardInfoAdapter
import com.proj.eden.client.roominfoadapter.IrAdapter
import com.proj.eden.client.roominfoadapter.RgbDevicesAdapter
import com.proj.eden.client.selectdevice.SelectDeviceActivity
import com.proj.eden.dialog.EditSwitchDialog
import com.proj.eden.events.AwsShadowPublish
import com.proj.eden.events.AwsShadowSubscribe
import com.proj.eden.events.DataUpdateEvent
import com.proj.eden.events.ModuleMoveEvent
import com.proj.eden.events.SwitchEditEvent
import com.proj.eden.events.UpdateDialogEvent
import com.proj.eden.events.UpdateSwitchInfoEvent
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.irsettings.AddDeviceActivity
import com.proj.eden.model.BoardItem
import com.proj.eden.model.IrDeviceModel
import com.proj.eden.model.db.Board
import com.proj.eden.model.db.RgbDevice
import com.proj.eden.model.db.Room
import com.proj.eden.util.AppUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class RoomInfoFragment : Fragment() {
    /**
     * compositeDisposable holds the shadow subscription and is disposed for good in onDestroyView,
     * while eventDisposable holds the visibility-bound subscriptions and is only cleared, so it
     * can be filled again when the fragment becomes visible.
     */
    var compositeDisposable = CompositeDisposable()
    var eventDisposable = CompositeDisposable()
    /**
     * These lazy values resolve on first read through requireContext, so reading them while the
     * fragment is detached throws IllegalStateException.
     */
    private val gray by lazy {
        ContextCompat.getColor(requireContext(), R.color.background)
    }
    private val white by lazy {
        ContextCompat.getColor(requireContext(), R.color.white)
    }
    private val betweenPadding by lazy {
        resources.getDimensionPixelSize(R.dimen.padding_small)
    }
    /**
     * The board callbacks set isBoardSelected from their isSelected argument and always reset
     * isRgbSelected to false.
     */
    var isBoardSelected = false
    var isRgbSelected = false
    var button_count: Int = 0
    var service_check: Boolean = false
    var status_check: Boolean = false
    var seekbar_initial: Int = 0
    /**
     * Stays false until subscribeShadow sees a shadow for one of this room's devices; checkStatus
     * keeps rescheduling itself while it is false.
     */
    var isShadowFetched = false
    /**
     * Set to "BOARD" by both board callbacks; reading it before any selection throws
     * UninitializedPropertyAccessException.
     */
    lateinit var enabled_type: String
    lateinit var btnMoveModule: MaterialButton
    lateinit var btnDeleteModule: MaterialButton
    private lateinit var groupLayoutManager: LinearLayoutManager
    lateinit var rgbAdapter: RgbDevicesAdapter
    lateinit var irAdapter: IrAdapter
    lateinit var irlayoutManager: LinearLayoutManager
    /**
     * Assigned in onCreateView; the switch-rename handler and checkStatus both read it, so they
     * throw if they run before the first view is created.
     */
    lateinit var roomInfo: Room
    lateinit var boardAdapter: BoardInfoAdapter
    /**
     * Only overwritten when a callback passes a non-null board, so a null board leaves the
     * previous selection in place.
     */
    lateinit var selectedBoard: Board
    lateinit var selectedRgbDevice: RgbDevice
    lateinit var dimdispose: Disposable
    lateinit var shadowdispose: Disposable
    lateinit var eventdispose: Disposable
    lateinit var tvEditStatus: TextView
    var buttonList: List<View> = ArrayList()
    lateinit var sharedPref: SharedPrefs

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The service check flag is read again from SharedPrefs every time the view is created.
        sharedPref = SharedPrefs(requireContext().applicationContext)
        service_check = sharedPref.getcheck()
        // Assigning userVisibleHint calls the setUserVisibleHint override below with false, so
        // a new view with no event subscriptions publishes ModuleMoveEvent("Cancel") before
        // tvEditStatus has been assigned.
        if (eventDisposable.size() == 0) {
            userVisibleHint = false
        }
        Log.d("service_Check",service_check.toString())
        val rootView = inflater.inflate(R.layout.fragment_room_info, container, false)
        tvEditStatus = rootView.findViewById(R.id.tvEditInstruction)
        btnMoveModule = rootView.findViewById(R.id.btnMoveModule)
        btnDeleteModule = rootView.findViewById(R.id.btnDelete)
        // The `!!` makes a missing "data" parcelable throw here; getInstance is how callers supply
        // that bundle.
        roomInfo = requireArguments().getParcelable("data")!!
        Log.d("roominfo------" , roomInfo.toString())
        // The empty state needs all three collections empty; for example, 0 boards, 0 RGB devices
        // and 1 IR device still shows the module layout. The MainActivity flags are set before
        // SelectDeviceActivity is started.
        if (roomInfo.boards.size==0 && roomInfo.RGBDevices.size==0&& roomInfo.IRDevice.size==0)
        {
            val llRoom=rootView.findViewById<LinearLayout>(R.id.llRoom)
            llRoom.visibility=View.GONE
            val btnAdd=rootView.findViewById<MaterialButton>(R.id.btnAddNewModule)
            btnAdd.visibility= View.VISIBLE
            rootView.findViewById<MaterialButton>(R.id.btnAddNewModule).setOnClickListener {
                MainActivity.notify_check=true
                MainActivity.scenario_check=true
                SelectDeviceActivity.start(requireActivity(), roomInfo.id)
            }
        }
        else
        {
            val llRoom=rootView.findViewById<LinearLayout>(R.id.llRoom)
            llRoom.visibility=View.VISIBLE
            val btnAdd=rootView.findViewById<MaterialButton>(R.id.btnAddNewModule)
            btnAdd.visibility= View.GONE
        }
        // The room's own boards list goes to BoardInfoAdapter and DeleteRoomClickListener, so the
        // in-place renames done by the UpdateSwitchInfoEvent handler show up after
        // notifyDataSetChanged.
        val boards = roomInfo.boards

        // setting up boards recycler view
        val list = ArrayList<BoardItem>()
        boards.forEach {
            list.add(BoardItem(false, it))
        }
        val layoutManager =
            LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.VERTICAL,
                false
            )
        rootView.findViewById<RecyclerView>(R.id.rvBoards).layoutManager = layoutManager

        // Both callbacks make the same state changes and differ only in which action button they
        // show; after either one, exactly one of move and delete is visible.
        boardAdapter = BoardInfoAdapter(boards,object: OnBoardSelectedListener{
            override fun onBoardMove(board: Board?, isSelected:Boolean) {
                enabled_type="BOARD"
                isBoardSelected = isSelected
                isRgbSelected = false
                if (board != null) {
                    selectedBoard =board
                }
                rootView.findViewById<MaterialButton>(R.id.btnMoveModule).visibility=View.VISIBLE
                rootView.findViewById<MaterialButton>(R.id.btnDelete).visibility=View.GONE

            }

            override fun onBoardDelete(board: Board?, isSelected: Boolean) {
                enabled_type="BOARD"
                isBoardSelected = isSelected
                isRgbSelected = false
                if (board != null) {
                    selectedBoard =board
                }
                rootView.findViewById<MaterialButton>(R.id.btnMoveModule).visibility=View.GONE
                rootView.findViewById<MaterialButton>(R.id.btnDelete).visibility=View.VISIBLE
            }
        })
        rootView.findViewById<RecyclerView>(R.id.rvBoards).adapter = boardAdapter

        // Setting up IR Remotes

        Log.e("TAG", "onCreateView: ir size"+roomInfo.IRDevice.size )
        // Each IR device expands into one IrDeviceModel per remote. For example, devices with 3
        // and 0 remotes give 3 grid cells. Devices with no remotes at all show the add-remote
        // button instead of the grid.
        if (roomInfo.IRDevice.size>0){
            val list2 = ArrayList<IrDeviceModel>()
            roomInfo.IRDevice.forEach { ir ->
                ir.remotes.forEach { deviceIR ->
                    list2.add(IrDeviceModel(ir,deviceIR))
                }
            }
            if (list2.size > 0) {
                rootView.findViewById<AppCompatImageButton>(R.id.btnAddNewRemote).visibility = View.GONE
                rootView.findViewById<RecyclerView>(R.id.rvIrDevices).visibility = View.VISIBLE
                groupLayoutManager = GridLayoutManager(requireContext(), 2, GridLayoutManager.VERTICAL, false)
                rootView.findViewById<RecyclerView>(R.id.rvIrDevices).layoutManager = groupLayoutManager
                // irAdapter is created only on this branch, which is why the rename handler checks
                // isInitialized before refreshing it.
                irAdapter = IrAdapter(list2, RoomInfoDeviceClickListener(this))
                rootView.findViewById<RecyclerView>(R.id.rvIrDevices).adapter = irAdapter
            } else {
                rootView.findViewById<RecyclerView>(R.id.rvIrDevices).visibility = View.GONE
                rootView.findViewById<AppCompatImageButton>(R.id.btnAddNewRemote).visibility = View.VISIBLE
                rootView.findViewById<AppCompatImageButton>(R.id.btnAddNewRemote).setOnClickListener {
                    MainActivity.notify_check=true
                    MainActivity.frag_selected = true
                    AddDeviceActivity.start(requireActivity(), roomInfo.id)
                }
            }
        }
        else{
            // With no IR devices, the section title is hidden along with the grid, and the
            // add-remote button gets no click listener.
            rootView.findViewById<TextView>(R.id.tvTitleIrDevices).visibility=View.GONE
            rootView.findViewById<RecyclerView>(R.id.rvIrDevices).visibility=View.GONE
        }


        // Setting up Rgb Devices
        Log.e("TAG", "onCreateView: "+roomInfo.IRDevice )
        val rgbDevices = roomInfo.RGBDevices
        if (rgbDevices.size>0){
            // rgbAdapter exists only when the room has RGB devices. The listener also receives
            // rootView so that it can reach views in this layout.
            rgbAdapter = RgbDevicesAdapter(rgbDevices, RoomInfoRgbDeviceListener(this, rootView))
            val lmRgb = GridLayoutManager(requireContext(), 2, GridLayoutManager.VERTICAL, false)
            rootView.findViewById<RecyclerView>(R.id.rvRgbDevices).layoutManager = lmRgb
            rootView.findViewById<RecyclerView>(R.id.rvRgbDevices).adapter = rgbAdapter
            rgbAdapter.notifyDataSetChanged()
        } else {
            rootView.findViewById<TextView>(R.id.tvTitleRgbDevices).visibility = View.GONE
            rootView.findViewById<RecyclerView>(R.id.rvRgbDevices).visibility = View.GONE
        }
        // The room's cameras (restored from the home's camerainfo): a tap opens the camera's live view
        for (camera in RealmController.getInstance().getCameraRoom(roomInfo.roomName).cameraDevice) {
            val cameraButton = MaterialButton(requireContext())
            cameraButton.text = camera.appliance_name
            cameraButton.setOnClickListener {
                MainActivity.camera_check = true
                startActivity(Intent(requireContext(), CameraActivity::class.java).putExtra("id", camera.id).putExtra("pwd", camera.password))
            }
            rootView.findViewById<LinearLayout>(R.id.rootLayout).addView(cameraButton)
        }
        // Both action listeners receive this fragment so they can read the selection fields at
        // click time; the delete listener also gets the same boards list the adapter shows.
        rootView.findViewById<MaterialButton>(R.id.btnMoveModule).setOnClickListener(RoomInfoSelectRoomClickListener(this))
        rootView.findViewById<MaterialButton>(R.id.btnDelete).setOnClickListener(DeleteRoomClickListener(this, boards))
        return rootView
    }

     /**
      * A true call adds a fresh set of five subscriptions to eventDisposable each time; only a
      * false call, or onDestroyView, removes them.
      */
     override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            val eventDispose =
                RxBus.listen(
                    SwitchEditEvent::class.java
                ).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<SwitchEditEvent> {
                        override fun accept(t: SwitchEditEvent) {
                            // Only "Edit", compared ignoring case, shows the instruction and
                            // disables MainActivity's edit button. Any other status, including the
                            // "Cancel" published by the rename handler, re-enables the button and
                            // hides the text.
                            if (t.editStatus.equals("Edit", true)) {
                                tvEditStatus.visibility = View.VISIBLE
                                tvEditStatus.text = context?.getString(R.string.edit_button_instruction)
                                if (activity is MainActivity) {
                                    (activity as MainActivity).updateEditButton(false)
                                }
                            } else {
                                if (activity is MainActivity) {
                                    (activity as MainActivity).updateEditButton(true)
                                }
                                tvEditStatus.visibility = View.GONE
                            }
                        }
                    })
            eventDisposable.add(eventDispose)

            val dispose = RxBus.listen(
                ModuleMoveEvent::class.java
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ModuleMoveEvent> {
                    override fun accept(t: ModuleMoveEvent) {
                        Log.e("TAG", "setUserVisibleHint: " + t.editStatus)
                        // Only "Move" is matched ignoring case; "Delete", "Refresh" and
                        // "DisableOther" must match exactly. For example, "delete" falls through
                        // to the last branch and just hides both action buttons, which is also
                        // where the "Cancel" published on hide ends up.
                        if (t.editStatus.equals("Move", true)) {
                            tvEditStatus.visibility = View.VISIBLE
                            tvEditStatus.text = "Select a module to move into another room"
                            if (activity is MainActivity) {
                                (activity as MainActivity).updateEditButton(false)
                            }
                        } else if (t.editStatus.equals("Delete")) {
                            tvEditStatus.visibility = View.VISIBLE
                            tvEditStatus.text = "Select a module to delete from the room"
                            if (activity is MainActivity) {
                                (activity as MainActivity).updateEditButton(false)
                            }
                        } else {
                            if (t.editStatus.equals("Refresh")) {
                                btnDeleteModule.visibility = View.GONE
                                btnMoveModule.visibility = View.GONE
                            } else if (t.editStatus.equals("DisableOther")) {
                                if (activity is MainActivity) {
                                    (activity as MainActivity).updateEditButton(true)
                                }
                                tvEditStatus.visibility = View.GONE
                            } else {
                                btnDeleteModule.visibility = View.GONE
                                btnMoveModule.visibility = View.GONE
                            }
                        }
                    }
                })
            val updateDataDisposable=RxBus.listen(DataUpdateEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe { }
            eventDisposable.add(updateDataDisposable)
            eventDisposable.add(dispose)
            val dispose2 = RxBus.listen(
                UpdateDialogEvent::class.java
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<UpdateDialogEvent> {
                    override fun accept(t: UpdateDialogEvent) {

                        // The dialog is not cancelable, so it closes only through its own
                        // controls. It is shown under the tag "SwitchDialog" only when an activity
                        // is attached.
                        val editSwitchDialog=EditSwitchDialog.newInstance(t.deviceId,t.pinId,t.buttonName,t.buttonIcon)
                        editSwitchDialog.isCancelable=false
                        activity?.supportFragmentManager?.let {
                            editSwitchDialog.show(it,"SwitchDialog")
                        }
                    }
                })
            eventDisposable.add(dispose2)
            val dispose3=RxBus.listen(UpdateSwitchInfoEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<UpdateSwitchInfoEvent>{
                override fun accept(t: UpdateSwitchInfoEvent) {
                    val instance = RealmController.getInstance()
                    instance.getAllRooms()
                    // A button matches on the device's deviceUid plus the string form of its
                    // pinId; for example, pinId 3 matches an event pinId of "3". Each match
                    // renames the button in place, saves the whole room, sends all rooms to
                    // FirebaseController under the shared-prefs identifier, refreshes every
                    // adapter that exists, and publishes a "Cancel" SwitchEditEvent to leave edit
                    // mode.
                    for (board in roomInfo.boards)
                    {
                        for (device in board.devices) {
                            if (t.deviceId.contentEquals(device.deviceUid)) {
                                for (btn in device.buttons) {
                                    if (t.pinId.contentEquals(btn.pinId.toString())) {
                                        btn.applianceName = t.buttonName
                                        btn.icon = t.buttonIcon
                                            Log.d("dataicon",t.buttonIcon)
                                            Log.d("dataicon",t.buttonName)
                                            Log.d("dataicon id",t.deviceId)
                                            instance.saveRoom(roomInfo)
                                            FirebaseController().updateData(sharedPref.uniqueIdentifier,instance.getAllRooms())
                                            Log.d("Firebase","data updated")
                                            // Only the board adapter is certain to exist once the
                                            // view is built; the IR and RGB adapters exist only
                                            // when the room had those devices, hence the
                                            // isInitialized guards.
                                            if(::boardAdapter.isInitialized) {
                                                boardAdapter.notifyDataSetChanged()
                                                Log.e("TAG", "setUserVisibleHint: board notified ")
                                            }
                                            if(::rgbAdapter.isInitialized) {
                                                rgbAdapter.notifyDataSetChanged()
                                                Log.e("TAG", "setUserVisibleHint: rgbNotified notified ")
                                            }
                                            if(::irAdapter.isInitialized) {
                                                Log.e("TAG", "setUserVisibleHint: irNotified notified ")
                                                irAdapter.notifyDataSetChanged()
                                            }
                                        RxBus.publish(
                                            SwitchEditEvent(editStatus = "Cancel")
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            })
            eventDisposable.add(dispose3)
        } else {
            RxBus.publish(
                ModuleMoveEvent("Cancel")
            )
            if (::tvEditStatus.isInitialized) {
                tvEditStatus.visibility = View.GONE
            }
            eventDisposable.clear()
        }

    }

    // Requests the shadow of every device again every 6 seconds until one has been received
    fun checkStatus() {
        // Handler() binds to the calling thread's Looper, so checkStatus must be called from a
        // thread that has one, such as the main thread.
        val handler = Handler()
        handler.postDelayed(Runnable {
            if (!isShadowFetched) {
                for (board in roomInfo.boards) {
                    for (device in board.devices) {
                        try {
                            // A request is published only when AppUtil reports a mobile data
                            // connection. Any exception for one device is logged, and the loop
                            // moves on to the next device.
                            if (context?.let { AppUtil.getMobileDataConnectionStatus(it) }!!) {
                                Log.d("request published", device.deviceUid)
                                RxBus.publish(AwsShadowPublish(device.deviceUid))
                            }
                        } catch (e: Exception) {
                            Log.e("TAG", "checkStatus: " + e.message)
                        }
                    }
                }
                // The next pass is scheduled only from inside the runnable, so each checkStatus
                // call keeps a single delayed callback pending until isShadowFetched turns true.
                checkStatus()
            }
        }, 6000)
    }

    /**
     * Each call overwrites shadowdispose and adds another subscription to compositeDisposable,
     * which is disposed with the view.
     */
    fun subscribeShadow() {
        shadowdispose = RxBus.listen(AwsShadowSubscribe::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<AwsShadowSubscribe> {
                    override fun accept(t: AwsShadowSubscribe?) {
                        try {
                            // A shadow for any device in this room sets the flag, and shadows for
                            // other devices are ignored. Once the flag is set, later events skip
                            // the scan. A null event fails at `t!!` and is caught and printed.
                            if(!isShadowFetched) {
                                    for(board in roomInfo.boards) {
                                        for (device in board.devices) {
                                            if (device.deviceUid.equals(t!!.deviceId)) {
                                                isShadowFetched = true
                                            }
                                        }
                                    }
                                }
                            }
                        catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        compositeDisposable.add(shadowdispose)
    }


    override fun onPause() {
        super.onPause()
        Log.e("TAG", "onPause: ")

    }

    override fun onStop() {
        super.onStop()
        Log.e("TAG", "onStop: ")

    }


    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("roominfodestroy->","view called")
        // After dispose(), any disposable later added to compositeDisposable is disposed at once.
        // eventDisposable is cleared so its subscriptions do not outlive the view.
        eventDisposable.clear()
        // The isDisposed guard means a second onDestroyView leaves the already disposed container
        // untouched.
        if (!compositeDisposable.isDisposed) {
            Log.d("roominfodisposed->","yess")
            compositeDisposable.dispose()
        }
    }

    /**
     * IrAdapter receives an implementation of this through RoomInfoDeviceClickListener, which is
     * given this fragment.
     */
    interface OnIrDeviceClickListener {
        fun onItemClick(deviceModel: IrDeviceModel)
        fun onDeviceMove(deviceModel: IrDeviceModel)
        fun OnEditSwitch(deviceModel: IrDeviceModel,deviceUid:String)
    }

    /**
     * Mirrors OnBoardSelectedListener for RGB devices: the move and delete callbacks take a
     * nullable device plus its selection state.
     */
    interface OnRgbDeviceClickListener {

        fun onRgbItemClick(rgbDevice: RgbDevice)

        fun onEditSwitchName(rgbDevice: RgbDevice)

        fun onRgbMove(rgbDevice: RgbDevice?,isSelected:Boolean)
        fun onModuleDelete(rgbDevice: RgbDevice?,isSelected:Boolean)
    }

    interface OnMoveConfirmationListener {
        fun onConfirm()
        fun onCancel()
    }
    interface OnRoomSelectedListener {
        fun onRoomSelected(room: Room)
    }
    interface OnEditSwitchListener {
        fun onName(name: String)
    }
    /**
     * Implemented inline in onCreateView, where a null board keeps the earlier selectedBoard and
     * only the selection flags and button visibility change.
     */
    interface OnBoardSelectedListener{
        fun onBoardMove(board: Board?, isSelected: Boolean)
        fun onBoardDelete(board: Board?, isSelected: Boolean)
    }

    companion object {
        /**
         * The bundle must hold a Room parcelable under "data", because onCreateView reads it with
         * requireArguments and `!!`.
         */
        fun getInstance(bundle: Bundle): RoomInfoFragment = RoomInfoFragment().apply {
            this.arguments = bundle
        }
    }

}
