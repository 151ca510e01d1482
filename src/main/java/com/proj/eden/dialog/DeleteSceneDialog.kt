/*
 * Confirms deleting a scene and reports the user's choice to a
 * SceneListActivity.DeleteClickListener. Cancel calls onCancel and then closes the dialog. Delete
 * calls onDelete and leaves the dialog showing.
 */
package com.proj.eden.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.client.rgbcontroller.scenelist.SceneListActivity

class DeleteSceneDialog : DialogFragment() {

    var item: String = ""
    /**
     * Both buttons read it, so either click throws UninitializedPropertyAccessException unless
     * setDeleteSceneListener was called first.
     */
    lateinit var listener: SceneListActivity.DeleteClickListener

    companion object {
        const val TAG = "DeleteSceneDialog"

        /**
         * The arguments are empty, and all wiring happens through setDeleteSceneListener.
         */
        fun newInstance(): DeleteSceneDialog {
            val args = Bundle()

            val fragment = DeleteSceneDialog()
            fragment.arguments = args
            return fragment
        }
    }

    fun setDeleteSceneListener(listener: SceneListActivity.DeleteClickListener) {
        this.listener = listener
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.dialog_delete_scene, container, false)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupView(view)
        setupClickListeners(view)
    }

    override fun onStart() {
        super.onStart()

        // Makes the window background transparent, and is skipped when the fragment has no dialog.
        if (dialog != null) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }


    private fun setupClickListeners(view: View) {
        view.findViewById<MaterialButton>(R.id.btnCancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // onCancel runs before dismiss(), while the dialog is still attached.
                    listener.onCancel()
                    this@DeleteSceneDialog.dismiss()
                }
            })

        view.findViewById<MaterialButton>(R.id.btnDelete)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // No dismiss() follows, so the dialog stays visible after onDelete returns
                    // unless something else closes it.
                    listener.onDelete()
                }
            })
    }


    private fun setupView(view: View) {
    }
}
