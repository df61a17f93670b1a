/*
 * Callback for a building lookup. A null error message means success: the retry reference is set
 * to re-show this building, the dismiss reference is set to show the returned site, and the
 * building is shown with a completion that shares both references. A non-null message goes to the
 * fragment's failure handling as NoBuilding.
 */
package com.brabevel.core.map.views

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRError
import kotlin.jvm.internal.Ref

internal class ShowBuildingFallbackCallback(
    private val retryActionRef: Ref.ObjectRef<() -> Unit>,
    private val dismissActionRef: Ref.ObjectRef<() -> Unit>,
    private val fragment: PTRMapWidgetFragment,
    private val animationType: PTRMapAnimationType,
    private val callback: (PTRError?) -> Unit
) : (Building?, Site?, String?) -> Unit {
    
    override fun invoke(building: Building?, site: Site?, errorMessage: String?) {
        when (errorMessage) {
            null -> {
                retryActionRef.element = ShowBuildingRetryAction(fragment, building, animationType, callback)
                dismissActionRef.element = ShowBuildingSiteAction(fragment, site, animationType, callback)
                fragment.showBuildingInternal(
                    building!!,
                    animationType,
                    ShowBuildingCompletion(callback, fragment, retryActionRef, dismissActionRef)
                )
            }
            else -> fragment.handleFailure(errorMessage, PTRError.NoBuilding, retryActionRef.element, dismissActionRef.element, callback)
        }
    }
}
