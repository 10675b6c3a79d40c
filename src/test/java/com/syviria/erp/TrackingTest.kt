/*
 * Covers location tracking: how the start-up permission answers decide whether TrackService
 * starts, how the bridge's startTracking, isTracking and stopTracking fill and clear the
 * "syviria_track" preferences, and what the service posts. The service test runs the real
 * TrackService against a LocalServer and moves the stored shift hours relative to the current
 * time, to put one fix outside the shift and the next inside it.
 */
package com.syviria.erp

import android.Manifest
import android.location.Location
import android.location.LocationManager
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Background location tracking. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * Forty lowercase hex characters; its uppercase copy is refused by startTracking, so the token
     * check is case-sensitive.
     */
    private val token = "0123456789abcdef0123456789abcdef01234567"
    private val prefs get() = app.getSharedPreferences("syviria_track", 0)
    /**
     * Takes the next started service off the queue, so each call sees a later start, or null when
     * there is none.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    /**
     * With a token stored, launch asks for notifications first, then camera and both locations.
     * Only COARSE starts nothing; a later launch granting FINE starts TrackService and shows the
     * background tracking dialog.
     */
    @Test fun startupPermissionsStartTrackingOnlyWithFineLocation() {
        prefs.edit().putString("token", token).commit()
        var a = launch().get()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), a.askedFor())
        a.answerPermissions()
        assertEquals(listOf(Manifest.permission.CAMERA, FINE, COARSE), a.askedFor())
        a.answerPermissions(COARSE)
        assertNull(startedService())
        a = launch().get()
        a.answerPermissions()
        a.answerPermissions(FINE)
        assertEquals(TrackService::class.java.name, startedService())
        assertEquals("ব্যাকগ্রাউন্ড ট্র্যাকিং", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    /**
     * A URL on another host or an uppercase token leaves the preferences empty. A valid call
     * stores the default 09:00 to 18:00 hours and the track flag before any permission, then asks
     * for FINE and COARSE without starting the service. Once they are granted, a repeat call
     * stores the new hours and starts it.
     */
    @Test fun bridgeTurnsTrackingOnAndOff() {
        val a = launchPastPermissions()
        val b = a.bridge
        val url = "https://erp-portal.example/erp/track.php"
        b.startTracking("https://other.example/erp/track.php", token, null, null)
        b.startTracking(url, token.uppercase(), null, null)
        assertTrue(prefs.all.isEmpty())
        assertFalse(b.isTracking())

        b.startTracking(url, token, null, null)
        assertEquals(mapOf("url" to url, "token" to token, "from" to "09:00", "to" to "18:00", "track" to true), prefs.all)
        assertTrue(b.isTracking())
        assertEquals(listOf(FINE, COARSE), a.askedFor())
        assertNull(startedService())
        grant(FINE, COARSE)
        b.startTracking(url, token, "07:30", "16:00")
        assertEquals("07:30", prefs.getString("from", null))
        assertEquals(TrackService::class.java.name, startedService())

        b.stopTracking()
        idle()
        assertFalse(b.isTracking())
        assertEquals(TrackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun serviceSendsFixesInsideTheShiftHours() = LocalServer().use { s ->
        fun hm(minutes: Int) = Calendar.getInstance().apply { add(Calendar.MINUTE, minutes) }
            .let { String.format("%02d:%02d", it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }
        fun fix(lat: Double, minute: Long) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 90.4; accuracy = 12f; time = 1_700_000_000_000
            elapsedRealtimeNanos = minute * 60_000_000_000   // a minute apart, as asked
        }
        grant(FINE)
        // The shift starts 60 minutes from now, so the current minute is outside it. At 23:30 this
        // stores 00:30 to 01:30, which holds 30 to 89, not 1410.
        prefs.edit().putString("url", s.url + "/track").putString("token", token)
            .putString("from", hm(60)).putString("to", hm(120)).commit()
        val c = Robolectric.buildService(TrackService::class.java).create().startCommand(0, 1)
        assertEquals("syviria_default", shadowOf(c.get()).lastForegroundNotification.channelId)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.simulateLocation(fix(1.0, 1)); idle()   // outside the hours
        // Now the shift runs from an hour ago to an hour ahead. At 23:30 that is 22:30 to 00:30,
        // and since "to" is earlier than "from" the shift wraps midnight, so minute 1410 is inside
        // it.
        prefs.edit().putString("from", hm(-60)).putString("to", hm(60)).commit()
        lm.simulateLocation(fix(23.7, 2)); idle()
        // The token is URL-encoded, while the numbers are written as Kotlin prints them, so the
        // float accuracy 12 appears as 12.0.
        assertEquals("token=$token&lat=23.7&lng=90.4&acc=12.0&time=1700000000000", s.bodies.poll(5, TimeUnit.SECONDS))
        // Only one post arrives: the fix outside the shift was dropped, not kept for later.
        assertNull(s.bodies.poll(300, TimeUnit.MILLISECONDS))
        c.destroy()
        // destroy removes the listener from every provider it was registered with.
        assertTrue(lm.locationUpdateListeners.isEmpty())

        prefs.edit().remove("token").commit()
        // Without a token the service still calls startForeground and then stops itself.
        assertTrue(shadowOf(Robolectric.buildService(TrackService::class.java).create().startCommand(0, 1).get()).isStoppedBySelf)
    }
}
