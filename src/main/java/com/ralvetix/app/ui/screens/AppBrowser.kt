/*
 * Hosts one node app inside this screen, with a page WebView that is built once and kept across
 * recompositions. The WebView client, chrome client and JavaScript bridge receive the screen's
 * state holders for progress, title, paint generation, loading, load error and back/forward.
 * Compose reads those holders to show the loader and to enable the bar buttons. When
 * nativeSignerBinding yields a binding, a second broker WebView is stacked over the app, rebuilt
 * for each signer session and shown only while the signer says it is visible. Camera requests from
 * pages wait in pendingWebPermission until the system permission result answers them.
 */
package com.ralvetix.app.ui.screens

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ralvetix.app.R
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.SurfaceBlack
import com.ralvetix.app.ui.theme.SurfaceCard
import com.ralvetix.app.ui.theme.TextMuted
import com.ralvetix.app.ui.theme.TextPrimary

/**
 * A node app opened from the dashboard: its page, a loader with the app's name, icon and progress
 * until the first paint, and a bar with back, forward, refresh, open in browser and close. Apps that
 * sign through the node get the native signer, with the node's signing page shown over the app
 * while it is needed. Leaving destroys the WebViews.
 */
@Composable
fun AppBrowser(launch: InAppLaunch, serverUrl: String, meshUrl: String?, onClose: () -> Unit) {
    val context = LocalContext.current
    // The window's root view is handed to WebViewFullscreen, and remembering it keyed on that root
    // gives a new root a new instance.
    val root = LocalView.current.rootView as ViewGroup
    val fullscreen = remember(root) { WebViewFullscreen(root) }
    val fallbackTitle = stringResource(R.string.app_name)
    val progress = remember { mutableIntStateOf(0) }
    val title = remember { mutableStateOf(appLoaderTitle(launch.name, null, fallbackTitle)) }
    val paintGeneration = remember { mutableLongStateOf(0L) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf(false) }
    val hasCommittedPage = remember { mutableStateOf(false) }
    val canGoBack = remember { mutableStateOf(false) }
    val canGoForward = remember { mutableStateOf(false) }
    val pendingWebPermission = remember { mutableStateOf<PermissionRequest?>(null) }
    // The pending request is cleared before it is answered, so one permission result settles
    // exactly one request. A result with nothing pending is ignored. A grant covers video capture
    // only, and a refusal denies the whole request.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = pendingWebPermission.value ?: return@rememberLauncherForActivityResult
        pendingWebPermission.value = null
        if (granted) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else request.deny()
    }
    // This is remembered without keys, so the binding is worked out once from the first
    // launch.url, serverUrl and meshUrl, and a null binding means no signer for the life of the
    // screen.
    val nativeSigner = remember { nativeSignerBinding(launch.url, serverUrl, meshUrl)?.let(::NativeSignerBridge) }
    // Because this is remembered without keys, the WebView and its first loadUrl happen once per
    // visit, and recompositions keep the same page. A null meshUrl is passed on as an empty
    // string.
    val appView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = AppBrowserWebViewClient(
                nativeSigner, paintGeneration, hasCommittedPage, loading, loadError,
                canGoBack, canGoForward, serverUrl, meshUrl.orEmpty(), context,
            )
            webChromeClient = AppBrowserChromeClient(
                fullscreen, progress, launch.name.orEmpty(), fallbackTitle, title,
                context, cameraLauncher, pendingWebPermission,
            )
            // Pages in this view can reach the bridge under the name ArchipelagoSurface.
            addJavascriptInterface(AppBrowserJsBridge(this, paintGeneration, loadError, hasCommittedPage, loading), "ArchipelagoSurface")
            // The signer is attached to the app view before loadUrl, so it is bound before the
            // first page starts.
            nativeSigner?.attachApp(this)
            loadUrl(launch.url)
        }
    }
    // The fetch reruns whenever launch.icon changes. A null icon, or a failed fetch, leaves the
    // bitmap null and the loader shows no image.
    val icon by produceState<Bitmap?>(null, launch.icon) { value = launch.icon?.let { fetchAppIconBitmap(it) } }
    // The signer's cleanup comes from NativeSignerDisposable, which runs when the screen leaves
    // composition or the remembered signer changes.
    DisposableEffect(nativeSigner) { NativeSignerDisposable(nativeSigner) }
    // This handler is enabled only while fullscreen is active; otherwise back falls through to the
    // handlers outside this screen.
    BackHandler(enabled = fullscreen.isActive) { fullscreen.hide() }

    // A clickable with no indication and a no-op callback consumes taps on this screen, so they do
    // not pass to whatever is drawn beneath it.
    Column(Modifier.fillMaxSize().background(SurfaceBlack).clickable(null, null, onClick = NoOpCallback)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // When the AndroidView leaves composition, onRelease stops and destroys the WebView.
            AndroidView(factory = { appView }, modifier = Modifier.fillMaxSize(), onRelease = StopAndDestroyWebView)
            // Each cancel starts a new signer session, which needs a fresh broker page.
            if (nativeSigner != null) key(nativeSigner.session) {
                // The broker is declared after the app view in the Box, so it draws on top.
                // INVISIBLE rather than GONE keeps it laid out while hidden, so its layout-change
                // listener can still fire.
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            webViewClient = NativeSignerWebViewClient(nativeSigner)
                            nativeSigner.attachBroker(this)
                            // The signing page URL is loaded from a layout-change listener, not at
                            // creation, and is built by appending /nostr-signer to the binding's
                            // broker origin.
                            addOnLayoutChangeListener(BrokerUrlLoader(this, nativeSigner.binding.brokerOrigin + "/nostr-signer"))
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = StopAndDestroyWebView,
                    update = { it.visibility = if (nativeSigner.visible) View.VISIBLE else View.INVISIBLE },
                )
            }
            // While loading, this column covers both WebViews and swallows their taps.
            if (loading.value) {
                Column(
                    Modifier.fillMaxSize().background(SurfaceBlack).clickable(null, null, onClick = NoOpAction),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon appears only once the fetch has produced a bitmap.
                    icon?.let { Image(it.asImageBitmap(), null, Modifier.size(72.dp)) }
                    Text(title.value, color = TextPrimary, modifier = Modifier.padding(16.dp))
                    LinearProgressIndicator(LoadProgressFraction(progress), color = BitcoinOrange, modifier = Modifier.size(160.dp, 4.dp))
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().background(SurfaceCard).navigationBarsPadding(),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Back and forward follow the flags the WebView client maintains, while refresh, open
            // in browser and close are always enabled.
            BarButton(R.drawable.ic_nav_back, R.string.back, canGoBack.value) { appView.goBack() }
            BarButton(R.drawable.ic_nav_forward, R.string.forward, canGoForward.value) { appView.goForward() }
            BarButton(R.drawable.ic_nav_refresh, R.string.refresh) { appView.reload() }
            // Before any page has committed, appView.url can be null, and the launch URL is opened
            // instead.
            BarButton(R.drawable.ic_nav_newtab, R.string.open_in_browser) { openExternalUrl(context, appView.url ?: launch.url) }
            BarButton(R.drawable.ic_nav_close, R.string.close, onClick = onClose)
        }
    }
}

@Composable
private fun BarButton(icon: Int, label: Int, enabled: Boolean = true, onClick: () -> Unit) {
    // Disabled buttons draw in TextMuted and enabled ones in TextPrimary.
    IconButton(onClick, enabled = enabled, colors = IconButtonDefaults.iconButtonColors(contentColor = TextPrimary, disabledContentColor = TextMuted)) {
        Icon(painterResource(icon), stringResource(label))
    }
}
