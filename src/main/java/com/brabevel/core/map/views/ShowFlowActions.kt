/*
 * Wraps the map widget's show-building and show-level calls as replayable actions, and builds the
 * completion that turns the map's answer into success or failure. A retry action calls the
 * fragment's show method again with the values it captured. A ShowCompletion calls onSuccess on a
 * null result. Any other result goes to fragment.handleFailure, with its text, the flow's PTRError
 * and the current retry and dismiss actions. Those two actions sit in Ref.ObjectRef boxes that are
 * read only when a failure arrives, so a caller may fill the boxes after building the completion.
 */
package com.brabevel.core.map.views

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.models.PTRError
import kotlin.jvm.internal.Ref

// The retry actions and completions of the widget's show-building and show-level flows.

/** Shows the building again. */
internal class ShowBuildingRetryAction(
    private val fragment: PTRMapWidgetFragment,
    private val building: Building?,
    private val animationType: PTRMapAnimationType,
    private val callback: (PTRError?) -> Unit
) : () -> Unit {
    /**
     * The building must be non-null by the time the retry runs; a null building throws
     * NullPointerException here and never reaches showBuilding.
     */
    override fun invoke() = fragment.showBuilding(building!!, animationType, callback)
}

/** Shows the level again. */
internal class ShowLevelRetryAction(
    private val fragment: PTRMapWidgetFragment,
    private val level: Level?,
    private val animationType: PTRMapAnimationType,
    private val animate: Boolean,
    private val callback: (PTRError?) -> Unit
) : () -> Unit {
    /**
     * As with the building retry, a null level throws NullPointerException when the action is
     * invoked.
     */
    override fun invoke() = fragment.showLevel(level!!, animationType, animate, callback)
}

/**
 * Replays showLevel like ShowLevelRetryAction, but for a caller whose completion takes a message
 * string instead of a PTRError.
 */
internal class ShowLevelLevelAction(
    private val fragment: PTRMapWidgetFragment,
    private val level: Level?,
    private val animationType: PTRMapAnimationType,
    private val animated: Boolean,
    private val completion: (String?) -> Unit
) : () -> Unit {
    override fun invoke() = fragment.showLevel(level!!, animationType, animated, completion)
}

/**
 * The end of a show flow: the map's answer is null on success, else the reason, which becomes a
 * failure with the flow's retry and dismiss actions.
 */
internal class ShowCompletion(
    private val error: PTRError,
    private val fragment: PTRMapWidgetFragment,
    private val retryRef: Ref.ObjectRef<() -> Unit>,
    private val dismissRef: Ref.ObjectRef<() -> Unit>,
    private val onSuccess: () -> Unit,
    private val onFailure: (String) -> Unit
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // Any non-null result counts as a failure, and only its toString() text is passed on.
        if (result == null) onSuccess() else onFailure(result.toString())
    }

    companion object {
        /**
         * Both factories bind success to callback(null) and send failures through handleFailure;
         * they differ only in the callback's parameter type that handleFailure receives.
         */
        fun withError(error: PTRError, callback: (PTRError?) -> Unit, fragment: PTRMapWidgetFragment,
                      retryRef: Ref.ObjectRef<() -> Unit>, dismissRef: Ref.ObjectRef<() -> Unit>) =
            ShowCompletion(error, fragment, retryRef, dismissRef, { callback(null) }) {
                // retryRef.element and dismissRef.element are read here, when the failure happens,
                // so actions stored in the refs after this completion was built are the ones used.
                fragment.handleFailure(it, error, retryRef.element, dismissRef.element, callback)
            }

        fun withMessage(error: PTRError, callback: (String?) -> Unit, fragment: PTRMapWidgetFragment,
                        retryRef: Ref.ObjectRef<() -> Unit>, dismissRef: Ref.ObjectRef<() -> Unit>) =
            ShowCompletion(error, fragment, retryRef, dismissRef, { callback(null) }) {
                fragment.handleFailure(it, error, retryRef.element, dismissRef.element, callback)
            }
    }
}

/**
 * Building failures are reported with PTRError.NoBuilding, level failures below with
 * PTRError.NoLevel.
 */
internal fun ShowBuildingCompletion(callback: (PTRError?) -> Unit, fragment: PTRMapWidgetFragment,
                                    retryRef: Ref.ObjectRef<() -> Unit>, dismissRef: Ref.ObjectRef<() -> Unit>) =
    ShowCompletion.withError(PTRError.NoBuilding, callback, fragment, retryRef, dismissRef)

/**
 * JvmName gives the two ShowLevelCompletion overloads distinct JVM names, because both callback
 * parameters erase to the same Function1 type and the signatures would otherwise clash.
 */
@JvmName("showLevelCompletionWithError")
internal fun ShowLevelCompletion(callback: (PTRError?) -> Unit, fragment: PTRMapWidgetFragment,
                                 retryRef: Ref.ObjectRef<() -> Unit>, dismissRef: Ref.ObjectRef<() -> Unit>) =
    ShowCompletion.withError(PTRError.NoLevel, callback, fragment, retryRef, dismissRef)

@JvmName("showLevelCompletionWithMessage")
internal fun ShowLevelCompletion(callback: (String?) -> Unit, fragment: PTRMapWidgetFragment,
                                 retryRef: Ref.ObjectRef<() -> Unit>, dismissRef: Ref.ObjectRef<() -> Unit>) =
    ShowCompletion.withMessage(PTRError.NoLevel, callback, fragment, retryRef, dismissRef)
