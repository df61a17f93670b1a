/*
 * The sheet's state changes and slides go to its owner. Expanded reports true, and collapsed or
 * hidden reports false. Behaviour and callbacks are set up once in init, while attach may run many
 * times for the same view.
 */
package com.brabevel.core.map.models

import android.animation.ValueAnimator
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.brabevel.core.util.BottomSheetView
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The bottom-sheet behaviour of one view, which must be a direct child of a CoordinatorLayout.
 * A view gets its CoordinatorLayout params only when it is added there, so the behaviour is put on
 * them now if they exist, again when the view is attached, and on every [attach].
 */
class BottomSheet(view: View, private val owner: BottomSheetView) {
    val behavior = BottomSheetBehavior<View>()

    val isExpanded: Boolean
        get() = behavior.state == BottomSheetBehavior.STATE_EXPANDED

    internal var peekAnimator: ValueAnimator? = null

    init {
        // States in between, such as dragging or settling, fall through the when without a report.
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> owner.onBottomSheetStateChanged(true)
                    BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_HIDDEN -> owner.onBottomSheetStateChanged(false)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) = owner.onBottomSheetSlide(bottomSheet, slideOffset)
        })
        // The listener stays for the view's life, so every re-attach puts the behaviour back on.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = attach(v)

            override fun onViewDetachedFromWindow(v: View) {}
        })
        // Covers a view that already sits in a CoordinatorLayout when the sheet is built.
        attach(view)
    }

    /** Puts the behaviour on the view's current params, when they are CoordinatorLayout's. */
    fun attach(view: View) {
        val params = view.layoutParams as? CoordinatorLayout.LayoutParams ?: return
        // The identity check means an unchanged behaviour does not cost another layout pass.
        if (params.behavior !== behavior) {
            params.behavior = behavior
            view.requestLayout()
        }
    }
}
