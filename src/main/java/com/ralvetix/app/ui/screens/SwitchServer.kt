package com.ralvetix.app.ui.screens

import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.network.InputWebSocket

/** 切换服务器：断开当前连接并激活所选条目。 */
internal suspend fun switchServer(
    ws: InputWebSocket,
    prefs: ServerPreferences,
    entry: ServerEntry
) {
    // Closes the old connection before the active server changes.
    ws.disconnect()
    prefs.setActiveServer(entry)
}
