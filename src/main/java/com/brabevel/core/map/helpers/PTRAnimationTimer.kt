/*
 * CountDownTimer only measures the wait here: every tick is ignored, and onFinish runs a 400 ms
 * fade that sets the view GONE once it ends.
 */
package com.brabevel.core.map.helpers

import android.os.CountDownTimer
import android.view.View

/** Once started, waits [millisInFuture] ms, then fades [view] out and hides it. */
class PTRAnimationTimer(private val view: View, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        view.animate().alpha(0f).setDuration(FADE_OUT_MILLIS).withEndAction { view.visibility = View.GONE }.start()
    }

    companion object {
        const val FADE_OUT_MILLIS = 400L
    }
}
