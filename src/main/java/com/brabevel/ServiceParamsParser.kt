/*
 * Deserializes service parameters from JSON with the shared Gson instance. A JsonParseException is
 * logged and yields null; other exceptions propagate.
 */
package com.brabevel

import com.google.gson.JsonParseException
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.service.PointrServiceParams

object ServiceParamsParser {
  fun parseServiceParams(serializedParams: String): PointrServiceParams? {
    return try {
      PointrServiceParams.gson.fromJson(serializedParams, PointrServiceParams::class.java)
    } catch (ignored: JsonParseException) {
      Plog.e("Failed to deserialize ${PointrServiceParams::class.java}")
      null
    }
  }
}
