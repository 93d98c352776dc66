package com.ralvetix.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "server_prefs")

/**
 * Persists server choices across launches: the active server, the list of saved servers,
 * and the one-shot intro / gesture-hint flags.
 */
class ServerPreferences(private val context: Context) {

    // Fields of the active server, stored one key each.
    private val ACTIVE_ADDRESS = stringPreferencesKey("active_address")
    private val ACTIVE_HTTPS = booleanPreferencesKey("active_https")
    private val ACTIVE_PORT = stringPreferencesKey("active_port")
    private val ACTIVE_PASSWORD = stringPreferencesKey("active_password")
    private val ACTIVE_NAME = stringPreferencesKey("active_name")
    private val ACTIVE_MESH_IP = stringPreferencesKey("active_mesh_ip")
    private val ACTIVE_NPUB = stringPreferencesKey("active_npub")
    private val SAVED_SERVERS = stringSetPreferencesKey("saved_servers")

    // Persisted flag: whether the intro screen has already been seen.
    private val INTRO_SEEN = booleanPreferencesKey("intro_seen")

    // Persisted flag for the one-shot gesture hint; once set, the hint is not shown again.
    private val GESTURE_HINT_SEEN = booleanPreferencesKey("gesture_hint_seen")

    /**
     * Any change to any key makes DataStore re-emit, so distinctUntilChanged keeps collectors
     * quiet unless the derived server itself changed.
     */
    val activeServer: Flow<ServerEntry?> = context.dataStore.data
        .map { prefs -> activeServerFrom(prefs) }
        .distinctUntilChanged()

    /** Combined launch snapshot: whether the intro has been seen, the active server (if any)
     * and the saved servers sorted by display name. */
    val launchState: Flow<LaunchState> = context.dataStore.data.map { prefs ->
        LaunchState(
            introSeen = prefs[INTRO_SEEN] ?: false,
            activeServer = activeServerFrom(prefs),
            savedServers = (prefs[SAVED_SERVERS] ?: emptySet())
                .mapNotNull { ServerEntry.deserialize(it) }
                .sortedBy { it.displayName() }
        )
    }.distinctUntilChanged()

    /**
     * Strings that fail to deserialize are left out of this list but stay on disk.
     */
    val savedServers: Flow<List<ServerEntry>> = context.dataStore.data.map { prefs ->
        (prefs[SAVED_SERVERS] ?: emptySet())
            .mapNotNull { ServerEntry.deserialize(it) }
            // Sort alphabetically by the human label so the manager list reads like a
            // names list rather than insertion order or address order.
            .sortedBy { it.displayName() }
    }.distinctUntilChanged()

    val introSeen: Flow<Boolean> = context.dataStore.data
        .map { prefs -> prefs[INTRO_SEEN] ?: false }
        .distinctUntilChanged()

    /**
     * The address key alone marks an active server: without it the result is null even if other
     * active keys remain, while missing other fields read as empty or false.
     */
    private fun activeServerFrom(prefs: Preferences): ServerEntry? {
        val address = prefs[ACTIVE_ADDRESS] ?: return null
        return ServerEntry(
            address = address,
            useHttps = prefs[ACTIVE_HTTPS] ?: false,
            port = prefs[ACTIVE_PORT].orEmpty(),
            password = prefs[ACTIVE_PASSWORD].orEmpty(),
            name = prefs[ACTIVE_NAME].orEmpty(),
            meshIp = prefs[ACTIVE_MESH_IP].orEmpty(),
            npub = prefs[ACTIVE_NPUB].orEmpty()
        )
    }

    /**
     * The saved list is updated in a second, separate edit, so collectors can see the new active
     * server before it appears among the saved servers.
     */
    suspend fun setActiveServer(server: ServerEntry) {
        context.dataStore.edit { prefs ->
            prefs[ACTIVE_ADDRESS] = server.address
            prefs[ACTIVE_HTTPS] = server.useHttps
            prefs[ACTIVE_PORT] = server.port
            prefs[ACTIVE_PASSWORD] = server.password
            prefs[ACTIVE_NAME] = server.name
            prefs[ACTIVE_MESH_IP] = server.meshIp
            prefs[ACTIVE_NPUB] = server.npub
        }
        // Make sure a freshly-set active server is also in the saved list.
        addSavedServer(server)
    }

    /** Removes all stored fields of the active server. */
    suspend fun clearActiveServer() {
        // Removing the address alone would already make activeServerFrom return null; the other
        // keys go too so an old password or npub can't leak into a later active server. The saved
        // list is left alone.
        context.dataStore.edit { prefs ->
            prefs.remove(ACTIVE_ADDRESS)
            prefs.remove(ACTIVE_HTTPS)
            prefs.remove(ACTIVE_PORT)
            prefs.remove(ACTIVE_PASSWORD)
            prefs.remove(ACTIVE_NAME)
            prefs.remove(ACTIVE_MESH_IP)
            prefs.remove(ACTIVE_NPUB)
        }
    }

    suspend fun addSavedServer(server: ServerEntry) {
        // Plain set union: only byte-identical serializations collapse, so a differing copy of the
        // same node adds a second entry.
        context.dataStore.edit { prefs ->
            val current = prefs[SAVED_SERVERS] ?: emptySet()
            prefs[SAVED_SERVERS] = current + server.serialize()
        }
    }

    /**
     * Replaces every saved entry that is the same node as [original] with [updated], in a
     * single edit. If [original] is the active server, the active server is updated too,
     * keeping the live WebView consistent with what the manager list shows.
     */
    suspend fun updateSavedServer(original: ServerEntry, updated: ServerEntry) {
        // Only the npub is carried over here; a blank name, password or mesh IP in updated does
        // replace the stored value.
        val resolved = updated.copy(
            // Preserve-on-blank for the npub: an update without one must not wipe the
            // node's stored identity.
            npub = updated.npub.ifBlank { original.npub }
        )
        context.dataStore.edit { prefs ->
            val current = prefs[SAVED_SERVERS] ?: emptySet()
            // Undecodable strings never match, so they survive this filter.
            val replaced = current
                .filterNot { raw ->
                    ServerEntry.deserialize(raw)?.sameNode(original) == true
                }
                .toSet() + resolved.serialize()
            prefs[SAVED_SERVERS] = replaced
            // Match by npub when the active server carries one equal to the original's,
            // otherwise fall back to address+port+https.
            val isActive =
                if (prefs[ACTIVE_NPUB].orEmpty().isNotBlank() && prefs[ACTIVE_NPUB] == original.npub)
                    true
                else
                    prefs[ACTIVE_ADDRESS] == original.address &&
                        prefs[ACTIVE_PORT].orEmpty() == original.port &&
                        (prefs[ACTIVE_HTTPS] ?: false) == original.useHttps
            if (isActive) {
                prefs[ACTIVE_ADDRESS] = resolved.address
                prefs[ACTIVE_HTTPS] = resolved.useHttps
                prefs[ACTIVE_PORT] = resolved.port
                prefs[ACTIVE_PASSWORD] = resolved.password
                prefs[ACTIVE_NAME] = resolved.name
                prefs[ACTIVE_MESH_IP] = resolved.meshIp
                prefs[ACTIVE_NPUB] = resolved.npub
            }
        }
    }

    /**
     * Upserts [server] keyed by node identity ([ServerEntry.sameNode]) to de-dupe, then persists.
     *
     * When a saved entry for the same node already exists, a blank password, name, mesh IP
     * or npub in [server] never overwrites the value already stored.
     *
     * Returns the entry to push to the live WebView so it carries the resolved metadata.
     */
    suspend fun upsertServer(server: ServerEntry): ServerEntry {
        // Captured by the edit block so the caller gets what was actually written.
        var resolved = server
        context.dataStore.edit { prefs ->
            val current = prefs[SAVED_SERVERS] ?: emptySet()
            val existing = current
                .mapNotNull { ServerEntry.deserialize(it) }
                .firstOrNull { it.sameNode(server) }
            // Carry-forward fallback: prefer the incoming value, but fall back to the
            // existing one when the incoming is blank.
            if (existing != null) {
                // Port and https always come from server; only these four fields fall back to the
                // existing entry.
                resolved = server.copy(
                    name = if (server.name.isBlank()) existing.name else server.name,
                    password = if (server.password.isBlank()) existing.password else server.password,
                    meshIp = if (server.meshIp.isBlank()) existing.meshIp else server.meshIp,
                    npub = if (server.npub.isBlank()) existing.npub else server.npub
                )
            }
            // Drop every identity match (old + any pre-existing duplicates) then add the
            // single resolved entry — an upsert that heals duplicates already on disk.
            val replaced = current
                .filterNot { raw -> ServerEntry.deserialize(raw)?.sameNode(resolved) == true }
                .toSet() + resolved.serialize()
            prefs[SAVED_SERVERS] = replaced
        }
        return resolved
    }

    /** Removes one server from the saved list. No-op if not present. The active server
     * is not cleared here. */
    suspend fun removeSavedServer(server: ServerEntry) {
        // Only decodable entries that match by node identity are removed; undecodable strings stay
        // in the set.
        context.dataStore.edit { prefs ->
            val current = prefs[SAVED_SERVERS] ?: emptySet()
            // Remove by node identity so a name-differing copy of the same node also goes.
            prefs[SAVED_SERVERS] = current
                .filterNot { raw ->
                    ServerEntry.deserialize(raw)?.sameNode(server) == true
                }
                .toSet()
        }
    }

    /** Sets the intro-seen flag. */
    suspend fun markIntroSeen() {
        context.dataStore.edit { prefs -> prefs[INTRO_SEEN] = true }
    }

    /** Flip the first-launch gesture nudge off so it never shows again. */
    suspend fun markGestureHintSeen() {
        context.dataStore.edit { prefs -> prefs[GESTURE_HINT_SEEN] = true }
    }

    val gestureHintSeen: Flow<Boolean> = context.dataStore.data
        .map { prefs -> prefs[GESTURE_HINT_SEEN] ?: false }
        .distinctUntilChanged()

    data class LaunchState(
        val introSeen: Boolean,
        val activeServer: ServerEntry?,
        val savedServers: List<ServerEntry>
    )
}
