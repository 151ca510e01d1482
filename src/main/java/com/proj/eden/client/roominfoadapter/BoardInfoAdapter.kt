/*
 * Lists each Board as a card with its title and a nested vertical list of its devices. The cards
 * share an edit state driven by ModuleMoveEvent messages on RxBus, and each bound card subscribes
 * to the bus. "Move" and "Delete" set the adapter-wide mode and show an unchecked selection
 * checkbox, "DisableOther" hides the unchecked boxes, and any other status clears and hides the
 * box. When the user checks a box, the card publishes "DisableOther" and reports the board to the
 * listener for the current mode; unchecking reports null and republishes the mode so every box
 * reappears.
 */
package com.proj.eden.client.roominfoadapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.R
import com.proj.eden.RxBus
import com.proj.eden.client.RoomInfoFragment
import com.proj.eden.events.ModuleMoveEvent
import com.proj.eden.model.db.Board
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class BoardInfoAdapter(
    val boards: List<Board>,
    val onBoardSelectedListener: RoomInfoFragment.OnBoardSelectedListener
) : RecyclerView.Adapter<BoardInfoAdapter.RoomInfoViewHolder>() {

    /**
     * Shared by all cards, not kept per row; only "Move" and "Delete" events set these flags, and
     * the checkbox listener reads them to choose onBoardMove or onBoardDelete. Other statuses
     * leave both flags as they were.
     */
    private var moveMode = false
    private var deleteMode = false

    class RoomInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Bus subscription of the item now bound to this holder, kept so it can be disposed before
         * a rebind or on recycle; without that, earlier subscriptions would keep changing the
         * reused view.
         */
        var modeSubscription: Disposable? = null
        val tvRoomTitle = itemView.findViewById<TextView>(R.id.tvRoomTitle)
        val rvSwitches = itemView.findViewById<RecyclerView>(R.id.rvSwitches)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomInfoViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.card_room_title, parent, false)
        return RoomInfoViewHolder(itemView)
    }

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: RoomInfoViewHolder, position: Int) {
        holder.tvRoomTitle?.text = boards[position].boardName?.toLowerCase()?.capitalize()
        val llm = LinearLayoutManager(holder.tvRoomTitle?.context, RecyclerView.VERTICAL, false)
        holder.rvSwitches?.layoutManager = llm
        // A new DeviceInfoAdapter is built on every bind, so the nested list shows the devices of
        // the board now at this position.
        val adapter = DeviceInfoAdapter(boards[position].devices)
        holder.rvSwitches.adapter = adapter

        var visibilitySwitch = false

        holder.modeSubscription?.dispose()
        // Events are observed on the main thread because the handler changes views.
        holder.modeSubscription = RxBus.listen(ModuleMoveEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<ModuleMoveEvent> {
                override fun accept(p0: ModuleMoveEvent?) {
                    visibilitySwitch = p0!!.editStatus.equals("Edit", ignoreCase = true)

                    if (p0.editStatus == "Move") {
                        moveMode = true
                        deleteMode = false
                    } else if (p0.editStatus == "Delete") {
                        moveMode = false
                        deleteMode = true
                    }

                    if (p0.editStatus == "Move" || p0.editStatus == "Delete") {
                        holder.itemView.findViewById<android.widget.CheckBox>(R.id.switch_button).isChecked =
                            false
                        holder.itemView.findViewById<android.widget.CheckBox>(R.id.switch_button).visibility =
                            View.VISIBLE
                    } else {
                        // DisableOther is published when one box is checked: every other card
                        // hides its box, and the checked card keeps its own visible.
                        if (p0.editStatus == "DisableOther") {
                            if (!holder.itemView.findViewById<android.widget.CheckBox>(R.id.switch_button).isChecked) {
                                holder.itemView.findViewById<android.widget.CheckBox>(R.id.switch_button).visibility =
                                    View.GONE
                            }
                        } else {
                            // Any other status, such as "Refresh" or "Edit", unchecks and hides
                            // the box but leaves moveMode and deleteMode unchanged.
                            holder.itemView.findViewById<android.widget.CheckBox>(R.id.switch_button).isChecked =
                                false
                            holder.itemView.findViewById<android.widget.CheckBox>(R.id.switch_button).visibility =
                                View.GONE
                        }
                    }
                }
            })

        // The isPressed check ignores changes made in code, such as isChecked = false in the bus
        // handler, so only a user touch reports a selection.
        holder.itemView.findViewById<android.widget.CheckBox>(R.id.switch_button)
            .setOnCheckedChangeListener { p0, p1 ->
                if (!p0!!.isPressed) return@setOnCheckedChangeListener

                if (p1) {
                    RxBus.publish(ModuleMoveEvent("DisableOther"))

                    if (moveMode) {
                        // The checked board is passed with true; if neither mode is set, only
                        // DisableOther is published.
                        onBoardSelectedListener.onBoardMove(boards[position], p1)
                    } else if (deleteMode) {
                        onBoardSelectedListener.onBoardDelete(boards[position], p1)
                    }
                } else {
                    // On uncheck, "Refresh" first hides every box, then the listener is told
                    // nothing is selected, and republishing the mode shows all boxes again,
                    // unchecked. In move mode the order is Refresh, onBoardMove(null, false), then
                    // Move.
                    RxBus.publish(ModuleMoveEvent("Refresh"))

                    if (moveMode) {
                        onBoardSelectedListener.onBoardMove(null, false)
                        RxBus.publish(ModuleMoveEvent("Move"))
                    } else if (deleteMode) {
                        onBoardSelectedListener.onBoardDelete(null, false)
                        RxBus.publish(ModuleMoveEvent("Delete"))
                    }
                }
            }


        // A row tap rebinds every row and sets this row's background to the unselected color.
        holder.itemView.setOnClickListener {
            notifyDataSetChanged()
            holder.itemView.context?.let {
                holder.itemView.setBackgroundColor(
                    ContextCompat.getColor(
                        it, R.color.unselected
                    )
                )
            }
        }

    }

    /**
     * Disposes the subscription when the holder is recycled, so the view gets no bus events until
     * it is bound again.
     */
    override fun onViewRecycled(holder: RoomInfoViewHolder) {
        super.onViewRecycled(holder)
        holder.modeSubscription?.dispose()
        holder.modeSubscription = null
    }

    override fun getItemCount(): Int {
        return boards.size
    }
}
