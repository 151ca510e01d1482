// Stand-in for the view accessors Kotlin Android Extensions generated from res/layout/activity_signup.xml
// (Activity receiver: ids looked up with findViewById, typed as the layout declares them).
package kotlinx.android.synthetic.main.activity_signup

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.hbb20.CountryCodePicker
import com.proj.eden.R

val Activity.cb_tnc: CheckBox get() = findViewById(R.id.cb_tnc)
val Activity.codePicker: CountryCodePicker get() = findViewById(R.id.codePicker)
val Activity.etconfpassword: EditText get() = findViewById(R.id.etconfpassword)
val Activity.etemail: EditText get() = findViewById(R.id.etemail)
val Activity.etmobile: EditText get() = findViewById(R.id.etmobile)
val Activity.etname: EditText get() = findViewById(R.id.etname)
val Activity.etpassword: EditText get() = findViewById(R.id.etpassword)
val Activity.register: MaterialButton get() = findViewById(R.id.register)
val Activity.tvLogin: TextView get() = findViewById(R.id.tvLogin)
val Activity.tvpolicy: TextView get() = findViewById(R.id.tvpolicy)
val Activity.tvtnc: TextView get() = findViewById(R.id.tvtnc)
