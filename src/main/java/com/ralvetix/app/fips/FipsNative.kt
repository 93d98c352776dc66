/*
 * Loads the native mesh library once, when the object is first used, and exposes its JNI entry
 * points behind a single availability flag. Identity results come back as JSON text, which
 * parseIdentity turns into a typed record or null.
 */
package com.ralvetix.app.fips

import android.os.Build
import org.json.JSONObject

/** JNI bridge to libarchy_fips_core.so. Every caller must gate on [available]. */
object FipsNative {
    /** True on API 27+ when the native library loads. */
    val available: Boolean = run {
        // O_MR1 is API 27; below it the library is never loaded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            false
        } else {
            try {
                System.loadLibrary("archy_fips_core")
                true
            } catch (e: Throwable) {
                false
            }
        }
    }

    external fun generateIdentity(): String

    external fun deriveIdentity(secret: String): String

    external fun start(
        secret: String,
        peersJson: String,
        tunFd: Int,
        listenPort: Int,
    ): String

    external fun duplicateUdpSockets(): IntArray

    external fun attachUsb(
        fd: Int,
        host: Boolean,
        generation: Long,
    ): Boolean

    external fun statusJson(): String

    external fun isRunning(): Boolean

    external fun usbGeneration(): Long

    external fun stop()

    data class Identity(val secret: String, val npub: String, val address: String)

    fun parseIdentity(json: String): Identity? =
        try {
            val obj = JSONObject(json)
            // An object carrying an "error" key yields null even if other fields are present.
            if (obj.has("error")) {
                null
            } else {
                // getString throws on a missing key, and the catch below turns that into null.
                Identity(obj.getString("secret"), obj.getString("npub"), obj.getString("address"))
            }
        } catch (e: Exception) {
            null
        }
}
