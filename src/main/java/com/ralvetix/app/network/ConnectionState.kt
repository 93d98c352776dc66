/*
 * Enumerates five connection states, keeping authentication failure separate from generic errors.
 */
package com.ralvetix.app.network

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, AUTH_FAILED, ERROR }
