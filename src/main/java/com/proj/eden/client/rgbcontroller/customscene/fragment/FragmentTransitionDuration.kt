/*
 * Builds and sends a custom scene from the last step of a flow. The scene name, colour list and
 * display duration come in as arguments, and the transition duration comes from a number picker.
 * onCreate reads the arguments. onViewCreated wires the Back and Next buttons and observes the
 * activity-scoped CustomSceneViewModel. Next builds a nested JSON body (phone and countryCode at
 * the top, the scene fields under scene.rgb) and posts it through RestApi. A non-cancelable dialog
 * stays up until the callback runs, and on the expected response code the hosting activity is
 * finished.
 */
package com.proj.eden.client.rgbcontroller.customscene.fragment

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.proj.eden.R
import com.proj.eden.client.rgbcontroller.customscene.CustomSceneViewModel
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.network.RestApi
import com.shawnlin.numberpicker.NumberPicker
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.UUID

class FragmentTransitionDuration : Fragment() {

    lateinit var navController: NavController
    lateinit var viewModel: CustomSceneViewModel
    /**
     * These are assigned only inside arguments?.let, so the fragment must be created with
     * arguments before Next is pressed.
     */
    lateinit var sceneName: String
    lateinit var selectedColors: String
    lateinit var displayDuration: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The string templates turn a missing key into the text "null" rather than a Kotlin
            // null, so these fields never hold null.
            sceneName = "${it.getString("selectedName")}"
            selectedColors = "${it.getString("selectedColors")}"
            displayDuration = "${it.getString("displayDuration")}"
            Log.e(
                "TAG",
                "Transition: sceneName $sceneName and displayDuration $displayDuration and selected color $selectedColors"
            )
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_transition_duration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navController = Navigation.findNavController(view)
        // The ViewModel is scoped to the activity, so this instance is shared with other fragments
        // of the same activity and survives navigating back and forth.
        viewModel = ViewModelProvider(requireActivity()).get(CustomSceneViewModel::class.java)
        val prefs = SharedPrefs(requireContext().applicationContext)

        view.findViewById<MaterialButton>(R.id.btnBack).setOnClickListener {
            navController.navigateUp()
        }

        view.findViewById<MaterialButton>(R.id.btnNext).setOnClickListener {
            val jsonObject = JsonObject().apply {
                addProperty("phone", prefs.getAwsIdentifier())
                addProperty("countryCode", "+91")
            }

            val rgbJsonObject = JsonObject()

            // Transition Duration
            viewModel.transitionDuration.value = requireView().findViewById<NumberPicker>(R.id.number_picker).value

            // Counts only non-empty colour entries, though empty ones are still sent. For example,
            // "ff0000, ,00ff00" gives c1 "ff0000", c2 "", c3 "00ff00" and count 2. Entries past
            // the fifth are ignored.
            var count: Int = 0
            // Selected Colors
            selectedColors.split(",").map { it.trim() }.forEachIndexed { i, s ->
                when (i) {
                    0 -> {
                        rgbJsonObject.addProperty("c1", s)
                        if (s != "")
                            count++
                    }
                    1 -> {
                        rgbJsonObject.addProperty("c2", s)
                        if (s != "")
                            count++
                    }
                    2 -> {
                        rgbJsonObject.addProperty("c3", s)
                        if (s != "")
                            count++
                    }
                    3 -> {
                        rgbJsonObject.addProperty("c4", s)
                        if (s != "")
                            count++
                    }
                    4 -> {
                        rgbJsonObject.addProperty("c5", s)
                        if (s != "")
                            count++
                    }
                    else -> {

                    }
                }
            }

            // Display Duration
            rgbJsonObject.addProperty("t1", (displayDuration.toInt() * 1000).toString())

            // Transition Duration
            rgbJsonObject.addProperty(
                "t2",
                (requireView().findViewById<NumberPicker>(R.id.number_picker).value * 500).toString()
            )

            // At this point t1 is the display duration times 1000 and t2 the picker value times
            // 500. For example, displayDuration "3" and picker 4 give t1 "3000" and t2 "2000".
            // displayDuration must parse as an Int or toInt throws. A new random id is made on
            // every click, so pressing Next twice sends two distinct scenes.
            rgbJsonObject.apply {
                addProperty("n", sceneName)
                addProperty("i", 14)
                addProperty("id", UUID.randomUUID().toString())
                addProperty("no", count.toString())
            }

            val jsonObject2 = JsonObject().apply {
                add("rgb", rgbJsonObject)
            }

            jsonObject.add("scene", jsonObject2)

            // Full-screen and not cancelable, this dialog blocks further input while the request
            // is in flight. Every callback branch dismisses it.
            val dialog = Dialog(requireContext(), android.R.style.Theme_Black)
            val inflater = LayoutInflater.from(requireActivity())
            val v = inflater.inflate(R.layout.remove_border, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(false)
            dialog.window?.setBackgroundDrawableResource(R.color.transparent1)
            dialog.setContentView(v)
            dialog.show()
            // The call is asynchronous. With Retrofit on Android the callbacks run on the main
            // thread, which is why they can touch the dialog and show Toasts directly.
            RestApi.localService("https://scene-api.example/prod/")
                .createCustomScene(jsonObject)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful) {
                            // The body is force-unwrapped, and responseCode and responseMessage
                            // must be present in it. Only code 11100 closes the flow.
                            if (response.body()!!["responseCode"].asInt == 11100) {
                                val responseMessage = response.body()!!["responseMessage"].asString
                                dialog.dismiss()
                                context?.let { Toast.makeText(it, responseMessage, Toast.LENGTH_SHORT).show() }
                                // Finishing the activity ends the whole scene-creation flow, not
                                // just this fragment.
                                activity?.finish()
                            } else {
                                // For any other code in a successful HTTP response, the server's
                                // message is shown and the user stays on this screen.
                                dialog.dismiss()
                                val responseMessage = response.body()!!["responseMessage"].asString
                                context?.let { Toast.makeText(it, responseMessage, Toast.LENGTH_SHORT).show() }
                            }
                        } else {
                            // A non-2xx response only removes the dialog and shows no message.
                            dialog.dismiss()
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        dialog.dismiss()
                        // The context?.let guards skip the Toast if the fragment has already
                        // detached.
                        context?.let { Toast.makeText(it, "Unable to create scene", Toast.LENGTH_SHORT).show() }
                    }
                })

        }

        // Restores the picker from the shared ViewModel whenever the view is recreated, for
        // example after returning from another step.
        viewModel.transitionDuration.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<NumberPicker>(R.id.number_picker).value = it
        })

    }

}
