/*
 * Names the steps from first preparing the content to its being current.
 */
package com.brabevel.core.management

/** The state of the displayed site's content. */
enum class PtrDataLoadState {
    PREPARING,
    UPDATING,
    UPTO_DATE
}
