/*
 * Shows each RgbModel in sceneList as a scene card with its name and a delete icon. Taps go to the
 * OnSceneClickListener: the icon calls onDelete with the item and its position, and the rest of
 * the row calls onDetails.
 */
package com.proj.eden.client.rgbcontroller.scenelist

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.R
import com.proj.eden.model.RgbModel

class SceneListAdapter(
    private val activity: Activity,
    private val sceneList: List<RgbModel>,
    private val onSceneClickListener: SceneListActivity.OnSceneClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Every row reports this one view type, so onCreateViewHolder ignores viewType and always
         * inflates the scene card.
         */
        private const val TYPE_ITEM = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_card_scene_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return sceneList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Log.e("TAG", "onBindViewHolder: ${sceneList[position].isSelected}")
        // A null n leaves the name blank; otherwise it is lowercased and then its first letter
        // uppercased, so "LIVING ROOM" shows as "Living room".
        holder.itemView.findViewById<TextView>(R.id.tvSceneName).text =
            sceneList[position].n?.toLowerCase()?.capitalize()

        // Both listeners are set again on each bind, replacing those of the row's previous item,
        // and they use the position captured when the row was bound.
        holder.itemView.findViewById<ImageView>(R.id.ivDelete).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                onSceneClickListener.onDelete(sceneList[position], position)
            }
        })

        holder.itemView.setOnClickListener {
            onSceneClickListener.onDetails(sceneList[position])
        }
    }


    override fun getItemViewType(position: Int): Int {
        return TYPE_ITEM
    }


    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivDelete: ImageView

        init {
            ivDelete = itemView.findViewById(R.id.ivDelete)
        }
    }
}
