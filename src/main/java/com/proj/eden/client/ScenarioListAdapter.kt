/*
 * Shows saved scenarios in a RecyclerView and ends the list with a tile for creating a new
 * scenario. Tapping a row does one of two things, depending on a delete mode shared by all rows.
 * When delete mode is off, the app first checks that the network can be reached and then publishes
 * an AwsEventPublish for each button that matches. When delete mode is on, a confirmation dialog
 * opens, and confirming removes the scenario from Realm and from ScenarioFragment.list. Each bound
 * row listens on RxBus for ScenarioDeleteEvent, and the delete, cancel and create paths all
 * publish "Disabled" to switch the mode off.
 */
package com.proj.eden.client

import com.proj.eden.network.RestApi
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.proj.eden.App
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.events.AwsEventPublish
import com.proj.eden.events.ScenarioDeleteEvent
import com.proj.eden.model.AwsModel
import com.proj.eden.model.db.Scenario

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class ScenarioListAdapter(list: List<Scenario>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set in onCreateViewHolder from the parent view, so any click handler or dialog only works
     * after at least one holder has been created.
     */
    lateinit var context: Context
    /**
     * The last element is covered by the create tile, so it is never drawn as a scenario row.
     */
    var list = list
    /**
     * A single fade from alpha 1 to 0.5, shared by every tap animation in the adapter.
     */
    var buttonClick: AlphaAnimation = AlphaAnimation(1F, 0.5F)
    // Shared by all rows, so a row bound later sees the current delete mode.
    private var delete = false

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var scenario: TextView = itemView.findViewById(R.id.scenario)
        var card_View: CardView = itemView.findViewById(R.id.card_view)
        var image_view: ImageView = itemView.findViewById(R.id.delete_sign)
        /**
         * The RxBus subscription for this holder, kept so a recycled holder can dispose it before
         * subscribing again.
         */
        var editDispose: Disposable? = null
    }

    class CreateScenaioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var create: ImageView = itemView.findViewById(R.id.create)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val view: View
        // Only ITEM gets a scenario row, and every other view type gets the create tile.
        return if (viewType == ITEM) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_scenario_item, parent, false)
            ViewHolder(view)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_create_scenario, parent, false)
            CreateScenaioViewHolder(view)
        }
    }

    companion object {
        private const val ITEM = 0
        private const val CREATE = 1
    }

    // The last position holds the "create scenario" item
    override fun getItemViewType(position: Int): Int {
        // For example, with a list size of 4, positions 0 to 2 are scenario rows and position 3 is
        // the create tile.
        return if (position == list.size - 1) CREATE else ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            // Without this, every rebind of a recycled holder would add another live subscription.
            holder.editDispose?.dispose()
            holder.editDispose = RxBus.listen(ScenarioDeleteEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer(
                    fun(integer: ScenarioDeleteEvent) {
                        // The comparison ignores case, and any other status turns delete mode off
                        // for every row.
                        delete = (integer.deleteStatus.equals("Enabled", true))
                    })
            )
            holder.scenario.text = list[position].name
            // Captured at bind time and used later in the spoken and toast messages.
            val name = holder.scenario.text.toString()
            holder.card_View.setOnClickListener {
                if (delete) {
                    holder.image_view.startAnimation(buttonClick)
                    val builder = AlertDialog.Builder(context, R.style.dialogStyle)
                    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val customLayout = layoutInflater.inflate(R.layout.dialog_scenario_delete, null)
                    builder.setView(customLayout)
                    val dialog = builder.create()
                    dialog.show()
                    // Looked up after show(), once the custom layout is attached to the dialog.
                    dialog.findViewById<TextView>(R.id.dialog_scene_name).text = holder.scenario.text
                    dialog.findViewById<MaterialButton>(R.id.dialog_scene_delete).setOnClickListener(View.OnClickListener {
                        dialog.findViewById<MaterialButton>(R.id.dialog_scene_delete)
                            .startAnimation(buttonClick)
                        Log.d("delete click", "executed")
                        Log.d("delete name", holder.scenario.text.toString())
                        // The Realm delete is keyed by the displayed scenario name.
                        RealmController.getInstance()
                            .deleteScenario(holder.scenario.text.toString())
                        // Removes the entry from ScenarioFragment.list using the position captured
                        // when the row was bound.
                        ScenarioFragment.list.removeAt(position)
                        // Every row's subscription receives this, so delete mode ends after a
                        // deletion.
                        RxBus.publish(ScenarioDeleteEvent("Disabled"))
                        this.notifyDataSetChanged()
                        dialog.dismiss()
                    })
                    dialog.findViewById<MaterialButton>(R.id.dialog_scene_cancel).setOnClickListener(View.OnClickListener {
                        // Cancelling also ends delete mode.
                        RxBus.publish(ScenarioDeleteEvent("Disabled"))
                        dialog.findViewById<MaterialButton>(R.id.dialog_scene_cancel)
                            .startAnimation(buttonClick)
                        dialog.dismiss()
                    })
                } else {
                    holder.card_View.startAnimation(buttonClick)
                    // The scenario's buttons as stored in Realm, which supply the pin states that
                    // get sent.
                    val button =
                        RealmController.getInstance().getScenario(holder.scenario.text.toString()).button
                    val buttonList = list[position]
                    // The result arrives on the main thread, so the Handler, toasts and speech run
                    // there.
                    hasInternetConnection().subscribe { it ->
                        if (it) {
                            // Compares every button in the list entry with every stored button.
                            // With 2 and 3 buttons, that is 6 comparisons, and one event is
                            // published for each pair whose deviceId and pinId both match.
                            for (b in buttonList.button) {
                                Log.d("execution1", "done")
                                for (c in button) {
                                    if (c.deviceId.contentEquals(b.deviceId)) {
                                        Log.d("device id in scenario->", c.deviceId)

                                        if (c.pinId == b.pinId) {
                                            // Every match is posted within the same loop, so all
                                            // events fire together about 150 ms later instead of
                                            // one after another.
                                            val handler = Handler(Looper.getMainLooper())
                                            handler.postDelayed({
                                                Log.d("buttonid, pin-->", "${c.pinId} ${c.state}")
                                                RxBus.publish(
                                                    AwsEventPublish(
                                                        c.deviceId,
                                                        AwsModel(AwsModel.AwsState(c.pinId, c.state))
                                                    )
                                                )
                                            }, 150)
                                        }
                                    }
                                }
                            }
                            // Runs after the loop even when no button matched.
                            App.textToSpeech.initQueue("Scenario $name Executed")
                            Toast.makeText(
                                context,
                                "Scenario $name Executed",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else Toast.makeText(
                            context,
                            "Check Your Internet Connection",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        } else if (holder is CreateScenaioViewHolder) {
            // Opening the editor first ends delete mode.
            holder.create.setOnClickListener {
                holder.create.startAnimation(buttonClick)
                RxBus.publish(ScenarioDeleteEvent("Disabled"))
                // Creating a scenario needs at least one device in Realm; otherwise only a toast
                // is shown.
                if (RealmController.getInstance().allDevices.size > 0) {

                    context.startActivity(
                        Intent(
                            context,
                            ScenarioActivity::class.java
                        )
                    )
                } else Toast.makeText(
                    holder.create.context,
                    "Please add a module to create scenario",
                    Toast.LENGTH_SHORT
                ).show()
            }

        }

    }

    override fun getItemCount(): Int {
        // The count includes the create tile, because it takes the last position.
        return list.size
    }

    /**
     * Tries a TCP connection to port 53 with a 1500 ms timeout and emits true if it connects or
     * false on IOException. The socket is closed by use, and every subscription makes a fresh
     * attempt on the IO scheduler.
     */
    fun hasInternetConnection(): Single<Boolean> {
        return Single.fromCallable {
            try {
                // Connect to Google DNS to check for connection
                val timeoutMs = 1500
                val socket = Socket()
                val socketAddress = RestApi.address("8.8.8.8", 53)
                socket.use { it.connect(socketAddress, timeoutMs) }
                true
            } catch (e: IOException) {
                false
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

}
