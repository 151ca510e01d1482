/*
 * Shows the saved scenarios in a two-column grid, with a "Create Scenario" tile added at the end.
 * The list is a companion field shared by every instance and refilled each time the view is
 * created. A delete mode is switched on and off by ScenarioDeleteEvent messages from RxBus. While
 * count is 1, onResume detaches and reattaches the fragment in the container so that its view, and
 * with it the list, is built again.
 */
package com.proj.eden.client

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.ItemOffsetDecoration
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.events.ScenarioDeleteEvent
import com.proj.eden.model.db.Scenario
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.realm.RealmList

class ScenarioFragment : Fragment() {
    val eventDisposable = CompositeDisposable()
    var delete_enabled = false
    lateinit var tvEditStatus: TextView

    companion object {
        /**
         * The adapter keeps this same list object, so clearing or refilling it changes what the
         * grid shows.
         */
        var list: MutableList<Scenario> = ArrayList()
        var count = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_scenario, container, false)
        view.findViewById<RecyclerView>(R.id.rv).layoutManager = GridLayoutManager(context, 2)
        val realmController = RealmController.getInstance()
        val scenarioList = realmController.getAllScenarios()
        userVisibleHint = false
        Log.d("allscene", scenarioList.toString())
        tvEditStatus = view.findViewById(R.id.tvEditInstruction)
        // The shared list is refilled each time the view is created.
        list.clear()
        list.addAll(scenarioList)
        view.findViewById<RecyclerView>(R.id.rv).addItemDecoration(ItemOffsetDecoration(10))

        // The "Create Scenario" tile is always the last item, so the list size is the number of
        // saved scenarios plus one.
        list.add(Scenario("Create Scenario", RealmList<com.proj.eden.model.db.Button>()))
        view.findViewById<RecyclerView>(R.id.rv).adapter = ScenarioListAdapter(list)
        view.findViewById<RecyclerView>(R.id.rv).adapter!!.notifyDataSetChanged()

        // A new subscription is added each time the view is created; onDestroyView clears them, so
        // a subscription lasts only as long as its view.
        val deleteDisposable = RxBus.listen(ScenarioDeleteEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {


            when (it.deleteStatus) {
                "Enabled" -> {

                    when {
                        // A size above 1 means at least one saved scenario besides the tile; with
                        // none saved the size is 1 and only the toast is shown.
                        list.size > 1 -> {
                            delete_enabled = true
                            tvEditStatus.visibility = View.VISIBLE
                        }
                        else -> Toast.makeText(context, "You don't have any scenario to delete", Toast.LENGTH_SHORT).show()
                    }

                }
                else -> {
                    delete_enabled = false
                    tvEditStatus.visibility = View.GONE
                }
            }
        }
        eventDisposable.add(deleteDisposable)


        return view
    }

    override fun onResume() {
        super.onResume()
        // Clearing scenario_on_stop stops ScenarioDetailFragment.onStop from closing the app once
        // this screen has resumed.
        MainActivity.scenario_check = false
        MainActivity.scenario_on_stop = false
        Log.d("check to see-->", "executed")
        // Reload the list by re-attaching the current fragment
        while (count == 1) {
            list.clear()
            var fragment: Fragment? = null
            // Finds whatever fragment is in R.id.container, and the !! below fails if there is
            // none.
            fragment = requireActivity().supportFragmentManager.findFragmentById(R.id.container)
            // Two transactions: the fragment library makes nothing of a detach and an attach of
            // the same fragment in one.
            requireFragmentManager().beginTransaction().detach(fragment!!).commit()
            requireFragmentManager().beginTransaction().attach(fragment).commit()
            count = 0
        }
    }

    override fun onDestroyView() {
        eventDisposable.clear()
        super.onDestroyView()
        Log.d("scenariodestroy", "invoked")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("scenariodes", "invoked")
    }
}
