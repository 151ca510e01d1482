/*
 * Shows the saved rooms as a grid of tiles, using the room list read from RealmController when the
 * fragment is constructed. What a tap on a tile does depends on two mode flags, which
 * RoomModifyEvent messages from RxBus set: it opens a rename dialog, opens a delete confirmation
 * dialog, or scrolls the shared ControlFragment view pager to that room's page. After a rename or
 * delete, the change goes through RealmController, the full room list is pushed through
 * FirebaseController under the stored unique identifier, and MainActivity.setView is called. The
 * event subscription is made in onCreateView and cleared in onDestroyView.
 */
package com.proj.eden.client

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.gridlayout.widget.GridLayout
import com.proj.eden.FirebaseController
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.dialog.DeleteRoomDialog
import com.proj.eden.dialog.UpdateRoomDialog
import com.proj.eden.events.RoomModifyEvent
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.db.Room
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.Locale

class OverviewFragment : Fragment() {
    /**
     * Mode flags, written by the RoomModifyEvent subscriber and reset to false after a rename or
     * delete finishes. The click handler tests edit first, so edit wins if both are true.
     */
    var edit_room_enabled = false
    var delete_room_enabled = false

    /**
     * Mirrors the last value given to setUserVisibleHint so that onResume can tell whether this
     * page is showing.
     */
    var isVisibleToUser = false

    interface OnAddRoomListener {
        fun roomInfo(roomName: String)
    }

    /**
     * One fade from full to half opacity, shared by every tile and played only when neither mode
     * is on.
     */
    var buttonClick = AlphaAnimation(1F, 0.5F)
    val roomList: List<Room>
    var eventDisposable: CompositeDisposable
    lateinit var tvEditStatus: TextView

    init {

        // The list is taken once here, before any view exists. Tile order and the page positions
        // computed in the click handler both follow this same list.
        val realmcontroller = RealmController.getInstance()
        roomList = realmcontroller.allRooms
        eventDisposable = CompositeDisposable()

    }

    lateinit var sharedPref: SharedPrefs
    lateinit var homeId: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.room_item, container, false)
        Log.d("Roomlistsize", (roomList.size + 1).toString())
        sharedPref = SharedPrefs(requireContext().applicationContext)
        homeId = sharedPref.getUniqueIdentifier()
        tvEditStatus = view.findViewById(R.id.tvEditInstruction)

        // Asks the host to show its edit button, only when the host is MainActivity.
        if (activity is MainActivity) {
            (activity as MainActivity).updateEditButton(true)
        }

        // Events are observed on the main thread because the handler changes tvEditStatus. For
        // example, an event with editRoom false and deleteRoom true shows the delete instruction,
        // and an event with both false hides the text.
        var disposable = RxBus.listen(RoomModifyEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { event ->
                edit_room_enabled = event.editRoom
                delete_room_enabled = event.deleteRoom

                if (edit_room_enabled) {
                    tvEditStatus.visibility = View.VISIBLE
                    tvEditStatus.text = context?.getString(R.string.edit_room_instruction)
                } else if (delete_room_enabled) {
                    tvEditStatus.visibility = View.VISIBLE
                    tvEditStatus.text = context?.getString(R.string.delete_room_instruction)
                }

                if (!edit_room_enabled && !delete_room_enabled) {
                    tvEditStatus.visibility = View.GONE
                }
            })

        // Kept in the composite so that onDestroyView can drop it together with the view it
        // updates.
        eventDisposable.add(disposable)



        // Inflates one tile per room and appends it to grid_layout1, in list order.
        for (room in roomList) {

            Log.e("TAG", "onCreateView: size"+room.IRDevice.size )
            Log.e("TAG", "onCreateView: size"+room.RGBDevices.size )

            val roomSubItem = inflater.inflate(R.layout.room_sub_item, container, false)

            val buttonName = roomSubItem.findViewById<TextView>(R.id.button_name)
            // Lower-cases the name, then upper-cases its first letter, so "LIVING ROOM" becomes
            // "Living room". A null roomName leaves the label null.
            buttonName.text = room.roomName?.lowercase(Locale.getDefault())?.capitalize()


            //Settings
            val settings = roomSubItem.findViewById<ImageView>(R.id.settings)
            settings.visibility = View.GONE

            //Toggle
            val buttonIcon = roomSubItem.findViewById<ImageView>(R.id.button_icon)
            buttonIcon.visibility = View.GONE

            roomSubItem.setOnClickListener {
                if (edit_room_enabled) {

                    val dialog = UpdateRoomDialog.newInstance()
                    // On rename: update the room, save it, upload every room, then reset both
                    // modes and ask MainActivity to rebuild its view. The flags stay set if the
                    // host is not MainActivity.
                    dialog.setUpdateRoomListener(object : MainActivity.OnUpdateRoomListener {
                        override fun roomInfo(roomName: String) {
                            room.roomName = roomName
                            val controller = RealmController.getInstance()
                            controller.saveRoom(room)

                            FirebaseController().updateData(
                                sharedPref.getUniqueIdentifier(),
                                RealmController.getInstance().allRooms
                            )
                            if (activity is MainActivity) {
                                edit_room_enabled = false
                                delete_room_enabled = false

                                (activity as MainActivity).setView()
                            }

                        }
                    }, room.roomName)

                    // Not cancelable, so the dialog closes only through its own controls.
                    dialog.isCancelable = false
                    requireActivity().supportFragmentManager.let {
                        dialog.show(
                            it,
                            "UpdateRoomDialog"
                        )
                    }

                } else if (delete_room_enabled) {

                    val dialog = DeleteRoomDialog.newInstance()
                    dialog.setDeleteRoomListener(object : DeleteRoomDialog.OnDeleteListener {
                        override fun onConfirm(confirm: String) {
                            // Deletion goes ahead only when the string reported by the dialog
                            // equals "delete", ignoring case, so "DELETE" passes. Any other string
                            // shows a retry toast and keeps delete mode on.
                            if (confirm.equals("delete", ignoreCase = true)) {
                                RealmController.getInstance().deleteRoom(room.id)

                                FirebaseController().updateData(
                                    sharedPref.getUniqueIdentifier(),
                                    RealmController.getInstance().allRooms
                                )
                                if (activity is MainActivity) {
                                    delete_room_enabled = false
                                    edit_room_enabled = false
                                    (activity as MainActivity).setView()
                                }
                            } else {
                                Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    })

                    dialog.isCancelable = false
                    requireActivity().supportFragmentManager.let {
                        dialog.show(
                            it,
                            "DeleteRoomDialog"
                        )
                    }

                } else {
                    roomSubItem.startAnimation(buttonClick)
                    //Scroll the view pager to this room's page; page 0 is the overview
                    val position = roomList.indexOf(room)
                    // Page 0 holds this overview, so list index 2 (the third room) goes to page 3.
                    ControlFragment.viewpager.setCurrentItem(position + 1)
                    Log.d("position in list", position.toString())
                }
            }

            // Both specs use an undefined start with weight 1. With width 0, each tile's width
            // comes only from the weight, so the columns share the grid's width evenly.
            val param = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1f),
                GridLayout.spec(GridLayout.UNDEFINED, 1f)
            )

            param.width = 0

            roomSubItem.layoutParams = param

            view.findViewById<GridLayout>(R.id.grid_layout1).addView(roomSubItem)
        }

        return view
    }

    override fun onResume() {

        // Only the page the user is looking at restores the edit button. The cast assumes the host
        // is MainActivity.
        if (this.isVisibleToUser) {
            (activity as MainActivity).updateEditButton(true)
        }
        super.onResume()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        this.isVisibleToUser = isVisibleToUser
        if (isVisibleToUser) {
            // Records that the overview tab, position 0, is the current one.
            ControlFragment.tabposition = 0
        } else {
            // The hint can arrive before onCreateView has set tvEditStatus, so the instruction is
            // hidden only once it exists.
            if (::tvEditStatus.isInitialized) {
                tvEditStatus.visibility = View.GONE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("roominfodestroy->", "view called")
        if (!eventDisposable.isDisposed) {
            Log.d("roominfodisposed->", "yess")
            // clear disposes the subscription but keeps the composite usable, so the add in the
            // next onCreateView still works when the view is recreated.
            eventDisposable.clear()
        }
    }

}
