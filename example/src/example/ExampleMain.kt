/*
 * Runs as a JUnit test under RobolectricTestRunner, so the Android classes the host builds work
 * without a device.
 */
package example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the example host on the script that -Dscript names (see README.md). */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    @Test
    fun run() {
        // orEmpty turns a missing property into the require failure, with its message.
        val script = System.getProperty("script").orEmpty()
        require(script.isNotEmpty()) { "give the script with -Dscript=<file>" }
        ExampleHost().run(File(script).readText())
    }
}
