/*
 * Builds a three-level tree of rooms, boards and devices from the RealmController store and shows
 * it in a RecyclerView through a TreeViewAdapter, with one binder per level. Clicking a room or
 * board row writes a room id to the hosting ConfigurationActivity. addBoard, addDevice and the add
 * dialogs also write ids and names there, so that activity holds the selection that later screens
 * read. The settings image and the done button both call configureonClick, which swaps the two
 * header controls and flips the edit controls of the rows on screen. New rooms and boards come
 * from one shared input dialog, and room renames run in a Realm transaction that also pushes all
 * rooms to FirebaseController.
 */
package com.proj.eden.configuration.ui.activity.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.proj.eden.FirebaseController
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.configuration.ui.activity.ConfigurationActivity
import com.proj.eden.configuration.ui.activity.adapter.BoardNodeBinder
import com.proj.eden.configuration.ui.activity.adapter.DeviceNodeBinder
import com.proj.eden.configuration.ui.activity.adapter.RoomNodeBinder
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.db.Board
import com.proj.eden.model.db.Room
import com.proj.eden.string

import io.realm.Realm

import java.util.Arrays
import java.util.UUID

import tellh.com.recyclertreeview_lib.LayoutItemType
import tellh.com.recyclertreeview_lib.TreeNode
import tellh.com.recyclertreeview_lib.TreeViewAdapter

class DeviceConfigFragment : Fragment() {
    /**
     * Assigned in onCreateView by casting the context. addBoard, addDevice, editRoom and the
     * dialogs read it, so they must run after onCreateView or the lateinit access throws.
     */
    lateinit var activity: ConfigurationActivity
    var editmode = false
    /**
     * Holds only the root nodes, one per room, with boards and devices hanging below as children.
     * The same list is handed to the adapter and passed to refresh after every change.
     */
    val nodes: MutableList<TreeNode<*>> = ArrayList()
    lateinit var adapter: TreeViewAdapter
    /**
     * Home identifier from SharedPrefs. It stays empty until onCreateView runs and is sent with
     * every room rename.
     */
    var home_id: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_device_config, container, false)
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        activity = context as ConfigurationActivity
        home_id = SharedPrefs(activity).uniqueIdentifier
        Log.d("DeviceSharedHOme", home_id)
        val controller = RealmController.getInstance()

        // Builds the whole tree at once. For example, 2 rooms holding 3 boards in all, with 5
        // devices on those boards, give 2 root nodes and 8 descendants, in the order that allRooms
        // and each boards list return them.
        for (room in controller.allRooms) {
            val roomNode = TreeNode<LayoutItemType>(room)
            val boards = room.boards
            for (board in boards) {
                val boardNode = TreeNode<LayoutItemType>(board)
                roomNode.addChild(boardNode)
                for (device in board.devices)
                    boardNode.addChild(TreeNode<LayoutItemType>(device))
            }
            nodes.add(roomNode)
        }


        // The room and board binders receive this fragment, while the device binder takes no
        // arguments.
        val binders = Arrays.asList(RoomNodeBinder(this), BoardNodeBinder(this),
                DeviceNodeBinder())
        adapter = TreeViewAdapter(nodes, binders)

        rootView.findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(context)
        rootView.findViewById<RecyclerView>(R.id.rv).adapter = adapter
        adapter.setOnTreeNodeListener(
            object : TreeViewAdapter.OnTreeNodeListener {
                // For a board, the room comes from the parent node, so roomId names the room of
                // the last room or board clicked. Clicks on device rows change nothing.
                override fun onClick(node: TreeNode<*>, holder: RecyclerView.ViewHolder): Boolean {
                    val content = node.content
                    if (content is Room) {
                        activity.roomId = content.id
                    }
                    if (content is Board) {
                        val parent = node.parent?.content
                        if (parent is Room)
                            activity.roomId = parent.id;
                    }
                    return false
                }

                override fun onToggle(isExpand: Boolean, holder: RecyclerView.ViewHolder) {
                }
            })

        rootView.findViewById<ImageView>(R.id.fragment_device_config_setting).setOnClickListener {
            configureonClick(rootView)
        }

        rootView.findViewById<MaterialButton>(R.id.fragment_device_config_done).setOnClickListener {
            configureonClick(rootView)
        }

        rootView.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            showDialog("room")
        }

        return rootView
    }

    // Toggles the header buttons and the edit controls of every visible row
    private fun configureonClick(rootView: View) {
        // The done button's visibility serves as the edit-mode flag: GONE means edit mode is being
        // entered.
        if (rootView.findViewById<MaterialButton>(R.id.fragment_device_config_done).visibility == View.GONE) {
            rootView.findViewById<MaterialButton>(R.id.fragment_device_config_done).visibility = View.VISIBLE
            rootView.findViewById<ImageView>(R.id.fragment_device_config_setting).visibility = View.GONE
        } else {
            rootView.findViewById<MaterialButton>(R.id.fragment_device_config_done).visibility = View.GONE
            rootView.findViewById<ImageView>(R.id.fragment_device_config_setting).visibility = View.VISIBLE
        }

        // Only rows attached to the RecyclerView are visited. Each control flips from its own
        // current state rather than being set from the mode, and rows without a given control
        // return null and skip it. add_item becomes INVISIBLE rather than GONE, so it keeps its
        // space.
        var i = 0
        while (i < rootView.findViewById<RecyclerView>(R.id.rv).childCount) {
            val itemView = rootView.findViewById<RecyclerView>(R.id.rv).getChildAt(i)

            if (itemView.findViewById<ImageView>(R.id.edit) != null) {
                if (itemView.findViewById<ImageView>(R.id.edit).visibility == View.VISIBLE)
                    itemView.findViewById<ImageView>(R.id.edit).visibility = View.GONE
                else
                    itemView.findViewById<ImageView>(R.id.edit).visibility = View.VISIBLE
            }

            if (itemView.findViewById<ImageView>(R.id.delete) != null) {
                if (itemView.findViewById<ImageView>(R.id.delete).visibility == View.VISIBLE)
                    itemView.findViewById<ImageView>(R.id.delete).visibility = View.GONE
                else
                    itemView.findViewById<ImageView>(R.id.delete).visibility = View.VISIBLE
            }

            if (itemView.findViewById<Button>(R.id.add_item) != null) {
                if (itemView.findViewById<Button>(R.id.add_item).visibility == View.VISIBLE)
                    itemView.findViewById<Button>(R.id.add_item).visibility = View.INVISIBLE
                else
                    itemView.findViewById<Button>(R.id.add_item).visibility = View.VISIBLE
            }

            i++
        }
    }

    /**
     * A type of "room" creates a room; any other value is treated as a board to go under node.
     * With a null node the board is built but attached nowhere.
     */
    private fun showDialog(type: String, node: TreeNode<*>? = null) {
        val builder = AlertDialog.Builder(context, R.style.dialogStyle)
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_add, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        // show() comes first because the dialog's content, including the buttons looked up below,
        // is installed only once the dialog is shown.
        dialog.show()
        if (type == "room") {
            dialog.findViewById<MaterialButton>(R.id.dialog_add_save).setOnClickListener {
                Log.d("roomname ", "saa" + dialog.findViewById<EditText>(R.id.edittext).string())
                activity.roomName = dialog.findViewById<EditText>(R.id.edittext).string()
                val room = Room()
                room.roomName = dialog.findViewById<EditText>(R.id.edittext).string()
                val roomNode = TreeNode<LayoutItemType>(room)
                nodes.add(roomNode)
                adapter.refresh(nodes)
                // A random UUID string becomes the room id before saveRoom persists the room.
                val room_id = UUID.randomUUID().toString()
                room.id = room_id
                RealmController.getInstance().saveRoom(room)
                dialog.dismiss()
            }
        } else {
            dialog.findViewById<TextView>(R.id.dialog_add_title).setText("Enter board name")
            val input = EditText(activity)
            dialog.findViewById<MaterialButton>(R.id.dialog_add_save).setOnClickListener {
                val board = Board()
                board.boardName = dialog.findViewById<EditText>(R.id.edittext).string()
                val boardid = UUID.randomUUID().toString()
                board.board_id = boardid
                Log.d("boardname", ": " + board.boardName)
                val boardNode = TreeNode<LayoutItemType>(board)
                // The board is attached in memory to the room node that addBoard passed in, and
                // its name is copied to the activity.
                node?.addChild(boardNode)
                activity.boardName = board.boardName
                adapter.refresh(nodes)
                dialog.dismiss()
            }
        }
        // The cancel button only dismisses the dialog, for both room and board dialogs.
        dialog.findViewById<MaterialButton>(R.id.dialog_add_cancel).setOnClickListener {
            dialog.dismiss()
        }

    }

    /**
     * Expects a room node, and the cast throws for any other content. The room id is stored on the
     * activity before the board dialog opens.
     */
    fun addBoard(node: TreeNode<*>) {
        val room = node.content as Room
        activity.roomId = room.id
        showDialog("board", node)
    }

    fun addDevice(node: TreeNode<*>) {
        // The node must hold a Board, or the cast throws.
        val board = node.content as Board
        // Board id and name, and the board's own room, are set on the activity before
        // ButtonListFragment is shown as a child dialog.
        (node.parent?.content as? Room)?.let { activity.roomId = it.id }
        activity.boardId = board.id
        activity.boardName = board.boardName
        // Shown through childFragmentManager, so the dialog's lifetime is tied to this fragment.
        ButtonListFragment().show(childFragmentManager, null)
    }

    /**
     * Renames a room from a bare EditText dialog. On Save the new name is written and the room is
     * upserted by its key inside one Realm transaction.
     */
    fun editRoom(node: Room) {
        val input = EditText(activity)
        val alertDialog = androidx.appcompat.app.AlertDialog.Builder(activity)
                .setView(input).setPositiveButton("Save", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val controller = RealmController.getInstance()
                        val realm = controller.realm

                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                node.roomName = input.string()
                                realm.copyToRealmOrUpdate(node)
                                Log.d("DeviceHOme", home_id)
                                // Runs inside the transaction, after the upsert, and sends the
                                // full room list keyed by home_id.
                                FirebaseController().updateData(home_id, RealmController.getInstance().allRooms)
                                }

                        })

                        // Redraws the tree from nodes after the transaction has finished.
                        adapter.refresh(nodes)
                    }
                }).create()
        alertDialog.setTitle("Enter Board Name");
        alertDialog.show()
    }

}
