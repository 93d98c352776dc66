package com.ralvetix.app.ui.screens

import com.ralvetix.app.network.probeTcpOrigin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

/**
 * Races the cached primary, the LAN probe (2.5 s: local TCP on the AP hotspot), and the
 * optional mesh probe (8 s). The first branch to return a URL wins; the rest are cancelled.
 */
internal suspend fun CoroutineScope.raceStartUrls(
    cached: String?,
    meshUrl: String?,
    lanUrl: String,
): String? {
    // Order matters: select prefers the earlier clause when several are ready, so on a tie cached
    // beats LAN, and LAN beats mesh.
    val racers = buildList {
        if (cached != null) {
            add(async { probeCachedUrl(cached) })
        }
        add(async {
            if (probeTcpOrigin(lanUrl, 2_500)) lanUrl else null
        })
        if (meshUrl != null) {
            add(async {
                if (probeTcpOrigin(meshUrl, 8_000)) meshUrl else null
            })
        }
    }
    val branches = racers.toMutableList()
    var result: String? = null
    // A null answer is a loss, not a win: drop that branch and select again. If every branch gives
    // null, the result is null.
    while (result == null && branches.isNotEmpty()) {
        val (winner, d) = select<Pair<String?, Deferred<String?>>> {
            for (d in branches) {
                d.onAwait { it to d }
            }
        }
        result = winner
        branches.remove(d)
    }
    // This stops probes still running; cancelling branches that already finished does nothing.
    racers.forEach { it.cancel() }
    return result
}

/**
 * The cached origin when it still takes a TCP connection, else null. It is the last winner, the LAN
 * or the mesh origin, so it gets the mesh probe's 8 s.
 */
internal suspend fun probeCachedUrl(cached: String): String? =
    if (probeTcpOrigin(cached, 8_000)) cached else null
