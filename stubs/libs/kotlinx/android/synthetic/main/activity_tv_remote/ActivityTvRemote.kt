// Stand-in for the view accessors Kotlin Android Extensions generated from res/layout/activity_tv_remote.xml
// (Activity receiver: ids looked up with findViewById, typed as the layout declares them).
package kotlinx.android.synthetic.main.activity_tv_remote

import android.app.Activity
import android.widget.ImageButton
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.proj.eden.R

/**
 * No view cache here: every read calls findViewById, while Kotlin Android Extensions stores each
 * found view in a cache held by the Activity.
 */
val Activity.back_button: ImageButton get() = findViewById(R.id.back_button)
val Activity.chDown: MaterialButton get() = findViewById(R.id.chDown)
val Activity.chUp: MaterialButton get() = findViewById(R.id.chUp)
val Activity.eight: MaterialButton get() = findViewById(R.id.eight)
val Activity.five: MaterialButton get() = findViewById(R.id.five)
val Activity.four: MaterialButton get() = findViewById(R.id.four)
val Activity.mute: MaterialButton get() = findViewById(R.id.mute)
val Activity.nine: MaterialButton get() = findViewById(R.id.nine)
val Activity.one: MaterialButton get() = findViewById(R.id.one)
val Activity.power: MaterialButton get() = findViewById(R.id.power)
val Activity.remote_name: TextView get() = findViewById(R.id.remote_name)
val Activity.seven: MaterialButton get() = findViewById(R.id.seven)
val Activity.shimmer_chDown: ShimmerFrameLayout get() = findViewById(R.id.shimmer_chDown)
val Activity.shimmer_chUp: ShimmerFrameLayout get() = findViewById(R.id.shimmer_chUp)
val Activity.shimmer_eight: ShimmerFrameLayout get() = findViewById(R.id.shimmer_eight)
val Activity.shimmer_five: ShimmerFrameLayout get() = findViewById(R.id.shimmer_five)
val Activity.shimmer_four: ShimmerFrameLayout get() = findViewById(R.id.shimmer_four)
val Activity.shimmer_mute: ShimmerFrameLayout get() = findViewById(R.id.shimmer_mute)
val Activity.shimmer_nine: ShimmerFrameLayout get() = findViewById(R.id.shimmer_nine)
val Activity.shimmer_one: ShimmerFrameLayout get() = findViewById(R.id.shimmer_one)
val Activity.shimmer_power: ShimmerFrameLayout get() = findViewById(R.id.shimmer_power)
val Activity.shimmer_seven: ShimmerFrameLayout get() = findViewById(R.id.shimmer_seven)
val Activity.shimmer_six: ShimmerFrameLayout get() = findViewById(R.id.shimmer_six)
val Activity.shimmer_three: ShimmerFrameLayout get() = findViewById(R.id.shimmer_three)
val Activity.shimmer_two: ShimmerFrameLayout get() = findViewById(R.id.shimmer_two)
val Activity.shimmer_volDown: ShimmerFrameLayout get() = findViewById(R.id.shimmer_volDown)
val Activity.shimmer_volUp: ShimmerFrameLayout get() = findViewById(R.id.shimmer_volUp)
val Activity.shimmer_zero: ShimmerFrameLayout get() = findViewById(R.id.shimmer_zero)
val Activity.six: MaterialButton get() = findViewById(R.id.six)
val Activity.three: MaterialButton get() = findViewById(R.id.three)
val Activity.two: MaterialButton get() = findViewById(R.id.two)
val Activity.volDown: MaterialButton get() = findViewById(R.id.volDown)
val Activity.volUp: MaterialButton get() = findViewById(R.id.volUp)
val Activity.zero: MaterialButton get() = findViewById(R.id.zero)
