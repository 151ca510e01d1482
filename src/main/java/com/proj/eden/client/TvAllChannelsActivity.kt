/*
 * Lets the user tick TV channels from a fixed catalogue stored under the name allchannels, then
 * derives a separate favourites record from the ticked ones. onCreate seeds the catalogue on first
 * use, reloads it and hands it to TvChannelsAdapter in a three-column grid. The save button writes
 * the adapter's list back and drops the old favourites record. After a short delay it rebuilds
 * favourites from the stored catalogue and then leaves the screen.
 */
package com.proj.eden.client

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.model.ir.ChannelIR
import com.proj.eden.model.ir.FavouritesIR

import io.realm.RealmList

class TvAllChannelsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_all_channels)
        var favAll: FavouritesIR = RealmController.getInstance().getfavourites("allchannels")

        // A record with an empty name is treated as not yet saved, and the 25 default channels are
        // then built, each with false as its third argument, and stored under allchannels.
        if (favAll.name.contentEquals("")) {
            Log.d("called channels", "constructing")
            var ir: RealmList<ChannelIR?> = RealmList()
            ir.add((ChannelIR("colors",R.drawable.colors, false)))
            ir.add((ChannelIR("&tv",R.drawable.andtv, false)))
            ir.add((ChannelIR("zee cinema",R.drawable.zeecinema, false)))
            ir.add((ChannelIR("cartoon network",R.drawable.cn, false)))
            ir.add((ChannelIR("sony",R.drawable.sony, false)))
            ir.add((ChannelIR("mtv",R.drawable.mtv, false)))
            ir.add((ChannelIR("discovery",R.drawable.discovery, false)))
            ir.add((ChannelIR("hbo",R.drawable.hbo, false)))
            ir.add(
                (ChannelIR(
                    "history tv 18",R.drawable.history, false)))
            ir.add((ChannelIR("movies now",R.drawable.moviesnow, false)))
            ir.add((ChannelIR("ndtv",R.drawable.ndtv, false)))
            ir.add((ChannelIR("sony max",R.drawable.setmax, false)))
            ir.add((ChannelIR("star sports",R.drawable.startsports, false)))
            ir.add((ChannelIR("star world",R.drawable.starworld, false)))
            ir.add((ChannelIR("times now",R.drawable.timesnow, false)))
            ir.add((ChannelIR("aaj tak",R.drawable.aajtak, false)))
            ir.add((ChannelIR("mtv beats",R.drawable.mtvbeats, false)))
            ir.add(
                (ChannelIR(
                    "utv action",R.drawable.utvaction, false)))
            ir.add((ChannelIR("sony sab",R.drawable.sab, false)))
            ir.add(
                (ChannelIR(
                    "national geographic",R.drawable.ng, false)))
            ir.add((ChannelIR("hungama",R.drawable.hungama, false)))
            ir.add((ChannelIR("star plus",R.drawable.starplus, false)))
            ir.add((ChannelIR("star movies",R.drawable.starmovies, false)))
            ir.add((ChannelIR("pogo",R.drawable.pogo, false)))
            ir.add((ChannelIR("zee tv",R.drawable.zeetv, false)))
            RealmController.getInstance().savefavourites(FavouritesIR("allchannels", ir))

        }
        // Read again so the adapter always gets the stored record, whether it was just seeded or
        // already present.
        var favourites: FavouritesIR = RealmController.getInstance().getfavourites("allchannels")
        findViewById<RecyclerView>(R.id.rv_channels).layoutManager = GridLayoutManager(this, 3,GridLayoutManager.VERTICAL,false)
        findViewById<RecyclerView>(R.id.rv_channels).isNestedScrollingEnabled=false
        var  adapter : TvChannelsAdapter = TvChannelsAdapter(favourites)

        findViewById<RecyclerView>(R.id.rv_channels).adapter = adapter
        (findViewById<RecyclerView>(R.id.rv_channels).adapter as TvChannelsAdapter).notifyDataSetChanged()
        findViewById<Button>(R.id.save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Toast.makeText(this@TvAllChannelsActivity,"Saving Favourites",Toast.LENGTH_SHORT).show()
                // Stores whatever the adapter now holds, including the user's tick changes, before
                // favourites is derived from it.
                RealmController.getInstance().savefavourites(adapter.list)
                var handler = Handler()
                Log.d("data saved", "allchannels")
                // Any exception from the delete is only printed, so the delayed rebuild below
                // still runs.
                try {
                    RealmController.getInstance().deleteFavourite("favourites")
                }catch (e: Exception){
                    e.printStackTrace()
                }


                // Runs 200 ms later on the looper of the clicking thread. The catalogue is read
                // back from storage rather than from the adapter, and each ticked channel is
                // copied in catalogue order, so ticking colors and pogo yields a two-entry
                // favourites list. onBackPressed then closes the screen.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                var list: RealmList<ChannelIR?> = RealmList()
                                var favAll = RealmController.getInstance().getfavourites("allchannels")
                                for (n in favAll.list!!){
                                    if(n!!.tick){
                                        list.add(n)
                                    }
                                }
                                RealmController.getInstance().savefavourites(FavouritesIR("favourites", list))
                                Log.d("data saved", "yes")
                                onBackPressed()

                            }

                        })

                    }

                }, 200)

            }

        })



    }
}
