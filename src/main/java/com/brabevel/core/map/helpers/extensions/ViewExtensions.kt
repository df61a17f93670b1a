/*
 * Small view helpers: visibility from a boolean, a colour or font from resources, and a text
 * watcher reduced to one callback. setVisibleOf offers the visibility helper as a plain function
 * that takes the view as an argument.
 */
package com.brabevel.core.map.helpers.extensions

import android.content.res.Resources
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.FontRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

/** VISIBLE when true, GONE when false. */
fun View.setViewVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * The colour is resolved through the view's own context.
 */
fun View.getColor(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)

/** A font that cannot be loaded leaves the current typeface. */
fun TextView.setFont(@FontRes id: Int) {
    try {
        // getFont may also return null, and then the typeface stays as well.
        ResourcesCompat.getFont(context, id)?.let { typeface = it }
    } catch (e: Resources.NotFoundException) {
        // keeps the current typeface
    }
}

/** Calls onChanged with the whole text after each change. */
fun EditText.addTextWatcher(onChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // A null Editable is passed on as the empty string.
            onChanged(s?.toString() ?: "")
        }
    })
}

/** VISIBLE when true, GONE when false, as [View.setViewVisible]. */
@JvmName("setVisibleOf")
fun setViewVisible(view: View, visible: Boolean) = view.setViewVisible(visible)
