/*
 * Shared string keys and device type codes, plus getName, which turns a type code into a localized
 * label. Several EDEN_ codes appear under both a TYPE_ and a DEVICE_ name with the same value. A
 * string comparison against either constant therefore matches the same devices.
 */
package com.proj.eden

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

class Constants {

    companion object {

        const val EXISTING_USER = "existing_user"

        const val UNIQUE_IDENTIFIER = "unique_identifier"

        const val AWS_IDENTIFIER = "aws_identifier"

        const val MOBILE_NUMBER = "mobile_number"

        const val MOBILE_VERIFIED = "mobile_verified"

        const val END_POINT = "iot.endpoint.example:8883"

        const val TYPE_2 = "EDEN_2"
        const val TYPE_3 = "EDEN_3"
        const val TYPE_4 = "EDEN_4"
        /**
         * Same value as TYPE_POWER_SWITCH, so both names stand for the same device type.
         */
        const val POWER_SWITCH = "EDEN_PM"
        const val TYPE_IR = "EDEN_IR"
        const val TYPE_RGB = "EDEN_RGB"
        /**
         * "EDEN_4F" and "EDEN_4D" are distinct from TYPE_4 ("EDEN_4"). Because getName matches
         * whole strings, they never fall into the 4-switch branch.
         */
        const val TYPE_FAN = "EDEN_4F"
        const val TYPE_DIMMER = "EDEN_4D"

        const val TYPE_HP = "EDEN_P"
        const val TYPE_CURTAIN = "EDEN_C"

        const val TYPE_POWER_SWITCH = "EDEN_PM"
        const val TYPE_Z_TOUCH_1_SWITCH = "EDEN_T1"
        const val TYPE_Z_TOUCH_2_SWITCH = "EDEN_T2"
        const val TYPE_Z_TOUCH_4_SWITCH = "EDEN_T4"

        const val TYPE_Z_TOUCH_FAN_SWITCH = "EDEN_TF"

        const val TYPE_TOUCH_2 = "EDEN_S2"
        const val TYPE_TOUCH_3 = "EDEN_S3"
        const val TYPE_TOUCH_4 = "EDEN_S4"
        const val TYPE_TOUCH_6 = "EDEN_S6"

        const val TYPE_TOUCH_CURTAIN = "EDEN_SC"

        /**
         * Fan touch panels put a letter-and-count suffix after the switch count. For example,
         * "EDEN_S4F1" is a separate code from "EDEN_S4".
         */
        const val TYPE_TOUCH_5FAN = "EDEN_S4F1"
        const val TYPE_TOUCH_7FAN = "EDEN_S6F1"
        const val TYPE_TOUCH_8FAN = "EDEN_S8F2"

        const val DEVICE_SWITCH_FAN_PIN_ID = 16

        const val DEVICE_SWITCH_POWER_PIN_ID = 14

        const val DEVICE_SWITCH_TOUCH_FAN_PIN_ID = 1

        const val DEVICE_SWITCH_TOUCH_FAN_PIN_ID_2 = 2

        const val DEVICE_2 = "EDEN_2"
        const val DEVICE_3 = "EDEN_3"
        const val DEVICE_4 = "EDEN_4"
        const val DEVICE_DIMMER = "EDEN_4D"
        const val DEVICE_RGB = "EDEN_RGB"
        const val DEVICE_FAN = "EDEN_4F"
        const val DEVICE_IR = "EDEN_IR"
        /**
         * "EDEN_VD" has no TYPE_ counterpart and is not mapped by getName.
         */
        const val DEVICE_TOUCH = "EDEN_VD"

        const val DEVICE_HP = "EDEN_P"
        const val DEVICE_CURTAIN = "EDEN_C"

        const val DEVICE_TOUCH_1_SWITCH = "EDEN_T1"
        const val DEVICE_TOUCH_2_SWITCH = "EDEN_T2"
        const val DEVICE_TOUCH_4_SWITCH = "EDEN_T4"
        const val DEVICE_TOUCH_FAN_SWITCH = "EDEN_TF"


        /**
         * Matches the code exactly and case-sensitively against the listed types. Any unlisted
         * code is returned unchanged, including EDEN_PM, the T-series and EDEN_S8F2. For example,
         * "EDEN_4F" yields the fan_module text, and "EDEN_X" yields "EDEN_X".
         */
        @SuppressLint("StringFormatInvalid")
        fun getName(context: Context, name: String): String {
            // Runs on every lookup, at error level with tag "TAG".
            Log.e("TAG", "getName: $name")
            return when (name) {

                TYPE_2 -> context.resources.getString(R.string._2_switch_module)
                TYPE_3 -> context.resources.getString(R.string._3_switch_module)
                TYPE_4 -> context.resources.getString(R.string._4_switch_module)
                TYPE_IR -> context.resources.getString(R.string.ir_blaster_module)
                TYPE_RGB -> context.resources.getString(R.string.rgb_module)
                TYPE_DIMMER -> context.resources.getString(R.string.dimmer_module)
                TYPE_FAN -> context.resources.getString(R.string.fan_module)
                TYPE_HP -> context.resources.getString(R.string.high_power_module)
                TYPE_CURTAIN -> context.resources.getString(R.string.curtain_module)
                // All seven touch-panel codes share one label, so getName cannot tell them apart.
                TYPE_TOUCH_2 -> context.resources.getString(R.string.touch_panel)
                TYPE_TOUCH_3 -> context.resources.getString(R.string.touch_panel)
                TYPE_TOUCH_4 -> context.resources.getString(R.string.touch_panel)
                TYPE_TOUCH_6 -> context.resources.getString(R.string.touch_panel)
                TYPE_TOUCH_CURTAIN -> context.resources.getString(R.string.touch_panel)
                TYPE_TOUCH_5FAN -> context.resources.getString(R.string.touch_panel)
                TYPE_TOUCH_7FAN -> context.resources.getString(R.string.touch_panel)
                else -> name
            }
        }
    }

}
