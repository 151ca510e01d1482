/*
 * Shows a list of device-type cards for a room and starts SelectHomeWifiActivity with that room
 * and the chosen type. Callers open it through start, which puts the room id in the intent, and
 * onCreate reads it back. Most card taps first call validate, which requires mobile data off, wifi
 * on and GPS on. If validation passes, the tap starts SelectHomeWifiActivity with the room id and
 * a fixed type code such as "EDEN_4". Two headers expand or collapse the "regular" and "touch"
 * sections, and closeExpandaleLayout collapses both before the screen is left.
 */
package com.proj.eden.client.selectdevice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.proj.eden.R
import com.proj.eden.client.MainActivity
import com.proj.eden.client.selectwifi.SelectHomeWifiActivity
import com.proj.eden.util.AppUtil

import net.cachapa.expandablelayout.ExpandableLayout

class SelectDeviceActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key that start writes and onCreate reads back as the room id.
         */
        const val ROOMID = "ROOM_ID"
        const val DEVICE_TYPE = "DEVICE_TYPE"

        @JvmStatic
        fun start(context: Context, roomId: String) {
            Intent(context, SelectDeviceActivity::class.java).apply {
                putExtra(ROOMID, roomId)
            }.also {
                context.startActivity(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_device)
        // Sets two shared static flags on MainActivity each time this screen is created. Nothing
        // in this class sets them back.
        MainActivity.scenario_check = true
        MainActivity.frag_selected = true
        // The room id is null if the activity was started without the ROOMID extra. Each card
        // handler applies !! to it, so a missing extra throws NullPointerException only after a
        // tap passes validate.
        val roomId = intent.getStringExtra(ROOMID)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        // Handler pattern for the cards: validate, then collapse the sections, then start the wifi
        // screen with a type code. For example, a tap while mobile data is on only shows a toast
        // and stays on this screen.
        findViewById<CardView>(R.id.card_four_switch).setOnClickListener {
            if (validate()) {
                closeExpandaleLayout()
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_4"
                )
            }

        }

        findViewById<CardView>(R.id.card_three_switch).setOnClickListener {
            if (validate()) {
                closeExpandaleLayout()
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_3"
                )
            }
        }

        findViewById<CardView>(R.id.regular_switch_module).setOnClickListener {
            // Toggles the regular section, then always collapses the touch section. After any tap
            // on either header, at most one of the two sections is open.
            if (!findViewById<ExpandableLayout>(R.id.expandable_layout_regular).isExpanded) {
                findViewById<ExpandableLayout>(R.id.expandable_layout_regular).expand()
            } else {
                findViewById<ExpandableLayout>(R.id.expandable_layout_regular).collapse()
            }
            findViewById<ExpandableLayout>(R.id.expandable_layout_touch).collapse()
        }

        findViewById<TextView>(R.id.tvTouch_type_1).setOnClickListener {
            // Mirror of the regular header: toggles the touch section and collapses the regular
            // one.
            if (!findViewById<ExpandableLayout>(R.id.expandable_layout_touch).isExpanded) {
                findViewById<ExpandableLayout>(R.id.expandable_layout_touch).expand()
            } else {
                findViewById<ExpandableLayout>(R.id.expandable_layout_touch).collapse()
            }
            findViewById<ExpandableLayout>(R.id.expandable_layout_regular).collapse()
        }

        findViewById<CardView>(R.id.card_two_switch).setOnClickListener {
            if (validate()) {
                closeExpandaleLayout()
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_2"
                )
            }
        }
        // In this handler the sections collapse before validate runs. They close even when
        // validation fails, unlike the switch cards above.
        findViewById<CardView>(R.id.card_curtain).setOnClickListener {
            closeExpandaleLayout()
            if (validate()) {
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_C"
                )
            }
        }

        findViewById<CardView>(R.id.card_power_switch).setOnClickListener {
            if (validate()) {
                closeExpandaleLayout()
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_PM"
                )
            }
        }
        findViewById<CardView>(R.id.card_fan_module).setOnClickListener {
            closeExpandaleLayout()
            if (validate()) {
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_4F"
                )
            }
        }
        findViewById<CardView>(R.id.card_dimmer_module).setOnClickListener {
            closeExpandaleLayout()
            if (validate()) {
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_4D"
                )
            }
        }
        findViewById<CardView>(R.id.card_high_power).setOnClickListener {
            closeExpandaleLayout()
            if (validate()) {
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_P"
                )
            }
        }

        findViewById<CardView>(R.id.card_ir_blaster).setOnClickListener {
            closeExpandaleLayout()
            if (validate()) {
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_IR"
                )
            }
        }
        findViewById<CardView>(R.id.card_rgb_module).setOnClickListener {
            closeExpandaleLayout()
            if (validate()) {
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_RGB"
                )
            }
        }
        // Touch switch cards follow the switch-card order: they collapse only when validation
        // succeeds.
        findViewById<CardView>(R.id.card_touch_1_switch).setOnClickListener {
            if (validate()) {
                closeExpandaleLayout()
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_T1"
                )
            }
        }

        findViewById<CardView>(R.id.card_touch_2_switch).setOnClickListener {
            if (validate()) {
                closeExpandaleLayout()
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_T2"
                )
            }
        }

        findViewById<CardView>(R.id.card_touch_4_switch).setOnClickListener {
            if (validate()) {
                closeExpandaleLayout()
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_T4"
                )
            }
        }

        findViewById<CardView>(R.id.card_touch_4_fan).setOnClickListener {
            if (validate()) {
                closeExpandaleLayout()
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_TF"
                )
            }
        }

        // Last card; same collapse-first order as the curtain card, with the type code "EDEN_VD".
        findViewById<CardView>(R.id.card_touch_panel).setOnClickListener {
            closeExpandaleLayout()
            if (validate()) {
                SelectHomeWifiActivity.start(
                    this,
                    roomId!!, "EDEN_VD"
                )
            }
        }
    }

    /**
     * Shows a fixed wifi reminder toast. validate shows its own messages and does not call this.
     */
    fun showToast() {
        Toast.makeText(this, "Please TURN ON wifi", Toast.LENGTH_SHORT).show()
    }

    /**
     * Collapses both expandable sections whatever their current state.
     */
    fun closeExpandaleLayout() {
        findViewById<ExpandableLayout>(R.id.expandable_layout_regular).collapse()
        findViewById<ExpandableLayout>(R.id.expandable_layout_touch).collapse()
    }

    // Device setup needs mobile data off, wifi on and gps on
    fun validate(): Boolean {
        // Checks run in a fixed order and return at the first failure, so each tap shows at most
        // one toast. For example, with mobile data on and wifi off, only "Please turn off mobile
        // data" appears.
        if (AppUtil.getMobileDataConnectionStatus(this)) {
            Toast.makeText(this, "Please turn off mobile data", Toast.LENGTH_SHORT).show()
            return false
        } else if (!AppUtil.getWifiEnabledStatus(this)) {
            Toast.makeText(this, "Please turn on mobile wifi", Toast.LENGTH_SHORT).show()
            return false
        } else if (!AppUtil.getGpsEnabledStatus(this)) {
            Toast.makeText(this, "Please turn on mobile gps", Toast.LENGTH_SHORT).show()
            return false
        }
        // Reached only when mobile data is off, wifi is enabled and GPS is enabled.
        return true
    }
}
