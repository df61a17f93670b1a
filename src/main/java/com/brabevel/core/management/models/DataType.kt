/*
 * Names the content kinds reported in the per-type processing callbacks.
 */
package com.brabevel.core.management.models

/** The kinds of content that the data manager loads for a site. */
enum class DataType {
    Map,
    Poi,
    Graph,
    Obstacle
}
