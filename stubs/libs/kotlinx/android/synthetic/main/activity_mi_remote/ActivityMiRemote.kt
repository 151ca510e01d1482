// Stand-in for the view accessors Kotlin Android Extensions generated from res/layout/activity_mi_remote.xml
// (Activity receiver: ids looked up with findViewById, typed as the layout declares them).
package kotlinx.android.synthetic.main.activity_mi_remote

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.proj.eden.R

/**
 * Every read looks the view up afresh, whereas Kotlin Android Extensions caches each found view
 * per Activity, so repeated reads here each cost a lookup.
 */
val Activity.back: MaterialButton get() = findViewById(R.id.back)
val Activity.down: MaterialButton get() = findViewById(R.id.down)
val Activity.left: MaterialButton get() = findViewById(R.id.left)
val Activity.ok: MaterialButton get() = findViewById(R.id.ok)
val Activity.power: MaterialButton get() = findViewById(R.id.power)
val Activity.remote_back: ImageView get() = findViewById(R.id.remote_back)
val Activity.remote_name: TextView get() = findViewById(R.id.remote_name)
val Activity.right: MaterialButton get() = findViewById(R.id.right)
val Activity.shimmer_back: ShimmerFrameLayout get() = findViewById(R.id.shimmer_back)
val Activity.shimmer_down: ShimmerFrameLayout get() = findViewById(R.id.shimmer_down)
val Activity.shimmer_left: ShimmerFrameLayout get() = findViewById(R.id.shimmer_left)
val Activity.shimmer_ok: ShimmerFrameLayout get() = findViewById(R.id.shimmer_ok)
val Activity.shimmer_power: ShimmerFrameLayout get() = findViewById(R.id.shimmer_power)
val Activity.shimmer_right: ShimmerFrameLayout get() = findViewById(R.id.shimmer_right)
val Activity.shimmer_up: ShimmerFrameLayout get() = findViewById(R.id.shimmer_up)
val Activity.shimmer_volDown: ShimmerFrameLayout get() = findViewById(R.id.shimmer_volDown)
val Activity.shimmer_volUp: ShimmerFrameLayout get() = findViewById(R.id.shimmer_volUp)
val Activity.up: MaterialButton get() = findViewById(R.id.up)
val Activity.volDown: MaterialButton get() = findViewById(R.id.volDown)
val Activity.volUp: MaterialButton get() = findViewById(R.id.volUp)
