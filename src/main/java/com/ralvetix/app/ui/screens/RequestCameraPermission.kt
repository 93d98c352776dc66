/*
 * A callable that launches the given launcher with the camera permission; the Boolean result goes
 * to the callback that the launcher was registered with.
 */
package com.ralvetix.app.ui.screens

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestCameraPermission(
    private val cameraPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        cameraPermLauncher.launch(Manifest.permission.CAMERA)
    }
}
