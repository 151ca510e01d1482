/*
 * Builds a scenario editor: every board button in each room (except rooms with no boards or named
 * "SECURITY ROOM") is shown under room and board headings, and tapping a button's image cycles it
 * through unselected, on and off. The chosen on/off states are kept in a map keyed by device id
 * plus pin id, and onSaveClicked turns that map into a saved Scenario through RealmController. It
 * works with static flags on MainActivity: onCreateView raises scenario_check and
 * scenario_on_stop, and onStop closes the whole app while scenario_on_stop is still true.
 */
package com.proj.eden.client

import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.model.db.Button
import com.proj.eden.model.db.Scenario
import com.proj.eden.util.AppUtil
import io.realm.RealmList

class ScenarioDetailFragment : Fragment() {

    /**
     * Maps deviceId followed by pinId as text (deviceId "D1" and pinId 3 give "D13") to a Button
     * carrying the wanted state; it starts with one "a" placeholder entry, which onCreateView
     * removes before any real entry goes in.
     */
    var RealmbuttonList: HashMap<String, Button> = hashMapOf("a" to Button())
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both flags are cleared again in ScenarioFragment.onResume, and onStop reads
        // scenario_on_stop to decide whether to close the app.
        MainActivity.scenario_check = true
        MainActivity.scenario_on_stop = true
        val view = inflater.inflate(R.layout.fragment_scenario_detail, container, false)
        val realmController = RealmController.getInstance()
        val roomList = realmController.allRooms
        RealmbuttonList.remove("a")

        for (room in roomList) {
            // contentEquals is an exact, case-sensitive match, so only a room named exactly
            // "SECURITY ROOM" is skipped.
            if (room.boards.size > 0 && !room.roomName.contentEquals("SECURITY ROOM")) {
                val roomHeader = inflater.inflate(R.layout.scenario_room_name, container, false)
                // Names are lowercased and then capitalised, so "LIVING ROOM" shows as "Living
                // room".
                roomHeader.findViewById<TextView>(R.id.room_name).text = room.roomName?.lowercase()?.capitalize()

                view.findViewById<LinearLayout>(R.id.root).addView(roomHeader)

                for (board in room.boards) {
                    val boardHeader = inflater.inflate(R.layout.scenario_board, container, false)
                    boardHeader.findViewById<TextView>(R.id.board_name).text = board.boardName?.lowercase()?.capitalize()
                    for (device in board.devices) {
                        for (button in device.buttons) {
                            val buttonseninario = inflater.inflate(R.layout.scenario_board_button, container, false)
                            // Only the literal text "null" hides the row; the row is still added
                            // to the board and keeps its click listener.
                            if (button.applianceName.contentEquals("null"))
                                buttonseninario.visibility = View.GONE
                            buttonseninario.findViewById<TextView>(R.id.button_name).text = button.applianceName?.lowercase()?.capitalize()

                            // The match ignores case, so any icon name containing "water motor"
                            // uses the fixed "water_motor" drawable, because a name with a space
                            // cannot be a resource name.
                            if (button.icon.contains("water motor", true)) {
                                Glide.with(buttonseninario.findViewById<AppCompatImageView>(R.id.image).context)
                                        .load(buttonseninario.findViewById<AppCompatImageView>(R.id.image).resources
                                                .getIdentifier("water_motor", "drawable", buttonseninario.findViewById<AppCompatImageView>(R.id.image).context.getPackageName()))
                                        .dontTransform()
                                        .apply(RequestOptions()
                                                .placeholder(R.drawable.ic_bulb).error(R.drawable.ic_bulb)
                                                .format(DecodeFormat.PREFER_ARGB_8888)
                                                .override(Target.SIZE_ORIGINAL))
                                        .into(buttonseninario.findViewById<AppCompatImageView>(R.id.image))
                                // The white SRC_IN filter tints the loaded drawable white,
                                // whatever its own colours.
                                buttonseninario.findViewById<AppCompatImageView>(R.id.image).setColorFilter(buttonseninario.findViewById<AppCompatImageView>(R.id.image).context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_IN)

                            } else {
                                // Here the icon string itself is looked up as a drawable name in
                                // this package; ic_bulb is the placeholder and error image in both
                                // branches.
                                Glide.with(buttonseninario.findViewById<AppCompatImageView>(R.id.image).context)
                                        .load(buttonseninario.findViewById<AppCompatImageView>(R.id.image).context.resources
                                                .getIdentifier(button.icon, "drawable", buttonseninario.findViewById<AppCompatImageView>(R.id.image).context.getPackageName()))
                                        .dontTransform()
                                        .apply(RequestOptions()
                                                .placeholder(R.drawable.ic_bulb).error(R.drawable.ic_bulb)
                                                .format(DecodeFormat.PREFER_ARGB_8888)
                                                .override(Target.SIZE_ORIGINAL))
                                        .into(buttonseninario.findViewById<AppCompatImageView>(R.id.image))
                                buttonseninario.findViewById<AppCompatImageView>(R.id.image).setColorFilter(buttonseninario.findViewById<AppCompatImageView>(R.id.image).context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_IN)
                            }
                            // Every row starts unselected, with the default background and no map
                            // entry.
                            buttonseninario.findViewById<AppCompatImageView>(R.id.image).setBackgroundResource(R.drawable.scenario_background_default)
                            // Tag cycles: true (unselected) -> false (on) -> null (off) -> true
                            buttonseninario.tag = true
                            // Each tap moves to the next state and updates the map to match: from
                            // unselected it puts the button with state 1, from on it replaces that
                            // entry with state 0, and from off it removes the entry, so the map
                            // only ever holds buttons set to on or off.
                            buttonseninario.findViewById<AppCompatImageView>(R.id.image).setOnClickListener {
                                if (buttonseninario.tag == null) {
                                    buttonseninario.findViewById<AppCompatImageView>(R.id.image).setBackgroundResource(R.drawable.scenario_background_default)

                                    RealmbuttonList.remove(button.deviceId + button.pinId.toString())
                                    buttonseninario.tag = true
                                } else if (buttonseninario.tag == true) {
                                    buttonseninario.findViewById<AppCompatImageView>(R.id.image).setBackgroundResource(R.drawable.scenario_background_on)
                                    // A new Button is built with only the fields the scenario
                                    // needs; put replaces any earlier entry under the same key.
                                    RealmbuttonList.put(button.deviceId + button.pinId.toString(), Button(button.deviceId, button.pinId, 1, button.applianceName, button.ipAddress, button.mqttEndpoint))
                                    buttonseninario.tag = false
                                } else if (buttonseninario.tag == false) {
                                    buttonseninario.findViewById<AppCompatImageView>(R.id.image).setBackgroundResource(R.drawable.scenario_background_off)
                                    RealmbuttonList.put(button.deviceId + button.pinId.toString(), Button(button.deviceId, button.pinId, 0, button.applianceName, button.ipAddress, button.mqttEndpoint))

                                    buttonseninario.tag = null
                                }
                            }
                            // Each button row goes into its board, and each board into its room
                            // header, which was already attached to the root view.
                            boardHeader.findViewById<LinearLayout>(R.id.buttons).addView(buttonseninario)
                        }
                    }
                    roomHeader.findViewById<LinearLayout>(R.id.header_scenario_root).addView(boardHeader)
                }

            }
        }
        return view
    }

    /**
     * Needs the fragment to be attached to a ScenarioActivity, because the scenario name is read
     * from it with an unchecked cast.
     */
    fun onSaveClicked() {
        val name = (activity as ScenarioActivity).name
        // An empty map means nothing is set to on or off, so nothing is saved and only the toast
        // is shown.
        if (RealmbuttonList.size > 0) {
            MainActivity.scenario_check = false
            val list = RealmList<com.proj.eden.model.db.Button>()
            // Only the values are copied; the keys serve solely to stop two entries for the same
            // device pin.
            for (s in RealmbuttonList.keys) {
                list.add(RealmbuttonList.get(s))
            }

            RealmController.getInstance().saveScenario(Scenario(name, list))
            // Clearing the map after saving keeps a later save from repeating these selections;
            // the row backgrounds and tags are left as they are.
            RealmbuttonList.clear()
            AppUtil.hideKeyboardFrom(requireContext(), requireView())
            (activity as ScenarioActivity).clearStates()
            // Unit.toString() is the fixed text "kotlin.Unit", so this log entry looks the same on
            // every save.
            Log.d("saved :", Unit.toString())
        } else
            Toast.makeText(requireContext(), "Please select atleast one button to save scenario", Toast.LENGTH_SHORT).show()
    }


    override fun onStop() {

        // scenario_on_stop is still true unless ScenarioFragment.onResume has run since this view
        // was created; while it is true, stopping this fragment hides the keyboard, finishes every
        // activity in the task and ends the process.
        if (MainActivity.scenario_on_stop) {
            AppUtil.hideKeyboardFrom(requireContext(), requireView())
            activity?.finishAffinity()
            System.exit(0)
        }
        super.onStop()
    }
}
