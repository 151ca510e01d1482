/*
 * Shows RGB scenes in a RecyclerView, with an add-scene cell at position 0 and then one cell per
 * RgbModel, so each scene's list index is its position minus one. Clicks on a scene and on the add
 * cell go to the OnSceneClickListener that the activity passes in. The adapter keeps no selection
 * state of its own and reads isSelected from each model on every bind. The add cell is collapsed
 * once the list holds 10 or more scenes.
 */
package com.proj.eden.client.rgbcontroller

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.proj.eden.R
import com.proj.eden.model.RgbModel
import com.skyfishjy.library.RippleBackground

import java.util.Locale

class RgbSceneAdapter(
    private val activity: Activity,
    private val stringArrayList: List<RgbModel>,
    private val onSceneClickListener: RgbControllerActivity.OnSceneClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * getItemViewType returns TYPE_FOOTER only for position 0, so this cell sits at the top of
         * the list.
         */
        private const val TYPE_FOOTER = 1
        private const val TYPE_ITEM = 2
    }



    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any view type other than TYPE_FOOTER inflates a scene item.
        val viewHolder = when (viewType) {
            TYPE_FOOTER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_rgb_scene_add, parent, false)
                FooterViewHolder(view)
            } else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_rgb_scene_item, parent, false)
                ItemViewHolder(view)
            }
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        // The extra slot is for the add cell, so 3 scenes give 4 cells.
        return stringArrayList.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FooterViewHolder) {
            // With fewer than 10 scenes the add cell is shown and wired to onAddNewSceneSelected;
            // at 10 or more it is collapsed to zero size.
            if (stringArrayList.size < 10) {
                Log.e("TAG", "onBindViewHolder: inside" + stringArrayList.size)
                holder.setVisibility(true)
                holder.layoutAddNewScene.setOnClickListener(object :View.OnClickListener {
                    override fun onClick(p0: View?) {
                        onSceneClickListener.onAddNewSceneSelected()
                    }

                })
            } else {
                (holder as FooterViewHolder).setVisibility(false)
            }
        } else if(holder is ItemViewHolder) {
            // The position is shifted by one to skip the add cell, so position 1 binds
            // stringArrayList[0].
            if (stringArrayList[position-1].isSelected) {
                holder.itemView.findViewById<TextView>(R.id.tvFirstLetter).setTextColor(holder.itemText.context.resources.getColor(R.color.selected))
                // A selected scene gets colour 0, which is fully transparent in ARGB, and a
                // running ripple. Otherwise the card colour comes from c1 with "#" prefixed, and
                // Color.parseColor throws if the result is not a valid colour.
                holder.itemView.findViewById<CardView>(R.id.containerCard).setCardBackgroundColor(0)
                holder.itemView.findViewById<RippleBackground>(R.id.rippleBackground).startRippleAnimation()
            } else {
                holder.itemView.findViewById<TextView>(R.id.tvFirstLetter).setTextColor(holder.itemText.context.resources.getColor(R.color.white))
                holder.itemView.findViewById<CardView>(R.id.containerCard).setCardBackgroundColor(Color.parseColor("#" + stringArrayList[position-1].c1))
                holder.itemView.findViewById<RippleBackground>(R.id.rippleBackground).stopRippleAnimation()
            }
            // The name is lowercased and then capitalized, so "LIVING ROOM" becomes "Living room";
            // a null n gives null text.
            holder.itemText.text = stringArrayList[position - 1].n?.lowercase(Locale.getDefault())?.capitalize()
            holder.tvFirstName.text =
                stringArrayList[position - 1].n?.lowercase(Locale.getDefault())?.capitalize()?.take(1)
            // The listener captures this bind's position and passes the model's current
            // isSelected, so the activity decides how to toggle.
            holder.itemView.setOnClickListener {
                onSceneClickListener.onSceneSelected(
                    stringArrayList[position - 1],
                    stringArrayList[position - 1].isSelected
                )
            }
        }
    }


    override fun getItemViewType(position: Int): Int {
        if(position == 0) {
            return TYPE_FOOTER
        } else {
            return TYPE_ITEM
        }
    }

    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemText: TextView = itemView.findViewById(R.id.tvSceneName)
        var tvFirstName: TextView = itemView.findViewById(R.id.tvFirstLetter)

    }

    private inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var layoutAddNewScene: LinearLayout = view.findViewById(R.id.addScene)

        /**
         * Hiding sets GONE along with a zero width and height so the list leaves no gap. Showing
         * restores MATCH_PARENT height and WRAP_CONTENT width. The params are assigned back so
         * that the change takes effect.
         */
        fun setVisibility(isVisible: Boolean) {
            val params = itemView.layoutParams as RecyclerView.LayoutParams
            if (isVisible) {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                itemView.visibility = View.VISIBLE
            } else {
                itemView.visibility = View.GONE
                params.height = 0
                params.width = 0
            }
            itemView.layoutParams = params
        }
    }
}
