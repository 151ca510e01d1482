/*
 * Shows the details of one RgbModel passed in through an Intent extra. Two number pickers show its
 * t1 and t2 values with scrolling turned off, and a horizontal list shows its five colour fields
 * through ColorSelectorAdapter. Callers open it through start, which stores the model under the
 * DATA key that onCreate reads back.
 */
package com.proj.eden.client.rgbcontroller.scenedetails

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.proj.eden.R
import com.proj.eden.client.rgbcontroller.customscene.fragment.ColorSelectorAdapter
import com.proj.eden.client.rgbcontroller.customscene.fragment.FragmentChooseColor
import com.proj.eden.model.RgbModel
import com.shawnlin.numberpicker.NumberPicker
import kotlin.collections.mutableListOf

class ActivitySceneDetails : AppCompatActivity() {

  lateinit var rgbModel: RgbModel
  lateinit var adapter: ColorSelectorAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_scene_details)

    findViewById<ImageView>(R.id.ivBack).setOnClickListener {
      finish()
    }
    // The !! makes onCreate throw if the activity is opened without a parcelable under "data".
    // start always supplies one through DATA.
    rgbModel = intent.getParcelableExtra("data")!!
    val numberDisplayDuration = findViewById<NumberPicker>(R.id.number_display_duration)
    numberDisplayDuration.value = rgbModel.t1
    val numberTransitionTime = findViewById<NumberPicker>(R.id.number_transition_time)
    numberTransitionTime.value = rgbModel.t2

    // With scrolling turned off, the pickers only show t1 and t2, and nothing in this class reads
    // their values back.
    numberDisplayDuration.setScrollerEnabled(false);

    numberTransitionTime.setScrollerEnabled(false);

    val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    val rvCustomScene = findViewById<RecyclerView>(R.id.rvCustomScene)
    rvCustomScene.layoutManager = linearLayoutManager

    // Null colours are kept, so the list always holds five items in c1 to c5 order.
    val list = mutableListOf<String?>(rgbModel.c1,rgbModel.c2,rgbModel.c3,rgbModel.c4,rgbModel.c5)
    // Both callbacks are empty, so add or remove actions in this list never change rgbModel or
    // anything else in this activity.
    adapter = ColorSelectorAdapter(this, false, list, object: FragmentChooseColor.OnItemSelectedListener {
      override fun onAddColor(position: Int) {

      }

      override fun onRemoveColor(position: Int) {

      }
    })
    findViewById<RecyclerView>(R.id.rvCustomScene).adapter = adapter


  }
  companion object {

    const val DATA = "data";

    @JvmStatic
    fun start(context: Context, rgbModel: RgbModel) {
      context.startActivity(Intent(context, ActivitySceneDetails::class.java).putExtra(DATA, rgbModel))
    }
  }
}
