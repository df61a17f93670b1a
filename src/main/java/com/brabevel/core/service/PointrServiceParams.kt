package com.brabevel.core.service

import com.google.gson.Gson

/** The parameters handed, serialized as JSON, to the SDK's service. */
class PointrServiceParams {
    companion object {
        val gson = Gson()
    }
}
