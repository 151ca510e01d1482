/*
 * Shows a device's power usage as a bar chart over a date range and, on request, its live readings
 * in a dialog. The device id arrives through the intent extra that start sets, and onCreate loads
 * the last seven days. Later reloads come from the segmented preset buttons or from the start and
 * end date pickers, which feed onDateSet. Each later reload first runs hasInternetConnection on an
 * IO thread. getMonitoringData then calls the REST service and, on a matching response code, fills
 * the totals and hands the lists to setChartData. The date strings in startDate, endDate,
 * selectedStartDate and selectedEndDate pass between these steps, and all of them use the
 * dd-MM-yyyy pattern of dateFormat.
 */
package com.proj.eden.client.powermonitoring

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner

import co.ceryle.segmentedbutton.SegmentedButtonGroup

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.MPPointF
import com.proj.eden.R
import com.proj.eden.client.AppLifecycleTracker
import com.proj.eden.client.MainActivity
import com.proj.eden.client.powermonitoring.chart.ChartMarkerView
import com.proj.eden.client.powermonitoring.model.PowerMonitoringResponse
import com.proj.eden.client.powermonitoring.model.Usage
import com.proj.eden.dialog.RealtimeDataDialog
import com.proj.eden.model.PowerMonitorRealtimeResponse
import com.proj.eden.network.RestApi
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_power_monitoring.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the date-picker callback, so onDateSet receives picks from showDialog, and the chart
 * selection callbacks onValueSelected and onNothingSelected.
 */
class PowerMonitoringActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener,
    OnChartValueSelectedListener {


    /**
     * One RectF is kept and refilled on every selection, so onValueSelected allocates no new
     * rectangle per tap.
     */
    private val onValueSelectedRectF = RectF()
    /**
     * Set from the intent in onCreate before the first fetch and passed to both fetch methods;
     * listeners that use it only fire after onCreate has returned.
     */
    var deviceId: String = ""
    /**
     * Range for the preset views; assigned in onCreate and by segments 0 and 1 before being sent
     * to getMonitoringData.
     */
    lateinit var startDate: String
    lateinit var endDate: String
    /**
     * Custom range picked in the dialogs. An empty string means that end has not been chosen yet,
     * and onDateSet checks for this before comparing or fetching. Choosing a preset resets both to
     * empty after its fetch starts.
     */
    var selectedStartDate: String = ""
    var selectedEndDate: String = ""
    /**
     * Formats request dates and is also parsed back in onDateSet. Parsing gives midnight of that
     * day, so two picks on the same day compare as equal.
     */
    val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    val dateFormat2 = SimpleDateFormat("dd-MM", Locale.getDefault())
    var mv: ChartMarkerView? = null

    var stateIndex = 0
    var valueFormatter: IAxisValueFormatter? = null
    private var appLifecycleTracker: AppLifecycleTracker? = null

    companion object {
        /**
         * Intent extra key. onCreate reads it with a non-null assertion, so an intent without it
         * makes onCreate throw.
         */
        const val DEVICE_ID= "deviceId"

        /**
         * Opens the screen with the device id always placed under DEVICE_ID, which onCreate
         * requires.
         */
        @JvmStatic
        fun start(context: Context, deviceId:String) {
            val intent = Intent(context, PowerMonitoringActivity::class.java).putExtra(DEVICE_ID, deviceId)
            context.startActivity(intent)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_power_monitoring)

        // Segment positions: 0 loads the last 7 days and 1 the last 30 days. 2 only reveals the
        // custom date row and waits for picks in onDateSet.
        findViewById<SegmentedButtonGroup>(R.id.segmentedButtonGroup)
            .setOnClickedButtonListener(object : SegmentedButtonGroup.OnClickedButtonListener {
                override fun onClickedButton(position: Int) {
                    stateIndex = position

                    // The custom date row is visible only for segment 2. Switching away hides it
                    // but leaves the chosen date labels as they are.
                    if (position == 2) {
                        containerDate.setVisibility(View.VISIBLE)
                    } else {
                        containerDate.setVisibility(View.GONE)
                    }

                    if (position == 0) {

                        // Calendar.add on DAY_OF_YEAR rolls over month and year boundaries, so
                        // seven days before the 3rd of a month lands on the 24th or later of the
                        // previous month. Both ends are then formatted as dd-MM-yyyy.
                        val c = Calendar.getInstance()
                        var date = c.time
                        endDate = dateFormat.format(date)
                        c.add(Calendar.DAY_OF_YEAR, -7)
                        date = c.time
                        startDate = dateFormat.format(date)

                        // The check resolves on the main thread, so the fetch and view updates
                        // here run there. On success the custom selection is cleared and the end
                        // picker is disabled until a new start date is picked.
                        hasInternetConnection()
                            .subscribe { hasInternetConnection ->
                                if (hasInternetConnection) {
                                    getMonitoringData(deviceId, startDate, endDate)
                                    selectedEndDate = ""
                                    selectedStartDate = ""
                                    tvEndDate.isEnabled = false
                                } else {
                                    Toast.makeText(
                                        this@PowerMonitoringActivity,
                                        "Please check your internet connection",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }

                    } else if (position == 1) {
                        // Same steps as segment 0, with a 30-day window.
                        val c = Calendar.getInstance()
                        var date = c.time
                        endDate = dateFormat.format(date)
                        c.add(Calendar.DAY_OF_YEAR, -30)
                        date = c.time
                        startDate = dateFormat.format(date)

                        hasInternetConnection()
                            .subscribe { hasInternetConnection ->
                                if (hasInternetConnection) {
                                    getMonitoringData(deviceId, startDate, endDate)
                                    selectedEndDate = ""
                                    selectedStartDate = ""
                                    tvEndDate.isEnabled = false
                                } else {
                                    Toast.makeText(
                                        this@PowerMonitoringActivity,
                                        "Please check your internet connection",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                    }

                }
            })

        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                finish()
            }
        })

        mv = ChartMarkerView(this, R.layout.layout_power_monitoring_custom_marker)

        // Read before the initial fetch below, which uses it directly.
        deviceId = intent.getStringExtra(DEVICE_ID)!!

        // The initial range matches segment 0: today back to seven days ago.
        val c = Calendar.getInstance()
        var date = c.time
        endDate = dateFormat.format(date)
        c.add(Calendar.DAY_OF_YEAR, -7)
        date = c.time
        startDate = dateFormat.format(date)

        // Both pickers share showDialog. The tag passed here is how onDateSet tells which end was
        // picked.
        tvStartDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                showDialog("START")
            }

        })


        tvEndDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                showDialog("END")
            }

        })
        // This first load skips the connectivity check. The request is enqueued and its callback
        // runs later on the main thread, so the chart settings applied on the next line are in
        // place before any data arrives.
        getMonitoringData(deviceId, startDate, endDate)
        setBarChartSetting(chart)

        val lifecycleOwner = ProcessLifecycleOwner.get()
        // This observer follows app-wide foreground and background changes, not this activity's
        // lifecycle. It is removed in onDestroy.
        lifecycleOwner.lifecycle.addObserver(AppLifecycleTracker(this).also { appLifecycleTracker = it })

        // Live readings go through the same connectivity check before getRealTimeData.
        btnShowRealTimeData.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                hasInternetConnection()
                    .subscribe { hasInternetConnection ->
                        if (hasInternetConnection) {
                            getRealTimeData(deviceId)
                        } else {
                            Toast.makeText(
                                this@PowerMonitoringActivity,
                                "Please check your internet connection",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            }
        })
    }

    /**
     * Gives the chart a fixed look: only the left axis and the bottom x-axis are drawn, with no
     * legend or description. The left axis starts at 0, so bar heights are read from zero. An x
     * granularity of 1 keeps labels off the fractional positions between the integer x values that
     * setChartData uses.
     */
    private fun setBarChartSetting(mChart: BarChart) {
        mChart.setDrawBarShadow(false)
        mChart.setDrawValueAboveBar(false)
        mChart.getDescription().setEnabled(false)
        mChart.setPinchZoom(false)
        mChart.setDrawGridBackground(false)
        mChart.getAxisLeft().setDrawGridLines(true)
        mChart.getXAxis().setDrawGridLines(false)
        mChart.getAxisRight().setDrawGridLines(true)
        mChart.setAutoScaleMinMaxEnabled(true)

        mChart.getXAxis().setEnabled(true)
        mChart.getAxisLeft().setEnabled(true)
        mChart.getAxisRight().setEnabled(false)
        mChart.getLegend().setEnabled(false)

        val yl: YAxis = mChart.getAxisLeft()
        yl.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)

        mChart.getAxisLeft().setAxisMinimum(0f)
        mChart.getAxisRight().setEnabled(false)
        val xl: XAxis = mChart.getXAxis()
        xl.setPosition(XAxis.XAxisPosition.BOTTOM)
        xl.setGranularity(1f)
    }

    /**
     * Opens the picker at today, with today as the latest selectable date, so no future date can
     * be chosen. The tag, "START" or "END", becomes the fragment tag and is read back in
     * onDateSet.
     */
    fun showDialog(tag: String){
        val now = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog.newInstance(
            this@PowerMonitoringActivity,
            now[Calendar.YEAR],
            now[Calendar.MONTH],
            now[Calendar.DAY_OF_MONTH]
        )
        datePickerDialog.maxDate = now
        datePickerDialog.show(supportFragmentManager, tag)
    }

    /**
     * Handles a pick from either picker, telling them apart by fragment tag. A start pick enables
     * the end picker. A fetch happens only once both ends are chosen and the range is in order.
     */
    override fun onDateSet(
        view: DatePickerDialog?,
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int,
    ) {

        if (view?.tag.equals("START")) {
            val c = Calendar.getInstance()
            Log.d("Last selected date", "" + dayOfMonth)
            // Calendar.set(year, month, day) keeps the current time of day, which formatting to
            // dd-MM-yyyy drops. monthOfYear is zero-based, hence the +1 in the label.
            c[year, monthOfYear] = dayOfMonth
            val date = c.time
            // Kept so that a rejected pick can be rolled back and the earlier valid start
            // restored.
            val previousStartDate = selectedStartDate
            selectedStartDate = dateFormat.format(date)
            tvEndDate.isEnabled = true

            // The check compares parsed dates, because dd-MM-yyyy strings do not sort in date
            // order. Example: a start of 10-05 with an end of 09-05 in the same year is rejected,
            // while equal days pass because before returns false.
            if(!selectedEndDate.equals("") && dateFormat.parse(selectedEndDate).before(dateFormat.parse(selectedStartDate))){
                selectedStartDate = previousStartDate
                Toast.makeText(this,"Start date can't be after end date",Toast.LENGTH_SHORT).show()
            } else {
                // If an end is already picked, the new range is fetched at once, and the start
                // label changes only when the connection check passes. Otherwise only the label is
                // updated, and the fetch waits for an end pick.
                if (!selectedEndDate.equals("")) {
                    hasInternetConnection()
                        .subscribe { hasInternetConnection ->
                            if (hasInternetConnection) {
                                getMonitoringData(deviceId, selectedStartDate, selectedEndDate)
                                tvStartDate.text = dayOfMonth.toString() + "/" + (monthOfYear + 1) + "/" + year
                            } else {
                                Toast.makeText(
                                    this@PowerMonitoringActivity,
                                    "Please check your internet connection",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                } else {
                    tvStartDate.text = dayOfMonth.toString() + "/" + (monthOfYear + 1) + "/" + year
                }
            }

        } else if (view?.tag.equals("END")) {
            val c = Calendar.getInstance()
            Log.d("Last selected date", "" + dayOfMonth)
            c[year, monthOfYear] = dayOfMonth
            val date = c.time
            val previousEndDate = selectedEndDate
            selectedEndDate = dateFormat.format(date)

            // The end must not fall before the start. On rejection the previous end is restored
            // and the label stays. On success the label is set before the connection check, unlike
            // in the start branch.
            if(dateFormat.parse(selectedStartDate).after(dateFormat.parse(selectedEndDate))){
                selectedEndDate = previousEndDate
                Toast.makeText(this,"End date can't be before start date",Toast.LENGTH_SHORT).show()
            } else {
                tvEndDate.text = dayOfMonth.toString() + "/" + (monthOfYear + 1) + "/" + year

                hasInternetConnection()
                    .subscribe { hasInternetConnection ->
                        if (hasInternetConnection) {
                            getMonitoringData(deviceId, selectedStartDate, selectedEndDate)
                        } else {
                            Toast.makeText(
                                this@PowerMonitoringActivity,
                                "Please check your internet connection",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            }

        }
    }

    /**
     * Rebuilds the chart from scratch: chart.clear drops old data, then each usage becomes a bar
     * at x equal to its index, with its unit as the height. Example: three usages with units 1.5,
     * 0 and 2 give bars at x 0, 1 and 2 of those heights, labelled by xAxisLables[0], [1] and [2]
     * through IndexAxisValueFormatter.
     */
    fun setChartData(
        list: ArrayList<Usage>,
        xAxisLables: ArrayList<String>,
        yAxisLabels: ArrayList<String>,
    ) {
        chart.clear()

        val yVals = ArrayList<BarEntry>()
        chart.getAxisLeft().setTextColor(Color.WHITE) // left y-axis
        chart.getXAxis().setTextColor(Color.WHITE)
        for (i in 0 until list.size) {
            val curUsageEntry = list[i]
            yVals.add(BarEntry(i.toFloat(), curUsageEntry.unit.toFloat()))
        }

        Log.e("TAG", "setChartData: " + xAxisLables.size)
        // With fewer than seven bars, the label count is set to the bar count so each bar can get
        // one label. With seven or more, the label count is left as it was.
        if (list.size < 7) {
            chart.getXAxis().setLabelCount(list.size)
        }


        chart.getXAxis().setGranularity(1F)
        Log.e("TAG", "setChartData: " + chart.getXAxis().getLabelCount())

        val set1: BarDataSet
        set1 = BarDataSet(yVals, "")

        set1.setDrawIcons(false)
        set1.setColor(ContextCompat.getColor(this, R.color.bar_color))
        val dataSets = ArrayList<IBarDataSet>()

        dataSets.add(set1)
        set1.setValueTextColor(Color.WHITE)
        val data = BarData(dataSets)
        data.setValueTextSize(10f)

        chart.setPinchZoom(false)
        chart.setDoubleTapToZoomEnabled(false)
        set1.setDrawValues(true)

        chart.getXAxis().setValueFormatter(IndexAxisValueFormatter(xAxisLables))
        // Each bar is half as wide as the 1-unit spacing between x values, leaving an equal gap.
        data.setBarWidth(0.5f)

        chart.setData(data)
        chart.invalidate()
        chart.notifyDataSetChanged()

        // Both axes animate over 1000 ms every time new data is set.
        chart.animateXY(1000,1000)
    }

    /**
     * Formats a value with one decimal and thousands grouping for both point and bar labels. For
     * example, 1234.56 becomes 1,234.6 in a locale that uses those separators.
     */
    class MyValueFormatter : ValueFormatter() {
        private val format: DecimalFormat

        override fun getPointLabel(entry: Entry?): String {
            return format.format(entry?.getY())
        }

        override fun getBarLabel(barEntry: BarEntry?): String {
            return format.format(barEntry?.getY())
        }

        init {
            format = DecimalFormat("###,##0.0")
        }
    }

    /**
     * Shows a full-screen dialog, then enqueues the usage request for the device and the
     * dd-MM-yyyy range. Retrofit runs the call off the main thread and delivers the callback on
     * it, so views are updated directly in the callback.
     */
    fun getMonitoringData(
        deviceId: String,
        startDate: String,
        endDate: String,
    ) {
        // The dialog cannot be cancelled by the user. It is dismissed when any response arrives
        // and in onFailure.
        val progd = Dialog(this, android.R.style.Theme_Black)
        // The window background is set to a color resource before the layout is attached. The
        // dialog is shown before the request starts, so it covers the whole wait.
        val view: View = LayoutInflater.from(this).inflate(R.layout.remove_border, null)

        progd.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progd.setCancelable(false)
        val window = progd.window
        window?.setBackgroundDrawableResource(R.color.transparent1)
        progd.setContentView(view)
        progd.show()
        val localService = RestApi.localService(
            " https://powermonitor.example/prod/"
        )

        // The call is enqueued, not executed, so this method returns right after showing the
        // dialog.
        val user = localService.getPowerMonitoringData(deviceId, startDate, endDate)
        user.enqueue(object : Callback<PowerMonitoringResponse> {
            override fun onResponse(
                call: Call<PowerMonitoringResponse>?,
                response: Response<PowerMonitoringResponse>?,
            ) {
                progd.dismiss()
                // Only codes 11100 and 11102 are acted on. An unsuccessful HTTP status or any
                // other code ends with the dialog dismissed and nothing shown.
                if (response!!.isSuccessful) {
                    val responseCode = response.body()!!.responseCode
                    if (responseCode == 11100) {
                        progd.dismiss()
                        try {
                            Log.e("TAG", "onResponse: " + response.body()?.totalOnDuration)


                            // totalOnDuration is a count of seconds that is formatted by
                            // calculateTime. A null duration sets the text to null, which leaves
                            // the label empty.
                            tvOnValue.text =
                                response.body()?.totalOnDuration?.let { calculateTime(it) }
                            // String.format uses the default locale, so 12.34 shows as "12.3
                            // Unit", or with a comma decimal where that locale uses one.
                            tvConsumptionValue.text =
                                String.format("%.1f", response.body()?.totalPowerConsumed) + " Unit"
                            // A missing list makes the cast throw. The catch below turns that into
                            // a toast with the exception message.
                            setChartData(
                                response.body()?.usage as ArrayList<Usage>,
                                response.body()?.xAxis as ArrayList<String>,
                                response.body()?.yAxis as ArrayList<String>
                            )
                        } catch (e: Exception) {
                            Log.e("TAG", "onResponse: " + e.message)

                            Toast.makeText(
                                this@PowerMonitoringActivity,
                                e.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                    } else if (responseCode == 11102) {
                        progd.dismiss()
                        // Code 11102 shows the server's own responseMessage.
                        val toastMsg = response.body()?.responseMessage
                        Toast.makeText(
                            this@PowerMonitoringActivity,
                            toastMsg,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            // Network and conversion errors land here. The dialog is dismissed and a generic
            // message is shown.
            override fun onFailure(call: Call<PowerMonitoringResponse>?, t: Throwable?) {

                progd.dismiss()
                Toast.makeText(
                    this@PowerMonitoringActivity,
                    "Something went wrong, please try again",
                    Toast.LENGTH_SHORT
                ).show()
            }

        })
    }

    /**
     * Splits seconds into zero-padded hours and minutes, dropping the leftover seconds. Example:
     * 3725 gives hours 1 and minutes 125/60 floored to 2, so "01 hrs:02 min". Hours above 99 just
     * take more digits.
     */
    fun formatSeconds(timeInSeconds: Int): String {
        val secondsLeft = timeInSeconds % 3600 % 60
        val minutes =
            Math.floor(timeInSeconds % 3600.toDouble() / 60).toInt()
        val hours =
            Math.floor(timeInSeconds / 3600.toDouble()).toInt()
        val HH =
            (if (hours < 10) "0" else "") + hours
        val MM =
            (if (minutes < 10) "0" else "") + minutes
        return "$HH hrs:$MM min"
    }

    /**
     * Breaks seconds into days, hours, minutes and seconds by repeated division and remainder, and
     * prints the result rather than returning it. For example, 90061 prints 1 days 1 hours 1
     * minutes 1 seconds.
     */
    fun ConvertSectoDay(n: Int) {
        val day = n / (24 * 3600)
        val n2 = n % (24 * 3600)
        val hour = n2 / 3600
        val n3 = n2 % 3600
        val minute = n3 / 60
        val n4 = n3 % 60
        val second = n4
        println("$day days $hour hours $minute minutes $second seconds ")
    }

    /**
     * Hours and minutes are the remainders after whole days and whole hours, and the output drops
     * minutes once there is at least one day. Example: 90061 seconds is 1 day and 25 total hours,
     * giving "1 day 1 hrs". 3725 seconds is 0 days, 1 hour and 62 total minutes, giving "1 hrs 2
     * min".
     */
    fun calculateTime(seconds: Long): String {

        val days = TimeUnit.SECONDS.toDays(seconds)
        val hours = TimeUnit.SECONDS.toHours(seconds) - days * 24
        val minutes = TimeUnit.SECONDS.toMinutes(seconds) -
                TimeUnit.SECONDS.toHours(seconds) * 60
        val seconds1 = TimeUnit.SECONDS.toSeconds(seconds)
        val totalMins = TimeUnit.SECONDS.toMinutes(seconds)
        return if (days > 0) {
            "$days day $hours hrs"
        } else {
            "$hours hrs $minutes min"
        }
    }

    /**
     * Follows the same dialog and enqueue pattern as getMonitoringData, but fetches the device's
     * live readings and shows them in RealtimeDataDialog.
     */
    fun getRealTimeData(deviceId: String) {
        val progd = Dialog(this, android.R.style.Theme_Black)
        val view: View = LayoutInflater.from(this).inflate(R.layout.remove_border, null)

        progd.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progd.setCancelable(false)
        val window = progd.window
        window?.setBackgroundDrawableResource(R.color.transparent1)
        progd.setContentView(view)
        progd.show()

        val localService = RestApi.localService(
            " https://powermonitor.example/prod/"
        )
        val user = localService.getRealTimeData(deviceId)
        user.enqueue(object : Callback<PowerMonitorRealtimeResponse> {
            override fun onResponse(
                call: Call<PowerMonitorRealtimeResponse>?,
                response: Response<PowerMonitorRealtimeResponse>?,
            ) {
                progd.dismiss()
                if (response!!.isSuccessful) {
                    val responseCode = response.body()!!.responseCode
                    if (responseCode == 11100) {
                        progd.dismiss()
                        var dialog: RealtimeDataDialog? = null
                        try {

                            val currentMA = response.body()?.currentMA
                            val voltageV = response.body()?.voltageV
                            val powerW = response.body()?.powerW
                            val todayKWh = response.body()?.todayKWh
                            // The dialog is built only when all four readings are present. If any
                            // is null, nothing is shown, and the progress dialog has already been
                            // dismissed.
                            if (currentMA != null && voltageV != null && powerW != null && todayKWh != null) {
                                dialog = RealtimeDataDialog.newInstance(
                                    currentMA, voltageV, powerW,
                                    todayKWh
                                )
                            }

                            if (dialog != null) {
                                // setCancelable(false) stops back presses and outside taps from
                                // dismissing the fragment dialog.
                                dialog.setCancelable(false)
                            }
                            val fm = supportFragmentManager
                            if (fm != null && dialog != null) {
                                dialog.show(fm, "ShowRealtimeDialog")
                            }
                            Log.e("TAG", "onResponse: aaa")
                        } catch (e: Exception) {
                            Log.e("TAG", "onResponse:2 aaa")

                            Log.e("TAG", "onResponse: " + e.message)

                            Toast.makeText(
                                this@PowerMonitoringActivity,
                                e.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                    } else if (responseCode == 11102) {
                        progd.dismiss()
                        val toastMsg = response.body()?.responseMessage
                        Toast.makeText(
                            this@PowerMonitoringActivity,
                            toastMsg,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            override fun onFailure(call: Call<PowerMonitorRealtimeResponse>?, t: Throwable?) {
                // Unlike the usage request, this failure path logs the error message before the
                // generic toast.
                Log.e("TAG", "onFailure: " + t?.message)
                progd.dismiss()
                Toast.makeText(
                    this@PowerMonitoringActivity,
                    "Something went wrong, please try again",
                    Toast.LENGTH_SHORT
                ).show()
            }

        })
    }

    /**
     * Clears two static flags on MainActivity every time this screen stops being visible, before
     * the framework's own stop handling runs.
     */
    override fun onStop() {
        MainActivity.notify_check = false
        MainActivity.frag_selected = false
        super.onStop()
    }

    /**
     * The tracker was built with this activity and added to the process-wide lifecycle, which
     * outlives the activity. Removing it here stops it from receiving events after the screen is
     * destroyed.
     */
    override fun onDestroy() {
        appLifecycleTracker?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        super.onDestroy()
    }

    /**
     * Measures the selected bar's on-screen bounds and pixel position and logs them along with the
     * visible x range; nothing else changes. The position object comes from the chart library's
     * pool and is handed back with recycleInstance once it has been logged.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        if (e == null) return
        val bounds: RectF = onValueSelectedRectF
        chart.getBarBounds(e as BarEntry?, bounds)
        val position = chart.getPosition(e, YAxis.AxisDependency.LEFT)
        Log.i("bounds", bounds.toString())
        Log.i("position", position.toString())
        Log.i(
            "x-index",
            "low: " + chart.getLowestVisibleX()
                .toString() + ", high: " + chart.getHighestVisibleX()
        )
        MPPointF.recycleInstance(position)
    }

    /**
     * Clearing the selection needs no action.
     */
    override fun onNothingSelected() {}

    /**
     * Emits true if a TCP connection to port 53 of the given address opens within 1500 ms, and
     * false on any IOException, including a timeout. The socket work runs on the IO scheduler and
     * the result arrives on the main thread, so subscribers can update views directly.
     */
    fun hasInternetConnection(): Single<Boolean> {
        return Single.fromCallable {
            try {
                // Connect to Google DNS to check for connection
                val timeoutMs = 1500
                val socket = Socket()
                val socketAddress: SocketAddress =
                    RestApi.address("8.8.8.8", 53)

                // use closes the socket whether connect succeeds or throws.
                socket.use { it.connect(socketAddress, timeoutMs) }
                true
            } catch (e: IOException) {
                false
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }


}
