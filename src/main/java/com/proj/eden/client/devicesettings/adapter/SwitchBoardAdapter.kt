/*
 * Middle level of the room, board and device nesting. Each card shows one board's name and an
 * inner vertical RecyclerView that lists that board's devices through a new DevicesAdapter.
 * RoomsAdapter creates one instance per room it binds.
 */
package com.proj.eden.client.devicesettings.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.R
import com.proj.eden.model.db.Board

class SwitchBoardAdapter(val boards: List<Board>) :
    RecyclerView.Adapter<SwitchBoardAdapter.RoomInfoViewHolder>() {

    class RoomInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRoomTitle: TextView? = itemView.findViewById(R.id.tvBoardTitle)
        val rvDevices: RecyclerView = itemView.findViewById(R.id.rvDevices)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomInfoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_switch_board, parent, false)
        return RoomInfoViewHolder(view)
    }

    override fun getItemCount() = boards.size

    override fun onBindViewHolder(holder: RoomInfoViewHolder, position: Int) {
        // Same normalisation as room titles: "MAIN BOARD" becomes "Main board", and a null
        // boardName gives null text.
        holder.tvRoomTitle?.text = boards[position].boardName?.toLowerCase()?.capitalize()
        val layoutManager = LinearLayoutManager(holder.tvRoomTitle?.context, RecyclerView.VERTICAL, false)
        holder.rvDevices?.layoutManager = layoutManager
        // A fresh adapter on each bind ties the inner list to this board only, so a recycled card
        // shows the new board's devices rather than the old ones.
        val devicesAdapter = DevicesAdapter(boards[position].devices)
        holder.rvDevices.adapter = devicesAdapter
    }

}
