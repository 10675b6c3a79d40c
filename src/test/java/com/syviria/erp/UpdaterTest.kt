/*
 * Tests the self-update in Updater and InstallReceiver against a LocalServer that serves the
 * version JSON at /erp/app-version.php and a 100000-byte APK at /app.apk. routeErp sends https
 * URLs on erp.example to that server. Progress is read from the "upd" preferences ("ready",
 * "name", "needs_tap") and from the cached file upd/syviria-<code>.apk. Updater is a single object
 * for the whole run, so before each test routeErpHere waits for any earlier check and clears its
 * private "showing" flag by reflection.
 */
package com.syviria.erp

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The self-update, against a local server standing in for the ERP. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Each test gets a fresh server on a free port; the port is published in "erp.port", which the
     * installed stream handler reads on every connection.
     */
    private val server = LocalServer()
    private val upd get() = app.getSharedPreferences("upd", 0)
    private val sessions get() = app.packageManager.packageInstaller.allSessions
    private fun apk(code: Int) = File(app.cacheDir, "upd/syviria-$code.apk")
    private fun version(json: String) { server.pages["/erp/app-version.php"] = json.toByteArray() }
    private fun allowInstalls(ok: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(ok)
    /**
     * Reaches Updater's private fields by reflection; getBoolean(null) reads them as static
     * fields.
     */
    private fun updater(name: String) = Updater::class.java.getDeclaredField(name).apply { isAccessible = true }
    /** Lets a check that an earlier launch started end first. */
    private fun checkEnded() = waitFor { !updater("checking").getBoolean(null) }
    /**
     * Version 16 named 1.15, written without braces so a test can add "force". Its size equals the
     * 100000 bytes served at /app.apk, and its host erp.example is routed to the local server.
     */
    private val newer = """"code":16,"name":"1.15","url":"https://erp.example/app.apk","size":100000"""

    @Before fun routeErpHere() {
        routeErp()
        System.setProperty("erp.port", server.port.toString())
        server.pages["/app.apk"] = ByteArray(100_000) { it.toByte() }
        // Updater is one object for the whole run: an earlier test's check ends first, and its
        // dialog is gone with its screen.
        checkEnded()
        updater("showing").setBoolean(null, false)
    }

    @After fun stopServer() = server.close()

    /**
     * A server code of 15 clears "ready" and deletes the stored code-16 file. A code-16 answer
     * downloads the whole file and records ready=16, and a non-forced update shows no dialog.
     */
    @Test fun checkCleansUpWhenCurrentAndFetchesANormalUpdate() {
        apk(16).apply { parentFile!!.mkdirs(); writeText("old") }
        upd.edit().putInt("ready", 16).commit()
        version("""{"code":15}""")
        launch()
        waitFor { upd.all.isEmpty() }
        assertFalse(apk(16).exists())

        checkEnded()
        version("{$newer}")
        launch()
        waitFor { upd.getInt("ready", 0) == 16 }
        assertEquals(100_000L, apk(16).length())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * A forced update's dialog can't be cancelled; OK downloads the file and opens an installer
     * session while the dialog stays on screen.
     */
    @Test fun forcedUpdateCannotBeDismissedAndInstalls() {
        version("""{$newer,"force":true}""")
        allowInstalls(true)
        launch()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(d).isCancelable)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { sessions.isNotEmpty() }
        assertTrue(d.isShowing)
        assertEquals(100_000L, apk(16).length())
    }

    /**
     * A ready file is installed when the activity stops. The first stop opens one session; a stop
     * right after opens none. With install permission off, the stop sets needs_tap, and the next
     * start shows the prompt with the stored version name.
     */
    @Test fun installsAReadyUpdateOnLeavingAtMostEvery30Minutes() {
        apk(16).apply { parentFile!!.mkdirs(); writeText("apk") }
        upd.edit().putInt("ready", 16).putString("name", "1.15").commit()
        allowInstalls(true)
        val c = launch()
        c.pause().stop()
        assertEquals(1, sessions.size)
        c.restart().stop()
        assertEquals(1, sessions.size)
        // Without install permission, the next start offers the one-tap prompt.
        allowInstalls(false)
        c.restart().stop()
        assertTrue(upd.getBoolean("needs_tap", false))
        // idle runs the work the restart posted, so the prompt is already showing when it is
        // checked.
        c.restart(); idle()
        assertEquals("নতুন ভার্সন 1.15 তৈরি", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    /**
     * While the activity is in front, a pending result starts the confirm intent as a new task,
     * and success writes nothing. After the activity stops, a pending result sets needs_tap
     * instead, and so does a failure.
     */
    @Test fun hearsTheInstallResult() {
        fun result(status: Int) {
            app.sendBroadcast(Intent(Updater.ACTION).setClass(app, InstallReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
            idle()
        }
        val c = launch()
        result(PackageInstaller.STATUS_PENDING_USER_ACTION)
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.action)
        assertTrue(confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        result(PackageInstaller.STATUS_SUCCESS)
        assertFalse(upd.getBoolean("needs_tap", false))

        c.pause().stop()
        // Empties the queue so the null check sees only what this broadcast starts.
        shadowOf(app).clearNextStartedActivities()
        result(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(upd.getBoolean("needs_tap", false))
        upd.edit().clear().commit()
        result(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertTrue(upd.getBoolean("needs_tap", false))
    }

    companion object {
        /** Sends the code's https URLs on erp.example to the local server of the running test,
         *  whose port is in "erp.port"; other https hosts can't be reached, as on this machine. */
        fun routeErp() {
            // The property is set only after the factory was installed earlier in this JVM; Java
            // accepts a single stream handler factory per JVM and throws an Error on a second
            // call.
            if (System.getProperty("erp.port") != null) return
            // Returning null for any other protocol keeps Java's default handler for it.
            URL.setURLStreamHandlerFactory { p ->
                if (p != "https") null else object : URLStreamHandler() {
                    // Keeps the path and query, swaps only scheme, host and port, and reads the
                    // port on each connection, so it always reaches the running test's server.
                    override fun openConnection(u: URL): URLConnection =
                        if (u.host != "erp.example") throw IOException("no route to " + u.host)
                        else URL("http", "127.0.0.1", System.getProperty("erp.port").toInt(), u.file).openConnection()
                }
            }
        }
    }
}
