/*
 * Binds one curtain control row of a device to a RecyclerView item and turns presses on it into
 * state messages on RxBus. setData first drops the bus listeners from any earlier bind, then
 * listens for edit and move events, sets the label and icon from the button's pin, tags the item
 * view and installs a touch listener. A press publishes an AwsEventPublish with state 1 for the
 * device uid and pin and tints the icon white. A release or cancel publishes state 0 for the same
 * uid and pin and tints the icon with the selected colour, so each gesture yields a press and
 * release pair.
 */
package com.proj.eden.client.viewholder

import android.content.ContentValues.TAG
import android.graphics.PorterDuff
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.proj.eden.R
import com.proj.eden.RxBus
import com.proj.eden.events.AwsEventPublish
import com.proj.eden.events.ModuleMoveEvent
import com.proj.eden.events.SwitchEditEvent
import com.proj.eden.model.AwsModel
import com.proj.eden.model.TagModel
import com.proj.eden.model.db.Button
import com.proj.eden.model.db.Device

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class CurtainViewHolder(itemsView: View) :
    RecyclerView.ViewHolder(itemsView) {
    val tvSwitchName: TextView = itemsView.findViewById(R.id.tvSwitchName)
    val button_icon: ImageView = itemsView.findViewById(R.id.button_icon)
    /**
     * Holds only the subscriptions made by the latest setData call on this holder.
     */
    private val busSubscriptions = CompositeDisposable()
    fun setData(device: Device, button: Button) {
        // Holders are reused for other rows, so clearing first keeps each bind to one pair of
        // listeners; without it, older listeners would stay alive and keep writing flags captured
        // by earlier binds.
        busSubscriptions.clear()
        // These flags are locals captured by this bind's listeners and touch handler, and both
        // start false, so touches work until a move event says otherwise.
        var editEnabled = false
        var moveEnabled = false
        busSubscriptions.add(RxBus.listen(SwitchEditEvent::class.java).observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // A status equal to "Edit" in any letter case sets the flag, and any other status
                // clears it.
                editEnabled = it.editStatus.equals("Edit", ignoreCase = true)
            })
        busSubscriptions.add(RxBus.listen(ModuleMoveEvent::class.java).observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Touches are ignored while modules are being moved or deleted
                moveEnabled =
                    it.editStatus == "Move" || it.editStatus == "Delete" || it.editStatus == "DisableOther"

            })

        // Pin 4 is labelled Open and pin 5 Close; for any other pin the text and icon are left as
        // the view already had them.
        if (button.pinId==4){
            tvSwitchName.text = "Open"
            itemView.findViewById<ImageView>(R.id.button_icon).setImageResource(R.drawable.ic_open_window)


        } else if (button.pinId==5){
            tvSwitchName.text = "Close"
            itemView.findViewById<ImageView>(R.id.button_icon).setImageResource(R.drawable.ic_close_window)

        }
        Log.e(TAG, "onBindViewHolder: new ${button.icon}${button.icon.equals("")}")


        // The item view carries the device uid and pin as its tag, replacing any tag from a
        // previous bind.
        itemView.tag = TagModel(device.deviceUid, button.pinId);
        Log.e(TAG, "onBindViewHolder: button icon" + button.icon);


        itemView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Returning false leaves the event unconsumed, so while moving is enabled no state
                // is published and no tint changes.
                if (moveEnabled) {
                    return false
                }
                Log.e("TAG", "onTouch: ${event?.action}")
                // Release: publish state 0 for this pin, restore the selected tint, clear
                // selection and consume the event.
                if (event?.action == MotionEvent.ACTION_UP) {

                    RxBus.publish(
                        AwsEventPublish(
                            device.deviceUid,
                            AwsModel(
                                AwsModel.AwsState(
                                    button.pinId,
                                    0
                                )
                            )
                        )
                    )
                    itemView.findViewById<ImageView>(R.id.button_icon)
                        .setColorFilter(
                            itemView.context.resources.getColor(
                                R.color.selected
                            ), PorterDuff.Mode.SRC_IN
                        )
                    itemView.isSelected = false
                    return true


                } else if (event?.action == MotionEvent.ACTION_DOWN) {
                    // Consuming ACTION_DOWN by returning true is what lets this listener receive
                    // the later UP or CANCEL of the same gesture under standard Android touch
                    // dispatch.
                    itemView.isSelected = true
                    itemView.findViewById<ImageView>(R.id.button_icon)
                               .setColorFilter(
                                 itemView.context.resources.getColor(
                                                R.color.white),
                                 PorterDuff.Mode.SRC_IN
    )
                    RxBus.publish(
                        AwsEventPublish(
                            device.deviceUid,
                            AwsModel(
                                AwsModel.AwsState(
                                    button.pinId,

                                    1
                                )
                            )
                        )
                    )
                    return true

                } else if (event?.action == MotionEvent.ACTION_CANCEL) {


                    // Cancel sends the same state 0 as a release, so a gesture taken away from the
                    // view (for example by a scrolling parent) still ends the press; unlike UP it
                    // then falls through to return false.
                    RxBus.publish(
                        AwsEventPublish(
                            device.deviceUid,
                            AwsModel(
                                AwsModel.AwsState(
                                    button.pinId,
                                    0
                                )
                            )
                        )
                    )
                    itemView.findViewById<ImageView>(R.id.button_icon)
                        .setColorFilter(
                            itemView.context.resources.getColor(R.color.selected),
                            PorterDuff.Mode.SRC_IN

                        )
                    itemView.isSelected = false

                }

                // Moves and all other actions are not consumed and change nothing.
                return false
            }
        })


    }
}
