/*
 * Authorises Pusher private channels locally by HMAC-SHA256-signing the socket id and channel name
 * with the held secret, returning the auth JSON Pusher expects.
 */
package za.co.obvelin.pointr_flutter.pusher

import com.pusher.client.ChannelAuthorizer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.trimIndent

class LocalChannelAuthorizer(private val apiKey: String, private val secret: String) :
    ChannelAuthorizer {

    private fun getSignature(toSign: String): String {
        val sha256 = Mac.getInstance("HmacSHA256")
        sha256.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        val signature = sha256.doFinal(toSign.toByteArray())
        val result = StringBuilder()
        for (b in signature) {
            // Each digest byte becomes two lowercase hex digits, negatives included (byte -1 gives
            // ff), so the 32-byte digest yields 64 characters.
            result.append(String.format("%02x", b))
        }
        return result.toString()
    }

    override fun authorize(channelName: String?, socketId: String?): String {

        val signature = getSignature("$socketId:$channelName")
        val auth = "$apiKey:$signature"

        return ("""
            {"auth":"$auth"}
            """).trimIndent()
    }

}
