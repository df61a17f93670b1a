/*
 * Dismiss action that shows the captured site with the stored animation and callback. It throws
 * when the site is null.
 */
package com.brabevel.core.map.views

import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRError

internal class ShowBuildingSiteAction(
    private val fragment: PTRMapWidgetFragment,
    private val site: Site?,
    private val animationType: PTRMapAnimationType,
    private val callback: (PTRError?) -> Unit
) : () -> Unit {
    
    override fun invoke() { fragment.showSite(site!!, animationType, callback) }
}
