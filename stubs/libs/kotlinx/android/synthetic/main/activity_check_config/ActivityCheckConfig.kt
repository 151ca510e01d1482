// Stand-in for the view accessors Kotlin Android Extensions generated from res/layout/activity_check_config.xml
// (Activity receiver: ids looked up with findViewById, typed as the layout declares them).
package kotlinx.android.synthetic.main.activity_check_config

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.proj.eden.R

val Activity.fir_text: TextView get() = findViewById(R.id.fir_text)
val Activity.ivBack: ImageView get() = findViewById(R.id.ivBack)
val Activity.next: MaterialButton get() = findViewById(R.id.next)
val Activity.power_test: MaterialButton get() = findViewById(R.id.power_test)
val Activity.poweron_test: MaterialButton get() = findViewById(R.id.poweron_test)
val Activity.prev: MaterialButton get() = findViewById(R.id.prev)
val Activity.save: MaterialButton get() = findViewById(R.id.save)
val Activity.sec_text: TextView get() = findViewById(R.id.sec_text)
val Activity.selected: TextView get() = findViewById(R.id.selected)
val Activity.tested: MaterialButton get() = findViewById(R.id.tested)
val Activity.total: TextView get() = findViewById(R.id.total)
val Activity.volUp_test: MaterialButton get() = findViewById(R.id.volUp_test)
