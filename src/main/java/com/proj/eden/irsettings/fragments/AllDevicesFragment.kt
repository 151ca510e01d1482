/*
 * Builds a grid of tiles, one for each IR device stored on the room whose id comes from the
 * "roomID" argument. Tapping a tile stores that device's ids in the companion fields and swaps
 * RemoteFragment into R.id.container. RemoteFragment then reads roomID and irDeviceId from those
 * fields, so they act as shared state between the two screens. The fragment needs arguments set
 * through newInstance, because requireArguments throws without them.
 */
package com.proj.eden.irsettings.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.gridlayout.widget.GridLayout
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.replaceFragment

class AllDevicesFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val showAll = inflater.inflate(R.layout.roomir_item, container, false)
        // The string template turns a missing "roomID" key into the literal text "null" rather
        // than a null value.
        roomID = "${requireArguments().getString("roomID")}"


        val room = RealmController.getInstance().getRoom(roomID)
        val size= room.IRDevice.size
        Log.d("Roomlistsize",size.toString())
        // An empty room only shows a toast, and the method still returns the empty grid.
        if (size==0){
            try{
                Toast.makeText(this.context!!,"No Remote Added",Toast.LENGTH_SHORT).show()
            }
            catch(e:Exception){
                e.printStackTrace()
            }

        }
        for (i in room.IRDevice) {

            //Add record to the view
            var view = inflater.inflate(R.layout.room_sub_item, container, false)
            var txt = view.findViewById(R.id.button_name) as TextView
            txt.text = i.roomIRName
            var imageView = view.findViewById(R.id.settings) as ImageView
            imageView.visibility = View.GONE
            var buttonicon = view.findViewById(R.id.button_icon) as ImageView
            buttonicon.visibility = View.GONE

            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The room id is overwritten with the device record's id, and RemoteFragment
                    // passes this value to getRoomIR.
                    roomID = i.id
                    irDeviceId = i.deviceUid
                    Log.e("TAG","onBindViewHolder: device "+ irDeviceId)
                    (activity as AppCompatActivity).replaceFragment(RemoteFragment(),R.id.container)
                }

            })

            //GridLayout.spec(start, weight): undefined start, equal weight so cells share the width
            val param = GridLayout.LayoutParams(GridLayout.spec(Integer.MIN_VALUE, 1f),
                    GridLayout.spec(Integer.MIN_VALUE, 1f))
            // A width of 0 with weight 1 gives each column an equal share of the grid width.
            param.width = 0

            view.layoutParams = param

            showAll.findViewById<GridLayout>(R.id.grid_layout2).addView(view)

        }



        return showAll
    }



  companion object{
      var roomID:String=""
      var irDeviceId:String=""
      fun newInstance(roomId:String):AllDevicesFragment{
          val args = Bundle()
          args.putString("roomID",roomId)
          val fragment=AllDevicesFragment()
          fragment.arguments=args
          return fragment
      }
  }


}
