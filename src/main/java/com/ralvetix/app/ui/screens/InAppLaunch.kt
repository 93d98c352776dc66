/*
 * Holds a URL to open in the app, with an optional icon and name that both default to null.
 */
package com.ralvetix.app.ui.screens

data class InAppLaunch(
    val url: String,
    val icon: String? = null,
    val name: String? = null,
)
