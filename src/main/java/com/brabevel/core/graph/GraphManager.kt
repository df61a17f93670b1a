/*
 * Lets callers ask whether a site has graph content; its listeners share the common PTRListener
 * type.
 */
package com.brabevel.core.graph

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Site

/** The walkable graph of the content. */
interface GraphManager {
    interface Listener : PTRListener

    fun hasContentForSite(site: Site): Boolean
}
