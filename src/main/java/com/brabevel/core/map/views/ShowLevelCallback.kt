/*
 * Handles the result of looking up a level to show. When the error message is null, it stores a
 * retry action for this level and a dismiss action that falls back to the level's building in the
 * shared references. It then shows the level internally with the animation flag and a completion
 * holding those references. An error message instead fails with NoLevel, using the actions already
 * held.
 */
package com.brabevel.core.map.views

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRError
import kotlin.jvm.internal.Ref

internal class ShowLevelCallback(
    private val retryActionRef: Ref.ObjectRef<() -> Unit>,
    private val dismissActionRef: Ref.ObjectRef<() -> Unit>,
    private val fragment: PTRMapWidgetFragment,
    private val animationType: PTRMapAnimationType,
    private val animate: Boolean,
    private val callback: (PTRError?) -> Unit
) : (Level?, Building?, Site?, String?) -> Unit {
    
    override fun invoke(level: Level?, building: Building?, site: Site?, errorMessage: String?) {
        when (errorMessage) {
            null -> {
                retryActionRef.element = ShowLevelRetryAction(fragment, level, animationType, animate, callback)
                dismissActionRef.element = ShowLevelBuildingAction(fragment, building, animationType, callback)
                fragment.showLevelInternal(
                    level!!,
                    animationType,
                    animate,
                    ShowLevelCompletion(callback, fragment, retryActionRef, dismissActionRef)
                )
            }
            else -> fragment.handleFailure(errorMessage, PTRError.NoLevel, retryActionRef.element, dismissActionRef.element, callback)
        }
    }
}
