/*
 * Supplies a wheel widget with 22 views, one number label for each index.
 */
package com.ralvitor.flashlight

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView

import wheel.widget.WheelViewAdapter

/**
 * The strobe wheel's items: the levels 0 to 21 that MainActivity.updateStroboFrecuency reads, each
 * shown as its number.
 */
class SlotMachineAdapter(private val context: Context) : WheelViewAdapter {

    override fun getItemsCount() = 22

    /**
     * Builds a new TextView on every call, with no reuse. The 24f is in sp, the unit that
     * TextView.setTextSize takes.
     */
    override fun getItem(index: Int): View = TextView(context).apply {
        text = index.toString()
        gravity = Gravity.CENTER
        textSize = 24f
    }
}
