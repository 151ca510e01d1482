/*
 * Shows favourite channels as cards; tapping one sends that channel to a device through
 * CloudIRFavouriteService and reports the outcome with a toast. Each tap starts the service with
 * the key, device id, brand and channel name as extras, then subscribes to IRFavouriteSubsClass
 * events on RxBus and waits for a reply naming the same device and channel. A main-looper timer
 * ends each wait after 3500 ms: with no matching reply it shows a connectivity message, and it
 * always disposes the subscription. Each tap opens its own subscription and timer, so a matching
 * event reaches every wait still open.
 */
package com.proj.eden.client

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.R
import com.proj.eden.RxBus
import com.proj.eden.model.ir.ChannelIR
import com.proj.eden.model.ir.FavouritesIR
import com.proj.eden.service.irconfig.ir.CloudIRFavouriteService
import com.proj.eden.service.irconfig.ir.IRFavouriteSubsClass
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class TvFavouritesAdapter(private val channellist: FavouritesIR,val deviceid:String,val brand:String,val key:String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
          context=parent.context

        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_tvchannel_adapter, parent,false))
    }

    override fun getItemCount(): Int {
        return channellist.list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is ViewHolder){

            // One animation object per bind, reused by every tap on this card.
            val animation1 = AlphaAnimation(1f, 0.5f)

            val x= channellist.list[position] as ChannelIR?
            x?.let {
                // Lowercases and then capitalizes the first letter, so "ESPN" is shown as "Espn".
                holder.name.text=x?.channelname?.lowercase()?.capitalize()
                holder.image.setImageResource(x.channelid)


                holder.card.setOnClickListener {
                    holder.card.startAnimation(animation1);
                    val intent = Intent(context, CloudIRFavouriteService::class.java)
                    intent.putExtra("key",key)
                    intent.putExtra("deviceid",deviceid)
                    intent.putExtra("brand",brand)
                    intent.putExtra("channel",x.channelname)
                    context.startService(intent);
                    // Set by the subscriber and read by the timer. Both run on the main looper, so
                    // they never run at the same moment.
                    var check:Boolean=false

                    var dispose: Disposable=RxBus.listen(IRFavouriteSubsClass::class.java)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { irfsc->

                            Log.d("event channel",irfsc.channel)
                            Log.d("event device",irfsc.deviceid)

                            // Events for any other device or channel are ignored. Only a match on
                            // both sets check and shows a toast: "pass" gives the success toast,
                            // and any other result gives the failure toast.
                            if(irfsc.deviceid.contentEquals(deviceid)) {
                                if(irfsc.channel.contentEquals(x.channelname)){
                                    check=true
                                    Log.d("event result",irfsc.result)

                                if (irfsc.result.contentEquals("pass")) {
                                    Toast.makeText(context, "${x.channelname!!.uppercase()} Pressed", Toast.LENGTH_SHORT).show()


                                } else {
                                    Toast.makeText(context, "Something went wrong.Please Try again", Toast.LENGTH_SHORT).show()
                                }
                            }


                        }}


                    // Report a failure if no matching result arrives in time
                    Handler(Looper.getMainLooper()).postDelayed(Runnable {
                        if(!check){
                            Toast.makeText(context,"Check your Internet Connection",Toast.LENGTH_SHORT).show()

                        }
                        if(!dispose.isDisposed)dispose.dispose()
                    }, 3500)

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
