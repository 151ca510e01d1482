/*
 * Lists each Device as a card holding a two-column grid of its buttons, shown through
 * SwitchesAdapter. A SpanSizeLookup on the grid gives some buttons a full row, based on pinId and
 * the device type. The file also defines two item decorations that compute the spacing around list
 * and grid children from a pixel size.
 */
package com.proj.eden.client.roominfoadapter

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.R
import com.proj.eden.model.db.Device

class DeviceInfoAdapter(val devices: List<Device>) :
    RecyclerView.Adapter<DeviceInfoAdapter.RoomInfoViewHolder>() {

    class RoomInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rvDevices = itemView.findViewById<RecyclerView>(R.id.rvDevices)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomInfoViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.card_devices, parent, false)
        return RoomInfoViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RoomInfoViewHolder, position: Int) {

        // The grid has two spans, so a span size of 2 fills a row and 1 fills half of it.
        val gridLayoutManager = GridLayoutManager(holder.rvDevices?.context!!, 2, RecyclerView.VERTICAL, false)
        val buttons = devices[position].buttons

        val adapter = SwitchesAdapter(buttons,devices[position])

        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Pin 16 is full width on any device, pin 1 on EDEN_S4F1 and EDEN_S6F1, and pins 1 and
            // 2 on EDEN_S8F2; every other button takes one column. On an EDEN_S8F2, pinIds 1, 2,
            // 3, 4 get spans 2, 2, 1, 1: two full rows, then one shared row.
            override fun getSpanSize(p0: Int): Int {
                if( buttons[p0].pinId==16){
                    return 2 //means fullwidth
                }else if(devices[position].type!="" && (devices[position].type=="EDEN_S4F1" || devices[position].type=="EDEN_S6F1") && buttons[p0].pinId==1){
                    return 2 //means fullwidth
                }else if (devices[position].type!="" && devices[position].type=="EDEN_S8F2" && (buttons[p0].pinId==1 || buttons[p0].pinId==2)){
                    return 2 //means fullwidth
                }
                return 1
            }

        }
        holder.rvDevices?.layoutManager = gridLayoutManager

        val largePadding = holder.rvDevices.context.resources.getDimensionPixelSize(R.dimen.grid_layout_margin);

        holder.rvDevices.adapter = adapter

    }
    /**
     * Each child gets spaceHeight on its left, right and bottom, and on top only at adapter
     * position 0, so neighbouring items are one spaceHeight apart, not two.
     */
    class MarginItemDecoration(private val spaceHeight: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View,
            parent: RecyclerView, state: RecyclerView.State
        ) {
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spaceHeight
            }
            outRect.left = spaceHeight
            outRect.right = spaceHeight
            outRect.bottom = spaceHeight
        }
    }

    /**
     * Divides spacing among the spanCount columns of a grid, counting positions after the first
     * headerNum adapter items.
     */
    class GridSpacingItemDecoration(
        var spanCount: Int,
        var spacing: Int,
        var includeEdge: Boolean,
        var headerNum: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Header positions get zero offsets, and so does a view with no adapter position, for
            // which getChildAdapterPosition returns -1.
            val position = parent.getChildAdapterPosition(view) - headerNum // item position
            if (position >= 0) {
                val column = position % spanCount // item column
                // With includeEdge, the outer edges also get spacing. For spacing 12 and 2
                // columns, column 0 gets left 12 and right 6, and column 1 gets left 6 and right
                // 12, so every gap and edge is 12 px. Only the first row gets a top offset; every
                // item gets a bottom one.
                if (includeEdge) {
                    outRect.left = spacing - column * spacing / spanCount // spacing - column * ((1f / spanCount) * spacing)
                    outRect.right = (column + 1) * spacing / spanCount // (column + 1) * ((1f / spanCount) * spacing)
                    if (position < spanCount) { // top edge
                        outRect.top = spacing
                    }
                    outRect.bottom = spacing // item bottom
                } else {
                    // Without edges, the same numbers give column 0 left 0 and right 6, and column
                    // 1 left 6 and right 0. Rows after the first get top spacing, so inner gaps
                    // equal spacing and the outer edges stay bare.
                    outRect.left = column * spacing / spanCount // column * ((1f / spanCount) * spacing)
                    outRect.right = spacing - (column + 1) * spacing / spanCount // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                    if (position >= spanCount) {
                        outRect.top = spacing // item top
                    }
                }
            } else {
                outRect.left = 0
                outRect.right = 0
                outRect.top = 0
                outRect.bottom = 0
            }
        }
    }
    override fun getItemCount(): Int {
        return devices.size
    }
}
