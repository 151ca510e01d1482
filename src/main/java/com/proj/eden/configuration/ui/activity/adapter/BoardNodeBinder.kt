/*
 * Draws Board nodes of a tree view. getLayoutId names the row layout, provideViewHolder looks up
 * its name label and add button, and bindView fills them in. The add button hands its tree node to
 * the fragment given at construction, whose addDevice takes it from there.
 */
package com.proj.eden.configuration.ui.activity.adapter

import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.configuration.ui.activity.fragments.DeviceConfigFragment
import com.proj.eden.model.db.Board
import tellh.com.recyclertreeview_lib.TreeNode
import tellh.com.recyclertreeview_lib.TreeViewBinder

class BoardNodeBinder constructor(deviceConfigFragment: DeviceConfigFragment) : TreeViewBinder<BoardNodeBinder.ViewHolder>() {

    var deviceConfigFragment = deviceConfigFragment
    override fun bindView(holder: ViewHolder, position: Int, node: TreeNode<*>) {
        val any = node.content
        // Content that is not a Board leaves the row's views untouched.
        if(any is Board){
            holder.tvName.text = any.boardName
            // Set again on every bind, so a recycled row reports the node it now shows.
            holder.addDevice.setOnClickListener({

                deviceConfigFragment.addDevice(node)
            })
        }
    }

    override fun provideViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }

    override fun getLayoutId(): Int {
        return R.layout.adapter_item_board
    }

    class ViewHolder constructor(rootView: View) : TreeViewBinder.ViewHolder(rootView) {
        var tvName = rootView.findViewById(R.id.board_name) as TextView
        var addDevice = rootView.findViewById<MaterialButton>(R.id.add_item)

    }
}
