package com.ralvetix.app.data

import android.net.Uri
import com.ralvetix.app.fips.AnchorPeer
import com.ralvetix.app.fips.FipsPairInfo

/**
 * Parses Archipelago pairing QR payloads.
 *
 * Format: `archipelago://pair?v=<major>&url=<url>&pw=<password>`
 *
 * Only the major version is checked; an unknown major is reported as
 * [PairResult.UnsupportedVersion] rather than parsed.
 */
object ServerQrParser {

    /** The pairing-format major this build understands. */
    private const val SUPPORTED_MAJOR = 1

    fun parse(raw: String): PairResult {
        val uri = try {
            Uri.parse(raw.trim())
        } catch (e: Exception) {
            return PairResult.Invalid
        }

        if (!"archipelago".equals(uri.scheme, ignoreCase = true)) return PairResult.Invalid
        // Opaque URIs such as "archipelago:pair" have no host and are rejected.
        if (uri.isOpaque || !"pair".equals(uri.host, ignoreCase = true)) return PairResult.Invalid

        // Version: require a numeric major. Anything else is not a pairing
        // code we can safely interpret.
        val versionParam = uri.getQueryParameter("v") ?: return PairResult.Invalid
        // Only leading digits count, so "1.4" and "1beta" both read as major 1, while "v1" or an
        // empty value is Invalid.
        val major = versionParam.trim().takeWhile(Char::isDigit).toIntOrNull()
            ?: return PairResult.Invalid
        // Checked before any other parameter, so a code from a newer major reports
        // UnsupportedVersion even when its other fields would not parse.
        if (major != SUPPORTED_MAJOR) return PairResult.UnsupportedVersion

        val clearnet = uri.getQueryParameter("url")?.trim()?.trimEnd('/')
        if (clearnet.isNullOrBlank()) return PairResult.Invalid

        // A url with no scheme, such as "example.com", fails the scheme check below.
        val parsed = Uri.parse(clearnet)
        val scheme = parsed.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return PairResult.Invalid
        val host = parsed.host
        if (host.isNullOrBlank()) return PairResult.Invalid

        val fips = parseFips(uri)

        // `pw` is the main param; `tok` is accepted as an alias. A blank `pw`
        // falls through to `tok`.
        val password = uri.getQueryParameter("pw").takeUnless { it.isNullOrBlank() }
            ?: uri.getQueryParameter("tok")
            ?: ""

        // The port stays blank when url has none, and meshIp and npub stay blank without a FIPS
        // block.
        return PairResult.Success(
            ServerEntry(
                address = host,
                useHttps = scheme == "https",
                port = if (parsed.port != -1) parsed.port.toString() else "",
                password = password,
                name = uri.getQueryParameter("name") ?: "",
                meshIp = fips?.ula ?: "",
                npub = fips?.npub ?: "",
            ),
            fips,
        )
    }

    /**
     * Reads the optional FIPS block (`fnpub`/`fhost`/`fip`/`fudp`/`ftcp`/
     * `fanchors`). Returns null unless both `fnpub` and `fhost` are present;
     * missing ports fall back to defaults.
     *
     * When `fhost` is a `.fips` host, the clearnet host from `url` is used
     * instead if it is non-blank and not itself a `.fips` host.
     */
    private fun parseFips(uri: Uri): FipsPairInfo? {
        val npub = uri.getQueryParameter("fnpub")?.trim()
        var fhost = uri.getQueryParameter("fhost")?.trim()
        if (npub.isNullOrBlank() || fhost.isNullOrBlank()) return null

        if (fhost.endsWith(".fips")) {
            val clearnetHost = uri.getQueryParameter("url")?.let {
                runCatching { Uri.parse(it).host }.getOrNull()
            }
            if (!clearnetHost.isNullOrBlank() && !clearnetHost.endsWith(".fips")) {
                fhost = clearnetHost
            }
        }

        // A missing or non-numeric fudp or ftcp becomes 2121 or 8443; a missing fip leaves ula
        // blank.
        return FipsPairInfo(
            npub = npub,
            ula = uri.getQueryParameter("fip")?.trim() ?: "",
            host = fhost,
            udpPort = uri.getQueryParameter("fudp")?.toIntOrNull() ?: 2121,
            tcpPort = uri.getQueryParameter("ftcp")?.toIntOrNull() ?: 8443,
            anchors = parseAnchors(uri.getQueryParameter("fanchors")),
        )
    }

    /** Parses `npub@addr:port/transport,npub@addr:port/transport,…`. */
    private fun parseAnchors(raw: String?): List<AnchorPeer> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split(",").mapNotNull { item ->
            val at = item.indexOf('@')
            val slash = item.lastIndexOf('/')
            // at <= 0 drops items with an empty npub, and slash <= at drops items with no
            // transport after the endpoint.
            if (at <= 0 || slash <= at) return@mapNotNull null
            val anchorNpub = item.substring(0, at).trim()
            val endpoint = item.substring(at + 1, slash).trim()
            val transport = item.substring(slash + 1).trim().lowercase()
            // The endpoint must carry a ':'-separated port; a bad item is dropped while the rest
            // of the list is kept.
            if (anchorNpub.isBlank() || ':' !in endpoint) return@mapNotNull null
            if (transport != "udp" && transport != "tcp") return@mapNotNull null
            AnchorPeer(anchorNpub, endpoint, transport)
        }
    }
}
