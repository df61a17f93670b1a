/*
 * Handles the result of a level lookup. On error it passes the failure to the fragment together
 * with whatever retry and dismiss actions the shared refs hold at that moment. On success it
 * replaces both refs with new level and building actions, then shows the level with a completion
 * that receives the same refs.
 */
package com.brabevel.core.map.views

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRError
import kotlin.jvm.internal.Ref

internal class PTRMapWidgetFragmentShowLevelCallback(
    private val retryRef: Ref.ObjectRef<()->Unit>,
    private val dismissRef: Ref.ObjectRef<()->Unit>,
    private val fragment: PTRMapWidgetFragment,
    private val type: PTRMapAnimationType,
    private val animated: Boolean,
    private val completion: (String?) -> Unit
) : (Level?, Building?, Site?, String?) -> Unit {

    override fun invoke(level: Level?, building: Building?, site: Site?, error: String?) {
        if (error != null) {
            // NoLevel is the fixed error kind here, whatever the error string says.
            fragment.handleFailure(error, PTRError.NoLevel, retryRef.element, dismissRef.element, completion)
            return
        }

        val levelAction = ShowLevelLevelAction(fragment, level, type, animated, completion)
        retryRef.element = levelAction

        // This completion forwards only the name of the value it receives, or null.
        val buildingAction = ShowLevelBuildingAction(fragment, building, type) { completion(it?.name) }
        dismissRef.element = buildingAction

        // level is asserted non-null, so a null level with a null error throws
        // NullPointerException.
        fragment.showLevelInternal(level!!, type, animated, ShowLevelCompletion(completion, fragment, retryRef, dismissRef))
    }
}
