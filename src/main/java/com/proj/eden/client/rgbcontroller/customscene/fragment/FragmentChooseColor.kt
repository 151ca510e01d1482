package com.proj.eden.client.rgbcontroller.customscene.fragment

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.client.rgbcontroller.customscene.CustomSceneViewModel
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener

/**
 * First step of building a scene: the user fills up to five color slots, and Next passes the scene
 * name and the chosen colors on to the display-duration screen.
 */
class FragmentChooseColor : Fragment() {
    lateinit var sceneName: String
    lateinit var navController: NavController
    lateinit var viewModel: CustomSceneViewModel
    lateinit var adapter: ColorSelectorAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Expects a "selectedName" argument; a missing key becomes the string "null" through
        // toString(), and missing arguments leave sceneName unset.
        arguments?.let {
            sceneName = it.getString("selectedName").toString()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_choose_color, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(view)
        // Scoped to the activity, so the stored colors outlive this fragment's view and are
        // restored when the user navigates back here.
        viewModel =
            ViewModelProvider(requireActivity() as ViewModelStoreOwner).get(CustomSceneViewModel::class.java)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.rvChooseColor).layoutManager = layoutManager
        // Five blank slots form the single backing list that is changed in place by the picker
        // callback, the remove callback and the observer. The adapter holds the same reference, so
        // notifyDataSetChanged shows each change.
        val colors: MutableList<String> = mutableListOf("", "", "", "", "")
        adapter = ColorSelectorAdapter(requireActivity() as Activity,
            true,
            colors,
            object : OnItemSelectedListener {
                override fun onAddColor(position: Int) {
                    ColorPickerDialog.Builder(context) // pass a context
                        .setTitle("Choose color")
                        .setPreferenceName("MyColorPickerDialog")
                        .setPositiveButton(
                            getString(R.string.confirm),
                            object : ColorEnvelopeListener {
                                override fun onColorSelected(
                                    envelope: ColorEnvelope?,
                                    fromUser: Boolean,
                                ) {
                                    // Masks off the alpha byte and prints six uppercase hex
                                    // digits, for example 0xFF00FF00 gives "00FF00".
                                    val hex: String =
                                        String.format("%06X", 0xFFFFFF and envelope!!.color)
                                    colors[position] = hex
                                    adapter.notifyDataSetChanged()
                                }
                            })
                        .setNegativeButton(
                            getString(R.string.cancel),
                            DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
                        .attachBrightnessSlideBar(true) // show the brightness slide bar
                        .attachAlphaSlideBar(false) // hide the alpha slide bar
                        .setBottomSpace(12) // space between the last slide bar and the buttons
                        .show()
                }

                // Clearing blanks the slot in place instead of shifting later colors left.
                override fun onRemoveColor(position: Int) {
                    colors[position] = ""
                    adapter.notifyDataSetChanged()
                }
            })
        requireView().findViewById<RecyclerView>(R.id.rvChooseColor).adapter = adapter
        requireView().findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener {
            navController.navigateUp()
        }
        requireView().findViewById<MaterialButton>(R.id.btnNext).setOnClickListener {
            // Copies the chosen colors to the front in their slot order and skips blanks.
            val filteredColor: ArrayList<String> = ArrayList()
            var isSelected = false
            colors.forEach {
                if (it != "") {
                    filteredColor.add(it)
                    isSelected = true
                }
            }
            // The inclusive range is fixed at loop start. With 2 colors it runs 2..5 and adds 4
            // blanks, giving 6 entries; with five colors it adds one, so the list always ends with
            // six entries.
            for (i in filteredColor.size..5) {
                filteredColor.add("")
            }
            // The ViewModel keeps the uncompacted five-slot list so gaps return to their places,
            // while only the bundle receives the compacted list.
            viewModel.colors.value = colors
            if (isSelected) {
                // Joined with commas, for example ["FF0000","00FF00","","","",""] becomes
                // "FF0000,00FF00,,,,".
                val bundle = bundleOf("selectedName" to sceneName,
                    "selectedColors" to filteredColor.joinToString(","))
                navController.navigate(R.id.action_chooseColor_to_viewDisplayDuration, bundle)
            } else {
                Toast.makeText(context, "Please select atleast one color", Toast.LENGTH_SHORT)
                    .show()
            }
        }
        // Tied to the view lifecycle, so a recreated view receives the stored list and copies it
        // by index into its fresh blank slots. It also fires after Next stores the list, which is
        // the same five-slot list, so indices stay in range.
        viewModel.colors.observe(viewLifecycleOwner, object : Observer<List<String>> {
            override fun onChanged(t: List<String>) {
                Log.e("TAG", "onChanged: " + t.toString())
                var i = 0
                t.forEach {
                    colors[i] = it
                    i += 1
                }
                adapter.notifyDataSetChanged()
            }
        })
    }

    interface OnItemSelectedListener {
        fun onAddColor(position: Int)
        fun onRemoveColor(position: Int)
    }


}
