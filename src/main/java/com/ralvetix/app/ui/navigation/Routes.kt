/*
 * Route names are the string keys used to identify navigation destinations.
 */
package com.ralvetix.app.ui.navigation

object Routes {
    const val INTRO = "intro"
    const val WEB_VIEW = "web_view"
    const val NODE_PICKER = "node_picker"
    const val REMOTE_INPUT = "remote_input"
    const val SERVER_CONNECT = "server_connect"
    const val FLARE = "flare"
    const val MESH_PARTY = "mesh_party"
}
