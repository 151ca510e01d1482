/*
 * Top level of a nested list. Each room card shows the room name and holds an inner vertical
 * RecyclerView, where a SwitchBoardAdapter lists that room's boards and each board in turn gets a
 * DevicesAdapter. Every bind builds a new layout manager and adapter for the inner list, so a
 * recycled card never keeps the previous room's boards.
 */
package com.proj.eden.client.devicesettings.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.R
import com.proj.eden.model.db.Room

class RoomsAdapter(val rooms: List<Room>) :
    RecyclerView.Adapter<RoomsAdapter.RoomInfoViewHolder>() {

    class RoomInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRoomTitle: TextView? = itemView.findViewById(R.id.roomTitle)
        val rvSwitches: RecyclerView = itemView.findViewById(R.id.rvSwitchBoards)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomInfoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_rooms, parent, false)

        return RoomInfoViewHolder(view)
    }

    override fun getItemCount() = rooms.size

    override fun onBindViewHolder(holder: RoomInfoViewHolder, position: Int) {
        // Lowercasing before capitalize turns "LIVING ROOM" into "Living room", and a null
        // roomName leaves null text.
        holder.tvRoomTitle?.text = rooms[position].roomName?.toLowerCase()?.capitalize()
        val layoutManager = LinearLayoutManager(holder.tvRoomTitle?.context, RecyclerView.VERTICAL, false)
        holder.rvSwitches?.layoutManager = layoutManager
        val switchBoardAdapter = SwitchBoardAdapter(rooms[position].boards)
        holder.rvSwitches.adapter = switchBoardAdapter
    }

}
