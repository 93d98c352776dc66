/*
 * Builds a script that tells the host when a top-level page first shows real content. It watches
 * DOM changes, load, animation, transition and resize events until a non-blank text run, or a
 * visible media or form element, has a laid-out box. It then stops watching and, two animation
 * frames later, calls the page bridge's pageReady with the given generation. A later injection
 * first disconnects the earlier watcher through a window property, so only the newest generation
 * can report.
 */
package com.ralvetix.app.ui.screens

/**
 * The generation is placed in the script as a quoted string, so pageReady receives it as text.
 * Example: 7 is passed as '7'.
 */
fun appFirstPaintScript(generation: Long): String {
    // Images count as content only once loaded with a nonzero natural width. Elements count only
    // when no ancestor has display none or zero opacity.
    return """
(function () {
  if (window !== window.top) return;
  if (window.__archipelagoFirstPaint) window.__archipelagoFirstPaint.disconnect();
  var done = false, active = true;
  function visible(el) {
    var r = el.getBoundingClientRect();
    var s = getComputedStyle(el);
    if (r.width <= 0 || r.height <= 0 || s.visibility !== 'visible') return false;
    for (var parent = el; parent; parent = parent.parentElement) {
      var style = getComputedStyle(parent);
      if (style.display === 'none' || Number(style.opacity) === 0) return false;
    }
    return true;
  }
  function ready() {
    if (!active || done || !document.body) return;
    var body = document.body;
    var content = false;
    var walker = document.createTreeWalker(body, NodeFilter.SHOW_TEXT);
    var text;
    while ((text = walker.nextNode())) {
      if (!text.textContent.trim() || !text.parentElement || !visible(text.parentElement)) continue;
      var range = document.createRange();
      range.selectNodeContents(text);
      if (Array.from(range.getClientRects()).some(function(r) { return r.width > 0 && r.height > 0; })) {
        content = true;
        break;
      }
    }
    if (!content) content = Array.from(body.querySelectorAll('img,svg,canvas,video,input,button')).some(function(el) {
      return visible(el) && (el.tagName !== 'IMG' || (el.complete && el.naturalWidth > 0));
    });
    if (!content) return;
    done = true;
    detach();
    requestAnimationFrame(function () { requestAnimationFrame(function () {
      if (active && window.ArchipelagoSurface) window.ArchipelagoSurface.pageReady('$generation');
    }); });
  }
  var observer = new MutationObserver(ready);
  var events = ['load', 'animationend', 'animationcancel', 'transitionend', 'transitioncancel'];
  function detach() {
    observer.disconnect();
    events.forEach(function(event) { document.removeEventListener(event, ready, true); });
    window.removeEventListener('resize', ready);
  }
  window.__archipelagoFirstPaint = {disconnect:function(){active=false;detach();}};
  observer.observe(document.documentElement, {childList:true,subtree:true,characterData:true,attributes:true,attributeFilter:['class','style','hidden']});
  events.forEach(function(event) { document.addEventListener(event, ready, true); });
  window.addEventListener('resize', ready);
  ready();
})();
""".trimIndent()
}
