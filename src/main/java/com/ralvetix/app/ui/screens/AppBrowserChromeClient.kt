/*
 * Connects WebView chrome callbacks to Compose state and the host activity. Fullscreen custom
 * views go to WebViewFullscreen, and load progress and page titles are written into the state
 * holders passed in. Camera requests from the page are checked against the app's CAMERA
 * permission. When that permission is missing, the request is stored in pendingWebPermission and
 * the permission launcher starts, so the launcher's result handler is left to answer it.
 */
package com.ralvetix.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class AppBrowserChromeClient(
    private val fullscreen: WebViewFullscreen,
    private val progress: MutableIntState, private val appName: String,
    private val fallbackTitle: String, private val title: MutableState<String>,
    private val context: Context,
    private val webCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingWebPermission: MutableState<PermissionRequest?>,
) : WebChromeClient() {
    // Fullscreen state is handled by WebViewFullscreen.
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) = fullscreen.show(view, callback)
    override fun onHideCustomView() = fullscreen.hide()
    /**
     * WebView reports progress from 0 to 100, and the value is stored unchanged.
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) { progress.intValue = newProgress }
    override fun onReceivedTitle(view: WebView?, receivedTitle: String?) {
        // appLoaderTitle builds the shown title from the app name, the page title (which may be
        // null) and the fallback.
        title.value = appLoaderTitle(appName, receivedTitle, fallbackTitle)
    }

    // Route the page's camera request through the runtime CAMERA
    // permission. Requests without video capture are denied outright,
    // and only video capture is ever granted.
    override fun onPermissionRequest(request: PermissionRequest) {
        // A request for both audio and video passes this check, but the grant below returns video
        // alone, so audio stays ungranted.
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE !in request.resources) {
            request.deny()
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            // The request is stored before the launch so the result handler can reach it. A second
            // request that arrives before the result replaces this reference.
            pendingWebPermission.value = request
            webCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
