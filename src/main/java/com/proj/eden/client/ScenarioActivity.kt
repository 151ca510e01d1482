/*
 * Hosts a ScenarioDetailFragment in R.id.container and owns the scenario name field above it.
 * Tapping save copies the field into name, then asks the fragment to save only when the text is
 * non-empty. The back arrow and the system back both hide the keyboard and finish. Each resume
 * forces the keyboard up with focus on the name field. clearStates finishes and resets the shared
 * static state in ScenarioFragment.
 */
package com.proj.eden.client

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.addFragment
import com.proj.eden.string
import com.proj.eden.util.AppUtil

/**
 * The Scenario activity.
 */
class ScenarioActivity : AppCompatActivity() {
    /**
     * Written on each save tap before onSaveClicked runs, so it already holds the entered text
     * during that call. It stays empty until then.
     */
    var name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scenario)
        val mScenarioDetailFragment = ScenarioDetailFragment()
        addFragment(mScenarioDetailFragment, R.id.container)

        findViewById<MaterialButton>(R.id.save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                name = findViewById<EditText>(R.id.scenario_id).string()
                // Only an empty string counts as missing, so a name of only spaces is accepted.
                if (!TextUtils.isEmpty(name)) {
                    mScenarioDetailFragment.onSaveClicked()
                } else {
                    Toast.makeText(this@ScenarioActivity, "Please enter scenario name", Toast.LENGTH_SHORT).show()
                }
            }
        })
        findViewById<ImageView>(R.id.scenario_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY)
                AppUtil.hideKeyboardFrom(this@ScenarioActivity, findViewById(R.id.scenario_id))
                finish()
            }
        })
    }

    fun showKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
        findViewById<EditText>(R.id.scenario_id).isActivated = true
        findViewById<EditText>(R.id.scenario_id).isCursorVisible = true
        findViewById<EditText>(R.id.scenario_id).isPressed = true
        findViewById<EditText>(R.id.scenario_id).requestFocus()
    }

    override fun onResume() {
        // Runs on every resume, including returns from other screens, so the name field regains
        // focus each time.
        showKeyboard()
        super.onResume()
    }

    fun clearStates() {
        // finish only schedules closing, so the resets below still run. count returns to 1 and
        // list is emptied for the next scenario.
        finish()
        ScenarioFragment.count = 1
        ScenarioFragment.list.clear()
    }

    /**
     * super is not called. Back behaves like the back arrow: hide the keyboard, then finish.
     */
    override fun onBackPressed() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY)
        AppUtil.hideKeyboardFrom(this@ScenarioActivity, findViewById(R.id.scenario_id))
        finish()
    }
}
