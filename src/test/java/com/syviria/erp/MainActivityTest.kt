/*
 * Runs MainActivity under Robolectric through the Host helpers and checks the portal's WebView
 * setup, how a launch or a new intent chooses what to load, which links stay inside the WebView,
 * the offline screen, pull-to-refresh and back handling. Each test launches its own activity. The
 * WebViewClient callbacks are called directly with requests built by request. Results are read
 * from the shadow WebView's last loaded URL and from the shadow application's queue of started
 * activities, so the order of calls inside a test matters.
 */
package com.syviria.erp

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.LinearLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The portal in its WebView. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val base = "https://erp-portal.example/erp/"

    /**
     * Goes up from the WebView past its SwipeRefreshLayout to their shared parent and takes that
     * parent's second child, so any view placed before the offline screen in the layout breaks
     * every test that uses this.
     */
    private fun MainActivity.offline() = (web.parent.parent as android.view.ViewGroup).getChildAt(1) as LinearLayout
    /**
     * The intent that launch and newIntent receive, carrying the page to open in the "target_url"
     * extra.
     */
    private fun target(t: String) = Intent(app, MainActivity::class.java).putExtra("target_url", t)
    /**
     * Only the URL and the main-frame flag vary; the other answers are fixed, so the client always
     * sees a plain GET with no gesture and no redirect.
     */
    private fun request(url: String, main: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The user agent must end with the app's own marker, and the "syviria_default" channel must
     * exist after launch, because TrackService posts its foreground notification on that channel.
     */
    @Test fun opensThePortal() {
        val a = launch().get()
        val w = shadowOf(a.web)
        assertEquals(base, w.lastLoadedUrl)
        assertTrue(a.web.settings.javaScriptEnabled && a.web.settings.domStorageEnabled)
        assertTrue(a.web.settings.userAgentString.endsWith(" SyviriaApp/1.14"))
        assertTrue(w.getJavascriptInterface("SyviriaApp") is MainActivity.Bridge)
        assertTrue(a.web.parent is SwipeRefreshLayout)
        assertEquals(View.GONE, a.offline().visibility)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(app.getString(R.string.channel_name), nm.getNotificationChannel("syviria_default").name)
    }

    /**
     * A target on another host loads nothing in the WebView and goes to an outside app with the
     * URL as its data; absolute, root-relative and relative targets on the portal host all load
     * inside.
     */
    @Test fun opensATarget() {
        val outside = launch(target("https://other.example/x")).get()
        assertNull(shadowOf(outside.web).lastLoadedUrl)
        assertEquals("https://other.example/x", shadowOf(app).nextStartedActivity.dataString)
        val c = launch(target("/hr/leave"))
        assertEquals("https://erp-portal.example/hr/leave", shadowOf(c.get().web).lastLoadedUrl)
        c.newIntent(target("tasks?id=3"))
        assertEquals(base + "tasks?id=3", shadowOf(c.get().web).lastLoadedUrl)
        c.newIntent(target("https://erp-portal.example/p"))
        assertEquals("https://erp-portal.example/p", shadowOf(c.get().web).lastLoadedUrl)
        // Offline, an in-app target shows the offline screen and loads nothing.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        c.newIntent(target("/q"))
        assertEquals("https://erp-portal.example/p", shadowOf(c.get().web).lastLoadedUrl)
        assertEquals(View.VISIBLE, c.get().offline().visibility)
    }

    /**
     * A false answer lets the WebView load the link itself. The host match ignores case, but the
     * scheme counts, so plain http on the portal host is sent to an outside app.
     */
    @Test fun keepsNavigationInTheApp() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://ERP-portal.example/any/path", true)))
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("http://erp-portal.example/erp/", true)))
        assertEquals("http://erp-portal.example/erp/", shadowOf(app).nextStartedActivity.dataString)
        // With no app for the link, its URL is shown instead.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, an intent that no app resolves fails to start; the link is
        // still reported as handled and its text is shown in a toast.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("tel:123", true)))
        assertEquals("tel:123", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Only a main-frame error shows the offline screen; a failed sub-resource such as logo.png
     * leaves it hidden. The screen's third child is the retry button, which hides the screen and
     * reloads once, and a new page start hides it as well.
     */
    @Test fun showsTheOfflineScreen() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient
        val err = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(a.web, request(base + "logo.png", false), err)
        assertEquals(View.GONE, a.offline().visibility)
        client.onReceivedError(a.web, request(base, true), err)
        assertEquals(View.VISIBLE, a.offline().visibility)
        (a.offline().getChildAt(2) as Button).performClick()
        assertEquals(View.GONE, a.offline().visibility)
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        client.onReceivedError(a.web, request(base, true), err)
        client.onPageStarted(a.web, base, null)
        assertEquals(View.GONE, a.offline().visibility)
    }

    /**
     * canChildScrollUp returning true blocks the refresh gesture. Trace: a touch at the top gives
     * false; ptr(false) blocks; ptr(true) with the page scrolled to 300 still blocks; after a
     * touch that began there, scrolling back to 0 still blocks, so the touch's starting point
     * decides.
     */
    @Test fun pullsToRefreshOnlyFromTheTop() {
        val a = launch().get()
        val swipe = a.web.parent as SwipeRefreshLayout
        fun touch() = a.web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        touch()
        assertFalse(swipe.canChildScrollUp())
        a.bridge.ptr(false)
        assertTrue(swipe.canChildScrollUp())
        a.bridge.ptr(true)
        a.web.scrollTo(0, 300)
        assertTrue(swipe.canChildScrollUp())
        touch()          // a touch that begins below the top
        a.web.scrollTo(0, 0)
        assertTrue(swipe.canChildScrollUp())
    }

    /**
     * With history the first press goes back once. Without it, the first press only shows the
     * exit_hint toast and the activity keeps running; the next press finishes it.
     */
    @Test fun goesBackThenLeavesOnTheSecondPress() {
        val a = launch().get()
        shadowOf(a.web).setCanGoBack(true)
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        shadowOf(a.web).setCanGoBack(false)
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(app.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        @Suppress("DEPRECATION") a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
