/*
 * A thin wrapper that returns whatever PartyQr.localWifiIpv4 gives, which is a string or null.
 */
package com.ralvetix.app.ui.screens

import com.ralvetix.app.fips.PartyQr

internal fun localIpv4(): String? = PartyQr.localWifiIpv4()
