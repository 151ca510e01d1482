/*
 * Draws Device nodes of a tree view as adapter_item_device rows that show only the device's
 * deviceUid, with no click handling.
 */
package com.proj.eden.configuration.ui.activity.adapter

import android.view.View
import android.widget.TextView
import com.proj.eden.R
import com.proj.eden.model.db.Device
import tellh.com.recyclertreeview_lib.TreeNode
import tellh.com.recyclertreeview_lib.TreeViewBinder

class DeviceNodeBinder : TreeViewBinder<DeviceNodeBinder.ViewHolder>(){
    override fun bindView(holder: ViewHolder, position: Int, node: TreeNode<*>) {
        val any = node.content
        if(any is Device){
            holder.tvName.text = any.deviceUid
        }
    }

    override fun provideViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }

    override fun getLayoutId(): Int {
        return R.layout.adapter_item_device
    }

    /**
     * The device_name id must exist in the layout from getLayoutId, because the cast throws when
     * the lookup returns null.
     */
    class ViewHolder constructor(rootView: View) : TreeViewBinder.ViewHolder(rootView) {
        var tvName = rootView.findViewById(R.id.device_name) as TextView
    }

}
