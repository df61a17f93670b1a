package za.co.obvelin.pointr_flutter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import za.co.obvelin.pointr_flutter.event.MapExitButtonEventHandler
import za.co.obvelin.pointr_flutter.event.MapStateEventHandler
import za.co.obvelin.pointr_flutter.model.LocationSharePayload

/** The fragment that the platform view shows: it hosts the map widget for one building. */
class PointrMapFragment : Fragment() {
    private var configuration: MapFragmentConfiguration? = null
    private var mapStateEventHandler: MapStateEventHandler? = null
    private var mapExitButtonEventHandler: MapExitButtonEventHandler? = null
    private var sharedLocation: LocationSharePayload? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    fun showPoiDetails(poiIdentifier: String) {
        throw PointrException("MAP_NOT_READY", "The map is not ready")
    }

    fun navigateToPoi(poiIdentifier: String) {
        throw PointrException("MAP_NOT_READY", "The map is not ready")
    }

    fun navigateToLocation(lat: Double, lon: Double, levelIndex: Int) {
        throw PointrException("MAP_NOT_READY", "The map is not ready")
    }

    fun navigateToSharedLocation() {
        throw PointrException("NO_SHARED_LOCATION", "No shared location has been received")
    }

    fun hasSharedLocation(): Boolean = sharedLocation != null

    fun showSharedLocation(payload: LocationSharePayload) {
        sharedLocation = payload
    }

    companion object {
        fun newInstance(
            configuration: MapFragmentConfiguration,
            mapStateEventHandler: MapStateEventHandler,
            mapExitButtonEventHandler: MapExitButtonEventHandler
        ): PointrMapFragment = PointrMapFragment().also {
            it.configuration = configuration
            it.mapStateEventHandler = mapStateEventHandler
            it.mapExitButtonEventHandler = mapExitButtonEventHandler
        }
    }
}
