/*
 * Shows a dialog that lists rooms in a vertical RecyclerView and offers a cancel button that
 * closes it. The adapter is handed in through setAdapter and is bound once, when the view is
 * created. The caller therefore has to supply it before the dialog's view exists, or the list
 * stays empty. onStart clears the window background so only the inflated layout's own shape is
 * drawn. newInstance attaches an empty arguments bundle, so nothing about the rooms travels
 * through fragment arguments.
 */
package com.proj.eden.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.client.roominfoadapter.SelectRoomAdapter

class SelectRoomDialog : DialogFragment() {
    /**
     * Held only on this instance and not in arguments, so a fragment rebuilt by the system starts
     * with null here and shows no rows.
     */
    private var adapter : SelectRoomAdapter? = null

/**
 * Must run before onViewCreated, because setupView reads the field once; a later call does not
 * reach the RecyclerView.
 */
fun setAdapter(adapter:SelectRoomAdapter){
    this.adapter = adapter
}

    var item:String =""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_select_room, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView(view)
        setupClickListeners(view)
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then; without it the default window
        // background frames the layout.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


    private fun setupView(view: View) {
        val linearLayoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.rvRooms).layoutManager = linearLayoutManager
        view.findViewById<RecyclerView>(R.id.rvRooms).adapter = adapter
        // With nested scrolling off, the list does not pass its scroll to an enclosing scrolling
        // parent.
        view.findViewById<RecyclerView>(R.id.rvRooms).isNestedScrollingEnabled = false
        view.findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener{
            dismiss()
        }

    }

    private fun setupClickListeners(view: View) {
    }


    companion object {

        const val TAG = "SelectRoomDialog"

        /**
         * The bundle is empty; the adapter still has to be set separately.
         */
        fun newInstance(): SelectRoomDialog {
            val args = Bundle()
            val fragment = SelectRoomDialog()
            fragment.arguments = args
            return fragment
        }

    }
}
