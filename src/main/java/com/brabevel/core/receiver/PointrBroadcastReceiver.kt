package com.brabevel.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The SDK's broadcast receivers: each broadcast goes to [handleBroadcast]. */
abstract class PointrBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        handleBroadcast(context, intent)
    }

    abstract fun handleBroadcast(context: Context, intent: Intent)
}
