package com.proj.eden.client.rgbcontroller.customscene.fragment

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.R

/**
 * Draws one slot per list entry, where an empty string is an unfilled slot and any other value is
 * a hex color without "#"; isEditable controls whether add and remove icons appear, and the
 * listener receives the tapped slot's adapter position.
 */
class ColorSelectorAdapter(
    private val activity: Activity,
    private val isEditable: Boolean,
    private var stringArrayList: List<String?>,
    private val onItemClickListener: FragmentChooseColor.OnItemSelectedListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_color_select_item, parent, false)
        return ItemViewHolder(v)
    }

    override fun getItemCount(): Int {
        return stringArrayList.size
    }

    /**
     * Three outcomes: an empty editable slot shows only the add icon, an empty read-only slot
     * shows nothing, and a filled slot shows its swatch plus the remove icon when editable.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            when {
                stringArrayList[position] == "" -> {
                    if (isEditable)
                        with(holder) {
                            ivAdd.visibility = View.VISIBLE
                            view.visibility = View.GONE
                            ivRemove.visibility = View.GONE
                        }
                    else
                        with(holder) {
                            ivAdd.visibility = View.GONE
                            view.visibility = View.GONE
                            ivRemove.visibility = View.GONE
                        }
                }
                else -> {
                    with(holder) {
                        view.visibility = View.VISIBLE
                        ivAdd.visibility = View.GONE
                        if (isEditable)
                            ivRemove.visibility = View.VISIBLE
                        else
                            ivRemove.visibility = View.GONE
                        // parseColor needs the "#RRGGBB" form, so for example "FF0000" becomes
                        // "#FF0000" and paints the swatch red.
                        view.setBackgroundColor(Color.parseColor("#" + stringArrayList[position]))
                    }
                }
            }
            // Listeners are rebound on every bind so a recycled holder reports the position it now
            // shows; hidden icons cannot be tapped, so only the visible action can fire.
            with(holder) {
                ivAdd.setOnClickListener { onItemClickListener.onAddColor(position) }
                ivRemove.setOnClickListener { onItemClickListener.onRemoveColor(position) }
            }
        }
    }

    /**
     * Every row returns the same type, so any holder can be recycled for any position.
     */
    override fun getItemViewType(position: Int): Int {
        return TYPE_ITEM
    }

    /**
     * Caches the add icon, the remove icon and the color swatch so binding avoids repeated view
     * lookups.
     */
    private inner class ItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var ivAdd: ImageView = itemView.findViewById(R.id.ivAdd)
        var ivRemove: ImageView = itemView.findViewById(R.id.ivClear)
        var view: View = itemView.findViewById(R.id.viewSelectedColor)

    }

    companion object {
        private const val TYPE_ITEM = 2
    }

}
