/*
 * Shows the favourite channels for the device named by RemoteTvActivity.device_name in a
 * three-column vertical grid, and offers an edit button that opens TvAllChannelsActivity. Both the
 * favourites list and the device come from RealmController. The device's uid, brand and code are
 * handed to TvFavouritesAdapter, which uses them when a card is tapped. onResume builds a new
 * adapter from a fresh read of the favourites, so changes made in the edit screen show up on
 * return.
 */
package com.proj.eden.client

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.model.ir.DeviceIR

class TvRemoteChannelsFragment: Fragment() {

    lateinit var recyclerView:RecyclerView
    lateinit var deviceIR: DeviceIR
    lateinit var adapter: TvChannelsAdapter


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        var v=inflater.inflate(R.layout.layout_allchannels_fragment,container,false)
        recyclerView=v.findViewById(R.id.rv_channels);

        Log.d("fragmentcreate","called")

        val channelfavourites=RealmController.getInstance().getfavourites("favourites")
        // Initializes the lateinit deviceIR that onResume reads. onResume runs after onCreateView
        // in the fragment lifecycle, so deviceIR is set by then.
        deviceIR=RealmController.getInstance().getdeviceIR(RemoteTvActivity.device_name)

        v.findViewById<RecyclerView>(R.id.rv_channels).layoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false)

        v.findViewById<RecyclerView>(R.id.rv_channels).isNestedScrollingEnabled=false

        val adapter= TvFavouritesAdapter(channelfavourites,deviceIR.deviceUid,deviceIR.brand,deviceIR.code)
        v.findViewById<RecyclerView>(R.id.rv_channels).adapter=adapter
        v.findViewById<RecyclerView>(R.id.rv_channels).adapter!!.notifyDataSetChanged()

        v.findViewById<Button>(R.id.edit).setOnClickListener {
            val intent= Intent(context,TvAllChannelsActivity::class.java)
            startActivity(intent)
        }

        return v


    }

    override fun onResume() {

        // If reading favourites or building the adapter throws, the stack trace is printed and the
        // grid keeps its previous adapter.
        try {

            val channelfavourites=RealmController.getInstance().getfavourites("favourites")

           val adapter=TvFavouritesAdapter(channelfavourites,deviceIR.deviceUid,deviceIR.brand,deviceIR.code)
            recyclerView.adapter=adapter
            recyclerView.adapter!!.notifyDataSetChanged()

        }catch (e:Exception){
            e.printStackTrace()

        }

        // super.onResume runs after the rebuild, whether or not the try block threw.
        super.onResume()


    }
}
