package com.proj.eden.irsettings.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.ItemOffsetDecoration
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.client.MainActivity
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.irsettings.AddDeviceActivity
import com.proj.eden.model.ir.DeviceIR

// This class shows the added remotes or push buttons in grid format
class RemoteFragment: Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rv = inflater.inflate(R.layout.fragment_remote,container,false)
        //set the recyclerview  to grid format
        rv.findViewById<RecyclerView>(R.id.rv1).layoutManager= GridLayoutManager(context,2)
        AddDeviceActivity.count=1
        var shared_pref = SharedPrefs(requireContext().applicationContext)
        val homeid= shared_pref.getUniqueIdentifier()
        Log.d("homeidRemote",homeid)
        //get the room id of the fragment
        val roomid= AllDevicesFragment.roomID

        // roomid is whatever AllDevicesFragment last stored; after a click that is the tapped
        // device's id.
        Log.d("roomir_name",roomid)
        //get the room object
        val roi= RealmController.getInstance().getRoomIR(roomid)
        Log.d("devicesir",roi.remotes.size.toString())

        //clear the list if not cleared. It is possible to add items to this list more than once
        list.clear()
        //add the items to list which is used to create recyclerview
        roi.remotes.forEach{
            list.add(it)
        }

        //Add spacing to the items of recyclerview
        rv.findViewById<RecyclerView>(R.id.rv1).addItemDecoration(ItemOffsetDecoration(10))
        //Add an empty item to the end of the list
        list.add(DeviceIR())

        // The adapter gets the remotes plus one blank DeviceIR at the end, so three remotes give
        // four items.
        rv.findViewById<RecyclerView>(R.id.rv1).adapter= RemoteListAdapter(AllDevicesFragment.irDeviceId,list,homeid,roomid)
        rv.findViewById<RecyclerView>(R.id.rv1).adapter!!.notifyDataSetChanged()
        return rv
    }

    override fun onResume() {
        // Reset on every resume, not only on first creation.
        MainActivity.remote_check=false
        Log.d("list :","cleared")
        super.onResume()
    }
    companion object{
       /**
        * The list lives in the companion, so one instance is shared by every RemoteFragment and
        * outlives view recreation.
        */
       lateinit var list: MutableList<DeviceIR>
        init{
            list=ArrayList()
        }

    }



}
