package com.ralvetix.app.fips

import android.net.Uri
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Party handoff QRs: one phone shows its QR, the other scans it. The
 * payload carries the npub, ULA and name, plus the local Wi-Fi IPv4
 * and port when one is known.
 */
object PartyQr {

    const val SCHEME_HOST = "party"
    /** UDP port of the party peer link. */
    const val PARTY_UDP_PORT = 2121
    /** Flare port. */
    const val FLARE_PORT = 5680

    /** Major version this parser understands. */
    private const val SUPPORTED_MAJOR = 1

    /** Build the QR payload. When no local Wi-Fi IPv4 is known, the
     *  ip/port params are omitted entirely (never printed as empty). */
    fun build(npub: String, ula: String, name: String, ip: String?, port: Int): String {
        val b = Uri.Builder()
            .scheme("archipelago")
            .authority(SCHEME_HOST)
            .appendQueryParameter("v", "1")
            .appendQueryParameter("npub", npub)
            .appendQueryParameter("ula", ula)
            .appendQueryParameter("name", name)
        // ip and port are written together or not at all; parse reads a missing pair as "" and 0,
        // PartyPeer's no-address values.
        if (!ip.isNullOrBlank() && port > 0) {
            b.appendQueryParameter("ip", ip)
            b.appendQueryParameter("port", port.toString())
        }
        return b.build().toString()
    }

    /**
     * Parse a scanned payload. Null = not a valid same-major party QR.
     * This parser does no cryptography.
     */
    fun parse(raw: String): PartyPeer? {
        val uri = try { Uri.parse(raw.trim()) } catch (_: Exception) { return null }
        if (!"archipelago".equals(uri.scheme, ignoreCase = true)) return null
        // Opaque URIs ("archipelago:party?…", no "//") parse with an
        // unset authority and would otherwise pass for the party type.
        if (uri.isOpaque) return null
        if (!SCHEME_HOST.equals(uri.host, ignoreCase = true)) return null
        // Only leading digits count, so "1" and "1.3" both give major 1; an empty or missing "v"
        // rejects the payload.
        val major = uri.getQueryParameter("v")?.takeWhile { it.isDigit() }?.toIntOrNull()
            ?: return null
        if (major != SUPPORTED_MAJOR) return null
        val npub = uri.getQueryParameter("npub")?.trim().orEmpty()
        val ula = uri.getQueryParameter("ula")?.trim().orEmpty()
        // Minimal shape guards that keep obvious junk out early.
        if (!npub.startsWith("npub1") || !ula.startsWith("fd")) return null
        // A missing or blank name falls back to "Phone", so name is never empty.
        val name = uri.getQueryParameter("name")?.trim().orEmpty().ifBlank { "Phone" }
        val ip = uri.getQueryParameter("ip")?.trim().orEmpty()
        // A missing or non-numeric port becomes 0.
        val port = uri.getQueryParameter("port")?.toIntOrNull() ?: 0
        return PartyPeer(npub, ula, name, ip, port)
    }

    /**
     * This device's Wi-Fi/hotspot IPv4 for the QR's (ip, port). Null when
     * no site-local IPv4 is found or the interfaces can't be listed.
     */
    fun localWifiIpv4(): String? {
        val candidates = mutableListOf<Pair<String, String>>() // name to ip
        try {
            // Iterating a null enumeration throws, which the catch below turns into null.
            for (nif in NetworkInterface.getNetworkInterfaces()) {
                if (!nif.isUp || nif.isLoopback) continue
                for (a in nif.inetAddresses) {
                    if (a is Inet4Address && a.isSiteLocalAddress) {
                        candidates.add(nif.name to (a.hostAddress ?: ""))
                    }
                }
            }
        } catch (_: Exception) {
            // A listing failure gives the same null as finding no site-local IPv4.
            return null
        }
        // Prefer the soft AP (hotspot host) — ap0 / swlan0 / softap*,
        // then a station wlan*, then anything site-local.
        val pick = candidates.firstOrNull {
            // Prefixes are checked in this order; ties keep interface enumeration order.
            it.first.startsWith("ap") || it.first.startsWith("swlan") || it.first.startsWith("softap")
        } ?: candidates.firstOrNull { it.first.startsWith("wlan") }
            ?: candidates.firstOrNull()
        return pick?.second
    }
}
