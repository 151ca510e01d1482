/*
 * Shows each Room as a card_room item titled with its name, and passes a tapped room to the
 * OnRoomSelectedListener given by the fragment.
 */
package com.proj.eden.client.roominfoadapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.proj.eden.R
import com.proj.eden.client.RoomInfoFragment
import com.proj.eden.model.db.Room

class SelectRoomAdapter(
        val rooms: List<Room>,
        val onRoomSelectedListener: RoomInfoFragment.OnRoomSelectedListener
) :
        RecyclerView.Adapter<SelectRoomAdapter.RoomInfoViewHolder>() {

    class RoomInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRoomTitle = itemView.findViewById<TextView>(R.id.tvRoomName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomInfoViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.card_room, parent, false)
        return RoomInfoViewHolder(view)
    }

    override fun onBindViewHolder(holder: RoomInfoViewHolder, position: Int) {
        // Lower-casing before capitalizing normalizes the case, so "LIVING ROOM" becomes "Living
        // room"; a null roomName leaves the title null.
        holder.tvRoomTitle?.text =
                rooms[position].roomName?.toLowerCase()?.capitalize()

        // Listener
        holder.itemView.setOnClickListener {
            // Uses the position captured when this item was bound and hands that Room to the
            // listener.
            onRoomSelectedListener.onRoomSelected(rooms[position])
        }
    }

    override fun getItemCount() = rooms.size
}
