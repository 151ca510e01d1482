/*
 * Reacts to a connectivity result for one schedule pin: when online, it shows the progress dialog
 * and starts two fetches through the fragment, one for the schedule fields and one for the timer.
 * The results are written into the shared Ref holders passed in, so the caller reads them through
 * the same objects after the callbacks have run. When offline, it does nothing.
 */
package com.proj.eden.client

import android.app.Dialog
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.google.firebase.database.DatabaseReference
import com.proj.eden.R
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

internal class ScheduleCheckConsumer(private val fragment: ScheduleDetailFragment, private val pd: Dialog?, private val reference: DatabaseReference, private val buttonView: View, private val pinid : Ref.ObjectRef<String>, private val startState : Ref.ObjectRef<String>, private val startTime : Ref.ObjectRef<String>, private val endCheck : Ref.ObjectRef<String>, private val dateSchedule : Ref.ObjectRef<String>, private val endTime : Ref.ObjectRef<String>, private val endState : Ref.ObjectRef<String>, private val twoDays : Ref.ObjectRef<String>, private val oneDate: Ref.ObjectRef<String>, private val twoDate: Ref.ObjectRef<String>,  private val dow: Ref.ObjectRef<String>,  private val reference2: DatabaseReference, private val timerTime : Ref.ObjectRef<String>, private val timerState : Ref.ObjectRef<String>) :
    Consumer<Boolean> {

    /**
     * A null value fails the cast and throws; false skips both fetches, leaving every holder
     * unchanged.
     */
    override fun accept(aBoolean: Boolean?) {
        Log.d("schedule_check_intra",aBoolean.toString())
            if(aBoolean as Boolean){
            pd?.show()
            fragment.fetchDataFromFirebase(reference,buttonView, pinid.element,object : ScheduleDetailFragment.FirebaseCallback {
                override fun onCallback(valueMap: HashMap<String, String>) {
                    pd?.dismiss()
                    // Map keys are the pin id plus a suffix, so pin "p1" reads "p1ss"; a missing
                    // key yields the text "null" rather than a null value.
                    startState.element = valueMap.get(pinid.element+"ss").toString()
                    startTime.element = valueMap.get(pinid.element+"st").toString()
                    endCheck.element = valueMap.get(pinid.element+"ec").toString()
                    dateSchedule.element = valueMap.get(pinid.element+"ds").toString()



                    // End time and state are read only when the stored flag is exactly "true";
                    // otherwise the holders keep their earlier values.
                    if(endCheck.element =="true"){
                        endTime.element = valueMap.get(pinid.element+"et").toString()
                        endState.element = valueMap.get(pinid.element+"es").toString()
                    }

                    if(dateSchedule.element =="true"){
                        twoDays.element = valueMap.get(pinid.element+"tds").toString()

                        // With two days both dates are read; otherwise only the first date is, and
                        // twoDate keeps its previous value.
                        if(twoDays.element =="true"){
                            oneDate.element = valueMap.get(pinid.element+"od").toString()
                            twoDate.element = valueMap.get(pinid.element+"td").toString()
                        }else{
                            oneDate.element = valueMap.get(pinid.element+"od").toString()
                        }


                    }else{
                        // Non-date schedules use the day of the week instead, so the date holders
                        // are not updated on this branch.
                        dow.element = valueMap.get(pinid.element+"dow").toString()

                    }




                }
            })

            // The timer fetch is started as soon as fetchDataFromFirebase returns, whether or not
            // the schedule callback has run yet.
            fragment.fetchtimerfirebase(reference2,buttonView,object : ScheduleDetailFragment.FirebaseCallback2{
                override fun onCallback2(time: String, state: String) {
                    buttonView.findViewById<AppCompatImageView>(R.id.schedule_timer).isSelected = true
                    timerTime.element = time
                    timerState.element = state
                }
            } )

            }
        }


}
