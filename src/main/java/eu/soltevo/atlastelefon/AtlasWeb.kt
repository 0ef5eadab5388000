/*
 * The WebView that Kabuk.kur builds once and keeps for the whole process. Kabuk moves this one
 * view between MainActivity and an off-screen life (no window, or a hidden one) so that the page
 * goes on listening while the app is closed. A WebView pauses its page when its window becomes
 * hidden, as a browser tab in the background does; AtlasWeb reports every window visibility
 * change to WebView as visible, so the page keeps its timers and audio running.
 */
package eu.soltevo.atlastelefon

import android.content.Context
import android.view.View
import android.webkit.WebView

/** Penceresi gizlenince de görünür gibi davranan WebView. */
class AtlasWeb(c: Context) : WebView(c) {
    // Pencere gizlense de sayfa duraklamasın.
    override fun onWindowVisibilityChanged(gorunurluk: Int) = super.onWindowVisibilityChanged(View.VISIBLE)
}
