package com.ralvetix.app.fips

import org.json.JSONArray
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Rewrites each hostname udp peer address in the peers JSON to its first
 * resolved IPv4 address. A numeric literal, an IPv6 host or a name with no
 * IPv4 result is left as found. Each host is looked up at most once.
 */
fun resolveUdpPeerAddresses(
    peersJson: String,
    resolve: (String) -> Array<InetAddress> = InetAddress::getAllByName,
): String {
    val peers = JSONArray(peersJson)
    val cache = mutableMapOf<String, String?>()
    for (i in 0 until peers.length()) {
        val addresses = peers.optJSONObject(i)?.optJSONArray("addresses") ?: continue
        for (j in 0 until addresses.length()) {
            val address = addresses.optJSONObject(j) ?: continue
            if (address.optString("transport") != "udp") continue
            val endpoint = address.optString("addr")
            // With no ':' the host is "", which the blank check skips; "[::1]:80" keeps its colons
            // and is skipped as IPv6.
            val host = endpoint.substringBeforeLast(':', "")
            val port = endpoint.substringAfterLast(':').toIntOrNull() ?: continue
            // Numeric addresses and IPv6 never had a lookup to do.
            if (host.isBlank() || ':' in host || host.all { it.isDigit() || it == '.' }) continue
            if (port !in 1..65535) continue
            // containsKey, not a null check, so a failed lookup is cached and not retried.
            if (!cache.containsKey(host)) {
                cache[host] = try {
                    resolve(host).firstOrNull { it is Inet4Address }?.hostAddress
                } catch (_: UnknownHostException) {
                    null
                }
            }
            val ipv4 = cache[host] ?: continue
            // Edits the entry in place, keeping the port: "peer:2121" becomes "<ipv4>:2121".
            address.put("addr", "$ipv4:$port")
        }
    }
    return peers.toString()
}
