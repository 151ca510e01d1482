/*
 * Shows a date picker for one tracked room passed in the arguments under "data". Once a date is
 * chosen, it lists the room's boards with one tile per button, showing time spent and that date's
 * actions. getInstance attaches the bundle, and onCreateView reads it back and builds the header
 * from the TrackRoom's dates. The list click handler then rebuilds the root layout from the room
 * that RealmController returns for that name. Buttons are matched to tracked entries by device id
 * and pin id, both compared as strings, and list position 0 is a prompt, so positions are offset
 * by one from dates.
 */
package com.proj.eden.client

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.gridlayout.widget.GridLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.proj.eden.Custom_timezone_adapter
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.model.track.TrackRoom

class TrackInfoFragment : Fragment() {

    companion object {
        /**
         * Callers must put a TrackRoom parcelable under "data" in the bundle, or onCreateView
         * throws when it reads the arguments.
         */
        fun getInstance(bundle: Bundle): TrackInfoFragment {

            val fragment = TrackInfoFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v =  inflater.inflate(R.layout.fragment_room_info, container, false)

        val trackList = requireArguments().getParcelable<TrackRoom>("data")!!
        Log.d("trackroominfo------", trackList.roomName)

        val actionlist = trackList.dates
        Log.d("datelistsize", actionlist.size.toString())
        // With no dates, only a header reading NO RECORD PRESENT is shown and no click handlers
        // are attached, so the screen stays static.
        if (actionlist.isEmpty()) {
            val headerView = inflater.inflate(R.layout.date_header, container, false)
            val list = ArrayList<String>()
            list.add("NO RECORD PRESENT")
            val adapter = Custom_timezone_adapter(context, list)

            headerView.findViewById<TextView>(R.id.date_text).text = list[0]
            headerView.findViewById<ListView>(R.id.date_list).adapter = adapter
            v.findViewById<LinearLayout>(R.id.rootLayout).addView(headerView)

        } else {

            Log.d("roomname", trackList.roomName)
            // The room is fetched once when the view is built, and every later date selection
            // walks the boards of this same room object.
            val roombyName = RealmController.getInstance().getRoombyName(trackList.roomName)
            val list = ArrayList<String>()
            // Index 0 is a prompt, so date i of actionlist sits at list position i + 1.
            list.add("Select the Date")
            for (i in actionlist) {

                list.add(i.datename)
            }
            val headerView = inflater.inflate(R.layout.date_header, container, false)
            val adapter = Custom_timezone_adapter(context, list)
            headerView.findViewById<ListView>(R.id.date_list).adapter = adapter
            headerView.findViewById<TextView>(R.id.date_text).text = list[0]
            v.findViewById<LinearLayout>(R.id.rootLayout).addView(headerView)

            headerView.findViewById<ListView>(R.id.date_list).setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Selecting any entry, including the prompt, collapses the list and shows the
                    // chosen text in the header.
                    headerView.findViewById<LinearLayout>(R.id.date_layout).visibility = View.VISIBLE
                    headerView.findViewById<TextView>(R.id.date_text).text = list.get(position)
                    headerView.findViewById<ListView>(R.id.date_list).visibility = View.GONE
                    if (position > 0) {
                        // Clearing the root and re-adding only the header discards tiles from an
                        // earlier selection, so each pick rebuilds the boards from scratch.
                        v.findViewById<LinearLayout>(R.id.rootLayout).removeAllViews()
                        v.findViewById<LinearLayout>(R.id.rootLayout).addView(headerView)

                        for (Board in roombyName.boards) {
                            val boardheader =
                                inflater.inflate(R.layout.board_header, container, false)
                            boardheader.findViewById<TextView>(R.id.switchBoardTitle).text = Board.boardName
                            v.findViewById<LinearLayout>(R.id.rootLayout).addView(boardheader)
                            // Inflated once per board with header_root as the layout-params parent
                            // but not attached yet; each button tile of every device of the board
                            // goes into its grid_layout.
                            val BoardView = inflater.inflate(
                                R.layout.track_board_item,
                                headerView.findViewById<LinearLayout>(R.id.header_root),
                                false
                            )

                            for (device in Board.devices) {
                                for (button in device.buttons) {
                                    val buttonView = inflater.inflate(
                                        R.layout.track_board_sub_item,
                                        container,
                                        false
                                    )
                                    // Counts taps on this tile: an even count means the action
                                    // grid is hidden, so the first tap shows it and the second
                                    // hides it again.
                                    var buttonstate = 0
                                    // Compares against the literal text null, not a null
                                    // reference; such tiles are still filled in and added to the
                                    // grid, only hidden.
                                    if (button.applianceName.contentEquals("null")) {

                                        buttonView.visibility = View.GONE
                                    }


                                    // Every total-time entry whose device id and pin id both match
                                    // writes into time_spent, so with several matches the last one
                                    // in totaltime is shown; with none, the layout's default text
                                    // stays.
                                    for (totaltime in trackList.totaltime!!) {

                                        if ((button.deviceId).contentEquals(totaltime.deviceid!!)) {

                                            if (button.pinId.toString()
                                                    .contentEquals(totaltime.pinid!!)
                                            ) {

                                                buttonView.findViewById<TextView>(R.id.time_spent).text =
                                                    totaltime.time
                                            }

                                        }

                                    }

                                    buttonView.findViewById<TextView>(R.id.button_name).text =
                                        button.applianceName



                                    // An empty icon name falls back to the bundled bulb drawable;
                                    // otherwise the icon is read from the app assets as the icon
                                    // name plus .png.
                                    if (button.icon.equals("")) {


                                        buttonView.findViewById<ImageView>(R.id.button_icon)
                                            .setImageResource(R.drawable.bulb)

                                    } else {
                                        val imgPath = "file:///android_asset/${button.icon}.png"
                                        // Loaded at its original size in ARGB_8888 with no
                                        // transformation applied.
                                        Glide.with(this@TrackInfoFragment.requireActivity())
                                            .load(Uri.parse(imgPath)).dontTransform().apply(
                                                RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).override(
                                                    Target.SIZE_ORIGINAL
                                                )
                                            )
                                            .into(buttonView.findViewById<ImageView>(R.id.button_icon))
                                    }

                                    // Position 2, for example, picks actionlist[1], the second
                                    // date; this branch only runs for positions above 0.
                                    val date = actionlist[position - 1]
                                    for (action in date.actions!!) {
                                        // One view is inflated per action even when it does not
                                        // match; only actions matching this button's device and
                                        // pin are added to the tile's action grid, which starts
                                        // hidden until the tile is tapped.
                                        val actionView = inflater.inflate(R.layout.date_sub_item, container, false)
                                        if ((button.deviceId).contentEquals(action.deviceid.toString())) {

                                            if (button.pinId.toString()
                                                    .contentEquals(action.pinid.toString())
                                            ) {

                                                actionView.findViewById<TextView>(R.id.action_name).text =
                                                    action.actions

                                                buttonView.findViewById<GridLayout>(R.id.grid_layout2).addView(actionView)

                                            }
                                        }
                                    }

                                    buttonView.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            if (buttonstate % 2 == 0) {
                                                buttonView.findViewById<GridLayout>(R.id.grid_layout2).visibility = View.VISIBLE

                                            } else {
                                                buttonView.findViewById<GridLayout>(R.id.grid_layout2).visibility = View.GONE
                                            }
                                            buttonstate++
                                        }

                                    })

                                    // Row and column specs with weight 1 plus a zero width let the
                                    // grid split its width evenly between the tiles in a row.
                                    val params = GridLayout.LayoutParams(
                                        GridLayout.spec(
                                            GridLayout.UNDEFINED,
                                            1f
                                        ),
                                        GridLayout.spec(
                                            GridLayout.UNDEFINED,
                                            1f
                                        )
                                    )
                                    params.width = 0

                                    buttonView.layoutParams = params

                                    BoardView.findViewById<GridLayout>(R.id.grid_layout)
                                        .addView(buttonView)
                                }
                                // one board item is shared by all devices of the board
                                if (BoardView.parent == null) {
                                    boardheader.findViewById<LinearLayout>(R.id.header_root).addView(BoardView)
                                }

                            }

                        }
                    } else {
                        Toast.makeText(context, "Select the date", Toast.LENGTH_SHORT).show()

                    }

                }


            })

            // Tapping the header text, like the date image below, reopens the date list and hides
            // the header row, the reverse of what onItemClick does.
            headerView.findViewById<TextView>(R.id.date_text).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    headerView.findViewById<LinearLayout>(R.id.date_layout).visibility = View.GONE
                    headerView.findViewById<ListView>(R.id.date_list).visibility = View.VISIBLE
                }

            })

            headerView.findViewById<ImageView>(R.id.date_image).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    headerView.findViewById<LinearLayout>(R.id.date_layout).visibility = View.GONE
                    headerView.findViewById<ListView>(R.id.date_list).visibility = View.VISIBLE
                }

            })
        }

        return v
    }



}
