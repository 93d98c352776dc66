package com.ralvetix.app.fips

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** The process-wide flare thread: every message sent or received, in arrival order. */
object FlareStore {
    private val _messages = MutableStateFlow<List<FlareMessage>>(emptyList())
    val messages: StateFlow<List<FlareMessage>> = _messages

    fun add(message: FlareMessage) {
        _messages.update { it + message }
    }

    fun setStatus(id: String, status: FlareMessage.Status) {
        _messages.update { list -> list.map { if (it.id == id) it.copy(status = status) else it } }
    }
}
