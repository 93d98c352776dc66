package com.ralvetix.app.data

data class ServerEntry(
    val address: String,
    val useHttps: Boolean,
    val port: String = "",
    val password: String = "",
    val name: String = "",
    val meshIp: String = "",
    val npub: String = "",
) {
    /** Human-facing label: the server name, falling back to its address. */
    fun displayName(): String = name.ifBlank { address }

    /** True when this server was paired as a FIPS mesh node (has identity). */
    val isFipsNode: Boolean get() = npub.isNotBlank() || meshIp.isNotBlank()

    /**
     * Bracket bare IPv6 hosts — an unbracketed `:` would make the authority
     * ambiguous with the port and break URL building.
     */
    private fun urlHost(host: String): String =
        if (':' in host && !host.startsWith("[")) "[$host]" else host

    fun toUrl(): String {
        val scheme = if (useHttps) "https" else "http"
        val portSuffix = if (port.isNotBlank()) ":$port" else ""
        return "$scheme://${urlHost(address)}$portSuffix"
    }

    /**
     * Same host and port as toUrl, with ws or wss following useHttps.
     */
    fun toWsUrl(): String {
        val scheme = if (useHttps) "wss" else "ws"
        val portSuffix = if (port.isNotBlank()) ":$port" else ""
        return "$scheme://${urlHost(address)}$portSuffix"
    }

    /**
     * This node's base URL over the mesh, or null when it has no mesh IP.
     * Always plain http to the node's mesh address, without a port.
     */
    fun toMeshUrl(): String? {
        if (meshIp.isBlank()) return null
        return "http://${urlHost(meshIp)}"
    }

    /**
     * Field order must match deserialize; new fields go at the end so older strings still load
     * with the missing trailing fields left blank. A pipe or backslash inside a field is escaped
     * with a backslash.
     */
    fun serialize(): String = listOf(address, "$useHttps", port, password, name, meshIp, npub)
        .joinToString("|") { it.replace("\\", "\\\\").replace("|", "\\|") }

    /**
     * True when [other] is the same node: either both share the same non-blank
     * npub, or they share address, port and scheme.
     */
    fun sameNode(other: ServerEntry): Boolean =
        (npub.isNotBlank() && npub == other.npub) ||
            (address == other.address && port == other.port && useHttps == other.useHttps)

    companion object {
        fun deserialize(raw: String): ServerEntry? {
            // Splits at unescaped pipes; a backslash escapes only a pipe or a backslash.
            val fields = mutableListOf(StringBuilder())
            var i = 0
            while (i < raw.length) {
                val c = raw[i++]
                if (c == '\\' && i < raw.length && raw[i] in "\\|") fields.last().append(raw[i++])
                else if (c == '|') fields += StringBuilder() else fields.last().append(c)
            }
            val parts = fields.map { it.toString() }
            // Address and the scheme flag are required; any flag other than "true" or "false"
            // falls back to http.
            if (parts.size < 2) return null
            return ServerEntry(
                address = parts[0],
                useHttps = parts[1].toBooleanStrictOrNull() ?: false,
                port = parts.getOrElse(2) { "" },
                password = parts.getOrElse(3) { "" },
                name = parts.getOrElse(4) { "" },
                meshIp = parts.getOrElse(5) { "" },
                npub = parts.getOrElse(6) { "" },
            )
        }
    }
}
