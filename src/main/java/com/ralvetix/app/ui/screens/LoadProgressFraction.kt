/*
 * Reads the integer percentage on each call and divides by 100, so 45 becomes 0.45.
 */
package com.ralvetix.app.ui.screens

import androidx.compose.runtime.MutableIntState

internal class LoadProgressFraction(private val loadProgress: MutableIntState) : () -> Float {
    override fun invoke(): Float = loadProgress.intValue / 100f
}
