/*
 * Carries an HTTP answer for the core. The private constructor is reached only through the two
 * public ones, so exactly one of json and error is set. toCppSharedPtr is native, and the
 * companion loads its library when the class is initialised, so the call has code to run.
 */
package com.brabevel.core.connectivity

import com.brabevel.core.util.CppSharedPtr

/** The answer to an HTTP request that the core asked for: the body, or an error, and the status. */
class ApiResponse private constructor(
    val json: String?,
    val error: String?,
    val rawError: String?,
    val status: Int
) {
    /** A successful answer with its body. */
    constructor(json: String, statusCode: Int) : this(json, null, null, statusCode)

    /** A failed request: the error, its details where known, and the status (0 when none came). */
    constructor(error: String, rawError: String? = null, status: Int) : this(null, error, rawError, status)

    /** Hands the answer to the core. */
    external fun toCppSharedPtr(): CppSharedPtr

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
