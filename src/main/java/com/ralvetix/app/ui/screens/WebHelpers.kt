package com.ralvetix.app.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.net.URI

/** True when [url] is on the host of the node's server or mesh address, on any port. */
fun isSameNode(serverUrl: String, meshUrl: String?, url: String): Boolean {
    val host = runCatching { URI(url).host }.getOrNull() ?: return false
    return listOfNotNull(serverUrl, meshUrl).any { runCatching { URI(it).host }.getOrNull().equals(host, ignoreCase = true) }
}

/** A link to an app on the node opens in the in-app browser; anything else in the system browser. */
fun routeOutbound(context: Context, serverUrl: String, meshUrl: String?, inAppLaunch: MutableState<InAppLaunch?>, url: String) {
    if (isSameNode(serverUrl, meshUrl, url)) inAppLaunch.value = InAppLaunch(url) else openExternalUrl(context, url)
}

/** Pages on plain http get no navigator.clipboard; this gives them writeText over a hidden textarea copy. */
fun WebView.injectClipboardShim() = evaluateJavascript(
    """(function(){
      if (navigator.clipboard && navigator.clipboard.writeText) return;
      var clipboard = {writeText: function(text) { return new Promise(function(resolve, reject) {
        var area = document.createElement('textarea');
        area.value = text; area.style.position = 'fixed'; area.style.opacity = '0';
        document.body.appendChild(area); area.select();
        var copied = document.execCommand('copy'); area.remove();
        copied ? resolve() : reject(new Error('Copy failed'));
      }); }};
      try { Object.defineProperty(navigator, 'clipboard', {value: clipboard, configurable: true}); } catch (e) {}
    })();""",
    null,
)

/** The system bars and cutout as CSS pixels: left, top, right, bottom. */
private fun WebView.cssInsets(): List<Float> {
    val insets = ViewCompat.getRootWindowInsets(this)
        ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
    val density = resources.displayMetrics.density
    return listOf(insets?.left ?: 0, insets?.top ?: 0, insets?.right ?: 0, insets?.bottom ?: 0).map { it / density }
}

/**
 * Sets --safe-area-inset-{left,top,right,bottom}, which a WebView drawn edge to edge does not get from
 * env(). Values the page set itself stay unless [force]; [forceVisualViewport] also keeps
 * --visual-viewport-height at the visual viewport's height.
 */
fun WebView.injectSafeAreaVars(force: Boolean = false, forceVisualViewport: Boolean = false) {
    val (left, top, right, bottom) = cssInsets()
    evaluateJavascript(
        """(function(){
          var style = document.documentElement.style;
          var insets = {left: $left, top: $top, right: $right, bottom: $bottom};
          Object.keys(insets).forEach(function(side) {
            var name = '--safe-area-inset-' + side;
            if ($force || !style.getPropertyValue(name)) style.setProperty(name, insets[side] + 'px');
          });
          if ($forceVisualViewport && window.visualViewport) {
            var size = function() { style.setProperty('--visual-viewport-height', window.visualViewport.height + 'px'); };
            window.visualViewport.addEventListener('resize', size);
            size();
          }
        })();""",
        null,
    )
}

/** Pads the page down by the part of the status bar that lies over [view]. */
fun injectTopInset(view: WebView) {
    val location = IntArray(2).also(view::getLocationInWindow)
    val top = (view.cssInsets()[1] - location[1] / view.resources.displayMetrics.density).coerceAtLeast(0f)
    view.evaluateJavascript("document.documentElement.style.paddingTop = '${top}px';", null)
}
