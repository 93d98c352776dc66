/*
 * A callback that ignores its String argument and navigates to web_view, popping up to destination
 * id 0 inclusively.
 */
package com.ralvetix.app.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToWebViewFromRoot(private val navController: NavHostController) : (String) -> Unit {
    override fun invoke(it: String) {
        navController.navigate("web_view") { popUpTo(0) { inclusive = true } }
    }}
