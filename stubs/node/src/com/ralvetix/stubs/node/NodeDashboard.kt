// The node stand-in's dashboard (NodeStandIn routes / and /login here), the page the app's kiosk
// shows: a password sign-in form (POST /login; the right password gets the session cookie and a
// redirect to /, a wrong one a redirect to /?wrong), a link to a node app on another port of the same
// host (a one-page server on 127.0.0.1, started on first use), an outside link (the reserved
// .invalid domain, so it never reaches a network) and a button that opens the app's QR scanner
// through window.ArchipelagoQr (with a status line); the scanned text comes back as an
// "archipelago-qr-scan" event, which the page shows before it closes the scanner.
package com.ralvetix.stubs.node

import java.net.InetAddress
import java.net.URLDecoder

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class NodeDashboard(private val password: String, private val sessionCookie: String) {
    private val appServer = lazy {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    MockResponse().setHeader("Content-Type", "text/html").setBody("<!doctype html><title>Node app</title><h1>Node app</h1>")
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }

    /** The node app's port (another port of the same host). */
    val appPort: Int get() = appServer.value.port

    fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "POST") {
            val form = request.body.readUtf8().split('&').associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            if (form["password"] != password) return MockResponse().setResponseCode(303).setHeader("Location", "/?wrong")
            return MockResponse().setResponseCode(303).setHeader("Location", "/")
                .setHeader("Set-Cookie", "$sessionCookie; Path=/; HttpOnly")
        }
        val signedIn = request.getHeader("Cookie").orEmpty().split(';').any { it.trim() == sessionCookie }
        // The host the page was asked for, so the app link names the same host.
        val host = request.getHeader("Host")?.substringBeforeLast(':') ?: "127.0.0.1"
        val signIn = if (signedIn) "<p>Signed in</p>" else """
            <form method="post" action="/login">
              ${if (request.path?.endsWith("?wrong") == true) "<p>Wrong password</p>" else ""}
              <input type="password" name="password"><button type="submit">Sign in</button>
            </form>"""
        return MockResponse().setHeader("Content-Type", "text/html").setBody("""
            <!doctype html><html><head><meta name="viewport" content="width=device-width"><title>Node</title></head>
            <body><h1>Node dashboard</h1>$signIn
            <p><a id="app" href="http://$host:$appPort/">Node app</a></p>
            <p><a id="outside" href="https://outside.invalid/">Outside site</a></p>
            <p><button id="scan" onclick="ArchipelagoQr.open(); ArchipelagoQr.setStatus('Scan any QR code', false)">Scan QR</button> <span id="scanned"></span></p>
            <script>
              addEventListener('archipelago-qr-scan', function (e) {
                document.getElementById('scanned').textContent = e.detail;
                ArchipelagoQr.close();
              });
            </script></body></html>""".trimIndent())
    }

    fun stop() {
        if (appServer.isInitialized()) appServer.value.shutdown()
    }
}
