// Stand-in for the view accessors Kotlin Android Extensions generated from res/layout/activity_select_home_wifi.xml
// (Activity receiver: ids looked up with findViewById, typed as the layout declares them).
package kotlinx.android.synthetic.main.activity_select_home_wifi

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.button.MaterialButton
import com.proj.eden.R

/**
 * Each property read repeats the findViewById lookup, unlike Kotlin Android Extensions, which
 * caches the found view in its Activity.
 */
val Activity.btnSubmit: MaterialButton get() = findViewById(R.id.btnSubmit)
val Activity.cb_autofill: CheckBox get() = findViewById(R.id.cb_autofill)
val Activity.cb_save: CheckBox get() = findViewById(R.id.cb_save)
val Activity.ivBack: ImageView get() = findViewById(R.id.ivBack)
val Activity.ivRefresh: ImageView get() = findViewById(R.id.ivRefresh)
val Activity.llWifiInfo: LinearLayout get() = findViewById(R.id.llWifiInfo)
val Activity.rlProgressbar: RelativeLayout get() = findViewById(R.id.rlProgressbar)
val Activity.spinner_wifi: AppCompatSpinner get() = findViewById(R.id.spinner_wifi)
val Activity.tvSelectedWifi: TextView get() = findViewById(R.id.tvSelectedWifi)
val Activity.tvWifiInstruction: TextView get() = findViewById(R.id.tvWifiInstruction)
val Activity.wifipassword: EditText get() = findViewById(R.id.wifipassword)
