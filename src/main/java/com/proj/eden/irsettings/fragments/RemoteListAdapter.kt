/*
 * Shows a room's IR remotes as a list whose final slot is an "add remote" button. Tapping a remote
 * card loads its stored IR record by code, starts AwsIRServiceClass and opens the remote screen
 * for that record's type. Tapping a delete icon opens a confirm dialog, removes the device and its
 * local remote from Realm, drops the row from RemoteFragment.list and pushes every room to
 * Firebase. Tapping the last slot opens DeviceSelectActivity with the device, room and home ids.
 * Click handlers also set the static flags MainActivity.remote_check and AddDeviceActivity.state
 * before moving on.
 */
package com.proj.eden.irsettings.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.proj.eden.FirebaseController
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.client.MainActivity
import com.proj.eden.client.MiRemoteActivity
import com.proj.eden.client.MusicSystemRemoteActivity
import com.proj.eden.client.RemoteAcActivity
import com.proj.eden.client.RemoteTvActivity
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.irsettings.AddDeviceActivity
import com.proj.eden.irsettings.DeviceSelectActivity
import com.proj.eden.model.ir.DeviceIR
import com.proj.eden.service.AwsIRServiceClass

class RemoteListAdapter(var deviceUId: String, var list: List<DeviceIR>, var homeid: String, var room_id: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigned from the parent in onCreateViewHolder. Every click handler reads it, and
     * RecyclerView always creates a holder before binding it, so the value is set by the time a
     * listener runs.
     */
    lateinit var context: Context
    /**
     * One animation object, from full to half opacity, is shared by every view that gets tapped in
     * this list.
     */
    var buttonClick: AlphaAnimation = AlphaAnimation(1f, 0.5f)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context

        // getItemViewType returns 0 for every position except the last.
        if(viewType==0){
            var view = LayoutInflater.from(context).inflate(R.layout.adapter_remote_item, parent, false)
            return ViewHolder(view)

        }
        else{
            var view = LayoutInflater.from(context).inflate(R.layout.item_create_scenario,parent,false)

            return CreateScenaioViewHolder(view)
        }

    }

    // The last position holds the "add remote" item
    override fun getItemViewType(position: Int): Int {
        // With 4 items, positions 0 to 2 give 0 and position 3 gives 1. With 1 item, that single
        // entry becomes the add slot. An empty list makes getItemCount 0, so this method is never
        // called.
        return if(position!=list.size-1) 0
        else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is ViewHolder) {
            // Lowercases the whole name and then capitalizes its first letter, so "LIVING TV" is
            // shown as "Living tv".
            holder.remote.setText(list[position].appliance_name.lowercase().capitalize())
            // The name is read back from the view, so the delete dialog shows the same formatted
            // text as the row.
            val deviceName = holder.remote.getText().toString()

            holder.card_View.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    holder.card_View.startAnimation(buttonClick)
                    val realmController = RealmController.getInstance()
                    // The position captured at bind time picks the row's code. That code is the
                    // key used to fetch the stored IR record whose type and brand choose the
                    // screen below.
                    val ir = realmController.getdeviceIRbyId(list[position].code)
                    MainActivity.remote_check = true
                    AddDeviceActivity.state = false
                    val service = Intent(context, AwsIRServiceClass::class.java)
                    // The service is started on every tap, before any type is checked.
                    context.startService(service)

                    // The MI check must come before the generic tv branch, or an MI tv would open
                    // RemoteTvActivity. Types outside tv, settopbox, musicsystem and ac open nothing,
                    // though the service was already started above.
                    if (ir.type.contentEquals("tv") && ir.brand.contentEquals("MI")) {
                        AwsIRServiceClass.start(context)
                        val intent = Intent(context, MiRemoteActivity::class.java)
                        intent.putExtra("device_name", ir.appliance_name)
                        context.startActivity(intent)
                    } else if (ir.type.contentEquals("tv") || ir.type
                            .contentEquals("settopbox")
                    ) {
                        AwsIRServiceClass.start(context)
                        val intent = Intent(context, RemoteTvActivity::class.java)
                        // room_name is always sent as an empty string from this adapter.
                        intent.putExtra("room_name","")
                        intent.putExtra("device_name", ir.appliance_name)
                        intent.putExtra("id", ir.code)
                        intent.putExtra("type", ir.type)
                        context.startActivity(intent)
                    } else if (ir.type.contentEquals("musicsystem")) {
                        AwsIRServiceClass.start(context)
                        val intent = Intent(context, MusicSystemRemoteActivity::class.java)
                        intent.putExtra("room_name", "")
                        intent.putExtra("device_name", ir.appliance_name)
                        intent.putExtra("id", ir.code)
                        context.startActivity(intent)
                    } else if (ir.type.contentEquals("ac")) {
                        AwsIRServiceClass.start(context)
                        val intent = Intent(context, RemoteAcActivity::class.java)
                        intent.putExtra("room_name", "")
                        intent.putExtra("device_name", ir.appliance_name)
                        intent.putExtra("id", ir.code)
                        context.startActivity(intent)
                    }
                }
            })
            // The delete icon builds a dialog from dialog_scenario_delete and reuses its scene
            // title and name fields for the remote.
            holder.image_view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    holder.image_view.startAnimation(buttonClick)
                    val builder = AlertDialog.Builder(context, R.style.dialogStyle)

                    val inflater =
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val builderView = inflater.inflate(R.layout.dialog_scenario_delete, null)

                    builder.setView(builderView)
                    val dialog = builder.create()

                    dialog.show()
                    // findViewById on the dialog only works after show(), because the content view
                    // is inflated and attached at that point.
                    dialog.findViewById<TextView>(R.id.dialog_scene).setText("Delete Remote :")

                    dialog.findViewById<TextView>(R.id.dialog_scene_name).setText(deviceName)
                    dialog.findViewById<MaterialButton>(R.id.dialog_scene_delete)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                dialog.findViewById<MaterialButton>(R.id.dialog_scene_delete)
                                    .startAnimation(buttonClick)
                                Log.d("delete click", "executed")
                                Log.d("delete name",deviceName)
                                AddDeviceActivity.state = false

                                // The room lookup result is not stored or used.
                                RealmController.getInstance().getRoomIR(room_id)
                                val dev_id = list[position].id
                                // The device is deleted by its id, and then the local remote is
                                // deleted by its code, so both keys are read from the same row.
                                RealmController.getInstance().deleteirdevice(dev_id)
                                val rem_id = list[position].code
                                RealmController.getInstance().deleteLocalRemote(rem_id)
                                // The row is removed from the companion list in RemoteFragment.
                                // notifyDataSetChanged then rebinds every row, which refreshes the
                                // positions captured by all listeners.
                                RemoteFragment.list.removeAt(position)
                                notifyDataSetChanged()
                                dialog.dismiss()

                                holder.image_view.getContext().let {
                                    // Uses the icon's own context to record in SharedPrefs that a
                                    // remote was deleted.
                                    SharedPrefs(it).putRemoteDeleteStatus(true)
                                }
                                var firebaseController = FirebaseController()
                                // Sends every room held in Realm to Firebase under homeid, not
                                // only the room that changed.
                                firebaseController.updateData(homeid,RealmController.getInstance().allRooms)

                                (Toast.makeText(context,"Please reopen the app to see changes.",Toast.LENGTH_LONG)).show()
                                notifyDataSetChanged()
                                   }
                        })
                    dialog.findViewById<MaterialButton>(R.id.dialog_scene_cancel)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                dialog.findViewById<MaterialButton>(R.id.dialog_scene_cancel)
                                    .startAnimation(buttonClick)
                                dialog.dismiss()
                            }
                        })
                }
            })
        }
        else if(holder is CreateScenaioViewHolder){
            holder.create.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    holder.create.startAnimation(buttonClick)
                    AddDeviceActivity.state = false
                    // Resolves room_id to the stored room so that the intent carries that room's
                    // id field.
                    val proom = (RealmController.getInstance()).getRoomIR(
                        room_id
                    )
                    // This screen receives the hardware device id, the room id and the home id
                    // under the extra keys below.
                    val intent = Intent(context, DeviceSelectActivity::class.java)
                    intent.putExtra("device_id",deviceUId)
                    intent.putExtra("room_id", proom.id)
                    intent.putExtra("home_id", homeid)


                    Log.e("TAG", "onBindViewHolder: device "+deviceUId )

                    context.startActivity(intent)

                }

            })
        }
    }

    /**
     * The count includes the add slot, because that slot is the last element of list itself.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Holder for a remote row. It looks up the name, card and delete views once, when the holder
     * is created.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var remote: TextView

        var card_View: CardView
        var image_view: ImageView

        init {
            remote = itemView.findViewById(R.id.remote_name)
            card_View = itemView.findViewById(R.id.card_view)
            image_view = itemView.findViewById(R.id.remote_delete)
        }
    }
    /**
     * Holder for the final add slot. Only its create image carries a click listener.
     */
    class CreateScenaioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var create : ImageView =
            itemView.findViewById(R.id.create)

    }
}
