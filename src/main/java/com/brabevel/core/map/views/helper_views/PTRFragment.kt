/*
 * Base fragment with helpers for the Pointr SDK instance, the soft keyboard and colour resources.
 */
package com.brabevel.core.map.views.helper_views

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.brabevel.core.management.Pointr

/** The base of the widget's fragments: the SDK, the keyboard and colours. */
open class PTRFragment : Fragment() {
    fun getPointr(): Pointr? = Pointr.getPointr()

    fun hideKeyboard() {
        // Returns quietly when the fragment has no view; requireContext throws if the fragment is
        // not attached.
        val view = view ?: return
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: EditText) {
        view.requestFocus()
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0)
    }

    /**
     * Resolves the colour through requireContext, so this also needs an attached fragment.
     */
    fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(requireContext(), id)
}
