package com.brabevel.core.map.helpers.extensions

import android.view.View

fun setViewVisible(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

@JvmName("setVisible")
fun View.setViewVisible(visible: Boolean) = setViewVisible(this, visible)
