/*
 * Tests the network service against a local HTTP server on a free port, and the network
 * coordinator against Robolectric's connectivity shadow. submitHttp returns a shared pointer that
 * the core resolves to an ApiResponse holding the body, the status and any error. The coordinator
 * test shows that connectivity callbacks set the core's internet flag. It also shows that stopping
 * the SDK unregisters those callbacks.
 */
package com.brabevel.core.connectivity

import android.net.ConnectivityManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.PTRParams
import com.sun.net.httpserver.HttpServer
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private lateinit var server: HttpServer
    /**
     * Valid only after serve has started the server, since the port is read from the address it is
     * bound to.
     */
    private val url get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun serve() {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers with the method, the header and the body it was sent.
        server.createContext("/echo") { exchange ->
            val body = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Site")} ${exchange.requestBody.readBytes().decodeToString()}"
                .toByteArray()
            // The content length must be sent before the body is written; use closes the stream,
            // which ends the exchange.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() {
        server.stop(0)
        NativeCore.reset()
    }

    /**
     * Reads the object the core holds behind the pointer, typed by the declared return type.
     */
    private fun answer(ptr: com.brabevel.core.util.CppSharedPtr): ApiResponse = NativeCore.`object`(ptr)

    @Test
    fun submitHttpGetsTheBody() {
        // Method 1 arrives as POST, as the echo shows, and the header map is sent as request
        // headers.
        val response = answer(NetworkService().submitHttp("$url/echo", 1, """{"a":1}""", mapOf("X-Site" to "riverside")))
        assertEquals("""POST riverside {"a":1}""", response.json)
        assertEquals(200, response.status)
        assertNull(response.error)
    }

    @Test
    fun submitHttpErrors() {
        val service = NetworkService()
        // The method and headers take their defaults here. A 404 puts the reason phrase in error
        // and leaves json null.
        val notFound = answer(service.submitHttp("$url/missing", data = ""))
        assertEquals(listOf("Not Found", 404), listOf(notFound.error, notFound.status))
        assertNull(notFound.json)
        // No connection is still held by the failed request.
        val pool = service.client.connectionPool
        // Every connection in the pool is idle, so the failed response has released its
        // connection.
        assertEquals(pool.connectionCount(), pool.idleConnectionCount())

        // A non-http scheme is rejected with status 0 and an error naming the URL.
        val notHttp = answer(NetworkService().submitHttp("ftp://127.0.0.1/file", data = ""))
        assertEquals(listOf("Not a valid https url: ftp://127.0.0.1/file", 0), listOf(notHttp.error, notHttp.status))
    }

    @Test
    fun networkCoordinatorPassesConnectivityOn() {
        val pointr = Pointr.with(RuntimeEnvironment.getApplication(), PTRParams())
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // start registers the network callbacks, and the flag is already true for the active
        // network.
        pointr.start()
        assertEquals(true, NativeCore.hasInternet)
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!.activeNetwork!!
        // Calls every registered callback directly, as the system would when the network is lost.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        assertEquals(false, NativeCore.hasInternet)
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        assertEquals(true, NativeCore.hasInternet)
        pointr.stop()
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }
}
