/*
 * Extension helpers that convert dp to pixels and find the Activity behind a Context.
 */
package com.proj.eden.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.util.TypedValue

/**
 * Uses system display metrics; at density 2.0, 16.dpToPx() gives 32f.
 */
fun Number.dpToPx(context: Context? = null) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    this.toFloat(),
    Resources.getSystem().displayMetrics
)


/**
 * Unwraps ContextWrapper layers until an Activity appears, or returns null when the chain ends
 * without one.
 */
fun Context.asActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.asActivity()
    else -> null
}
