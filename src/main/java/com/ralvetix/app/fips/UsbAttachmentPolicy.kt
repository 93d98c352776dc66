/*
 * Decides per USB device key whether to do nothing, ask for permission or open, for the selected
 * generation. next asks at most once per tracked key and marks the ask pending until
 * permissionResult clears it; handed stops reopening within that generation.
 */
package com.ralvetix.app.fips

/**
 * Tracks USB permission requests per attached device for the selected
 * generation, bounded to `capacity` devices.
 */
class UsbAttachmentPolicy(private val capacity: Int = 8) {
    enum class Action { NONE, ASK, OPEN }

    private data class Entry(
        var asked: Boolean = false,
        var pending: Long? = null,
        var handed: Long? = null,
    )

    private val entries = linkedMapOf<String, Entry>()
    var generation: Long = 0
        private set

    fun selectGeneration(value: Long) { generation = value }

    fun retainAttached(keys: Set<String>) { entries.keys.retainAll(keys) }

    fun detached(key: String) { entries.remove(key) }

    fun next(key: String, permission: Boolean): Action {
        if (generation <= 0) return Action.NONE
        val entry = entries[key] ?: run {
            // A new key past capacity is not tracked and gets NONE.
            if (entries.size >= capacity) return Action.NONE
            Entry().also { entries[key] = it }
        }
        // No action while a request is outstanding or the device was handed over in this
        // generation.
        if (entry.pending != null || entry.handed == generation) return Action.NONE
        if (permission) return Action.OPEN
        if (entry.asked) return Action.NONE
        entry.asked = true
        entry.pending = generation
        return Action.ASK
    }

    fun permissionResult(key: String, requestedGeneration: Long, granted: Boolean): Boolean {
        val entry = entries[key] ?: return false
        if (entry.pending != requestedGeneration) return false
        entry.pending = null
        // Pending clears even on denial; requested 3 with generation now 4 gives false.
        return granted && generation > 0 && generation == requestedGeneration
    }

    fun handed(key: String, expectedGeneration: Long) {
        if (generation == expectedGeneration) entries[key]?.handed = expectedGeneration
    }
}
