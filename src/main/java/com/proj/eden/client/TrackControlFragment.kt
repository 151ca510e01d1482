/*
 * Shows a tabbed screen of per-room usage tracking. On view creation it shows a blocking
 * full-screen dialog, listens for TrackSubsClass events on RxBus and starts CloudTrackService with
 * the home id. When a reply arrives, the JSON is turned into TrackRoom records and saved through
 * RealmController: formatted durations, plus actions grouped by day in the stored location's time
 * zone. It then builds a ViewPager with one page per room. An 8-second timer dismisses the dialog
 * with a connectivity toast if no reply came, and onDestroyView cancels that timer, dismisses the
 * dialog and clears the subscription.
 */
package com.proj.eden.client

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.db.Room
import com.proj.eden.model.track.Actions
import com.proj.eden.model.track.Dates
import com.proj.eden.model.track.TimeList
import com.proj.eden.model.track.TrackRoom
import com.proj.eden.service.track.CloudTrackService
import com.proj.eden.service.track.TrackSubsClass

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.realm.RealmList

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap

class TrackControlFragment:Fragment()
{
    /**
     * Cleared, not disposed, when the view goes, so the same composite can take the subscription
     * of a recreated view; a disposed composite would dispose anything added to it at once.
     */
    var compositeDisposable:CompositeDisposable=CompositeDisposable()
    /**
     * Held as a field so onDestroyView can dismiss the dialog even if no reply ever arrived.
     */
    private var progressDialog: Dialog? = null
    /**
     * Main-looper handler that runs the 8-second timeout; onDestroyView removes its pending
     * callback.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView=inflater.inflate(R.layout.fragment_control,container,false)
        viewpager=rootView.findViewById(R.id.viewPager)

        // Used below as a TimeZone id; Java falls back to GMT for an id it does not recognise.
        val location=SharedPrefs(context!!).location
        // Written by the subscriber and read by the timeout, both on the main thread, so the
        // timeout stays quiet once any reply has come.
        var check = false

        // Full-screen and not cancelable, so the screen is blocked until the reply arrives or the
        // timeout fires.
        val pd= Dialog(context!!, android.R.style.Theme_Black)
        progressDialog = pd
        val diaview=LayoutInflater.from(context).inflate(R.layout.remove_border,null)
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE)
        pd.setCancelable(false)
        pd.window!!.setBackgroundDrawableResource(R.color.transparent1)
        pd.setContentView(diaview)
        pd.show()

        Toast.makeText(context,"Setting up..",Toast.LENGTH_SHORT).show()

        Log.d("setting ui","trackui")

        val disposable=RxBus.listen(TrackSubsClass::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    check = true
                    val tru=it.response
                    val trankcontroller = RealmController.getInstance()

                    // Keys hold two parts joined by '#' and values are milliseconds. For example,
                    // 5,400,000 gives 5400 s, 90 min and 1 h, so the text is "1 Hr 30 Mins";
                    // 3,660,000 gives "1 Hr 1 Min", and zero gives "0 Hr 0 Min".
                    val timemap = it.totalTime

                    // One list built for the whole response and attached to every TrackRoom saved
                    // below.
                    val timerList = RealmList<TimeList>()

                    val iterator1 = timemap.keySet().iterator()
                    while (iterator1.hasNext())
                    {
                        val sss = iterator1.next()
                        val spl = sss.split("#")

                        val elem = timemap[sss]
                        val sec = elem!!.asLong / 1000
                        val mins = sec / 60
                        val hrs = mins / 60

                        val hr = if (hrs > 1) { " Hrs " } else { " Hr " }
                        val min = if (mins % 60 > 1) { " Mins " } else { " Min " }

                        val st = "$hrs$hr${mins % 60}$min"
                        timerList.add(TimeList(spl[0],spl[1],st))
                    }

                    // Each key is a room; only array values, each entry holding action, timestamp
                    // and key, become records, and other values are skipped.
                    val iterator = tru.keySet().iterator()
                    while (iterator.hasNext())
                    {
                        val value=iterator.next()
                        val elem = tru[value]
                        Log.d("keyvalue",elem.toString())
                        if (elem.isJsonArray)
                        {
                            val eachCheckList = elem.asJsonArray

                            // Keyed by timestamp so iteration is chronological; two entries with
                            // the same timestamp leave only the later one in the array.
                            val timemap = TreeMap<Long,Pair<String,String>>()

                            for (elechk in eachCheckList)
                            {
                                val each = elechk.asJsonObject
                                val action = each["action"].asString
                                val timestamp = each["timestamp"].asLong
                                val userKey = each["key"].asString
                                val pair=Pair(userKey,action)
                                timemap[timestamp]=pair
                            }
                            Log.d("size of treemap",timemap.size.toString())

                            // A room whose array is empty is not saved at all.
                            if (timemap.isNotEmpty())
                            {
                                // Both formatters get the location's zone, so day boundaries and
                                // clock times follow the home's zone; the GMT set on the Calendar
                                // below does not change the instant being formatted.
                                val day = SimpleDateFormat("dd MMM yyyy")
                                val time=SimpleDateFormat("hh:mm a")

                                val tz = TimeZone.getTimeZone(location)
                                day.timeZone=tz
                                time.timeZone=tz

                                val listPair = ArrayList<Pair<String,Pair<String,String>>>()
                                // Insertion-ordered, and since the TreeMap yields ascending times,
                                // dates come out oldest first.
                                val dateSet = linkedSetOf<String>()

                                val it2 = timemap.iterator()
                                while (it2.hasNext())
                                {
                                    val time2= it2.next()

                                    val longTime = time2.key
                                    val cal = Calendar.getInstance(Locale.ENGLISH)

                                    cal.timeInMillis = longTime
                                    cal.timeZone = TimeZone.getTimeZone("GMT")

                                    val date= cal.time

                                    val dateStr=day.format(date)
                                    val timestr=time.format(date)

                                    // Builds text of the form "<action> at 09:15 PM" for the
                                    // entry's user key.
                                    val msg = time2.value.second + " at " + timestr
                                    dateSet.add(dateStr)
                                    val pair1 = Pair(time2.value.first, msg)
                                    listPair.add(Pair(dateStr, pair1))
                                }

                                val dates=RealmList<Dates>()

                                val setIt=dateSet.iterator()
                                while (setIt.hasNext())
                                {
                                    val each=setIt.next()

                                    val actions=RealmList<Actions>()

                                    // Scans every entry for each date, grouping entries under
                                    // their day while keeping their time order.
                                    val it3=listPair.iterator()
                                    while (it3.hasNext())
                                    {
                                        val each2=it3.next()
                                        if (each2.first.contentEquals(each))
                                        {
                                            // The user key is also two '#'-joined parts, stored as
                                            // separate Actions fields.
                                            val spl = each2.second.first.split("#")
                                            actions.add(Actions(each2.second.second,spl[0],spl[1]))
                                        }
                                    }
                                    dates.add(Dates(each,actions))
                                }
                                // One record per room key; the page lookup later matches it by
                                // room name.
                                trankcontroller.saveTrackRoom(TrackRoom(value,dates,timerList))
                            }
                        }
                    }

                    // Pages come from the stored rooms, not from the response, so a room without
                    // track data still gets a tab.
                    val allrooms=RealmController.getInstance().allRooms
                    val allTrackRooms=RealmController.getInstance().allTrackRooms
                    Log.d("roomlistsize->",allrooms.size.toString())
                    // Keeps every room page alive instead of recreating them on swipe.
                    viewpager.offscreenPageLimit=allrooms.size
                    viewpager.adapter=ViewPagerAdapter(childFragmentManager,allrooms,allTrackRooms)
                    // Restores the tab from the companion object, which outlives this fragment
                    // instance.
                    viewpager.currentItem= tabposition

                    // Tab titles come from getPageTitle, that is, room names.
                    rootView.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewpager)

                    pd.dismiss()
                    Log.d("setting ui","trackui done")
                }
        // Cleared when the view is destroyed, which stops UI updates to a dead view.
        compositeDisposable.add(disposable)
        // Asks the cloud for the home's usage; the reply comes back as the TrackSubsClass above
        val input = JsonObject()
        // The home id sent to the service; the service's reply reaches the subscriber above
        // through RxBus.
        input.addProperty("homeId", SharedPrefs(requireContext()).uniqueIdentifier)
        requireContext().startService(Intent(requireContext(), CloudTrackService::class.java).putExtra("input", input.toString()))

        //remove progress after 8 secs if no data arrived
        handler.postDelayed({
            if (!check)
            {
                pd.dismiss()
                Toast.makeText(context,"Check Your Internet Connection",Toast.LENGTH_SHORT).show()
            }
        }, 8000)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("trackcontroldestroy","invoked")
        // Cancels the pending timeout so it cannot touch a dismissed dialog or show a toast after
        // the view is gone.
        handler.removeCallbacksAndMessages(null)
        progressDialog?.dismiss()
        progressDialog = null
        if (!compositeDisposable.isDisposed)
        {
            compositeDisposable.clear()
        }
    }

    override fun onDestroy()
    {
        super.onDestroy()
        Log.d("trackcontroldes","invoked")
        // The isDisposed check skips a repeated dispose.
        if (!compositeDisposable.isDisposed)
        {
            compositeDisposable.dispose()
        }
    }
    /**
     * Static state shared by all instances; viewpager is reassigned on each onCreateView.
     */
    companion object {
        var tabposition=0
        lateinit var toast: Toast
        @JvmStatic
        lateinit var viewpager: ViewPager
    }

    /**
     * FragmentPagerAdapter keeps created page fragments, so getItem runs only for a page not
     * already present.
     */
    class ViewPagerAdapter(fm: FragmentManager, val roomsList: List<Room>, val trackroomlist: List<TrackRoom>): FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val bundle = Bundle()
            val uroom=roomsList[position]
            Log.d("track roomname",uroom.roomName)
            // Fetches the saved record by room name, so a page shows data only when the room name
            // matches a response key saved earlier.
            bundle.putParcelable("data",RealmController.getInstance().getTrackRoom(uroom.roomName))
            return TrackInfoFragment.getInstance(bundle)
        }

        /**
         * One page per stored room.
         */
        override fun getCount(): Int
        {
            return roomsList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return roomsList[position].roomName
        }
    }
}
