package com.syviria.erp

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Automatic update.
 *
 *  • NORMAL updates: the new APK downloads silently in the background and is installed
 *    without user action where possible. If that isn't possible, the user is offered a
 *    one-tap install prompt from our own screen.
 *  • FORCED updates: the user sees a non-dismissable message, taps once, the download
 *    shows a progress bar, then it installs. Nothing is downloaded beforehand.
 */
object Updater {

    const val ACTION = "com.syviria.erp.INSTALL_RESULT"
    private var showing = false
    private var checking = false
    /** true while an Activity is on screen; the install prompt is only offered then. */
    @Volatile var fg = false

    fun prefs(c: Context) = c.getSharedPreferences("upd", Context.MODE_PRIVATE)
    private fun dir(c: Context) = File(c.cacheDir, "upd").apply { mkdirs() }
    private fun apk(c: Context, code: Int) = File(dir(c), "syviria-$code.apk")

    /**
     * Fetches latest version info. A normal release is silent (downloads in background,
     * never blocks). A FORCED release shows the mandatory-update screen immediately.
     */
    fun check(act: Activity) {
        if (showing || checking) return
        checking = true
        Thread {
            try {
                val info = (URL("https://erp.example/erp/app-version.php").openConnection() as HttpURLConnection).run {
                    connectTimeout = 8000; readTimeout = 8000
                    try { JSONObject(inputStream.bufferedReader().use { it.readText() }) } finally { disconnect() }
                }
                val code = info.optInt("code", 0)
                if (code <= BuildConfig.VERSION_CODE) {   // already current — clean up leftover APKs
                    dir(act).listFiles()?.forEach { it.delete() }
                    prefs(act).edit().clear().apply(); return@Thread
                }

                val forced = info.optBoolean("force", false)

                // ── FORCED: show the mandatory update screen, don't pre-download ──
                if (forced) {
                    act.runOnUiThread { if (!act.isFinishing) forced(act, info) }
                    return@Thread
                }

                // ── NORMAL: download silently in the background ──
                val total = info.optLong("size", 0)
                val f = apk(act, code)
                if (!f.exists() || (total > 0 && f.length() != total)) {
                    dir(act).listFiles()?.forEach { it.delete() }
                    download(info.optString("url"), f, null)
                }
                if (!f.exists() || (total > 0 && f.length() != total)) return@Thread
                prefs(act).edit().putInt("ready", code).putString("name", info.optString("name")).apply()
                act.runOnUiThread { if (!act.isFinishing && fg) offerIfNeeded(act) }
            } catch (_: Exception) { // offline or malformed — never block or surface an error
            } finally { checking = false }
        }.start()
    }

    /** Download the APK, reporting percentage. Throws on a short/failed download. */
    private fun download(url: String, f: File, onProgress: ((Int) -> Unit)?) {
        val part = File(f.path + ".part")
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000; conn.readTimeout = 30000
        val total = conn.contentLengthLong
        var got = 0L
        conn.inputStream.use { ins ->
            part.outputStream().use { out ->
                val buf = ByteArray(65536)
                var n: Int
                while (ins.read(buf).also { n = it } > 0) {
                    out.write(buf, 0, n); got += n
                    if (total > 0) onProgress?.invoke((got * 100 / total).toInt())
                }
            }
        }
        if (total > 0 && got < total) { part.delete(); throw Exception("short") }
        f.delete(); part.renameTo(f)
    }

    private fun canInstall(c: Context) = c.packageManager.canRequestPackageInstalls()

    private fun askPermission(act: Activity) {
        Toast.makeText(act, "ইনস্টলের অনুমতি দিন, তারপর ফিরে এসে আবার চাপুন",
            Toast.LENGTH_LONG).show()
        act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${act.packageName}")))
    }

    // ── FORCED: mandatory update UI. Cannot be dismissed; downloads online then installs. ──
    private fun forced(act: Activity, info: JSONObject) {
        showing = true
        val notes = info.optString("notes", "")
        val sizeMb = info.optLong("size", 0) / 1048576.0
        val body = buildString {
            append("এই আপডেট না করলে অ্যাপ চালানো যাবে না।\n\n")
            if (notes.isNotBlank()) append(notes).append("\n\n")
            if (sizeMb > 0) append(String.format("সাইজ: %.1f MB", sizeMb))
        }
        val dlg = AlertDialog.Builder(act)
            .setTitle("নতুন ভার্সন ${info.optString("name")} এসেছে")
            .setMessage(body.trim())
            .setCancelable(false)                       // non-dismissable
            .setPositiveButton("আপডেট করুন", null)     // we override click so it doesn't auto-dismiss
            .create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (!canInstall(act)) { askPermission(act); return@setOnClickListener }
            val pd = ProgressDialog(act).apply {
                setMessage("ডাউনলোড হচ্ছে…"); setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                setCancelable(false); max = 100; show()
            }
            Thread {
                try {
                    val f = apk(act, info.optInt("code"))
                    dir(act).listFiles()?.forEach { it.delete() }
                    download(info.optString("url"), f) { p -> act.runOnUiThread { pd.progress = p } }
                    act.runOnUiThread { pd.dismiss(); install(act, f, true) }
                } catch (_: Exception) {
                    act.runOnUiThread {
                        pd.dismiss()
                        Toast.makeText(act, "ডাউনলোড হয়নি — নেট দেখে আবার চেষ্টা করুন",
                            Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }
    }

    /** Show the one-tap prompt, only once a downloaded update is flagged as needing a tap. */
    fun offerIfNeeded(act: Activity) {
        val p = prefs(act)
        val code = p.getInt("ready", 0)
        if (code <= BuildConfig.VERSION_CODE || showing) return
        if (!p.getBoolean("needs_tap", false)) return
        val f = apk(act, code); if (!f.exists()) return
        showing = true
        AlertDialog.Builder(act)
            .setTitle("নতুন ভার্সন ${p.getString("name", "")} তৈরি")
            .setMessage("ডাউনলোড হয়ে গেছে। এক ট্যাপে ইনস্টল করুন।")
            .setPositiveButton("ইনস্টল") { _, _ ->
                showing = false
                if (canInstall(act)) install(act, f, true) else askPermission(act)
            }
            .setNegativeButton("পরে") { _, _ -> showing = false }
            .setOnCancelListener { showing = false }
            .show()
    }

    /**
     * Install a downloaded update in the background, without requiring user action.
     * Without install permission the update is flagged for a one-tap prompt instead.
     * Capped at once per 30 min.
     */
    fun installIfReady(ctx: Context) {
        val p = prefs(ctx)
        val code = p.getInt("ready", 0)
        if (code <= BuildConfig.VERSION_CODE) return
        val f = apk(ctx, code)
        if (!f.exists()) return
        if (!canInstall(ctx)) { p.edit().putBoolean("needs_tap", true).apply(); return }
        val now = System.currentTimeMillis()
        if (now - p.getLong("last_try", 0) < 30 * 60 * 1000) return
        p.edit().putLong("last_try", now).apply()
        install(ctx, f, false)
    }

    /**
     * Stream the APK into a PackageInstaller session and commit.
     * [interactive] true  = user action required (setRequireUserAction REQUIRED).
     * [interactive] false = silent commit (setRequireUserAction NOT_REQUIRED).
     */
    private fun install(ctx: Context, f: File, interactive: Boolean) {
        val ok = try {
            val pi = ctx.packageManager.packageInstaller
            val sp = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            sp.setAppPackageName(ctx.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                sp.setRequireUserAction(
                    if (interactive) PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                    else PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            val id = pi.createSession(sp)
            pi.openSession(id).use { session ->
                f.inputStream().use { ins ->
                    session.openWrite("syviria", 0, f.length()).use { out ->
                        ins.copyTo(out); session.fsync(out)
                    }
                }
                val intent = Intent(ctx, InstallReceiver::class.java).setAction(ACTION)
                val pending = PendingIntent.getBroadcast(ctx, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))
                session.commit(pending.intentSender)
            }
            true
        } catch (_: Exception) { false }

        if (!ok) {
            // Install couldn't start — ask to confirm from our own screen.
            prefs(ctx).edit().putBoolean("needs_tap", true).apply()
            if (interactive) Toast.makeText(ctx, "ইনস্টল শুরু করা যায়নি", Toast.LENGTH_LONG).show()
        }
    }
}
