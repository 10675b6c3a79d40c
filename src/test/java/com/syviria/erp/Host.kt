package com.syviria.erp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the Android host does for the tests: starts MainActivity and answers its requests. */
val app get() = RuntimeEnvironment.getApplication()

fun launch(i: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, i).setup().also { idle() }

/** Starts MainActivity and refuses its start-up permission requests (notifications, then camera
 *  and location): Android denies any other request while one is open. */
fun launchPastPermissions(): MainActivity = launch().get().apply { answerPermissions(); answerPermissions() }

val MainActivity.web: WebView get() = findWeb(window.decorView)!!
private fun findWeb(v: android.view.View): WebView? = v as? WebView
    ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWeb(g.getChildAt(it)) } }

/** The object the page calls as window.SyviriaApp. */
val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("SyviriaApp") as MainActivity.Bridge

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [ok] holds, for work that a background thread posts. */
fun waitFor(ok: () -> Boolean) {
    repeat(200) { idle(); if (ok()) return; Thread.sleep(25) }
    throw AssertionError("timed out")
}

fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)

/** The user answers the system's permission screen that the activity opened last, granting [granted]. */
fun Activity.answerPermissions(vararg granted: String) {
    val ask = shadowOf(this).nextStartedActivityForResult.intent
    val names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    grant(*granted)
    shadowOf(this).receiveResult(ask, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, names.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray()))
    idle()
}

/** The permissions that the activity asked for last. */
fun Activity.askedFor() = shadowOf(this).lastRequestedPermission.requestedPermissions.toList()

const val FINE = Manifest.permission.ACCESS_FINE_LOCATION
const val COARSE = Manifest.permission.ACCESS_COARSE_LOCATION

/** A local HTTP server on this machine: serves [pages] by path and keeps each request's body. */
class LocalServer : AutoCloseable {
    val pages = mutableMapOf<String, ByteArray>()
    val bodies = java.util.concurrent.LinkedBlockingQueue<String>()
    private val s = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            bodies.add(x.requestBody.readBytes().toString(Charsets.UTF_8))
            val b = pages[x.requestURI.path]
            x.sendResponseHeaders(if (b == null) 404 else 200, b?.size?.toLong() ?: -1)
            x.responseBody.use { if (b != null) it.write(b) }
        }
        start()
    }
    val port get() = s.address.port
    val url get() = "http://127.0.0.1:$port"
    override fun close() = s.stop(0)
}
