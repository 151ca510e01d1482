/*
 * Draws Room nodes of a tree view with a name label, an add button and an edit icon, all found in
 * adapter_item_room. Clicks go to the DeviceConfigFragment given at construction: the add button
 * passes the whole tree node to addBoard, while the edit icon passes only the Room to editRoom.
 */
package com.proj.eden.configuration.ui.activity.adapter

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.proj.eden.R
import com.proj.eden.configuration.ui.activity.fragments.DeviceConfigFragment
import com.proj.eden.model.db.Room
import tellh.com.recyclertreeview_lib.TreeNode
import tellh.com.recyclertreeview_lib.TreeViewBinder

class RoomNodeBinder constructor(fragment: DeviceConfigFragment) : TreeViewBinder<RoomNodeBinder.ViewHolder>() {
    var fragment : DeviceConfigFragment = fragment
    override fun bindView(holder: ViewHolder, position: Int, node: TreeNode<*>) {
        val any = node.content
        // Both listeners are replaced on each bind, so a recycled row acts on the node and Room it
        // now shows.
        if(any is Room){
            holder.tvName.text = any.roomName
            holder.addBoard.setOnClickListener({
                fragment.addBoard(node)
            })

            holder.editBoard.setOnClickListener({
                fragment.editRoom(any)
            })
        }
    }

    override fun provideViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }

    override fun getLayoutId(): Int {
        return R.layout.adapter_item_room
    }

    class ViewHolder constructor(rootView: View) : TreeViewBinder.ViewHolder(rootView) {
        var tvName = rootView.findViewById<TextView>(R.id.room_name)
        var addBoard = rootView.findViewById<Button>(R.id.add_item)
        var editBoard = rootView.findViewById<ImageView>(R.id.edit)

    }
}
