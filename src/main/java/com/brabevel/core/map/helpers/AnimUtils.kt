/*
 * Two animation helpers for views, both 300 ms. One changes a layout height frame by frame. The
 * other builds an alpha animator, which the caller must start.
 */
package com.brabevel.core.map.helpers

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

object AnimUtils {
    /** Animates a view's height from its current height to [targetHeight]. */
    class HeightAnimation(private val view: View, private val targetHeight: Int) : Animation() {
        /**
         * Read once when the animation is built, so it starts from the height the view had then.
         */
        private val startHeight = view.height

        init {
            duration = 300
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            // For example, from 100 to 300 at an interpolated time of 0.5 this gives 200.
            view.layoutParams.height = (startHeight + (targetHeight - startHeight) * interpolatedTime).toInt()
            view.requestLayout()
        }

        override fun willChangeBounds() = true
    }

    fun alphaAnimator(view: View, alpha: Float, listener: Animator.AnimatorListener?, startDelay: Long): Animator =
        ObjectAnimator.ofFloat(view, View.ALPHA, view.alpha, alpha).apply {
            duration = 300
            this.startDelay = startDelay
            listener?.let { addListener(it) }
        }
}
