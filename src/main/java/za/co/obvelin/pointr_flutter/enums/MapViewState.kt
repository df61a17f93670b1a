/*
 * Lists the map view's load states, and toString gives each name for MapStateEventHandler to send.
 */
package za.co.obvelin.pointr_flutter.enums

enum class MapViewState {
    NONE,
    LOADING,
    LOADED,
    FAILED;

    override fun toString(): String {
        return when (this) {
            NONE -> "NONE"
            LOADING -> "LOADING"
            LOADED -> "LOADED"
            FAILED -> "FAILED"
        }
    }
}
