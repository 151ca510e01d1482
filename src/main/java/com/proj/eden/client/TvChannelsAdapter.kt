/*
 * Shows the saved channels as selectable cards, each with a name, an image resource and a tick
 * mark drawn from the channel's own tick flag. Tapping a card flips the tick on screen, flips the
 * channel's tick flag and adds or removes that card's position in selectedlist, so all three
 * change together on each tap.
 */
package com.proj.eden.client

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.R
import com.proj.eden.model.ir.ChannelIR
import com.proj.eden.model.ir.FavouritesIR

class TvChannelsAdapter(private val channellist: FavouritesIR) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    lateinit var context: Context
    /**
     * Assigned only in onCreateViewHolder, so reading it before the first view holder exists
     * throws UninitializedPropertyAccessException.
     */
    lateinit var list: FavouritesIR
    /**
     * Positions toggled on through this adapter, kept as decimal strings such as "3"; it starts
     * empty even when some channels already have tick set.
     */
    var selectedlist=ArrayList<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
          context=parent.context
        list=channellist
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_tvchannel_adapter, parent,false))
    }

    override fun getItemCount(): Int {
         return channellist.list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if(holder is ViewHolder){

            // A null entry skips all binding for this holder.
            val channel = channellist.list[position] as ChannelIR?

                channel?.let {
                    holder.name.text=it.channelname
                    holder.image.setImageResource(it.channelid)

                    if(channel.tick) {
                        holder.tick.visibility=View.VISIBLE
                    }
                    else{
                        holder.tick.visibility=View.GONE
                   }
                    // Toggle the selection of this channel
                    holder.card.setOnClickListener {
                        // The tick's visibility, not channel.tick, picks the direction; both are
                        // set together below, so they agree after each tap. Removing a position
                        // that was never added leaves selectedlist unchanged.
                        if(holder.tick.visibility==View.VISIBLE){
                            holder.tick.visibility=View.GONE
                            selectedlist.remove(position.toString())
                            channel.tick=false
                        }
                        else {
                            holder.tick.visibility = View.VISIBLE
                            selectedlist.add(position.toString())
                            channel.tick=true
                        }

                    }


                }

        }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        var tick=itemView.findViewById(R.id.channel_tick) as ImageView
        var card=itemView.findViewById(R.id.channel_card) as CardView
        var image = itemView.findViewById(R.id.channel_image) as ImageView
        var name=itemView.findViewById(R.id.channel_name) as TextView

    }
}
