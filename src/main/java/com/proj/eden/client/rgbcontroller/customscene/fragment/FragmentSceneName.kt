/*
 * Lets the user name a scene, fill up to five colour slots and pick two durations, then posts the
 * result as JSON to a scene service. onViewCreated wires everything: a horizontal RecyclerView
 * shows the slot list `colors`, and the adapter's callbacks either open a colour picker that
 * writes a hex string into a slot or clear the slot. The Next button validates the input, builds
 * the request body and shows a blocking dialog. It then enqueues the Retrofit call, whose
 * callbacks dismiss the dialog, show a message and finish the activity on success. An
 * activity-scoped view model supplies the initial scene name and receives the chosen transition
 * duration.
 */
package com.proj.eden.client.rgbcontroller.customscene.fragment

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.proj.eden.R
import com.proj.eden.client.rgbcontroller.customscene.CustomSceneViewModel
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.network.RestApi
import com.shawnlin.numberpicker.NumberPicker
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FragmentSceneName : Fragment() {

    /**
     * All four lateinit properties are assigned in onViewCreated, and the adapter is assigned
     * after the slot list exists; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var navController: NavController
    lateinit var sharedPref: SharedPrefs
    lateinit var viewModel: CustomSceneViewModel
    lateinit var adapter: ColorSelectorAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_scene_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(view)
        sharedPref = SharedPrefs(requireContext().applicationContext)
        // The view model is scoped to the activity rather than this fragment, so sceneName and
        // transitionDuration are shared with any other fragment hosted by the same activity.
        viewModel = ViewModelProvider(requireActivity()).get(CustomSceneViewModel::class.java)

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvChooseColor).let {
            it.layoutManager = layoutManager
        }

        // Five slots, where an empty string marks an unset slot; the adapter callbacks below index
        // this list by position and then call notifyDataSetChanged so the list is redrawn.
        val colors = mutableListOf("", "", "", "", "")
        adapter =
            ColorSelectorAdapter(requireActivity(), true, colors, object : FragmentChooseColor.OnItemSelectedListener {
                override fun onAddColor(position: Int) {
                    // The brightness slider is attached but the alpha slider is not, which matches
                    // the alpha byte being masked away when the colour is stored.
                    ColorPickerDialog.Builder(context)
                        .setTitle("Choose color")
                        .setPreferenceName("EdenPreference")
                        .setPositiveButton(
                            getString(R.string.confirm),
                            ColorEnvelopeListener { envelope, fromUser ->
                                val razorRgb = "%06X".format((0xFFFFFF and envelope.color))
                                // The mask keeps only the RGB bytes, giving six uppercase hex
                                // digits: an envelope colour of 0xFF00FF80 becomes "00FF80" and is
                                // stored in the tapped slot.
                                colors[position] = razorRgb
                                adapter.notifyDataSetChanged()
                            })
                        .setNegativeButton(getString(R.string.cancel)) { dialogInterface, i ->
                            dialogInterface.dismiss()
                        }
                        .attachBrightnessSlideBar(true)
                        .attachAlphaSlideBar(false)
                        .setBottomSpace(12)
                        .show()
                }

                override fun onRemoveColor(position: Int) {
                    // The slot is blanked rather than removed, so the list stays five long and
                    // adapter positions keep matching list indices.
                    colors[position] = ""
                    adapter.notifyDataSetChanged()
                }
            })
        requireView().findViewById<RecyclerView>(R.id.rvChooseColor).adapter = adapter

        requireView().findViewById<MaterialButton>(R.id.btnNext).setOnClickListener {

            val name = requireView().findViewById<EditText>(R.id.etSceneName).text.toString()

            var colorApplied = false
            val listOfAddedColor = mutableListOf<String>()
            // Compacts the chosen colours to the front in their original order: ["", "FF0000", "",
            // "00FF00", ""] gives ["FF0000", "00FF00"] with colorApplied true.
            colors.forEach { color ->
                if (color != "") {
                    listOfAddedColor.add(color)
                    colorApplied = true
                }
            }

            // Pad the chosen colours with empty slots
            for (e in listOfAddedColor.size..5) {
                // The range size..5 is inclusive, so two colours get four blanks and five colours
                // get one; the list always ends with six entries, and the when below reads only
                // indices 0 to 4.
                listOfAddedColor.add("")
            }

            // Only one message is shown per tap, and a missing name is reported before missing
            // colours.
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(requireContext(), "Please enter mood name", Toast.LENGTH_SHORT)
                    .show()
            } else if (!colorApplied) {
                Toast.makeText(
                    requireContext(), "Please select atleast one color",
                    Toast.LENGTH_SHORT
                ).show()
            } else {

                val body = JsonObject()
                body.addProperty("phone", sharedPref.awsIdentifier)
                body.addProperty("countryCode", "+91")


                val rgbObj = JsonObject()

                // The transition value is written to the shared view model before the request is
                // built, even if the save later fails.
                viewModel.transitionDuration.value =
                    requireView().findViewById<NumberPicker>(R.id.number_picker_transition).value
                // Because the list was compacted, c1..cN hold the chosen colours and the rest are
                // blank; for the example above c1="FF0000", c2="00FF00", c3..c5="" and "no"
                // becomes "2".
                var numberOfColor = 0
                for ((i, color) in listOfAddedColor.withIndex()) {
                    when (i) {
                        0 -> {
                            if (color != "") {
                                numberOfColor++
                            }
                            rgbObj.addProperty("c1", color)
                        }

                        1 -> {
                            if (color != "") {
                                numberOfColor++
                            }
                            rgbObj.addProperty("c2", color)
                        }

                        2 -> {
                            if (color != "") {
                                numberOfColor++
                            }
                            rgbObj.addProperty("c3", color)
                        }

                        3 -> {
                            if (color != "") {
                                numberOfColor++
                            }
                            rgbObj.addProperty("c4", color)
                        }

                        4 -> {
                            if (color != "") {
                                numberOfColor++
                            }
                            rgbObj.addProperty("c5", color)
                        }
                    }
                }
                // The picker value is multiplied by 1000 and sent as a string, so 3 becomes
                // "3000".
                rgbObj.addProperty(
                    "t1",
                    "${requireView().findViewById<NumberPicker>(R.id.number_picker_transition).value * 1000}"
                )
                // A display value of 0 is sent as "500" rather than "0"; any other value is
                // multiplied by 1000, so 2 becomes "2000".
                if (requireView().findViewById<NumberPicker>(R.id.number_picker_display_duration).value == 0) {
                    rgbObj.addProperty("t2", "500")
                } else {
                    rgbObj.addProperty(
                        "t2",
                        "${requireView().findViewById<NumberPicker>(R.id.number_picker_display_duration).value * 1000}"
                    )
                }
                rgbObj.addProperty("n", name)
                rgbObj.addProperty("i", 14)
                // A new random id is generated on every tap, so each submission creates a separate
                // scene id.
                rgbObj.addProperty("id", UUID.randomUUID().toString())
                rgbObj.addProperty("no", "${numberOfColor}")

                // The final body has the shape {phone, countryCode, scene: {rgb: {...}}}.
                val scene = JsonObject()
                scene.add("rgb", rgbObj)
                body.add("scene", scene)

                // This full-screen dialog cannot be cancelled and blocks further taps while the
                // request runs; every callback path dismisses it, and the observer below also
                // dismisses it if the view is destroyed first.
                val dialog1 = Dialog(requireContext(), android.R.style.Theme_Black)
                val view = LayoutInflater.from(requireActivity()).inflate(
                    R.layout.remove_border,
                    null
                )
                dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog1.setCancelable(false)
                dialog1.window?.setBackgroundDrawableResource(R.color.transparent1)
                dialog1.setContentView(view)
                dialog1.show()
                viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) dialog1.dismiss()
                })

                // enqueue runs the call asynchronously, and Retrofit on Android delivers these
                // callbacks on the main thread, so touching views and toasts here is allowed.
                RestApi.localService("https://scene-api.example/prod/")
                    .createCustomScene(body).enqueue(object : Callback<JsonObject> {
                        override fun onResponse(
                            call: Call<JsonObject>,
                            response: Response<JsonObject>
                        ) {
                            // Once the fragment is detached, requireContext would throw, so the
                            // callback returns early and leaves the dialog to the ON_DESTROY
                            // observer.
                            if (!isAdded) return
                            if (response.isSuccessful) {
                                val res = response.body()!!
                                val code = res.get("responseCode").asInt
                                // Only this response code counts as success, which shows the
                                // server message and closes the activity; any other code shows the
                                // server message and stays open so the user can retry.
                                if (code == 11100) {
                                    val message = res.get("responseMessage").asString
                                    dialog1.dismiss()
                                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT)
                                        .show()
                                    requireActivity().finish()
                                } else {
                                    dialog1.dismiss()
                                    val message = res.get("responseMessage").asString
                                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT)
                                        .show()
                                }
                            } else {
                                // A non-2xx HTTP status shows a generic message and keeps the form
                                // open.
                                dialog1.dismiss()
                                Toast.makeText(requireContext(), "Unable to save scene, please try again", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }

                        // Called on network or conversion errors; it behaves the same way as an
                        // unsuccessful HTTP status.
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                           if (!isAdded) return
                           dialog1.dismiss()
                           Toast.makeText(requireContext(), "Unable to save scene, please try again", Toast.LENGTH_SHORT)
                               .show()
                        }

                    })
            }
        }

        requireView().findViewById<MaterialButton>(R.id.btnClose).setOnClickListener {
            // Finishes the activity without sending anything.
            requireActivity().finish()
        }

        // Every change to sceneName overwrites the text field, including text the user has already
        // typed; the observer is tied to the view's lifecycle, so it stops when the view is
        // destroyed.
        viewModel.sceneName.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            requireView().findViewById<EditText>(R.id.etSceneName).setText(it)
        })
    }
}
