package com.ralvetix.app.fips

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The preferencesDataStore delegate holds one DataStore for "fips_prefs" per process; DataStore
 * fails if a second instance opens the same file.
 */
internal val Context.fipsDataStore: DataStore<Preferences> by preferencesDataStore(name = "fips_prefs")

/** Public FIPS anchors as (npub, address, transport). */
val PUBLIC_FIPS_ANCHORS: List<Triple<String, String, String>> = listOf(
    Triple("npub10yffd020a4ag8zcy75f9pruq3rnghvvhd5hphl9s62zgp35s560qrksp9u",
           "203.0.113.11:443", "tcp"),
    Triple("npub1qmc3cvfz0yu2hx96nq3gp55zdan2qclealn7xshgr448d3nh6lks7zel98",
           "203.0.113.12:443", "tcp"),
)

/** Hard-coded anchor peer. */
const val ARCHY_ANCHOR_NPUB = "npub1dptaktwxv0mm245g2lqjykwm5ll0jpc6m3r4242ydfa9z7qe6urs3jvrak"
/**
 * Host and port stay in one "host:port" string, matching the address format of
 * PUBLIC_FIPS_ANCHORS.
 */
const val ARCHY_ANCHOR_ADDR = "203.0.113.10:8444"
const val ARCHY_ANCHOR_TRANSPORT = "tcp"

/**
 * Sanitize a name into a host-safe alias:
 * lowercase, only [a-z0-9.-], no leading/trailing punctuation; falls back
 * to "archipelago" when nothing is left.
 */
fun hostSafeAlias(alias: String): String =
    alias.lowercase()
        .replace(Regex("[^a-z0-9.-]+"), "-")
        .trim('-', '.')
        .ifBlank { "archipelago" }
