// Stand-in for the view accessors Kotlin Android Extensions generated from res/layout/activity_power_monitoring.xml
// (Activity receiver: ids looked up with findViewById, typed as the layout declares them).
package kotlinx.android.synthetic.main.activity_power_monitoring

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.button.MaterialButton
import com.proj.eden.R

val Activity.btnShowRealTimeData: MaterialButton get() = findViewById(R.id.btnShowRealTimeData)
val Activity.chart: BarChart get() = findViewById(R.id.chart)
val Activity.containerDate: LinearLayout get() = findViewById(R.id.containerDate)
val Activity.ivBack: ImageView get() = findViewById(R.id.ivBack)
val Activity.tvConsumptionValue: TextView get() = findViewById(R.id.tvConsumptionValue)
val Activity.tvEndDate: TextView get() = findViewById(R.id.tvEndDate)
val Activity.tvOnValue: TextView get() = findViewById(R.id.tvOnValue)
val Activity.tvStartDate: TextView get() = findViewById(R.id.tvStartDate)
