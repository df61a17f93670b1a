/*
 * Performs HTTP requests for native code and wraps each outcome in an ApiResponse, which is
 * returned as a native handle. Constructing the class creates the native peer. submitHttp runs
 * each call synchronously on the calling thread, with 90-second call, read and write timeouts, and
 * follows redirects.
 */
package com.brabevel.core.connectivity

import android.webkit.URLUtil
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.CppSharedPtr
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NetworkService {
    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
    val executor: Executor = Executors.newSingleThreadExecutor()

    val client = OkHttpClient.Builder()
        .callTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    val cppSharedPtr: CppSharedPtr = create0()
    /**
     * Invalid URLs, non-2xx statuses and exceptions thrown by the call all come back as
     * ApiResponse values, and status 0 marks the cases where no HTTP response was received.
     */
    fun submitHttp(
        url: String,
        method: Int = 0,
        data: String,
        headers: Map<String, String> = emptyMap()
    ): CppSharedPtr {
        // Only http and https URLs are accepted; any other URL is rejected before a request is
        // built, and its message fills both error fields.
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            val error = "Not a valid https url: $url"
            Plog.e(error)
            return ApiResponse(error, error, 0).toCppSharedPtr()
        }
        // A blank data string sends no body, for example a call with data "", while non-blank data
        // is sent as UTF-8 JSON.
        val hasBody = data.isNotBlank()
        val body = if (hasBody) {
            data.toRequestBody(JSON)
        } else {
            null
        }
        val request = Request.Builder()
            .url(url)
            .method(HttpMethodMapper.map(method), body)
            .apply {
                headers.forEach { (k, v) ->
                    this.addHeader(k, v)
                }
            }
            .build()
        try {
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            // A non-2xx response returns the status message and code, not the body, which is
            // closed unread so that its connection is released.
            if (!response.isSuccessful) {
                response.close()
                return ApiResponse(response.message, status = response.code).toCppSharedPtr()
            }
            // A successful response with no body yields an empty string.
            val json = response.body?.string() ?: ""
            return ApiResponse(json, response.code).toCppSharedPtr()
        } catch (t: Throwable) {
            return ApiResponse(
                error = t.message ?: "unknown",
                rawError = t.stackTraceToString(),
                status = 0
            ).toCppSharedPtr()
        }
    }

    private external fun create0(): CppSharedPtr
}
