/*
 * Runs one step of a custom scene flow: it takes the scene name and colors from its arguments,
 * lets the user pick a display duration, and passes all three to the transition duration step. The
 * duration is also kept in an activity-scoped view model, whose observer puts it back into the
 * picker each time this view is rebuilt.
 */
package com.proj.eden.client.rgbcontroller.customscene.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.client.rgbcontroller.customscene.CustomSceneViewModel
import com.shawnlin.numberpicker.NumberPicker

class FragmentDisplayDuration : Fragment() {

    lateinit var navController: NavController
    lateinit var viewModel: CustomSceneViewModel
    lateinit var selectedColors: String
    lateinit var sceneName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.also { it ->
            sceneName = "${it.getString("selectedName")}"
            selectedColors = "${it.getString("selectedColors")}"
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_display_duration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navController = Navigation.findNavController(view)
        // Scoping to the activity shares one view model with the other steps hosted there.
        viewModel = ViewModelProvider(requireActivity()).get(CustomSceneViewModel::class.java)

        requireView().findViewById<MaterialButton>(R.id.btnBack).setOnClickListener {
            navController.navigateUp()
        }

        requireView().findViewById<MaterialButton>(R.id.btnNext).setOnClickListener {
            // Storing the value before navigating lets the observer below restore it when the user
            // comes back.
            viewModel.displayDuration.value = requireView().findViewById<NumberPicker>(R.id.number_picker).value
            navController.navigate(
                R.id.action_displayDurationFragment_to_viewTransitionDurationFragment,
                bundleOf(
                    "selectedName" to sceneName,
                    "selectedColors" to selectedColors,
                    "displayDuration" to requireView().findViewById<NumberPicker>(R.id.number_picker).value.toString()
                )
            )
        }

        // Bound to the view lifecycle, so each rebuilt view gets its own observer and none
        // outlives it.
        viewModel.displayDuration.observe(viewLifecycleOwner) { it ->
            requireView().findViewById<NumberPicker>(R.id.number_picker).value = it
        }

    }
}
