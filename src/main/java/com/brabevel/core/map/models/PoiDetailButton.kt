package com.brabevel.core.map.models

/** An action button of a POI's details, such as "Call" or "Website". */
class PoiDetailButton(val name: String, val iconUrl: String, val url: String)
