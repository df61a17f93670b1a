/*
 * Defines the location-sharing connection states sent to Flutter, maps the Pusher client's
 * connection states onto them, and gives each state a fixed name string.
 */
package za.co.obvelin.pointr_flutter.enums

import com.pusher.client.connection.ConnectionState

enum class LocationSharingConnectionState {
    NONE,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    RECONNECTING,
    AUTH_FAILED,
    SUBSCRIBED,
    FAILED;

    companion object {
        /**
         * Pusher's ALL maps to NONE, and this mapping never produces AUTH_FAILED, SUBSCRIBED or
         * FAILED.
         */
        fun fromPusherConnectionState(state: ConnectionState)
                = when (state) {
            ConnectionState.CONNECTING -> CONNECTING
            ConnectionState.CONNECTED -> CONNECTED
            ConnectionState.DISCONNECTING -> DISCONNECTING
            ConnectionState.DISCONNECTED -> DISCONNECTED
            ConnectionState.RECONNECTING -> RECONNECTING
            ConnectionState.ALL -> NONE
        }
    }

    /**
     * Each string matches the constant's name, and LocationSharingEventHandler sends this text
     * over the channel.
     */
    override fun toString(): String {
        return when (this) {
            NONE -> "NONE"
            CONNECTING -> "CONNECTING"
            CONNECTED -> "CONNECTED"
            DISCONNECTING -> "DISCONNECTING"
            DISCONNECTED -> "DISCONNECTED"
            RECONNECTING -> "RECONNECTING"
            AUTH_FAILED -> "AUTH_FAILED"
            SUBSCRIBED -> "SUBSCRIBED"
            FAILED -> "FAILED"
        }
    }
}
