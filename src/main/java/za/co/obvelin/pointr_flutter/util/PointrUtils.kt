/*
 * Translates between SDK values and plain strings for the plugin: SDK state enums become their
 * constant names, and environment names become PointrEnvironment values.
 */
package za.co.obvelin.pointr_flutter.util

import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.PointrEnvironment

class PointrUtils {
    companion object {
        fun getStateString(state: Pointr.State): String {
            // An exhaustive when expression, so a new State constant in the SDK stops compilation
            // here until it is mapped.
            return when(state){
                Pointr.State.OFF -> "OFF"
                Pointr.State.RUNNING -> "RUNNING"
                Pointr.State.CONFIGURING -> "CONFIGURING"
                Pointr.State.FAILED_REGISTRATION -> "FAILED_REGISTRATION"
                Pointr.State.FAILED_VALIDATION -> "FAILED_VALIDATION"
                Pointr.State.NO_INTERNET -> "NO_INTERNET"
                Pointr.State.VALIDATING -> "VALIDATING"
                Pointr.State.REGISTERING -> "REGISTERING"
                Pointr.State.FAILED_INVALID_DEEPLINK_URL -> "FAILED_INVALID_DEEPLINK_URL"
            }
        }

        fun getPointrEnvironment(environmentString: String): PointrEnvironment {
            // Matching ignores case via locale-independent uppercase(); unknown names fall back to
            // PROD, e.g. "preprod" gives PREPROD but "staging" gives PROD.
            return when (environmentString.uppercase()) {
                "QA" -> PointrEnvironment.QA
                "DEV" -> PointrEnvironment.DEV
                "PROD" -> PointrEnvironment.PROD
                "PREPROD" -> PointrEnvironment.PREPROD
                "INTERNAL" -> PointrEnvironment.INTERNAL
                else -> PointrEnvironment.PROD // Default case
            }
        }
    }
}
