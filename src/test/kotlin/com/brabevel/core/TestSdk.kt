/*
 * Starts the SDK for tests in this order: reset the native core, create the Pointr instance with a
 * licence key, then load content behind the licence check. It also looks up site 1.
 */
package com.brabevel.core

import org.robolectric.RuntimeEnvironment
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.PTRParams
import com.brabevel.core.management.models.Site
import java.io.File
import nativecore.NativeCore

/** Starts the SDK behind the licence check with the example content file loaded. */
object TestSdk {
    /**
     * Read once per process, relative to the directory the tests run in.
     */
    val campus: String by lazy { File("example/content/campus.json").readText() }

    fun start(content: String = campus): Pointr {
        NativeCore.reset()
        val pointr = Pointr.with(RuntimeEnvironment.getApplication(), PTRParams().apply { setLicenseKey("key-1") })
        NativeCore.runBehindLicenceCheck(content)
        return pointr
    }

    fun site(pointr: Pointr = Pointr.getPointr()!!): Site = pointr.siteManager.getSite(1)!!
}
