// Stand-in for the view accessors Kotlin Android Extensions generated from res/layout/activity_add_device.xml
// (Activity receiver: ids looked up with findViewById, typed as the layout declares them).
package kotlinx.android.synthetic.main.activity_add_device

import android.app.Activity
import android.widget.ImageView
import com.proj.eden.R

val Activity.ivBack: ImageView get() = findViewById(R.id.ivBack)
