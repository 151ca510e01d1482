package com.proj.eden

import android.content.Context
import android.widget.ArrayAdapter

/**
 * List adapter for the track screen's date list: one line of text per entry of list.
 */
class Custom_timezone_adapter(context: Context?, list: ArrayList<String>) :
    ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, list)
