/*
 * Builds a tabbed pager whose first page is an overview and each later page one room from
 * RealmController. On every tab change it tells MainActivity which room is selected and requests
 * the current state of that room's devices. Requests go out as RxBus events or, in
 * App.offline_mode, through LocalSwitchService. The pager, tab position, counter and toast live in
 * the companion object, so they outlive the view and are shared by all instances; onCreateView
 * must run before viewpager or toast is read.
 */
package com.proj.eden.client

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.proj.eden.App
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.events.AwsPowerShadowPublish
import com.proj.eden.events.AwsRGBShadowPublish
import com.proj.eden.events.AwsShadowPublish
import com.proj.eden.events.ModuleMoveEvent
import com.proj.eden.events.RoomModifyEvent
import com.proj.eden.model.db.Room
import com.proj.eden.service.local.LocalSwitchService
import com.proj.eden.util.AppUtil

class ControlFragment : Fragment() {

    companion object{
        @JvmStatic
        lateinit var viewpager:ViewPager
        /**
         * Restored into the pager on each onCreateView, so coming back to this fragment reopens
         * the last tab chosen.
         */
        var tabposition = 0
        @JvmStatic
        var shadowcount:Int = 0
        /**
         * Rebuilt on every onCreateView. It is shown while device states load and cancelled when
         * the overview tab is chosen.
         */
        lateinit var toast: Toast
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val myView = inflater.inflate(R.layout.fragment_control, container, false)

        viewpager = myView.findViewById(R.id.viewPager)

        val realmController = RealmController.getInstance()
        val roomList = realmController.getAllRooms()

        Log.d("roomlistsize->",roomList.size.toString())


        // Keeps every page alive. With 3 rooms there are 4 pages and a limit of 3, so from any tab
        // all pages stay loaded.
        viewpager.offscreenPageLimit= roomList.size
        viewpager.adapter = ViewPagerAdapter(childFragmentManager, roomList)
        // Setting the item before setupWithViewPager lets the tabs pick up the restored position.
        viewpager.currentItem = tabposition
        Log.d("tabpositioncontrol",tabposition.toString())
        val tabLayout = myView.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setupWithViewPager(viewpager)


        toast = Toast.makeText(context, "Loading Device States...", Toast.LENGTH_SHORT)

        // This listener is added after the tabs are set up, so it does not fire for the restored
        // tab. State requests start only when a tab is selected.
        myView.findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }


            @SuppressLint("LogNotTimber")
            override fun onTabSelected(tab: TabLayout.Tab) {
                tabposition = tab.position
                Log.d("tab position is-------", tabposition.toString())
                // Going back to the overview resets room editing through RoomModifyEvent and
                // ModuleMoveEvent, and cancels the loading toast so it does not stay over the
                // overview.
                if (tabposition ==0) {


                    Log.d("executed", "timer..")
                    RxBus.publish(RoomModifyEvent(false,false))

                    if(activity is MainActivity){
                        (activity as MainActivity).hideButtons(true)
                        (activity as MainActivity).setSelectedRoomId("")
                        RxBus.publish(ModuleMoveEvent("Cancel"))
                    }
                    toast.cancel()
                }
                if(tabposition>0){


                    Log.d("roomname executed--->",roomList[tabposition - 1].toString())
                    // Tab positions are one ahead of roomList because page 0 is the overview; for
                    // example, tab 2 reads roomList[1].
                    val room = roomList[tabposition - 1]
                    val boards=roomList[tabposition-1].boards
                    val devices=roomList[tabposition-1].RGBDevices
                    if(activity is MainActivity){
                        (activity as MainActivity).updateEditButton(true)
                        (activity as MainActivity).setSelectedRoomId(roomList[tabposition - 1].id)
                        RxBus.publish(ModuleMoveEvent("Cancel"))
                    }

                    // The loading toast shows only for rooms with boards, IR devices or RGB
                    // devices. Without a network a different toast appears, but the requests below
                    // are still issued.
                    if(roomList[tabposition - 1].boards.size>0 || roomList[tabposition- 1].IRDevice.size>0 || roomList[tabposition - 1].RGBDevices.size>0){
                        if(AppUtil.isNetworkConnected(requireContext()))
                        {
                            toast.show()
                        }
                        else{
                            Toast.makeText(requireContext(), "Please connect to the internet", Toast.LENGTH_SHORT).show()
                        }

                    }

                    // i only numbers requests in the log and runs across both loops; with 2 switch
                    // devices and 1 RGB device it logs 1, 2, 3.
                    var i = 1;
                    boards.forEach {
                        it.devices.forEach {
                            shadowcount = 1;
                            Log.d("controlShadow-->",i.toString())
                            // Offline, the state is asked of the device directly by its IP
                            // address. Online, the request event carries only the device id.
                            if(App.offline_mode){
                                LocalSwitchService().localshadow(ip = it.ipAddress,deviceid = it.deviceUid)
                            }else {
                                Log.d("request published",it.deviceUid)
                                RxBus.publish(AwsShadowPublish(it.deviceUid))

                                // Only a room named exactly "SECURITY ROOM" (case-sensitive) also
                                // gets a power shadow request for each device.
                                if(room.roomName.contentEquals("SECURITY ROOM")){
                                RxBus.publish(AwsPowerShadowPublish(it.deviceUid))
                                }
                            }
                            i++
                            Log.d("Requestsenton->",it.deviceUid)

                        }
                    }
                    devices.forEach{
                        shadowcount = 1;
                        Log.d("controlShadow-->",i.toString())
                        if(App.offline_mode){
                            LocalSwitchService()
                        }else{

                            Log.d("request published",it.deviceId)
                            // Online, RGB devices get their own shadow request event, keyed by
                            // deviceId.
                            RxBus.publish(AwsRGBShadowPublish(it.deviceId))
                        }
                        i++
                        Log.d("Requestsenton->",it.deviceId)

                    }
                }
            }
        })
        return myView
    }

    /**
     * Page 0 is always OverviewFragment. Page n is a RoomInfoFragment for roomsList[n-1], passed
     * as a Parcelable under the key "data".
     */
    class ViewPagerAdapter(fragmentManager: FragmentManager, val roomsList: List<Room>) :
            FragmentPagerAdapter(fragmentManager) {
        override fun getItem(position: Int): Fragment {
            if (position == 0) {
                return OverviewFragment()
            } else {
                val args = Bundle()
                args.putParcelable("data", roomsList[position - 1])
                return RoomInfoFragment.getInstance(args)
            }
        }

        override fun getCount(): Int {
            // One more page than there are rooms, for the overview; an empty room list still gives
            // a single overview page.
            return roomsList.size + 1
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return if (position == 0) {
                "Overview"
            } else {
                // Lower-cases the name, then upper-cases its first letter, so "LIVING ROOM"
                // becomes "Living room". A null roomName gives a null title.
                roomsList[position - 1].roomName?.lowercase()?.capitalize()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("controldestroy","invoked")

    }

    override fun onDestroy() {
        super.onDestroy();
        Log.d("controldes","invoked")
    }


}
