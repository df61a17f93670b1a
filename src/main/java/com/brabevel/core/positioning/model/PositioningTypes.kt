package com.brabevel.core.positioning.model

object PositioningTypes {
    /** Stands for a missing site, building or level identifier or index. */
    const val INVALID_INTEGER: Int = Int.MIN_VALUE

    /** Stands for a missing number such as a rating. */
    const val INVALID_FLOAT: Float = -Float.MAX_VALUE

    enum class PositioningServiceState {
        STOPPED,
        RUNNING,
        FAILED
    }
}
