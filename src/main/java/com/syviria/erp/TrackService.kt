package com.syviria.erp

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar

/**
 * Records the staff member's location during the shift, even when the app is closed.
 *
 * Tracking is on while startTracking's token is stored in "syviria_track"; without it the
 * service stops itself. Each fix inside the stored from-to hours is posted to the stored URL.
 */
class TrackService : Service(), LocationListener {
    private val lm get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes first: a service started as foreground must call it even when
        // it stops at once.
        startForeground(1, Notification.Builder(this, "syviria_default")
            .setSmallIcon(R.drawable.ic_stat).setColor(getColor(R.color.notif_color))
            .setContentTitle("লোকেশন ট্র্যাকিং চালু")
            .setContentText("শিফটের সময় আপনার লোকেশন রেকর্ড হচ্ছে")
            .setOngoing(true).build())
        if (prefs().getString("token", null).isNullOrEmpty()) { stopSelf(); return START_NOT_STICKY }
        // A provider that this device lacks, or a permission taken back, is skipped.
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try { lm.requestLocationUpdates(p, 60_000L, 0f, this) } catch (_: Exception) {}
        }
        // Asks the system to restart the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() { lm.removeUpdates(this); super.onDestroy() }

    override fun onLocationChanged(l: Location) {
        val p = prefs()
        val token = p.getString("token", null) ?: return
        val url = p.getString("url", null) ?: return
        if (!inShift(p.getString("from", "09:00")!!, p.getString("to", "18:00")!!)) return
        val body = "token=" + URLEncoder.encode(token, "UTF-8") +
            "&lat=${l.latitude}&lng=${l.longitude}&acc=${l.accuracy}&time=${l.time}"
        // Network is not allowed on the main thread; a failed post is dropped.
        Thread {
            try {
                (URL(url).openConnection() as HttpURLConnection).run {
                    connectTimeout = 15000; readTimeout = 15000
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    try { outputStream.use { it.write(body.toByteArray()) }; responseCode } finally { disconnect() }
                }
            } catch (_: Exception) {}
        }.start()
    }

    private fun prefs() = getSharedPreferences("syviria_track", MODE_PRIVATE)

    /** "HH:mm" hours; a "to" earlier than "from" is a shift that passes midnight. Hours that
     *  can't be read send nothing. */
    private fun inShift(from: String, to: String): Boolean = try {
        fun min(s: String) = s.split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        val c = Calendar.getInstance()
        val m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        val f = min(from); val t = min(to)
        if (f <= t) m in f until t else m >= f || m < t
    } catch (_: Exception) { false }

    companion object {
        fun start(c: Context) = ContextCompat.startForegroundService(c, Intent(c, TrackService::class.java))
        fun stop(c: Context) { c.stopService(Intent(c, TrackService::class.java)) }
    }
}
