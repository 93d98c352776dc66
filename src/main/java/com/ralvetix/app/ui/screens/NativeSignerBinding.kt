/*
 * Decides whether a sender may use the native signer by passing the app origin or the broker
 * origin to cloudVideoSenderAllowed.
 */
package com.ralvetix.app.ui.screens

import java.net.URI

data class NativeSignerBinding(
    val appOrigin: String,
    val brokerOrigin: String,
    val appId: String,
    val appName: String,
) {
    fun allowsApp(currentUrl: String?, sourceOrigin: String, mainFrame: Boolean) =
        cloudVideoSenderAllowed(currentUrl, sourceOrigin, setOf(appOrigin), mainFrame)

    /**
     * A broker also needs the current page path to be exactly /nostr-signer. A null or unparsable
     * URL gives false.
     */
    fun allowsBroker(currentUrl: String?, sourceOrigin: String, mainFrame: Boolean) =
        cloudVideoSenderAllowed(currentUrl, sourceOrigin, setOf(brokerOrigin), mainFrame) &&
            runCatching { URI(currentUrl.orEmpty()).path == "/nostr-signer" }.getOrDefault(false)
}
