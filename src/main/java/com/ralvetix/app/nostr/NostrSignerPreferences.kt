package com.ralvetix.app.nostr

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore instance per process for "nostr_signer".
 */
internal val Context.signerDataStore: DataStore<Preferences> by preferencesDataStore(name = "nostr_signer")
