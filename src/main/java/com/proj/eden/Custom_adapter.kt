/*
 * Gives a spinner one ImageView per drawable id in images, and maps every selection position
 * straight back to images[position].
 */
package com.proj.eden

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView

/**
 * Spinner adapter for the switch icon picker: position i shows the drawable images[i].
 */
class Custom_adapter(private val context: Context?, private val images: IntArray) : BaseAdapter() {

    override fun getCount(): Int = images.size

    override fun getItem(position: Int): Any = images[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled view is reused only when it is an ImageView. A new one takes its context from
        // context, or from parent when context is null.
        val imageView = convertView as? ImageView ?: ImageView(context ?: parent!!.context).apply {
            // This is 48 dp in pixels. At density 2.0 it gives a 96 px square with 96 / 6 = 16 px
            // of padding on each side.
            val size = (48 * resources.displayMetrics.density).toInt()
            layoutParams = AbsListView.LayoutParams(size, size)
            val padding = size / 6
            setPadding(padding, padding, padding, padding)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        imageView.setImageResource(images[position])
        return imageView
    }
}
