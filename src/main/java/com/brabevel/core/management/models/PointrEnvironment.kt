/*
 * Pointr hands the chosen constant's name to the core as text.
 */
package com.brabevel.core.management.models

enum class PointrEnvironment {
    DEV,
    QA,
    PREPROD,
    PROD,
    INTERNAL
}
